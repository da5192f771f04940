/*
 * Signs in and opens the bricks page. It picks the station parking and opens its order list, then
 * checks that only that parking's orders appear. Tapping an order must open the accepted-order
 * card.
 */
package com.renrarex.renrarexTaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import host.ParkingSteps;

/** Заказы одной стоянки: только её заказы, заказ открывается карточкой. */
@RunWith(RobolectricTestRunner.class)
public class ActivityParkingListOrderTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void ordersOfOneParkingOpenOrder() {
		ParkingSteps.signIn(host);
		// Switches the orders page to bricks so that parkings can be tapped by name.
		ParkingSteps.menu(host, R.id.menu_bricks);
		ParkingSteps.tap(host, "Вокзал");
		ParkingSteps.row(host, "Заказы стоянки");
		// Waits up to 10000 ms for the parking's order list to show the station order.
		assertTrue(host.until(() -> host.current() instanceof ActivityParkingListOrder
				&& host.screen().contains("Комсомольская площадь, 3-у входа в вокзал - Тверская улица, 7"), 10000));
		// The title joins the list name and the parking name with " / ".
		assertEquals("Заказы стоянки / Вокзал", String.valueOf(((ActivityParkingListOrder) host.current()).getSupportActionBar().getTitle()));
		// The airport order belongs to another parking and must not appear.
		assertFalse(host.screen().contains("Аэропорт Шереметьево"));
		ParkingSteps.row(host, "Комсомольская площадь, 3-у входа в вокзал - Тверская улица, 7");
		// The card must open within 5000 ms and show order 1001.
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder2Accepted, 5000));
		assertTrue(host.screen().contains("Заказ №1001"));
	}
}
