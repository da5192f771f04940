/*
 * Runs an on-screen taximeter for one trip. It starts the tariffing service with the order status
 * and rate JSON from the launch intent. It then listens for that service's timer broadcasts and
 * for GPS location broadcasts, and uses them to refresh time, distance, cost, speed and zone on a
 * two-tab screen: meter at index 0, map at index 1. While the screen is open the updates service
 * is stopped; finish() stops tariffing and restarts updates if they had been running. Completing
 * the trip stores an order record and then closes the screen, while backing out asks for
 * confirmation and closes without saving.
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
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabContentFactory;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.Calendar;

import services.ServiceOrder2;
import services.ServiceUpdates;

public class ActivityTaxometrTab extends ActivityBase
{
		
	private ApiRenrarex renrarex;
	
	/**
	 * Launches with only a rate JSON, so ServiceName and DriverId stay null and addRecordToDB
	 * skips setServiceAndDriver. REORDER_TO_FRONT brings an existing instance forward instead of
	 * stacking another one, and NEW_TASK lets a non-activity context start it.
	 */
	public static void startIntent(Context ctx, String data_rate)
	{
		Intent intent = new Intent(ctx, ActivityTaxometrTab.class);
    	intent.putExtra("data_rate", data_rate);
    	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);		
	}
	
	/**
	 * Same launch, also carrying the service name and driver id; they are attached to the saved
	 * order only when both are non-null.
	 */
	public static void startIntent(Context ctx, String data_rate, String service_name, String driver_id)
	{
		Intent intent = new Intent(ctx, ActivityTaxometrTab.class);
    	intent.putExtra("data_rate", data_rate);
    	intent.putExtra("service_name", service_name);
    	intent.putExtra("driver_id", driver_id);
    	intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}	
	

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		ctx = this;
		// requestWindowFeature must run before setContentView, which initContent calls later;
		// keeping the screen on keeps the meter visible for the whole trip.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// ДОСТУП К БД
		renrarex = new ApiRenrarex();
		// Must be initialised before showContent and runServiceOrder, which use it for formatting
		// and for checking service state.
		renrarex.init(this);
		
		// НАСТРОЙКА
		pref_db = DbAdapterSetting.getInstance(ctx);

		// ПЕРЕМЕННЫЕ
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			// status_order keeps its default STATUS_ORDER_TOOK unless an extra overrides it; an
			// empty value falls back to TOOK below.
			if (extras.containsKey("status_order"))
				status_order = extras.getString("status_order");			
			
			if (extras.containsKey("data_rate"))
				data_rate = extras.getString("data_rate");
			// Called even without a data_rate extra, with the empty default; when there are no
			// extras at all, this call is skipped.
			rate.init(ctx, data_rate);

			if (status_order.equals(""))
				status_order = Order.STATUS_ORDER_TOOK;
			

			if (extras.containsKey("service_name"))
				ServiceName = extras.getString("service_name");
			if (extras.containsKey("driver_id"))
				DriverId = extras.getString("driver_id");
		}
			
		// Order matters: views are created, then filled, then the service is started with
		// status_order and data_rate, and the receivers are registered last so no broadcast
		// arrives before the views exist.
		initContent();
		showContent();
		runServiceOrder();
		
		// Both actions go to the same receiver, which dispatches on the action string; onDestroy
		// unregisters it.
		registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceOrder2.TaskTimerTravel"));
		registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation"));
	}

	
	// -----------------------------------------------------------------
	// НАСТРОЙКИ
	// -----------------------------------------------------------------
	
	private Handler   handler = new Handler(); 	
	private TabHost   mTabHost;
	private MapBase   mMap;
	private ImageButton buttonNavi;
	private Button    buttonProstoi;
	private Button    buttonStatus;
	private Button    buttonSOS;
	private Button    buttonTaxometr;
	private ImageButton imageButtonAction;
	private LinearLayout linearLayoutRobotState;
	
	private TextView  textCost;
	private TextView  textCostUnity;
	private TextView  textDistance;
	private TextView  textRate;
	private TextView  textSpeed;
	private TextView  textTime;
	private TextView  textZoneName;
	/**
	 * Chooses which stage's time and distance are displayed, and the idle button is enabled only
	 * while it equals STATUS_ORDER_TOOK.
	 */
	private String    status_order = Order.STATUS_ORDER_TOOK;
	private String    data_rate = "";
	/**
	 * Built at field initialisation, before onCreate; its data comes later from rate.init.
	 */
	private OrderRate rate = new OrderRate(this);
	private String    ServiceName;
	private String    DriverId;
	
	/**
	 * Per-stage counters overwritten by every timer broadcast and rendered through getTimeString
	 * and getDistanceStringEx.
	 */
	private int time_Accepted = 0;
	private int time_UClienta = 0;
	private int time_ZabralClient = 0;
	private int time_Prostoi = 0;

	private float distance_Accepted = 0;
	private float distance_UClienta = 0;
	private float distance_ZabralClient = 0;
	
	/**
	 * Last location bundle received; it stays null until the first GPS broadcast, and until then
	 * the navigator button does nothing.
	 */
	private Bundle current_location = null; 
	
	private float speed_kmh = 0;
	private String zone_name = "";
	private float cost_total = 0;


	private AlertDialog alertDialog;

	private DbAdapterSetting pref_db;
	private Context ctx;
	/**
	 * Whether the updates service was running when this screen started, so returnServiceUpdate can
	 * restore it.
	 */
	private boolean wasServiceUpdate;	
	/**
	 * Set by addRecordToDB; the OK button of the completion dialog closes the screen only when it
	 * is true.
	 */
	private boolean recordSaved;
	
	// -----------------------------------------------------------------
	// НАСТРОЙКИ 
	// -----------------------------------------------------------------
	
    // СОСТОЯНИЕ
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) 
	{
	    super.onRestoreInstanceState(savedInstanceState);
	    // onRestoreInstanceState runs after onCreate, so mTabHost already exists; without a saved
	    // value the meter tab (0) is selected.
	    if (savedInstanceState != null)
	      mTabHost.setCurrentTab(savedInstanceState.getInt("current_tab", 0));
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) 
	{
		super.onSaveInstanceState(outState);
	    outState.putInt("current_tab", mTabHost.getCurrentTab());
	}

	// ВКЛАДКИ
	private void addTabView(View view, String tabName)
	{
		// The factory returns the same pre-inflated view each time, so the widgets looked up in
		// initContent are the ones shown; the tab tag and label are both tabName.
		final View newtabview = view;
	    mTabHost.addTab(mTabHost.newTabSpec(tabName)
	      .setIndicator(createTabView(mTabHost.getContext(), tabName))
	      .setContent(new TabContentFactory() 
	      {
	        @Override        
	        public View createTabContent(String tag) 
	        { 
	        	return newtabview; 
	        }
	      }));
	}
	
	private static View createTabView(final Context context, final String text) 
    {
	    View view = LayoutInflater.from(context).inflate(R.layout.tabs_bg, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabsText);
	    tv.setText(text);
	    return view;
	}	
	
	private void initContent()
	{
		setContentView(R.layout.activity_taxometr_layout);
		
		mTabHost = (TabHost) findViewById(android.R.id.tabhost);
	    // setup() is required before addTab when the TabHost is obtained through findViewById.
	    mTabHost.setup();
	    mTabHost.getTabWidget().setDividerDrawable(R.drawable.tab_divider);
	    
	    View viewTaxa = LayoutInflater.from(this).inflate(R.layout.diffadapter_order2_taxa, null);
	    View viewMap  = LayoutInflater.from(this).inflate(R.layout.diffadapter_order2_map,  null);
	    
	    // Adding order fixes the indexes: meter is 0, map is 1; locationChanged relies on the map
	    // being 1.
	    addTabView(viewTaxa, getString(R.string.order_taxa));
	    addTabView(viewMap,  getString(R.string.order_map));
	    
	    mTabHost.setCurrentTab(0);

	    // ЭЛЕМЕНТЫ УПРАВЛЕНИЯ
	    imageButtonAction = (ImageButton) findViewById(R.id.imageButtonAction);
	    buttonStatus   = (Button) findViewById(R.id.buttonStatus);
	    
	    imageButtonAction.setOnClickListener(buttonActionClick);
	    buttonStatus.setOnClickListener(buttonStatusClick);
	    
	    buttonNavi = (ImageButton) findViewById(R.id.ivButtonNavigator);
	    buttonNavi.setOnClickListener(navigatorClickListener);
	    
	    // Looked up in viewTaxa directly because these widgets live in the inflated tab content,
	    // not in the activity layout.
	    buttonProstoi  = (Button) viewTaxa.findViewById(R.id.buttonProstoi);
	    buttonProstoi .setOnClickListener(buttonProstoiClick);	    
	    
	    buttonTaxometr = (Button) viewTaxa.findViewById(R.id.buttonTaxometr);	    
	    // INVISIBLE hides the button but keeps its space in the layout.
	    buttonTaxometr.setVisibility(View.INVISIBLE);
	    
	    linearLayoutRobotState = (LinearLayout) viewTaxa.findViewById(R.id.linearLayoutRobotState);
	    // The robot-state block may be absent from the layout, hence the null check.
	    if (linearLayoutRobotState != null)
            linearLayoutRobotState.setVisibility(View.GONE);
	    
	    textTime = (TextView) viewTaxa.findViewById(R.id.textTime);
	    textCost = (TextView) viewTaxa.findViewById(R.id.textCost);
	    textCostUnity  = (TextView) viewTaxa.findViewById(R.id.textCostUnity);
	    textDistance   = (TextView) viewTaxa.findViewById(R.id.textDistance);
	    textRate       = (TextView) viewTaxa.findViewById(R.id.textRate);
	    textSpeed = (TextView) viewTaxa.findViewById(R.id.textSpeed);
	    textZoneName = (TextView) viewTaxa.findViewById(R.id.textZoneName);

	    // КАРТА	    

	    String layer_name = PreferenceManager.getDefaultSharedPreferences(ctx).getString("MultiMapLayerName", "");
	    
	    // The three osmmap_* names select MapOSM; any other name, including the empty default,
	    // selects MapYandex.
	    Drawable cursorDrawable = getResources().getDrawable(R.drawable.map_cursor);
	    
        if (layer_name.equals("osmmap_scheme1") || layer_name.equals("osmmap_scheme2") || layer_name.equals("osmmap_satelite")) {
        	mMap = new MapOSM(ctx, cursorDrawable);
        } else {
        	mMap = new MapYandex(ctx, cursorDrawable);
        }
	    
	    mMap.init((ViewGroup) viewMap.findViewById(R.id.mapcontainer));    	    	
    	
	    mMap.autozoom = true;
	    
	    // тип
        if (layer_name.equals("osmmap_scheme1"))       mMap.setLayerId(33);
        if (layer_name.equals("osmmap_scheme2"))       mMap.setLayerId(34);
        if (layer_name.equals("osmmap_satelite"))      mMap.setLayerId(35);
        if (layer_name.equals("yandex_scheme"))        mMap.setLayerId(17);
        if (layer_name.equals("yandex_narod"))         mMap.setLayerId(19);
        if (layer_name.equals("yandex_gibrid"))        mMap.setLayerId(18);        

	}
	
	// ЗАПУСК сервис ТАРИФИКАЦИИ
	private void runServiceOrder()
	{
		// запомним если запущено обновление 
		wasServiceUpdate = renrarex.isServiceUpdatesRunning();
		
		// остановим сервис обновления
	    stopService(new Intent(ctx, ServiceUpdates.class));
	    
	    // запустим сервис заказа
    	if (!renrarex.isServiceOrder2Running())
	    {
    		// Started only when not already running, so a running trip service is not restarted
    		// with this screen's status and rate; the updates service was stopped above in either
    		// case.
    		Intent intentServiceOrder2 = new Intent(ctx, ServiceOrder2.class);
	        intentServiceOrder2.putExtra("status_order", status_order);
	        intentServiceOrder2.putExtra("data_order_rate", data_rate);		    	    
		    startService(intentServiceOrder2);
	    }
	}
	
	private void showContent()
	{
		// The unit label is cleared, so the string from getCostString is the only cost text shown.
		textCostUnity.setText("");
		
		showTextRate();
		showTextCost();
		showTextButtonProstoi();
		showTextSpeed();
		showTextZoneName();
	}
	
	private void showTextCost()
	{
		float cost = cost_total;		
		textCost.setText(renrarex.getCostString(cost));
	}
	


	private void showTextRate()
	{
		// An empty rate string hides the view with GONE, so it takes no space.
		String text = rate.toString();
		
		if (text.equals(""))
			textRate.setVisibility(View.GONE);
		else
		{
			textRate.setVisibility(View.VISIBLE);
			textRate.setText(text);
		}
	}
	
	private void showTextButtonProstoi()
	{
		// Shows the label plus the formatted idle time; with the default status TOOK the button is
		// enabled.
		buttonProstoi.setText(String.format("%s (%s)", getString(R.string.order2_prostoi), renrarex.getTimeString(time_Prostoi))); 
		buttonProstoi.setEnabled(status_order.equals(Order.STATUS_ORDER_TOOK));
	}	
	
	private void showTextSpeed()
	{
		// Rounded to whole numbers, e.g. 12.6 gives "13" followed by the unit string.
		textSpeed.setText(String.format("%.0f %s", speed_kmh, ctx.getString(R.string.speed_kmh)));
	}
	
	private void showTextZoneName()
	{
		// zone_name becomes null when a timer broadcast has no "zone_name" key, and in that case
		// an empty text is shown.
		if (zone_name != null)
			textZoneName.setText(zone_name);
		else
			textZoneName.setText("");
	}	
	
	
	// ПОКЗАТЬ Toast
	private void showToast(final String text)
	{
		// Posted through the handler so the toast is shown on the main thread whichever thread
		// calls this.
		handler.post(new Runnable() 
		{
		   public void run() 
		   {
			   Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();			   
		   }
		});
	}	
	
	// ОТПРАВИТЬ ДЕЙСТВИЕ В СЕРВИС
	private void sendActionToService(String action, Bundle bundle)
	{		
		// Delivered as a broadcast to whatever receiver listens for the given action, with the
		// bundle as extras.
		Intent intent = new Intent(action);			
		intent.putExtras(bundle);
		ctx.sendBroadcast(intent);		
	}
	
	// ОПРЕДЕЛИТЬ РЕСИВЕР
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() 
	{
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action  = intent.getAction();
			Bundle data = intent.getExtras();
			
			if ("ru.renrarex.renrarexTaxi.ServiceOrder2.TaskTimerTravel".equals(action))
				actiontReceivedTaskTimerTravel(data);
			
			if ("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation".equals(action))
				locationChanged(data);
		}
	};
	
	private void actiontReceivedTaskTimerTravel(Bundle data)
	{
		// Missing keys read as zero; cost_total instead falls back to its current value, so a
		// broadcast without a cost keeps the last one shown.
		distance_Accepted   = data.getFloat("distance_Accepted");
		distance_UClienta   = data.getFloat("distance_UClienta");
		distance_ZabralClient = data.getFloat("distance_ZabralClient");

		time_Accepted   = data.getInt("time_Accepted");
		time_UClienta   = data.getInt("time_UClienta");
		time_ZabralClient = data.getInt("time_ZabralClient");
		time_Prostoi = data.getInt("time_Prostoi");
		
		zone_name = data.getString("zone_name");
		
		cost_total = data.getFloat("cost_total", cost_total);
		
		handler.post(new Runnable() 
		{
		   public void run() 
		   {   
			    int    time_value = 0;
			    float  distance_value = 0;

		   		// ACCEPTED shows the accepted pair, CAME the UClienta pair and TOOK the
		   		// ZabralClient pair; any other status shows zero time and distance.
		   		if (status_order.equals(Order.STATUS_ORDER_ACCEPTED))
				{
					time_value = time_Accepted;
					distance_value = distance_Accepted;
				} else if (status_order.equals(Order.STATUS_ORDER_CAME))
				{
					time_value = time_UClienta;
					distance_value = distance_UClienta;
				} else if (status_order.equals(Order.STATUS_ORDER_TOOK))
				{
					time_value = time_ZabralClient;
					distance_value = distance_ZabralClient;
				}
				
    		   	textTime.setText(renrarex.getTimeString(time_value));
 			    textDistance  .setText(renrarex.getDistanceStringEx(distance_value));
 			    
 			    showTextButtonProstoi();
 			    showTextCost();
 			    showTextSpeed();
 			    showTextZoneName();
			}
		});
	}	
			
	// МЕНЮ
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		// The menu key opens the actions dialog instead of a menu; returning false means no
		// options menu is shown.
		imageButtonAction.performClick();
		
		return false;
	}	
	
	// НАВИГАТОР
	View.OnClickListener navigatorClickListener = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			if (current_location != null)
			{
				// The current position becomes the destination and (0, 0) is passed as the source
				// point.
				MapPoint point_dest = new MapPoint(current_location.getDouble("lat"), current_location.getDouble("lon"));
				MapPoint point_src  = new MapPoint(0, 0);
				MapTool.startYandexNavigator(ctx, point_dest, point_src);
			}
		}
	};	
	
	public void locationChanged(Bundle data)
	{
		current_location = data;
		
		// The speed extra is multiplied by 3.6, e.g. 10 becomes 36, before being shown with the
		// km/h label.
		speed_kmh = data.getFloat("speed") * 3.6f;;
		
    	// The map moves only while its tab (index 1) is selected; positions that arrive on the
    	// meter tab are only kept in current_location.
    	if (mMap != null)
    		if (mTabHost.getCurrentTab() == 1)
    			mMap.location(data.getDouble("lat"), data.getDouble("lon"), data.getFloat("speed"));
	}	
	
	// ПЕРЕКЛЮЧЕНИЕ СТАТУСА
	View.OnClickListener buttonStatusClick = new View.OnClickListener() 
    {
		@Override
		public void onClick(View v) 
		{
			// The status button only opens the completion dialog; it does not change status_order.
			showDialogComplete();
		}
	};
	
	// ПРОСТОЙ
	View.OnClickListener buttonProstoiClick = new View.OnClickListener() 
    {	
		@Override
		public void onClick(View v) 
		{		
			// Disabled for one second after sending the idle action, so taps in that second send
			// nothing; a timer broadcast while the status is TOOK can re-enable it sooner through
			// showTextButtonProstoi.
			buttonProstoi.setEnabled(false);
			
			sendActionToService("ru.renrarex.renrarexTaxi.ActivityOrder.Prostoi", new Bundle());
			
			Thread thread = new Thread(
				new Runnable()
				{
					public void run()
					{
						// The sleep runs on a background thread, and the button is re-enabled on
						// the UI thread.
						SystemClock.sleep(1000);
						runOnUiThread(new Runnable()
						{
							@Override public void run()
							{
								buttonProstoi.setEnabled(true);
							}
						});
					}
				}
			);
			thread.start();	
		}
	};	
	
	// СОС
	View.OnClickListener buttonSOSClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v) 
		{
			ActivitySendSOS.startIntent(ctx);
		}
	};
	
	// ДЕЙСТВИЯ
	View.OnClickListener buttonActionClick = new View.OnClickListener() 
    {
		// ДЕЙСТВИЕ
		@Override
		public void onClick(View v) 
		{
			// Item indexes match the switch: 0 is cancel the trip, 1 is the rate dialog, 2 is the
			// map settings.
			String items[] = { getString(R.string.but_fail), getString(R.string.rate), getString(R.string.yandex_map_setting)};
			
			AlertDialog.Builder adb = new AlertDialog.Builder(ctx);
			adb.setTitle(getString(R.string.actions));
			adb.setOnCancelListener(new DialogInterface.OnCancelListener() 
			{
				public void onCancel(DialogInterface dialog) 
				{
					dialog.dismiss();
				}
			});
			
			adb.setItems(items, new DialogInterface.OnClickListener() 
			{
				@Override
				public void onClick(DialogInterface dialog, int item) 
				{
				    switch (item) 
				    {
				        case 0:
				        	showDialogFail();
				            break;
				        case 1:
				        	Dialogs.showDialogRate(ctx, rate);
				        	break;
				        case 2:
				        	// Matches the exact runtime class, so a subclass of either map type
				        	// would open neither dialog.
				        	if (mMap.getClass() == MapYandex.class) Dialogs.showDialogMapYandex(ctx, (MapYandex) mMap);
				        	if (mMap.getClass() == MapOSM.class)    Dialogs.showDialogMapOSM(ctx, (MapOSM)    mMap);
				        	break;
				    }
				    dialog.dismiss();
				}
			});
			
			// Kept in alertDialog so dismissDialogs can close it; touching outside the dialog does
			// not cancel it.
			alertDialog = adb.create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.show();
		}		
	};	
	
	// ЗАКРЫВАЕМ ВСЕ ОКНА
	private void dismissDialogs()
	{
		// Closes every dialog opened through Dialogs plus the last local alert; it is called from
		// onPause and finish, so no dialog outlives the window.
		Dialogs.dismissProgressDialog(ctx);
		Dialogs.dismissAlertDialog(ctx);
		Dialogs.dismissDialogRate(ctx);			
		Dialogs.dismissDialogMapYandex(ctx);
		Dialogs.dismissDialogMapOSM(ctx);
		
		if (alertDialog != null)
			alertDialog.dismiss();
	}	
	
	// ОСТАНОВКА
	@Override
	protected void onPause()
	{
		dismissDialogs();
		super.onPause();
	}
	
	// ДИАЛОГ ОТКАЗА
	private void showDialogFail()
	{
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.taxometr_ask_fail);
		
		adb.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
		    {
				// Cancelling closes the screen without saving a record; finish() still stops
				// tariffing and restores updates.
				ActivityTaxometrTab.this.finish();
				dialog.dismiss();			    
		    }
		});
		
		adb.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
		    {
				dialog.dismiss();
		    }
		});
		
		alertDialog = adb.create();
		alertDialog.show();
	}	
	
	// ДИАЛОГ УСПЕШНОЕ ЗАВЕРШЕНИЕ ЗАКАЗА
	private void showDialogComplete()
	{
		// Disabled until the dialog is shown and re-enabled in onShow, so a quick double tap
		// cannot open two dialogs.
		buttonStatus.setEnabled(false);
		
		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.order_ask_complete);
				
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.CENTER_HORIZONTAL);
		layout.setPadding(5, 0, 5, 0);
					
		float     cost = cost_total;		
		// The same string is shown and, through Float.valueOf in addRecordToDB, stored, so
		// getCostString output must parse as a float or saving fails.
		final String text_cost = renrarex.getCostString(cost);
		
		TextView text = new TextView(this);			
		text.setTextAppearance(ctx, android.R.style.TextAppearance_Large);
		text.setText(text_cost);
		text.setGravity(Gravity.CENTER);		
		text.setTypeface(null, Typeface.BOLD);
		text.setTextSize(70);			
		
		layout.addView(text);
				
		adb.setView(layout);
		adb.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
		    {
				// When saving fails, a toast appears and only the dialog closes, so the user can
				// try again from the status button.
				addRecordToDB(text_cost);
				if (!recordSaved)
				{
					dialog.dismiss();
					return;
				}
				ActivityTaxometrTab.this.finish(); 
				dialog.dismiss();			    
		    }
		});
		
		adb.setNegativeButton(R.string.label_cancel, new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
			}
		});
		
		adb.setOnCancelListener(new DialogInterface.OnCancelListener() 
		{
			@Override
			public void onCancel(DialogInterface dialog) 
			{
				dialog.dismiss();
			}
		});
		
		alertDialog = adb.create();
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.setOnShowListener(new DialogInterface.OnShowListener() 
		{
			@Override
			public void onShow(DialogInterface dialog) 
			{
				buttonStatus.setEnabled(true);
			}
		});
		alertDialog.show();
	}		
	
	private void returnServiceUpdate()
	{
		// вернем если было запущено обновление 
		if (wasServiceUpdate)
		{
			// The "switch" setting is written as "1" before the updates service is started again.
			pref_db.put("switch", "1");
			startService(new Intent(ctx, ServiceUpdates.class));
		}
	}
	
	// ЗАКРЫТЬ РАБОТУ
	@Override
	public void finish()
	{
		// Runs for both cancel and completion: dialogs first, then the tariffing service is
		// stopped, then updates are restored, then the activity closes.
		dismissDialogs();
		
    	// остановим сервис тарифицкации
		stopService(new Intent(ctx, ServiceOrder2.class));
		
		returnServiceUpdate();
		
		super.finish();		
	}
	
	// ОСВОБОДИТЬ РЕСУРСЫ
	@Override
	protected void onDestroy()
	{
		// The one receiver object was registered for two actions, and this single call unregisters
		// it for both.
		unregisterReceiver(broadcastReceiver);
		super.onDestroy();		
	}
	
	// НАЖАТИЕ BACK
	@Override
	public void onBackPressed() 
	{
		// Back never closes the screen directly; it always asks through the cancel dialog.
		showDialogFail();
	}

	// ДОБАВИТЬ ЗАПИСЬ В БД
	private void addRecordToDB(String text_cost)
	{
		try
		{
			// Reset on each attempt so the result of an earlier attempt cannot carry over.
			recordSaved = false;
			DbAdapterOrder dbHelperOrder = DbAdapterOrder.getInstance(ctx);
			
			// Service and driver are attached only when both were passed, i.e. through the
			// four-argument startIntent.
			if ((ServiceName != null & DriverId != null))
				dbHelperOrder.setServiceAndDriver(ServiceName, DriverId);			
		
			String currentDate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
			// Stores the distance and time of the TOOK stage whatever the current status, together
			// with the rate's JSON string.
			dbHelperOrder.create(0, currentDate, getString(R.string.on_taxometr), Float.valueOf(text_cost), distance_ZabralClient, time_ZabralClient, 3, null, rate.json_string_rate);
			recordSaved = true;
		} catch (Exception e)
		{
			// Any exception, such as a cost string that does not parse, is shown as a toast and
			// leaves recordSaved false.
			showToast(e.toString());
			e.printStackTrace();			
		}
	}
}
