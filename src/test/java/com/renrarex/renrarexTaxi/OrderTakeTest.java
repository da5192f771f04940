/*
 * Drives the taxi app's order-taking screens end to end under Robolectric, with an AppHost rule
 * that starts the app for each test and a fake DispatchServer whose order and driver records the
 * tests read and edit directly. Each test signs in and reaches an order card in one of four ways:
 * through the parking list, the reserve list, a dispatcher assignment or a fired reminder. It then
 * clicks through the card and checks up to three places: the server's order record, the local
 * order table via DbAdapterOrder, and scheduled AlarmManager reminders or recorded broadcasts.
 * Server edits made between clicks stage cases such as another driver taking the order first.
 */
package com.renrarex.renrarexTaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.gson.JsonObject;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import Db.DbAdapterOrder;
import Db.DbAdapterSetting;
import dispatch.DispatchServer;
import host.AppHost;
import host.ParkingSteps;
import services.ServiceOrder2;

/** Взятие заказа: карточка свободного заказа, заказ биржи, резервы и напоминания, подтверждение запроса Яндекса, назначение диспетчером. */
@RunWith(RobolectricTestRunner.class)
public class OrderTakeTest {
	@Rule
	public final AppHost host = new AppHost();
	/**
	 * Taken from AppHost's static accessor. Tests change its order and driver JSON records between
	 * clicks to stage what the server does next, and read them back to see what the app sent.
	 */
	private final DispatchServer server = AppHost.server();

	/** Открывает заказ из списка стоянок, как нажатие водителя на строку: раскрывает стоянки по одной. */
	private void openFromList(int id) {
		// Polls row() for up to 20 s, because the row may not exist until the list has loaded.
		assertTrue(host.until(() -> row(id) != null, 20000));
		ExpandableListView list = (ExpandableListView) host.current().findViewById(R.id.exListOrders);
		View v = row(id);
		// performItemClick needs the flat list position and item id of the child, so both are read
		// from the visible view rather than from group and child indexes.
		int position = list.getPositionForView(v);
		list.performItemClick(v, position, list.getItemIdAtPosition(position));
		host.settle(300);
	}

	/**
	 * Searches one group at a time. Every group is collapsed and only group g is expanded, so the
	 * list's child views at that moment belong to that group alone, and a row matches when its tag
	 * equals the boxed id. Returns the first match, or null after the last group. The matching
	 * group is left expanded, which the click in openFromList relies on.
	 */
	private View row(int id) {
		ExpandableListView list = (ExpandableListView) host.current().findViewById(R.id.exListOrders);
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
			for (int other = 0; other < list.getExpandableListAdapter().getGroupCount(); other++) list.collapseGroup(other);
			list.expandGroup(g);
			// The 100 ms settle lets the list lay out the newly expanded children before
			// getChildCount reads them.
			host.settle(100);
			for (int i = 0; i < list.getChildCount(); i++)
				if (Integer.valueOf(id).equals(list.getChildAt(i).getTag())) return list.getChildAt(i);
		}
		return null;
	}

	private static String status(JsonObject order) {
		return order.get("status").getAsString();
	}

	/**
	 * Scans every broadcast Robolectric has recorded for the OrderRemove action carrying this
	 * order_id. The default 0 keeps intents without that extra from matching a real id.
	 */
	private boolean orderRemoveSent(int id) {
		for (Intent i : shadowOf(host.app).getBroadcastIntents())
			if ("ru.renrarex.renrarexTaxi.ActivityOrder2Accepted.OrderRemove".equals(i.getAction()) && i.getIntExtra("order_id", 0) == id) return true;
		return false;
	}

	/** Вкладка «Мои предварительные» синхронизирует резервы: у водителя уже есть заказ 1004. */
	private void syncReserves() {
		// часы Android в новом процессе только начались, а вкладка синхронизирует не чаще раза в 6 с
		ParkingSteps.skip(host, 12);
		host.click("Мои предварительные");
		// The dialog counting exactly one new reserve must appear within 10 s. OK dismisses it so
		// later clicks reach the list beneath.
		assertTrue(host.until(() -> host.screen().contains("Новые предварительные заказы (1)."), 10000));
		host.click("OK");
	}

	/** Нажатие на заказ в списке «Мои предварительные». */
	private void clickReserve(int id) {
		// findViewWithTag boxes id to an Integer, so it matches rows tagged with the order id.
		// Waits up to 5 s for the row to be drawn.
		assertTrue(host.until(() -> host.current().findViewById(R.id.listReservOrders).findViewWithTag(id) != null, 5000));
		host.current().findViewById(R.id.listReservOrders).findViewWithTag(id).performClick();
		host.settle(300);
	}

	@Test
	public void acceptInMinutesRunsOrder() {
		ParkingSteps.signIn(host, "ivanov", "12345");
		openFromList(1001);
		assertTrue(host.current() instanceof ActivityOrder2Accepted);
		host.click("Принять заказ");
		// минуты - из настройки order_accept_time сервера (5,10,15,20), не из списка по умолчанию
		assertFalse(host.screen().contains("30"));
		host.click("10");
		// Waits for the order screen and ServiceOrder2 together, so the asserts below run only
		// after the order has started.
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder && host.service(ServiceOrder2.class) != null, 10000));
		assertEquals("accepted", status(server.order(1001)));
		assertEquals("10", server.order(1001).get("_minute").getAsString());
		assertEquals("101", server.order(1001).get("_driver").getAsString());
		// A successful acceptance must also broadcast OrderRemove for this order;
		// acceptErrorsShownAndCardStays asserts the opposite after failures.
		assertTrue(orderRemoveSent(1001));
	}

	@Test
	public void acceptErrorsShownAndCardStays() {
		ParkingSteps.signIn(host, "ivanov", "12345");
		openFromList(1001);
		// заказ успел взять другой водитель
		server.orderAssign(1001, "petrov");
		host.click("Принять заказ");
		host.click("5");
		assertTrue(host.until(() -> "Заказ недоступен".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(host.current() instanceof ActivityOrder2Accepted);
		// The accept button must be enabled again after the failure, so the driver can retry from
		// the same card, as the second attempt below does.
		assertTrue(host.current().findViewById(R.id.buttonAccepted).isEnabled());
		// заказ снова свободен, но баланс ниже минимального
		server.order(1001).remove("_driver");
		server.order(1001).addProperty("status", "free");
		server.driver("ivanov").addProperty("balance", "50");
		host.click("Принять заказ");
		host.click("5");
		assertTrue(host.until(() -> "Недостаточно средств на балансе".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(host.current() instanceof ActivityOrder2Accepted);
		// After a refused request the server record is unchanged and no OrderRemove went out.
		assertEquals("free", status(server.order(1001)));
		assertFalse(orderRemoveSent(1001));
	}

	@Test
	public void exchangeOrderRunsUnderItsNewNumber() {
		ParkingSteps.signIn(host, "ivanov", "12345");
		openFromList(1005);
		host.click("Принять заказ");
		host.click("15");
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder, 10000));
		// биржа отдаёт заказ под новым номером, в работе - он
		assertEquals("sold", status(server.order(1005)));
		assertEquals("accepted", status(server.order(1008)));
		assertTrue(host.until(() -> host.screen().contains("Заказ #1008"), 5000));
	}

	@Test
	public void reserveStoresOrdersWithRemindersReArmedAfterBoot() throws ReflectiveOperationException {
		// filing_date is in seconds, and reminders are expected 35 minutes (2100 s) before it, in
		// milliseconds. For example, a filing of 1 000 000 gives (1 000 000 - 2100) * 1000 = 997
		// 900 000 ms.
		long filing = server.order(1003).get("filing_date").getAsLong();
		// заказ биржи со временем подачи тоже можно зарезервировать
		server.order(1005).addProperty("filing_date", String.valueOf(filing + 3600));
		ParkingSteps.signIn(host, "ivanov", "12345");
		syncReserves();
		clickReserve(1003);
		host.click("Принять заказ");
		host.click("Зарезервировать");
		assertTrue(host.until(() -> "Заказ зарезервирован".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("101", server.order(1003).get("_driver").getAsString());
		// reserved() checks the local order table; the line above checks the server side through
		// _driver.
		assertTrue(reserved(1003));
		assertEquals((filing - 35 * 60) * 1000, alarm(1003).triggerAtTime);
		assertTrue(orderRemoveSent(1003));
		// заказ биржи резервируется своим запросом
		host.click("Заказы по стоянкам");
		openFromList(1005);
		host.click("Принять заказ");
		host.click("Зарезервировать");
		assertTrue(host.until(() -> reserved(1005), 10000));
		assertEquals("reserved", status(server.order(1005)));
		assertEquals("101", server.order(1005).get("_driver").getAsString());
		// перезагрузка: процесс и будильники пропали, BOOT_COMPLETED ставит напоминания снова
		host.end();
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms()) alarms().cancel(a.operation);
		host.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		host.settle(300);
		assertEquals((filing - 35 * 60) * 1000, alarm(1003).triggerAtTime);
		assertEquals((filing + 3600 - 35 * 60) * 1000, alarm(1005).triggerAtTime);
		// 1004 was reserved on the server and synced earlier, so its reminder comes back after
		// boot as well; only its presence is checked.
		assertNotNull(alarm(1004));
	}

	@Test
	public void syncedReserveListedAndCancelledFromList() {
		ParkingSteps.signIn(host, "ivanov", "12345");
		syncReserves();
		long filing = server.order(1004).get("filing_date").getAsLong();
		assertTrue(reserved(1004));
		assertEquals((filing - 35 * 60) * 1000, alarm(1004).triggerAtTime);
		clickReserve(1004);
		host.click("Отказаться от заказа");
		// Refusing from the list must remove the local row, clear _driver on the server and cancel
		// the reminder, as checked below.
		assertTrue(host.until(() -> !reserved(1004), 10000));
		assertFalse(server.order(1004).has("_driver"));
		assertNull(alarm(1004));
	}

	@Test
	public void reminderCancelsReserveAfterReAuth() {
		ParkingSteps.signIn(host, "ivanov", "12345");
		syncReserves();
		// к напоминанию сессия потеряна: отмена резерва входит заново и повторяет запрос
		DbAdapterSetting.getInstance(host.app).put("PHPSESSID", "lost");
		// fireAlarm delivers the reminder's PendingIntent at once, without waiting for its trigger
		// time.
		shadowOf(alarms()).fireAlarm(alarm(1004));
		assertTrue(host.until(() -> host.current() instanceof ActivityAlarmOrderReserved, 5000));
		assertTrue(host.screen().contains("Ленинградский проспект, 37"));
		host.click("Отмена");
		// Leaving ActivityAlarmOrderReserved marks the end of the retried cancel; the asserts then
		// check both the server and the local table.
		assertTrue(host.until(() -> !(host.current() instanceof ActivityAlarmOrderReserved), 10000));
		assertFalse(server.order(1004).has("_driver"));
		assertFalse(reserved(1004));
	}

	@Test
	public void historySyncDropsReservesTheServerTookBack() {
		ParkingSteps.signIn(host, "ivanov", "12345");
		syncReserves();
		// диспетчер снял резерв 1004 и отдал водителю 1003
		server.order(1004).remove("_driver");
		server.order(1003).addProperty("_driver", "101");
		((ActivityParking) host.current()).loadFragment(R.string.drawername_history);
		assertTrue(host.until(() -> reserved(1003) && !reserved(1004), 10000));
		assertNull(alarm(1004));
		assertNotNull(alarm(1003));
	}

	@Test
	public void dispatcherOfferRefusedThenAccepted() {
		ParkingSteps.signIn(host, "ivanov", "12345");
		// предложение диспетчера приходит в current_order обновления, ServiceUpdates открывает карточку
		server.assignOrder(1002, "ivanov");
		// Advances past the update interval so the next periodic update brings the assignment, as
		// in syncReserves.
		ParkingSteps.skip(host, 12);
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder2Accepted, 10000));
		host.click("Отказаться");
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 10000));
		// Refusing puts the order back to free on the server and still broadcasts OrderRemove,
		// unlike a failed acceptance.
		assertEquals("free", status(server.order(1002)));
		assertTrue(orderRemoveSent(1002));
		// The same order is offered again to check that the card can still be accepted after a
		// refusal.
		server.assignOrder(1002, "ivanov");
		ParkingSteps.skip(host, 12);
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder2Accepted, 10000));
		host.click("Принять заказ");
		host.click("20");
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder && host.service(ServiceOrder2.class) != null, 10000));
		assertEquals("accepted", status(server.order(1002)));
		assertEquals("20", server.order(1002).get("_minute").getAsString());
	}

	@Test
	public void yandexRequestConfirmed() {
		ParkingSteps.signIn(host, "ivanov", "12345");
		openFromList(1006);
		assertTrue(host.current() instanceof ActivityOrder2AcceptedYandex);
		// запрос уже ушёл другому водителю
		server.order(1006).addProperty("status", "accepted");
		host.click("Подтвердить заказ");
		assertTrue(host.until(() -> "Заказ недоступен".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(host.current().findViewById(R.id.buttonAccepted).isEnabled());
		server.order(1006).addProperty("status", "requestYandex");
		host.click("Подтвердить заказ");
		assertTrue(host.until(() -> "Заказ подтверждён".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertEquals("accepted", status(server.order(1006)));
		assertEquals("101", server.order(1006).get("_driver").getAsString());
		// принятый заказ приходит в следующем обновлении и запускается
		ParkingSteps.skip(host, 12);
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder, 10000));
	}

	/**
	 * True only when fetchOrder finds exactly one row for id. The cursor is closed in finally, so
	 * it is released even if getCount throws.
	 */
	private boolean reserved(int id) {
		Cursor c = DbAdapterOrder.getInstance(host.app).fetchOrder(id);
		try {
			return c.getCount() == 1;
		} finally {
			c.close();
		}
	}

	private AlarmManager alarms() {
		return (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
	}

	/** Напоминание о резерве заказа id в AlarmManager. */
	private ShadowAlarmManager.ScheduledAlarm alarm(int id) {
		// Compares the data_order extra of each alarm's saved intent against the id written as a
		// quoted JSON string, such as "id":"1003". The closing quote keeps 1003 from matching
		// "id":"10031". Returns null when no reminder is scheduled for id.
		for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(alarms()).getScheduledAlarms())
			if (shadowOf(a.operation).getSavedIntent().getStringExtra("data_order").contains("\"id\":\"" + id + "\"")) return a;
		return null;
	}
}
