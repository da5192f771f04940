/*
 * Robolectric scenarios for finishing an assigned order. Each test prepares the order in the
 * server's JSON, walks the driver to the client-in-car state and opens the completion screen. It
 * then checks the amounts shown, the payment method chosen and what the server recorded, including
 * the driver's balance after commission. Service settings such as rounding and permission to
 * change the cost are written to DbAdapterSetting after sign-in and before the completion screen
 * opens, so they apply when it loads. Server JSON is read and changed under the server's lock, and
 * refreshOrder drives the order service's periodic order/get.
 */
package com.renrarex.renrarexTaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.Base64;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import Db.DbAdapterSetting;
import host.AppHost;
import host.ParkingSteps;
import services.ServiceOrder2;
import services.ServiceUpdates;

/**
 * Завершение заказа (ActivityOrder2Completed): предварительный расчёт, округление, изменение стоимости, тариф,
 * подпись, способы оплаты и ответы сервера на завершение. Заказ назначает диспетчер, водитель ведёт его до
 * «Клиент в машине» и нажимает «Завершить заказ», как в приложении. Минимальная цена тарифа «Эконом» — 150,
 * комиссия службы — 10 %, баланс Иванова — 1500.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderCompleteTest {
	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Returns the server's own JSON object for the order, so properties added to it before
	 * runToTook are what the app receives.
	 */
	private JsonObject order(long id) {
		return AppHost.server().order(id);
	}

	private String field(JsonObject o, String key) {
		// Locking on the server object keeps this read from overlapping other code that changes
		// the order JSON under the same lock; a missing key gives null instead of an exception.
		synchronized (AppHost.server()) {
			return o.has(key) ? o.get(key).getAsString() : null;
		}
	}

	private String balance() {
		return field(AppHost.server().driver("ivanov"), "balance");
	}

	private boolean shown(String text) {
		return host.screen().contains(text);
	}

	private String text(int id) {
		return ((TextView) host.current().findViewById(id)).getText().toString();
	}

	private void setting(String key, String value) {
		// так настройки службы записывает вход
		DbAdapterSetting.getInstance(host.app).put(key, value);
	}

	/** Вход Иванова, диспетчер назначает заказ, «На месте» → «Клиент в машине». */
	private void runToTook(long id) {
		// телефон включён не первую минуту: первое обновление сервиса заказа идёт сразу
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		ParkingSteps.signIn(host, "ivanov", "12345");
		AppHost.server().orderAssign(id, "ivanov");
		// Each click waits for the next button text because the status change goes through the
		// server before the screen updates.
		assertTrue(host.until(() -> shown("На месте"), 15000));
		host.click("На месте");
		assertTrue(host.until(() -> shown("Клиент в машине"), 10000));
		host.click("Клиент в машине");
		host.click("Да");
		assertTrue(host.until(() -> shown("Завершить заказ"), 10000));
	}

	/** «Завершить заказ» на экране заказа: экран завершения с ответом order/pre-complete/. */
	private void openCompletion() {
		// пока экран заказа не получил данные сервиса, он просит подождать: водитель нажимает снова
		for (int i = 0; i < 5 && !(host.current() instanceof ActivityOrder2Completed); i++) {
			host.click("Завершить заказ");
			host.until(() -> host.current() instanceof ActivityOrder2Completed, 1000);
		}
		// A non-empty bonus field and no "please wait" text show that the pre-complete answer has
		// been applied to the screen.
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder2Completed
				&& text(R.id.TextViewBonus).length() > 0 && !shown("Подождите"), 10000));
	}

	private void actions(String item) {
		host.click("Действия");
		host.click(item);
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Сервис заказа спрашивает order/get раз в 10 с по часам Android: подводим часы и ждём запроса. */
	private void refreshOrder(JsonObject o) {
		synchronized (AppHost.server()) {
			// Removing _cost_total first means its return proves that a new order/get arrived
			// after this call, not an earlier one.
			o.remove("_cost_total");
		}
		// 11 s moves the Android clock just past the 10 s request interval.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
		assertTrue(host.until(() -> field(o, "_cost_total") != null, 5000));
	}

	private void setStatus(JsonObject o, String status) {
		synchronized (AppHost.server()) {
			o.addProperty("status", status);
		}
	}

	@Test
	public void bonusCompletionReturnsToParking() {
		runToTook(1001);
		openCompletion();
		// предварительный расчёт: стоимость после скидок и бонусы клиентки (200)
		assertEquals("150.00", text(R.id.textCost));
		assertEquals("200.00", text(R.id.TextViewBonus));
		host.click("Завершить заказ");
		assertTrue(shown("Наличные") && shown("Бонусы"));
		host.click("Бонусы");
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 10000));
		assertTrue(host.until(() -> host.service(ServiceUpdates.class) != null, 5000));
		assertNull(host.service(ServiceOrder2.class));
		JsonObject o = order(1001);
		assertEquals("complete", field(o, "status"));
		assertEquals("3", field(o, "p_type"));
		assertEquals("150", field(o, "taxometr_cost"));
		// служба получила 150 бонусами и зачислила водителю 150 - 15 комиссии
		assertEquals("1635", balance());
	}

	@Test
	public void fixedPriceIsNotRoundedDiscountsShownCashlessWithoutChoice() {
		JsonObject o = order(1007);
		o.addProperty("d_type", "1");
		o.addProperty("d_val", "-10");
		o.addProperty("p_type", "1");
		runToTook(1007);
		// The setting is written after runToTook because sign-in writes service settings the same
		// way and would replace the value.
		setting("round_krat", "7");
		openCompletion();
		// фиксированная цена 2000 не округляется до 2002 (кратно 7)
		assertEquals("2000.00", text(R.id.textCost));
		assertEquals("0.00", text(R.id.TextViewBonus));
		// Discount type 1 with value -10 appears as a -10 % client discount line, and the actions
		// block becomes visible.
		assertEquals("Скидка клиента -10%", text(R.id.tvActionsList));
		assertTrue(host.current().findViewById(R.id.blockActionsList).isShown());
		// безналичный заказ: выбирать нечего, завершение сразу
		host.click("Завершить заказ");
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 10000));
		assertEquals("1", field(o, "p_type"));
		assertEquals("2000", field(o, "taxometr_cost"));
		// 3300 = 1500 + 2000 - 200 commission: for the cashless order the driver is credited the
		// price less 10 %.
		assertEquals("3300", balance());
	}

	@Test
	public void totalIsRoundedByRoundKratAndRoundDir() {
		runToTook(1001);
		// 150 кратно 40 к ближайшему - 160, вниз - 120; кратно 200 вниз - 0, но не меньше кратности - 200;
		// кратно 7 вверх - 154; кратно 300 вверх - 300
		String[][] cases = {{"40", "0", "160.00"}, {"40", "-1", "120.00"}, {"200", "-1", "200.00"}, {"7", "1", "154.00"},
				{"300", "1", "300.00"}};
		// Each row holds round_krat, round_dir and the expected text. For 150, 150 / 40 = 3.75
		// gives 4 * 40 = 160 to the nearest and 3 * 40 = 120 downward, and 150 / 7 = 21.4 gives 22
		// * 7 = 154 upward.
		for (String[] c : cases) {
			setting("round_krat", c[0]);
			setting("round_dir", c[1]);
			openCompletion();
			assertEquals(c[0] + "/" + c[1], c[2], text(R.id.textCost));
			// Between cases the test goes back to the order screen so the next openCompletion
			// loads with the new settings; the last case stays open so the order can be completed
			// at 300.
			if (c != cases[cases.length - 1]) {
				host.current().onBackPressed();
				assertTrue(host.until(() -> host.current() instanceof ActivityOrder, 5000));
			}
		}
		// бонусов клиентки (200) на 300 не хватает: только наличные, без выбора
		host.click("Завершить заказ");
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 10000));
		JsonObject o = order(1001);
		assertEquals("0", field(o, "p_type"));
		assertEquals("300", field(o, "taxometr_cost"));
		// наличные у водителя, списана комиссия 30
		assertEquals("1470", balance());
	}

	@Test
	public void costChangeOnlyUpwardsAndMarkedChanged() {
		runToTook(1001);
		// Value "0" forbids the change; the screen reports this by toast, and no cost dialog
		// follows.
		setting("allow_driver_cost_change", "0");
		openCompletion();
		actions("Изменить стоимость");
		assertEquals("Действие запрещено", toast());
		host.current().onBackPressed();
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder, 5000));
		setting("allow_driver_cost_change", "1");
		openCompletion();
		actions("Изменить стоимость");
		EditText input = ParkingSteps.find(host.window(), EditText.class);
		assertEquals("150.00", input.getText().toString());
		input.setText("140");
		host.click("ОК");
		// 140 is refused against the computed 150.00, and the shown total stays as it was.
		assertEquals("Стоимость не может быть меньше рассчитанной (150.00)!", toast());
		assertEquals("150.00", text(R.id.textCost));
		actions("Изменить стоимость");
		ParkingSteps.find(host.window(), EditText.class).setText("175.5");
		host.click("ОК");
		assertEquals("175.50", text(R.id.textCost));
		host.click("Завершить заказ");
		host.click("Наличные");
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 10000));
		JsonObject o = order(1001);
		assertEquals("175.5", field(o, "taxometr_cost"));
		assertEquals("1", field(o, "_cost_changed"));
		// 1482.45 = 1500 - 17.55, a 10 % commission on 175.5 with the cash kept by the driver;
		// _cost_changed "1" marks the edited price.
		assertEquals("1482.45", balance());
	}

	@Test
	public void tariffShowsRateOfCurrentZone() {
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		runToTook(1001);
		// GPS: машина у вокзала, в зоне «Центр»
		host.gps(55.7765, 37.6553, 0);
		// 22.0/km on the order screen shows that the zone's rate has been picked up before the
		// completion screen opens.
		assertTrue(host.until(() -> shown("22.0/км"), 10000));
		openCompletion();
		actions("Тариф");
		// The whole dialog text, including its OK button, is compared, so any change in row order
		// or wording fails.
		assertEquals("Эконом: Центр (Весь день)\n"
				+ "Минимальная стоимость: 150\nЗа километр: 22\nБесплатно, км: 3\nЗа минуту: 6\nБесплатно, мин: 0\n"
				+ "Минута ожидания: 8\nБесплатное ожидание, мин: 5\nПодача: 0\nКомментарий: В центре дороже\nOK\n", host.screen());
	}

	@Test
	public void signatureIsDrawnAndSentAsPng() {
		order(1001).addProperty("signature", "1");
		runToTook(1001);
		openCompletion();
		assertEquals("Нет подписи", text(R.id.tvSignatureValue));
		Activity completed = host.current();
		host.click("Завершить заказ");
		assertTrue(host.until(() -> host.current() instanceof ActivityDrawing, 5000));
		Activity drawing = host.current();
		assertTrue(shown("150.00") && shown("Мария, Мария"));
		// Finishing with an empty pad is refused, and the drawing screen stays open.
		host.click("Готово");
		assertEquals("Нужна подпись клиента", toast());
		assertFalse(drawing.isFinishing());
		View pad = drawing.findViewById(R.id.view1);
		long t = SystemClock.uptimeMillis();
		// One stroke from (20,20) through (80,60) to (160,40), made of DOWN, two MOVE and UP
		// events, gives the pad a signature.
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 80, 60, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 160, 40, 0));
		pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 160, 40, 0));
		host.click("Готово");
		// The same completion activity instance comes back, not a new one, so its signature status
		// can be read from it.
		assertTrue(host.until(() -> host.current() == completed, 5000));
		assertEquals("Подпись получена", text(R.id.tvSignatureValue));
		host.click("Завершить заказ");
		host.click("Наличные");
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 10000));
		// PNG, длинная сторона ужата до 800 точек
		ByteBuffer png = ByteBuffer.wrap(Base64.getMimeDecoder().decode(field(order(1001), "_signature")));
		// 0x89504e47 is the first four bytes of the PNG signature; the int at offset 16 is the
		// IHDR width, which must be 800.
		assertEquals(0x89504e47, png.getInt(0));
		assertEquals(800, png.getInt(16));
	}

	@Test
	public void cardPaymentWaitsForServerResult() {
		JsonObject o = order(1001);
		o.addProperty("p_type", "2");
		o.addProperty("wait_payment", "1");
		runToTook(1001);
		openCompletion();
		// карта: сразу запрос оплаты на сервер и ожидание
		host.click("Завершить заказ");
		assertTrue(shown("Ожидание оплаты…"));
		// The payment request reached the server with cost "150.0", read from the order's _pay
		// object.
		assertEquals("150.0", field(o.getAsJsonObject("_pay"), "cost"));
		// The server's decision is seen by the app only after the next order refresh.
		AppHost.server().payment(1001, false);
		refreshOrder(o);
		assertTrue(host.until(() -> shown("Оплата отклонена банком"), 10000));
		host.click("ОК");
		// после отказа можно выбрать наличные или снова карту
		assertTrue(shown("Наличные") && shown("Банковская карта"));
		host.click("Банковская карта");
		assertTrue(shown("Ожидание оплаты…"));
		AppHost.server().payment(1001, true);
		refreshOrder(o);
		assertTrue(host.until(() -> shown("Оплата прошла успешно"), 10000));
		assertTrue(shown("Сумма: 150.0"));
		host.click("ОК");
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 10000));
		assertEquals("2", field(o, "p_type"));
		// The card payment settles like bonuses: 1500 + 150 - 15 = 1635.
		assertEquals("1635", balance());
	}

	@Test
	public void lifePayOpensProviderOrMarket() {
		JsonObject o = order(1001);
		runToTook(1001);
		setting("lifepay_allow", "1");
		openCompletion();
		host.click("Завершить заказ");
		assertTrue(shown("Наличные") && shown("Бонусы"));
		// приложения LifePay нет: магазин
		host.click("Оплата картой через LifePay");
		// host.outside records intents sent to other apps; with no package installed, the first
		// one opens its store page.
		assertEquals("market://details?id=com.lifepay.ui", host.outside.get(0).getDataString());
		assertTrue(shown("Ожидание оплаты…"));
		host.click("Отмена");
		PackageInfo lifepay = new PackageInfo();
		lifepay.packageName = "com.lifepay.ui";
		// Installing a package with that name makes the second attempt open the payment app
		// directly.
		shadowOf(host.app.getPackageManager()).installPackage(lifepay);
		host.click("Завершить заказ");
		host.click("Оплата картой через LifePay");
		Intent pay = host.outside.get(1);
		assertEquals(Intent.ACTION_VIEW, pay.getAction());
		assertEquals("lifepay", pay.getData().getScheme());
		assertEquals("150.00", pay.getData().getQueryParameter("amount"));
		assertEquals("643", pay.getData().getQueryParameter("currency"));
		assertEquals("1001", pay.getData().getQueryParameter("additional_data"));
		// оплату подтверждает сервер, сервис заказа узнаёт её при обновлении
		AppHost.server().payment(1001, true);
		refreshOrder(o);
		assertTrue(host.until(() -> shown("Оплата прошла успешно"), 10000));
		assertTrue(shown("Платёжная система: LifePay"));
		host.click("ОК");
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 10000));
		assertEquals("150", field(o, "taxometr_cost"));
		// 1485 = 1500 - 15: the balance changes only by the commission, as with cash.
		assertEquals("1485", balance());
	}

	@Test
	public void completionErrorsFromServer() {
		// бонусный заказ клиента без бонусов: -12, экран остаётся, можно выбрать другую оплату
		JsonObject o = order(1001);
		// p_type "3" is the value the server recorded for bonus payment in the first test; the
		// phone is changed for this order.
		o.addProperty("p_type", "3");
		o.addProperty("tel", "+79035556677");
		runToTook(1001);
		openCompletion();
		host.click("Завершить заказ");
		host.click("Бонусы");
		assertTrue(host.until(() -> "Недостаточно бонусов для оплаты".equals(toast()), 10000));
		assertTrue(host.current() instanceof ActivityOrder2Completed);
		assertTrue(host.current().findViewById(R.id.buttonComplete).isEnabled());
		// заказ на сервере уже не в работе: -2, ошибка ответа, экран закрывается
		setStatus(o, "manual");
		host.click("Завершить заказ");
		host.click("Наличные");
		assertTrue(host.until(() -> "Неверный ответ сервера".equals(toast()), 10000));
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder, 5000));
		// сессия потеряна: -8, ошибка авторизации, экран закрывается
		setStatus(o, "took");
		openCompletion();
		host.click("Завершить заказ");
		refreshOrder(o);
		// Sessions are dropped after the payment choice is shown and before cash is picked, so the
		// completion request itself is the one that fails.
		AppHost.server().dropSessions("ivanov");
		host.click("Наличные");
		assertTrue(host.until(() -> "Ошибка авторизации".equals(toast()), 10000));
		assertTrue(host.until(() -> !(host.current() instanceof ActivityOrder2Completed), 5000));
		// After all three failures the order is still "took" and the balance is unchanged at 1500.
		assertEquals("took", field(o, "status"));
		assertEquals("1500", balance());
	}
}
