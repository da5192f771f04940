/*
 * Checks the live order feed. With GPS declared, the driver signs in, waits to be online and opens
 * the feed, where order 1001 is listed. A GPS fix at the station should show about 0 km to the
 * pickup. Cancelling 1001 on the server and requesting a car for it again should remove the row
 * and then bring it back without any user action.
 */
package fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import host.ParkingSteps;

/** Лента заказов по веб-сокету (настройка ws = "1"): новый заказ появляется, снятый исчезает. */
@RunWith(RobolectricTestRunner.class)
public class FragmentOrders2Test {
	private static final String ORDER_1001 = "Комсомольская площадь, 3-у входа в вокзал - Тверская улица, 7";

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void liveFeedAddsAndRemovesOrders() {
		// Declares a GPS receiver on the device before sign-in, ahead of the fix fed in further
		// down.
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		ParkingSteps.signIn(host);
		assertTrue(host.until(() -> ParkingSteps.online(host), 15000));
		ParkingSteps.drawer(host, "Лента заказов");
		assertTrue(ParkingSteps.listed(host, ORDER_1001));
		// Водитель у вокзала: у заказа 1001 видно расстояние до подачи
		host.gps(55.7765, 37.6553, 0);
		assertTrue(host.until(() -> host.screen().contains("~ 0 км"), 10000));
		host.server().cancelOrder(1001);
		assertTrue(host.until(() -> !ParkingSteps.listed(host, ORDER_1001), 10000));
		// requestCar puts the same order 1001 back, and the feed is expected to add it again.
		host.server().requestCar(1001);
		assertTrue(host.until(() -> ParkingSteps.listed(host, ORDER_1001), 10000));
	}
}
