/*
 * Runs the screen for an order in progress. onCreate reads the order from the launch extras, stops
 * ServiceUpdates, broadcasts a parking close and starts ServiceOrder2 if it is not already
 * running. It then registers one receiver for broadcasts from the order service, FragmentOrder and
 * the completion screen, and shows FragmentOrder. The receiver updates the shared fields
 * status_order, data_order, data_order_rate and id_reason_fail, and the in_procces_completing flag
 * decides whether service messages are handled. Every exit goes through finish(), which stops the
 * order service, restarts ServiceUpdates and opens ActivityParking. The drawer's other pages are
 * loaded only after the drawer closes.
 */
package com.renrarex.renrarexTaxi;

import Adapter.AdapterDrawerOrder;

import Db.DbAdapterSetting;

import Models.Order;

import Tools.ApiRenrarex;
import Tools.Dialogs;
import Tools.MediaRenrarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.yandex.metrica.YandexMetrica;

import fragments.FragmentBalans;
import fragments.FragmentContacts;
import fragments.FragmentOrder;
import fragments.FragmentRobot2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import services.ServiceOrder2;
import services.ServiceUpdates;

public class ActivityOrder extends ActivityBase {
	final String LOG_TAG = ActivityOrder.class.getSimpleName();
	final boolean DEBUG = false;
	
	public static final String ACTION_RECEIVED = "ru.renrarex.renrarexTaxi.ActivityOrder.Received";
	public static final String ACTION_REQUEST_DATA = "ru.renrarex.renrarexTaxi.ActivityOrder.RequestData";
	public static final String ACTION_CHANGE_STATUS = "ru.renrarex.renrarexTaxi.ActivityOrder.ChangeStatus";
	public static final String ACTION_TAXOMETR = "ru.renrarex.renrarexTaxi.ActivityOrder.UseTaxometr";
	public static final String ACTION_PROSTOI = "ru.renrarex.renrarexTaxi.ActivityOrder.Prostoi";
	/**
	 * ACTION_WIDGET and ACTION_NO_WIDGET hold the same strings the receiver compares in its last
	 * two checks, so broadcasts built from them toggle enable_widget_after_pause.
	 */
	public static final String ACTION_WIDGET = "ru.renrarex.renrarexTaxi.ActivityOrder.Widget";
	public static final String ACTION_NO_WIDGET = "ru.renrarex.renrarexTaxi.ActivityOrder.NoWidget";
	/**
	 * Boolean extra key read in onCreate; when it is true the task is moved to the back right
	 * after creation, while the order service keeps running.
	 */
	public static final String EK_START_ACTIVITY_IN_BACKGROUND = "EK_START_ACTIVITY_IN_BACKGROUND";
	
	private Context ctx;
	private ApiRenrarex renrarex;
	private DbAdapterSetting pref_db;
	/**
	 * Replaced by the bundle of a RestoreOrder broadcast and passed as arguments to FragmentOrder
	 * each time that page is loaded, so a restored bundle takes effect on the next load of the
	 * order page.
	 */
	public Bundle extras;
	
	private LinearLayout mSliderLayout;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private AdapterDrawerOrder mDrawAdapter;
	private Menu mainMenu;
	/**
	 * String resource id of the page now shown. 0 means none, so the first loadFragment call
	 * always proceeds; a call with the current id does nothing.
	 */
	private int fragment_name = 0;
	private String name_taxi_fleet = "";
	/**
	 * While true, AuthError, Data and Deny broadcasts from the order service are ignored.
	 * FragmentOrder and ActivityOrder2Completed share this one flag, and either of them can clear
	 * it.
	 */
	private boolean in_procces_completing = false;
	/**
	 * onPause and onResume send the pause and resume broadcasts only while this is true, and
	 * onResume sets it back to true. A NoWidget broadcast therefore suppresses just one
	 * pause/resume pair.
	 */
	public boolean enable_widget_after_pause = true;
	private MediaRenrarex mediaPlayer;
	/**
	 * Launch-time mode. With 1, a Finish broadcast clears the "switch" setting. With 4, the accept
	 * ringtone plays when ServiceUpdates was running at start. The default 2 triggers neither.
	 */
	private int continuation = 2;
	/**
	 * onResume closes the activity once this is STATUS_ORDER_FAIL, STATUS_ORDER_MANUAL or
	 * STATUS_ORDER_COMPLETE.
	 */
	private String status_order = Order.STATUS_ORDER_ACCEPTED;
	private String data_order = "";
	private String data_order_rate = "";
	private int id_reason_fail = 0;
	/**
	 * Set from a Finish broadcast. When true, finish() copies the four order fields into the
	 * ActivityParking intent.
	 */
	private boolean complete_withot_driver = false;
	
	/**
	 * Each broadcast carries one action, so at most one of the checks below matches. The
	 * independent ifs keep the state flags updated even while service messages are gated.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Bundle data = intent.getExtras();
            //Сохраняем данные для восстановления заказа
            if (("ru.renrarex.renrarexTaxi.FragmentOrder.RestoreOrder").equals(action)){
            	extras = data;
            }
            if (("ru.renrarex.renrarexTaxi.FragmentOrder.Proccess").equals(action)){
            	in_procces_completing = true;
            }
            if (("ru.renrarex.renrarexTaxi.FragmentOrder.NoProccess").equals(action)){
            	in_procces_completing = false;
            }
            
			//Если FragmentOrder не обрабатывает сообщение
            if (!in_procces_completing){            
	            //Провекра ошибки авторизации
	            if (("ru.renrarex.renrarexTaxi.ServiceOrder2.AuthError").equals(action)){
	            	actiontReceivedAuthError(data);
	            }
	            
	            //Провекра прихода новых данных
	            if (("ru.renrarex.renrarexTaxi.ServiceOrder2.Data").equals(action)){
	            	actiontReceivedData(data);
	            }
	            
	            //Провекра отказа
	            if (("ru.renrarex.renrarexTaxi.ServiceOrder2.Deny").equals(action)){
	            	// The order is marked complete before closing, so the stored status agrees
	            	// with the closed screen.
	            	status_order = Order.STATUS_ORDER_COMPLETE;
	            	ActivityOrder.this.finish();
	            }
            }
            
            //Провекра результата завершения заказа
            if (("ru.renrarex.renrarexTaxi.ActivityOrder2Completed.Finish").equals(action)){
            	if (continuation == 1){
            		//сносим настройку switch
            		pref_db.put("switch", "0");
            	}
            	
            	//Если заказ завершен без водителя, данные заказа будут переданы в ActivityParking
            	if (data != null && data.containsKey("complete_withot_driver")) complete_withot_driver = data.getBoolean("complete_withot_driver");
            	
            	ActivityOrder.this.finish();	
            }
            	
            //If ActivityOrder2Completed's procces completing order
            if (("ru.renrarex.renrarexTaxi.ActivityOrder2Completed.In_process").equals(action)){
            	in_procces_completing = true;
            }
            
            //If ActivityOrder2Completed's ended
            if (("ru.renrarex.renrarexTaxi.ActivityOrder2Completed.No_in_process").equals(action)){
            	in_procces_completing = false;
            }
            
            if (("ru.renrarex.renrarexTaxi.ActivityOrder.Widget").equals(action)){
            	enable_widget_after_pause = true;
            }
            
            if (("ru.renrarex.renrarexTaxi.ActivityOrder.NoWidget").equals(action)){
            	enable_widget_after_pause = false;
            }

        }
    };
    /**
     * True only between onResume and onPause.
     */
    public boolean mRun = false;
	
	/*
	 * Based Actions
	 */
	public static Intent getIntent (Context ctx, String status_order, String data_order, String data_order_rate, int time_Accepted, int continuation)
	{
		// FLAG_ACTIVITY_REORDER_TO_FRONT brings an existing instance forward instead of creating
		// another, and onNewIntent then stores the new intent. FLAG_ACTIVITY_NEW_TASK allows the
		// call from a non-activity context such as a service.
		Intent intent = new Intent(ctx, ActivityOrder.class);
		intent.putExtra("status_order", status_order);
		intent.putExtra("data_order", data_order);
		intent.putExtra("data_order_rate", data_order_rate);
		intent.putExtra("time_Accepted", time_Accepted);
		intent.putExtra("continuation", continuation);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		return intent;
	}
	public static void startIntent (Context ctx, String status_order, String data_order, String data_order_rate, int time_Accepted, int continuation, boolean startInBackground)
	{
		Intent intent = getIntent(ctx, status_order, data_order, data_order_rate, time_Accepted, continuation);
		// This extra is the only difference from getIntent; onCreate checks it to decide on
		// moveTaskToBack.
		intent.putExtra(EK_START_ACTIVITY_IN_BACKGROUND, startInBackground);
		ctx.startActivity(intent);
	}
	public static void startIntent (Context ctx, String status_order, String data_order, String data_order_rate, int time_Accepted, int continuation)
	{
		// Same as the full overload with the activity brought to the foreground.
		startIntent(ctx, status_order, data_order, data_order_rate, time_Accepted, continuation, false);
	}
	
    /**
     * Drawer item chosen by the user and waiting for the drawer to finish closing; 0 means nothing
     * is pending.
     */
    private int drawer_id_name = 0;
	    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Keeps the display on for the whole time the order screen is in the window.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		super.onCreate(savedInstanceState);

		this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		this.getSupportActionBar().setHomeButtonEnabled(true);
		this.getSupportActionBar().setDisplayShowTitleEnabled(true);
		
		setContentView(R.layout.activity_order);
		
		// Smallest screen side in dp. For example, 480x800 px at density 1.5 gives 320x533 dp, so
		// the smallest side is 320, which is below 360, and the screen is locked to portrait.
		// Wider devices may rotate.
		float scaleFactor = getResources().getDisplayMetrics().density;
		float widthDp =  getResources().getDisplayMetrics().widthPixels / scaleFactor;
		float heightDp = getResources().getDisplayMetrics().heightPixels / scaleFactor;
		float smallestWidth = widthDp < heightDp ? widthDp : heightDp;
		if(smallestWidth < 360){
			setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		ctx = this;
		
		//Инициализация ApiRenrarex
		renrarex = new ApiRenrarex();
		renrarex.init(ctx);
		
		//Плеер для звуковых уведомлений
		mediaPlayer = MediaRenrarex.getInstance(ctx);
		
		pref_db = DbAdapterSetting.getInstance(ctx);
		name_taxi_fleet = pref_db.getString("service_name", "");
		
		// Without extras there is no order to show, so the else branch reports an error and
		// closes.
		extras = this.getIntent().getExtras();
		if(extras != null){
			if (extras.containsKey("continuation")) continuation = extras.getInt("continuation");
			if (extras.containsKey("status_order")) status_order = extras.getString("status_order");
			if (extras.containsKey("data_order")) data_order = extras.getString("data_order");
			if (extras.containsKey("data_order_rate")) data_order_rate = extras.getString("data_order_rate");
			if (extras.containsKey("id_reason_fail")) id_reason_fail = extras.getInt("id_reason_fail");
			
			boolean startInBackground = false;
			if (extras.containsKey(EK_START_ACTIVITY_IN_BACKGROUND)){
				startInBackground = extras.getBoolean(EK_START_ACTIVITY_IN_BACKGROUND);
			}
			
			// moveTaskToBack(true) sends the whole task behind other apps without finishing it, so
			// the rest of onCreate still runs.
			if (startInBackground) moveTaskToBack(true);
			
			// Sets up the drawer and its toggle, which onPostCreate, onConfigurationChanged and
			// onOptionsItemSelected use.
			drawerInit();
			
			// May call finish() itself if neither a running order service nor usable extras exist.
			runServiceOrder(savedInstanceState);
			
			// Only senders holding C2D_MESSAGE (this app) can control the order through these.
			registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.FragmentOrder.RestoreOrder"), Manifest.permission.C2D_MESSAGE, null);
			registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.FragmentOrder.Proccess"), Manifest.permission.C2D_MESSAGE, null);
			registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.FragmentOrder.NoProccess"), Manifest.permission.C2D_MESSAGE, null);
			registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceOrder2.AuthError"), Manifest.permission.C2D_MESSAGE, null);
			registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceOrder2.Deny"), Manifest.permission.C2D_MESSAGE, null);
			registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceOrder2.Data"), Manifest.permission.C2D_MESSAGE, null);
			registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ActivityOrder2Completed.Finish"), Manifest.permission.C2D_MESSAGE, null);
			registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ActivityOrder2Completed.In_process"), Manifest.permission.C2D_MESSAGE, null);
			registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ActivityOrder2Completed.No_in_process"), Manifest.permission.C2D_MESSAGE, null);
			registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ActivityOrder.Widget"), Manifest.permission.C2D_MESSAGE, null);
			registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ActivityOrder.NoWidget"), Manifest.permission.C2D_MESSAGE, null);
			
			// fragment_name is still 0 here, so FragmentOrder is always created and receives
			// extras.
			loadFragment(R.string.drawername_order);
			yaOrderStarted(savedInstanceState);
		}else{
			Toast.makeText(ActivityOrder.this, ActivityOrder.this.getString(R.string.error_app), Toast.LENGTH_SHORT).show();
			this.finish();
		}
	}
	
	//==============================================================================================
	// Methods: base
	// onNewIntent saves the new Intent
	//==============================================================================================
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Only updates what getIntent returns; onCreate does not run again, so the stored extras
		// and order fields stay as they were.
		setIntent(intent);
	}
	
	private void runServiceOrder(Bundle savedInstanceState){
		// The accept sound plays only when this activity is what stopped the updates service, not
		// when the service was already stopped.
		if(renrarex.isServiceUpdatesRunning()){			
			ctx.stopService(new Intent(ctx, ServiceUpdates.class));
			SoundOnRunOrder();
		}
		
		/*
		 * Закрываем стоянку и запускаем заказ
		 * */
		Intent i = new Intent("ru.renrarex.renrarexTaxi.ServiceUpdates.CloseParking");
		// Sent on every start, whether or not the updates service was running.
		ctx.sendBroadcast(i);
		
		// There are three cases. If the service is already running, it is left alone. If it is not
		// running and extras are non-empty, it is started with those extras. Otherwise the order
		// cannot proceed and the activity closes.
		if(renrarex.isServiceOrder2Running() || (extras != null && !extras.isEmpty()) ){
			if (!renrarex.isServiceOrder2Running()){
				Intent intentServiceOrder2 = new Intent(ctx, services.ServiceOrder2.class);
				intentServiceOrder2.putExtras(extras);
				ctx.startService(intentServiceOrder2);
			}
		}else{
			Toast.makeText(ctx, "Error service order", Toast.LENGTH_LONG).show();
			this.finish();
		}
	}
	
	private void SoundOnRunOrder(){
		//Звуковое уведомлекние о действии
		if (continuation == 4){
			mediaPlayer.play("rington_accept_order");
			
			//Остановка плеера через 15 секунд
			new CountDownTimer(15000, 15000) {
		        public void onTick(long millisUntilFinished) {
		        }

		        public void onFinish() {
		        	if (mediaPlayer != null) mediaPlayer.stop();
		        }
		     }.start();
		}
	}

	private void actiontReceivedAuthError(Bundle data){
		// A missing "status" leaves the empty string, which matches neither branch, so the
		// broadcast is ignored.
		String new_status = "";
    	if (data.containsKey("status")){
    		new_status = data.getString("status");
    	}
    	//Если была ошибка получения сессии, нужно закрыть активити
    	if(new_status.equals("error_auth")){
    		Toast.makeText(ctx, ctx.getString(R.string.error_fail_session), Toast.LENGTH_LONG).show();
    		ActivityOrder.this.finish();
    	}else if(new_status.equals("success_re_auth")){
    		// After a successful re-login, a fresh ApiRenrarex is built and initialised like the
    		// one in onCreate.
    		renrarex = new ApiRenrarex();
    		renrarex.init(ctx);
    	}
	}
	
	private void actiontReceivedData(Bundle data){
		// The previous JSON is kept so vocalizeChanges can compare the payment type before and
		// after the update.
		String old_data_order = data_order;
		
    	/**
    	 * Тут будем обрабатывать заказ
    	 */
    	if (data.containsKey("status_order")){
    		status_order = data.getString("status_order");
    	}
    	if (data.containsKey("data_order")){
    		data_order = data.getString("data_order");
    	}
    	if (data.containsKey("data_order_rate")){
    		data_order_rate = data.getString("data_order_rate");
    	}
    	if (data.containsKey("id_reason_fail")){
    		id_reason_fail = data.getInt("id_reason_fail");
    	}
    	
    	vocalizeChanges(old_data_order, data_order);
	}
	
	private void vocalizeChanges(String old_data_order, String new_data_order){
    	try {
			// If either string is not valid JSON, for example the initial empty data_order, the
			// JSONException is caught and no sound plays.
			JSONObject obj_old_data_order = new JSONObject(old_data_order);
			JSONObject obj_new_data_order = new JSONObject(new_data_order);
			
			String cur_type_order = null;
			if (obj_old_data_order.has("p_type")){
				cur_type_order = obj_old_data_order.getString("p_type");
			}
			
			String new_type_order = null;
			if (obj_new_data_order.has("p_type")){
				new_type_order = obj_new_data_order.getString("p_type");
			}
			
			// A sound plays only when both p_type values exist and differ. For example, old "1"
			// and new "0" play changed_to_cash, and old "0" and new "1" play changed_to_cashless.
			// Old "1" and new "2" match neither branch and stay silent.
			if (cur_type_order != null && !cur_type_order.equals(new_type_order) && new_type_order != null){
				if (new_type_order.equals(String.valueOf(0))){
					MediaRenrarex.getInstance(ctx).playRawInOrder(R.raw.changed_to_cash, 1.0f);
				}else if (cur_type_order.equals(String.valueOf(0))){
					MediaRenrarex.getInstance(ctx).playRawInOrder(R.raw.changed_to_cashless, 1.0f);
				}
			}
    	} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void finish() {
		// Every close path, including the receiver, onResume and error exits, runs this sequence.
		// It stops the order service, restarts ServiceUpdates, opens ActivityParking and then
		// calls the real finish.
		dismissDialogs();
		ctx.stopService(new Intent(ctx, services.ServiceOrder2.class));
		Intent intentUpdate = new Intent();
		intentUpdate.setClass(ctx, ServiceUpdates.class);
		ctx.startService(intentUpdate);
		
		Intent intent1 = new Intent();		
		intent1.setClass(ctx, ActivityParking.class);
		intent1.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		//Если заказ завершен без водителя, передаем данные заказа в ActivityParking
		if (complete_withot_driver){
			intent1.putExtra("status_order", status_order);
			intent1.putExtra("data_order", data_order);
			intent1.putExtra("data_order_rate", data_order_rate);
			intent1.putExtra("id_reason_fail", id_reason_fail);
		}
		ActivityOrder.this.startActivity(intent1);
		super.finish();
	}
	
	@Override
	public void onBackPressed(){
		// From any other page, Back returns to the order page. On the order page a message is
		// shown and the activity stays open, so the order cannot be left with Back.
		if(fragment_name != R.string.drawername_order)
			loadFragment(R.string.drawername_order);
		else {
			Dialogs.showMessageDialog(ctx, ctx.getString(R.string.order_onbackpress));
		}
	}
	
	@Override
	protected void onDestroy(){
		try{
			// When onCreate took the error path, the receiver was never registered, and
			// unregisterReceiver throws IllegalArgumentException; the catch absorbs that.
			unregisterReceiver(broadcastReceiver);
		}catch(Exception e){
		};
		super.onDestroy();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}

	/**
	 * Скрытие диалога об отключенном GPS
	 */
	private void dismissDialogs(){
		Dialogs.dismissDialogGPSDisabled(ctx);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		if(enable_widget_after_pause){
			// The broadcast is sent with an empty bundle of extras.
			Intent intent = new Intent("ru.renrarex.renrarexTaxi.ServiceOrder2.PauseOrder");
			Bundle extras = new Bundle();
			intent.putExtras(extras);
			ctx.sendBroadcast(intent);
		}
		
		dismissDialogs();
		mRun = false;
	}
	
	@Override
	protected void onResume(){
		super.onResume();		
		if(enable_widget_after_pause){
			Intent intent = new Intent("ru.renrarex.renrarexTaxi.ServiceOrder2.ResumeOrder");
			Bundle extras = new Bundle();
			intent.putExtras(extras);
			ctx.sendBroadcast(intent);
		}
		
		// Reset after the check above, so a NoWidget broadcast affects only the pause and resume
		// that just happened.
		enable_widget_after_pause = true;
		
		//Если заказ уже завершен, закрываем активити
		if (status_order.equals(Order.STATUS_ORDER_FAIL) || status_order.equals(Order.STATUS_ORDER_MANUAL) || status_order.equals(Order.STATUS_ORDER_COMPLETE)) this.finish();

		mRun = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}
	// =============================================================================================
	
	/*
	 * Methods: drawer
	 * */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Makes the drawer icon match the drawer's open or closed state after restoration.
		mDrawerToggle.syncState();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}
	
	public void loadFragment(int id_name){
		// A request for the page already shown is ignored, so repeated drawer taps do not rebuild
		// the fragment.
		if(id_name != fragment_name){
			Fragment fragment = null;            
	        switch(id_name){
	        	case R.string.drawername_order:
	        		fragment = new FragmentOrder();
	        		break;
	            // Opens a separate activity. fragment stays null, so fragment_name and the action
	            // bar keep their current values.
	            case R.string.drawername_orders:
	            	/* Переход в список заказов */
	            	Intent intent = new Intent(ctx, ActivityOrderList.class);
	            	ActivityOrder.this.startActivity(intent);
	            	break;
	            case R.string.drawername_robot:
	            	fragment = new FragmentRobot2();
	            	break;
	            case R.string.drawername_contacts:
	                fragment = new FragmentContacts();
	                break;
	            case R.string.drawername_balans:
	                fragment = new FragmentBalans();
	                break;    
	        }

	        if (fragment != null) {   	        	
	        	fragment_name = id_name;
	        	
	        	Bundle data = new Bundle();
	        	switch(id_name){
	            	case R.string.drawername_order:
	            		// Only the order page gets the order extras; every other page gets an
	            		// empty bundle.
	            		data = extras;
	                    break;
	        	}
	        	
	        	fragment.setArguments(data);
	            
	            // Skipped while finishing. commitAllowingStateLoss lets the replace go through
	            // even after the state has been saved, at the cost of being dropped on restore.
	            if (!isFinishing()) {
	            	FragmentManager fragmentManager = getSupportFragmentManager();
	                FragmentTransaction fragmentTrans = fragmentManager.beginTransaction();
	                fragmentTrans.replace(R.id.frameContent, fragment, ctx.getString(id_name));
	                fragmentTrans.commitAllowingStateLoss();
	            }

	            // Titles are set even when the transaction was skipped.
	            this.getSupportActionBar().setTitle(name_taxi_fleet);
	            //Подзаголовок с названием страницы
	            this.getSupportActionBar().setSubtitle(ctx.getString(id_name));
	            
	            switch(id_name){
	            	case R.string.drawername_order:
	            		try {
							// Adds " #<id>" to the subtitle. If data_order is not JSON or has no
							// "id", the exception leaves the plain page name.
							JSONObject obj = new JSONObject(data_order);
							String id_order = obj.getString("id");
							this.getSupportActionBar().setSubtitle(ctx.getString(id_name) + " #" + id_order);
						} catch (JSONException e) {
							e.printStackTrace();
						}
	                    break;
	        	}
	        }
		}
	}
	
    private void drawerInit() {
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        mSliderLayout = (LinearLayout) findViewById(R.id.drawer_slider);
        mDrawAdapter = new AdapterDrawerOrder(ctx);
        mDrawerList.setAdapter(mDrawAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
            public void onDrawerClosed(View view) {
                ActivityOrder.this.supportInvalidateOptionsMenu();
                // The pending selection is loaded only after the close animation ends, then
                // cleared so the next close does nothing.
                if(drawer_id_name > 0){
                	loadFragment(drawer_id_name);
                	drawer_id_name = 0;
                }
            }

            public void onDrawerOpened(View drawerView) {
                ActivityOrder.this.supportInvalidateOptionsMenu();
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Kept so onKeyUp can open the overflow item from the hardware menu key.
		mainMenu = menu;
        return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        mainMenu = menu;
        return super.onPrepareOptionsMenu(menu);
    }
	
	
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean show_menu = true;
    	try{
        	// The menu key opens the overflow item, and onKeyUp returns true even if that item is
        	// missing. Other keys, non-up events and any exception, such as mainMenu still being
        	// null, fall through to the default handling.
        	if (event.getAction() == KeyEvent.ACTION_UP) {
	        	switch (keyCode) {
	        	case KeyEvent.KEYCODE_MENU:
	                MenuItem item = this.mainMenu.findItem(R.id.menu_overflow);
	                if (item != null) {
	                	this.mainMenu.performIdentifierAction(item.getItemId(), 0);
	                }
	        		break;
	        	default:
	        		show_menu = false;
	        		break;
	        	}
    		}else{
            	show_menu = false;	
            }
    	} catch (NullPointerException npe){
    		npe.printStackTrace();
    		show_menu = false;
    	}catch (Exception e){
    		e.printStackTrace();
    		show_menu = false;
    	}
    	if (show_menu) return true;
    	else return super.onKeyUp(keyCode, event);
    }
    
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Lets the toggle consume taps on the home icon to open or close the drawer.
		if (this.mDrawerToggle.onOptionsItemSelected(item)) return true;

        return super.onOptionsItemSelected(item);
	}
	
	private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            //Запоминаем выбранный пункт, фрагмент загрузится после закрытия меню
        	drawer_id_name = (int)mDrawAdapter.getIdNames().get(position);
        	mDrawerLayout.closeDrawer(mSliderLayout);
            mDrawerList.setItemChecked(position, true);
        }
    }
	/* ============================================================================================= */
	
	//Отправка события начала заказа в метрику
    private void yaOrderStarted(Bundle savedInstanceState){
		// Reported only on a fresh creation, so a recreated activity does not count the same order
		// twice.
		if (savedInstanceState == null) {
    		
    		// Falls back to "?" when no "code" preference is stored.
    		String code = PreferenceManager.getDefaultSharedPreferences(this).getString("code", "?");
    		
	    	try
	    	{
		    	// The event payload is {"ДЕЙСТВИЕ":{"НАЧАТ":{"УСПЕХ":[{"служба":code}]}}}, sent
		    	// under the event name "ЗАКАЗ".
		    	YandexMetrica.reportEvent("ЗАКАЗ",
		    		new JSONObject()
		    			.put("ДЕЙСТВИЕ",
		    				new JSONObject()
		    					.put("НАЧАТ",
		    						new JSONObject()
		    							.put("УСПЕХ",
		    									new JSONArray()
		    										.put(new JSONObject().put("служба", code))
										)
								)
							)
						.toString());
	    	} catch (JSONException e) {
				e.printStackTrace();
			}
    	}
    }
	
}
