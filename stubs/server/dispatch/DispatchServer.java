/*
 * Keeps all dispatch state in one mutable Gson tree, read from a seed file, and serves the driver
 * app from it through three servers: REST routed by path segment, a geocoder shaped like Google's,
 * and an orders web socket that state changes push to. The REST handler, the geocoder and the test
 * methods all lock on the instance while they read or change the tree.
 */
package dispatch;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Замена диспетчерского сервера такси (stand-in; настоящий сервер здесь недоступен). Служит приложению водителя
 * из состояния в памяти, начальное состояние - stubs/server/seed.json:
 * - REST http://{code}.taxi-api.example:{port}/api/{api}/... (Tools/ApiRenrarex, Models/Robot, Tools/ErrorReporting),
 *   ответы {c, d, m}, сессия по cookie PHPSESSID, заголовки keya/keyb как у Tools/HttpTransport;
 * - геокодер вместо http://maps.googleapis.com/maps/api/geocode/json (порт 80, Models/GeocodingGoogle) по справочнику адресов;
 * - веб-сокет заказов на порту 8082 (OrdersSocket, Tools/WSHandlerOrders).
 * Запуск: main(порт REST, по умолчанию 8081); из тестов: start(port) / stop().
 */
public class DispatchServer {
	static final String KEYB_SUFFIX = "KEYB_SUFFIX_PLACEHOLDER", LOG_SECRET = "YOUR_LOG_SECRET";
	static final int WS_PORT = 8082, GEO_PORT = 80;
	static final List<String> RUN = List.of("accepted", "came", "took");
	static final String[] PAYMENTS = {"Наличные", "Безналичные", "Карта", "Бонусы", "LifePay", "Яндекс", "Онлайн"};

	private final JsonObject st, company, settings;
	private final Map<String, String> sessions = new HashMap<>();
	private final Map<String, byte[]> photos = new HashMap<>();
	private HttpServer rest, geocoder;
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private OrdersSocket ws;
	private long lastId, lastMs;

	DispatchServer(Path seed) throws IOException {
		st = JsonParser.parseString(Files.readString(seed)).getAsJsonObject();
		company = st.getAsJsonObject("company");
		settings = st.getAsJsonObject("settings");
		JsonObject defaults = st.getAsJsonObject("order_defaults");
		for (JsonObject o : all("orders")) {
			for (String k : defaults.keySet())
				if (!o.has(k)) o.add(k, defaults.get(k).deepCopy());
			if (o.has("filing_in")) put(o, "filing_date", String.valueOf(now() + o.remove("filing_in").getAsLong()));
			lastId = Math.max(lastId, (long) num(s(o, "id")));
		}
		for (JsonObject d : all("drivers")) {
			boolean open = d.remove("shift").getAsBoolean();
			put(d, "_shift", open ? "open" : "none");
			put(d, "shift_date", open ? date(now()) : "0");
			d.add("_cash", new JsonArray());
		}
	}

	// ---------------------------------------------------------------- запуск

	public static void main(String[] args) throws Exception {
		DispatchServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081);
		System.out.println("REST: http://" + s.code() + ".taxi-api.example:" + s.port() + "/api/1/ (настройка port = " + s.port()
				+ "), вход: " + s.code() + " / ivanov / 12345");
		Thread.currentThread().join();
	}

	/** Запускает REST на port (0 - свободный), геокодер на 80 и веб-сокет на 8082; данные из stubs/server/seed.json. */
	public static DispatchServer start(int port) throws IOException {
		DispatchServer s = new DispatchServer(Path.of("stubs/server/seed.json"));
		s.rest = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.rest.createContext("/", s::serve);
		s.rest.setExecutor(s.pool);
		s.rest.start();
		try {
			s.geocoder = HttpServer.create(new InetSocketAddress("127.0.0.1", GEO_PORT), 0);
			s.geocoder.createContext("/maps/api/geocode/json", s::geocode);
			s.geocoder.start();
		} catch (IOException e) {
			s.geocoder = null;
			System.out.println("geocoder: порт " + GEO_PORT + " недоступен (" + e.getMessage() + "), геокодер не запущен");
		}
		s.ws = new OrdersSocket(s, WS_PORT);
		s.ws.start();
		return s;
	}

	public void stop() {
		rest.stop(0);
		pool.shutdown();
		if (geocoder != null) geocoder.stop(0);
		try {
			ws.stop(1000);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public int port() {
		return rest.getAddress().getPort();
	}

	public String code() {
		return s(company, "code");
	}

	// ---------------------------------------------------------------- API для тестов

	/** Живой объект заказа (внутренние поля начинаются с "_": _driver, _tariff, ...). */
	public synchronized JsonObject order(long id) {
		return find("orders", "id", String.valueOf(id));
	}

	/** Живой объект водителя по логину. */
	public synchronized JsonObject driver(String login) {
		return find("drivers", "login", login);
	}

	/** Живая очередь стоянки: id водителей по порядку. */
	public synchronized JsonArray queue(long parkingId) {
		return find("parkings", "id", String.valueOf(parkingId)).getAsJsonArray("queue");
	}

	/** Живой объект тарифа (с зонами zones). */
	public synchronized JsonObject tariff(long id) {
		return find("tariffs", "id", String.valueOf(id));
	}

	/** Сообщения на сервере (живые объекты: _to - id получателя, From, text, type, object). */
	public synchronized List<JsonObject> messages() {
		return all("messages");
	}

	/** Живой объект службы: code, min_code_version, licence_paid, active, photo_required. */
	public synchronized JsonObject company() {
		return company;
	}

	/** Журнал: сбои и отзывы, присланные приложением в log (stack, browser). */
	public synchronized JsonArray logs() {
		return arr("logs").deepCopy();
	}

	/** Диспетчер предлагает заказ водителю: update2 отдаёт его в current_order. */
	public synchronized void assignOrder(long id, String login) {
		JsonObject o = order(id);
		put(o, "status", "allocation");
		put(o, "_driver", s(driver(login), "id"));
		touch(o);
		taken(o);
	}

	/** Диспетчер назначает заказ водителю сразу: статус accepted и сообщение orderAssign по веб-сокету. */
	public synchronized void orderAssign(long id, String login) {
		JsonObject o = order(id), d = driver(login);
		take(o, d, "0");
		ws.push(d.get("id").getAsString()::equals, "orderAssign", obj("order", orderJson(o)));
	}

	/** Новый свободный заказ (или снова свободный): requestCar всем водителям. */
	public synchronized void requestCar(long id) {
		release(order(id));
	}

	/** Диспетчер снимает заказ: статус manual и cancelRequest всем. */
	public synchronized void cancelOrder(long id) {
		JsonObject o = order(id);
		put(o, "status", "manual");
		touch(o);
		taken(o);
	}

	/** Сообщение диспетчера fromId водителю (забирается через message/sync/). */
	public synchronized void message(String fromId, String login, String text) {
		addMessage(fromId, s(driver(login), "id"), text, "message", "");
	}

	/** Сессии водителя потеряны (вход заново, перезапуск сервера): запросы с ними получают -8. */
	public synchronized void dropSessions(String login) {
		sessions.values().removeIf(s(driver(login), "id")::equals);
	}

	/** Новость службы для водителей (driver/news, профиль водителя). */
	public synchronized void news(String title, String descr) {
		arr("news").add(obj("id", String.valueOf(arr("news").size() + 1), "type", "info", "date", date(now()).substring(0, 10),
				"title", title, "descr", descr));
	}

	/** Тексты сообщений пользователю id (диспетчеру или водителю), по порядку. */
	public synchronized List<String> inbox(String id) {
		List<String> texts = new ArrayList<>();
		for (JsonObject m : all("messages"))
			if (s(m, "_to").equals(id)) texts.add(s(m, "text"));
		return texts;
	}

	/** Итог оплаты картой, запрошенной через order/payment-request/: отдаётся в order/get. */
	public synchronized void payment(long id, boolean paid) {
		// без запроса оплаты (LifePay) оплачена последняя стоимость, что прислал таксометр водителя
		JsonObject o = order(id), p = o.has("_pay") ? o.getAsJsonObject("_pay")
				: obj("provider", "LifePay", "cost", s(o, o.has("_cost_total") ? "_cost_total" : "cost"));
		o.add("_pay", p);
		put(p, "status", paid ? "1" : "0");
		put(p, "done", "1");
		if (!paid) put(p, "message", "Оплата отклонена банком");
	}

	/** Фото водителя, присланное приложением (driver/profile-photo), или null. */
	public synchronized byte[] photo(String login) {
		return photos.get(s(driver(login), "id"));
	}

	// ---------------------------------------------------------------- HTTP

	private void serve(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			String path = ex.getRequestURI().getPath();
			Req r = request(ex);
			synchronized (this) {
				if (!company.get("active").getAsBoolean()) {
					// служба отключена: на любой запрос 402
					status = 402;
					out = answer(-14, null, "Служба отключена").toString().getBytes(UTF_8);
				} else if (path.startsWith("/photo/")) {
					out = photos.get(path.substring(7));
					type = "image/jpeg";
				} else {
					Object a = route(r, ex.getRequestHeaders(), path);
					if (a instanceof String) type = "text/html; charset=utf-8";
					out = a == null ? null : a.toString().getBytes(UTF_8);
				}
			}
			if (out == null) {
				status = 404;
				type = "text/plain";
				out = "Not Found".getBytes(UTF_8);
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			type = "text/plain";
			out = String.valueOf(e).getBytes(UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	static class Req {
		String method, body;
		String[] seg;
		Map<String, String> p = new LinkedHashMap<>();
		Map<String, byte[]> files = new HashMap<>();
		JsonObject driver;

		String p(String k) {
			return p.getOrDefault(k, "");
		}

		String seg(int i) {
			return i < seg.length ? seg[i] : "";
		}
	}

	private static Req request(HttpExchange ex) throws IOException {
		Req r = new Req();
		r.method = ex.getRequestMethod();
		byte[] body = ex.getRequestBody().readAllBytes();
		r.body = new String(body, UTF_8);
		form(ex.getRequestURI().getRawQuery(), r.p);
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		if (ct != null && ct.startsWith("multipart/")) {
			String all = new String(body, ISO_8859_1);
			for (String part : all.split("--" + Pattern.quote(ct.replaceFirst(".*boundary=\"?([^\";]+)\"?.*", "$1")))) {
				int i = part.indexOf("\r\n\r\n");
				Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (i < 0 || !m.find() || m.start() > i) continue;
				String data = part.substring(i + 4).replaceFirst("\r\n$", "");
				if (part.substring(0, i).contains("filename=")) r.files.put(m.group(1), data.getBytes(ISO_8859_1));
				else r.p.put(m.group(1), new String(data.getBytes(ISO_8859_1), UTF_8));
			}
		} else if (ct != null && ct.contains("urlencoded")) form(r.body, r.p);
		return r;
	}

	private static void form(String text, Map<String, String> into) {
		if (text == null || text.isEmpty()) return;
		for (String kv : text.split("&")) {
			int i = kv.indexOf('=');
			try {
				into.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), UTF_8));
			} catch (IllegalArgumentException e) {
				into.put(kv, "");
			}
		}
	}

	/** keya = Base64(секунды unix), keyb = md5(keya + суффикс), как их делает HttpTransport. */
	static boolean keysOk(Headers h) {
		String a = h.getFirst("keya"), b = h.getFirst("keyb");
		try {
			Long.parseLong(new String(Base64.getDecoder().decode(a), UTF_8));
			return md5(a + KEYB_SUFFIX).equals(b);
		} catch (RuntimeException e) {
			return false;
		}
	}

	private Object route(Req r, Headers h, String path) {
		String[] parts = path.split("/", 4);
		String host = String.valueOf(h.getFirst("Host")).replaceFirst(":\\d+$", "");
		// имя хоста начинается с кода компании: {code}.taxi-api.example
		if (parts.length < 4 || !parts[1].equals("api") || host.contains(".") && !host.matches("[\\d.]+") && !host.startsWith(code() + "."))
			return null;
		r.seg = parts[3].split("/");
		if (!keysOk(h)) return answer(-2, null, "Неверные ключи запроса");
		if (r.seg(0).equals("auth")) return auth(r);
		if (r.seg(0).equals("log")) return log(r);
		Matcher m = Pattern.compile("PHPSESSID=([^;\\s]+)").matcher(String.valueOf(h.getFirst("Cookie")));
		r.driver = m.find() ? find("drivers", "id", sessions.get(m.group(1))) : null;
		if (r.driver == null) return answer(-8, null, "Сессия не найдена, войдите снова");
		switch (r.seg(0)) {
			case "update2":
				return update(r);
			case "order":
				return orderApi(r);
			case "parking":
				return parking(r);
			case "driver":
			case "photo":
				return driverApi(r);
			case "report":
				return report(r);
			case "message":
				return message(r);
			case "payment":
				return payment(r);
			case "robot":
			case "rate":
				return robot(r);
		}
		return null;
	}

	// ---------------------------------------------------------------- вход и обновления

	private JsonObject auth(Req r) {
		JsonObject d = find("drivers", "login", r.seg(1));
		if (d == null || !md5(s(d, "password")).equals(r.seg(2))) return answer(-8, null, "Неверный логин или пароль");
		if (!d.get("active").getAsBoolean()) return answer(-4, null, "Водитель не активен");
		if (!r.p("code_version").isEmpty() && num(r.p("code_version")) < num(s(company, "min_code_version")))
			return answer(-13, null, "Версия приложения устарела");
		if (!company.get("licence_paid").getAsBoolean()) return answer(-18, null, "Лицензия службы не оплачена");
		if (company.get("photo_required").getAsBoolean() && !photos.containsKey(s(d, "id")))
			return answer(-15, null, "Нужна фотография водителя");
		String sid = UUID.randomUUID().toString().replace("-", "");
		sessions.put(sid, s(d, "id"));
		JsonObject out = settings.deepCopy();
		put(out, "PHPSESSID", sid);
		String[] place = place(s(d, "id"));
		out.add("driver", obj("id", s(d, "id"), "name", s(d, "name"), "balance", s(d, "balance"), "status", s(d, "status"),
				"shift_date", s(d, "shift_date"), "queue_parking", place[0], "queue_number", place[1], "phone", s(d, "phone")));
		out.add("auto", d.get("auto"));
		JsonArray parkings = new JsonArray();
		for (JsonObject p : all("parkings"))
			parkings.add(obj("id", s(p, "id"), "n", s(p, "n"), "g", s(p, "g")));
		out.add("parking", parkings);
		out.add("zone", st.get("zones"));
		out.add("fail", st.get("fail"));
		out.add("option", st.get("options"));
		JsonObject current = active(d);
		put(out, "order", current == null ? "0" : orderJson(current));
		if (current != null) out.add("rate", tariff(s(current, "_tariff")));
		put(out, "time_zone", TimeZone.getDefault().getRawOffset() / 1000);
		put(out, "time_stamp", now());
		return answer(1, out, null);
	}

	/** Код запрета работы водителя или 1. */
	private int driverState(JsonObject d) {
		if (!company.get("licence_paid").getAsBoolean()) return -18;
		if (!d.get("active").getAsBoolean()) return -4;
		if (s(d, "_shift").equals("none")) return -5;
		if (s(d, "_shift").equals("closed")) return -6;
		if (num(s(d, "balance")) < num(s(settings, "min-balance"))) return -3;
		return 1;
	}

	private JsonObject update(Req r) {
		JsonObject d = r.driver;
		int c = driverState(d);
		if (c != 1) return answer(c, null, "Работа недоступна");
		track(d, null, r.p("geo"));
		JsonObject out = new JsonObject(), current = active(d);
		if (current != null) {
			out.add("order", orderJson(current));
			return answer(1, out, null);
		}
		JsonArray stats = new JsonArray();
		for (JsonObject p : all("parkings")) {
			int o = 0, f = 0;
			for (JsonElement e : list("free")) {
				JsonObject order = e.getAsJsonObject();
				if (s(order, "parking_start").equals(s(p, "id"))) o++;
				else if (num(s(order, "parking_start")) <= 0 && inside(s(p, "g"), point(order))) f++;
			}
			stats.add(obj("id", s(p, "id"), "d", String.valueOf(p.getAsJsonArray("queue").size()), "o", String.valueOf(o), "f", String.valueOf(f)));
		}
		out.add("parkings", hashed(stats, r.p("parkings")));
		out.add("orders", hashed(list("free"), r.p("orders")));
		out.add("exchange", hashed(list("exchange"), r.p("exchange")));
		out.add("yandex", hashed(list("requestYandex"), r.p("yandex")));
		String[] place = place(s(d, "id"));
		put(out, "p_id", place[0]);
		put(out, "nq", place[1]);
		put(out, "robot_express_allow", "1");
		put(out, "robot_booking_allow", "1");
		put(out, "yandex_rating", "0");
		put(out, "timeout", "10000");
		put(out, "balance", s(d, "balance"));
		put(out, "status", s(d, "status"));
		out.add("robot", d.has("_robot") ? d.get("_robot") : new JsonArray());
		String offered = "0";
		for (JsonObject o : all("orders"))
			if (mine(o, d) && s(o, "status").equals("allocation")) offered = orderJson(o).toString();
		put(out, "current_order", offered);
		return answer(1, out, null);
	}

	/** Список с хешем: без изменений (хеш как у клиента) сам список не отдаётся. */
	private static JsonObject hashed(JsonArray list, String clientHash) {
		String h = md5(list.toString());
		JsonObject o = obj("h", h);
		if (!h.equals(clientHash)) o.add("d", list);
		return o;
	}

	private JsonObject log(Req r) {
		if (!LOG_SECRET.equals(r.p("secret"))) return answer(-2, null, "Неверный ключ журнала");
		arr("logs").add(obj("date", now(), "stack", r.p("stack"), "browser", r.p("browser")));
		System.out.println("log: " + r.p("stack").lines().findFirst().orElse(""));
		return answer(1, null, null);
	}

	// ---------------------------------------------------------------- заказы

	private JsonObject orderApi(Req r) {
		JsonObject d = r.driver, o = order((long) num(r.seg(2)));
		String action = r.seg(1);
		switch (action) {
			case "":
				JsonObject current = active(d);
				return answer(1, current == null ? "0" : orderJson(current), null);
			case "list":
				return answer(1, obj("orders", obj("d", list("free")), "exchange", obj("d", list("exchange"))), null);
			case "sync": {
				JsonArray a = new JsonArray();
				for (JsonObject x : all("orders"))
					if (mine(x, d) && s(x, "status").equals("reserved")) a.add(orderJson(x));
				return answer(1, obj("orders", a), null);
			}
			case "tarifs":
				return answer(1, obj("tarifs", tariffList()), null);
			case "new":
				return newOrder(r);
			case "pre-complete":
			case "payment-request":
			case "option-save":
			case "option":
			case "carack":
				o = order((long) num(r.p("id")));
				break;
			case "cancel":
			case "originate-client":
				o = order((long) num(r.seg(3)));
				break;
		}
		if (o == null) return answer(-1, null, "Заказ не найден");
		String status = s(o, "status");
		switch (action) {
			case "accept":
			case "accept-exchange":
				if (active(d) != null) return answer(-2, null, "У вас уже есть заказ в работе");
				if (!(action.equals("accept") ? status.equals("free") || status.equals("reserved") && (!o.has("_driver") || mine(o, d))
						|| status.equals("allocation") && mine(o, d) : status.equals("exchange") && !o.has("_driver")))
					return answer(-2, null, "Заказ уже занят");
				if (driverState(d) != 1) return answer(driverState(d), null, "Работа недоступна");
				if (action.equals("accept-exchange")) {
					// купленный заказ биржи становится заказом службы под новым номером
					put(o, "status", "sold");
					put(o, "_driver", s(d, "id"));
					taken(o);
					o = o.deepCopy();
					put(o, "id", String.valueOf(++lastId));
					arr("orders").add(o);
				}
				take(o, d, r.seg(3));
				return answer(1, orderJson(o), null);
			case "cancel":
				if (!status.equals("allocation") || !mine(o, d)) return answer(-2, null, "Заказ вам не предлагался");
				release(o);
				return answer(1, null, null);
			case "reserve":
			case "reserve-exchange":
				if (o.has("_driver") || (action.equals("reserve") ? !status.equals("reserved") : !status.equals("exchange") || s(o, "filing_date").equals("0")))
					return answer(-2, null, "Заказ нельзя взять в резерв");
				put(o, "status", "reserved");
				put(o, "_driver", s(d, "id"));
				touch(o);
				taken(o);
				return answer(1, null, null);
			case "reserve-cancel":
				if (!status.equals("reserved") || !mine(o, d)) return answer(-2, null, "Заказ не в вашем резерве");
				release(o);
				return answer(1, null, null);
			case "status":
				return status(r, o);
			case "get":
				return get(r, o);
			case "carack":
				if (!status.equals("requestYandex") || active(d) != null) return answer(-2, null, "Заказ уже занят");
				take(o, d, "0");
				return answer(1, null, null);
		}
		if (!mine(o, d)) return answer(-2, null, "Это не ваш заказ");
		switch (action) {
			case "originate-client":
				put(o, "_calls", (long) num(s(o, "_calls")) + 1);
				return answer(1, null, null);
			case "option-save":
				return option(o, r.p("option"), r.p("value"));
			case "option":
				for (Map.Entry<String, String> e : r.p.entrySet())
					if (e.getKey().startsWith("option[")) {
						JsonObject a = option(o, e.getKey().replaceAll("option\\[(.*)]", "$1"), e.getValue());
						if (a.get("c").getAsInt() != 1) return a;
					}
				return answer(1, null, null);
			case "payment-request":
				if (!s(o, "wait_payment").equals("1")) return answer(-2, null, "Оплата картой для этого заказа недоступна");
				o.add("_pay", obj("status", "0", "provider", "card", "cost", r.p("cost")));
				return answer(1, null, null);
			case "pre-complete": {
				double cost = num(r.p("cost")), bonus = num(s(find("clients", "tel", s(o, "tel")), "bonus"));
				JsonArray discounts = new JsonArray();
				if (s(o, "d_type").equals("1")) discounts.add("Скидка клиента " + s(o, "d_val") + "%");
				if (s(o, "d_type").equals("2")) discounts.add("Скидка клиента " + s(o, "d_val") + " " + s(settings, "currency"));
				return answer(1, obj("bonus", money(bonus), "bonus_payment", bonus >= cost ? "1" : "0", "discounts", discounts.toString(), "fact_cost", money(cost)), null);
			}
		}
		return null;
	}

	/** Смена статуса заказа водителем: accepted → came → took, отказ, завершение. */
	private JsonObject status(Req r, JsonObject o) {
		JsonObject d = r.driver;
		String to = r.seg(3), status = s(o, "status");
		if (!mine(o, d)) return answer(-2, null, "Это не ваш заказ");
		if (to.equals("fail")) {
			boolean known = false;
			for (String group : new String[]{"c", "d"})
				for (JsonElement e : st.getAsJsonObject("fail").getAsJsonArray(group))
					known |= s(e.getAsJsonObject(), "id").equals(r.seg(4));
			if (!known) return answer(-1, null, "Неизвестная причина отказа");
			if (!RUN.contains(status) || status.equals("took") || s(settings, "order_allow_fail").equals("0"))
				return answer(-11, null, "Отказ от заказа запрещён");
			put(o, "status", "fail");
			put(o, "fail", r.seg(4));
			touch(o);
			return answer(1, null, null);
		}
		if (to.equals("complete")) return complete(r, o);
		if (status.equals("allocation") && to.equals("accepted")) {
			take(o, d, r.p("minute"));
			return answer(1, null, null);
		}
		if (!RUN.contains(to) || !RUN.contains(status) || RUN.indexOf(to) < RUN.indexOf(status))
			return answer(-2, null, "Нельзя перевести заказ из " + status + " в " + to);
		if (!to.equals(status)) {
			put(o, "status", to);
			touch(o);
		}
		if (!r.p("minute").isEmpty()) put(o, "_minute", r.p("minute"));
		return answer(1, null, null);
	}

	private JsonObject complete(Req r, JsonObject o) {
		if (!RUN.contains(s(o, "status"))) return answer(-2, null, "Заказ не в работе");
		double cost = num(r.p("cost"));
		int payment = (int) num(r.p("payment"));
		JsonObject client = find("clients", "tel", s(o, "tel"));
		if (payment == 3) {
			if (client == null || num(s(client, "bonus")) < cost) return answer(-12, null, "Бонусов клиента недостаточно");
			put(client, "bonus", money(num(s(client, "bonus")) - cost));
		}
		put(o, "status", "complete");
		put(o, "taxometr_cost", money(cost));
		put(o, "ac_dist", r.p("distance"));
		put(o, "ac_time", r.p("time"));
		put(o, "stop_time", r.p("stop_time"));
		put(o, "stop_time_took", r.p("stop_time_took"));
		put(o, "p_type", String.valueOf(payment));
		put(o, "_cost_changed", r.p("cost_changed"));
		put(o, "_signature", r.p("signature"));
		if (!r.p("details_by_zone").isEmpty()) put(o, "details_by_zone", r.p("details_by_zone"));
		put(o, "_done", now());
		touch(o);
		double fee = cost * num(s(company, "commission")) / 100;
		// наличные и LifePay остаются у водителя: списывается комиссия; прочую оплату получает служба и зачисляет водителю за вычетом комиссии
		if (payment == 0 || payment == 4) charge(r.driver, -fee, "Комиссия за заказ №" + s(o, "id"));
		else charge(r.driver, cost - fee, "Оплата заказа №" + s(o, "id") + " (" + PAYMENTS[Math.min(payment, 6)] + ") за вычетом комиссии");
		return answer(1, null, null);
	}

	/** Данные таксометра с устройства; ответ 2, если заказ не менялся с modified клиента. */
	private JsonObject get(Req r, JsonObject o) {
		if (!mine(o, r.driver)) return answer(-2, null, "Это не ваш заказ");
		String[][] keep = {{"distance", "ac_dist"}, {"time", "ac_time"}, {"stop_time", "stop_time"}, {"stop_time_took", "stop_time_took"},
				{"zone_start", "zone_start"}, {"cost", "taxometr_cost"}, {"feed_dist", "ac_feed_dist"}, {"feed_time", "ac_feed_time"},
				{"feed_cost", "ac_feed_cost"}, {"details_by_zone", "details_by_zone"}, {"cost_total", "_cost_total"}};
		if (RUN.contains(s(o, "status")))
			for (String[] k : keep)
				if (!r.p(k[0]).isEmpty()) put(o, k[1], r.p(k[0]));
		track(r.driver, o, r.p("geo"));
		JsonObject pay = o.getAsJsonObject("_pay");
		JsonObject out = obj("timeout", "10000", "payment", "0");
		if (r.p("payment").equals("1") && pay != null && pay.has("done")) {
			o.remove("_pay");
			pay.remove("done");
			out.add("payment", pay);
		}
		if (r.p("modified").equals(s(o, "modified"))) return answer(2, out, null);
		out.add("order", orderJson(o));
		return answer(1, out, null);
	}

	private JsonObject option(JsonObject o, String id, String value) {
		JsonObject catalog = find("options", "i", id);
		if (catalog == null || !s(catalog, "oa").equals("1")) return answer(-2, null, "Опцию нельзя менять");
		int count = (int) num(value);
		if (count < 0 || count > num(s(catalog, "q"))) return answer(-1, null, "Неверное количество");
		JsonArray options = JsonParser.parseString(s(o, "option2")).getAsJsonArray(), changed = new JsonArray();
		for (JsonElement e : options)
			if (!s(e.getAsJsonObject(), "i").equals(id)) changed.add(e);
		if (count > 0) changed.add(obj("i", id, "c", String.valueOf(count)));
		put(o, "option2", changed.toString());
		touch(o);
		return answer(1, null, null);
	}

	/** Заказ с борта: сразу в статусе took у этого водителя. */
	private JsonObject newOrder(Req r) {
		JsonObject d = r.driver, t = find("tariffs", "id", r.p("rate"));
		if (t == null) return answer(-1, null, "Тариф не найден");
		if (active(d) != null) return answer(-2, null, "У вас уже есть заказ в работе");
		String[] geo = (r.p("lat").isEmpty() ? s(d, "_geo") : r.p("lat") + "," + r.p("lon")).split(",");
		double lat = geo.length == 2 ? num(geo[0]) : 0, lon = geo.length == 2 ? num(geo[1]) : 0;
		List<JsonObject> near = nearest(lat, lon);
		JsonObject o = st.getAsJsonObject("order_defaults").deepCopy();
		put(o, "id", String.valueOf(++lastId));
		put(o, "client", "Клиент с борта");
		put(o, "_tariff", s(t, "id"));
		JsonArray route = new JsonArray();
		route.add(obj("a", near.isEmpty() ? "Посадка с борта" : s(near.get(0), "a"), "c", "", "s", near.isEmpty() ? s(settings, "city") : s(near.get(0), "s"),
				"lat", String.valueOf(lat), "lon", String.valueOf(lon)));
		o.add("routes2", route);
		arr("orders").add(o);
		take(o, d, "0");
		put(o, "status", "took");
		return answer(1, obj("order", orderJson(o)), null);
	}

	// ---------------------------------------------------------------- стоянки и водитель

	private JsonObject parking(Req r) {
		String id = r.seg(3);
		switch (r.seg(0) + "/" + r.seg(1) + "/" + r.seg(2)) {
			case "parking/queue/add":
				return queue(r.driver, find("parkings", "id", id));
			case "parking/queue/remove":
				leaveQueues(s(r.driver, "id"));
				return answer(1, null, null);
			case "parking/add-queue-geo/geo": {
				String[] g = id.split(",");
				for (JsonObject p : all("parkings"))
					if (g.length == 2 && inside(s(p, "g"), new double[]{num(g[0]), num(g[1])})) return queue(r.driver, p);
				return answer(-1, null, "Вы не на стоянке");
			}
			case "parking/drivers/parking": {
				JsonArray a = new JsonArray();
				JsonObject p = find("parkings", "id", id);
				if (p != null)
					for (JsonElement e : p.getAsJsonArray("queue")) {
						JsonObject x = find("drivers", "id", e.getAsString()), car = x.getAsJsonObject("auto");
						a.add(obj("id", s(x, "id"), "name", s(x, "name"), "auto", s(car, "brand") + " " + s(car, "model") + " " + s(car, "number")));
					}
				return answer(1, a, null);
			}
			case "parking/orders/parking": {
				JsonArray a = new JsonArray();
				for (JsonElement e : list("free"))
					if (s(e.getAsJsonObject(), "parking_start").equals(id)) a.add(e);
				return answer(1, a, null);
			}
		}
		return null;
	}

	private JsonObject queue(JsonObject d, JsonObject p) {
		if (p == null) return answer(-1, null, "Стоянка не найдена");
		if (active(d) != null) return answer(-2, null, "У вас заказ в работе");
		if (driverState(d) != 1) return answer(driverState(d), null, "Работа недоступна");
		leaveQueues(s(d, "id"));
		p.getAsJsonArray("queue").add(s(d, "id"));
		String[] place = place(s(d, "id"));
		return answer(1, obj("p_id", place[0], "nq", place[1]), null);
	}

	private Object driverApi(Req r) {
		JsonObject d = r.driver;
		switch (r.seg(0) + "/" + r.seg(1)) {
			case "driver/profile": {
				JsonObject car = d.getAsJsonObject("auto");
				String photo = photos.containsKey(s(d, "id")) ? "http://127.0.0.1:" + port() + "/photo/" + s(d, "id") : "";
				JsonObject profile = obj("name", s(d, "name"), "auto", s(car, "brand") + " " + s(car, "model") + " " + s(car, "number"),
						"shift", s(d, "_shift").equals("open") ? "с " + s(d, "shift_date") : "закрыта", "license", s(d, "license"),
						"tel", s(d, "tel"), "tel2", s(d, "tel2"), "photo", photo);
				return answer(1, obj("options", d.get("options"), "profile", profile, "news", st.get("news")), null);
			}
			case "driver/profile-save": {
				JsonObject in = JsonParser.parseString(r.body).getAsJsonObject();
				if (in.has("profile"))
					for (Map.Entry<String, JsonElement> e : in.getAsJsonObject("profile").entrySet())
						if (e.getKey().equals("tel") || e.getKey().equals("tel2")) put(d, e.getKey(), e.getValue().getAsString());
				if (in.has("options"))
					for (Map.Entry<String, JsonElement> e : in.getAsJsonObject("options").entrySet()) {
						JsonObject option = null;
						for (JsonElement x : d.getAsJsonArray("options"))
							if (s(x.getAsJsonObject(), "id").equals(e.getKey())) option = x.getAsJsonObject();
						if (option == null || !s(option, "allow").equals("1")) return answer(-2, null, "Настройку нельзя менять");
						put(option, "value", e.getValue().getAsString());
					}
				return answer(1, null, null);
			}
			case "driver/profile-photo":
			case "photo/save":
				if (!r.files.containsKey("file")) return answer(-1, null, "Нет файла");
				photos.put(s(d, "id") + (r.p("type").equals("photo") ? "" : "_" + r.p("type")), r.files.get("file"));
				return answer(1, null, null);
			case "driver/news":
				return answer(1, obj("items", st.get("news")), null);
			case "driver/balance":
				return answer(1, obj("bal", num(s(d, "balance"))), null);
			case "driver/tarif": {
				JsonArray types = new JsonArray();
				JsonObject chosen = d.has("_tarifs") ? d.getAsJsonObject("_tarifs") : new JsonObject();
				// id настройки - своя у каждой пары тип/тариф (тип i, тариф t: i*100+t): приложение различает флажки по id
				for (int i = 0; i < arr("robot_types").size(); i++) {
					JsonElement type = arr("robot_types").get(i);
					JsonArray list = new JsonArray();
					JsonObject values = chosen.has(type.getAsString()) ? chosen.getAsJsonObject(type.getAsString()) : new JsonObject();
					for (JsonObject t : all("tariffs")) {
						String id = String.valueOf(i * 100 + (long) num(s(t, "id")));
						list.add(obj("n", s(t, "name"), "id", Long.parseLong(id), "v", values.has(id) ? values.get(id).getAsInt() : 1));
					}
					types.add(obj("name_type", type.getAsString(), "tarif", list));
				}
				return answer(1, obj("tarifs", types), null);
			}
			case "driver/tarif-save": {
				JsonObject chosen = d.has("_tarifs") ? d.getAsJsonObject("_tarifs") : new JsonObject();
				for (JsonElement e : JsonParser.parseString(r.p("tarifs")).getAsJsonArray())
					for (Map.Entry<String, JsonElement> type : e.getAsJsonObject().entrySet()) {
						JsonObject values = new JsonObject();
						for (JsonElement t : type.getValue().getAsJsonArray())
							put(values, s(t.getAsJsonObject(), "id"), (long) num(s(t.getAsJsonObject(), "v")));
						chosen.add(type.getKey(), values);
					}
				d.add("_tarifs", chosen);
				return answer(1, null, null);
			}
			case "driver/token":
				put(d, "_token", r.p("token"));
				return answer(1, null, null);
			case "driver/busy":
				put(d, "_busy", r.p("value"));
				return answer(1, null, null);
			case "driver/status":
				return answer(1, obj("status", s(d, "status")), null);
			case "driver/shift-start":
			case "driver/shift-restart": {
				if (s(d, "_shift").equals("open")) return answer(-7, null, "Смена уже открыта");
				if (!d.get("active").getAsBoolean()) return answer(-4, null, "Водитель не активен");
				if (num(s(d, "balance")) < num(s(settings, "min-balance"))) return answer(-3, null, "Недостаточно средств на балансе");
				if (!d.has("auto")) return answer(-10, null, "Выберите автомобиль");
				put(d, "_shift", "open");
				put(d, "shift_date", date(now()));
				put(d, "status", "1");
				return answer(1, obj("date", s(d, "shift_date")), null);
			}
			case "driver/shift-end":
				if (!s(d, "_shift").equals("open")) return answer(-5, null, "Смена не открыта");
				if (active(d) != null) return answer(-2, null, "У вас заказ в работе");
				put(d, "_shift", "closed");
				put(d, "status", "0");
				leaveQueues(s(d, "id"));
				return answer(1, null, null);
			case "driver/active":
			case "driver/disabled": {
				int c = driverState(d);
				if (c != 1) return answer(c, null, "Работа недоступна");
				put(d, "status", r.seg(1).equals("active") ? "1" : "0");
				if (r.seg(1).equals("disabled")) leaveQueues(s(d, "id"));
				return answer(1, s(d, "status"), null);
			}
			case "driver/geo": {
				JsonObject o = r.seg(2).equals("order") ? order((long) num(r.seg(3))) : null;
				track(d, o != null && mine(o, d) ? o : null, "[[" + System.currentTimeMillis() + ",\"" + r.seg(r.seg.length - 1) + "\"]]");
				return answer(1, null, null);
			}
		}
		return null;
	}

	// ---------------------------------------------------------------- отчёты, сообщения, оплаты, робот

	private Object report(Req r) {
		JsonObject d = r.driver;
		StringBuilder b = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>");
		switch (r.seg(1)) {
			case "total-day": {
				long from = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toEpochSecond(), count = 0;
				double dist = 0, cost = 0;
				for (JsonObject o : done(d))
					if (o.get("_done").getAsLong() >= from) {
						count++;
						dist += num(s(o, "ac_dist"));
						cost += num(s(o, "taxometr_cost"));
					}
				return answer(1, obj("dist", Math.round(dist * 1000), "cost", money(cost), "count", String.valueOf(count)), null);
			}
			case "orders": {
				double total = 0;
				b.append("<h3>Выполненные заказы</h3><table border=\"1\"><tr><th>Дата</th><th>Заказ</th><th>Маршрут</th><th>Км</th><th>Сумма</th><th>Оплата</th></tr>");
				for (JsonObject o : done(d)) {
					StringBuilder route = new StringBuilder();
					for (JsonElement p : o.getAsJsonArray("routes2"))
						route.append(route.length() > 0 ? " → " : "").append(s(p.getAsJsonObject(), "a"));
					total += num(s(o, "taxometr_cost"));
					b.append(row(date(o.get("_done").getAsLong()), s(o, "id"), route.toString(), s(o, "ac_dist"), s(o, "taxometr_cost"),
							PAYMENTS[Math.min((int) num(s(o, "p_type")), 6)]));
				}
				return b.append("</table><p>Итого: ").append(money(total)).append(' ').append(s(settings, "currency")).append("</p></body></html>").toString();
			}
			case "cash": {
				b.append("<h3>Касса</h3><table border=\"1\"><tr><th>Дата</th><th>Сумма</th><th>Операция</th><th>Баланс</th></tr>");
				for (JsonElement e : d.getAsJsonArray("_cash")) {
					JsonObject x = e.getAsJsonObject();
					b.append(row(date(x.get("date").getAsLong()), s(x, "sum"), s(x, "text"), s(x, "balance")));
				}
				return b.append("</table><p>Баланс: ").append(s(d, "balance")).append(' ').append(s(settings, "currency")).append("</p></body></html>").toString();
			}
		}
		return null;
	}

	private static String row(String... cells) {
		StringBuilder b = new StringBuilder("<tr>");
		for (String c : cells)
			b.append("<td>").append(c.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")).append("</td>");
		return b.append("</tr>").toString();
	}

	private JsonObject message(Req r) {
		JsonObject d = r.driver;
		String me = s(d, "id");
		switch (r.seg(1)) {
			case "send":
				if (user(r.p("to")) == null) return answer(-1, null, "Нет такого получателя");
				return answer(1, obj("date", String.valueOf(addMessage(me, r.p("to"), r.p("text"), "message", r.p("order")))), null);
			case "send-group": {
				String group = r.p("to").equals("dispatchers") ? "dispatchers" : r.p("to").equals("driver") ? "drivers" : null;
				if (group == null) return answer(-1, null, "Неизвестная группа");
				for (JsonObject u : all(group))
					if (!s(u, "id").equals(me)) addMessage(me, s(u, "id"), r.p("text"), "message", "");
				return answer(1, null, null);
			}
			case "alarm":
				for (String group : new String[]{"dispatchers", "drivers"})
					for (JsonObject u : all(group))
						if (!s(u, "id").equals(me)) addMessage(me, s(u, "id"), "SOS", "alarm", r.p("object"));
				return answer(1, null, null);
			case "online": {
				JsonArray a = new JsonArray();
				for (JsonObject u : all("dispatchers"))
					if (u.get("online").getAsBoolean()) a.add(obj("id", s(u, "id"), "n", s(u, "name") + " " + s(u, "surname"), "g", s(u, "g")));
				for (JsonObject u : all("drivers"))
					if (sessions.containsValue(s(u, "id"))) a.add(obj("id", s(u, "id"), "n", s(u, "name"), "g", "driver"));
				return answer(1, obj("online", a), null);
			}
			case "sync": {
				long since = (long) num(r.p("date")), last = since;
				JsonArray m = new JsonArray();
				for (JsonObject x : all("messages"))
					if (s(x, "_to").equals(me) && x.get("_ms").getAsLong() > since) {
						last = Math.max(last, x.get("_ms").getAsLong());
						m.add(strip(x));
					}
				return answer(1, obj("date", last, "m", m), null);
			}
		}
		return null;
	}

	private long addMessage(String from, String to, String text, String type, String object) {
		JsonObject u = user(from);
		lastMs = Math.max(System.currentTimeMillis(), lastMs + 1);
		JsonObject sender = obj("id", s(u, "id"), "name", s(u, "name"), "surname", s(u, "surname"), "g", u.has("g") ? s(u, "g") : "driver",
				"username", u.has("login") ? s(u, "login") : s(u, "username"));
		arr("messages").add(obj("_ms", lastMs, "_to", to, "From", sender, "date", String.valueOf(now()), "text", text, "type", type, "object", object));
		return now();
	}

	private JsonObject user(String id) {
		JsonObject u = find("dispatchers", "id", id);
		return u != null ? u : find("drivers", "id", id);
	}

	private JsonObject payment(Req r) {
		JsonObject d = r.driver;
		switch (r.seg(1)) {
			case "create-bill": {
				String phone = r.p("phone").replaceAll("\\D", "");
				double cost = num(r.p("cost"));
				if (phone.length() < 10 || phone.length() > 12) return answer(-1, "", "Неверный номер телефона QIWI");
				if (cost <= 0 || cost > 15000) return answer(-1, "", "Сумма должна быть от 1 до 15000");
				String id = String.valueOf(arr("bills").size() + 1);
				arr("bills").add(obj("id", id, "identifier", phone, "status", "created", "date", String.valueOf(now()), "cost", money(cost),
						"response_code", "0", "response_text", "Счёт выставлен, ожидает оплаты", "_driver", s(d, "id")));
				return answer(1, id, null);
			}
			case "cancel-bill": {
				JsonObject bill = find("bills", "id", r.p("id"));
				if (bill == null || !s(bill, "_driver").equals(s(d, "id")) || !s(bill, "status").equals("created"))
					return answer(-2, null, "Счёт нельзя отменить");
				put(bill, "status", "fail");
				put(bill, "response_text", "Счёт отменён водителем");
				return answer(1, null, null);
			}
			case "list": {
				JsonArray items = new JsonArray();
				for (JsonObject bill : all("bills"))
					if (s(bill, "_driver").equals(s(d, "id"))) items.add(strip(bill));
				return answer(1, obj("items", items), null);
			}
		}
		return null;
	}

	private JsonObject robot(Req r) {
		JsonObject d = r.driver;
		switch (r.seg(0) + "/" + r.seg(1)) {
			case "robot/save": {
				JsonObject robot = new JsonObject();
				for (String k : new String[]{"express", "chain", "booking", "radius", "state_go_home", "booking_timeout", "booking_time_from",
						"booking_time_to", "booking_radius", "lat", "lon", "geo_point_urgent_lat", "geo_point_urgent_lon"})
					put(robot, k, r.p(k).isEmpty() ? "null" : r.p(k));
				robot.add("booking_airports", r.p("booking_airports").isEmpty() ? new JsonArray() : JsonParser.parseString(r.p("booking_airports")));
				put(robot, "booking_time", r.p("booking").equals("1") ? String.valueOf(now()) : "null");
				put(robot, "updated_at", String.valueOf(now()));
				put(robot, "updated_by", "driver");
				d.add("_robot", robot);
				return answer(1, robot, null);
			}
			case "rate/yandex":
				return answer(1, obj("items", tariffList()), null);
			case "robot/nowtaxi-areas":
				return answer(1, obj("areas", st.get("zones")), null);
			case "robot/nowtaxi-status":
				return answer(1, obj("status", d.has("_nowtaxi") ? d.get("_nowtaxi") : new JsonObject()), null);
			case "robot/nowtaxi-config":
				d.add("_nowtaxi", obj("config", r.p("body"), "updated_at", String.valueOf(now())));
				return answer(1, null, null);
		}
		return null;
	}

	// ---------------------------------------------------------------- геокодер

	private void geocode(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<>();
		form(ex.getRequestURI().getRawQuery(), q);
		JsonArray results = new JsonArray();
		synchronized (this) {
			// Only latlng and address are read; key, language, region and the other parameters
			// Google's geocoder accepts are ignored here, so they never change the results.
			if (q.containsKey("latlng")) {
				String[] g = q.get("latlng").split(",");
				// Reverse lookup returns only gazetteer addresses within 2 km. A point far from
				// all of them gets ZERO_RESULTS, where Google would still return the locality or
				// country. A malformed latlng falls back to 0 through num, so it is searched near
				// 0,0 instead of being rejected as INVALID_REQUEST as Google does.
				for (JsonObject p : nearest(num(g[0]), num(g.length > 1 ? g[1] : "")))
					results.add(place(p));
			} else {
				String[] words = q.getOrDefault("address", "").toLowerCase(Locale.ROOT).split("[\\s,]+");
				List<JsonObject> found = new ArrayList<>();
				// запрос только из города и страны ("Россия,Москва") - ответ один: город
				boolean town = true;
				for (JsonObject p : all("gazetteer")) {
					String where = (s(p, "s") + ", " + s(settings, "country")).toLowerCase(Locale.ROOT);
					String text = s(p, "a").toLowerCase(Locale.ROOT) + ", " + where;
					// Every query word must occur as a plain substring of the street, town and
					// country text, with no fuzzy matching or ranking as in Google's geocoder. An
					// empty address splits to one empty word, matches nothing and ends as
					// ZERO_RESULTS, where Google answers INVALID_REQUEST.
					boolean match = words.length > 0 && !words[0].isEmpty(), inTown = true;
					for (String w : words) {
						match &= text.contains(w);
						inTown &= where.contains(w);
					}
					if (match) {
						found.add(p);
						town &= inTown;
					}
				}
				// When every word also occurs in the town or country part, for example
				// "Россия,Москва", the answer is one locality. Its box spans only the matched
				// gazetteer addresses: two addresses at lat 55.70 and 55.80 give a centre of
				// 55.75. Google would give the city's own bounds.
				if (town && !found.isEmpty()) results.add(town(found));
				else for (JsonObject p : found)
					results.add(place(p));
			}
		}
		// Only OK and ZERO_RESULTS are ever produced here, with no error_message; Google can also
		// answer INVALID_REQUEST, REQUEST_DENIED or OVER_QUERY_LIMIT.
		byte[] out = obj("results", results, "status", results.size() > 0 ? "OK" : "ZERO_RESULTS").toString().getBytes(UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private JsonObject place(JsonObject p) {
		double lat = p.get("lat").getAsDouble(), lng = p.get("lng").getAsDouble();
		JsonArray components = new JsonArray(), types = new JsonArray();
		// Unlike Google's results, these carry no place_id and no street_number, country or
		// administrative-area components. They are always ROOFTOP, with a fixed viewport of
		// ±0.0015 degrees around the point.
		components.add(obj("long_name", s(p, "a"), "short_name", s(p, "a"), "types", JsonParser.parseString("[\"route\"]")));
		components.add(obj("long_name", s(p, "s"), "short_name", s(p, "s"), "types", JsonParser.parseString("[\"locality\"]")));
		types.add("street_address");
		JsonObject geometry = obj("location", obj("lat", lat, "lng", lng), "location_type", "ROOFTOP",
				"viewport", obj("northeast", obj("lat", lat + 0.0015, "lng", lng + 0.0015), "southwest", obj("lat", lat - 0.0015, "lng", lng - 0.0015)));
		return obj("formatted_address", s(p, "a") + ", " + s(p, "s") + ", " + s(settings, "country"), "address_components", components,
				"types", types, "geometry", geometry);
	}

	/** Город: рамка вокруг его адресов в справочнике. */
	private JsonObject town(List<JsonObject> places) {
		double south = 90, west = 180, north = -90, east = -180;
		for (JsonObject p : places) {
			south = Math.min(south, p.get("lat").getAsDouble());
			north = Math.max(north, p.get("lat").getAsDouble());
			west = Math.min(west, p.get("lng").getAsDouble());
			east = Math.max(east, p.get("lng").getAsDouble());
		}
		String name = s(places.get(0), "s");
		JsonArray components = new JsonArray(), types = new JsonArray();
		// Google tags a locality component as both locality and political; here it gets locality
		// alone.
		types.add("locality");
		components.add(obj("long_name", name, "short_name", name, "types", types.deepCopy()));
		JsonObject geometry = obj("location", obj("lat", (south + north) / 2, "lng", (west + east) / 2), "location_type", "APPROXIMATE",
				"viewport", obj("northeast", obj("lat", north, "lng", east), "southwest", obj("lat", south, "lng", west)));
		return obj("formatted_address", name + ", " + s(settings, "country"), "address_components", components, "types", types, "geometry", geometry);
	}

	/** Адреса справочника не дальше 2 км от точки, ближние первыми. */
	private List<JsonObject> nearest(double lat, double lon) {
		List<JsonObject> near = new ArrayList<>();
		for (JsonObject p : all("gazetteer"))
			if (meters(lat, lon, p.get("lat").getAsDouble(), p.get("lng").getAsDouble()) < 2000) near.add(p);
		near.sort(Comparator.comparingDouble(p -> meters(lat, lon, p.get("lat").getAsDouble(), p.get("lng").getAsDouble())));
		return near;
	}

	static double meters(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	// ---------------------------------------------------------------- веб-сокет

	synchronized String wsAuth(String service, String login, String password) {
		JsonObject d = driver(login);
		return service.equals(code()) && d != null && s(d, "password").equals(password) && d.get("active").getAsBoolean() ? s(d, "id") : null;
	}

	synchronized JsonObject wsOrderList() {
		return obj("orders", list("free"));
	}

	// ---------------------------------------------------------------- состояние заказов

	/** Водитель берёт заказ: accepted, уходит из очереди, остальным - cancelRequest. */
	private void take(JsonObject o, JsonObject d, String minute) {
		put(o, "status", "accepted");
		put(o, "_driver", s(d, "id"));
		put(o, "_minute", minute);
		put(o, "_accepted", now());
		touch(o);
		leaveQueues(s(d, "id"));
		taken(o);
	}

	private void taken(JsonObject o) {
		ws.push(id -> !id.equals(s(o, "_driver")), "cancelRequest", obj("id", (long) num(s(o, "id"))));
	}

	/** Заказ снова свободен: requestCar всем, кроме водителей в режиме «занят». */
	private void release(JsonObject o) {
		if (!s(o, "status").equals("reserved")) put(o, "status", "free");
		o.remove("_driver");
		touch(o);
		ws.push(id -> !s(find("drivers", "id", id), "_busy").equals("1"), "requestCar", obj("order", orderJson(o)));
	}

	private static void touch(JsonObject o) {
		put(o, "modified", String.valueOf((long) num(s(o, "modified")) + 1));
	}

	private static boolean mine(JsonObject o, JsonObject d) {
		return s(o, "_driver").equals(s(d, "id"));
	}

	private JsonObject active(JsonObject d) {
		for (JsonObject o : all("orders"))
			if (mine(o, d) && RUN.contains(s(o, "status"))) return o;
		return null;
	}

	private List<JsonObject> done(JsonObject d) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject o : all("orders"))
			if (mine(o, d) && s(o, "status").equals("complete")) list.add(o);
		return list;
	}

	/** Заказы списка: free - свободные и непринятые предварительные; exchange, requestYandex - биржи. */
	private JsonArray list(String kind) {
		JsonArray a = new JsonArray();
		for (JsonObject o : all("orders")) {
			String status = s(o, "status");
			if (!o.has("_driver") && (kind.equals("free") ? status.equals("free") || status.equals("reserved") : status.equals(kind))) a.add(orderJson(o));
		}
		return a;
	}

	/** Заказ в виде для приложения: без внутренних полей "_", с тарифом в rate. */
	private JsonObject orderJson(JsonObject o) {
		JsonObject j = strip(o);
		j.add("rate", tariff(s(o, "_tariff")));
		return j;
	}

	private JsonArray tariffList() {
		JsonArray a = new JsonArray();
		for (JsonObject t : all("tariffs"))
			a.add(obj("id", s(t, "id"), "name", s(t, "name"), "short_name", s(t, "short_name"), "type", s(t, "type"), "color", s(t, "color")));
		return a;
	}

	private JsonObject tariff(String id) {
		JsonObject t = find("tariffs", "id", id);
		return t == null ? new JsonObject() : t.deepCopy();
	}

	private static JsonObject strip(JsonObject o) {
		JsonObject j = new JsonObject();
		for (Map.Entry<String, JsonElement> e : o.entrySet())
			if (!e.getKey().startsWith("_")) j.add(e.getKey(), e.getValue().deepCopy());
		return j;
	}

	private static double[] point(JsonObject order) {
		JsonArray route = order.getAsJsonArray("routes2");
		return route == null || route.isEmpty() ? null : new double[]{num(s(route.get(0).getAsJsonObject(), "lat")), num(s(route.get(0).getAsJsonObject(), "lon"))};
	}

	/** Точка внутри внешнего контура стоянки (g - JSON-текст [[[lat,lon],...]]). */
	static boolean inside(String g, double[] pt) {
		if (pt == null || g.isEmpty()) return false;
		JsonArray ring = JsonParser.parseString(g).getAsJsonArray().get(0).getAsJsonArray();
		boolean in = false;
		for (int i = 0, j = ring.size() - 1; i < ring.size(); j = i++) {
			double yi = ring.get(i).getAsJsonArray().get(0).getAsDouble(), xi = ring.get(i).getAsJsonArray().get(1).getAsDouble();
			double yj = ring.get(j).getAsJsonArray().get(0).getAsDouble(), xj = ring.get(j).getAsJsonArray().get(1).getAsDouble();
			if ((yi > pt[0]) != (yj > pt[0]) && pt[1] < (xj - xi) * (pt[0] - yi) / (yj - yi) + xi) in = !in;
		}
		return in;
	}

	/** Точки GPS [[мс,"lat,lon"],...]: последняя - место водителя, все - в трек заказа. */
	private static void track(JsonObject d, JsonObject o, String geo) {
		if (geo.isEmpty()) return;
		try {
			JsonArray points = JsonParser.parseString(geo).getAsJsonArray();
			if (points.isEmpty()) return;
			put(d, "_geo", points.get(points.size() - 1).getAsJsonArray().get(1).getAsString());
			if (o == null) return;
			if (!o.has("_track")) o.add("_track", new JsonArray());
			o.getAsJsonArray("_track").addAll(points);
		} catch (RuntimeException e) {
			System.out.println("geo: не разобрано " + geo);
		}
	}

	private String[] place(String driverId) {
		for (JsonObject p : all("parkings")) {
			JsonArray q = p.getAsJsonArray("queue");
			for (int i = 0; i < q.size(); i++)
				if (q.get(i).getAsString().equals(driverId)) return new String[]{s(p, "id"), String.valueOf(i + 1)};
		}
		return new String[]{"0", "0"};
	}

	private void leaveQueues(String driverId) {
		for (JsonObject p : all("parkings"))
			p.getAsJsonArray("queue").remove(new JsonPrimitive(driverId));
	}

	private void charge(JsonObject d, double sum, String text) {
		put(d, "balance", money(num(s(d, "balance")) + sum));
		d.getAsJsonArray("_cash").add(obj("date", now(), "sum", money(sum), "text", text, "balance", s(d, "balance")));
	}

	// ---------------------------------------------------------------- мелочи

	private JsonArray arr(String key) {
		return st.getAsJsonArray(key);
	}

	private List<JsonObject> all(String key) {
		List<JsonObject> list = new ArrayList<>();
		for (JsonElement e : arr(key))
			list.add(e.getAsJsonObject());
		return list;
	}

	private JsonObject find(String key, String field, String value) {
		for (JsonObject o : all(key))
			if (s(o, field).equals(value)) return o;
		return null;
	}

	static String s(JsonObject o, String k) {
		JsonElement e = o == null ? null : o.get(k);
		return e == null || e.isJsonNull() ? "" : e.isJsonPrimitive() ? e.getAsString() : e.toString();
	}

	static double num(String v) {
		try {
			return Double.parseDouble(v.trim().replace(',', '.'));
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static String money(double v) {
		return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String date(long seconds) {
		return new SimpleDateFormat("dd.MM.yyyy HH:mm").format(new Date(seconds * 1000));
	}

	static String md5(String text) {
		try {
			return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(UTF_8))));
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	static void put(JsonObject o, String k, Object v) {
		if (v instanceof JsonElement) o.add(k, (JsonElement) v);
		else if (v instanceof Number) o.addProperty(k, (Number) v);
		else o.addProperty(k, String.valueOf(v));
	}

	static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2)
			put(o, (String) kv[i], kv[i + 1]);
		return o;
	}

	static JsonObject answer(int c, Object d, String m) {
		JsonObject r = obj("c", c, "d", d == null ? "" : d);
		if (m != null) r.addProperty("m", m);
		return r;
	}
}
