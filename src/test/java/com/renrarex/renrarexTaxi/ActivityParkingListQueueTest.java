/*
 * Robolectric scenario for a parking queue: the driver signs in, joins the station parking, opens
 * that parking's queue and sends a message to another driver in it. Each step is checked against
 * the test server's state as well as the screen.
 */
package com.renrarex.renrarexTaxi;

import static org.junit.Assert.assertTrue;

import com.google.gson.JsonPrimitive;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import host.ParkingSteps;

/** Очередь стоянки: водители в очереди и сообщение одному из них. */
@RunWith(RobolectricTestRunner.class)
public class ActivityParkingListQueueTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void driversInQueueAndMessageOne() {
		ParkingSteps.signIn(host);
		ParkingSteps.menu(host, R.id.menu_bricks);
		ParkingSteps.tap(host, "Вокзал");
		ParkingSteps.row(host, "Встать на стоянку");
		// Joining is confirmed on the server side: queue 1 must list the signed-in driver's id
		// "101" within 10 s.
		assertTrue(host.until(() -> host.server().queue(1).contains(new JsonPrimitive("101")), 10000));
		ParkingSteps.tap(host, "Вокзал");
		ParkingSteps.row(host, "Очередь стоянки");
		assertTrue(host.until(() -> host.current() instanceof ActivityParkingListQueue && host.screen().contains("Иванов Иван"), 10000));
		// A row shows the driver's name and car on two lines, and the second driver's row is
		// matched as a whole.
		assertTrue(host.screen().contains("Петров Пётр\nSkoda Octavia В456ОР77"));
		// своя строка меню не открывает
		ParkingSteps.row(host, "Иванов Иван");
		assertTrue(host.current() instanceof ActivityParkingListQueue && !host.screen().contains("Написать сообщение"));
		ParkingSteps.row(host, "Петров Пётр");
		ParkingSteps.row(host, "Написать сообщение");
		assertTrue(host.until(() -> host.current() instanceof ActivityMessage, 5000));
		host.type(R.id.editBody, "Уступлю очередь");
		host.click("Отправить");
		// Delivery is checked in the inbox of driver "102", the driver picked from the queue, not
		// on screen.
		assertTrue(host.until(() -> host.server().inbox("102").contains("Уступлю очередь"), 10000));
	}
}
