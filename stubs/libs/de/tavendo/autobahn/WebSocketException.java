// Замена исключения клиента Autobahn WebSocket: соединение нельзя начать.
package de.tavendo.autobahn;

public class WebSocketException extends Exception {
	public WebSocketException(String message, Throwable cause) {
		super(message, cause);
	}
}
