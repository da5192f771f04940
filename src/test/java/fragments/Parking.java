package fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;

import com.renrarex.renrarexTaxi.ActivityParking;
import com.renrarex.renrarexTaxi.R;

import host.AppHost;

/** Вход водителя ivanov до экрана стоянок и экраны его меню (loadFragment, как пункт меню). */
final class Parking {
	private Parking() {
	}

	static ActivityParking signIn(AppHost host) {
		host.launch();
		host.click("Вход");
		host.type(R.id.editCode, "demo");
		host.type(R.id.editLogin, "ivanov");
		host.type(R.id.editPass, "12345");
		host.click("Войти");
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 10000));
		// Обновления раз в 12 с часов Android: первое - сразу; с ним стоянки на экране, разрешения робота записаны
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12));
		assertTrue(host.until(() -> host.screen().contains("Вокзал"), 20000));
		return (ActivityParking) host.current();
	}

	static void open(AppHost host, int name) {
		((ActivityParking) host.current()).loadFragment(name);
		host.settle(300);
	}

	/** Пункт меню экрана (кнопка действия на панели). */
	static void menu(AppHost host, int id) {
		Activity a = host.current();
		shadowOf(a).clickMenuItem(id);
		host.settle(300);
	}

	/** Нажимает строку списка с этим текстом (в открытом диалоге, если он есть). */
	static void item(AppHost host, String text) {
		assertTrue(text + "\n" + host.screen(), item(host.window(), text));
		host.settle(300);
	}

	private static boolean item(View v, String text) {
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getChildCount(); i++) {
				if (has(list.getChildAt(i), text)) {
					int position = list.getFirstVisiblePosition() + i;
					list.performItemClick(list.getChildAt(i), position, list.getItemIdAtPosition(position));
					return true;
				}
			}
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (item(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}

	private static boolean has(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return true;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (has(((ViewGroup) v).getChildAt(i), text)) return true;
		}
		return false;
	}
}
