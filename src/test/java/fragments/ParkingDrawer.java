package fragments;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.ActivityParking;
import com.renrarex.renrarexTaxi.R;

import host.AppHost;

/** Вход водителя ivanov до экрана стоянок и пункты его меню, как их проходит водитель. */
public class ParkingDrawer {
	static void signIn(AppHost host) {
		host.launch();
		host.click("Вход");
		host.type(R.id.editCode, "demo");
		host.type(R.id.editLogin, "ivanov");
		host.type(R.id.editPass, "12345");
		host.click("Войти");
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 10000));
		host.settle(500);
	}

	/** Водитель открывает меню и выбирает пункт; фрагмент грузится, когда меню закроется. */
	public static void open(AppHost host, String item) {
		Activity a = host.current();
		DrawerLayout layout = (DrawerLayout) a.findViewById(R.id.drawer_layout);
		View slider = a.findViewById(R.id.drawer_slider);
		layout.openDrawer(slider, false);
		ListView list = (ListView) a.findViewById(R.id.drawer_list);
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (!item.contentEquals(((TextView) row.findViewById(R.id.textName)).getText())) continue;
			// выключенный пункт сам забирает нажатие
			assertFalse("Пункт выключен: " + item, row.isClickable());
			list.performItemClick(row, i, 0);
			// Robolectric не рисует окно: анимацию закрытия меню крутим сами
			assertTrue(host.until(() -> {
				layout.computeScroll();
				return !layout.isDrawerVisible(slider);
			}, 5000));
			host.settle(300);
			return;
		}
		throw new AssertionError("Нет в меню: " + item);
	}

	/** Видимый текст на экране или null. */
	static TextView text(View v, String text) {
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
