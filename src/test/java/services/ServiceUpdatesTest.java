/*
 * Tests that the background update service keeps the parking screen in step with the server. Each
 * test signs in through ParkingSteps, then changes the driver's record or the order list on the
 * host's server model. It then moves the clock with ParkingSteps.skip so an update falls due.
 * Finally it polls with host.until for the visible result. Outcomes checked: new lists and
 * balance, GPS queue joining, a return to login, an offer to open a shift, an error message or
 * notification, and the service stopping.
 */
package services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.renrarex.renrarexTaxi.ActivityLogin;
import com.renrarex.renrarexTaxi.ActivityParking;
import com.renrarex.renrarexTaxi.ActivityPreferences;
import com.renrarex.renrarexTaxi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import host.ParkingSteps;

/** Фоновые обновления ServiceUpdates: списки, баланс, автопостановка по GPS, ошибки сервера. */
@RunWith(RobolectricTestRunner.class)
public class ServiceUpdatesTest {
	/**
	 * The rule sets up the app host around each test. Every server change, click, clock step and
	 * wait below goes through it.
	 */
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void updatesBringListsAndBalance() {
		ActivityParking a = ParkingSteps.signIn(host);
		// The robot label starts disabled, so the later check that it becomes enabled can only
		// pass through a server update.
		assertFalse(a.findViewById(R.id.lblRobot).isEnabled());
		// диспетчер снял заказ со стоянки «Вокзал», пополнил баланс и включил водителю робота
		host.server().cancelOrder(1001);
		host.server().driver("ivanov").addProperty("balance", "1700");
		// Only express is "1" in this robot record; the label must become enabled after the next
		// update.
		host.server().driver("ivanov").add("_robot", JsonParser.parseString("{\"express\":\"1\",\"booking\":\"0\",\"chain\":\"0\",\"updated_at\":\"100\"}"));
		// No update has run yet at this point. The clock is moved so the next periodic update
		// falls due, and the waits below poll for its effects.
		ParkingSteps.skip(host, 12);
		assertTrue(host.until(() -> host.screen().contains("Заказы по стоянкам\n5\n"), 15000));
		// The action bar title joins the service name and the balance, with two spaces between
		// them. So 1700 here proves the new balance arrived.
		assertEquals("Демо Такси  1700 руб.", String.valueOf(a.getSupportActionBar().getTitle()));
		assertTrue(host.until(() -> a.findViewById(R.id.lblRobot).isEnabled(), 5000));
	}

	@Test
	public void joinsParkingByGpsUnlessBusy() {
		// The GPS feature and the fine location permission are set before signing in, so the app
		// finds both in place when it starts.
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		shadowOf(host.app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		ParkingSteps.signIn(host);
		// на стоянке «Вокзал» в режиме «занят» - в очередь не ставим
		host.click("Занят");
		// Waits until the server has recorded the busy switch, so the fix below is sent while the
		// driver is known to be busy.
		assertTrue(host.until(() -> host.server().driver("ivanov").has("_busy"), 10000));
		fix(55.776, 37.655);
		// A negative check cannot poll for a change, so the test settles a fixed 2 s first and
		// then checks that the driver is not in the queue.
		host.settle(2000);
		// The server stores parking 1's queue as JSON strings, so the check compares a
		// JsonPrimitive "101", not a number.
		assertFalse(host.server().queue(1).contains(new JsonPrimitive("101")));
		host.click("Занят");
		assertTrue(host.until(() -> host.server().driver("ivanov").get("_busy").getAsString().equals("0"), 10000));
		// A second fix is needed after leaving busy mode: queue joining happens on a fix, and the
		// earlier fix was ignored.
		fix(55.776, 37.655);
		assertTrue(host.until(() -> host.server().queue(1).contains(new JsonPrimitive("101")), 10000));
		// очередь с сервера: второй после petrov
		ParkingSteps.skip(host, 12);
		// The panel text is the queue position followed by the parking name. "2" comes from the
		// server's queue, where petrov is first.
		assertTrue(host.until(() -> ParkingSteps.panel(host).equals("2 Вокзал"), 15000));
	}

	// Отметка GPS; LocationGPS передаёт их не чаще раза в 10 с.
	private void fix(double lat, double lon) {
		// Moves the clock by 11 first, so this fix falls outside the 10 s limit and is not
		// dropped.
		ParkingSteps.skip(host, 11);
		host.gps(lat, lon, 0);
		host.settle(200);
	}

	@Test
	public void inactiveDriverGoesToLogin() {
		ParkingSteps.signIn(host);
		// Marks the driver inactive on the server. The next update must send the app back to login
		// with a toast and stop the service.
		host.server().driver("ivanov").addProperty("active", false);
		ParkingSteps.skip(host, 12);
		assertTrue(host.until(() -> host.current() instanceof ActivityLogin, 15000));
		assertEquals("Водитель не активен", ShadowToast.getTextOfLatestToast());
		assertTrue(host.until(() -> host.service(ServiceUpdates.class) == null, 5000));
	}

	@Test
	public void noShiftOffersToOpenIt() {
		ParkingSteps.signIn(host);
		// With no open shift, the update offers to open one and stops the service. Clicking the
		// offer must start the service again and set the server record to "open".
		host.server().driver("ivanov").addProperty("_shift", "none");
		ParkingSteps.skip(host, 12);
		assertTrue(host.until(() -> host.screen().contains("Открыть смену"), 15000));
		assertTrue(host.until(() -> host.service(ServiceUpdates.class) == null, 5000));
		host.click("Открыть смену");
		assertTrue(host.until(() -> host.service(ServiceUpdates.class) != null, 10000));
		assertEquals("open", host.server().driver("ivanov").get("_shift").getAsString());
	}

	@Test
	public void lowBalanceShowsMessageOffLine() {
		ParkingSteps.signIn(host);
		// A balance of 50 must make the next update show the low-balance message and stop the
		// service. The parking screen stays on the profile subtitle.
		host.server().driver("ivanov").addProperty("balance", "50");
		ParkingSteps.skip(host, 12);
		assertTrue(host.until(() -> host.screen().contains("Недостаточно средств на балансе"), 15000));
		assertTrue(host.until(() -> host.service(ServiceUpdates.class) == null, 5000));
		assertEquals("Профиль", String.valueOf(((ActivityParking) host.current()).getSupportActionBar().getSubtitle()));
	}

	@Test
	public void errorWithParkingClosedIsNotified() {
		ParkingSteps.signIn(host);
		// Moves to the settings screen so the parking screen is not in front. The same low-balance
		// error then arrives as notification 2 instead of a message on screen.
		ParkingSteps.drawer(host, "Настройки");
		assertTrue(host.until(() -> host.current() instanceof ActivityPreferences, 5000));
		host.server().driver("ivanov").addProperty("balance", "50");
		ParkingSteps.skip(host, 12);
		NotificationManager nm = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(host.until(() -> shadowOf(nm).getNotification(2) != null, 15000));
		Notification n = shadowOf(nm).getNotification(2);
		assertEquals("Недостаточно средств на балансе", String.valueOf(shadowOf(n).getContentText()));
		assertTrue(host.until(() -> host.service(ServiceUpdates.class) == null, 5000));
	}
}
