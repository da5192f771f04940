package fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.renrarex.renrarexTaxi.ActivityOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.AppHost;
import host.ParkingSteps;

/** Заказ с борта: тарифы с сервера, новый заказ и таксометр по нему. */
@RunWith(RobolectricTestRunner.class)
public class RatesTest {
	@Rule
	public final AppHost host = new AppHost();

	@Test
	public void orderFromCarStartsTaximeter() {
		ParkingSteps.signIn(host);
		ParkingSteps.drawer(host, "Таксометр");
		assertTrue(host.until(() -> host.screen().contains("Комфорт"), 10000));
		host.click("Комфорт");
		host.click("Да");
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder, 10000));
		// заказ с борта у этого водителя по выбранному тарифу, клиент уже в машине
		JsonObject order = AppHost.server().order(1008);
		assertEquals("101", order.get("_driver").getAsString());
		assertEquals("2", order.get("_tariff").getAsString());
		assertEquals("took", order.get("status").getAsString());
		assertTrue(host.screen().contains("Заказ #1008"));
		// таксометр считает по тарифу и шлёт стоимость: минимум «Комфорта» 250
		assertTrue(host.until(() -> order.has("taxometr_cost"), 15000));
		assertEquals(250, Double.parseDouble(order.get("taxometr_cost").getAsString()), 0.001);
	}
}
