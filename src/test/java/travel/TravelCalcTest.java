package travel;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import Models.CostResult;
import Models.Order;
import Models.OrderRate2;
import Models.OrderRate2ArrayZone;
import host.AppHost;

/**
 * Стоимость по таксометру, как её считает ServiceOrder2: тариф начальной зоны, отрезки «в пути» по тарифам своих зон.
 * Тариф «Эконом» из seed.json: зона 0 - 18 руб./км, 5 руб./мин; зона 1 («Центр») - 22 руб./км, 6 руб./мин; у обеих
 * минимум 150, 3 км бесплатно, ожидание 8 руб./мин, на месте 5 мин бесплатно; зона 2 (аэропорт) - подача 200,
 * 18 руб./км без бесплатных км, ожидание 10 руб./мин, 15 мин бесплатно.
 */
@RunWith(RobolectricTestRunner.class)
public class TravelCalcTest {
	@Rule
	public final AppHost host = new AppHost();

	/** Заказ 1001 и его тариф из seed.json; calc - способ расчёта тарифа ("0" - фиксированная цена). */
	private CostResult calc(String calc, long startZone, float cameWaitMin, float tookWaitMin, Object... tookZoneKmMin) throws Exception {
		JsonObject seed = JsonParser.parseString(Files.readString(Path.of("stubs/server/seed.json"))).getAsJsonObject();
		JsonObject rate = seed.getAsJsonArray("tariffs").get(0).getAsJsonObject(), order = seed.getAsJsonArray("orders").get(0).getAsJsonObject();
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("order_defaults").entrySet())
			if (!order.has(e.getKey())) order.add(e.getKey(), e.getValue());
		rate.addProperty("calc", calc);
		Order o = new Order(host.app, order.toString(), rate.toString());
		OrderRate2ArrayZone zones = new OrderRate2ArrayZone(host.app, rate.toString());
		TravelDetails details = new TravelDetails();
		details.cameDowntimeSec = cameWaitMin * 60;
		details.tookDowntimeSec = tookWaitMin * 60;
		for (int i = 0; i < tookZoneKmMin.length; i += 3)
			details.zoneCalcData.add(new TravelDetails.ZoneData("took", (Integer) tookZoneKmMin[i],
					(Integer) tookZoneKmMin[i + 1] * 1000, (Integer) tookZoneKmMin[i + 2] * 60));
		Travel travel = new Travel(host.app);
		travel.setDetailsForWork(details, false);
		return travel.calc(o, new OrderRate2(host.app, zones.GetRateByZone(startZone)), o.rate.calc_type == 0, zones).cost;
	}

	@Test
	public void meteredCostByZonesWithFreeKmMinimumAndWaiting() throws Exception {
		// «Центр» 2 км (бесплатно, остаётся 1 бесплатный км) и 5 мин по 6 = 30; зона 0: (10 - 1) км по 18 = 162 и 12 мин по 5 = 60;
		// на месте 8 мин: (8 - 5) по 8 = 24; в пути 2 мин по 8 = 16
		CostResult cost = calc("1", 1, 8, 2, 1, 2, 5, 0, 10, 12);
		assertEquals(252, cost.Taxometr, 0.01);
		assertEquals(24, cost.Waiting, 0.01);
		assertEquals(16, cost.WaitingTook, 0.01);
		assertEquals(292, cost.Total, 0.01);
		// «Центр» 4 км и 10 мин: (4 - 3) по 22 + 10 по 6 = 82 - меньше минимума 150; ожидание в бесплатных 5 мин
		cost = calc("1", 1, 4, 0, 1, 4, 10);
		assertEquals(150, cost.Taxometr, 0.01);
		assertEquals(150, cost.Total, 0.01);
		// подача в аэропорту: подача 200, 5 км по 18 + 6 мин по 5 = 120 → минимум 150; 8 мин на месте из 15 бесплатных
		cost = calc("1", 2, 8, 0, 2, 5, 6);
		assertEquals(200, cost.Feed, 0.01);
		assertEquals(0, cost.Waiting, 0.01);
		assertEquals(350, cost.Total, 0.01);
	}

	@Test
	public void fixedCostIsTheOrderPricePlusWaiting() throws Exception {
		// цена заказа 450, пробег не считается; на месте 8 мин: (8 - 5) по 8 = 24; в пути 1 мин по 8 = 8
		CostResult cost = calc("0", 1, 8, 1, 1, 20, 30);
		assertEquals(450, cost.Taxometr, 0.01);
		assertEquals(482, cost.Total, 0.01);
	}
}
