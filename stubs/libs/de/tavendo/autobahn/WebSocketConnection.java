// Замена соединения клиента Autobahn WebSocket: передаёт работу клиенту Java-WebSocket
// (org.java_websocket) и доставляет его события обработчику в главном потоке.
package de.tavendo.autobahn;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.net.URISyntaxException;

public class WebSocketConnection {
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private WebSocketClient client;
	private volatile boolean disconnected;

	public void connect(String wsUri, final WebSocketHandler handler) throws WebSocketException {
		try {
			client = new WebSocketClient(new URI(wsUri)) {
				@Override
				public void onOpen(ServerHandshake handshake) {
					post(new Runnable() { public void run() { handler.onOpen(); } });
				}

				@Override
				public void onMessage(final String message) {
					post(new Runnable() { public void run() { handler.onTextMessage(message); } });
				}

				@Override
				public void onClose(final int code, final String reason, boolean remote) {
					// The code handed on is Java-WebSocket's close code, such as 1000 or 1006, not
					// one of Autobahn's own small close constants such as CLOSE_NORMAL.
					post(new Runnable() { public void run() { handler.onClose(code, reason); } });
				}

				@Override
				public void onError(Exception ex) {
					// За ошибкой соединения следует onClose.
					ex.printStackTrace();
				}
			};
		} catch (URISyntaxException e) {
			throw new WebSocketException("Bad URI " + wsUri, e);
		}
		client.connect();
	}

	// После disconnect обработчик больше ничего не получает.
	private void post(final Runnable r) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (!disconnected) r.run();
			}
		});
	}

	public void sendTextMessage(String payload) {
		if (client != null && client.isOpen()) client.send(payload);
	}

	public void disconnect() {
		disconnected = true;
		if (client != null) client.close();
	}
}
