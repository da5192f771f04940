/*
 * Shows free orders fetched from the server and refreshes them on a fixed period. onCreate binds
 * an adapter over an empty array and schedules TaskTimer to call loadOrders immediately and then
 * every TICK_MSECOND milliseconds on the timer's background thread. loadOrders skips a tick while
 * a request runs or less than a period has passed since the last successful load. Otherwise it
 * fetches on a new thread, merges the two arrays in the response and updates the adapter on the UI
 * thread. An auth error code cancels the timer and closes the screen, and onDestroy also cancels
 * the timer.
 */
package com.renrarex.renrarexTaxi;

import Adapter.AdapterFreeOrder;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.widget.ListView;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityOrderList extends ActivityBase {

    public final static String ACTION_UPDATE = "ru.renrarex.renrarexTaxi.ActivityOrderList.Update";
    public final static String ACTION_UPDATE_START = "ru.renrarex.renrarexTaxi.ActivityOrderList.UpdateStart";
    public final static String ACTION_UPDATE_END = "ru.renrarex.renrarexTaxi.ActivityOrderList.UpdateEnd";
    public final static String ACTION_UPDATE_ERROR = "ru.renrarex.renrarexTaxi.ActivityOrderList.UpdateError";

    private ListView list_view_orders;
    private AdapterFreeOrder adapter_orders;
    private Context ctx = this;
    private ApiRenrarex renrarex;
    
    // Таймер тика (миллисекунды) 1 млис = 0.001 секунды
    public static Integer TICK_MSECOND = 12000;

    // Таймер обновления списка заказов
    private Timer timer = new Timer();

    // В процессе запроса
    private boolean is_loading = false;
    // Момент последней загрузки заказов в милисекундах, SystemClock.elapsedRealtime()
    private long last_updata_time = 0;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_list);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(getString(R.string.orders_tab0_name));
        
        renrarex = new ApiRenrarex();
        renrarex.init(ctx);
                
        adapter_orders = new AdapterFreeOrder(ctx, new JSONArray(), true);
        list_view_orders = (ListView)findViewById(R.id.listOrders);
        list_view_orders.setAdapter(adapter_orders);
        list_view_orders.setEmptyView(findViewById(R.id.textListEmpty));
        
        // A zero delay loads the list as soon as the screen opens rather than after one period.
        timer.schedule(new TaskTimer(), 0, TICK_MSECOND);        
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // Handled only while the activity is still alive; otherwise false lets the item
                // pass on.
                if (!isDestroyed()) { onBackPressed(); retValue = true; }                    
                break;
            default: break;
        }
        return retValue;
    }
    
    // Чтобы таймер не вызывал исключения
    @Override 
    protected void onDestroy(){
            // Stops further ticks so loadOrders does not keep starting requests for a destroyed
            // screen.
            if(timer!=null)timer.cancel();            
            super.onDestroy();
    }

    //Периодически обновляем список заказов
    private class TaskTimer extends TimerTask {	
            @Override
            public void run() { loadOrders(); }
    }    
    
    private void loadOrders() {
        // Skips the tick while a previous request is still waiting on the server.
        if(is_loading)return;
        // The tick's start time is stored only after a parse succeeds on the UI thread, so the
        // next tick 12 s later sees a full period and loads. A failed load is retried on the
        // next tick.
        if((SystemClock.elapsedRealtime()-last_updata_time)<TICK_MSECOND) return;
        // Captured before the request, so the next period is measured from when this load started.
        final long load_start_time = SystemClock.elapsedRealtime();
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flag covers only the blocking GetOrdersList call and is cleared before the
                // response is parsed.
                is_loading = true;
                Bundle bundle = renrarex.GetOrdersList();
                is_loading = false;
                
                //Выходим если ничего не вернулось от сервера
                if(bundle==null) return;
                
                try 
                {
                    final int code_response = bundle.getInt("code");
                    final String data_response = bundle.getString("data");
                    
                    // handleAuthError runs on this worker thread, not the UI thread.
                    if (code_response == ApiRenrarex.CODE_ERROR_AUTH) 
                    {
                        handleAuthError();
                    } 
                    else 
                    {
                        runOnUiThread(new Runnable(){
                            @Override
                            public void run(){ 
                                try {
                                    // The expected response is an object whose "orders" and
                                    // "exchange" members each hold an array under "d".
                                    // ConcatJSONArray combines the two arrays into the one the
                                    // adapter shows.
                                    JSONObject js_object_data = new JSONObject(data_response);
                                    JSONArray orders = js_object_data.getJSONObject("orders").getJSONArray("d");
                                    JSONArray exchange = js_object_data.getJSONObject("exchange").getJSONArray("d");
                                    adapter_orders.update( renrarex.ConcatJSONArray(orders, exchange) );
                                    // Set only after parsing and updating succeed; a JSON error
                                    // leaves the old time, so the next tick loads again.
                                    last_updata_time = load_start_time;
                                } catch(JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        
                    }
                } 
                catch (Exception e){e.printStackTrace();}
            }
        }).start();
    }
    
    private void handleAuthError()
    {
        if (timer != null) 
        {
            timer.cancel();
            // Nulling the field makes the null check in onDestroy skip a second cancel.
            timer = null;
        }
        
        Dialogs.dismissProgressDialog(this);
        finish();            
    }
	
}
