package fragments;

import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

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

	private boolean connected;

	@Test
	public void liveFeedAddsAndRemovesOrders() {
		// сокет вошёл, когда сервер прислал список заказов
		host.app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				connected = true;
			}
		}, new IntentFilter(FragmentOrders2.ACTION_ADD_LIST));
		ParkingSteps.signIn(host);
		assertTrue(host.until(() -> connected, 15000));
		ParkingSteps.drawer(host, "Лента заказов");
		assertTrue(ParkingSteps.listed(host, ORDER_1001));
		host.server().cancelOrder(1001);
		assertTrue(host.until(() -> !ParkingSteps.listed(host, ORDER_1001), 10000));
		host.server().requestCar(1001);
		assertTrue(host.until(() -> ParkingSteps.listed(host, ORDER_1001), 10000));
	}
}
