// Замена обработчика клиента Autobahn WebSocket: события соединения приходят в главный поток.
package de.tavendo.autobahn;

public class WebSocketHandler {
	public void onOpen() {
	}

	public void onTextMessage(String payload) {
	}

	public void onRawTextMessage(byte[] payload) {
	}

	public void onClose(int code, String reason) {
	}
}
