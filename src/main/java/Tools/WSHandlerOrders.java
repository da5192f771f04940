/*
 * Keeps a WebSocket session with the dispatch server for the given service code. It authenticates
 * when the connection opens and turns incoming messages into in-app broadcasts or an order screen.
 * start opens the connection, onOpen sends the credentials, onTextMessage routes each message by
 * its "m" field, and onClose waits and then calls start again. The is_stopped flag links stop and
 * onClose: once stop has been called, onClose does not reconnect.
 */
package Tools;

import Db.DbAdapterSetting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renrarex.renrarexTaxi.ActivityOrder;

import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketException;
import de.tavendo.autobahn.WebSocketHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class WSHandlerOrders extends WebSocketHandler {

    private WebSocketConnection ws_connection;
    /**
     * Delay in milliseconds before a reconnect attempt after the connection closes.
     */
    private int TIMER_RECONNECT = 3000;
    private String ws_URL = "";
    private boolean is_handler_requestcar = true;
    private boolean is_stopped = false;

    private Context ctx;
    
    private String code, login, password; 
    
	private DbAdapterSetting pref_db;	
	
    public WSHandlerOrders(Context _context, String _code, String _login, String _password) {
    	ctx = _context; 

    	code = _code;
    	login = _login;
    	password = _password;
    	
    	pref_db = DbAdapterSetting.getInstance(ctx);
    }

    /**
     * Clears is_stopped so that later closes reconnect again, builds the host from code, and
     * creates a fresh connection on every call. It returns false only when connect throws
     * WebSocketException; a connection that fails later is reported through onClose.
     */
    public boolean start() {
    	boolean result = true;
    	is_stopped = false;
  	  	ws_URL = "ws://" + code + ".dispatch.example:8082";
  	  	try {
  	  		ws_connection = new WebSocketConnection();
	  		ws_connection.connect(ws_URL, this);
	  	} catch (WebSocketException e) {
	  		result = false;
  	  		e.printStackTrace();
  	  	}
  	  	return result;
    }

    /**
     * is_stopped is set before disconnecting so that the onClose which follows returns without
     * reconnecting. If start was never called there is no socket to close.
     */
    public void stop() {
        is_stopped = true;
        if (ws_connection != null) {
            try {
                ws_connection.disconnect();
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onOpen() {
        // The auth message has the form
        // {"m":"auth","d":{"service":code,"username":login,"password":password}}. If building it
        // fails, the connection is closed, which leads to onClose and a reconnect attempt.
        JSONObject j = new JSONObject();
        try {
            j.put("m", "auth");
            JSONObject d = new JSONObject();

            d.put("service", code);
            d.put("username", login);
            d.put("password", password);

            j.put("d", d);
            ws_connection.sendTextMessage(j.toString());
        } catch (JSONException e) {
            ws_connection.disconnect();
            e.printStackTrace();
        }
    }

    @Override
    public void onTextMessage(String payload) {
  	  Logs.d("onTextMessage", "Got echo: " + payload);
        try {
            // Every message must carry both "m" and "d"; a missing key or malformed JSON throws
            // JSONException, and the message is only logged. Methods other than the four handled
            // below are ignored.
            String method = new JSONObject(payload).getString("m");
            JSONObject data = new JSONObject(payload).getJSONObject("d");

            if (method.equals("requestCar")) {
                if (data.has("order")){
                    Bundle b = new Bundle();
                    b.putString("order", data.getString("order"));

                    // setPackage limits delivery to receivers inside this app. The order is passed
                    // on as a JSON string for the receiver to parse.
                    Intent intent = new Intent("ru.renrarex.renrarexTaxi.FragmentOrders2.add_order");
                    intent.putExtras(b);
                    intent.setPackage(ctx.getPackageName());
                    ctx.sendBroadcast(intent);
                }
            }else if (method.equals("cancelRequest")) {
            	Logs.d("cancelRequest", "cancelRequest 1");
                if (data.has("id")){                	
                	Bundle b = new Bundle();
                    // The id is read as a long; a non-numeric id throws and the message is
                    // dropped.
                    b.putLong("order_id", data.getLong("id"));

                    Intent intent = new Intent("ru.renrarex.renrarexTaxi.FragmentOrders2.remove_order");
                    intent.putExtras(b);
                    intent.setPackage(ctx.getPackageName());
                    ctx.sendBroadcast(intent);
                }
            } else if (method.equals("orderAssign")) {
                if (data.has("order")){
                	JSONObject order = data.getJSONObject("order");
                	// The order must contain a "rate" object, or JSONException drops the message
                	// before any screen opens.
                	JSONObject rate = data.getJSONObject("order").getJSONObject("rate");

                	ActivityOrder.startIntent(ctx, "", order.toString(), rate.toString(), 0, 4);
                }
            }else if (method.equals("orderList")) {
                if (data.has("orders")){                	
                	Bundle b = new Bundle();
                    b.putString("orders", data.getString("orders"));

                    Intent intent = new Intent("ru.renrarex.renrarexTaxi.FragmentOrders2.add_list");
                    intent.putExtras(b);
                    intent.setPackage(ctx.getPackageName());
                    ctx.sendBroadcast(intent);

                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClose(int code, String reason) {
  	  Logs.d("onClose", "Connection lost.");
        try{
            // Sleeps on the thread that delivered the close, so that thread handles nothing else
            // for TIMER_RECONNECT, which is 3000 ms. is_stopped is checked after the wait, so a
            // stop that arrives during the sleep still prevents the reconnect.
            Thread.sleep(TIMER_RECONNECT);
        }catch (InterruptedException e){
            e.printStackTrace();
        }
        if (is_stopped) {
            return;
        }
        start();
    }
    
    @Override
    public void onRawTextMessage(byte[] payload) {
  	  Logs.d("onRawTextMessage", "");
        super.onRawTextMessage(payload);
    }

    /**
     * Sends {"code":"handler_requestcar","value":"1"} to enable and "0" to disable; the value is a
     * string, not a number.
     */
    private void setHandlerRequestOrder(boolean enable) {
        String value = "0";
        if (enable) {
            value = "1";
        }
        try {
            JSONObject j = new JSONObject();
            j.put("code", "handler_requestcar");
            j.put("value", value);

            ws_connection.sendTextMessage(j.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
   
}
