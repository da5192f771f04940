/*
 * Checks the app's start and sign-in flows under Robolectric: the start screen and its menu, and
 * where launching lands depending on a running service or a saved login. It also covers sign-in
 * refusals driven by the fake server's company settings, feedback and crash reports that arrive as
 * server log entries, a hidden settings screen reached from the about logo, and the theme
 * preference. Each test gets a fresh AppHost through the JUnit rule. Server-side changes go
 * through AppHost.server() and are undone inside the test when later steps need the old value.
 */
package com.renrarex.renrarexTaxi;

import static host.ParkingSteps.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import Db.DbAdapterSetting;
import Tools.AlertMockPosition;
import host.AppHost;
import host.ParkingSteps;
import services.ServiceOrder2;
import services.ServiceUpdates;

/** Старт и вход: стартовый экран, вход и его ошибки, о программе и отзыв, скрытые переключатели, настройки, сбои. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void signInReachesParkingWithParkings() {
		// Has no assertion of its own; the test passes when the one-argument signIn completes
		// without throwing.
		ParkingSteps.signIn(host);
	}

	@Test
	public void startMenuOpensItsScreens() {
		assertTrue(host.launch() instanceof ActivityStart);
		assertTrue(host.screen().contains("Версия: 1.0"));
		host.click("Таксометр");
		assertTrue(host.current() instanceof ActivityRates);
		// A back press plus a 100 ms settle returns to ActivityStart before the next click looks
		// for its button.
		host.current().onBackPressed();
		host.settle(100);
		host.click("Мои заказы");
		assertTrue(host.current() instanceof ActivityOrderHistory);
		host.current().onBackPressed();
		host.settle(100);
		shadowOf(host.current()).clickMenuItem(R.id.menu_about);
		host.settle(100);
		assertTrue(host.current() instanceof ActivityAbout);
	}

	@Test
	public void startLeadsToRunningWorkOrSavedLogin() throws ReflectiveOperationException {
		// идут обновления стоянки - сразу на стоянку
		ParkingSteps.signIn(host, "ivanov", "12345");
		// Waits for ServiceUpdates because, while it runs, launching is expected to go straight to
		// parking.
		assertTrue(host.until(() -> host.service(ServiceUpdates.class) != null, 10000));
		assertTrue(host.launch() instanceof ActivityParking);
		// новый процесс: вход с сохранёнными данными
		host.restart();
		assertTrue(host.launch() instanceof ActivityLogin);
		assertEquals("ivanov", ((EditText) host.current().findViewById(R.id.editLogin)).getText().toString());
		// заказ в работе - на экран заказа
		AppHost.server().orderAssign(1001, "ivanov");
		host.click("Войти");
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder && host.service(ServiceOrder2.class) != null, 10000));
		assertTrue(host.launch() instanceof ActivityOrder);
	}

	@Test
	public void signInRefusalsKeepTheLoginScreen() {
		host.launch();
		host.click("Вход");
		host.click("Войти");
		// Empty fields are refused before any request is sent, so the toast is checked at once
		// without waiting.
		assertEquals("Заполните все поля", ShadowToast.getTextOfLatestToast());
		JsonObject company = AppHost.server().company();
		// логин, пароль, настройка службы на время попытки, что видит водитель
		String[][] refusals = {
				{"ivanov", "00000", null, null, "Ошибка авторизации"},
				{"sidorov", "11111", null, null, "Водитель не активен"},
				{"ivanov", "12345", "licence_paid", "false", "Лицензия службы не оплачена"},
				{"ivanov", "12345", "active", "false", "Служба отключена"},
				// -15 (нужно фото) ActivityLogin отдельно не разбирает: для него это неверный ответ
				{"ivanov", "12345", "photo_required", "true", "Неверный ответ сервера"}};
		host.type(R.id.editCode, "demo");
		for (String[] r : refusals) {
			// The key's previous value is kept here and put back at the end of the row, so one
			// row's setting does not carry into the next.
			JsonElement was = r[2] == null ? null : company.get(r[2]);
			if (r[2] != null) company.addProperty(r[2], Boolean.parseBoolean(r[3]));
			host.type(R.id.editLogin, r[0]);
			host.type(R.id.editPass, r[1]);
			// Resets toasts so a toast left from the previous row cannot satisfy this row's wait.
			ShadowToast.reset();
			host.click("Войти");
			// r[4] also serves as the failure message, naming the refusal that did not show.
			assertTrue(r[4], host.until(() -> r[4].equals(ShadowToast.getTextOfLatestToast()), 10000));
			assertTrue(host.current() instanceof ActivityLogin);
			// The submit button must be enabled again after each refusal, so the next row can send
			// its attempt.
			assertTrue(host.current().findViewById(R.id.buttonSubmit).isEnabled());
			if (r[2] != null) company.add(r[2], was);
		}
		// старая версия приложения - предложение обновить
		company.addProperty("min_code_version", 2);
		host.click("Войти");
		assertTrue(host.until(() -> host.screen().contains("Устаревшая версия"), 10000));
		company.addProperty("min_code_version", 1);
		host.click("OK");
		// неизвестный код службы
		host.type(R.id.editCode, "nope");
		host.click("Войти");
		assertTrue(host.until(() -> "Неверный код службы или нет связи с сервером".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(host.current() instanceof ActivityLogin);
	}

	@Test
	public void aboutFeedbackReachesServer() {
		ParkingSteps.signIn(host, "ivanov", "12345");
		ParkingSteps.drawer(host, "О программе");
		assertTrue(host.screen().contains("© ООО «Такси-сервис»"));
		host.click("Написать отзыв");
		find(host.window(), RatingBar.class).setRating(4);
		find(host.window(), EditText.class).setText("Удобно");
		host.click("Отправить");
		// Waits until the fake server has at least one log. The feedback is expected as the first
		// entry, with the text in stack and the rating inside the JSON string in browser.
		assertTrue(host.until(() -> AppHost.server().logs().size() > 0, 10000));
		JsonObject log = AppHost.server().logs().get(0).getAsJsonObject();
		assertEquals("Удобно", log.get("stack").getAsString());
		assertTrue(log.get("browser").getAsString().contains("\"RatingFromUser\":\"4\""));
	}

	@Test
	public void feedbackIsAskedTwoMonthsAfterFirstStart() {
		ParkingSteps.signIn(host, "ivanov", "12345");
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(host.app);
		String key = host.app.getString(R.string.pref_next_feedback_request_date);
		// 59 days in milliseconds: 59 * 86 400 000 = 5 097 600 000. The L suffix keeps the product
		// in long, since it exceeds the int range.
		long twoMonths = 59L * 24 * 3600 * 1000;
		// первый раз только запоминается срок
		assertTrue(pref.getLong(key, 0) > System.currentTimeMillis() + twoMonths);
		assertFalse(host.screen().contains("Есть пожелания по работе приложения?"));
		// срок настал: при следующем открытии стоянки - просьба об отзыве
		pref.edit().putLong(key, System.currentTimeMillis() - 1000).commit();
		host.launch();
		assertTrue(host.screen().contains("Есть пожелания по работе приложения?"));
		find(host.window(), EditText.class).setText("добавьте ночную тему");
		host.click("Отправить");
		assertTrue(host.until(() -> AppHost.server().logs().size() > 0, 10000));
		assertEquals("Отзыв: добавьте ночную тему", AppHost.server().logs().get(0).getAsJsonObject().get("stack").getAsString());
		// Sending the feedback pushes the next request date more than 59 days ahead again.
		assertTrue(pref.getLong(key, 0) > System.currentTimeMillis() + twoMonths);
	}

	@Test
	public void aboutPasswordOpensServiceSwitches() {
		host.launch();
		shadowOf(host.current()).clickMenuItem(R.id.menu_about);
		host.settle(100);
		View logo = host.current().findViewById(R.id.imageView1);
		// Five taps on the logo are not enough; the sixth tap below opens the password prompt.
		for (int i = 0; i < 5; i++) logo.performClick();
		host.settle(100);
		assertFalse(host.screen().contains("Введите пароль"));
		logo.performClick();
		host.settle(100);
		find(host.window(), EditText.class).setText("12345");
		host.click("ОК");
		assertEquals("Неверный пароль", ShadowToast.getTextOfLatestToast());
		// After the wrong password, five further taps bring the prompt back.
		for (int i = 0; i < 5; i++) logo.performClick();
		host.settle(100);
		find(host.window(), EditText.class).setText("SECRET_PASSWORD_PLACEHOLDER");
		host.click("ОК");
		assertTrue(host.current() instanceof ActivitySecretServiceHelper);
		// фиктивный GPS: при разрешённой подмене координат предупреждения больше нет
		((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_MOCK_LOCATION, Process.myUid(), host.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		// With mock locations allowed, the helper still shows its warning until the hidden switch
		// stores secret_fake_gps as 1; after that it returns false.
		assertTrue(AlertMockPosition.getInstance().showDialogIfMockEnabled(host.app));
		host.click("Фиктивные координаты GPS");
		assertEquals("1", DbAdapterSetting.getInstance(host.app).getString("secret_fake_gps", ""));
		assertFalse(AlertMockPosition.getInstance().showDialogIfMockEnabled(host.app));
	}

	@Test
	public void themeChosenInSettingsAppliesToNewScreens() {
		ParkingSteps.signIn(host, "ivanov", "12345");
		ParkingSteps.drawer(host, "Настройки");
		assertTrue(host.current() instanceof ActivityPreferences);
		host.click("Тема");
		host.click("Светлая");
		host.current().onBackPressed();
		host.settle(100);
		Activity parking = host.launch();
		TypedValue value = new TypedValue();
		// Resolves a theme attribute on the newly launched screen; with the light theme it must
		// point at the light colour resource.
		parking.getTheme().resolveAttribute(R.attr.waiting_button_background, value, true);
		assertEquals(R.color.waiting_button_light, value.resourceId);
	}

	@Test
	public void crashIsReportedToServer() throws InterruptedException {
		ParkingSteps.signIn(host, "ivanov", "12345");
		// The exception thrown on this plain thread is uncaught, so it reaches the default
		// handler, which is expected to send a report to the server.
		Thread thread = new Thread(() -> {
			throw new IllegalStateException("Проверка сбоя");
		});
		thread.start();
		// join returns only after the thread has died, so the uncaught handler has already run
		// when polling of the server's logs starts.
		thread.join();
		assertTrue(host.until(() -> AppHost.server().logs().size() > 0, 10000));
		JsonObject log = AppHost.server().logs().get(0).getAsJsonObject();
		assertTrue(log.get("stack").getAsString().startsWith("java.lang.IllegalStateException: Проверка сбоя"));
		// The report's browser field holds a JSON string that must include the app's package name.
		assertTrue(log.get("browser").getAsString().contains("\"PackageName\":\"com.renrarex.renrarexTaxi\""));
	}
}
