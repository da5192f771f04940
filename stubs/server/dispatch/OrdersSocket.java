package dispatch;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

/**
 * Замена веб-сокета заказов диспетчерского сервера (ws://{code}.dispatch.example:8082, см. Tools/WSHandlerOrders):
 * принимает {"m":"auth","d":{service,username,password}} и шлёт водителям requestCar, cancelRequest,
 * orderAssign и orderList из состояния DispatchServer.
 */
class OrdersSocket extends WebSocketServer {
	private final DispatchServer server;
	// соединение -> id водителя, прошедшего auth
	private final Map<WebSocket, String> drivers = new ConcurrentHashMap<>();

	OrdersSocket(DispatchServer server, int port) {
		super(new InetSocketAddress("127.0.0.1", port));
		this.server = server;
		setReuseAddr(true);
	}

	@Override
	public void onOpen(WebSocket conn, ClientHandshake handshake) {
	}

	@Override
	public void onMessage(WebSocket conn, String message) {
		try {
			JsonObject j = JsonParser.parseString(message).getAsJsonObject();
			if (!"auth".equals(DispatchServer.s(j, "m"))) return;
			JsonObject d = j.getAsJsonObject("d");
			String id = server.wsAuth(DispatchServer.s(d, "service"), DispatchServer.s(d, "username"), DispatchServer.s(d, "password"));
			if (id == null) {
				conn.send(DispatchServer.obj("m", "auth", "d", DispatchServer.obj("c", -8)).toString());
				return;
			}
			drivers.put(conn, id);
			conn.send(DispatchServer.obj("m", "orderList", "d", server.wsOrderList()).toString());
		} catch (RuntimeException e) {
			System.out.println("ws: не разобрано сообщение " + message);
		}
	}

	/** Шлёт сообщение тем вошедшим водителям, чей id принимает to. */
	void push(Predicate<String> to, String method, JsonObject data) {
		String text = DispatchServer.obj("m", method, "d", data).toString();
		for (Map.Entry<WebSocket, String> e : drivers.entrySet())
			if (to.test(e.getValue()) && e.getKey().isOpen())
				e.getKey().send(text);
	}

	@Override
	public void onClose(WebSocket conn, int code, String reason, boolean remote) {
		drivers.remove(conn);
	}

	@Override
	public void onError(WebSocket conn, Exception ex) {
		System.out.println("ws: " + ex);
	}

	@Override
	public void onStart() {
		System.out.println("ws: заказы на ws://127.0.0.1:" + getPort());
	}
}
