/*
 * Robolectric scenarios for working without a dispatch service. Own rates are created, edited and
 * deleted through the rate screens. The on-board taximeter is driven by a test-controlled clock
 * and fake GPS fixes. The offline order history lists and deletes own trips. The taximeter test
 * counts ServiceOrder2 broadcasts in the ticks field and uses tick and advance so the Android
 * clock moves only between known ticks. Results are read both from the screen and directly from
 * DbAdapterRates and DbAdapterOrder.
 */
package com.renrarex.renrarexTaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import Db.DbAdapterOrder;
import Db.DbAdapterRates;
import Models.OrderRate;
import host.AppHost;
import host.ParkingSteps;
import services.ServiceOrder2;

/** Офлайн: свои тарифы, бортовой таксометр, мои заказы. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {
	/** Свой тариф по расстоянию: 20 за км сверх 1 км, 5 за минуту, подача 50, минимум 30, простой 3 за минуту. */
	static final String RATE = "{\"name\":\"Город\",\"calc\":\"1\",\"free\":\"1\",\"feed_cost\":\"50\",\"wait_min\":\"3\","
			+ "\"wait_free\":\"0\",\"waiting_speed_limit\":\"0\",\"min_in\":\"30\",\"in\":\"20\",\"minute\":\"5\"}";

	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Number of ACTION_TASKTIMER_TRAVEL broadcasts received so far; it is raised only by the
	 * receiver the taximeter test registers, and tick waits for it to grow.
	 */
	private int ticks;

	/** Меняет параметр тарифа: строка списка, поле диалога, «ОК». */
	private void setParam(String name, String value) {
		host.click(name);
		// The first EditText found in the current window, which is the dialog's input, receives
		// the value.
		ParkingSteps.find(host.window(), EditText.class).setText(value);
		host.click("ОК");
	}

	private void back() {
		// Back is invoked on the activity directly, then 300 ms of settling lets the list screen
		// update before its text is read.
		host.current().onBackPressed();
		host.settle(300);
	}

	@Test
	public void ownRateIsAddedEditedAndDeleted() {
		host.launch();
		host.click("Таксометр");
		host.click("Добавить");
		// каждое «ОК» сохраняет тариф: первое добавляет строку, следующие её меняют
		setParam("Название", "Город");
		setParam("Стоимость км", "20");
		setParam("Включено в подачу, км", "2");
		back();
		// A rate row reads as the name, then cost per km and per minute; the minute cost is still
		// 0.0 because it has not been set yet.
		assertTrue(host.screen(), host.screen().contains("Город\n20.0/км, 0.0/мин."));

		host.click("Город");
		host.click("Изменить");
		setParam("Стоимость минуты", "5");
		back();
		assertTrue(host.screen(), host.screen().contains("Город\n20.0/км, 5.0/мин."));
		Cursor rates = DbAdapterRates.getInstance(host.app).fetchAll();
		// Exactly one row after several OK presses and an edit proves that the later saves updated
		// the first row instead of adding new ones.
		assertEquals(1, rates.getCount());
		rates.moveToFirst();
		OrderRate rate = new OrderRate(host.app, rates.getString(rates.getColumnIndex("data")));
		assertEquals(OrderRate.CALC_TYPE_DISTANCE, rate.calc_type);
		// The value 2 entered as kilometres included in the feed is stored as cost_free.
		assertEquals(2f, rate.cost_free, 0);
		rates.close();

		host.click("Город");
		host.click("Удалить");
		host.click("ОК");
		assertTrue(host.screen(), host.screen().contains("Список пуст"));
	}

	/** Ждёт следующий тик таксометра (ServiceOrder2), не двигая часы Android. */
	private void tick() {
		// Polls on the wall clock for up to 10 s in 20 ms sleeps, idling the main looper each time
		// so a queued broadcast reaches the receiver; an interrupt fails the test.
		int seen = ticks;
		long end = System.currentTimeMillis() + 10000;
		while (ticks == seen && System.currentTimeMillis() < end) {
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("нет тика таксометра", ticks > seen);

	}

	/** Сразу после тика двигает часы на seconds и ждёт тик, который их учтёт. */
	private void advance(int seconds) {
		tick();
		// Idling for the whole span in one call lets a single tick see all the seconds, so the
		// elapsed time grows by exactly that amount.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		tick();
	}

	/** Отметка GPS через LocationManager, как от приёмника. */
	private void fix(double lat, double lon) {
		host.gps(lat, lon, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) host.current().findViewById(id)).getText().toString();
	}

	@Test
	public void taximeterCountsTripOnOwnRateAndRecordsIt() {
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		DbAdapterRates.getInstance(host.app).addRate("Город", 0, 0, RATE);
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				ticks++;
			}
		}, new IntentFilter(ServiceOrder2.ACTION_TASKTIMER_TRAVEL));
		host.launch();
		host.click("Таксометр");
		host.click("Город");
		host.click("Поехали");
		assertTrue(host.current() instanceof ActivityTaxometrBort);
		// дальше часы двигает только тест (кадры экрана их не двигают): первый тик считается за 1 с
		assertTrue(host.until(() -> host.service(ServiceOrder2.class) != null, 5000));
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		tick();
		// меню действий, открытое при создании меню экрана
		ShadowDialog.getLatestDialog().cancel();
		// 1 с: подача 50 и минимум 30
		assertEquals("80.00", text(R.id.textCost));

		// Multiplying by this turns kilometres into a latitude offset, so 3 * km is a 3 km move
		// north.
		double km = Math.toDegrees(1000.0 / 6372795); // градус широты на км, радиус Земли из MapMath
		advance(10);
		fix(55.75, 37.6);
		advance(50);
		fix(55.75 + 3 * km, 37.6);
		advance(10);
		fix(55.75 + 60 * km, 37.6); // скачок 57 км за 10 с отбрасывается
		advance(50);
		host.current().findViewById(R.id.buttonProstoi).performClick(); // кнопка заснёт на 1 с часов Android
		shadowOf(Looper.getMainLooper()).idle();
		// Elapsed time is 1 s for the first tick + 10 + 50 + 10 + 50 + 1 s slept by the button +
		// 120 = 242 s; waiting is the last 120 s plus that 1 s, which gives 121 s.
		advance(120);
		// 242 с, 3 км, простой 121 с: 50 + (3 - 1) * 20 + 242 / 60 * 5 + 121 / 60 * 3 = 116.22
		assertEquals("4:02", text(R.id.textTime));
		assertEquals("3.00 км", text(R.id.textDistance));
		assertEquals("Простой (2:01)", text(R.id.buttonProstoi));
		// 116.22 comes from 50 + 2 * 20 + 20.17 for minutes + 6.05 for waiting, rounded to two
		// decimal places.
		assertEquals("116.22", text(R.id.textCost));

		host.click("Завершить заказ");
		host.click("ОК");
		assertTrue(host.until(() -> host.current() instanceof ActivityStart, 5000));
		assertNull(host.service(ServiceOrder2.class));
		// The finished trip must be the only row this filter returns, with cost, distance and time
		// equal to what the screen showed.
		Cursor trips = DbAdapterOrder.getInstance(host.app).fetchFilter(false, false, true, null, null);
		assertEquals(1, trips.getCount());
		trips.moveToFirst();
		assertEquals(116.22f, trips.getFloat(trips.getColumnIndex("cost")), 0.001);
		assertEquals(3f, trips.getFloat(trips.getColumnIndex("distance")), 0.001);
		assertEquals(242, trips.getInt(trips.getColumnIndex("time")));
		trips.close();
	}

	@Test
	public void myOrdersShowOwnTaximeterTripsAndDeleteThem() {
		DbAdapterOrder orders = DbAdapterOrder.getInstance(host.app);
		// Rows created after this call carry an empty service and driver "0"; these are the rows
		// the history screen later counts.
		orders.setServiceAndDriver("", "0");
		orders.create(0, "01.02.2024 10:00", "По таксометру", 116.22f, 3f, 242, DbAdapterOrder.TYPE_ORDER_TAXOMETER, null, RATE);
		orders.create(0, "02.02.2024 10:00", "По таксометру", 80f, 1f, 60, DbAdapterOrder.TYPE_ORDER_TAXOMETER, null, RATE);
		// заказ и поездка водителя службы в офлайн-истории не показываются и не стираются
		orders.setServiceAndDriver("demo", "101");
		orders.create(15, "01.02.2024 11:00", "Заказ фирмы", 300f, 5f, 600, DbAdapterOrder.TYPE_ORDER_FIRMA, null, RATE);
		orders.create(0, "01.02.2024 12:00", "По таксометру", 99f, 2f, 100, DbAdapterOrder.TYPE_ORDER_TAXOMETER, null, RATE);

		host.launch();
		host.click("Мои заказы");
		assertTrue(host.current() instanceof ActivityOrderHistory);
		String screen = host.screen();
		// Two rows are counted, only the own taximeter trips, while the two rows stored under the
		// service driver are left out.
		assertTrue(screen, screen.contains("Количество: 2"));
		assertTrue(screen, screen.contains("Заказы по таксометру\n01.02.2024 10:00\nПо таксометру\n116.22"));

		host.click("116.22");
		host.click("Удалить из истории");
		assertTrue(host.screen(), host.screen().contains("Количество: 1"));
		assertTrue(host.screen().contains("80.00"));

		shadowOf(host.current()).clickMenuItem(R.id.menu_order_complete_clean);
		host.click("Да");
		assertTrue(host.screen(), host.screen().contains("Количество: 0"));
		assertTrue(host.screen().contains("Список пуст"));
		Cursor rest = host.app.getContentResolver().query(DbAdapterOrder.URI, null, null, null, null);
		// The content provider still holds 2 rows after clearing: the service driver's order and
		// trip were not removed.
		assertEquals(2, rest.getCount());
		rest.close();
	}
}
