package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import dispatch.DispatchServer;

/**
 * Роль Android под Robolectric: сервер диспетчерской на этой машине, настройки, указывающие на него,
 * запуск экранов и сервисов, которые просит приложение, и список запущенного для ActivityManager.
 */
public class AppHost implements TestRule {
	private static DispatchServer server;
	/** Одиночки приложения: в новом процессе их нет. */
	private static final String[] SINGLETONS = {"Db.DbOpenHelper", "Db.DbAdapterOrder", "Db.DbAdapterSetting",
			"Db.DbAdapterMessage", "Db.DbAdapterRates", "Tools.LocationGPS", "Tools.AlertMockPosition",
			"Tools.NotificationRenrarex", "Tools.AlertProblemOfInternet", "Tools.AlertProblemOfGps", "Tools.MediaRenrarex"};

	public final Application app = RuntimeEnvironment.getApplication();
	private final ShadowApplication shadowApp = shadowOf(app);
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	/** Экраны, остановленные новым экраном поверх: верхний из них снова выходит вперёд. */
	private final List<ActivityController<? extends Activity>> stopped = new ArrayList<>();
	private final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
	/** Намерения к другим приложениям (навигатор, звонок, маркет): на устройстве их открыла бы система. */
	public final List<Intent> outside = new ArrayList<>();
	/** Запросы экранов, запущенных для результата (startActivityForResult). */
	private final Set<Intent> forResult = Collections.newSetFromMap(new IdentityHashMap<>());
	private int startId;
	/** Нажата «Домой»: впереди лаунчер, пока приложение не откроет экран. */
	private boolean home;
	private long clock = System.currentTimeMillis();

	/**
	 * ServiceOrder2.onDestroy завершает процесс (System.exit). Процесс здесь — JVM тестов, её хост
	 * завершить не может: выход из потока приложения перехватывается, остальное сервис уже сделал.
	 */
	static class ProcessExit extends SecurityException {
	}

	@SuppressWarnings("removal")
	private static void trapExit() {
		final Thread appThread = Thread.currentThread();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				if (Thread.currentThread() == appThread) throw new ProcessExit();
			}
		});
	}

	private static void destroy(ServiceController<? extends Service> c) {
		try {
			c.destroy();
		} catch (ProcessExit e) {
			// процесс приложения «завершён»
		}
	}

	/** Сервер диспетчерской этого теста. */
	public static DispatchServer server() {
		return server;
	}

	/** Новый процесс приложения и новый сервер диспетчерской с исходными данными. */
	public AppHost() {
		if (server == null) trapExit();
		else server.stop();
		try {
			server = DispatchServer.start(0);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("port", String.valueOf(server.port())).commit();
		// Звуки приложения «играют» по 0,3 с.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(300, 0));
	}

	/** Правило JUnit: тест начинается за проверкой лицензии (служба её оплатила), после теста процесс приложения завершается. */
	@Override
	public Statement apply(Statement test, Description description) {
		return new Statement() {
			@Override
			public void evaluate() throws Throwable {
				server.company().addProperty("licence_paid", true);
				try {
					test.evaluate();
				} finally {
					end();
				}
			}
		};
	}

	/** Конец процесса: экраны и сервисы уничтожены, одиночки приложения забыты. */
	public void end() throws ReflectiveOperationException {
		for (ServiceController<? extends Service> c : services.values()) destroy(c);
		services.clear();
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
			if (!a.isDestroyed()) activities.get(i).pause().stop().destroy();
		}
		activities.clear();
		// обработчик сбоев уходит с процессом: иначе обработчики прежних процессов копятся в JVM и шлют отчёты по их настройкам
		Thread.setDefaultUncaughtExceptionHandler(null);
		for (String name : SINGLETONS) {
			Class<?> c = Class.forName(name);
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers()) && f.getType() == c) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
	}

	/** Новый процесс того же приложения (данные остаются): прежний завершён с тем, что он просил запустить. */
	public void restart() throws ReflectiveOperationException {
		end();
		shadowApp.clearStartedServices();
		shadowApp.clearNextStartedActivities();
		app.onCreate();
		settle(50);
	}

	/** Запуск как с лаунчера: активити MAIN/LAUNCHER из манифеста. */
	public Activity launch() {
		start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		settle(300);
		return current();
	}

	/** Крутит главный поток и то, что приложение запустило, в течение millis. */
	public Activity settle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			step();
		} while (System.currentTimeMillis() < end);
		return current();
	}

	/** Ждёт условия до timeout мс; false, если не дождались. */
	public boolean until(BooleanSupplier condition, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		while (System.currentTimeMillis() < end) {
			step();
			if (condition.getAsBoolean()) return true;
		}
		return false;
	}

	private void step() {
		// Часы Android идут вместе с настоящими: таймеры приложения и отложенные сообщения.
		long now = System.currentTimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
		clock = now;
		Intent intent;
		// остановки раньше запусков: экран заказа останавливает ServiceUpdates, потом запускает ServiceOrder2
		while ((intent = shadowApp.getNextStoppedService()) != null) stopService(intent.getComponent());
		while ((intent = shadowApp.getNextStartedService()) != null) startService(intent);
		// запущенные сервисы видны экранам, что откроются в этом же шаге (как в Android - сразу)
		publish();
		while ((intent = shadowApp.getNextStartedActivity()) != null) {
			if (intent.getComponent() != null && app.getPackageName().equals(intent.getComponent().getPackageName())) start(intent);
			else outside.add(intent);
		}
		for (ActivityController<? extends Activity> c : new ArrayList<>(activities)) {
			if (c.get().isFinishing() && !c.get().isDestroyed()) {
				result(c);
				c.pause().stop().destroy();
				activities.remove(c);
				if (!activities.isEmpty() && stopped.remove(activities.get(activities.size() - 1)))
					activities.get(activities.size() - 1).restart().resume();
			}
		}
		publish();
		shadowOf(Looper.getMainLooper()).idle();
		try {
			Thread.sleep(20);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@SuppressWarnings("unchecked")
	private void start(Intent intent) {
		// Чужое приложение (камера, звонилка): не запускается, тест берёт его намерение сам
		if (intent.getComponent() == null) return;
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			Activity top = current();
			ShadowActivity.IntentForResult started;
			while (top != null && (started = shadowOf(top).getNextStartedActivityForResult()) != null)
				if (started.requestCode >= 0) forResult.add(started.intent);
			ActivityController<? extends Activity> last = top == null ? null : activities.get(activities.size() - 1);
			if (last != null && !stopped.contains(last)) stopped.add(last.pause().stop());
			home = false;
			activities.add(Robolectric.buildActivity(cls, intent).setup());
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Закрытый экран, запущенный для результата, отдаёт его экрану под ним (onActivityResult), как в Android. */
	private void result(ActivityController<? extends Activity> c) {
		int i = activities.indexOf(c);
		if (i > 0 && forResult.remove(c.getIntent())) {
			ShadowActivity done = shadowOf(c.get());
			shadowOf(activities.get(i - 1).get()).receiveResult(c.getIntent(), done.getResultCode(), done.getResultIntent());
		}
	}

	@SuppressWarnings("unchecked")
	private void startService(Intent intent) {
		String name = intent.getComponent().getClassName();
		ServiceController<? extends Service> c = services.get(name);
		try {
			if (c == null) {
				c = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
				services.put(name, c);
			}
			c.withIntent(intent).startCommand(0, ++startId);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private void stopService(ComponentName component) {
		ServiceController<? extends Service> c = services.remove(component.getClassName());
		if (c != null) destroy(c);
	}

	/** Сервис сам себя остановил (stopSelf): как Android, уничтожаем его. */
	private void publish() {
		for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
			if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
				services.remove(e.getKey());
				destroy(e.getValue());
			}
		}
		ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		for (String name : services.keySet()) {
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = new ComponentName(app, name);
			running.add(info);
		}
		shadowOf(am).setServices(running);
		List<ActivityManager.RunningTaskInfo> tasks = new ArrayList<>();
		Activity top = home ? null : current();
		if (top != null) {
			ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
			task.topActivity = top.getComponentName();
			tasks.add(task);
		}
		shadowOf(am).setTasks(tasks);
	}

	/** Кнопка «Домой»: экран приложения останавливается, впереди лаунчер. */
	public void home() {
		if (!activities.isEmpty()) stopped.add(activities.get(activities.size() - 1).pause().stop());
		home = true;
		settle(100);
	}

	/** Отметка GPS со скоростью в м/с, как от приёмника телефона. */
	public void gps(double lat, double lon, float speed) {
		Location l = new Location(LocationManager.GPS_PROVIDER);
		l.setLatitude(lat);
		l.setLongitude(lon);
		l.setSpeed(speed);
		l.setTime(System.currentTimeMillis());
		l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
	}

	/** Возврат в приложение после home(): верхний экран снова впереди. */
	public void resume() {
		ActivityController<? extends Activity> last = activities.get(activities.size() - 1);
		if (stopped.remove(last)) last.restart().resume();
		home = false;
		settle(200);
	}

	/** Верхний живой экран. */
	public Activity current() {
		for (int i = activities.size() - 1; i >= 0; i--) {
			Activity a = activities.get(i).get();
			if (!a.isFinishing()) return a;
		}
		return null;
	}

	public <T extends Service> T service(Class<T> cls) {
		ServiceController<? extends Service> c = services.get(cls.getName());
		return c == null ? null : cls.cast(c.get());
	}

	/** Корневое окно: последний из открытых диалогов верхнего экрана, если он есть, иначе экран. */
	public View window() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			Context c = dialogs.get(i).getContext();
			while (!(c instanceof Activity) && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
			if (dialogs.get(i).isShowing() && (c == current() || !(c instanceof Activity)))
				return dialogs.get(i).getWindow().getDecorView();
		}
		return current().getWindow().getDecorView();
	}

	/** Нажимает видимый вид с этим текстом. */
	public void click(String text) {
		View v = find(window(), text);
		if (v == null) throw new AssertionError("Нет на экране: " + text + "\n" + screen());
		if (!v.isClickable() && v.getParent() instanceof AdapterView) {
			// строка списка (пункт диалога, заказ): нажатие обрабатывает список
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int position = list.getPositionForView(v);
			list.performItemClick(v, position, list.getItemIdAtPosition(position));
		} else v.performClick();
		settle(200);
	}

	public void type(int id, String text) {
		((EditText) window().findViewById(id)).setText(text);
	}

	private View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
			View clickable = v;
			while (!clickable.isClickable() && clickable.getParent() instanceof View && !(clickable.getParent() instanceof AdapterView))
				clickable = (View) clickable.getParent();
			return clickable.isClickable() || clickable.getParent() instanceof AdapterView ? clickable : v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View found = find(g.getChildAt(i), text);
				if (found != null) return found;
			}
		}
		return null;
	}

	/** Тексты видимых видов окна, по строке. */
	public String screen() {
		StringBuilder out = new StringBuilder();
		texts(window(), out);
		return out.toString();
	}

	private void texts(View v, StringBuilder out) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView && ((TextView) v).getText().length() == 0 && ((TextView) v).getHint() != null) {
			out.append('[').append(((TextView) v).getHint()).append("]\n");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			TextView t = (TextView) v;
			// пароль, как на экране, точками
			out.append(t.getTransformationMethod() instanceof PasswordTransformationMethod
					? t.getTransformationMethod().getTransformation(t.getText(), t) : t.getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), out);
		}
	}

	/** Снимок окна в PNG (нужен @GraphicsMode(NATIVE)). */
	public void screenshot(File file) throws IOException {
		View root = window();
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
