/*
 * Robolectric scenarios for running an assigned order. The dispatcher side of the test server
 * assigns an order, the driver signs in or is already online, and ActivityOrder with ServiceOrder2
 * takes over. Tests drive status changes, refusal, the info list and map, navigator and call
 * intents, the meeting sign, options, SOS, the floating overlay, the order list and the GPS
 * taximeter. Results are checked in the server's order JSON, in FragmentOrder fields and in the
 * intents recorded by host.outside. The Android clock is moved by hand with idleFor so that GPS
 * sampling, waiting time and the 10 s order refresh happen at known moments.
 */
package com.renrarex.renrarexTaxi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import Adapter.AdapterOrder2Info;
import fragments.FragmentOrder;
import host.AppHost;
import host.ParkingSteps;
import ru.yandex.yandexmapkit.MapView;
import ru.yandex.yandexmapkit.overlay.OverlayItem;
import services.ServiceOrder2;
import services.ServiceUpdates;

/** Выполнение заказа: статусы, отказ, сведения и карта, навигатор, звонок, табличка, опции, SOS, плашка, список заказов. */
@RunWith(RobolectricTestRunner.class)
public class OrderRunTest {
	@Rule
	public final AppHost host = new AppHost();

	/** Диспетчер назначил заказ, водитель входит: ActivityLogin восстанавливает заказ, таксометр посчитал первый раз. */
	private void startOrder(long id) {
		AppHost.server().orderAssign(id, "ivanov");
		signIn();
	}

	private void signIn() {
		ParkingSteps.enter(host, "ivanov", "12345");
		// cost_total above zero shows that the meter has counted at least once, so every test
		// starts from a computed price.
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder && host.service(ServiceOrder2.class) != null
				&& fragment().cost_total > 0, 20000));
	}

	private FragmentOrder fragment() {
		// The order fragment is looked up by its tag; the cast fails if another activity is
		// current.
		return (FragmentOrder) ((ActivityOrder) host.current()).getSupportFragmentManager().findFragmentByTag("Заказ");
	}

	private String status(long id) {
		// Reads the status directly from the server JSON; an order without a status key makes this
		// throw.
		return AppHost.server().order(id).get("status").getAsString();
	}

	@Test
	public void statusAcceptedCameTookThenCompletionOpens() {
		// водитель на стоянке; веб-сокет вошёл
		ParkingSteps.signIn(host, "ivanov", "12345");
		// Waiting until the driver is online before assigning makes the assignment arrive through
		// the websocket instead of at login.
		assertTrue(host.until(() -> ParkingSteps.online(host), 20000));
		// диспетчер назначает заказ: orderAssign по веб-сокету открывает заказ
		AppHost.server().orderAssign(1001, "ivanov");
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder && host.service(ServiceOrder2.class) != null
				&& fragment().cost_total > 0, 20000));
		assertTrue(host.until(() -> host.screen().contains("Заказ #1001"), 5000));
		// ServiceUpdates is stopped while the order runs under ServiceOrder2.
		assertNull(host.service(ServiceUpdates.class));
		host.click("На месте");
		assertTrue(host.until(() -> status(1001).equals("came") && host.screen().contains("Клиент в машине"), 10000));
		host.click("Клиент в машине");
		host.click("Да");
		assertTrue(host.until(() -> status(1001).equals("took") && host.screen().contains("Завершить заказ"), 10000));
		host.click("Завершить заказ");
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder2Completed, 10000));
		// Opening the completion screen does not complete the order; the server still says "took".
		assertEquals("took", status(1001));
	}

	@Test
	public void refuseWithReasonEndsOrderOnServer() {
		startOrder(1001);
		host.click("Действия");
		host.click("Отказаться от заказа?");
		host.click("Клиент не вышел");
		assertTrue(host.until(() -> host.current() instanceof ActivityParking, 10000));
		assertEquals("fail", status(1001));
		// The reason chosen is stored in the order's fail field as "1".
		assertEquals("1", AppHost.server().order(1001).get("fail").getAsString());
		assertTrue(host.until(() -> host.service(ServiceOrder2.class) == null, 5000));
	}

	@Test
	public void refusalRefusedByServerKeepsOrder() {
		// клиент уже в машине: сервер отвечает -11
		AppHost.server().orderAssign(1001, "ivanov");
		// The status is set to "took" after assignment, so the refusal reaches a server that
		// rejects it.
		AppHost.server().order(1001).addProperty("status", "took");
		signIn();
		host.click("Действия");
		host.click("Отказаться от заказа?");
		host.click("Клиент не вышел");
		assertTrue(host.until(() -> "Не удалось отказаться от заказа".equals(ShadowToast.getTextOfLatestToast()), 10000));
		assertTrue(host.current() instanceof ActivityOrder);
		assertEquals("took", status(1001));
	}

	@Test
	public void infoRowsAndMapTabShowTheOrder() {
		startOrder(1002);
		// Exact text of every row from the adapter; any change in label, order or number format
		// fails.
		assertEquals("Позвонить клиенту: Соединить с клиентом\nОткуда: Тверская улица, 7\nКуда: Аэропорт Шереметьево, терминал B-вылет\n"
				+ "Тариф: Комфорт, Банковская карта,  ~1800.0\nПримерный путь: ~ 32.0 км ~ 50.0 мин.\nОпции: Багаж x2\nО клиенте: Алексей\n", infoRows());
		host.click("Карта");
		host.settle(300);
		MapView map = ParkingSteps.find(host.window(), MapView.class);
		List<String> points = new ArrayList<>();
		// первый слой карты - маршрут
		for (OverlayItem item : map.getMapController().getOverlayManager().getOverlays().get(0).getOverlayItems())
			points.add(item.getGeoPoint().getLat() + "," + item.getGeoPoint().getLon());
		// The two route points, in route order, as lat,lon text.
		assertEquals(Arrays.asList("55.7578,37.613", "55.9726,37.4146"), points);
	}

	/** Строки сведений о заказе (название: значение), и те, что ниже края экрана. */
	private String infoRows() {
		// Walks the adapter by position, so rows that are not laid out yet are still read.
		ListView list = host.current().findViewById(R.id.listInfo);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++) {
			AdapterOrder2Info.ParamItem row = (AdapterOrder2Info.ParamItem) list.getItemAtPosition(i);
			rows.append(row.Name).append(": ").append(row.Value).append('\n');
		}
		return rows.toString();
	}

	@Test
	public void navigatorGetsTheAddressOfTheStatus() {
		// третий адрес: после «На месте» навигатор спрашивает, куда ехать
		AppHost.server().order(1001).getAsJsonArray("routes2").add(JsonParser.parseString(
				"{\"a\": \"Красная площадь, 1\", \"c\": \"\", \"s\": \"Москва\", \"lat\": \"55.7539\", \"lon\": \"37.6208\"}"));
		startOrder(1001);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(host.app);
		View navi = host.current().findViewById(R.id.imageButtonAction2);
		// Яндекс.Навигатор не установлен: страница в маркете
		navi.performClick();
		assertEquals("market://details?id=ru.yandex.yandexnavi", last().getDataString());
		// установлен: маршрут до адреса подачи
		Intent yandex = new Intent("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP").setPackage("ru.yandex.yandexnavi");
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "ru.yandex.yandexnavi";
		info.activityInfo.name = "Navi";
		// Registering a ResolveInfo for the build-route intent makes the navigator look installed
		// to the package manager.
		shadowOf(host.app.getPackageManager()).addResolveInfoForIntent(yandex, info);
		navi.performClick();
		assertEquals("ru.yandex.yandexnavi.action.BUILD_ROUTE_ON_MAP", last().getAction());
		assertEquals(55.7765, last().getDoubleExtra("lat_to", 0), 1e-9);
		assertEquals(37.6553, last().getDoubleExtra("lon_to", 0), 1e-9);
		// The NavigatorAppArray preference picks the navigator on each click; commit writes it
		// before the next click reads it.
		prefs.edit().putString("NavigatorAppArray", "Waze").commit();
		navi.performClick();
		assertEquals("waze://?ll=55.7765,37.6553&navigate=yes", last().getDataString());
		// на месте: выбор из адресов маршрута
		host.click("На месте");
		assertTrue(host.until(() -> status(1001).equals("came") && host.screen().contains("Клиент в машине"), 10000));
		prefs.edit().putString("NavigatorAppArray", "Google").commit();
		navi.performClick();
		// With three route addresses the click opens a chooser, which is settled before an address
		// is tapped.
		host.settle(200);
		host.click("Красная площадь, 1");
		assertEquals("http://maps.google.com/maps?daddr=55.7539,37.6208", last().getDataString());
		// The maps link goes to an explicit package, checked through the component name.
		assertEquals("com.google.android.apps.maps", last().getComponent().getPackageName());
	}

	private Intent last() {
		// Settles 200 ms so that a started intent is recorded, then returns the newest entry in
		// host.outside; it throws if nothing was recorded.
		host.settle(200);
		return host.outside.get(host.outside.size() - 1);
	}

	@Test
	public void callClientDirectlyOrThroughTheServer() {
		startOrder(1001);
		host.click("Действия");
		host.click("Позвонить клиенту +79161112233");
		// The direct call uses ACTION_CALL with a tel: URI holding the number shown in the menu.
		assertEquals(Intent.ACTION_CALL, last().getAction());
		assertEquals("tel:+79161112233", last().getDataString());
		// строка сведений о заказе: звонок через сервер
		host.click("Соединить с клиентом");
		host.click("Да");
		// Calls made through the server are counted in _calls, and a count of 1 shows a single
		// request.
		assertTrue(host.until(() -> AppHost.server().order(1001).has("_calls"), 10000));
		assertEquals(1, AppHost.server().order(1001).get("_calls").getAsInt());
	}

	@Test
	public void meetingSignShowsTheClientName() {
		startOrder(1001);
		host.click("Действия");
		host.click("Табличка для встречи клиента");
		assertTrue(host.until(() -> host.current() instanceof ActivityMeetingClient, 5000));
		// The sign shows the client's name in capitals.
		assertTrue(host.screen().contains("МАРИЯ"));
	}

	@Test
	public void optionAddedDuringTheOrderIsSavedOnServer() {
		// option2 is emptied first, so the saved value holds only the option picked here.
		AppHost.server().order(1002).addProperty("option2", "[]");
		startOrder(1002);
		host.click("Действия");
		host.click("Дополнительные опции");
		assertTrue(host.until(() -> host.current() instanceof AddOptionActivity, 5000));
		host.click("Багаж x5");
		host.click("ОК");
		// The saved JSON lists item "2" with count "1" and is compared as exact text.
		assertTrue(host.until(() -> AppHost.server().order(1002).get("option2").getAsString().equals("[{\"i\":\"2\",\"c\":\"1\"}]"), 10000));
		host.current().onBackPressed();
		// Back on the order screen, the info row lists the option without a count.
		assertTrue(host.until(() -> host.current() instanceof ActivityOrder && infoRows().contains("Опции: Багаж\n"), 5000));
	}

	@Test
	public void sosSendsAlarmWithTheLocation() {
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		startOrder(1001);
		// This fix sets the location the alarm must carry: 55.77, 37.65.
		fix(55.7700, 37.6500, 0, 6);
		host.click("SOS");
		assertTrue(host.until(() -> host.current() instanceof ActivitySendSOS, 5000));
		host.click("Отправить SOS");
		assertTrue(host.until(() -> !AppHost.server().messages().isEmpty(), 10000));
		JsonObject alarm = AppHost.server().messages().get(0);
		assertEquals("alarm", alarm.get("type").getAsString());
		// Both sides are parsed, so the comparison ignores key order and number formatting in the
		// message text.
		assertEquals(JsonParser.parseString("{\"lat\":55.77,\"lon\":37.65,\"car\":\"Kia Rio А123ВС77\",\"name\":\"Иванов Иван\"}"),
				JsonParser.parseString(alarm.get("object").getAsString()));
		assertTrue(host.until(() -> "SOS отправлен".equals(ShadowToast.getTextOfLatestToast()), 5000));
		// без связи с сервером водитель узнаёт, что SOS не ушёл
		PreferenceManager.getDefaultSharedPreferences(host.app).edit().putString("port", "19").commit();
		host.click("SOS");
		assertTrue(host.until(() -> host.current() instanceof ActivitySendSOS, 5000));
		host.click("Отправить SOS");
		assertTrue(host.until(() -> "SOS не отправлен".equals(ShadowToast.getTextOfLatestToast()), 10000));
	}

	/** Точка GPS (скорость в м/с) через seconds после предыдущей (LocationGPS берёт не чаще раза в 5 с). */
	private void fix(double lat, double lon, float speed, int seconds) {
		// Moving the clock first spaces this fix by the given seconds from the previous one;
		// settling then lets the app process it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
		host.gps(lat, lon, speed);
		host.settle(300);
	}

	@Test
	public void overlayShownWhileTheAppIsAwayAndHiddenOnReturn() {
		startOrder(1001);
		// home leaves the order running in the background, which is when the overlay must appear.
		host.home();
		View widget = widget();
		assertNotNull(widget);
		// The overlay's cost text matches the price already computed on the order screen.
		assertTrue(host.until(() -> "150.00 руб.".equals(((TextView) widget.findViewById(R.id.textViewCost)).getText().toString()), 5000));
		host.resume();
		assertNull(widget());
	}

	private View widget() {
		// Searches every view held by the shadow window manager for one that contains
		// textViewCost; null means no overlay is shown.
		for (View v : ((ShadowWindowManagerImpl) Shadow.extract(host.app.getSystemService(Context.WINDOW_SERVICE))).getViews())
			if (v.findViewById(R.id.textViewCost) != null) return v;
		return null;
	}

	@Test
	public void orderListDuringTheOrderFromTheDrawer() {
		startOrder(1001);
		// часы Android идут с нуля, а на устройстве они уже давно идут: список грузится, если с загрузки «в 0» прошло 12 с
		ParkingSteps.skip(host, 12);
		ParkingSteps.drawer(host, "Заказы");
		// An address appearing in the list proves that the order list loaded while the order is
		// active.
		assertTrue(host.until(() -> host.current() instanceof ActivityOrderList && host.screen().contains("улица Арбат, 10"), 10000));
	}

	/**
	 * Таксометр по точкам GPS. Тариф «Эконом», зона подачи «Центр» (seed.json): 22 руб./км и 6 руб./мин после 3 бесплатных км,
	 * минимум 150; ожидание 8 руб./мин, на месте 5 мин бесплатно.
	 */
	@Test
	public void taximeterCountsGpsDistanceWaitingAndZones() {
		shadowOf(host.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
		// автоожидание после 1 с стоянки
		AppHost.server().tariff(1).addProperty("waiting_timeout", 1);
		startOrder(1001);
		// The first fix is at the pickup point, in zone Центр, 6 s after start.
		fix(55.7765, 37.6553, 0, 6);
		host.click("На месте");
		assertTrue(host.until(() -> host.screen().contains("Клиент в машине"), 10000));
		// на месте ожидание идёт само: 7 мин
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(7));
		// At least 420 s, or 7 min, of waiting at the pickup; the first 5 min are free in this
		// rate.
		assertTrue(host.until(() -> fragment().time_Prostoi >= 420, 5000));
		host.click("Клиент в машине");
		host.click("Да");
		assertTrue(host.until(() -> host.screen().contains("Завершить заказ"), 10000));
		host.click("Такса");
		// 4 отрезка по меридиану по 0,009° (1001 м), минута на каждый
		for (int i = 1; i <= 4; i++) fix(55.7765 - 0.009 * i, 37.6553, 16.7f, 60);
		assertTrue(host.until(() -> host.screen().contains("4.00 км\n"), 5000));
		assertTrue(host.screen().contains("Центр\n") && host.screen().contains("22.0/км, 6.0/мин.\n"));
		// стоим: через 1 с ожидание включается само, 3 мин
		fix(55.7405, 37.6553, 0, 6);
		// A stationary fix 6 s later starts waiting once the 1 s timeout passes, and
		// time_ProstoiTook above zero confirms it.
		assertTrue(host.until(() -> fragment().time_ProstoiTook > 0, 5000));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertTrue(host.until(() -> fragment().time_ProstoiTook >= 180, 5000));
		// тронулись (36 км/ч): ожидание выключается; 2 мин едем
		fix(55.7405, 37.6553, 10, 6);
		// Driving time is saved before the 2 minutes pass so that a growth of 120 s can be
		// checked.
		int took = fragment().time_ZabralClient;
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertTrue(host.until(() -> fragment().time_ZabralClient >= took + 120, 5000));
		// Below 200 s means waiting stopped when the car moved: about 180 s plus a few seconds,
		// not a further 120.
		assertTrue(fragment().time_ProstoiTook < 200);
		// кнопка «Простой»: ещё минута
		host.current().findViewById(R.id.buttonProstoi).performClick();
		host.settle(1500);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertTrue(host.until(() -> fragment().time_ProstoiTook >= 240, 5000));
		// из «Центра» в зону 0: 18 руб./км, 5 руб./мин
		fix(55.7315, 37.6553, 16.7f, 60);
		// 5.01 km comes from five segments of about 1001 m each.
		assertTrue(host.until(() -> host.screen().contains("18.0/км, 5.0/мин.\n") && host.screen().contains("5.01 км\n"), 5000));
		host.settle(1500);
		FragmentOrder f = fragment();
		// 5 км и 11 мин по счётчику меньше минимума 150; ожидание на месте сверх 5 мин и в пути - по 8 руб./мин
		float expected = 150 + 8 * (f.time_Prostoi / 60f - 5) + 8 * f.time_ProstoiTook / 60f;
		// The upper bounds keep the waiting totals near the intended 7 and 4 minutes, so the
		// expected figure cannot match by accident.
		assertTrue(f.time_Prostoi < 440 && f.time_ProstoiTook < 270);
		// The 0.2 tolerance covers two-decimal rounding of the shown cost and seconds that pass
		// between computing and displaying it.
		assertEquals(expected, Float.parseFloat(((TextView) host.current().findViewById(R.id.textCost)).getText().toString()), 0.2);
	}

	/** order/get раз в TIMER_FOR_UPDATE (10 с): сдвигаем часы Android. */
	private void nextRefresh() {
		// One second past TIMER_FOR_UPDATE, so that the next refresh is due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ServiceOrder2.TIMER_FOR_UPDATE + 1000));
	}

	@Test
	public void refreshSendsTheMeterAndFollowsTheServer() {
		startOrder(1001);
		JsonObject order = AppHost.server().order(1001);
		nextRefresh();
		assertTrue(host.until(() -> order.has("taxometr_cost"), 5000));
		// The first refresh reports the meter to the server: taxometr_cost "150.0", the rate's
		// minimum.
		assertEquals("150.0", order.get("taxometr_cost").getAsString());
		// диспетчер отметил, что водитель на месте, и дописал комментарий (ответ 1)
		synchronized (AppHost.server()) {
			order.addProperty("status", "came");
			order.addProperty("comment", "Позвонить за 5 минут");
			// Raising modified makes the server answer with changes, so the new status and comment
			// are applied.
			order.addProperty("modified", String.valueOf(order.get("modified").getAsInt() + 1));
		}
		nextRefresh();
		assertTrue(host.until(() -> host.screen().contains("Клиент в машине") && infoRows().contains("Комментарий: Позвонить за 5 минут\n"), 5000));
		// без изменений (ответ 2): ожидание на месте всё равно уходит на сервер
		assertTrue(host.until(() -> order.has("stop_time"), 5000));
		String waited = order.get("stop_time").getAsString();
		nextRefresh();
		// stop_time must grow by at least the 10 s between refreshes, which shows waiting is sent
		// even when the order is unchanged.
		assertTrue(host.until(() -> Float.parseFloat(order.get("stop_time").getAsString()) >= Float.parseFloat(waited) + 10, 5000));
		assertTrue(host.current() instanceof ActivityOrder);
	}

	@Test
	public void dispatcherCancelClosesTheOrder() {
		startOrder(1001);
		// The order is cancelled only on the server; the app learns this at the next refresh,
		// returns to parking, stops ServiceOrder2 and then shows the closing message.
		AppHost.server().cancelOrder(1001);
		nextRefresh();
		assertTrue(host.until(() -> host.current() instanceof ActivityParking && host.service(ServiceOrder2.class) == null, 10000));
		assertTrue(host.until(() -> host.screen().contains("Заказ №1001: заказ закрыт диспетчером"), 5000));
	}

	@Test
	public void orderGivenToAnotherDriverIsDenied() {
		startOrder(1001);
		// ответ -2 на order/get
		AppHost.server().orderAssign(1001, "petrov");
		nextRefresh();
		// Reassigning the order to another driver closes it on this device the same way a cancel
		// does.
		assertTrue(host.until(() -> host.current() instanceof ActivityParking && host.service(ServiceOrder2.class) == null, 10000));
	}
}
