package host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.ActivityParking;
import com.renrarex.renrarexTaxi.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.fakes.RoboMenuItem;

import fragments.FragmentOrders2;

/** Шаги водителя на экране стоянок для тестов: вход, строки списков, меню, боковое меню. */
public final class ParkingSteps {
	private ParkingSteps() {
	}

	/** Форма входа заполнена и отправлена; куда она ведёт, решает приложение. */
	public static void enter(AppHost host, String login, String pass) {
		host.launch();
		host.click("Вход");
		host.type(R.id.editCode, "demo");
		host.type(R.id.editLogin, login);
		host.type(R.id.editPass, pass);
		host.click("Войти");
	}

	/** Вход через форму входа до экрана стоянок со списком стоянок. */
	public static ActivityParking signIn(AppHost host, String login, String pass) {
		enter(host, login, pass);
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 20000));
		return (ActivityParking) host.current();
	}

	/** Вход ivanov и первое обновление: на экране стоянки и число заказов по ним (7 в исходных данных сервера). */
	public static ActivityParking signIn(AppHost host) {
		ActivityParking a = signIn(host, "ivanov", "12345");
		assertTrue(host.screen(), host.until(() -> host.screen().contains("Вокзал") && host.screen().contains("Заказы по стоянкам\n7\n"), 30000));
		return a;
	}

	/** Фрагмент в середине экрана стоянок. */
	public static Fragment content(AppHost host) {
		return ((ActivityParking) host.current()).getSupportFragmentManager().findFragmentById(R.id.frameContent);
	}

	/** Панель очереди: место и стоянка («2 Вокзал», «- », если водитель не в очереди). */
	public static String panel(AppHost host) {
		return ((TextView) host.current().findViewById(R.id.tvNumBig)).getText() + " "
				+ ((TextView) host.current().findViewById(R.id.tvNumSmall)).getText();
	}

	/** Веб-сокет заказов вошёл: сервер прислал список заказов. */
	public static boolean online(AppHost host) {
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			if (FragmentOrders2.ACTION_ADD_LIST.equals(i.getAction())) return true;
		return false;
	}

	/** Пропуск времени Android: следующий опрос ServiceUpdates (раз в 10 с). */
	public static void skip(AppHost host, int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		host.settle(100);
	}

	/** Текст на экране или в строке списка, до которой можно прокрутить. */
	public static boolean listed(AppHost host, String text) {
		if (host.screen().contains(text)) return true;
		for (AbsListView list : lists(host.window(), new ArrayList<>()))
			for (int i = 0; i < list.getAdapter().getCount(); i++)
				if (has(list.getAdapter().getView(i, null, list), text)) return true;
		return false;
	}

	/** Нажатие, как пальцем, нажимаемого вида с этим текстом (плитки, кнопки). */
	public static void tap(AppHost host, String text) {
		View v = findTap(host.window(), text);
		if (v == null) throw new AssertionError("Нет на экране: " + text + "\n" + host.screen());
		v.performClick();
		host.settle(200);
	}

	// Нажимаемый вид с этим текстом или его нажимаемый предок.
	private static View findTap(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			for (View p = v; p != null; p = p.getParent() instanceof View ? (View) p.getParent() : null)
				if (p.isClickable()) return p;
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = findTap(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Нажатие строки списка окна (список экрана, диалога, бокового меню) с этим текстом. */
	public static void row(AppHost host, String text) {
		View[] found = visibleRow(host, text);
		AbsListView list = (AbsListView) found[0];
		int position = list.getPositionForView(found[1]);
		list.performItemClick(found[1], position, list.getAdapter().getItemId(position));
		host.settle(200);
	}

	/** Долгое нажатие строки списка с этим текстом. */
	public static void longRow(AppHost host, String text) {
		View[] found = visibleRow(host, text);
		AbsListView list = (AbsListView) found[0];
		int position = list.getPositionForView(found[1]);
		list.getOnItemLongClickListener().onItemLongClick(list, found[1], position, list.getAdapter().getItemId(position));
		host.settle(200);
	}

	/** Пункт меню экрана (панели действий и её подменю «Ещё»). */
	public static void menu(AppHost host, int id) {
		shadowOf(host.current()).clickMenuItem(id);
		host.settle(200);
	}

	/** Боковое меню: открыть кнопкой «домой», выбрать пункт, дождаться конца анимации закрытия. */
	public static void drawer(AppHost host, String name) {
		Activity a = host.current();
		DrawerLayout layout = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		View slider = a.findViewById(R.id.drawer_slider);
		a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
		frames(host);
		assertTrue(layout.isDrawerOpen(slider));
		// выключенный пункт сам забирает нажатие
		assertFalse("Пункт выключен: " + name, visibleRow(host, name)[1].isClickable());
		row(host, name);
		frames(host);
		host.settle(300);
	}

	/** Кадры экрана: Robolectric не рисует окно, а прокрутки, анимации и проекция карты считаются при рисовании. */
	public static void frames(AppHost host) {
		View decor = host.current().getWindow().getDecorView();
		Canvas canvas = new Canvas(Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			decor.draw(canvas);
		}
	}

	// Строка на экране; если её нет среди видимых, список прокручивается к ней.
	private static View[] visibleRow(AppHost host, String text) {
		View[] found = findRow(host.window(), text);
		for (AbsListView list : lists(host.window(), new ArrayList<>())) {
			for (int i = 0; found == null && i < list.getAdapter().getCount(); i++) {
				if (has(list.getAdapter().getView(i, null, list), text)) {
					list.setSelection(i);
					host.settle(100);
					found = findRow(host.window(), text);
				}
			}
		}
		if (found == null) throw new AssertionError("Нет строки: " + text + "\n" + host.screen());
		return found;
	}

	private static List<AbsListView> lists(View v, List<AbsListView> out) {
		if (v instanceof AbsListView && v.getVisibility() == View.VISIBLE) out.add((AbsListView) v);
		else if (v instanceof ViewGroup && v.getVisibility() == View.VISIBLE)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) lists(((ViewGroup) v).getChildAt(i), out);
		return out;
	}

	private static View[] findRow(View v, String text) {
		if (v.getVisibility() != View.VISIBLE || !(v instanceof ViewGroup)) return null;
		ViewGroup g = (ViewGroup) v;
		for (int i = 0; i < g.getChildCount(); i++) {
			View child = g.getChildAt(i);
			if (g instanceof AbsListView && has(child, text)) return new View[] {g, child};
			View[] found = findRow(child, text);
			if (found != null) return found;
		}
		return null;
	}

	private static boolean has(View v, String text) {
		return text(v, text) != null;
	}

	/** Видимый текст на экране или null. */
	public static TextView text(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				TextView found = text(((ViewGroup) v).getChildAt(i), text);
				if (found != null) return found;
			}
		return null;
	}

	/** Первый видимый вид этого класса. */
	public static <T extends View> T find(View v, Class<T> cls) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (cls.isInstance(v)) return cls.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T found = find(((ViewGroup) v).getChildAt(i), cls);
				if (found != null) return found;
			}
		return null;
	}
}
