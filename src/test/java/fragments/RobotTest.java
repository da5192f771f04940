/*
 * Tests the auto-take robot settings screen reached from the drawer, checking what each save
 * writes into the driver's _robot and _tarifs objects on the dispatch server. pick opens the map,
 * waits for the address to be shown first on the screen and confirms with OK, returning to
 * ActivityParking. gps feeds a zero-speed fix and gives the app time to receive it. Reopening the
 * screen via another drawer item shows the saved values coming back. The last test also points the
 * port preference at a dead port to check the order-type screen's failure path.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.widget.CheckBox;

import com.google.gson.JsonObject;
import com.renrarex.renrarexTaxi.ActivityImhereMap;
import com.renrarex.renrarexTaxi.ActivityOrderType;
import com.renrarex.renrarexTaxi.ActivityParking;
import com.renrarex.renrarexTaxi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import host.ParkingSteps;

/** Робот автовзятия: настройки, точка на карте, типы заказов. */
@RunWith(RobolectricTestRunner.class)
public class RobotTest {
	/**
	 * Each test gets a new app process and a server with initial data, so saves from one test are
	 * not seen by the next.
	 */
	@Rule
	public final AppHost host = new AppHost();

	/** Место водителя приходит от GPS. */
	private void gps(double lat, double lon) {
		host.gps(lat, lon, 0);
		// A 200 ms settle lets the simulated fix reach the app's location listeners before the map
		// is opened.
		host.settle(200);
	}

	/** Точка на карте: карта встала, адрес показан, водитель нажимает «ОК». */
	private void pick(String address) {
		host.click("Указать на карте");
		assertTrue(host.current() instanceof ActivityImhereMap);
		// The reverse-geocoded address must be the first text line, so the check uses the address
		// followed by a newline.
		assertTrue(host.until(() -> host.screen().startsWith(address + "\n"), 10000));
		host.settle(100);
		host.click("ОК");
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 5000));
	}

	@Test
	public void expressWithUrgentPointIsSavedOnServerAndKept() {
		// Only this test reports a GPS feature on the device; in the booking test the map falls
		// back to the driver's city.
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		ParkingSteps.signIn(host);
		ParkingSteps.drawer(host, "Робот");
		gps(55.7578, 37.6130); // Тверская, 7
		host.click("Срочные заказы");
		// Карта открыта на месте водителя, адрес найден обратным геокодированием
		pick("Тверская улица, 7, Москва, Россия");
		// Coordinates are shown with five decimals, e.g. 55.7578 becomes "55.75780".
		assertTrue(host.screen().contains("55.75780; 37.61300"));
		ParkingSteps.menu(host, R.id.menu_save);
		assertEquals("Настройки робота сохранены", ShadowToast.getTextOfLatestToast());
		JsonObject robot = AppHost.server().driver("ivanov").getAsJsonObject("_robot");
		assertEquals("1", robot.get("express").getAsString());
		// The server keeps coordinates as strings, so they are parsed and compared with a 1e-4
		// tolerance.
		assertEquals(55.7578, Double.parseDouble(robot.get("geo_point_urgent_lat").getAsString()), 1e-4);
		assertEquals(37.6130, Double.parseDouble(robot.get("geo_point_urgent_lon").getAsString()), 1e-4);
		// Снова открытый экран робота показывает сохранённое
		ParkingSteps.drawer(host, "Заказы");
		ParkingSteps.drawer(host, "Робот");
		assertTrue(host.screen().contains("55.75780; 37.61300"));
		// checkBox1 is checked after reopening, matching express = "1" saved above.
		assertTrue(((CheckBox) host.current().findViewById(R.id.checkBox1)).isChecked());
		// «Возвращаться домой» выключается вместе со срочными
		host.click("Возвращаться домой");
		// Unchecking checkBox1 here is what the next save turns into express = "0".
		host.current().findViewById(R.id.checkBox1).performClick();
		ParkingSteps.menu(host, R.id.menu_save);
		robot = AppHost.server().driver("ivanov").getAsJsonObject("_robot");
		assertEquals("0", robot.get("express").getAsString());
		assertEquals("0", robot.get("state_go_home").getAsString());
	}

	@Test
	public void bookingWindowAndAirportsAreSaved() {
		ParkingSteps.signIn(host);
		ParkingSteps.drawer(host, "Робот");
		host.click("Предварительные заказы");
		// Без GPS карта открывается на городе водителя
		pick("Москва, Россия");
		// Долгое нажатие сбрасывает окно: начало через 40 минут, конец через час после начала
		host.current().findViewById(R.id.button_booking_time_from).performLongClick();
		// now is read after the long click, so the 60 s tolerance below covers the gap. For
		// example, with now = 1000 the window starts at about 3400 (1000 + 2400) and ends at 7000
		// (3400 + 3600).
		long now = System.currentTimeMillis() / 1000;
		ParkingSteps.menu(host, R.id.menu_save);
		JsonObject robot = AppHost.server().driver("ivanov").getAsJsonObject("_robot");
		assertEquals("1", robot.get("booking").getAsString());
		long from = robot.get("booking_time_from").getAsLong();
		assertEquals(now + 40 * 60, from, 60);
		assertEquals(from + 60 * 60, robot.get("booking_time_to").getAsLong());
		// 2400 s equals the 40-minute lead before the window starts.
		assertEquals("2400", robot.get("booking_timeout").getAsString());
		// With no GPS fix the point is the city-centre map position, so only a 0.01 degree match
		// is required.
		assertEquals(55.7655, Double.parseDouble(robot.get("lat").getAsString()), 0.01);
		assertEquals(37.594, Double.parseDouble(robot.get("lon").getAsString()), 0.01);
		// Сохранённые настройки дают список аэропортов города
		ParkingSteps.drawer(host, "Заказы");
		ParkingSteps.drawer(host, "Робот");
		host.click("Аэропорты");
		assertTrue(host.screen().contains("SVO"));
		host.click("встреча");
		host.click("Сохранить");
		assertTrue(host.screen().contains("DME - встреча"));
		ParkingSteps.menu(host, R.id.menu_save);
		robot = AppHost.server().driver("ivanov").getAsJsonObject("_robot");
		// The first saved airport entry is DME with value "1", chosen through "встреча".
		assertEquals("{\"name\":\"DME\",\"value\":\"1\"}", robot.getAsJsonArray("booking_airports").get(0).toString());
	}

	@Test
	public void orderTypesAreSavedPerType() {
		ParkingSteps.signIn(host);
		ParkingSteps.drawer(host, "Робот");
		host.click("Типы заказов");
		// The list is built after the tariffs arrive from the server, so the test waits for the
		// "Предварительные" group to appear.
		assertTrue(host.until(() -> host.screen().contains("Предварительные"), 10000));
		// Первый «Комфорт» - у срочных
		host.click("Комфорт");
		ParkingSteps.menu(host, R.id.menu_save);
		// A successful save closes the order-type screen back to parking.
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 10000));
		// Clicking the first "Комфорт" cleared tariff 2 under urgent orders only; every tariff in
		// the booking group stays 1.
		assertEquals("{\"Срочные\":{\"1\":1,\"2\":0,\"3\":1},\"Предварительные\":{\"101\":1,\"102\":1,\"103\":1}}",
				AppHost.server().driver("ivanov").get("_tarifs").toString());
		// Снова открытый список показывает выбор с сервера
		host.click("Типы заказов");
		assertTrue(host.until(() -> host.screen().contains("Предварительные"), 10000));
		// The checkbox view ids equal the tariff ids used as keys in _tarifs, e.g. 2 and 102.
		assertFalse(((CheckBox) host.current().findViewById(2)).isChecked());
		assertTrue(((CheckBox) host.current().findViewById(102)).isChecked());
		// Без связи с сервером выбор не теряется: экран остаётся, водитель видит ошибку
		host.click("Комфорт");
		// Port 19 replaces the port of the test server that AppHost wrote, so this save cannot
		// reach it.
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("port", "19").commit();
		ParkingSteps.menu(host, R.id.menu_save);
		assertTrue(host.until(() -> "Нет связи с сервером".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(host.current() instanceof ActivityOrderType);
		// The failed save keeps the screen open, and tariff 2 stays checked as the driver set it.
		assertTrue(((CheckBox) host.current().findViewById(2)).isChecked());
	}
}
