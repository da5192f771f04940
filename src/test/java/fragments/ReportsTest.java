/*
 * Drives a signed-in driver through the reports drawer item against the local dispatch server. A
 * completed order is planted in the server data, then the day total and the HTML of the order and
 * cash reports are checked. report clicks a report title and hands off to loaded, which waits for
 * the page, reads it and closes the report screen. Each report call therefore starts and ends on
 * ActivityParking.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import com.google.gson.JsonObject;
import com.renrarex.renrarexTaxi.ActivityHtmlContainer;
import com.renrarex.renrarexTaxi.ActivityParking;
import com.renrarex.renrarexTaxi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import host.AppHost;
import host.ParkingSteps;

/** Отчёты: итог за сутки, отчёты по заказам и по кассе в WebView. */
@RunWith(RobolectricTestRunner.class)
public class ReportsTest {
	/**
	 * For each test AppHost starts a new dispatch server with its initial data and ends the app
	 * process afterwards.
	 */
	@Rule
	public final AppHost host = new AppHost();

	/** Открывает отчёт и отдаёт HTML, что экран получил с сервера с cookie сессии. */
	private String report(String name) {
		host.click(name);
		return loaded(name);
	}

	/** Ждёт HTML на открытом экране отчёта, отдаёт его и закрывает экран. */
	private String loaded(String name) {
		assertTrue(host.current() instanceof ActivityHtmlContainer);
		assertEquals(name, host.current().getTitle().toString());
		ShadowWebView web = shadowOf((WebView) host.current().findViewById(R.id.webView));
		// A report counts as loaded once the WebView has received data with a base URL; until
		// keeps stepping the main looper for up to 10 s.
		assertTrue(host.until(() -> web.getLastLoadDataWithBaseURL() != null, 10000));
		ShadowWebView.LoadDataWithBaseURL page = web.getLastLoadDataWithBaseURL();
		assertEquals("http://demo.taxi-service.example/", page.baseUrl);
		// finish only marks the screen as finishing; AppHost's step destroys it and restarts the
		// parking screen stopped beneath it, which the next wait checks.
		host.current().finish();
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 5000));
		return page.data;
	}

	@Test
	public void dayTotalAndReports() {
		// Сегодня водитель выполнил заказ 1001
		JsonObject done = AppHost.server().order(1001);
		done.addProperty("status", "complete");
		done.addProperty("_driver", "101");
		// The completion time is now, in Unix seconds, so this order counts toward the day total.
		done.addProperty("_done", System.currentTimeMillis() / 1000);
		done.addProperty("ac_dist", "7.5");
		done.addProperty("taxometr_cost", "450");
		ParkingSteps.signIn(host, "ivanov", "12345");
		ParkingSteps.drawer(host, "Отчёты");
		// The 450 руб. and "1 шт. / 7.5 км" come from the planted order's taxometr_cost and
		// ac_dist.
		assertTrue(host.until(() -> host.screen().contains("1500 руб.\nЛимит баланса: 100 руб.\nПополнить\nЗа сутки\n450 руб.\n1 шт. / 7.5 км\n"), 10000));
		String orders = report("Отчёт по заказам");
		assertTrue(orders, orders.contains("<td>1001</td><td>Комсомольская площадь, 3 → Тверская улица, 7</td><td>7.5</td><td>450</td>"));
		String cash = report("Отчёт по кассе");
		assertTrue(cash, cash.contains("Баланс: 1500 руб."));
		// Пока сервер не ответил, экран отчёта уже открыт и не ждёт ответа
		synchronized (AppHost.server()) {
			host.click("Отчёт по заказам");
			assertTrue(host.current() instanceof ActivityHtmlContainer);
			// The test holds the server object's monitor, and no page has been loaded yet, so the
			// report screen opened without waiting for a response.
			assertNull(shadowOf((WebView) host.current().findViewById(R.id.webView)).getLastLoadDataWithBaseURL());
		}
		// Once the monitor is released the same screen gets the report, and loaded closes it back
		// to parking.
		assertTrue(loaded("Отчёт по заказам").contains("<td>1001</td>"));
	}
}
