package host;

import android.app.Activity;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Запуск приложения, как его запускает Android: mvn -q test -Dtest=AppRun [-Dsteps="..."].
 * Шаги через ";": нажать "Текст", ввести "имяId=текст", ждать "wait=секунды"; -Dlogcat=true
 * печатает журнал приложения. После запуска и
 * каждого шага печатает тексты экрана и всплывающее сообщение шага и пишет снимок target/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

	@Test
	public void run() throws Exception {
		if (Boolean.getBoolean("logcat")) org.robolectric.shadows.ShadowLog.stream = System.out;
		AppHost host = new AppHost();
		host.launch();
		show(host, 0, "запуск");
		String steps = System.getProperty("steps", "");
		int n = 0;
		for (String step : steps.split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			int eq = step.indexOf('=');
			if (step.startsWith("wait=")) {
				host.settle(Long.parseLong(step.substring(5)) * 1000);
			} else if (eq > 0) {
				Activity a = host.current();
				int id = a.getResources().getIdentifier(step.substring(0, eq), "id", a.getPackageName());
				host.type(id, step.substring(eq + 1));
			} else {
				host.click(step);
				host.settle(1000);
			}
			show(host, ++n, step);
		}
	}

	private static void show(AppHost host, int n, String step) throws Exception {
		Activity a = host.current();
		File shot = new File("target/screen-" + n + ".png");
		host.screenshot(shot);
		System.out.println("=== " + step + " → " + a.getClass().getSimpleName() + " (" + shot + ")");
		System.out.print(host.screen());
		// всплывающее сообщение, показанное за шаг
		if (ShadowToast.shownToastCount() > 0) System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
	}
}
