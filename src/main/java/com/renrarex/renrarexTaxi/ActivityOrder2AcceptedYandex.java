/*
 * Shows one order that arrives as JSON extras and lets the driver confirm it on the server.
 * startIntent turns the order state and the optional rate into string extras. onCreate reads them
 * back, using empty strings when they are absent, builds an Order, puts it in a one-item info list
 * and titles the screen with its id. The confirm button disables itself and sends the request on a
 * background thread; toasts go through the shared Handler, and the button is re-enabled only on
 * failure. Back, the up arrow, the decline button and a successful confirm all go through finish,
 * which dismisses the progress dialog.
 */
package com.renrarex.renrarexTaxi;

import Adapter.AdapterOrder2Info;

import Db.DbAdapterOrder;
import Db.DbAdapterSetting;

import Models.Order;

import Tools.ApiRenrarex;
import Tools.Dialogs;
import Tools.LocationGPS;
import Tools.MapPoint;
import Tools.MapTool;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONObject;

public class ActivityOrder2AcceptedYandex extends ActivityBase {

    /**
     * Broadcast action used by sendOrderRemove, which sends the order id in an int extra named
     * "order_id".
     */
    public final static String ACTION_ORDER_REMOVE = "ru.renrarex.renrarexTaxi.ActivityOrder2Accepted.OrderRemove";
    private ApiRenrarex renrarex;
    private Context ctx;
    private Button buttonAccepted, buttonFail;
    private ImageButton buttonNavi;
    private ListView listInfo;
    private AdapterOrder2Info adapterInfo;
    private DbAdapterSetting pref_db;

    /**
     * The no-argument Handler binds to the looper of the thread that creates the activity, the
     * main thread, so showToast can post from worker threads.
     */
    private Handler handler = new Handler();

    /**
     * @param data_order - полное состояние заказа
     * @param data_order_rate - тариф заказа, если есть
     */
    public static void startIntent(Context ctx, JSONObject data_order, JSONObject data_order_rate) {
        Intent intent = new Intent();
        intent.setClass(ctx, ActivityOrder2AcceptedYandex.class);
        
        // JSON objects travel as strings because Intent extras cannot carry JSONObject directly; a
        // null argument leaves its extra out, and onCreate then falls back to an empty string.
        if(data_order != null) intent.putExtra("data_order", data_order.toString()); 
        if(data_order_rate != null) intent.putExtra("data_order_rate", data_order_rate.toString());               
        
        // Needed because ctx may be a non-Activity context, and the platform rejects starting an
        // activity from one without this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    private Order order = new Order();
    /**
     * Empty defaults mean order.init receives "" rather than null when an extra is missing.
     */
    private String data_order = "", data_order_rate = "";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order2_accepted);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        ctx = this;

        this.pref_db = DbAdapterSetting.getInstance(ctx);

        renrarex = new ApiRenrarex();
        renrarex.init(this);

        //Получаем заказ
        Bundle extras = getIntent().getExtras();
        // getExtras returns null when the intent has no extras, so an empty Bundle lets the
        // containsKey checks below run without a null check.
        if(extras == null) extras = new Bundle();     
        if(extras.containsKey("data_order")) data_order = extras.getString("data_order");
        if(extras.containsKey("data_order_rate")) data_order_rate = extras.getString("data_order_rate");
        
        order.init(ctx, data_order, data_order_rate);

        buttonAccepted = (Button) findViewById(R.id.buttonAccepted);
        buttonFail = (Button) findViewById(R.id.buttonFail);
        buttonNavi = (ImageButton) findViewById(R.id.imageButtonAction2);
        buttonNavi.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                //Изначально ничего не выбрано, выбираем яндекс
                int getNavigator = 10;
                // Example: a stored value equal to the third recognized string gives 30. An empty
                // or unknown value keeps the default 10.
                String buff = PreferenceManager.getDefaultSharedPreferences(ctx).getString("NavigatorAppArray","");
                if (buff.equals("Yandex")) getNavigator = 10;
                if (buff.equals("Google")) getNavigator = 20;
                if (buff.equals("Waze")) getNavigator = 30;
                
                Location geo = LocationGPS.getInstance().lastLocation;
                MapPoint from=null;
                // Если есть геолокация исходная точка - текущее положение 
                if(geo!=null){ from = new MapPoint(geo.getLatitude(), geo.getLongitude()); }
                //Начальная точка для определения маршрута 
                MapPoint p = order.route.getRoutePoint(0);
                MapTool.startNavigator(ctx, getNavigator, from, p);
            }
        });

        // The label is set in code, so it overrides any text in the layout.
        buttonAccepted.setText(R.string.confirm_order);
        buttonAccepted.setOnClickListener(buttonAcceptedClick);
        buttonFail.setOnClickListener(buttonFailClick);

        listInfo = (ListView) findViewById(R.id.listInfo);
        adapterInfo = new AdapterOrder2Info(this);
        listInfo.setAdapter(adapterInfo);
        adapterInfo.addOrder(order);

        setTitle(getString(R.string.order_number)+String.valueOf(order.id));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retValue = true;
        switch (item.getItemId()) {
        case android.R.id.home:
            finish();
            break;
        default:
            // Returning false for unhandled items leaves them to other menu handlers.
            retValue = false;
        }
        return retValue;
    }

    // Принять заказ
    View.OnClickListener buttonAcceptedClick = new View.OnClickListener() {
        public void onClick(View v) {
            // Disabled before the request so repeated taps cannot start a second one; only the
            // failure branch turns it back on.
            buttonAccepted.setEnabled(false);
            Dialogs.showProgressDialog(ctx, getString(R.string.do_buy_exchange), getString(R.string.wait));
            new Thread(new Runnable() {
                @Override
                public void run() {
                    boolean result =  false;
                    // Blocking server call, which is why it runs on this worker thread rather than
                    // in onClick.
                    result = renrarex.SetCarack(String.valueOf(order.id));

                    if(!result){
                        // Toasts cannot be shown from this worker thread, so showToast posts them
                        // to the main thread.
                        showToast(ctx.getString(R.string.error_order_deny));
                        buttonAcceptedEnabled();
                    } else {
                        showToast(ctx.getString(R.string.confirm_order_done));
                        
                        finish();
                    }
                    // Runs after both branches, so the dialog closes whether the request failed or
                    // succeeded.
                    Dialogs.dismissProgressDialog(ctx);
                }
            }).start();
        }
    };

    View.OnClickListener buttonFailClick = new View.OnClickListener() {
        public void onClick(View v) {
                finish();
        }
    };

    @Override
    protected void onPause() {
        // Keeps the progress dialog from outliving the window when the screen goes to the
        // background during a request.
        Dialogs.dismissProgressDialog(ctx);
        super.onPause();
    }

    @Override
    public void finish()
    {
        Dialogs.dismissProgressDialog(ctx);
        super.finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() 
    {
        finish();
    }

    private void buttonAcceptedEnabled()
    {
        // Views may only be changed on the UI thread; the confirm thread calls this method to
        // re-enable the button.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                buttonAccepted.setEnabled(true);
            }
        });
    }

    //Сохраняем в базу
    private void addRecordDB() 
    {
        try 
        {
            DbAdapterOrder dbHelperOrder = DbAdapterOrder.getInstance(ctx);
            // Stores the order's fields and its raw order and rate JSON. Any exception is printed
            // and swallowed, so a database failure does not stop the caller.
            dbHelperOrder.create(order.id, order.GetFilingDate(), order.route.toString(), order.approx_cost,  order.approx_distance, 0, 2, order.json_string_order, order.rate.json_string_rate);
        } catch (Exception e){e.printStackTrace();}
    }

    private void showToast(final String text)
    {
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
            }
        });
    }

    /*
    * Получаем и проверяем на корректность значения выпадающего списка с возможными значениями времени подачи
    * */
    public String[] getOrderAcceptTime() {
        //Время подачи через интерфейс
        String str = pref_db.getString("order_accept_time", "");
        // Example: "15, abc, -5,30" splits into four parts. 15 and 30 are kept, "abc" fails to
        // parse and is skipped, and -5 is dropped by the positive check, giving {"15","30"}. An
        // empty setting splits into one empty part, which fails to parse.
        String[] temp_array = str.trim().split(",");

        ArrayList<Integer> buffer = new ArrayList<Integer>();
        for (int i = 0; i < temp_array.length; i++) {
            try {
                int value = Integer.parseInt(temp_array[i].trim());
                // Zero and negative values are dropped the same way as text that does not parse.
                if (value > 0) buffer.add(value);
            } catch (NumberFormatException nfe) {
                // continue
            }
        }

        String[] accept_time_array = null;
        // Reached when the setting is empty or has no positive integer, so the list always gets
        // some choices.
        if (buffer.size() == 0) {
            //Берем по умолчанию из массива значений выпадающего списка
            accept_time_array = getResources().getStringArray(R.array.minutes);
        } else {
            accept_time_array = new String[buffer.size()];
            for (int i = 0; i < buffer.size(); i++) {
                accept_time_array[i] = String.valueOf(buffer.get(i));
            }
        }

        return accept_time_array;
    }

    public void sendOrderRemove(int order_id)
    {
        Intent intent = new Intent(ACTION_ORDER_REMOVE);
        Bundle data = new Bundle();
        data.putInt("order_id", order_id);
        intent.putExtras(data);
        // Any receiver registered for ACTION_ORDER_REMOVE gets the id.
        ctx.sendBroadcast(intent);
    }
}
