/*
 * Covers the orders-by-parking screen. Parking groups expand to show their orders, and the tab
 * headers carry counts shown as "title\ncount\n". The tests cover: a reserve arriving by sync on
 * the reserves tab, and the address column keeping its width beside a very long tariff name. They
 * also cover hiding an order so that later list updates don't bring it back, and joining and
 * leaving parking queues, which busy mode blocks.
 */
package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonPrimitive;
import com.renrarex.renrarexTaxi.ActivityOrder2Accepted;
import com.renrarex.renrarexTaxi.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;
import host.ParkingSteps;

/** Заказы по стоянкам: группы стоянок с заказами, вкладки, скрытие заказов, очередь стоянки. */
@RunWith(RobolectricTestRunner.class)
public class FragmentOrdersTest {
	private static final String ORDER_1001 = "Комсомольская площадь, 3-у входа в вокзал - Тверская улица, 7";

	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void ordersByParkingAndReservesOpenOrder() {
		// на вкладке: 5 заказов в работу (2 из них на стоянках) и 2 заказа «с улицы» на стоянках
		ParkingSteps.signIn(host);
		// The order stays off screen until its parking group «Вокзал» is expanded.
		assertFalse(host.screen().contains(ORDER_1001));
		ParkingSteps.row(host, "Вокзал");
		assertTrue(host.until(() -> host.screen().contains(ORDER_1001), 5000));
		// вкладка предварительных: мой резерв приходит синхронизацией order/sync
		host.click("Мои предварительные");
		// Sync announces one new reserve in a dialog; after «OK» the tab count reads 2.
		assertTrue(host.until(() -> host.screen().contains("Новые предварительные заказы (1)."), 10000));
		host.click("OK");
		assertTrue(host.screen().contains("Мои предварительные\n2\n"));
		assertTrue(host.screen().contains("Ленинградский проспект, 37 - Красная площадь, 1"));
		host.click("Заказы по стоянкам");
		ParkingSteps.row(host, ORDER_1001);
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder2Accepted, 5000));
		assertTrue(host.screen().contains("Заказ №1001"));
	}

	@Test
	public void longCostLeavesAddressItsRoom() {
		// заказ 1007 по фиксированной стоимости; Robolectric без шрифта меряет текст пикселем на знак: имя тарифа шире строки
		AppHost.server().tariff(3).addProperty("name", "Аэропорт фикс ".repeat(25));
		String address = "Аэропорт Шереметьево, терминал B-прилёт - Комсомольская площадь, 3";
		ParkingSteps.signIn(host);
		ParkingSteps.row(host, "Аэропорт");
		assertTrue(host.until(() -> host.screen().contains(address), 5000));
		// Runs layout so the views have real widths before they are compared.
		ParkingSteps.frames(host);
		View column = (View) ParkingSteps.text(host.window(), address).getParent();
		View row = (View) column.getParent();
		// The address column keeps at least a third of the row, using integer division: a 480 px
		// row needs a column of at least 160 px.
		assertTrue(column.getWidth() >= row.getWidth() / 3);
	}

	@Test
	public void hideAndShowOrder() {
		ParkingSteps.signIn(host);
		ParkingSteps.row(host, "Вокзал");
		assertTrue(host.until(() -> host.screen().contains(ORDER_1001), 5000));
		ParkingSteps.longRow(host, ORDER_1001);
		host.click("Да");
		assertTrue(host.until(() -> !host.screen().contains(ORDER_1001), 5000));
		// Hiding 1001 drops the tab count from 7 (5 + 2) to 6.
		assertTrue(host.until(() -> host.screen().contains("Заказы по стоянкам\n6\n"), 5000));
		// скрытый заказ не возвращается с обновлениями списка
		host.server().cancelOrder(1002);
		ParkingSteps.skip(host, 12);
		// Cancelling 1002 brings the count to 5 while 1001 stays absent, so the hidden order is
		// left out of the refreshed list too.
		assertTrue(host.until(() -> host.screen().contains("Заказы по стоянкам\n5\n"), 15000));
		assertFalse(host.screen().contains(ORDER_1001));
		ParkingSteps.menu(host, R.id.show_hidden_order);
		assertTrue(host.until(() -> host.screen().contains(ORDER_1001), 5000));
	}

	@Test
	public void joinAndLeaveQueue() {
		ParkingSteps.signIn(host);
		// в режиме «занят» встать нельзя
		host.click("Занят");
		// «Занят» is a toggle: the first click waits for _busy to appear on the server record, and
		// the second waits for it to read "0".
		assertTrue(host.until(() -> host.server().driver("ivanov").has("_busy"), 10000));
		ParkingSteps.longRow(host, "Центр");
		ParkingSteps.row(host, "Встать на стоянку");
		// The toast is polled because it appears only after the request has been handled; queue 3
		// is then checked to be still empty.
		assertTrue(host.until(() -> "Вы в режиме «Занят»: действие недоступно".equals(ShadowToast.getTextOfLatestToast()), 5000));
		assertEquals(0, host.server().queue(3).size());
		host.click("Занят");
		assertTrue(host.until(() -> host.server().driver("ivanov").get("_busy").getAsString().equals("0"), 10000));
		ParkingSteps.longRow(host, "Центр");
		ParkingSteps.row(host, "Встать на стоянку");
		assertTrue(host.until(() -> host.server().queue(3).contains(new JsonPrimitive("101")), 10000));
		ParkingSteps.skip(host, 12);
		assertTrue(host.until(() -> ParkingSteps.panel(host).equals("1 Центр"), 15000));
		// сняться: меню группы и меню экрана
		ParkingSteps.longRow(host, "Центр");
		ParkingSteps.row(host, "Сняться со стоянки");
		assertTrue(host.until(() -> host.server().queue(3).size() == 0, 10000));
		ParkingSteps.skip(host, 12);
		assertTrue(host.until(() -> ParkingSteps.panel(host).equals("- "), 15000));
		ParkingSteps.longRow(host, "Вокзал");
		ParkingSteps.row(host, "Встать на стоянку");
		assertTrue(host.until(() -> host.server().queue(1).contains(new JsonPrimitive("101")), 10000));
		// второй после petrov: место в очереди и на панели, и в строке стоянки
		ParkingSteps.skip(host, 12);
		// petrov is already in queue 1, so ivanov is second there: "2 Вокзал" on the panel and
		// "2/2" in the parking row.
		assertTrue(host.until(() -> ParkingSteps.panel(host).equals("2 Вокзал") && host.screen().contains("Вокзал\n2/2\n"), 15000));
		ParkingSteps.menu(host, R.id.menu_unset_parking);
		// Membership is checked instead of size, because petrov stays in queue 1.
		assertTrue(host.until(() -> !host.server().queue(1).contains(new JsonPrimitive("101")), 10000));
		ParkingSteps.skip(host, 12);
		assertTrue(host.until(() -> ParkingSteps.panel(host).equals("- "), 15000));
	}
}
