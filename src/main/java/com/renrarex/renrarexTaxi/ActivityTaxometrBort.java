/*
 * Runs an on-board taxi meter screen that shows elapsed time, distance, cost, speed and zone for
 * the current trip, with a second tab holding a map. onCreate reads the rate and order data from
 * the intent extras (or from saved state), builds both tabs, stops ServiceUpdates while
 * remembering whether it was running, and starts ServiceOrder2 with the status and rate. One
 * receiver handles three broadcast actions: timer ticks store time, distance and cost and repaint
 * on the UI thread, GPS updates set the speed and move the map, and data messages re-initialise
 * the order. Confirming completion writes a record through DbAdapterOrder. finish then stops
 * ServiceOrder2 and restarts ServiceUpdates if it had been running.
 */
package com.renrarex.renrarexTaxi;

import Db.DbAdapterOrder;
import Db.DbAdapterSetting;

import Models.Order;
import Models.OrderRate;

import Tools.ApiRenrarex;
import Tools.Dialogs;
import Tools.MapBase;
import Tools.MapOSM;
import Tools.MapPoint;
import Tools.MapTool;
import Tools.MapYandex;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.yandex.metrica.YandexMetrica;

import java.text.DateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import services.ServiceOrder2;
import services.ServiceUpdates;

/**
 * All trip figures come from ServiceOrder2 broadcasts; this activity only stores and displays them
 * and sends the waiting-time toggle back.
 */
public class ActivityTaxometrBort extends ActivityBase {

	/**
	 * Holds the most recent dialog from the action menu, the fail prompt or the completion prompt,
	 * so dismissDialogs can close it on pause or finish.
	 */
	private AlertDialog alertDialog;
	private Context ctx;   
	private TabHost mTabHost;
	
	private TextView  textTime, textCost, textCostUnity, textDistance,
			textSpeed, textZoneName;
	private Button buttonProstoi, buttonTaxometr, buttonStatus, buttonSOS;
	private ImageButton buttonNavi;
	/**
	 * Created during field initialisation, so it is bound to the thread that builds the activity;
	 * showToast and the timer path post to it to reach the UI thread.
	 */
	private Handler handler = new Handler();
	private ApiRenrarex renrarex;
	/**
	 * These hold resource ids read from theme attributes in initContent, not colour values;
	 * showTextButtonProstoi resolves them with getColor on each paint.
	 */
	private int  colorBackground, colorBackgroundEnabled, colorText;

	// ======================================
	private String status_order = Order.STATUS_ORDER_TOOK;
	/**
	 * Set from the "data_rate" extra, and replaced by "data_order_rate" from saved state or a data
	 * broadcast; passed to rate.init, order.init and ServiceOrder2.
	 */
	private String data_rate = ""; // исходный тариф
	/**
	 * Constructed with the activity before onCreate runs; rate.init is only called when the intent
	 * carries extras, so without extras the rate keeps its constructor state.
	 */
	private OrderRate rate = new OrderRate(this);
	private Order order = new Order(); // все данные заказа

	private String data_order = "";

	/**
	 * Time and distance per trip stage are overwritten on every timer broadcast; only the pair
	 * matching status_order is shown, and the ZabralClient pair is what gets stored on completion.
	 */
	private int time_Accepted = 0;
	private int time_UClienta = 0;
	private int time_ZabralClient = 0;
	private int time_Prostoi = 0;

	private float distance_Accepted = 0;
	private float distance_UClienta = 0;
	private float distance_ZabralClient = 0;

	/**
	 * Last GPS bundle; stays null until the first location broadcast, and the navigator button
	 * does nothing while it is null.
	 */
	private Bundle current_location = null; 

	// ======================================

	// Data
	private float speed_kmh = 0;
	private String zone_name = "";
	private float cost_total = 0;

	private LinearLayout linearLayoutRobotState;
	private ImageButton imageButtonAction;
	
	private MapBase mMap; 

	private DbAdapterSetting pref_db;
	
	private boolean wasServiceUpdate; 
	private boolean recordSaved;
	/**
	 * Both stay null unless the four-argument startIntent was used; addRecordToDB attaches service
	 * and driver only when both are set.
	 */
	private String ServiceName, DriverId;
	
	/**
	 * REORDER_TO_FRONT brings an existing instance forward rather than stacking another, and
	 * NEW_TASK allows starting from a non-activity context such as a service.
	 */
	public static void startIntent(Context ctx, String data_rate){			
		Intent intent = new Intent(ctx, ActivityTaxometrBort.class);		
		intent.putExtra("data_rate",data_rate);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
	
	/**
	 * Same launch as above, but also carries the service name and driver id that addRecordToDB
	 * writes with the finished trip.
	 */
	public static void startIntent(Context ctx, String data_rate, String service, String driver){			
		Intent intent = new Intent(ctx, ActivityTaxometrBort.class);		
		intent.putExtra("data_rate",data_rate);
		intent.putExtra("service_name",service);
		intent.putExtra("driver_id",driver);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}
		
	@Override	
	protected void onCreate(Bundle savedInstanceState) {
		// Rate and order data are read before initContent and showContent because showTextRate
		// reads the rate, and before runServiceOrder because it forwards status_order and
		// data_rate.
		super.onCreate(savedInstanceState);
		ctx = this;		
		this.getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);				
		renrarex = new ApiRenrarex();		
		renrarex.init(ActivityTaxometrBort.this);
		pref_db = DbAdapterSetting.getInstance(ctx);
	    Bundle extras = this.getIntent().getExtras();		  
	    if (extras != null) {
	  		if (extras.containsKey("status_order")) status_order = extras.getString("status_order");
			if (extras.containsKey("data_rate")) data_rate = extras.getString("data_rate");			
			rate.init(ctx, data_rate);
			// An empty status from the extras falls back to the took-client status, which is also
			// the field default.
			if (status_order.equals("")) status_order = Order.STATUS_ORDER_TOOK;						
			if (extras.containsKey("service_name")) ServiceName = extras.getString("service_name");
			if (extras.containsKey("driver_id")) DriverId = extras.getString("driver_id");
			
			getDataOrder(extras);
					
	    } else {
	    	// Without extras this falls back to the saved bundle, which is null on a first launch,
	    	// so getDataOrder returns without touching the order.
	    	getDataOrder(savedInstanceState);      
	    }
		
		initContent();
		showContent();						
		
		runServiceOrder();		
		
		// Receivers are registered only after the views and map exist, since every handler writes
		// to them.
		this
				.registerReceiver(
						this.broadcastReceiver,
						new IntentFilter(
								"ru.renrarex.renrarexTaxi.ServiceOrder2.TaskTimerTravel"));
		this.registerReceiver(this.broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation"));
		// This action is accepted only from senders holding the app's C2D_MESSAGE permission.
		this.registerReceiver(this.broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceOrder2.Data"), Manifest.permission.C2D_MESSAGE, null);
		
		yaReport(savedInstanceState);
	}
	
	/**
	 * Copies only the keys present in the bundle, leaving other fields as they were, then always
	 * re-runs order.init with the current order and rate text.
	 */
	private void getDataOrder(Bundle data) {
		if(data == null) return;
		if (data.containsKey("status_order"))
			status_order = data.getString("status_order");
		if (data.containsKey("data_order"))
			data_order = data.getString("data_order");
		if (data.containsKey("data_order_rate"))
			data_rate = data.getString("data_order_rate");
		if (data.containsKey("time_Accepted"))
			time_Accepted = data.getInt("time_Accepted");
		order.init(ctx, data_order, data_rate);
	}
	
	/**
	 * status_order changes immediately, but order.init runs only when the order or rate text
	 * differs; e.g. a bundle with only "status_order" updates the status and leaves the order
	 * untouched. The new status shows up on the next timer repaint.
	 */
	private void actiontReceivedData(Bundle data) {
		String new_data_order = this.data_order;
		String new_data_order_rate = this.data_rate;
		if (data.containsKey("status_order")) {
			status_order = data.getString("status_order");
		}
		if (data.containsKey("data_order")) {
			new_data_order = data.getString("data_order");
		}
		if (data.containsKey("data_order_rate")) {
			new_data_order_rate = data.getString("data_order_rate");
		}
		if (data.containsKey("id_reason_fail")) {
			int id_reason_fail = data.getInt("id_reason_fail");
		}
		if (!new_data_order.equals(this.data_order)
				|| !new_data_order_rate.equals(this.data_rate)) {
			this.data_order = new_data_order;
			this.data_rate = new_data_order_rate;
			order.init(ctx, this.data_order, this.data_rate);
		}
	}

	// обработчик изменения координат
	public void locationChanged(Bundle location) {
		// Speed arrives in metres per second and is stored in km/h: 10 m/s × 3.6 = 36 km/h. The
		// text is repainted on the next timer broadcast; the map is moved only while tab 1, the
		// map tab, is showing.
		current_location = location;		
		// скорость
		speed_kmh = 3.6f * location.getFloat("speed");  
		
		if (mMap != null){
			if (mTabHost.getCurrentTab() == 1) {
				mMap.location(location.getDouble("lat"), location.getDouble("lon"), location.getFloat("speed"));
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu key opens the action dialog through the action button; returning false keeps
		// any options menu from appearing.
		this.imageButtonAction.performClick();
		return false;
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {		
		// Re-applies any order keys present in the bundle and restores the tab index written by
		// onSaveInstanceState, defaulting to the meter tab.
		super.onRestoreInstanceState(savedInstanceState);		
		if (savedInstanceState != null) {
			getDataOrder(savedInstanceState);
			mTabHost.setCurrentTab(savedInstanceState.getInt("current_tab", 0));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
		// Only the selected tab index is written here; trip figures come back from ServiceOrder2
		// broadcasts.
		outState.putInt("current_tab", mTabHost.getCurrentTab());
	}
	
    /**
     * The content factory returns the already-inflated view, so the references initContent looks
     * up inside viewTaxa and viewMap stay the ones on screen.
     */
    private void setupTab(final View view, String tag) {
    	View tabview = createTabView(mTabHost.getContext(), tag);
    	TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
            public View createTabContent(String tag) {
                return view;
            }
        });
        mTabHost.addTab(setContent);
    }
 
    /**
     * Each tab indicator is a fresh tabs_bg layout whose label is the tab text.
     */
    private static View createTabView(final Context context, final String text) {
        View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
        final TextView tv = (TextView) view.findViewById(R.id.tabsText);
        tv.setText(text);
        return view;
    }
	
	/**
	 * Tab order matters: the meter view is added first (index 0) and the map second (index 1),
	 * which locationChanged relies on.
	 */
	private void initContent() {		
			
		setContentView(R.layout.activity_taxometr_layout); 
		
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();

        View viewTaxa = LayoutInflater.from(this).inflate(R.layout.taxometr_layout_bort, null);
       	View viewMap = LayoutInflater.from(this).inflate(R.layout.diffadapter_order2_map, null);
      
        this.setupTab(viewTaxa, getString(R.string.order_taxa));
        this.setupTab(viewMap, getString(R.string.order_map));
       
        mTabHost.setCurrentTab(0); 
        		
		imageButtonAction = (ImageButton) findViewById(R.id.imageButtonAction);
		buttonStatus = (Button) findViewById(R.id.buttonStatus);
		imageButtonAction.setOnClickListener(buttonActionClick);
		buttonStatus.setOnClickListener(buttonStatusClick);
		
		buttonNavi = (ImageButton) findViewById(R.id.ivButtonNavigator); 
		buttonNavi.setOnClickListener(navigatorClickListener);
		
		buttonProstoi = (Button) viewTaxa.findViewById(R.id.buttonProstoi);
		buttonProstoi.setOnClickListener(buttonProstoiClick);
		buttonTaxometr = (Button) viewTaxa.findViewById(R.id.buttonTaxometr);
		// The meter button stays hidden on this screen; only the waiting button and status button
		// act.
		buttonTaxometr.setVisibility(View.INVISIBLE);
		textTime = (TextView) viewTaxa.findViewById(R.id.textTime);
		textCost = (TextView) viewTaxa.findViewById(R.id.textCost);
		textCostUnity = (TextView) viewTaxa.findViewById(R.id.textCostUnity);
		textDistance = (TextView) viewTaxa.findViewById(R.id.textDistance);
		textRate = (TextView) viewTaxa.findViewById(R.id.textRate);
		textSpeed = (TextView) viewTaxa.findViewById(R.id.textSpeed);
		textZoneName = (TextView) viewTaxa.findViewById(R.id.textZoneName);
		
		// The three OSM layer names select MapOSM; any other value, including the empty default,
		// selects MapYandex. Names not matched below leave the map's own default layer.
		String layer_name = PreferenceManager.getDefaultSharedPreferences(ctx).getString("MultiMapLayerName", "");
		Drawable cursorDrawable = getResources().getDrawable( R.drawable.map_cursor );		
		if (layer_name.equals("osmmap_scheme1") || layer_name.equals("osmmap_scheme2") || layer_name.equals("osmmap_satelite")){			
			mMap = new MapOSM(ctx, cursorDrawable);
		}
		else {
			mMap = new MapYandex(ctx, cursorDrawable);
		}					
		mMap.init((ViewGroup) viewMap.findViewById(R.id.mapcontainer));		
		mMap.autozoom = true; 
		if (layer_name.equals("osmmap_scheme1")) mMap.setLayerId(33);
		if (layer_name.equals("osmmap_scheme2")) mMap.setLayerId(34);
		if (layer_name.equals("osmmap_satelite")) mMap.setLayerId(35);
		if (layer_name.equals("yandex_scheme")) mMap.setLayerId(17);
		if (layer_name.equals("yandex_narod")) mMap.setLayerId(19);
		if (layer_name.equals("yandex_gibrid")) mMap.setLayerId(18);
		// загрузка цветов
		TypedArray ta = ctx.obtainStyledAttributes(new int[]{
				R.attr.waiting_button_background,
				R.attr.waiting_button_enabled_background,
				R.attr.waiting_button_text_color
				 });		
		// A missing theme attribute yields 0, which getColor would then be asked to resolve.
		colorBackground = ta.getResourceId(0, 0);
		colorBackgroundEnabled = ta.getResourceId(1, 0);
		colorText = ta.getResourceId(2, 0);		
		// TypedArray must be recycled after reading so the framework can reuse it.
		ta.recycle();		
	}

	private void runServiceOrder(){	
		// остановим сервис обновлений (запомнив, был ли он запущен)
		// и запустим сервис заказа, если он ещё не работает
		wasServiceUpdate = renrarex.isServiceUpdatesRunning();
		ctx.stopService(new Intent(ctx, ServiceUpdates.class));		
		// If ServiceOrder2 is already running, for example after the activity was recreated, it is
		// left alone and keeps its own trip state; the extras only reach a fresh start.
		if(!renrarex.isServiceOrder2Running()){			
			Intent intentServiceOrder2 = new Intent(ctx, ServiceOrder2.class);
			intentServiceOrder2.putExtra("status_order", status_order);
			intentServiceOrder2.putExtra("data_order_rate", data_rate); // тариф
			ctx.startService(intentServiceOrder2);			
		}		
	}
	
	private void showContent() {
		// Paints the initial values; time and distance keep their layout text until the first
		// timer broadcast.
		textCostUnity.setText("");		
		showTextRate();
		showTextCost();						
		showTextButtonProstoi();	
		showTextSpeed();
		showTextZoneName();
	}

	private void showTextCost() {
		float cost = cost_total;		
		
		textCost.setText(renrarex.getCostString(cost));
		
	}

	private TextView textRate;
	
	
	
	private void showTextRate() {
		String text = rate.toString();
		// An empty rate description hides the rate row entirely instead of leaving a blank line.
		if (text.equals("")) textRate.setVisibility(View.GONE);
		else {
			textRate.setVisibility(View.VISIBLE);
			textRate.setText(text);
		}		
	}

	/**
	 * -1 marks "not painted yet", so the first paint always uses the normal background.
	 */
	private long lastProstoiTime = -1;

	private void showTextButtonProstoi() {
		// Highlights the button while the waiting time is changing between paints: values 0 then 5
		// give the enabled colour on the second paint, and a following 5 returns it to normal.
		if ((lastProstoiTime != time_Prostoi) && (lastProstoiTime != -1) ){
			 buttonProstoi.setBackgroundColor(ctx.getResources().getColor(colorBackgroundEnabled)); 					
		}
		else {
			buttonProstoi
					.setBackgroundColor(ctx.getResources().getColor(colorBackground));			
		}
		buttonProstoi
		.setTextColor(ctx.getResources().getColor(colorText));
		lastProstoiTime = time_Prostoi;
		
		buttonProstoi.setText(String.format("%s (%s)",
				getString(R.string.order2_prostoi),
				renrarex.getTimeString(time_Prostoi)));
		// Waiting can only be toggled in the took-client status; every repaint re-applies this,
		// overriding the click handler's temporary disable.
		buttonProstoi.setEnabled(status_order.equals(Order.STATUS_ORDER_TOOK));
	}

	private void showTextSpeed() {
		// %.0f rounds to whole km/h, e.g. 35.6 shows as "36".
		textSpeed.setText(String.format("%.0f %s", speed_kmh,
				ctx.getString(R.string.speed_kmh)));
	}

	private void showTextZoneName() {
		// zone_name comes from the timer broadcast and is null when the key is absent.
		if (zone_name != null)
			textZoneName.setText(zone_name);
		else
			textZoneName.setText("");
	}

	private void showToast(final String text) {
		// Posting through the handler lets this be called from any thread, including the catch in
		// addRecordToDB.
		handler.post(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	// послать данные в сервис
	private void sendActionToService(String action, Bundle data) {
		// The action string becomes the broadcast action and all entries of data are copied as
		// extras, so ServiceOrder2 receives them by action name.
		Intent intent = new Intent(action);
		intent.putExtras(data);
		ctx.sendBroadcast(intent);
	}
	
	private void actiontReceivedTaskTimerTravel(Bundle data){		
		// Missing keys read as 0 or null, except cost_total, which keeps its previous value when
		// absent.
		distance_Accepted = data.getFloat("distance_Accepted");
		distance_UClienta = data.getFloat("distance_UClienta");
		distance_ZabralClient = data.getFloat("distance_ZabralClient");
		time_Accepted = data.getInt("time_Accepted");
		time_UClienta = data.getInt("time_UClienta");
		time_ZabralClient = data.getInt("time_ZabralClient");
		// The waiting time is read from "time_ProstoiTook", which drives the waiting button label.
		time_Prostoi = data.getInt("time_ProstoiTook");
		zone_name = data.getString("zone_name");
			
			cost_total = data.getFloat("cost_total",cost_total);
		
			
		// Shows the pair for the current stage: accepted uses the Accepted pair, came uses
		// UClienta, took uses ZabralClient; any other status shows zero time and distance.
		handler.post(new Runnable() {
			public void run() {
				int time_value = 0;
				float distance_value = 0;
				if (status_order.equals(Order.STATUS_ORDER_ACCEPTED)) {
					time_value = time_Accepted;
					distance_value = distance_Accepted;
				} else if (status_order.equals(Order.STATUS_ORDER_CAME)) {
					time_value = time_UClienta;
					distance_value = distance_UClienta;
				} else if (status_order.equals(Order.STATUS_ORDER_TOOK)) {
					time_value = time_ZabralClient;
					distance_value = distance_ZabralClient;
				}
				textTime.setText(renrarex.getTimeString(time_value));
				textDistance.setText(renrarex.getDistanceStringEx(distance_value));
				showTextButtonProstoi();
				showTextCost();
				showTextSpeed();
				showTextZoneName();
			}
		});
	}
	
	/**
	 * Closes every dialog the Dialogs helper may have opened plus this activity's own, so none
	 * outlives the window on pause or finish.
	 */
	private void dismissDialogs(){
		Dialogs.dismissProgressDialog(ctx);
		Dialogs.dismissAlertDialog(ctx);
		Dialogs.dismissDialogRate(ctx);	
		Dialogs.dismissDialogMapYandex(ctx);
		Dialogs.dismissDialogMapOSM(ctx);
		if (alertDialog != null){
			alertDialog.dismiss();
		}
	}
	
	@Override
	protected void onPause() {
		// Dialogs are closed before the window is paused so none is left attached to it.
		dismissDialogs();
		super.onPause();
	}
	
	
	
	/**
	 * Each action is checked separately and dispatched to its own handler on the thread that
	 * delivers the broadcast.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle data = intent.getExtras();
			if ("ru.renrarex.renrarexTaxi.ServiceOrder2.TaskTimerTravel"
					.equals(action)) {
				ActivityTaxometrBort.this.actiontReceivedTaskTimerTravel(data);
			}
			if ("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation"
					.equals(action)) {
				ActivityTaxometrBort.this.locationChanged(data);
			}
			if ("ru.renrarex.renrarexTaxi.ServiceOrder2.Data".equals(action)) {
				ActivityTaxometrBort.this.actiontReceivedData(data);
			}						
		}
	};

	
	View.OnClickListener navigatorClickListener  = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Starts the Yandex navigator from the last known position; without a location fix the
			// click is ignored.
			if(current_location != null){
				MapPoint from = new MapPoint(current_location.getDouble("lat"),current_location.getDouble("lon"));	
				MapPoint p = new MapPoint(0.0, 0.0);											
				MapTool.startYandexNavigator(ctx, from, p);	
			}	
		}

	};
	
	View.OnClickListener buttonStatusClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {			
			showDialogComplete();
		}
	};
		
	/**
	 * Sends the waiting-time toggle to ServiceOrder2 and disables the button for one second so a
	 * quick double tap does not toggle twice; re-enabling goes through runOnUiThread because the
	 * sleep runs on a worker thread.
	 */
	View.OnClickListener buttonProstoiClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Переключить прорстой
			buttonProstoi.setEnabled(false);
			sendActionToService("ru.renrarex.renrarexTaxi.ActivityOrder.Prostoi", new Bundle());
			
			new Thread(new Runnable() {				
				@Override
				public void run() {					
					SystemClock.sleep(1000);
					ActivityTaxometrBort.this.runOnUiThread(new Runnable() {						
						@Override
						public void run() {
							buttonProstoi.setEnabled(true);							
						}
					});									
				}
			}).start();					
		}                         
	}; 
	
	View.OnClickListener buttonActionClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			
			// Item positions map to the switch below: 0 refuses the trip, 1 shows the rate, 2
			// opens map settings.
			final String[] items = new String[] { getString(R.string.but_fail), getString(R.string.rate),
					getString(R.string.yandex_map_setting) };
			
   			
			AlertDialog.Builder qb = new AlertDialog.Builder(
					ctx);
			qb.setTitle(getString(R.string.actions));
			qb.setOnCancelListener(new DialogInterface.OnCancelListener() {				
				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			 
			qb.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int item) {
					switch (item) {
					case 0: // Отказаться
						showDialogFail();
						break;
					case 1: // тариф
						Dialogs.showDialogRate(ctx, rate);
						break;
					case 2: // настройки карты
						// The settings dialog is chosen by the exact runtime class of mMap,
						// matching the choice made in initContent.
						if (mMap.getClass() == MapYandex.class) {
							Dialogs.showDialogMapYandex(ctx, (MapYandex)mMap); 
						}
						if (mMap.getClass() == MapOSM.class) {
							Dialogs.showDialogMapOSM(ctx, (MapOSM)mMap); 
						}
						break;
					}
					dialog.dismiss();
				}
			});
			alertDialog = qb.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}
	};
	   
	   
	/**
	 * Confirming calls finish, which stops ServiceOrder2 and restores ServiceUpdates without
	 * writing any trip record. The back button also routes here.
	 */
	private void showDialogFail() {
		 AlertDialog.Builder builder = new AlertDialog.Builder(this);
		 builder.setTitle(R.string.taxometr_ask_fail);
		 builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	finish();
	        	dialog.dismiss();	        	
	        }
	    });
	    builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int which) {
	        	dialog.dismiss();	        	
	        }
	    });
	    alertDialog= builder.create();
	    alertDialog.show();
	}


	/**
	 * The status button is disabled until the dialog is on screen, so repeated taps cannot stack
	 * several completion dialogs.
	 */
	private void showDialogComplete() {
		
		buttonStatus.setEnabled(false);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.order_ask_complete);

		// linear layout для встраивания итоговой стоимости в диалог
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(5, 0, 5, 0);

		float cost = cost_total;
		
		// The cost text is captured once when the dialog opens; later timer ticks do not change
		// what gets saved.
		final String text_cost = renrarex.getCostString(cost);
		TextView text = new TextView(this);
		text.setTextAppearance(ctx, android.R.style.TextAppearance_Large);
		text.setText(text_cost);
		text.setGravity(Gravity.CENTER);
		text.setTypeface(null, Typeface.BOLD);
		text.setTextSize(70);
		layout.addView(text);
		builder.setView(layout);

		builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// addRecordToDB parses this text with Float.valueOf; if parsing or the insert
				// throws, a toast shows the error, recordSaved stays false, and the dialog closes
				// while the trip keeps running.
				addRecordToDB(text_cost);	
				if (!recordSaved) {
					dialog.dismiss();
					return;
				}
				finish();
				dialog.dismiss();
			}
		});
		
		builder.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		alertDialog = builder.create();	
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {			
			@Override
			public void onShow(DialogInterface dialog) {
				buttonStatus.setEnabled(true);				
			}
		});
		alertDialog.show();
	}

	/**
	 * Restarts ServiceUpdates only if it was running when this screen opened, first writing
	 * "switch" = "1" to the settings store.
	 */
	private void returnServiceUpdate(){
		if (wasServiceUpdate) {								
			pref_db.put("switch", "1");
			startService(new Intent(ctx, ServiceUpdates.class));	
		}
	}
	
	@Override
	public void finish() {
		// Order: close dialogs, stop ServiceOrder2, restore ServiceUpdates, then finish. Both the
		// fail and completion paths end here.
		dismissDialogs();		
		stopService(new Intent(ctx, ServiceOrder2.class));
		returnServiceUpdate();
		super.finish();
	}
	
	@Override
	protected void onDestroy() {
		// Matches the three registrations in onCreate with the single shared receiver.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		// Back asks for confirmation instead of closing, since leaving ends the trip without
		// saving.
		showDialogFail();
	}
		
	
	private void addRecordToDB(String cost) {
		try {
			// Reset first so that any exception below leaves it false and the completion dialog
			// keeps the activity open.
			recordSaved = false;
			DbAdapterOrder dbHelperOrder = DbAdapterOrder.getInstance(ctx);
			boolean addFullInfo = ServiceName!=null & DriverId!=null;  
			if (addFullInfo) dbHelperOrder.setServiceAndDriver(ServiceName, DriverId);
			String currentDate = DateFormat.getDateTimeInstance().format(
					Calendar.getInstance().getTime());
			// The record stores the took-client stage's distance and time, the parsed cost and the
			// rate's JSON text, with the current local date-time as its date.
			dbHelperOrder.create(0, currentDate, getString(R.string.on_taxometr),
					Float.valueOf(cost),
					distance_ZabralClient, time_ZabralClient,
					3, null, rate.json_string_rate);
			recordSaved = true;
		} catch (Exception e) {
			showToast(e.toString());
			e.printStackTrace();
		}
	}
	
	private void startOrderBortDialog(){
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
		alertDialog.setTitle(ctx.getString(R.string.rates_bort_dialog_title));
		alertDialog.setPositiveButton(ctx.getString(R.string.label_ok),
				new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
		alertDialog.setNegativeButton(ctx.getString(R.string.label_cancel),
				new DialogInterface.OnClickListener() {			
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();			
					}
				});
		alertDialog.create().show();	
	}
	
	private void yaReport(Bundle savedInstanceState){
        // Reports the launch event only on a fresh start, so recreation with a saved state is not
        // counted again; a JSON error is only printed.
        if (savedInstanceState == null){        	
            try {            	
            	YandexMetrica.reportEvent("ДЕЙСТВИЕ", new JSONObject()
            			.put("ЗАПУСК ТАРИФА (ОФФЛАЙН)", "")
                        .toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }            	
        }		
	}
	
}
