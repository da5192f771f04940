/*
 * Runs the taximeter for one taxi order as a foreground Android service. A single-thread scheduled
 * task ticks about once per second. Each tick adds the elapsed time to the counters of the current
 * order status, recomputes the cost through Travel, broadcasts the figures to the order screen,
 * refreshes the floating widget and, every TIMER_FOR_UPDATE ms, posts the counters to the server
 * from a background thread. Location broadcasts go to onLocationChanged, which adds distance,
 * looks up the current zone on its own thread, drives automatic waiting and buffers GPS points for
 * the next refresh. Ticks do nothing until onStartCommand has parsed the order, tariffs and saved
 * details. State such as status_order, the waiting flags and calcResult is shared by the timer
 * thread, the main-thread receiver and the refresh and zone threads.
 */
package services;

import Db.DbAdapterSetting;

import Models.Order;
import Models.OrderRate2;
import Models.OrderRate2ArrayZone;
import Models.Parking;

import Tools.AlertMockPosition;
import Tools.AlertProblemOfGps;
import Tools.AlertProblemOfInternet;
import Tools.ApiRenrarex;
import Tools.ErrorReporting;
import Tools.Geometry;
import Tools.LifePay;
import Tools.LocationGPS;
import Tools.NotificationRenrarex;
import Tools.Prop;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.renrarex.renrarexTaxi.ActivityOrder;
import com.renrarex.renrarexTaxi.ActivityStart;
import com.renrarex.renrarexTaxi.R;
import com.renrarex.renrarexTaxi.WidgetOrder;

import java.text.NumberFormat;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import travel.Travel;
import travel.TravelCalcResult;
import travel.TravelDetails;
import travel.TravelDistance;

public class ServiceOrder2 extends ServiceBase{
	/**
	 * Actions this service broadcasts or listens for. sendActionToOrder limits every outgoing
	 * broadcast to this app's package. ACTION_DATA carries bundleDataToOrder and
	 * ACTION_TASKTIMER_TRAVEL carries the per-tick figures.
	 */
	static public final String ACTION_DATA = "ru.renrarex.renrarexTaxi.ServiceOrder2.Data";
	static public final String ACTION_TASKTIMER_TRAVEL = "ru.renrarex.renrarexTaxi.ServiceOrder2.TaskTimerTravel";
	static public final String ACTION_PAUSE_ORDER = "ru.renrarex.renrarexTaxi.ServiceOrder2.PauseOrder";
	static public final String ACTION_RESUME_ORDER = "ru.renrarex.renrarexTaxi.ServiceOrder2.ResumeOrder";
	static public final String ACTION_DENY = "ru.renrarex.renrarexTaxi.ServiceOrder2.Deny";
	static public final String ACTION_AUTH_ERROR = "ru.renrarex.renrarexTaxi.ServiceOrder2.AuthError";
	static public final String ACTION_FINDZONE = "ru.renrarex.renrarexTaxi.ServiceOrder2.FindZone";
	static public final String ACTION_OPEN_ACTIVITY = "ru.renrarex.renrarexTaxi.ServiceOrder2.OpenActivity";
	
	static public final String ACTION_SERVICE_REVIVE = "ACTION_SERVICE_REVIVE"; 

	/**
	 * Holds the elapsedRealtime of the last finished refresh request, whether or not it got a
	 * response. Because it starts at 0, the first tick with an order id above zero refreshes at
	 * once.
	 */
	private long LAST_TIME_UPDATE = 0;
	/**
	 * Holds the elapsedRealtime of the last refresh that returned code 1. It is the baseline for
	 * the filing delta in isWaitingAllowedByFilingTime and stays 0 until such a response arrives.
	 */
	private long ORDER_REFRESH_SUCCESS_REALTIME = 0;
	/**
	 * TIMER_FOR_UPDATE is the minimum gap in ms between refresh requests. It is static and
	 * mutable, and RefreshOrder overwrites it with the timeout the server sends.
	 */
	public static Integer TICK_MSECOND = 1000;
	public static Integer TIMER_FOR_UPDATE = 10000;

	private Context ctx = this;
	/**
	 * The Handler is bound to the thread that builds the service. renderWidget posts widget
	 * updates through it so that they run there and not on the timer thread.
	 */
	private Handler handle = new Handler();
	/**
	 * An id of 0 on this order makes getCalc use the preliminary tariff built from order.rate.
	 */
	private Order order = new Order();
	private WidgetOrder widget;

	private ApiRenrarex renrarex;
	private LocationGPS location_gps;

	private NotificationRenrarex notification_renrarex;
	private PowerManager.WakeLock wl;
	private WifiManager.WifiLock wifiLock;

	// DB
	private DbAdapterSetting pref_db;
	private SharedPreferences pref_personal;

	/**
	 * With a single thread, ticks never overlap, so per-tick state such as lastClockMs is touched
	 * by only one tick at a time.
	 */
	private ScheduledExecutorService timerDistance = Executors.newSingleThreadScheduledExecutor();
	private Intent intent_start;

	// Variables
	private String status_order = "", data_order = "", data_order_rate = "", modified;
	private int time_to_address;
	/**
	 * distance_to_address and time_to_address change only while the status is accepted, and they
	 * feed the broadcast and the widget.
	 */
	private float distance_to_address = 0;
	/**
	 * Buffer of [date, geo] pairs that holds at most count_gps_store entries. geo_array_string is
	 * its serialized form, sent with each refresh.
	 */
	private JSONArray geo_array = new JSONArray();
	private String geo_array_string = "";
	/**
	 * Last fix taken while the taximeter was counting. Distance increments are measured from it,
	 * and it answers SOS location requests.
	 */
	private Bundle lastLocationInActive = null;
	private NumberFormat formatter;
	private int count_gps_store = 1;

	/**
	 * taximeter_prostoi is the user preference for automatic waiting. flag_prostoi means downtime
	 * is accumulating. in_process and flag_finding_zone keep refresh requests and zone searches
	 * from overlapping. pause_taxometr is set and cleared by the completion screen.
	 */
	private boolean taximeter_prostoi, flag_prostoi = false, in_process = false, pause_taxometr = false,
			flag_finding_zone = false;
	private Prop<Boolean> use_taxometr = new Prop<Boolean>(true);
	private int id_reason_fail = 0;
	/**
	 * Set once in onCreate; the time-to-filing estimate counts from this moment.
	 */
	private long date_accepted = 0;
	private int driver_said_need_minute = 0;
	/**
	 * A zone_start of 0 means the start zone is not known yet, and the first zone found then
	 * becomes the start zone.
	 */
	private long zone_start = 0;
	private long zone_now = 0;
	private String zone_name = "";
	private Parking zones;
	/**
	 * Cost result of the latest tick. Refresh, widget and data bundles read it, so before the
	 * first tick they see default values.
	 */
	private TravelCalcResult calcResult = new TravelCalcResult();
	/**
	 * rateStart is the start-zone tariff used for cost and free waiting. rateNow is the
	 * current-zone tariff that supplies the waiting speed limit and per-minute costs. arrayZone
	 * holds all zone tariffs, and a non-empty transfers list means transfer mode.
	 */
	private OrderRate2 rateStart = new OrderRate2(this);
	private OrderRate2 rateNow = new OrderRate2(this);
	private OrderRate2ArrayZone arrayZone =  new OrderRate2ArrayZone(this); 
	/**
	 * Becomes "1" after a payment request broadcast and is sent with each refresh.
	 * checkPaymentChecked clears it once the server reports a payment.
	 */
	private String payment = "";
	private String code_taxi = "";

	public final int ID_NOTIFICATION = 3;

	/**
	 * Took means the client is on board, so any pending auto-wait timer is cancelled and waiting
	 * stops. Came means waiting at pickup, so downtime starts to accumulate. Any other status
	 * leaves the flag unchanged.
	 */
	private void setWaitingFlagByStatus() {
		if (status_order.equals(Order.STATUS_ORDER_TOOK)) {
			disableSetAutoWaitTimer();
			flag_prostoi = false;
		} else if (status_order.equals(Order.STATUS_ORDER_CAME))
			flag_prostoi = true;
	}

	/**
	 * Runs on the main thread for every registered action. It is synchronized with onStartCommand,
	 * RefreshOrder and findZoneSyncOperations on the service instance. The pause, resume and
	 * payment checks sit outside the main else-if chain, so they are evaluated for every action.
	 */
	private synchronized void handleBroadcastReceive(Intent intent) {
		String action = intent.getAction();
		Bundle data = intent.getExtras();
		if ("ru.renrarex.renrarexTaxi.ActivityOrder2Completed.PauseTimer".equals(action)) {
			pause_taxometr = true;
		} else if ("ru.renrarex.renrarexTaxi.ActivityOrder2Completed.ResumeTimer".equals(action)) {
			pause_taxometr = false;
		}
		
		if ("ru.renrarex.renrarexTaxi.ActivityOrder2Completed.Request_payment".equals(action)) {
			payment = "1";
		}
		
		if ("ru.renrarex.renrarexTaxi.ActivityOrder.ChangeStatus".equals(action)) {
			// A status change from the screen takes effect at once. The notification is updated
			// before the waiting flag is set from the new status.
			status_order = data.getString("status_order");
			notifForStatus();
			setWaitingFlagByStatus();
		} else if ("ru.renrarex.renrarexTaxi.ActivityOrder.RequestData".equals(action)) {
			sendActionToOrder(ACTION_DATA, bundleDataToOrder());
		} else if ("ru.renrarex.renrarexTaxi.ActivityOrder.Prostoi".equals(action)) {
			// Waiting can be toggled by hand only in came or took. Switching it off also cancels a
			// pending auto-wait timer, which would otherwise switch it back on.
			if (status_order.equals(Order.STATUS_ORDER_TOOK) || status_order.equals(Order.STATUS_ORDER_CAME)) {
				flag_prostoi = !flag_prostoi ? true : false;
				if (!flag_prostoi) {
					disableSetAutoWaitTimer();
				}
			}
		} else if ("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation".equals(action)) {
			onLocationChanged(data);
		} else if ("ru.renrarex.renrarexTaxi.ActivitySendSOS.RequestLocation".equals(action)) {
			// This service also listens for the action it re-sends here, so the stored bundle
			// comes back through onLocationChanged as well.
			if (lastLocationInActive != null)
				sendActionToOrder("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation", lastLocationInActive);
		} else if ("ru.renrarex.renrarexTaxi.ActivityOrder.UseTaxometr".equals(action)) {
			// Setting the value fires the listener added in onCreate, which persists the new
			// taximeter state.
			use_taxometr.set(!use_taxometr.get());
		} else if (ACTION_PAUSE_ORDER.equals(action)) {
			if (order != null && order.type_exchange != null) {
				// The widget is shown on pause only when the order's exchange type is known and
				// differs from the one excluded here.
				if (!order.type_exchange.equals("yandex") && widget!=null) {
					widget.show();
				}
			}
		} else if (ACTION_RESUME_ORDER.equals(action)) {
			widget.dismiss();
		} else if (ACTION_OPEN_ACTIVITY.equals(action)) {
			// Reopens the order screen with the current order strings and the accept runtime in
			// whole seconds.
			ActivityOrder.startIntent(ctx, status_order, data_order, data_order_rate,
					(int) getCalc().counters.acceptRuntimeSec, 2);
		} else if ("com.renrarexTaxi.newOrderOptions".equals(action)) {
			order.option_for_order = data.getString("order_options");
		}
	}
	

    
	public ServiceOrder2() { }

	/**
	 * Chooses the tariff and zone set: an active order (non-zero id) uses rateStart and arrayZone,
	 * and otherwise a one-zone set is built from order.rate. Taximeter calculation is on only when
	 * order.rate.calc_type is 0; a null rate counts as -1 and so turns it off. Every call stores
	 * the new total through saveLastTotalCost, which happens once per tick.
	 */
	private TravelCalcResult getCalc() {
		OrderRate2 rateDeliveryToUse;
		OrderRate2ArrayZone arrZonesToUse;
		
		if (order.id != 0) {
			// заказ в работе - берем тариф rateStart и зоны arrayZone
			rateDeliveryToUse = rateStart;
			arrZonesToUse = arrayZone;
		} else {
			// предварительный расчет - берем тариф и зоны из order.rate
			rateDeliveryToUse = new OrderRate2(this).setFromRate1(order.rate);
			arrZonesToUse = getZonesRatesArrayForOfflineTaximeter();
		}
		boolean isEnabledTaximeterCalc =  (order.rate == null ? -1 : order.rate.calc_type) == 0 ;
		
		TravelCalcResult calc = travel.calc(order, rateDeliveryToUse, isEnabledTaximeterCalc ,arrZonesToUse);
		travel.saveLastTotalCost(calc.cost.Total);
		return calc;
	}

	/**
	 * Wraps order.rate as the only entry of a "zones" array, with its zone set to "0". If building
	 * it throws, the error is reported and the zone array is built from the empty rates object.
	 */
	private OrderRate2ArrayZone getZonesRatesArrayForOfflineTaximeter() {
		JSONObject rates = new JSONObject();
		try {
			OrderRate2 orderRate = new OrderRate2(ctx);
			orderRate.setFromRate1(order.rate);
			orderRate.zone = "0";
			
			rates.put("zones", new JSONArray().put(orderRate.toJSONObject()));
		} catch(Exception e) {
          new ErrorReporting(ctx).sendToRenrarex("Zones Rates for offline Taximeter",e);
          e.printStackTrace();			
		}
		return new OrderRate2ArrayZone(ctx,rates);
	}

	/**
	 * Sets up the service in this order: API, formatter, GPS, widget, settings, listener, wake and
	 * Wi-Fi locks, receivers, the tick timer and the foreground notification. Both locks are held
	 * for the whole life of the service and are released in onDestroy.
	 */
	@Override
	public void onCreate() {
		renrarex = new ApiRenrarex();
		renrarex.init(this);
		date_accepted = System.currentTimeMillis();

		// Keeps at most 5 fraction digits. onLocationChanged replaces any locale comma with a dot.
		formatter = NumberFormat.getInstance();
		formatter.setMaximumFractionDigits(5);
		location_gps = LocationGPS.getInstance();

		location_gps.GEO_TIMER = 5000;
		
		// Вычисляем расстояние между текущей точкой и предыдущей
		location_gps.setCalcDistanceDiff(true);
		location_gps.enableLocationListening();
		widget = new WidgetOrder(ctx);
		notification_renrarex = NotificationRenrarex.getInstance(ctx);

		pref_db = DbAdapterSetting.getInstance(ctx);
		pref_personal = PreferenceManager.getDefaultSharedPreferences(ctx);
		taximeter_prostoi = pref_personal.getBoolean("taximeter_prostoi", true);
		code_taxi = pref_db._getString("code", "");

		// The stored value must be an integer string; anything else throws NumberFormatException
		// here and onCreate fails.
		count_gps_store = Integer.valueOf(pref_db._getString("store_gps", "1"));
		zones = new Parking(pref_db._getString("zone_array", "[]"));
		
		// travel stays null until onStartCommand, and its details are set only after that, so
		// toggles made earlier are not persisted.
		use_taxometr.addOnSetListener(new Runnable(){
			@Override
			public void run() {
				if (travel !=null && travel.isDetailsSet()) {
					// при переключении сохраняем состояние счетчика
					travel.saveLastTaximeterEnabled(use_taxometr.get());
				}
			}
		});

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// A dim-screen lock that also wakes the device. It is held without a timeout until
		// onDestroy.
		wl = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "renrarex_order");
		wl.acquire();
		
		WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "MyWifiLock");
		wifiLock.acquire();

		// Every action uses the same receiver, so all of them arrive in handleBroadcastReceive.
		registerAppReceiver(new IntentFilter("ru.renrarex.renrarexTaxi.ActivityOrder.ChangeStatus"));
		registerAppReceiver(new IntentFilter("ru.renrarex.renrarexTaxi.ActivityOrder.RequestData"));
		registerAppReceiver(new IntentFilter("ru.renrarex.renrarexTaxi.ActivityOrder.Prostoi"));
		registerAppReceiver(new IntentFilter("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation"));
		registerAppReceiver(new IntentFilter("ru.renrarex.renrarexTaxi.ActivityOrder.UseTaxometr"));
		registerAppReceiver(new IntentFilter(ACTION_PAUSE_ORDER));
		registerAppReceiver(new IntentFilter(ACTION_RESUME_ORDER));
		registerAppReceiver(new IntentFilter(ACTION_OPEN_ACTIVITY));
		registerAppReceiver(new IntentFilter("ru.renrarex.renrarexTaxi.ActivityOrder2Completed.PauseTimer"));
		registerAppReceiver(new IntentFilter("ru.renrarex.renrarexTaxi.ActivityOrder2Completed.ResumeTimer"));
		registerAppReceiver(new IntentFilter("ru.renrarex.renrarexTaxi.ActivityOrder2Completed.Request_payment"));
		registerAppReceiver(new IntentFilter("com.renrarexTaxi.newOrderOptions"));
		registerAppReceiver(new IntentFilter("ru.renrarex.renrarexTaxi.ActivitySendSOS.RequestLocation"));

		// The first run comes after 1500 ms, and each later run starts 1000 ms after the previous
		// one ends. Real intervals are therefore a little over a second, which is why the tick
		// measures its own elapsed time.
		timerDistance.scheduleWithFixedDelay(new TaskTimerTravel(), 1500, TICK_MSECOND, TimeUnit.MILLISECONDS);
		intent_start = new Intent(this, ActivityStart.class);
		intent_start.setAction(Intent.ACTION_MAIN);
		intent_start.addCategory(Intent.CATEGORY_LAUNCHER);
		startForeground(ID_NOTIFICATION,
				notification_renrarex.getNotification(intent_start, R.drawable.ic_stat_renrarex,
						getString(R.string.app_name), getString(R.string.notif_order_in_process), false));
	}

	private void registerAppReceiver(IntentFilter filter) {
		// From API 33 a runtime receiver must state whether it is exported. Not exported means
		// broadcasts from other apps are not delivered.
		if (Build.VERSION.SDK_INT >= 33) {
			registerReceiver(broadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(broadcastReceiver, filter);
		}
	}

	/* Share data between Activity and Service */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			handleBroadcastReceive(intent);
		}
	};
	
	/**
	 * Stays false until onStartCommand has run its setup. Until then ticks only count and report
	 * the delay.
	 */
	private boolean isServiceStarted = false;

	/**
	 * Builds a new Travel on every call. Extras overwrite only the keys that are present, so
	 * fields keep their earlier values for missing keys. Parsing order: options catalog, order,
	 * zones and start zone, start tariff, then the default taximeter state. Saved details then
	 * override status, start zone and taximeter state. START_REDELIVER_INTENT makes the system
	 * redeliver this intent if the process is killed.
	 */
	@Override
	public synchronized int onStartCommand(Intent intent, int flags, int startId) {
		travel =  new Travel(this);

		Bundle extras = intent.getExtras();
		try {
			if (extras != null) {
				if (extras.containsKey("status_order"))
					status_order = extras.getString("status_order");
				if (extras.containsKey("data_order"))
					data_order = extras.getString("data_order");
				if (extras.containsKey("data_order_rate"))
					data_order_rate = extras.getString("data_order_rate");
				if (extras.containsKey("time_Accepted"))
					driver_said_need_minute = extras.getInt("time_Accepted");
			}	
			
			// Any exception in this block is reported and swallowed, so the service still marks
			// itself started with whatever was parsed.
			initOrderOptionsCatalog(data_order,data_order_rate);
			order.init(ctx, data_order,data_order_rate);
			initRate();
			rateStart.init(ctx,arrayZone.GetRateByZone(zone_start));
			
			initTaximeterState();				
			
		} catch (Exception e) {
			new ErrorReporting(this).sendToRenrarex("ServiceOrder.onStartCommand ERROR", e);
			e.printStackTrace();
		}

		// Looks up details previously saved for this order id.
		TravelDetails savedDetails = Travel.getDetails(this, order.id);

		// With no saved data, a real order (id above 0) is seeded from the counters the server
		// holds. Otherwise work starts from empty details. With saved data, status, start zone and
		// taximeter state are restored only when a last status was stored.
		if (savedDetails == null) {
				if(order.id>0){
					// Первый запуск. заказ  из FS заказа отсутсвует.
					saveCurrOrderToFs(order);
				} else {
					// обнуляем данные для работы.
					travel.setDetailsForWork(new TravelDetails(), false);
				}
		} else {
			// сохраненные данные найдены
			travel.setDetailsForWork(savedDetails, true);
			
			// Ограничение на работу во время предварительного расчета 
			String dbLastStatus = travel.getLastStatus();
			if (!TextUtils.isEmpty(dbLastStatus)) {
				restoreCurrOrderFromFs();
			}
		}
		
		// Set last so that timer ticks start only after Travel and its details exist.
		isServiceStarted = true;
		return START_REDELIVER_INTENT;
	}
	

	/**
	 * Copies the server counters of the order into a new TravelDetails. details_by_zone maps each
	 * status to an array of {id_zone, time, distance}, which is flattened into ZoneData. For
	 * example {"took":[{"id_zone":5,"time":60,"distance":800}]} gives one ZoneData("took", 5, 800,
	 * 60); note that distance comes before time in the constructor. A parse error is reported and
	 * the details built so far are still saved.
	 */
	private void saveCurrOrderToFs(Order order) {
		TravelDetails details = new TravelDetails();
		details.orderId = order.id;
		
		details.acceptFullDistanceMeters = order.actual_feed_dist;
		details.tookFullDistanceMeters = order.actual_distance;
		
		details.acceptFullTimeSec = (long) order.actual_feed_time;
		details.tookFullTimeSec = (long) order.actual_time;
		details.cameDowntimeSec = (long) order.stoptime;
		details.tookDowntimeSec = (long) order.stoptime_took;
		
		details.startZoneId = zone_start;
		
		details.lastStatus = status_order;
		// With no transfers the taximeter starts enabled, as in initTaximeterState.
		details.lastTaximeterEnabled = arrayZone.transfers.length()<=0;
		
		try {
			JSONArray statuses = order.details_by_zone.names();
			if (statuses == null)
				statuses = new JSONArray(); // names() возвращает null для пустого объекта
			for (int j = 0; j < statuses.length(); j++) {
				// Идем по статусам
				String status = statuses.getString(j);
				JSONArray dataArray = order.details_by_zone.getJSONArray(status);
				for (int i = 0; i < dataArray.length(); i++) {
					// Идем по массиву с зонами для статуса
					JSONObject zoneData = dataArray.getJSONObject(i);
					int zoneId = zoneData.getInt("id_zone");
					int time = zoneData.getInt("time");
					int distance = zoneData.getInt("distance");
					TravelDetails.ZoneData z = new TravelDetails.ZoneData(status, zoneId, distance, time);
					details.zoneCalcData.add(z);
				}
			}

		}catch(Exception e) {
			new ErrorReporting(this).sendToRenrarex("saveCurrOrderToFs", e);
			Log.d("qwe", "Can't saveCurrOrderToFs");
		}
		travel.setDetailsForWork(details, true);
	}

	/**
	 * Status is restored only when non-empty and zone_start only when non-zero. rateStart,
	 * however, is always re-initialised from the saved start zone id. Setting use_taxometr
	 * triggers its listener, which saves the same value again. The waiting flag is then derived
	 * from the restored status.
	 */
	private void restoreCurrOrderFromFs() {
		String dbLastStatus = travel.getLastStatus();
		
		if(!TextUtils.isEmpty(dbLastStatus)) 
			status_order = dbLastStatus;
		
		if (travel.getStartZoneId() != 0)
			zone_start = travel.getStartZoneId();
		rateStart.init(ctx, arrayZone.GetRateByZone(travel.getStartZoneId()));
		use_taxometr.set(travel.getLastTaximeterEnabled());
		setWaitingFlagByStatus();
	}


	/**
	 * Releases what onCreate acquired, marks the driver as not busy and then ends the whole
	 * process with System.exit(0), which also stops every other component running in it.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		if (location_gps != null)
			location_gps.disableLocationListening();
		if (timerDistance != null)
			timerDistance.shutdown();
		if (notification_renrarex != null) 
			notification_renrarex.dismiss(ID_NOTIFICATION);
		if (wl != null) 
			wl.release();
		if (wifiLock != null)
			wifiLock.release();
		
		disableSetAutoWaitTimer();
		
		stopForeground(true);
		pref_db.put("buzymode", "0");
		
		super.onDestroy();
		System.exit(0);
	}

	/**
	 * Transfer mode starts with the taximeter off; otherwise it starts on.
	 */
	private void initTaximeterState() {
		use_taxometr.set(arrayZone.transfers.length()<=0);
	}

	/**
	 * Parses the zone tariffs from data_order_rate. The start zone comes from the order when
	 * non-zero. Otherwise it is looked up from the first route point, provided that point is
	 * neither empty nor "0". If neither applies, zone_start keeps its value, and a lookup result
	 * that isn't a number is reported and leaves it unchanged.
	 */
	private void initRate() {
		arrayZone.init(ctx,data_order_rate);
		
		try {
			if (order.zone_start != 0) {
				zone_start = order.zone_start;
			} else if (order.route.getLength() > 0) {
				String address_geo_0 = order.route.getGeoTrack()[0];
				if (address_geo_0 != null && !address_geo_0.equals("") && !address_geo_0.equals("0"))
					zone_start = Long.valueOf(Geometry.findParkingByGeoExcept(address_geo_0, zones.parking_array, arrayZone.rates));
			}
		} catch (Exception e) {
			new ErrorReporting(this).sendToRenrarex("ServiceOrder.initRate ERROR", e);
			e.printStackTrace();
		}
	}
	
	/**
	 * Thresholds of 40, 500 and 1000 ticks, about 40 s, 500 s and 1000 s at one tick per second.
	 * The switch matches exact values, so each is reported once while the counter keeps growing.
	 */
	private int notStartedTicks = 0;
	private static final int MAX_NOT_STARTED_TICKS_LVL1 = 10*4;
	private static final int MAX_NOT_STARTED_TICKS_LVL2 = 50*10;
	private static final int MAX_NOT_STARTED_TICKS_LVL3 = 100*10;
	/* Сообщает об ошибке, если onStartCommand так и не был вызван
	   после заданного числа тиков таймера. */
	private boolean isServiceStarted() {
		if (!isServiceStarted) {
			notStartedTicks++;
			
			// Пишем в опттеум для информации.
			
			String errorTextToSend = "";
			String errTextStart = "OnStartCommand not called after ticks = ";
			switch (notStartedTicks) { // только три случая для информации
			case MAX_NOT_STARTED_TICKS_LVL1:
				errorTextToSend = errTextStart + MAX_NOT_STARTED_TICKS_LVL1;
				break;
			case MAX_NOT_STARTED_TICKS_LVL2:
				errorTextToSend = errTextStart + MAX_NOT_STARTED_TICKS_LVL2;
				break;
			case MAX_NOT_STARTED_TICKS_LVL3:
				errorTextToSend = errTextStart + MAX_NOT_STARTED_TICKS_LVL3;
				break;
			}
			
			if(!TextUtils.isEmpty(errorTextToSend)) {
				new ErrorReporting(ctx).sendToRenrarex(errorTextToSend, new Exception());
			}
		}
		return isServiceStarted;
	}

	// Ограничение на исчисление времени работы даты подачи
	private boolean isWaitingAllowedByFilingTime() {
		if(order != null) {
			if (status_order.equals(Order.STATUS_ORDER_CAME)) {
				long filingDeltaMs = order.getFilingDeltaMs();
				long filingSystemTimeMs = ORDER_REFRESH_SUCCESS_REALTIME + filingDeltaMs;
				if (filingDeltaMs > 0 && SystemClock.elapsedRealtime() < filingSystemTimeMs) {
					return false;
				}
			} else if (status_order.equals(Order.STATUS_ORDER_TOOK)) {
			}
		}
		return true;
	}

	// returns false if conditions are not met or  firedTransferAutoEnable flag already fired before 
	private boolean isTransferAutoEnableTaximeter() {
		final float LIMIT_KM = 85;
		// Автоматическое включение счетчика в пересадке по времени или пробегу
		
		if(arrayZone == null 
				|| arrayZone.transfers==null 
				|| arrayZone.transfers.length()==0
				|| order==null 
				|| order.rate ==null 
				|| order.rate.transfer_tax_time_minutes==0 ) {
			return false; // not in transfer mode yet
		}
		
		TravelDetails.Flags details = travel.getFlags();
		if(details != null && details.transferTaximeterAutoEnableFired) { 
			return false; // flags are already handled
		}
		
		boolean transferTaximeterMinutesExceeded = calcResult.counters.tookFullTimeSec>order.rate.transfer_tax_time_minutes*60;
		boolean transferTaximeterKmExceeded = calcResult.counters.tookFullDistanceMeters > LIMIT_KM*1000; // in meters
		if(transferTaximeterMinutesExceeded || transferTaximeterKmExceeded) {
			if(details != null) {
				details.transferTaximeterAutoEnableFired = true;
				travel.setFlags(details);
			}
			return true;
		} 
		
		return false;
	}
	
	/**
	 * Recomputes the cost every tick, after copying the current status into order so the
	 * calculation sees it. Distances are sent in km, so 2500 m becomes 2.5, and times in whole
	 * seconds.
	 */
	private void packDataAndBroadcast() {
		order.status = status_order;

		calcResult = getCalc();

		Bundle data = new Bundle();
		data.putFloat("distance_to_address", distance_to_address);
		data.putInt("time_to_address", time_to_address);
		data.putFloat("distance_Accepted", (float) calcResult.counters.acceptFullDistanceMeters / 1000);
		data.putFloat("distance_UClienta", (float) calcResult.counters.cameFullDistanceMeters / 1000);
		data.putFloat("distance_ZabralClient", (float) calcResult.counters.tookFullDistanceMeters / 1000);
		data.putInt("time_Accepted", (int) calcResult.counters.acceptFullTimeSec);
		data.putInt("time_UClienta", (int) calcResult.counters.cameFullTimeSec);
		data.putInt("time_ZabralClient", (int) calcResult.counters.tookFullTimeSec);
		data.putInt("time_Prostoi", (int) calcResult.counters.cameDowntimeSec);
		data.putInt("time_ProstoiTook", (int) calcResult.counters.tookDowntimeSec);
		data.putString("zone_name", zone_name);
		data.putString("json_rate_start", rateStart.json_string_rate);
		data.putString("json_rate_now", rateNow.json_string_rate);
		data.putString("details_by_zones", calcResult.srvData.detailsByZones);
		data.putBoolean("use_taxometr", use_taxometr.get());

		data.putFloat("cost_feed", calcResult.cost.Feed);
		data.putFloat("cost_feed_mkad", calcResult.cost.FeedMkad);
		data.putFloat("cost_feed_ex", calcResult.cost.FeedEx);
		data.putFloat("cost_waiting", calcResult.cost.Waiting);
		data.putFloat("cost_waiting_took", calcResult.cost.WaitingTook);
		data.putFloat("cost_minimal", calcResult.cost.Minimal);
		data.putFloat("cost_options", calcResult.cost.Options);
		data.putFloat("cost_taxometr", calcResult.cost.Taxometr);
		data.putFloat("cost_class", calcResult.cost.Class);
		data.putFloat("cost_discount", calcResult.cost.Discount);
		data.putFloat("cost_transfers", calcResult.cost.Transfers);
		data.putFloat("cost_total", calcResult.cost.Total);
		data.putInt("count_transfers", arrayZone.transfers.length());

		sendActionToOrder(ACTION_TASKTIMER_TRAVEL, data);
	}
			
	private void updateDataInFs(float timeSec) {
		updateDataInFs(null, timeSec);
	}
	

	// Data from order
	private void updateDataInFs(String forceStatus, float timeSec) {
		double lat = 0, lon = 0;
		try {
			if (lastLocationInActive != null) {
				lat = lastLocationInActive.getDouble("lat");
				lon = lastLocationInActive.getDouble("lon");
			}
			String status;
			if (forceStatus != null)
				status = forceStatus ;
			else
				status= status_order;
			
			boolean isTransfer = arrayZone.transfers.length()>0;
			if(!isTransfer)
				travel.updateData(status, zone_now, lat, lon, timeSec);
			else 
				travel.updateDataInTransferMode(status, zone_now, lat, lon, use_taxometr.get(), timeSec);
					
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Restricted to this app's package, so only its own components receive the figures.
	 */
	private void sendActionToOrder(String action, Bundle data) {
		Intent intent = new Intent(action);
		intent.setPackage(ctx.getPackageName());
		intent.putExtras(data);
		ctx.sendBroadcast(intent);
	}

	private Bundle bundleDataToOrder() {
		Bundle data = new Bundle();
		data.putString("status_order", status_order);
		data.putString("data_order", data_order);
		data.putString("data_order_rate", data_order_rate);
		data.putInt("time_Accepted", (int) calcResult.counters.acceptFullTimeSec);
		data.putInt("id_reason_fail", id_reason_fail);
		return data;
	}

	/**
	 * Runs on the handler's thread. Accepted shows the estimate to the address, came and took show
	 * their own counters, and any other status shows 0. Math.abs keeps the shown time
	 * non-negative.
	 */
	private void renderWidget() {
		handle.post(new Runnable() {
			public void run() {
				int time = 0;
				float distance = 0;
				if (status_order.equals(Order.STATUS_ORDER_ACCEPTED)) {
					time = time_to_address;
					distance = distance_to_address;
				} else if (status_order.equals(Order.STATUS_ORDER_CAME)) {
					time = (int) calcResult.counters.cameFullTimeSec;
					distance = (float) calcResult.counters.cameFullDistanceMeters / 1000;
				} else if (status_order.equals(Order.STATUS_ORDER_TOOK)) {
					time = (int) calcResult.counters.tookFullTimeSec;
					distance = (float) calcResult.counters.tookFullDistanceMeters / 1000;
				}
				try {
					widget.setText(renrarex.getCostStringEx(calcResult.cost.Total),
							renrarex.getTimeString(Math.abs(time)) + "/" + renrarex.getDistanceStringEx(distance));
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Skipped while a request is under way or when there is no order id. The GPS string is
	 * captured first so that the pruning step can tell which points were sent. Distances go out in
	 * km and times in seconds, and payment and zone details are included.
	 */
	private synchronized void RefreshOrder() {
		if (!in_process && order.id != 0) {
			new Thread(new Runnable() {
				public void run() {
					in_process = true;
					final String sentGeo = geo_array_string;

					JSONObject result = renrarex.RefreshOrder(Integer.toString(order.id), modified, sentGeo,
							Double.toString(calcResult.counters.tookFullDistanceMeters / 1000.0), String.valueOf(calcResult.counters.tookFullTimeSec), 
							calcResult.srvData.cameDowntimeSec,
							calcResult.srvData.tookDowntimeSec, 
							String.valueOf(zone_start),
							Float.toString(calcResult.cost.Taxometr),
							Float.toString(calcResult.cost.Total),
							Double.toString(calcResult.counters.acceptRuntimeMeters / 1000.0),
							String.valueOf(calcResult.counters.acceptRuntimeSec), 
							Float.toString(calcResult.cost.Feed), 
							payment,
							calcResult.srvData.detailsByZones
							);

					in_process = false;
					// Recorded even when the result is null, so after a failed request the next
					// try again waits TIMER_FOR_UPDATE.
					LAST_TIME_UPDATE = SystemClock.elapsedRealtime();
					AlertProblemOfInternet.getInstance().alarmIfProblem(ctx);

					if (result != null) {
						AlertProblemOfInternet.getInstance().setCurrentTimeAsLastSuccessResponseTime();
						// The buffered GPS points sent with this request are cleared by any
						// non-null response. Points added during the request are kept.
						JSONArray unsentGeo = new JSONArray();
						// A buffered point is kept only if its string is not inside the sent
						// snapshot, so points added during the request survive.
						for (int i = 0; i < geo_array.length(); i++) {
							Object item = geo_array.opt(i);
							if (!sentGeo.contains(String.valueOf(item)))
								unsentGeo.put(item);
						}
						geo_array = unsentGeo;
						geo_array_string = unsentGeo.length() == 0 ? "" : String.valueOf(unsentGeo);
						try {
							int code_response = result.getInt("c");
							// Code -2 or the API's auth error code tells the screen that access
							// was denied and stops the service.
							if (code_response == -2 || code_response == ApiRenrarex.CODE_ERROR_AUTH) {
								Bundle data = new Bundle();
								data.putString("status", "error_auth");
								sendActionToOrder(ACTION_DENY, data);
								stopSelf();
							} else if (code_response == 2) {
								// Code 2 leaves the order unchanged. Any timeout the server sends
								// is taken without the range check used for code 1.
								int _timeout = TIMER_FOR_UPDATE;
								
								if (!result.getJSONObject("d").isNull("timeout")) {
									_timeout = Integer.valueOf(result.getJSONObject("d").getString("timeout"));
								}
								
								if (_timeout != TIMER_FOR_UPDATE) {
									TIMER_FOR_UPDATE = _timeout;
								}
								
								checkPaymentChecked(result.getJSONObject("d"));
							} else if (code_response == 1) {
								// modified is sent back with the next request.
								modified = result.getJSONObject("d").getJSONObject("order").getString("modified");
								String new_status_order = result.getJSONObject("d").getJSONObject("order").getString("status");
								if (new_status_order.equals("fail")) {
									String reason_fail = result.getJSONObject("d").getJSONObject("order").getString("fail");
									// The fail reason is parsed as an integer unless it is the
									// text "null" or empty.
									if (!reason_fail.equals("null") && !reason_fail.equals(""))
										id_reason_fail = Integer.valueOf(reason_fail);
								}

								if (!status_order.equals(new_status_order)){
									status_order = new_status_order;
									if (status_order.equals(Order.STATUS_ORDER_TOOK)) {
										disableSetAutoWaitTimer();
										flag_prostoi = false;
									} else if (status_order.equals(Order.STATUS_ORDER_CAME))
										flag_prostoi = true;
								}
								
								data_order = result.getJSONObject("d").getJSONObject("order").toString();
								order.init(ctx, data_order, data_order_rate);
								// Baseline for the filing-time check on waiting.
								ORDER_REFRESH_SUCCESS_REALTIME = SystemClock.elapsedRealtime();

								// For statuses that are still active, the tariff is re-read, the
								// start zone is recomputed and persisted, and both tariffs are
								// re-initialised.
								if (!new_status_order.equals(Order.STATUS_ORDER_FAIL) 
										&& !new_status_order.equals(Order.STATUS_ORDER_MANUAL)
										&& !new_status_order.equals(Order.STATUS_ORDER_COMPLETE)){
								
									data_order_rate = result.getJSONObject("d").getJSONObject("order").getJSONObject("rate").toString();
									initRate();
									
									travel.saveStartZoneId(zone_start);
									
									rateStart.init(ctx,arrayZone.GetRateByZone(zone_start));
									rateNow.init(ctx,arrayZone.GetRateByZone(zone_now));
								}
								
								sendActionToOrder(ACTION_DATA, bundleDataToOrder());

								// Fail, manual and complete end the order: the completion screen
								// is told, saved travel data is reset and the service stops.
								if (new_status_order.equals(Order.STATUS_ORDER_FAIL)
										|| new_status_order.equals(Order.STATUS_ORDER_MANUAL)
										|| new_status_order.equals(Order.STATUS_ORDER_COMPLETE)) {

									Bundle data = new Bundle();
									data.putBoolean("complete_withot_driver", true);
									sendActionToOrder("ru.renrarex.renrarexTaxi.ActivityOrder2Completed.Finish", data);
									
									Travel.resetTravelData(ServiceOrder2.this);
									
									stopSelf();
								} else {
									int _timeout = TIMER_FOR_UPDATE;
									
									if (!result.getJSONObject("d").isNull("timeout")) {
										_timeout = Integer.valueOf(result.getJSONObject("d").getString("timeout"));
									}
									
									if (_timeout != TIMER_FOR_UPDATE) {
										// Only timeouts from 6000 to 60000 ms are accepted, and
										// any other changed value becomes 12000. Example: 3000
										// gives 12000 and 20000 stays 20000.
										if (_timeout >= 6000 && _timeout <= 60000)
											TIMER_FOR_UPDATE = _timeout;
										else
											TIMER_FOR_UPDATE = 12000;
									}

									checkPaymentChecked(result.getJSONObject("d"));
								}
							}
						} catch (Exception e) {
							new ErrorReporting(ServiceOrder2.this).sendToRenrarex("ServiceOrder.RefreshOrder ERROR", e);
							e.printStackTrace();
						}
					}
				}
			}).start();
		}
	}

	/**
	 * Does nothing when "payment" is absent or "0". Otherwise status, provider and cost are
	 * required and message is optional (null if absent). After the broadcast the pending payment
	 * flag is cleared so it isn't requested again. A missing key throws, is reported, and the flag
	 * stays set.
	 */
	private void checkPaymentChecked(JSONObject objJson) {
		try {
			if (objJson.has("payment") && !objJson.getString("payment").equals("0")) {
				String status = objJson.getJSONObject("payment").getString("status");
				String errorMessage = null;
				if (objJson.getJSONObject("payment").has("message"))
					errorMessage = objJson.getJSONObject("payment").getString("message");
				String provider = objJson.getJSONObject("payment").getString("provider");
				String cost = objJson.getJSONObject("payment").getString("cost");

				Bundle data = new Bundle();
				data.putString("provider", provider);
				data.putString("cost", cost);
				data.putString("status_payment", status);
				data.putString("error_message", errorMessage);
				sendActionToOrder(LifePay.ACTION_PAYMENT, data);
				payment = "";
			}
		} catch (Exception e) {
			new ErrorReporting(this).sendToRenrarex("ServiceOrder.checkPaymentChecked ERROR", e);
			e.printStackTrace();
		}
	}

	/**
	 * Updates the notification only for accepted, came and took. The first two show the pickup
	 * address, and took shows the destination and sets the route flag. A null route shows the
	 * default error text.
	 */
	private void notifForStatus() {
		if (status_order.equals(Order.STATUS_ORDER_ACCEPTED) || status_order.equals(Order.STATUS_ORDER_CAME)
				|| status_order.equals(Order.STATUS_ORDER_TOOK)) {
			String errorText = ctx.getString(R.string.error_default);
			String text = ctx.getString(R.string.whence) + ": "
					+ (order.route == null ? errorText : order.route.GetAddressWhence());
			if (status_order.equals(Order.STATUS_ORDER_TOOK)){ 
				text = ctx.getString(R.string.where) + ": " + (order.route == null ? errorText : order.route.GetAddressWhere());
				if (order.route != null)
					order.route.setIngnoreOrderToShow(true);
			}

			notification_renrarex.show(ID_NOTIFICATION, 
					notification_renrarex.getNotification(
							intent_start, 
							R.drawable.ic_stat_renrarex,
							ctx.getString(R.string.notif_order_in_process), 
							text,
							false));
		}
	}

	/**
	 * Tariff ids "-1" and "0" take their name from the tariff itself; any other id takes the
	 * parking name for the zone. A null name becomes an empty string.
	 */
	private void findZoneName(long zone_index) {
		if (rateNow.id.equals("-1")) {
			zone_name = rateNow.name;
		} else if (rateNow.id.equals("0")) {
			zone_name = rateNow.name;
		} else {
			zone_name = zones.GetNameById(zone_index);
		}
		if (zone_name == null)
			zone_name = "";
	}

	/**
	 * Runs one lookup at a time. Fixes that arrive during a search are skipped, not queued.
	 */
	private void runFindZone(String g) {
		if (!flag_finding_zone) {
			flag_finding_zone = true;
			new Thread(new Runnable() {
				public void run() {
					try {
						long zone_index = Long.valueOf(Geometry.findParkingByGeoExcept(g, zones.parking_array, arrayZone.rates));
						findZoneSyncOperations(zone_index);
					} catch (NumberFormatException e) {
						new ErrorReporting(ServiceOrder2.this).sendToRenrarex("ServiceOrder.runFindZone ERROR", e);
						e.printStackTrace();
					}
					flag_finding_zone = false;
				}
			}).start();
		}
	}
	
	// Thread Safe
	private synchronized void findZoneSyncOperations(long zone_index) {
		if (zone_index != zone_now) {
			zone_now = zone_index;
			
			JSONObject json = arrayZone.GetRateByZone(zone_now);
			rateNow.init(ctx,json);
			
			if (zone_start == 0) {
				zone_start = zone_index; 
				rateStart.init(ctx,json);
				// Propagate to FS
				travel.saveStartZoneId(zone_start);
			}
			
			findZoneName(zone_now);
		}
	}

	/**
	 * Null when no automatic waiting is pending.
	 */
	private Timer autoSetWaitingByTimer; 
	
	/**
	 * Can be called when no timer exists. Cancelling and nulling lets a later call schedule a
	 * fresh timer.
	 */
	private void disableSetAutoWaitTimer() {
		if (autoSetWaitingByTimer!=null) {
			autoSetWaitingByTimer.cancel();
			autoSetWaitingByTimer.purge();
			autoSetWaitingByTimer=null;
		}
	}

	// Автоматический переход в простой по скорости после order.waiting_timeout секунд
	private void autoSetWaitingBySpeed(float speed) {
		final float speed_limit_default = 10.0f; // ограничение скорости выхода из простоя по умолчанию
		final float speed_limit_change_to_run = speed_limit_default;
		
		if (status_order.equals(Order.STATUS_ORDER_TOOK)) { 
			if (rateNow != null) {
				if (rateNow.wait_speed_limit != 0) {
					// Если соблюдаются все необходимые условия запускаем автоматическое обнаруженние стояния.
					if (taximeter_prostoi && speed < rateNow.wait_speed_limit && !flag_prostoi) {
						if (autoSetWaitingByTimer == null) {
							autoSetWaitingByTimer = new Timer();
							autoSetWaitingByTimer.schedule(new TaskEnableWaiting(), (long) order.waiting_timeout * 1000);
						}
					}
					
					if (speed > rateNow.wait_speed_limit) {
						disableSetAutoWaitTimer();
						flag_prostoi = false;					
					}
				} else {							
					// отключение авто стояния если скорость > speed_limit_change_to_run
					if (speed > speed_limit_change_to_run && flag_prostoi) {
						disableSetAutoWaitTimer();
						flag_prostoi = false;
					}
				}
			} else {
				if (speed > speed_limit_change_to_run && flag_prostoi) {
					disableSetAutoWaitTimer();
					flag_prostoi = false;
				}
			}
		}
	}

	 /**
	  * Merges option lists: the order's own rate options come first, then each default option
	  * whose "i" is not among them. Example: defaults i=1, i=2 and override i=2 give [override 2,
	  * default 1]. Empty input or a JSON error stores nothing.
	  */
	 void initOrderOptionsCatalog(String dataInOrder, String dataOfRate ) {
    	if(TextUtils.isEmpty(dataInOrder) || TextUtils.isEmpty(dataOfRate)) return;
    	
    	JSONArray resultOptions = new JSONArray();
		try {
	    	JSONArray defaultOptions = new JSONArray();
			JSONObject rate = new JSONObject(dataOfRate);
			if(rate.has("options"))
				defaultOptions = rate.getJSONArray("options");
			
			JSONArray overrideOptions = new JSONArray();
			JSONObject dataOrder = new JSONObject(dataInOrder);
			if(dataOrder.has("rate")) {
				JSONObject rate_object = dataOrder.getJSONObject("rate");
				if(rate_object.has("options")) 
					overrideOptions = rate_object.getJSONArray("options"); 
			}
			int i;
			for(i = 0; i<overrideOptions.length(); i++) {
				resultOptions.put(overrideOptions.getJSONObject(i));
			}
			
			for(i = 0; i<defaultOptions.length(); i++) {
				String idOfDefault = defaultOptions.getJSONObject(i).getString("i");
				boolean foundCopy = false;
				for(int j = 0; j<overrideOptions.length(); j++) {
					String idOfOverride = overrideOptions.getJSONObject(j).getString("i");
					if(idOfDefault.equals(idOfOverride)) { 
						foundCopy = true;
						break;
					}
				}
				if(!foundCopy) {
					resultOptions.put(defaultOptions.getJSONObject(i));
				}	
			}
		} catch (JSONException e) {
			new ErrorReporting(this).sendToRenrarex("ServiceOrder.initOrderOptionsCatalog ERROR", e);
			e.printStackTrace();
			return;
		}
		pref_db.put("options_order_array", resultOptions.toString());
    }
	
	/**
	 * Measures each tick with elapsedRealtime; the first started tick counts as 1 s. Example:
	 * previous tick at 50000 ms and now 51020 ms adds 1.02 s.
	 */
	private class TaskTimerTravel implements Runnable {
		@Override
		public void run() {
			try {
				if (isServiceStarted()) {
					float travelTickDeltaSec = (lastClockMs==0? 1000 : SystemClock.elapsedRealtime()-lastClockMs)/1000f;
					lastClockMs = SystemClock.elapsedRealtime();
					
					// Switches the taximeter on once transfer limits are exceeded; the listener
					// persists the change.
					if(isTransferAutoEnableTaximeter()) {
						if(!use_taxometr.get())
							use_taxometr.set(true);
					}
					
					// Ограничение на исчисление времени работы даты подачи
					boolean waitingAllowed = isWaitingAllowedByFilingTime();
					
					// Time is not counted while paused, or for the two taxi codes in
					// isTurnOffTaximeterWhenTransfer while the taximeter is off.
					if (!pause_taxometr && !isTurnOffTaximeterWhenTransfer()) { 
						if (status_order.equals(Order.STATUS_ORDER_ACCEPTED)) {
							travel.addAcceptFullTimeSec(travelTickDeltaSec);

							time_to_address = order.getTimeToFillingDate(date_accepted, driver_said_need_minute);
						} else if (status_order.equals(Order.STATUS_ORDER_CAME)) {
							travel.addCameFullTimeSec(travelTickDeltaSec);

							// после бесплатного ожидания время в режиме "приехал" идет как поездка
							if (order.rate != null && order.rate.came_tax_start == 1 && waitingAllowed) {
								if (calcResult.counters.cameDowntimeSec  >= rateStart.wait_minute_free * 60) {
									travel.addTookFullTimeSec(travelTickDeltaSec);
									if(isNeedToUpdateZoneDetails()) {
										updateDataInFs(Order.STATUS_ORDER_TOOK, travelTickDeltaSec);
									}
								}
							}
						} else if (status_order.equals(Order.STATUS_ORDER_TOOK)) {
							travel.addTookFullTimeSec(travelTickDeltaSec);
						}
						// Zone details are recorded unless transfer mode is on with the taximeter
						// off.
						if(isNeedToUpdateZoneDetails()) {
							updateDataInFs(travelTickDeltaSec);
						}
					}

					// учитываем простой, если он включен и разрешен
					if (!pause_taxometr && flag_prostoi && waitingAllowed) {
						if (status_order.equals(Order.STATUS_ORDER_CAME)) {
							// Past free waiting with came_tax_start 1, came downtime grows only if
							// the current tariff has no per-minute cost and no free minutes.
							// Otherwise it always grows.
							if (order.rate != null && order.rate.came_tax_start == 1 && calcResult.counters.cameDowntimeSec >= rateStart.wait_minute_free * 60) {
								if (rateNow.cost_minute == 0 && rateNow.minute_free == 0)
									travel.addCameDowntime(travelTickDeltaSec);
							} else {
								travel.addCameDowntime(travelTickDeltaSec);
							}
						}
						if (status_order.equals(Order.STATUS_ORDER_TOOK)) {
							// In took, came_tax_start 1 applies the same per-minute test; without
							// it, downtime always grows.
							if (order.rate != null && order.rate.came_tax_start == 1) {
								if (rateNow.cost_minute == 0 && rateNow.minute_free == 0)
									travel.addTookDowntime(travelTickDeltaSec);
							} else {
								travel.addTookDowntime(travelTickDeltaSec);
							}
						}
					}
					packDataAndBroadcast();
					renderWidget();

					// Refreshes only real orders, and no sooner than TIMER_FOR_UPDATE ms after the
					// last finished request.
					if (order.id > 0 && SystemClock.elapsedRealtime() - LAST_TIME_UPDATE > TIMER_FOR_UPDATE) {
						AlertProblemOfGps.getInstance().alarmIfProblem(ctx);
						AlertMockPosition.getInstance().showToastIfMockEnabled(ctx);

						RefreshOrder();
					}
				}
			} catch (Exception e) {
				// ЭТОГО НЕ ДОЛЖНО БЫТЬ ВООБЩЕ НИКОГДА
				new ErrorReporting(ctx).sendToRenrarex("CRITICAL: Main timer error", e);
			}
		}
	}

	// Event On Location Changed
	public void onLocationChanged(Bundle location) {
		String _lat = formatter.format(location.getDouble("lat")).replace(",", ".");
		String _lon = formatter.format(location.getDouble("lon")).replace(",", ".");
		String _date = String.valueOf(location.getLong("date"));
		// Converts m/s to km/h (×3.6), so 5 m/s becomes 18 km/h.
		float speed = location.getFloat("speed") * 60 * 60 / 1000;
		location.getFloat("distance");
				
		String g = ApiRenrarex.formatGPS(_lat, _lon);
		
		// The zone is looked up for every fix, even while paused.
		runFindZone(g);

		// Calculate distance 
		
		if (!pause_taxometr && !isTurnOffTaximeterWhenTransfer()) { 
			double distance = 0;
			// The first fix after the service starts adds 0 m. Because lastLocationInActive isn't
			// updated while paused, the first fix after a pause is measured from the last fix
			// recorded before it.
			if (lastLocationInActive != null) {
				// Тут дистанция в метрах!
				distance = TravelDistance.getDistanceDiffOrDefault(
						lastLocationInActive.getDouble("lat"),
						lastLocationInActive.getDouble("lon"),
						location.getDouble("lat"),
						location.getDouble("lon"));
			}


			// Distance is added only in accepted and took. The distance to the pickup comes back
			// in km.
			if (status_order.equals(Order.STATUS_ORDER_ACCEPTED)) {
				travel.addAcceptedFullDistanceMeters(distance); // в метрах !
				
				distance_to_address = order.getDistanceToFilling(location.getDouble("lat"), location.getDouble("lon")); // в км 
			} else if (status_order.equals(Order.STATUS_ORDER_TOOK)) {
				travel.addTookFullDistanceMeters(distance);
			}
			lastLocationInActive = location;
		}

		// Автоматическое включение простоя по скорости
		autoSetWaitingBySpeed(speed);
		
		JSONArray objGps = new JSONArray();
		objGps.put(_date);
		objGps.put(g);
		geo_array.put(objGps);

		// Keeps only the newest count_gps_store points; with a value of 1, only the latest fix is
		// kept.
		if (geo_array.length() > count_gps_store)
			geo_array = JsonRemoveItem(geo_array, 0);
		geo_array_string = String.valueOf(geo_array);
	}

	/**
	 * Builds a copy without the element at index. An error is reported and the partial copy is
	 * returned.
	 */
	private JSONArray JsonRemoveItem(JSONArray array, int index) {
		JSONArray result = new JSONArray();
		try {
			for (int i = 0; i < array.length(); ++i)
				if (i != index)
					result.put(array.get(i));
		} catch (Exception e) {
			new ErrorReporting(this).sendToRenrarex("ServiceOrder.JsonRemoveItem ERROR", e);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * True when there are no transfers or the taximeter is on.
	 */
	public boolean isNeedToUpdateZoneDetails(){
		boolean transfersEnable = arrayZone!=null && arrayZone.transfers!=null && arrayZone.transfers.length()>0;
		return !transfersEnable || use_taxometr.get();
	}
	
	/**
	 * Only the two taxi codes checked here stop distance and time counting when the taximeter is
	 * off.
	 */
	private boolean isTurnOffTaximeterWhenTransfer() {
		// для ritm2/ritm3 при выключенном счетчике пробег и время не считаются
		if ((code_taxi.equals("ritm2") || code_taxi.equals("ritm3")) && !use_taxometr.get()) {
			return true;
		}
		return false;
	}

	/**
	 * Runs on the Timer thread after waiting_timeout seconds. It clears the timer reference so a
	 * new one can be scheduled, then turns waiting on.
	 */
	private class TaskEnableWaiting extends TimerTask {
		@Override
		public void run() {
			disableSetAutoWaitTimer();
			flag_prostoi = true;
		}
	}
	

	/**
	 * A value of 0 means no started tick has run yet.
	 */
	private long lastClockMs = 0;
	
	/**
	 * Created in onStartCommand and null before it, which the use_taxometr listener checks for.
	 */
	Travel travel;


}
