/*
 * Checks the «Мои заказы» list against the server's reserves. The server is changed after sign-in
 * but before the list opens, so the list can only learn of the changes through order/sync. filter
 * opens the filter dialog, picks a type and confirms it, and the tests read the result from the
 * "Количество: N" line. The second test cancels a reserve and waits for the server to drop the
 * driver from it.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.google.gson.JsonObject;
import com.renrarex.renrarexTaxi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import host.ParkingSteps;

/** Мои заказы: предварительные заказы с сервера (order/sync), фильтр, отказ от резерва. */
@RunWith(RobolectricTestRunner.class)
public class HistoryOrdersTest {
	@Rule
	public final AppHost host = new AppHost();

	private void openHistory() {
		ParkingSteps.signIn(host);
		ParkingSteps.drawer(host, "Мои заказы");
	}

	private void filter(String type) {
		// The 200 ms settle lets the filter dialog appear before its items are clicked.
		host.current().findViewById(R.id.buttonFilter).performClick();
		host.settle(200);
		host.click(type);
		host.click("ОК");
	}

	@Test
	public void syncFollowsServerReservesAndFilters() {
		ParkingSteps.signIn(host);
		// диспетчер отдал водителю 1003 и снял с него 1004
		AppHost.server().order(1003).addProperty("_driver", "101");
		AppHost.server().cancelOrder(1004);
		ParkingSteps.drawer(host, "Мои заказы");
		assertTrue(host.until(() -> host.screen().contains("#1003, улица Арбат, 10"), 10000));
		assertFalse(host.screen().contains("#1004"));
		assertTrue(host.screen().contains("Количество: 1"));
		// напоминание только о 1003
		AlarmManager alarms = (AlarmManager) host.app.getSystemService(Context.ALARM_SERVICE);
		// Exactly one alarm is scheduled: the reminder for 1003, with none for the dropped 1004.
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		filter("Выполненные заказы");
		assertTrue(host.screen().contains("Количество: 0"));
		assertFalse(host.screen().contains("#1003"));
		filter("Предварительные заказы");
		assertTrue(host.screen().contains("#1003"));
	}

	@Test
	public void driverCancelsReserve() {
		openHistory();
		assertTrue(host.until(() -> host.screen().contains("#1004"), 10000));
		host.click("#1004, Ленинградский проспект, 37 - Красная площадь, 1");
		host.click("Отказаться от заказа");
		JsonObject order = AppHost.server().order(1004);
		// The server's own order object is polled, so the check sees _driver being removed as it
		// happens.
		assertTrue(host.until(() -> !order.has("_driver"), 10000));
		assertTrue(host.until(() -> host.screen().contains("Количество: 0"), 5000));
	}
}
