/*
 * Covers the parking tiles view. FragmentOrdersBricks and FragmentOrders need no import because
 * they are in this same package. The first test shows that the view choice is kept in
 * DbAdapterSetting under "bricks_opened": "1" after choosing tiles, so the drawer's «Заказы»
 * reopens tiles, and "0" after going back to the list. The second test joins and leaves parking
 * queues from the tiles and from the screen menu, checking both the server queue and the status
 * panel.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.google.gson.JsonPrimitive;
import com.renrarex.renrarexTaxi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import Db.DbAdapterSetting;
import host.AppHost;
import host.ParkingSteps;

/** Стоянки плиткой: переключение со списком заказов, постановка в очередь и снятие с плитки. */
@RunWith(RobolectricTestRunner.class)
public class FragmentOrdersBricksTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void bricksAndBackToList() {
		ParkingSteps.signIn(host);
		ParkingSteps.menu(host, R.id.menu_bricks);
		assertTrue(ParkingSteps.content(host) instanceof FragmentOrdersBricks);
		assertTrue(host.screen().contains("Аэропорт"));
		// выбор водителя запоминается: «Заказы» бокового меню открывают плитку
		ParkingSteps.drawer(host, "Профиль");
		ParkingSteps.drawer(host, "Заказы");
		assertTrue(ParkingSteps.content(host) instanceof FragmentOrdersBricks);
		assertEquals("1", DbAdapterSetting.getInstance(host.app).getString("bricks_opened", ""));
		ParkingSteps.menu(host, R.id.menu_orders);
		assertTrue(ParkingSteps.content(host) instanceof FragmentOrders);
		assertEquals("0", DbAdapterSetting.getInstance(host.app).getString("bricks_opened", ""));
	}

	@Test
	public void joinAndLeaveQueueFromTiles() {
		ParkingSteps.signIn(host);
		ParkingSteps.menu(host, R.id.menu_bricks);
		ParkingSteps.tap(host, "Аэропорт");
		ParkingSteps.row(host, "Встать на стоянку");
		// Server queues hold driver ids as JSON strings, so membership is checked with
		// JsonPrimitive("101"), not a number.
		assertTrue(host.until(() -> host.server().queue(2).contains(new JsonPrimitive("101")), 10000));
		ParkingSteps.skip(host, 12);
		// The panel shows the place and then the parking name: "1 Аэропорт" while first in queue
		// 2, and "- " once the driver is on no parking.
		assertTrue(host.until(() -> ParkingSteps.panel(host).equals("1 Аэропорт"), 15000));
		ParkingSteps.tap(host, "Аэропорт");
		ParkingSteps.row(host, "Сняться со стоянки");
		assertTrue(host.until(() -> host.server().queue(2).size() == 0, 10000));
		ParkingSteps.skip(host, 12);
		assertTrue(host.until(() -> ParkingSteps.panel(host).equals("- "), 15000));
		// снятие из меню экрана
		ParkingSteps.tap(host, "Центр");
		ParkingSteps.row(host, "Встать на стоянку");
		assertTrue(host.until(() -> host.server().queue(3).size() == 1, 10000));
		// Leaves queue 3 through the screen menu without opening the tile again.
		ParkingSteps.menu(host, R.id.menu_unset_parking);
		assertTrue(host.until(() -> host.server().queue(3).size() == 0, 10000));
		ParkingSteps.skip(host, 12);
		assertTrue(host.until(() -> ParkingSteps.panel(host).equals("- "), 15000));
	}
}
