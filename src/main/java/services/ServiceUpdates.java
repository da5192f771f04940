/*
 * Keeps a foreground service polling the server for parkings, order lists, robot settings, driver
 * status and balance, and sends each change to the app's screens as package-only broadcasts.
 * onCreate restores cached session and queue values from the settings store, takes a wake lock,
 * starts MyTimerTask on a single-thread scheduler and registers a receiver for location events.
 * Each tick calls Update, which waits out TIMEOUT_TIMER and sends the latest buffered GPS point.
 * CheckCodeResponse then either stops the service on error codes or compares per-list hashes with
 * the stored ones, caching changed lists in the settings store before broadcasting. Location
 * events replace the single buffered point under the service's monitor and may start a background
 * parking assignment.
 */
package services;

import Db.DbAdapterSetting;

import Models.Parking;

import Tools.AlertMockPosition;
import Tools.AlertProblemOfGps;
import Tools.AlertProblemOfInternet;
import Tools.ApiRenrarex;
import Tools.ErrorReporting;
import Tools.Geometry;
import Tools.LocationGPS;
import Tools.Logs;
import Tools.MediaRenrarex;
import Tools.NotificationRenrarex;
import Tools.WSHandlerOrders;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.renrarex.renrarexTaxi.ActivityLogin;
import com.renrarex.renrarexTaxi.ActivityOrder;
import com.renrarex.renrarexTaxi.ActivityOrder2Accepted;
import com.renrarex.renrarexTaxi.ActivityParking;
import com.renrarex.renrarexTaxi.ActivityStart;
import com.renrarex.renrarexTaxi.R;

import java.text.NumberFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceUpdates extends ServiceBase {
	/**
	 * Actions used with SendToReceiver; because it sets the package, only receivers inside this
	 * app that register these strings get them.
	 */
	public static final String ACTION_UPDATE_PARKINGS = "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_parkings";
	public static final String ACTION_UPDATE_ORDERS = "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_orders";
	public static final String ACTION_UPDATE_EXCHANGE = "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_exchange";
	public static final String ACTION_UPDATE_YANDEX = "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_yandex";
	public static final String ACTION_UPDATE_ROBOT = "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_robots";
	public static final String ACTION_UPDATE_ERROR = "ru.renrarex.renrarexTaxi.ServiceUpdates.Error";
	public static final String ACTION_UPDATE_STATUS = "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_status";
	public static final String ACTION_UPDATE_BALANCE = "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_balance";
	public static final String ACTION_ERROR_CONNECT = "ru.renrarex.renrarexTaxi.ServiceUpdates.ErrorConnection";
	public static final String ACTION_CLOSE_PARKING = "ru.renrarex.renrarexTaxi.ServiceUpdates.CloseParking";

	/**
	 * ID 1 is used by startForeground in onCreate; ID 2 is the slot passed to
	 * notification_renrarex.show for every error notice in CheckCodeResponse.
	 */
	public final int ID_NOTIFICATION = 1;
	public final int ID_NOTIFICATION_ERROR= 2;
	
	// Debug
	final String PACKEGE = "com.renrarex.renrarexTaxi";
	final String LOG_TAG = "ServiceUpdates";
	final boolean DEBUG = false;

	/**
	 * The service itself is the Context handed to helpers, activity starters and broadcasts.
	 */
	private Context ctx = this;
	private WSHandlerOrders ws;

	// Timer
	private ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
	/**
	 * Minimum gap between server requests. The scheduler fires every 3 s, but Update skips ticks
	 * until this many ms have passed since the last response. The server's "timeout" field can
	 * change it to a value in 6000..45000; any other value sets 12000.
	 */
	private int TIMEOUT_TIMER = 10 * 1000; // in millisecond
	/**
	 * elapsedRealtime taken after the last request returned; starting at 0 lets the first tick
	 * send as soon as the device has been up for TIMEOUT_TIMER ms.
	 */
	private long LAST_TIME_UPTADE = 0;
	/**
	 * True while a request is in flight, and set for good by onDestroy so Update sends nothing
	 * after that.
	 */
	private boolean in_process;

	private DbAdapterSetting pref_db;

	// Update flag
	private String hash_parking = null;
	/**
	 * Together with hash_parking, these are the list versions last sent back to the server.
	 * Parkings and orders start as null, the others as the string "null". When a response's "h"
	 * value differs from one of them, CheckCodeResponse re-caches and re-broadcasts that list.
	 * Update forces hash_robot to "0" while robots are disabled.
	 */
	private String hash_orders = null;
	private String hash_exchange = "null";
	private String hash_yandex = "null";
	private String hash_robot = "null";
	/**
	 * Current parking id and queue position, restored in onCreate and rewritten when "p_id"/"nq"
	 * change. autoSetOnParking also writes parking_from_server from its worker thread.
	 */
	private String parking_from_server = "0";
	private String numberInQueue = "0";

	/**
	 * Empty starting values mean the first successful response always writes these three to the
	 * settings store.
	 */
	private String robot_express_allow = "";
	private String robot_booking_allow = "";
	private String yandex_rating = "";
	/**
	 * Starts as "active", so a first response reporting "active" broadcasts nothing;
	 * ACTION_UPDATE_STATUS fires only on a change.
	 */
	private String driver_status = "active";
	/**
	 * A response with a null "balance" yields "", which matches this start value and is treated as
	 * unchanged.
	 */
	private String driver_balance = "";

	// Count new order
	private int count_orders_parking_prev = 0;
	/**
	 * Each _prev holds the count seen at the previous SoundNewOrders call. A current count is
	 * recomputed only when its list hash changes, so an unchanged list compares equal and does not
	 * ring.
	 */
	private int count_order_prev = 0;
	private int count_order_exchange_prev = 0;
	private int count_order_yandex_prev = 0;
	private int count_orders_parking = 0;
	private int count_order = 0;
	private int count_order_exchange = 0;
	private int count_order_yandex = 0;

	/**
	 * JSON text of the last received lists, also stored as "temp_orders", "temp_exchange" and
	 * "temp_yandex" for screens to read.
	 */
	private String temp_orders_list;
	private String temp_exchange_list;
	private String temp_yandex_list;

	// Parking
	private Parking parking;

	// GPS Geolocation
	private LocationGPS location_gps;
	/**
	 * Holds at most one [date, geo] point, because onLocationChanged replaces it rather than
	 * appending. geo_array_string is the form sent with each request. Both are touched by the
	 * receiver and by the scheduler thread, so every access is inside synchronized(this).
	 */
	private JSONArray geo_array = new JSONArray();
	private String geo_array_string = "";
	
	/**
	 * Latest location bundle, null until the first fix. It is replayed for SOS requests and added
	 * as lat/lon to ACTION_UPDATE_ORDERS.
	 */
	private Bundle last_location=null;

	private NotificationRenrarex notification_renrarex;

	private ApiRenrarex renrarex;

	/**
	 * Targets of error notifications: the login screen for session failure and code -4, the
	 * parking screen for the other codes.
	 */
	private Intent intent_auth;
	private Intent intent_parking;

	/**
	 * Up to 5 fraction digits in the default locale; onLocationChanged swaps a decimal comma for a
	 * dot afterwards.
	 */
	private NumberFormat formatter;

	/**
	 * "1" enables parsing of the "robot" section in responses; "0" makes Update send hash_robot as
	 * "0".
	 */
	private String enable_robot = "0";

	/**
	 * Acquired in onCreate with no timeout and released only in onDestroy.
	 */
	private PowerManager.WakeLock wl;

	/**
	 * Session values read once in onCreate. They configure WSHandlerOrders, and code plus
	 * id_driver form the settings key for robot parameters.
	 */
	private String id_driver="";
    private String code="";
    private String login="";
    private String pass="";

    private MediaRenrarex mediaPlayer;

    private SharedPreferences pref_personal;
	/**
	 * Read once in onCreate (default true); later preference changes do not reach this service
	 * until it is recreated.
	 */
	private boolean setting_autoset_parking = false;

	/**
	 * Builds helpers, restores cached state, starts the scheduler and the optional socket handler,
	 * and finally promotes the service to foreground under ID_NOTIFICATION.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

        renrarex=new ApiRenrarex();
        renrarex.init(ctx);
		formatter = NumberFormat.getInstance();
		formatter.setMaximumFractionDigits(5);
		// Get data for GPS Geolocation

		location_gps = LocationGPS.getInstance();
		location_gps.GEO_TIMER = 10000;
		if(location_gps!=null) location_gps.enableLocationListening();

		notification_renrarex=NotificationRenrarex.getInstance(ctx);
		intent_auth=new Intent(ctx,ActivityLogin.class);
		intent_parking=new Intent(ctx,ActivityParking.class);
		intent_parking.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT); //Если экран уже создан, то вызовет onNewIntent

		mediaPlayer=MediaRenrarex.getInstance(ctx);

		pref_db = DbAdapterSetting.getInstance(ctx);
		pref_personal=PreferenceManager.getDefaultSharedPreferences(ctx);

		id_driver=pref_db._getString("id_driver", "");
        code=pref_db._getString("code", "");
        login=pref_db._getString("login", "");
        pass=pref_db._getString("pass", "");

		enable_robot=pref_db._getString("enable_robot", "0");

		// Built once from the cached "parking_array"; autoSetOnParking searches its parking_array
		// for the parking containing a position.
		parking = new Parking(pref_db._getString("parking_array", "[]"));

		parking_from_server =pref_db._getString("queue_parking", "0");
		numberInQueue =pref_db._getString("queue_number_in", "0");

		setting_autoset_parking=pref_personal.getBoolean("gps_parking",true);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// SCREEN_DIM_WAKE_LOCK keeps the screen on, dimmed, and ACQUIRE_CAUSES_WAKEUP turns it on
		// when the lock is acquired.
		wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "Renrarex_update");
		wl.acquire();

		// Runs at once, then 3 s after each run ends. The single thread means ticks never overlap,
		// and Update's own TIMEOUT_TIMER check decides whether a tick contacts the server.
		timer.scheduleWithFixedDelay(new MyTimerTask(), 0, 3000, TimeUnit.MILLISECONDS);

		// Created whether or not the "ws" setting is on, so onDestroy can always call ws.stop().
		ws=new WSHandlerOrders(ctx,code,login,pass);

		// One receiver registered for two actions; the single unregisterReceiver in onDestroy
		// removes both registrations.
		registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation"));
		registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ActivitySendSOS.RequestLocation"));

		if(pref_db._getString("ws","0").equals("1")) {
			ws.start();
		}

		// Launcher intent opened when the ongoing notification is tapped.
		Intent intent=new Intent(this,ActivityStart.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		startForeground(ID_NOTIFICATION, notification_renrarex.getNotification(intent, R.drawable.ic_stat_renrarex, getString(R.string.app_name), getString(R.string.waiting_order), false));
	}
	
	/**
	 * If the system kills the service, it restarts it and redelivers the last intent; the intent's
	 * content is not used here.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_REDELIVER_INTENT;
	}

	/**
	 * in_process is set before the scheduler shuts down, so any tick that starts afterwards does
	 * not send a request. shutdown lets a tick that is already running finish.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		if(location_gps!=null) location_gps.disableLocationListening();
		in_process=true;
		StopTimer();
		ws.stop();
		if(wl!=null) wl.release();
		// The "switch" setting is reset only when neither the parking screen nor the order screen
		// is running.
		if(renrarex.isActivityParkingRunning()==false && renrarex.isActivityOrder2Running()==false) {
			pref_db._put("switch","0");
		}
		stopForeground(true);
		super.onDestroy();
	}

	/***
	 * Обработчик событий от других классов
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// ChangeLocation updates the buffer. RequestLocation replays last_location under the
			// ChangeLocation action, so the SOS screen receives it like a normal fix; before the
			// first fix nothing is sent. This receiver also listens for ChangeLocation, so the
			// replay also reaches onLocationChanged here and re-buffers the same point.
			String action = intent.getAction();
			Bundle data = intent.getExtras();
			if ("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation".equals(action)) {
				onLocationChanged(data);
			}else if("ru.renrarex.renrarexTaxi.ActivitySendSOS.RequestLocation".equals(action)) {
				if(last_location!=null) SendToReceiver("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation",last_location);
			}
		}
	};

	/***
	 * Отправка результата другим классам
	 */
	public void SendToReceiver(String action, Bundle data) {
		// Any exception is printed and swallowed, so callers never learn that a send failed.
		try {
			Intent intent = new Intent(action);
			intent.setPackage(ctx.getPackageName());
			intent.putExtras(data);
			ctx.sendBroadcast(intent);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

	/***
	 * TIMER
	 */
	public void StopTimer() {
		// Nulling the field after shutdown makes a second call do nothing.
		if(this.timer!=null) {
			this.timer.shutdown();
			this.timer = null;	
		}
	}
	
	/**
	 * While the accepted-order screen is running, ticks skip Update entirely, so no polling
	 * happens then.
	 */
	public class MyTimerTask implements Runnable {

		@Override
		public void run() {
			if(renrarex.isActivityOrder2AcceptedRunning()==false) {
				Update(); // Вызов основной функции обновления заявок и паркинга
			}
		}
	}

	/***
	 * Основной метод получения параметров Parkings, Orders and etc
	 */
	public void Update() {
		if(in_process==false) {
			long CURRENT_TIME = SystemClock.elapsedRealtime();
			if((CURRENT_TIME - LAST_TIME_UPTADE) >= TIMEOUT_TIMER) {
				in_process = true;
				// With robots disabled the server always receives "0" as the robot version.
				if(enable_robot.equals("0")) hash_robot="0";

				String sent_geo_array_string;
				// The point is copied under the lock so the network call runs without holding it
				// while fixes keep arriving.
				synchronized (this) { sent_geo_array_string = geo_array_string; }
				Bundle response = renrarex.UpdateParkingAndOrder(hash_parking, hash_orders, hash_exchange, hash_yandex, sent_geo_array_string, hash_robot);

				// Cleared before the alerts and the response handling; later ticks cannot overlap
				// anyway, since they run on the same single thread.
				in_process = false;

				// Taken after the call returns, so the interval is counted from the response, not
				// from the start of the request.
				LAST_TIME_UPTADE = SystemClock.elapsedRealtime();

				//Проверка на фейковый GPS
				AlertMockPosition.getInstance().showDialogIfMockEnabled(ctx);
				//Проверка на проблемы с GPS
				AlertProblemOfGps.getInstance().alarmIfProblem(ctx);
				//Проверка на проблемы с интернетом
				AlertProblemOfInternet.getInstance().alarmIfProblem(ctx);

				// A null response sends ACTION_ERROR_CONNECT with an empty bundle; the scheduler
				// keeps running and retries after TIMEOUT_TIMER.
				if (response == null) {
					SendToReceiver(ACTION_ERROR_CONNECT, new Bundle());
				} else {
					AlertProblemOfInternet.getInstance().setCurrentTimeAsLastSuccessResponseTime();
					synchronized (this) {
						// The buffer is cleared only if no newer fix replaced it during the
						// request. Example: "[[t1,g1]]" was sent and a fix at t2 arrived
						// meanwhile; the strings differ, so [[t2,g2]] stays for the next request.
						if (geo_array_string.equals(sent_geo_array_string)) {
							geo_array = new JSONArray();
							geo_array_string = "";
						}
					}
					CheckCodeResponse(response);
				}
			}
		}
	}

	/***
	 * Основная функция обработки JSON
	 * @param response
	 */
	public void CheckCodeResponse(Bundle response) {

		// Dispatches on "code". -9 and -1 are only logged, -2 is ignored, and any other value not
		// listed does nothing. The remaining negative codes stop the service and report, as
		// ACTION_UPDATE_ERROR when the parking screen is running and otherwise as a notification.
		// Code 1 carries the "data" JSON. Any exception, such as a missing key, is printed and
		// ends processing, so fields not yet applied keep their old values for the next
		// comparison.
		try {
			int code_response = response.getInt("code");
			boolean state_activity_parking = renrarex.isActivityParkingRunning();

			if (code_response == -9) {
				Logs.e(LOG_TAG,"CODE_ERROR_APPLICATION");

			} else if (code_response == ApiRenrarex.CODE_ERROR_AUTH) { // session failed
				// stopSelf only requests the stop; this branch still finishes, and onDestroy later
				// shuts down the timer.
				this.stopSelf();
				if (state_activity_parking == false) {
					notification_renrarex.show(ID_NOTIFICATION_ERROR, notification_renrarex.getNotification(intent_auth, R.drawable.ic_launcher_deactive, getString(R.string.app_name), getString(R.string.error_fail_session), false));
				}
				if (state_activity_parking == true) {
					Bundle bundle = new Bundle();
					bundle.putInt("code_response", code_response);
					bundle.putString("success", "0");
					SendToReceiver(ACTION_UPDATE_ERROR, bundle);
				}

			} else if (code_response == -2) {
				// ignored

			} else if (code_response == -3) { // balance
				this.stopSelf();
				if (state_activity_parking == true) {
					Bundle bundle = new Bundle();
					bundle.putInt("code_response", code_response);
					SendToReceiver(ACTION_UPDATE_ERROR, bundle);
				} else {
					notification_renrarex.show(ID_NOTIFICATION_ERROR, notification_renrarex.getNotification(intent_parking, R.drawable.ic_launcher_deactive, getString(R.string.app_name), getString(R.string.error_balance), false));
				}

			} else if (code_response == -4) { // user not active
				this.stopSelf();
				if (state_activity_parking == true) {
					Bundle bundle = new Bundle();
					bundle.putInt("code_response", code_response);
					SendToReceiver(ACTION_UPDATE_ERROR, bundle);
				} else {
					notification_renrarex.show(ID_NOTIFICATION_ERROR, notification_renrarex.getNotification(intent_auth, R.drawable.ic_launcher_deactive, getString(R.string.app_name), getString(R.string.error_no_active_user), false));
				}

			} else if (code_response == -15) { // car errors
				this.stopSelf();
				if (state_activity_parking == true) {
					Bundle bundle = new Bundle();
					bundle.putInt("code_response", code_response);
					// For -15 the server's raw "data" text is passed on to the screen as "d".
					bundle.putString("d", response.getString("data"));
					SendToReceiver(ACTION_UPDATE_ERROR, bundle);
				} else {
					notification_renrarex.show(ID_NOTIFICATION_ERROR, notification_renrarex.getNotification(intent_parking, R.drawable.ic_launcher_deactive, getString(R.string.app_name), getString(R.string.error_no_car), false));
				}

			} else if (code_response == -16) {
				this.stopSelf();
				if (state_activity_parking == true) {
					Bundle bundle = new Bundle();
					bundle.putInt("code_response", code_response);
					SendToReceiver(ACTION_UPDATE_ERROR, bundle);
				} else {
					notification_renrarex.show(ID_NOTIFICATION_ERROR, notification_renrarex.getNotification(intent_parking, R.drawable.ic_launcher_deactive, getString(R.string.app_name), getString(R.string.error_no_car), false));
				}

			} else if (code_response == -10) {
				this.stopSelf();
				if (state_activity_parking == true) {
					Bundle bundle = new Bundle();
					bundle.putInt("code_response", code_response);
					SendToReceiver(ACTION_UPDATE_ERROR, bundle);
				} else {
					notification_renrarex.show(ID_NOTIFICATION_ERROR, notification_renrarex.getNotification(intent_parking, R.drawable.ic_launcher_deactive, getString(R.string.app_name), getString(R.string.error_no_car), false));
				}

			} else if(code_response == -1) {
				Logs.e(LOG_TAG,"CODE_ERROR_PARAMEMER");

			} else if (code_response == -18) {
				this.stopSelf();
				if (state_activity_parking == true) {
					Bundle bundle = new Bundle();
					bundle.putInt("code_response", code_response);
					SendToReceiver(ACTION_UPDATE_ERROR, bundle);
				} else {
					notification_renrarex.show(ID_NOTIFICATION_ERROR, notification_renrarex.getNotification(intent_parking, R.drawable.ic_launcher_deactive, getString(R.string.app_name), getString(R.string.error_no_car), false));
				}

			} else if ((code_response == -7) || (code_response == -5) || (code_response == -6)) { // shift expired
				this.stopSelf();
				if (state_activity_parking == true) {
					Bundle bundle = new Bundle();
					bundle.putInt("code_response", code_response);
					SendToReceiver(ACTION_UPDATE_ERROR, bundle);
				} else {
					notification_renrarex.show(ID_NOTIFICATION_ERROR, notification_renrarex.getNotification(intent_parking, R.drawable.ic_launcher_deactive, getString(R.string.app_name), getString(R.string.error_shift_exp), false));
				}
			} else if (code_response == 1) {
				JSONObject response_data = new JSONObject(response.getString("data"));

				// When "order" is present, the order screen opens with it and nothing else in the
				// response is applied: hashes, counts, timeout and balance all stay as they were.
				if (response_data.has("order")) { //уже назначен заказ
					JSONObject order = response_data.getJSONObject("order");
					JSONObject rate = response_data.getJSONObject("order").getJSONObject("rate");
					boolean itsYandex=false;
					String type = order.getString("exchange_type");
					String status = order.getString("status");
					if("yandex".equals(type))itsYandex=true;
					ActivityOrder.startIntent(ctx, status, order.toString(),rate.toString(), 0, 4,itsYandex);

				}else{

                    // Each of the four sections is required; getJSONObject throws if one is
                    // missing, and the whole response is dropped.
                    JSONObject parkings = response_data.getJSONObject("parkings");
                    JSONObject orders = response_data.getJSONObject("orders");
                    JSONObject exchange = response_data.getJSONObject("exchange");
                    JSONObject yandex = response_data.getJSONObject("yandex");

                    String _parking_from_server = response_data.getString("p_id");
                    String _numberInQueue = response_data.getString("nq");
                    String _robot_express_allow = response_data.getString("robot_express_allow");
                    String _robot_booking_allow = response_data.getString("robot_booking_allow");
                    String _yandex_rating = response_data.getString("yandex_rating");
                    String _driver_balance = "";
                    String _driver_status = null;
                    int _timeout = TIMEOUT_TIMER;

                    //------------------------------------------------------------------------------------------------------------------
                    // Models.Parking number and NumberInQueue
                    if (!response_data.isNull("timeout")) {
                        // "timeout" arrives as text. A non-numeric value throws here, before
                        // anything has been stored.
                        _timeout = Integer.valueOf(response_data.getString("timeout"));
                    }
                    if (!response_data.isNull("balance")) _driver_balance = response_data.getString("balance");
                    if (!response_data.isNull("status")) _driver_status = response_data.getString("status");

                    // Queue state is written to the settings store only when it differs from the
                    // held value.
                    if (!_parking_from_server.equals(parking_from_server)) {
                        parking_from_server = response_data.getString("p_id");
                        pref_db._put("queue_parking", parking_from_server);
                    }
                    if (!_numberInQueue.equals(numberInQueue)) {
                        numberInQueue = response_data.getString("nq");
                        pref_db._put("queue_number_in", numberInQueue);
                    }
                    if (!_robot_express_allow.equals(robot_express_allow)) {
                        robot_express_allow = _robot_express_allow;
                        pref_db._put("robot_express_allow", robot_express_allow);
                    }
                    if (!_robot_booking_allow.equals(robot_booking_allow)) {
                        robot_booking_allow = _robot_booking_allow;
                        pref_db._put("robot_booking_allow", robot_booking_allow);
                    }
                    if (!_yandex_rating.equals(yandex_rating)) {
                        yandex_rating = _yandex_rating;
                        pref_db._put("yandex_rating", yandex_rating);
                    }

                    // Проверка новой даты обновления списков
                    String new_hash_parking = parkings.getString("h");
                    String new_hash_orders = orders.getString("h");
                    String new_hash_exchange = exchange.getString("h");
                    String new_hash_yandex = yandex.getString("h");
                    // The string "[]" marks an empty robot section; otherwise its "updated_at"
                    // acts as the version. Because hash_robot starts as "null", the first robot
                    // section after start is stored, broadcast and sounded.
                    if (enable_robot.equals("1") && !response_data.getString("robot").equals("[]")) {
                        JSONObject robot = response_data.getJSONObject("robot");
                        String new_hash_robot = robot.getString("updated_at");
                        if (!new_hash_robot.equals(hash_robot)) {

                            pref_db._put("robots_parameters_" + code + "_" + id_driver, robot.toString());
                            hash_robot = new_hash_robot;

                            Bundle bundle = new Bundle();
                            SendToReceiver(ACTION_UPDATE_ROBOT, bundle);

                            mediaPlayer.play("rington_notification");
                        }
                    }

                    // A null or unchanged status broadcasts nothing.
                    if (_driver_status != null && !_driver_status.equals(driver_status)) {
                        Bundle bundle = new Bundle();
                        bundle.putString("status", _driver_status);
                        SendToReceiver(ACTION_UPDATE_STATUS, bundle);
                        driver_status = _driver_status;
                    }

                    // Orders
                    boolean update_list_view = false;
                    if (!new_hash_orders.equals(hash_orders)) {
                        temp_orders_list = orders.getJSONArray("d").toString();
                        pref_db._put("temp_orders", temp_orders_list);
                        hash_orders = new_hash_orders;
                        // The count is re-parsed from the cached text; SoundNewOrders compares it
                        // later.
                        count_order = new JSONArray(temp_orders_list).length();
                        update_list_view = true;
                    }

                    // Биржа всех бирж
                    if (!new_hash_exchange.equals(hash_exchange)) {
                        temp_exchange_list = exchange.getJSONArray("d").toString();
                        pref_db._put("temp_exchange", temp_exchange_list);
                        hash_exchange = new_hash_exchange;
                        count_order_exchange = new JSONArray(temp_exchange_list).length();
                        update_list_view = true;
                    }

                    // Яндекс биржа
                    if (!new_hash_yandex.equals(hash_yandex)) {
                        temp_yandex_list = yandex.getJSONArray("d").toString();
                        pref_db._put("temp_yandex", temp_yandex_list);
                        hash_yandex = new_hash_yandex;
                        count_order_yandex = new JSONArray(temp_yandex_list).length();
                        update_list_view = true;
                    }

                    if (update_list_view == true) {
                        Bundle bundle = new Bundle();
                        bundle.putInt("code", code_response);
                        if(last_location!=null) {
							bundle.putDouble("lat",last_location.getDouble("lat"));
							bundle.putDouble("lon",last_location.getDouble("lon"));
						}
                        SendToReceiver(ACTION_UPDATE_ORDERS, bundle);
                    }

                    // Parkings
                    if (!new_hash_parking.equals(hash_parking)) {

                        // Unlike the order lists, the parking broadcast carries the full list text
                        // plus the current queue state. Its count is the sum of the per-parking
                        // "o" values.
                        String temp_parking_list = parkings.getJSONArray("d").toString();
                        pref_db._put("temp_parkings", temp_parking_list);

                        Bundle bundle = new Bundle();
                        bundle.putInt("code", code_response);
                        bundle.putString("parking_list", temp_parking_list);
                        bundle.putString("parking_from_server", parking_from_server);
                        bundle.putString("number_in_queue", numberInQueue);
                        SendToReceiver(ACTION_UPDATE_PARKINGS, bundle);

                        hash_parking = new_hash_parking;
                        count_orders_parking = CountOrdersInParkings(new JSONArray(temp_parking_list));
                    }

                    // Stored and broadcast only on a change; see driver_balance for how a missing
                    // balance is treated.
                    if (!_driver_balance.equals(driver_balance)) {
                        driver_balance = _driver_balance;
                        pref_db._put("balance", driver_balance);
                        Bundle bundle = new Bundle();
                        bundle.putString("balance", driver_balance);
                        SendToReceiver(ACTION_UPDATE_BALANCE, bundle);
                    }

                    // Runs after all counts are updated for this response, so it compares the new
                    // counts with the previous ones.
                    SoundNewOrders();
                    // Called on every successful response; its result is not used here.
                    OpenOrder(response_data);

                    // Новое значение TIMEOUT_TIMER
                    if (_timeout != TIMEOUT_TIMER) {
                        if ((_timeout >= 6000) && (_timeout <= 45000)) TIMEOUT_TIMER = _timeout;
                        else TIMEOUT_TIMER = 12000;
                    }
                }
			}
		}catch(NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Entries whose "o" is missing or not an integer are skipped. Example:
	 * [{"o":"2"},{"o":"x"},{"o":"3"}] gives 5.
	 */
	private int CountOrdersInParkings(JSONArray parkings) {
		int count_orders_parking_inner = 0;
		int count_parkings = parkings.length();
		for(int i = 0; i < count_parkings; i++) {
			try {
				count_orders_parking_inner+=Integer.valueOf(parkings.getJSONObject(i).getString("o"));
			} catch(JSONException e) {
				e.printStackTrace();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return count_orders_parking_inner;
	}
	
	/**
	 * Plays at most one sound per call, and only when some count grew; shrinking lists stay
	 * silent. Example: orders go 3→4 and parkings 5→2, so it rings. After the first response, any
	 * non-empty list rings because every _prev starts at 0.
	 */
	private void SoundNewOrders() {
		if(count_orders_parking>count_orders_parking_prev
			|| count_order>count_order_prev
			|| count_order_exchange>count_order_exchange_prev
			|| count_order_yandex>count_order_yandex_prev) {
			mediaPlayer.play("rington_new_order");
		}
		count_orders_parking_prev = count_orders_parking;
		count_order_prev = count_order;
		count_order_exchange_prev = count_order_exchange;
		count_order_yandex_prev = count_order_yandex;
	}

	/**
	 * "current_order" equal to "0" means there is no current order; otherwise it is order JSON
	 * text. The accepted-order screen opens unless the status is fail, reserved or manual, and the
	 * method returns true only then. Once that screen runs, MyTimerTask stops polling. A missing
	 * key or bad JSON is sent to ErrorReporting and yields false.
	 */
	public boolean OpenOrder(JSONObject response_data) {
		boolean flag = false;
		try {
			String response = response_data.getString("current_order");
			if (!response.equals("0")) {
				JSONObject order = new JSONObject(response);
				JSONObject rate = order.getJSONObject("rate");
				String order_status = order.getString("status");
				if (!order_status.equals("fail") && !order_status.equals("reserved") && !order_status.equals("manual")) {
					//Попробуем открыть сразу
					ActivityOrder2Accepted.startIntent(ctx, order.toString(),rate.toString(), false);
					flag = true;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
			new ErrorReporting(this).sendToRenrarex("OpenOrder ERROR", e);
		} catch (NullPointerException e) {
			e.printStackTrace();
			new ErrorReporting(this).sendToRenrarex("OpenOrder ERROR", e);
		} catch (Exception e) {
			e.printStackTrace();
			new ErrorReporting(this).sendToRenrarex("OpenOrder ERROR", e);
		}
		return flag;
	}
	
	
	/**
	 * Stops a second lookup from starting while one is running; the receiver sets it and the
	 * worker thread clears it.
	 */
	private boolean flag_finding_parking = false;
	/**
	 * Skipped when the setting is off, a lookup is running, or "buzymode" is "1". The worker
	 * treats "0" from findParkingByGeo as no match and calls SetParking only for a parking other
	 * than the current one. It records the new id only if the server accepted it.
	 */
	private void autoSetOnParking(final String current_geo) {
		if(setting_autoset_parking==true) {
			if(flag_finding_parking==false) {
				boolean isBuzy=pref_db._getString("buzymode", "0").equals("1");
				if(!isBuzy) {
					flag_finding_parking = true;
					Thread thread_auto_set_parking = new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								String id_parking = Geometry.findParkingByGeo(current_geo, parking.parking_array);
								if (!id_parking.equals("0")) {
									if (!id_parking.equals(parking_from_server)) {
										boolean success = renrarex.SetParking(id_parking);
										if (success) {
											pref_db._put("queue_parking", id_parking);
											parking_from_server = id_parking;
										}
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
							// Outside the try, so the flag is cleared even after an exception and
							// later fixes can start a new lookup.
							flag_finding_parking = false;
						}
					});
					thread_auto_set_parking.start();
				}
			}
		}
	}

	
	// GPS Geolocation
	public void onLocationChanged(Bundle location_bundle) {
		last_location=location_bundle;
		// Example: a latitude of 55.7558261 formats as "55.75583"; in locales that use a decimal
		// comma, "55,75583" becomes "55.75583".
		String _lat = formatter.format(location_bundle.getDouble("lat")).replace(",", ".");
		String _lon = formatter.format(location_bundle.getDouble("lon")).replace(",", ".");
		String _date = String.valueOf(location_bundle.getLong("date"));
		String _speed = String.valueOf(location_bundle.getFloat("speed") * 3600 / 1000);
		String geo = ApiRenrarex.formatGPS(_lat, _lon);
		JSONArray obj_gps = new JSONArray();
		obj_gps.put(_date);
		obj_gps.put(geo);
		// The buffer is replaced rather than appended, so a request carries only the newest fix.
		synchronized (this) {
			geo_array = new JSONArray();
			geo_array.put(obj_gps);
			geo_array_string = String.valueOf(geo_array);
		}

		//Автоматическое определение паркинга
		autoSetOnParking(geo);
	}

}
