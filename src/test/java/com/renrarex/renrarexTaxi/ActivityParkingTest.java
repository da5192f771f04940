/*
 * Robolectric scenarios for the parking screen. Every drawer entry is opened in turn and checked
 * by its action-bar subtitle and content fragment, the shift is closed and reopened, and the
 * driver goes on and off the line from the menu and from the server side. The server's driver and
 * company JSON is set up before actions and read back after them. Whether ServiceUpdates is
 * running shows whether the app considers itself on the line.
 */
package com.renrarex.renrarexTaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import fragments.FragmentAbout;
import fragments.FragmentContacts;
import fragments.FragmentDisable;
import fragments.FragmentHistoryOrders;
import fragments.FragmentMap;
import fragments.FragmentOrders;
import fragments.FragmentOrders2;
import fragments.FragmentRates;
import fragments.FragmentReports;
import fragments.FragmentRobot2;
import host.AppHost;
import host.ParkingSteps;
import services.ServiceUpdates;

/** Экран стоянок: боковое меню, смена, линия и статус водителя. */
@RunWith(RobolectricTestRunner.class)
public class ActivityParkingTest {
	@Rule
	public final AppHost host = new AppHost();

	/**
	 * Casts the current activity to ActivityParking and reads its subtitle; a null subtitle
	 * becomes the string "null", so comparisons simply fail to match.
	 */
	private String subtitle() {
		return String.valueOf(((ActivityParking) host.current()).getSupportActionBar().getSubtitle());
	}

	@Test
	public void drawerItemsOpenTheirScreens() {
		ParkingSteps.signIn(host);
		// Each pair is a drawer label and the fragment class it must show; the label doubles as
		// the expected subtitle, so a renamed entry fails both checks.
		Object[][] items = {{"О программе", FragmentAbout.class}, {"Профиль", FragmentDisable.class},
				{"Мои заказы", FragmentHistoryOrders.class}, {"Отчёты", FragmentReports.class}, {"Таксометр", FragmentRates.class},
				{"Сообщения", FragmentContacts.class}, {"Робот", FragmentRobot2.class}, {"Заказы на карте", FragmentMap.class},
				{"Лента заказов", FragmentOrders2.class}, {"Заказы", FragmentOrders.class}};
		for (Object[] item : items) {
			ParkingSteps.drawer(host, (String) item[0]);
			assertEquals(item[0], subtitle());
			assertEquals(item[1], ParkingSteps.content(host).getClass());
		}
		// Settings is kept outside the loop because it opens a separate activity instead of
		// swapping the fragment.
		ParkingSteps.drawer(host, "Настройки");
		assertTrue(host.until(() -> host.current() instanceof ActivityPreferences, 5000));
	}

	@Test
	public void endShiftThenReopenIt() {
		ParkingSteps.signIn(host);
		ParkingSteps.menu(host, R.id.end_shift);
		host.click("Да");
		assertTrue(host.until(() -> "Профиль".equals(subtitle()), 10000));
		// Closing is checked on the server record (_shift "closed") and by ServiceUpdates
		// stopping, not only by the switch to the profile subtitle.
		assertEquals("closed", host.server().driver("ivanov").get("_shift").getAsString());
		assertTrue(host.until(() -> host.service(ServiceUpdates.class) == null, 5000));
		// на линию без смены: сервер отвечает -6, экран предлагает открыть смену заново
		ParkingSteps.menu(host, 1);
		assertTrue(host.until(() -> host.screen().contains("Открыть смену"), 10000));
		host.click("Открыть смену");
		assertTrue(host.until(() -> "Заказы".equals(subtitle()), 10000));
		assertEquals("open", host.server().driver("ivanov").get("_shift").getAsString());
		assertTrue(host.until(() -> host.service(ServiceUpdates.class) != null, 5000));
	}

	@Test
	public void lineFollowsDriverStatus() {
		// Status "0" is set before sign-in so that the first status request finds the driver off
		// the line.
		host.server().driver("ivanov").addProperty("status", "0");
		ParkingSteps.signIn(host, "ivanov", "12345");
		// GetStatusDriver: водитель не на линии - профиль, обновлений нет
		assertTrue(host.until(() -> "Профиль".equals(subtitle()), 10000));
		assertNull(host.service(ServiceUpdates.class));
		// на линию и с линии переключателем меню
		ParkingSteps.menu(host, 1);
		assertTrue(host.until(() -> "Заказы".equals(subtitle()), 10000));
		// Each toggle is verified three ways: the subtitle, the server's status value and whether
		// ServiceUpdates runs.
		assertEquals("1", host.server().driver("ivanov").get("status").getAsString());
		assertTrue(host.until(() -> host.service(ServiceUpdates.class) != null, 5000));
		ParkingSteps.menu(host, 1);
		assertTrue(host.until(() -> "Профиль".equals(subtitle()), 10000));
		assertEquals("0", host.server().driver("ivanov").get("status").getAsString());
		assertTrue(host.until(() -> host.service(ServiceUpdates.class) == null, 5000));
		ParkingSteps.menu(host, 1);
		assertTrue(host.until(() -> "Заказы".equals(subtitle()), 10000));
		// диспетчер снял водителя с линии: статус приходит с обновлением
		host.server().driver("ivanov").addProperty("status", "0");
		// The status is changed only on the server, so the app can learn about it only from the
		// periodic update that the skipped 12 s lets come due.
		ParkingSteps.skip(host, 12);
		assertTrue(host.until(() -> "Профиль".equals(subtitle()), 15000));
		// служба отключена: сервер отвечает 402 с кодом -14, водитель видит причину
		host.server().company().addProperty("active", false);
		ShadowToast.reset();
		ParkingSteps.menu(host, 1);
		assertTrue(host.until(() -> "Служба отключена".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}
}
