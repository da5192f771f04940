/*
 * Dialog-styled screen that raises an SOS alarm. onCreate plays the SOS ringtone, registers a
 * receiver for location broadcasts and then broadcasts a request for a location, so the reply
 * lands in locationData. Tapping send starts a worker thread that packs lat, lon, car and name
 * into JSON, calls SendAlarm up to twice and toasts the outcome, while the activity finishes
 * straight away. onDestroy unregisters the receiver, cancels any countdown and stops the sound.
 */
package com.renrarex.renrarexTaxi;

import Db.DbAdapterSetting;

import Tools.ApiRenrarex;
import Tools.Logs;
import Tools.MediaRenrarex;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySendSOS extends Activity {
	private Context ctx;
	private DbAdapterSetting pref_db;
	private ApiRenrarex renrarex;
	private Button buttonSend;
	private Button buttonCancel;
	private Bundle locationData;
	private MediaRenrarex mediaPlayer;
	private TimerAutoSend timerSend;
	
	/**
	 * NEW_TASK lets callers outside an activity, such as a service, open the screen;
	 * REORDER_TO_FRONT brings an existing instance forward instead of stacking another.
	 */
	public static void startIntent(Context ctx) {
		Intent intentSOS = new Intent(ctx, ActivitySendSOS.class);
		intentSOS
				.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intentSOS);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (isThemeDark(this)) {
			setTheme(android.R.style.Theme_Dialog);
		} else {
			setTheme(android.R.style.Theme_Holo_Light_Dialog);
		}
		setContentView(R.layout.activity_send_sos);
		
		ctx = this;
		pref_db = DbAdapterSetting.getInstance(ctx);
		
		renrarex = new ApiRenrarex();
		renrarex.init(this);
		
		mediaPlayer = MediaRenrarex.getInstance(ctx);
		mediaPlayer.play("rington_sos");
		
		buttonSend = (Button)findViewById(R.id.buttonSend);
		buttonSend.setText(getString(R.string.send));
		buttonSend.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				buttonSend.setEnabled(false);
				send();
			}
		});
		
		buttonCancel = (Button)findViewById(R.id.buttonCancel);
		buttonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				buttonCancel.setEnabled(false);
				finish();
			}
		});
		
		// The receiver is registered before the request goes out so an immediate reply is not
		// lost; setPackage keeps the request inside this app.
		registerAppReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation"));
		
		Intent intent = new Intent("ru.renrarex.renrarexTaxi.ActivitySendSOS.RequestLocation");
		intent.setPackage(ctx.getPackageName());
		ctx.sendBroadcast(intent);
	}

	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

	}
	
	/**
	 * Keeps only the latest extras; locationData stays null if no location arrives before send,
	 * which then reports 0,0.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle data = intent.getExtras();
			
			if ("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation".equals(action)) {
				locationData = data;
			}
		}
	};
	
	/**
	 * send calls this from its worker thread, and toasts must be shown on the UI thread; the
	 * application context is used because the activity has already finished by then.
	 */
	private void showToast(final String text) {
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), text,
						Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	public void send() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String data = "";
				String car = pref_db.getString("car", "");
				String name = pref_db.getString("name", "");
				
				// Each coordinate defaults to 0 on its own: extras holding only lat = 55.7 give
				// lat 55.7 and lon 0.
				double lat = 0, lon = 0;
				if (locationData != null) {
					if (locationData.containsKey("lat")) {
						lat = locationData.getDouble("lat");
					}
					if (locationData.containsKey("lon")) {
						lon = locationData.getDouble("lon");
					}
				}
				
				// JSONObject.put rejects NaN or infinite doubles; in that case data stays "" and
				// that empty string is still passed to SendAlarm.
				try {
					JSONObject jobj = new JSONObject();
					jobj.put("lat", lat);
					jobj.put("lon", lon);
					jobj.put("car", car);
					jobj.put("name", name);
					data = jobj.toString();
				} catch (JSONException e) {
					Logs.e("Send SOS" , "JSONException");
					e.printStackTrace();
				}
				
				boolean ok = false;
				// At most two attempts, stopping at the first that returns true; ok keeps the last
				// result for the toast.
				for (int i = 0; i < 2; i++) {
					ok = renrarex.SendAlarm(data);
					if (ok) {
						break;
					}
				}
				
				if (!ok) {
					showToast(getString(R.string.sos_send_error));
				} else {
					showToast(getString(R.string.sos_send_ok));
				}

			}
		}).start();
		// Runs right after the thread starts, not after the send completes, so the dialog closes
		// while the alarm is still in flight.
		finish();
	}
	
	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);
		if (timerSend != null) {
			timerSend.cancel();
		}
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
		super.onDestroy();
	}
	
	public boolean isThemeDark(Context context) {
		boolean result = false;
		Context mContext = context;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
		// A missing key counts as dark; "AppThemeLight" and any other value give the light dialog
		// theme.
		String theme = prefs.getString("Theme", "AppThemeDark");
		if (theme != null) {
			if (theme.equals("AppThemeDark")) {
				result = true;
			} else if  (theme.equals("AppThemeLight")) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * Countdown whose onFinish sends the alarm as if send was tapped; onTick labels the button
	 * with whole seconds left, e.g. 3500 ms shows "(3)" and, being under 4, disables the button.
	 */
	public class TimerAutoSend extends CountDownTimer {

		public TimerAutoSend(long millisInFuture, long countDownInterval) {
			super(millisInFuture, countDownInterval);
		}

		@Override
		public void onFinish() {
			send();
		}

		@Override
		public void onTick(long millisUntilFinished) {
			buttonSend.setText(
					getString(R.string.send)
					+ " (" + (millisUntilFinished / 1000) + ")");
			if (millisUntilFinished / 1000 < 4) {
				buttonSend.setEnabled(false);
			}
		}
	}
}
