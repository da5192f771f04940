/*
 * Login screen for the driver app: it prefills code, login and password from the settings store,
 * checks them on submit and runs authorization on a worker thread. The server reply is either one
 * of several negative codes, each answered with its own message or the old-version dialog, or a
 * JSON object whose driver, car, lists and options are flattened into a string map and saved
 * through DbAdapterSetting. UI changes from the worker thread go through the handler or
 * runOnUiThread. On success it opens the order screen when an order is pending, or else the
 * parking screen, then closes itself with a finish broadcast and reports the login to metrics.
 */
package com.renrarex.renrarexTaxi;

import Db.DbAdapterSetting;

import Tools.ApiRenrarex;
import Tools.CameraHelper;
import Tools.Dialogs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.yandex.metrica.YandexMetrica;

import valrorio.RegisterInstanceIdHandler;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLogin extends ActionBarActivity
{
private Context ctx ;
	//fields of login screen
	private EditText editCode;
	private EditText editLogin;
	private EditText editPassword;
	private Button buttonSubmit;

	private DbAdapterSetting pref_db;
	private SharedPreferences pref_default; 
	private Handler handler = new Handler();

	private ApiRenrarex renrarex;

	/**
	 * The button is disabled before the check so repeated taps cannot start a second request. The
	 * code needs at least 2 characters, and login and password at least 1 each. On valid input the
	 * progress dialog is shown and auth() runs on a new thread, and every exit path of auth()
	 * re-enables the button.
	 */
	private View.OnClickListener buttonSubmitClick = new View.OnClickListener() 
	{
		@Override
		public void onClick(View v)
		{
			buttonSubmit.setEnabled(false);
			if((editCode.getText().length() < 2) || (editLogin.getText().length() < 1) || (editPassword.getText().length() < 1))
			{
				Toast.makeText(ctx, R.string.check_all_field, Toast.LENGTH_SHORT).show();
				buttonSubmit.setEnabled(true);
			}
			else
			{	//start open authorized
				Dialogs.showProgressDialog(ctx, getString(R.string.loading), getString(R.string.wait));

				Thread thread=new Thread() { public void run() { auth(); } };
				thread.start();
			}//end open autorization
		}
	};
	

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		ctx=this;
		
		// ApiRenrarex is initialised with this context before init() runs and before any submit
		// can call Auth on it.
		renrarex=new ApiRenrarex();
		renrarex.init(ctx);

		//Hide actionbar
		getSupportActionBar().hide();
		
		init();
	}
	
	
	//init _login
	private void init()
	{
		// Saved credentials are read from pref_db, while pref_default receives only the server
		// code after a successful login, so both stores are in use.
		pref_db = DbAdapterSetting.getInstance(this);
		pref_default = PreferenceManager.getDefaultSharedPreferences(this);


		//setting version app
		String app_version = "";
		// If the package info cannot be found, the label shows the version prefix followed by an
		// empty version.
		try
		{
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			app_version = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e)
		{
			e.printStackTrace();
		}
		TextView textVersion = (TextView) findViewById(R.id.textVersion);
		textVersion.setText(getString(R.string.version_app) + ": " + app_version);
		
		//objects form
		this.editCode = (EditText) findViewById(R.id.editCode);
		this.editLogin = (EditText) findViewById(R.id.editLogin);
		this.editPassword = (EditText) findViewById(R.id.editPass);

		//get from settings default params
		String code =  pref_db.getString("code", "").trim();
		String login = pref_db.getString("login", "").trim();
		String pass =  pref_db.getString("pass", "").trim();

		//set values
		editCode.setText(code);
		editLogin.setText(login);
		editPassword.setText(pass);		

		buttonSubmit = (Button) findViewById(R.id.buttonSubmit);
		buttonSubmit.setOnClickListener(this.buttonSubmitClick);
	
		//      soft_input hide
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_login, menu);
		return true;
	}


	/**
	 * Both helpers are called from the auth thread. The handler is created with the activity on
	 * the main thread, so the toast and the button change run there.
	 */
	private void showMessage(final String text)
	{
		handler.post( new Runnable() { @Override public void run() { Toast.makeText(getApplicationContext(), text, Toast.LENGTH_LONG).show();}} );
	}

	private void enableButtonSubmit()
	{
		handler.post( new Runnable() { @Override public void run() { buttonSubmit.setEnabled(true); }} );
	}


	/**
	 * Runs on the worker thread started by the submit listener. Spaces are removed from all three
	 * inputs rather than just trimmed, so " ab c " becomes "abc". A null reply from
	 * ApiRenrarex.Auth is reported as a bad code or connection error.
	 */
	private void auth()
	{
		//getting data from form
		String code = editCode.getText().toString().trim().replace(" ", "");
		String login = editLogin.getText().toString().trim().replace(" ", "");
		String password = editPassword.getText().toString().trim().replace(" ", "");

		String dataS = renrarex.Auth(code, login, password);
		if(dataS == null)
		{
			showMessage(getString(R.string.error_invalid_auth_code_or_connection));
			enableButtonSubmit();
			if(!this.isFinishing()){Dialogs.dismissProgressDialog(ctx);}
			return ;
		}

		// Negative codes arrive as plain strings and are compared as text. Each one shows its
		// message, re-enables submit and drops the progress dialog unless the activity is
		// finishing. Any other reply is parsed as JSON below.
		if( dataS.equals(String.valueOf(-13)) )
		{
			handler.post(new Runnable() { @Override public void run() { if(!isFinishing()){ Dialogs.showOldVersion(ctx); }} });
			enableButtonSubmit();
			if(!this.isFinishing()){Dialogs.dismissProgressDialog(ctx);}
			return ;
		}
		else if( dataS.equals(String.valueOf(-8)) )
		{
			showMessage(getString(R.string.error_auth));
			enableButtonSubmit();
			if(!this.isFinishing()) Dialogs.dismissProgressDialog(ctx);
			return ;
		}
		else if( dataS.equals(String.valueOf(-14)) )
		{
			showMessage(getString(R.string.error_service_deactivated));
			enableButtonSubmit();
			if(!this.isFinishing()) Dialogs.dismissProgressDialog(ctx);
			return ;
		}
		else if( dataS.equals(String.valueOf(-4)) )
		{
			showMessage(getString(R.string.error_no_active_user));
			enableButtonSubmit();
			if(!this.isFinishing()){Dialogs.dismissProgressDialog(ctx);}
			return ;
		}
		else if( dataS.equals(String.valueOf(-18)) )
		{
			showMessage(getString(R.string.error_not_license_paid));
			enableButtonSubmit();
			if(!this.isFinishing()){Dialogs.dismissProgressDialog(ctx);}
			return ;
		}else{
			//с сервера пришли данные в формате JSON
			//парсируем массив
			JSONObject data ;
			String phpsessid ;
			JSONObject driver ; 
			JSONObject car ;
			String listParking ;
			String listZone ;
			String reasonsFail ;
			String options ;
		    String order ;

			// Every key in this block is required. A missing key or a non-JSON reply lands in the
			// catch and shows the response error. The failure reasons are the arrays under fail.c
			// and fail.d, joined into one array by ConcatJSONArray.
			try
			{
				//получаем объект со всеми данными
				data = new JSONObject(dataS);

				//PHPSESSID
				phpsessid = data.getString("PHPSESSID");

				//Данные водителя
				driver = data.getJSONObject("driver");

				//Данные по списку стоянок
				listParking = data.getJSONArray("parking").toString();

				//Данные по списку зон
				listZone = data.getJSONArray("zone").toString();

				//Данные по причинам отказа заказа
				reasonsFail = renrarex.ConcatJSONArray(new JSONArray(data.getJSONObject("fail").getJSONArray("c").toString()), new JSONArray(data.getJSONObject("fail").getJSONArray("d").toString())).toString();

				//Данные опций заказа
				options = data.getJSONArray("option").toString();

				//Данные текущего заказа
				order = data.getString("order");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				showMessage(getString(R.string.error_response));
				enableButtonSubmit();
				Dialogs.dismissProgressDialog(ctx);
				return ;
			}

			// The auto key is checked on its own, so a reply without a car gets a dedicated
			// message instead of the generic response error.
			try
			{//Данные автомобиля
				car = data.getJSONObject("auto");
			}
			catch(Exception e)
			{
				e.printStackTrace();
				showMessage(getString(R.string.error_no_car));
				enableButtonSubmit();
				Dialogs.dismissProgressDialog(ctx);
				return ;
			}
		
			try
			{
				// The code is stored here before the map below is built, so it is kept even if a
				// later step fails.
				SharedPreferences.Editor ed = pref_default.edit();
				ed.putString("code", code);
				ed.commit();
				
				//create map with default params
				Map<String, String> map_settings = new HashMap<String, String>();

				//put default params
				map_settings.put("PHPSESSID", phpsessid);
				map_settings.put("code", code);
				map_settings.put("login", login);
				map_settings.put("pass", password);

				//put driver
				map_settings.put("id_driver", driver.getString("id"));
				map_settings.put("name", driver.getString("name"));
				map_settings.put("balance", driver.getString("balance"));
				map_settings.put("currency", data.getString("currency"));
				map_settings.put("status", driver.getString("status"));
				map_settings.put("shift_date", driver.getString("shift_date"));
				// The optional driver fields yandex_login and yandex_password are skipped when
				// null, while phone falls back to an empty string.
				if(!driver.isNull("yandex_login")) { map_settings.put("yandex_login", driver.getString("yandex_login").trim()); }
				if(!driver.isNull("yandex_password")) { map_settings.put("yandex_password", driver.getString("yandex_password").trim()); }
                if(!driver.isNull("phone")){ map_settings.put("phone", driver.getString("phone").trim());  }else{map_settings.put("phone", "");}


				//put car
				map_settings.put("car", car.getString("brand")+" "+car.getString("model")+" "+car.getString("number"));

				//put other sets
				map_settings.put("min-balance", data.getString("min-balance"));
				map_settings.put("order_inc_timeout", data.getString("order_inc_timeout"));
				map_settings.put("gps", data.getString("gps"));
				map_settings.put("order_accept_time", data.getString("order_accept_time").trim());
				map_settings.put("order_to_show", data.getString("order_to_show").trim());
				map_settings.put("nowtaxi_robots", data.getString("nowtaxi_robots"));
				map_settings.put("order_allow_fail", data.getString("order_allow_fail"));
				map_settings.put("number_format", data.getString("number_format"));
				
				if(!data.isNull("driver_show_rate")){ map_settings.put("driver_show_rate", data.getString("driver_show_rate")); }
				// reserved_remind defaults to "35" when the key is null or empty.
				// allow_driver_cost_change defaults to "0" only when the key is null.
				String reserved_remind = "35";
				if(!data.isNull("reserved_remind") && !TextUtils.isEmpty(data.getString("reserved_remind"))){ reserved_remind = data.getString("reserved_remind"); }
				map_settings.put("reserved_remind", reserved_remind);

				String allow_driver_cost_change = "0";
				if(!data.isNull("allow_driver_cost_change")){ allow_driver_cost_change = data.getString("allow_driver_cost_change"); }
				map_settings.put("allow_driver_cost_change", allow_driver_cost_change);


				//calculate stamp
				String text_time_zone = "0"; String text_time_stamp = "0";
				if(!data.isNull("time_zone")){ text_time_zone = data.getString("time_zone"); }
				if(!data.isNull("time_stamp")){text_time_stamp  = data.getString("time_stamp");}
				long time_zone = Long.parseLong(text_time_zone) * 1000; long time_stamp = Long.parseLong(text_time_stamp) * 1000; long time_dif = time_stamp + time_zone - Calendar.getInstance().getTimeInMillis();
				map_settings.put("time_zone", String.valueOf(time_zone)); map_settings.put("time_stamp", String.valueOf(time_stamp));	map_settings.put("time_dif", String.valueOf(time_dif));

				//service name
				if(!data.isNull("service_name")){ map_settings.put("service_name", data.getString("service_name")); }
				else{ map_settings.put("service_name", ctx.getString(R.string.app_name)); }


				// The ws, lifepay_allow and qiwi_allow flags default to "0" when null.
				if(!data.isNull("ws")){ map_settings.put("ws", data.getString("ws")); }else{ map_settings.put("ws", "0"); }

				//lifepay
				if(!data.isNull("lifepay_allow")){ map_settings.put("lifepay_allow", data.getString("lifepay_allow")); }else{ map_settings.put("lifepay_allow", "0"); }

				//qiwi
				if(!data.isNull("qiwi_allow")){ map_settings.put("qiwi_allow", data.getString("qiwi_allow").trim()); }else{ map_settings.put("qiwi_allow", "0"); }

				// round_krat and round_dir default to "0" when null. A value that is present but
				// blank leaves the key out of the map entirely.
				if(!data.isNull("round_krat"))
				{
					try
					{
						String text = data.getString("round_krat").trim();
						if(!text.equals("")){ map_settings.put("round_krat", text); }
					}
					catch(NumberFormatException nfe){ map_settings.put("round_krat", "0"); nfe.printStackTrace(); }
				}else{ map_settings.put("round_krat", "0"); }

				if(!data.isNull("round_dir"))
				{
					try
					{
						String text = data.getString("round_dir").trim();
						if(!text.equals(""))	{ map_settings.put("round_dir", text); }
					}
					catch(NumberFormatException nfe){ map_settings.put("round_dir", "0"); nfe.printStackTrace(); }
				}else{ map_settings.put("round_dir", "0"); }

				if(!data.isNull("order_call_client"))
				{
					map_settings.put("order_call_client", data.getString("order_call_client").trim());
				}else{ map_settings.put("order_call_client", "0"); }
				if( !data.isNull("order_originate_call") )
				{
					map_settings.put("order_originate_call", data.getString("order_originate_call").trim());
				}else{ map_settings.put("order_originate_call", "0"); }

				if(!data.isNull("country")){ map_settings.put("country", data.getString("country").trim()); }else{ map_settings.put("country", ""); }
                if(!data.isNull("city")){ map_settings.put("city", data.getString("city").trim()); }else{ map_settings.put("city", ""); }
				// store_gps defaults to "1", unlike the other flags. enable_robot and
				// shift_manual_end get no default and are left out when null.
				if(!data.isNull("store_gps")){map_settings.put("store_gps", data.getString("store_gps"));}else{map_settings.put("store_gps", "1");}
                if(!data.isNull("enable_robot")){ map_settings.put("enable_robot", data.getString("enable_robot").trim()); }
                if(!data.isNull("shift_manual_end")){ map_settings.put("shift_manual_end", data.getString("shift_manual_end").trim()); }

				map_settings.put("queue_parking", driver.getString("queue_parking"));
				map_settings.put("queue_number", driver.getString("queue_number"));



				//массив описания стоянок
				map_settings.put("parking_array", listParking);
				//массив описания зон
				map_settings.put("zone_array", listZone);
				//массив со списком зон и причин отказа 
				map_settings.put("reasons_fail_array", reasonsFail);
				//массив со списком опций
				map_settings.put("options_order_array", options);

				//записываем параметры в базу
				boolean result_save_settings = pref_db.putList(map_settings);

				//если не удалось обновить данные в базе
				if(!result_save_settings)
				{
					showMessage(getString(R.string.error_app_param));
					enableButtonSubmit();
					Dialogs.dismissProgressDialog(ctx);
					return ;
				}

				// Cached temp entries are removed only after a successful save. The profile and
				// photo keys are per account, built as prefix_code_login, for example
				// temp_profile_c1_d7.
				pref_db.remove("temp_orders");
                pref_db.remove("temp_exchange");
                pref_db.remove("temp_parkings");
				pref_db.remove("temp_yandex");
			    pref_db.remove("temp_profile_" + code + "_" + login);
			    pref_db.remove("photo_profile_" + code + "_" + login);
				
				// A warning is shown without blocking the login when the server zone offset
				// differs from the device raw offset, or when the server stamp is 600000 ms (10
				// minutes) or more away from the device clock.
				boolean correctTimeZone = (time_zone == TimeZone.getDefault().getRawOffset()) ? true : false;
				boolean correctTimeUTC = (Math.abs(time_stamp - Calendar.getInstance().getTimeInMillis()) < 600000L) ? true : false;
				if(!correctTimeUTC || !correctTimeZone)
				{
					runOnUiThread(new Runnable(){ @Override public void run() { Toast.makeText(ctx, R.string.error_current_time, Toast.LENGTH_LONG).show(); }});
				}
				
				CameraHelper.needUpdatePhoto = true;

			}
			catch(Exception e)
			{
				e.printStackTrace();
				showMessage(getString(R.string.error_response));
				enableButtonSubmit();
				Dialogs.dismissProgressDialog(ctx);
				return ;
			}

			enableButtonSubmit();

			//if we have current order  then open order activity
			if(!order.equals("0"))
			{
				restoreOrder(data);
			}
			else  //open parking activity
			{
				Intent intent = new Intent();
				intent.setClass(ctx, ActivityParking.class);
				startActivity(intent);
				
				Dialogs.dismissProgressDialog(ctx);
				finishOK();
			}
			
			// Reached after either branch, when the activity is already finishing. Metrics
			// reporting and instance-id registration follow.
			Dialogs.dismissProgressDialog(ctx);
			yaAuthSuccess(code, login);
            sendGoogleInstanceId();
		}
	}


    private void sendGoogleInstanceId()
    {
        RegisterInstanceIdHandler.startThisIntent(this);
    }

	//restore current order
	private void restoreOrder(JSONObject data)
	{
		try
		{
					JSONObject orderJson = data.getJSONObject("order");
					JSONObject Rate = data.getJSONObject("rate");

					ActivityOrder.startIntent(ctx, orderJson.getString("status"), orderJson.toString(), Rate.toString(), 0, 1);
					Dialogs.dismissProgressDialog(ctx);
						finishOK();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			showMessage(getString(R.string.error_restore_order));
			enableButtonSubmit();
			Dialogs.dismissProgressDialog(ctx);
		}
	} //restoreOrder
	
/**
 * After the default back handling, the start screen is opened through ActivityStart.startIntent
 * with false.
 */
public void onBackPressed()
{
    super.onBackPressed();
    ActivityStart.startIntent(ctx, false);    
}

//closing activity
private void finishOK()
{	
	Intent intent = new Intent("ru.renrarex.renrarexTaxi.ActivityStart.Finish");
	ctx.sendBroadcast(intent);
	finish();
}	


/**
 * Takes the View-argument form that a layout onClick attribute calls, and shows sign_text in a
 * message dialog.
 */
public void onSign(View v)
{
	Dialogs.showMessageDialog(this, getString(R.string.sign_text));
}


/**
 * Dialogs are dismissed on pause so that none stays bound to this activity once it leaves the
 * foreground.
 */
@Override
protected void onPause() { 
    super.onPause();
    Dialogs.dismissProgressDialog(ctx); Dialogs.dismissAlertDialog(ctx);
}

@Override
public void onSaveInstanceState(Bundle savedInstanceState) { super.onSaveInstanceState(savedInstanceState); }

@Override
public void onRestoreInstanceState(Bundle savedInstanceState) { super.onRestoreInstanceState(savedInstanceState); }

/**
 * Reports an event whose JSON holds the lowercased code and login plus the Theme preference, which
 * is "?" if unset. A failure to build the JSON is only logged.
 */
private void yaAuthSuccess(String code, String login)
{
	SharedPreferences pref_default = PreferenceManager.getDefaultSharedPreferences(this);
	String theme = pref_default.getString("Theme", "?");
	
	try 
	{
		YandexMetrica.reportEvent("АВТОРИЗАЦИЯ", new JSONObject().put("УСПЕХ", new JSONArray()
				.put(new JSONObject().put("код", code.toLowerCase()))
				.put(new JSONObject().put("логин", login.toLowerCase()))
				.put(new JSONObject().put("тема", theme))).toString());
	} 
	catch (JSONException e) { e.printStackTrace(); }
	
	
}

	
}//end ActivityLogin
