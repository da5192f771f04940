/*
 * Entry screen that decides where the driver goes. onCreate asks ApiRenrarex which services are
 * running: with the updates service it opens ActivityParking; with the order service it broadcasts
 * a request to open the order screen unless that screen is already up; both paths finish.
 * Otherwise it reads the saved code, login and pass and, when all are set and the GotoLogin extra
 * is not false, forwards to ActivityLogin. Failing that it shows buttons for login, the taximeter
 * and order history plus the app version, and waits for a finish broadcast.
 */
package com.renrarex.renrarexTaxi;

import Db.DbAdapterSetting;

import Tools.ApiRenrarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public class ActivityStart extends ActivityBase {
	private Context ctx;
	private Menu mainMenu;
	
	/**
	 * Boolean extra; when absent onCreate treats it as true.
	 */
	public static final String KEY_GOTO_LOGIN = "GotoLogin";
	
	public static final String ACTION_FINISH = "ru.renrarex.renrarexTaxi.ActivityStart.Finish";

	private DbAdapterSetting pref_db;
	private ApiRenrarex renrarex;
	
	/**
	 * Set only in the branch that shows the layout, the only place the receiver is registered;
	 * onDestroy checks it because unregistering a receiver that was never registered throws
	 * IllegalArgumentException.
	 */
	private boolean isRegisterReceiver = false;
	
	public static void startIntent(Context ctx, boolean gotoLogin) {
		Intent intent = new Intent(ctx, ActivityStart.class);
		intent.putExtra(KEY_GOTO_LOGIN, gotoLogin);
		intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		ctx.startActivity(intent);
		
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ctx = this;

		renrarex = new ApiRenrarex();
		renrarex.init(ctx);

		// Если сервисы уже запущены, то вместо стартового экрана
		// переходим к парковке или к активити заказа.
		if (renrarex.isServiceUpdatesRunning()) {
			Intent intent = new Intent();
			intent.setClass(ctx, ActivityParking.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		} else if (renrarex.isServiceOrder2Running()) {
			// The broadcast is skipped when the order screen already runs; either way this screen
			// finishes, and a failure to broadcast is only printed.
			boolean state_activity_order = renrarex.isActivityOrder2Running();
			if (!state_activity_order) {
				try {
					Intent intent = new Intent("ru.renrarex.renrarexTaxi.ServiceOrder2.OpenActivity");
					Bundle data = new Bundle();
					intent.putExtras(data);
					ctx.sendBroadcast(intent);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			finish();
		} else {
			pref_db = DbAdapterSetting.getInstance(ctx);

			// Values are trimmed, so a key holding only spaces counts as empty.
			String code = pref_db.getString("code", "").toString().trim();
			String login = pref_db.getString("login", "").trim();
			String pass = pref_db.getString("pass", "").trim();

			boolean gotoLogin = true;

			Bundle data = getIntent().getExtras();
			if (data != null) {
				if (data.containsKey(KEY_GOTO_LOGIN)) {
					gotoLogin = data.getBoolean(KEY_GOTO_LOGIN);
				}
			}

			// A blank code cancels the jump: extra true, code "" and a saved login and pass still
			// lead to the start layout.
			gotoLogin &= !code.equals("");

			if ((!login.equals("")) && gotoLogin && (!pass.equals(""))) {
				finish();
				Intent intent = new Intent();
				intent.setClass(ctx, ActivityLogin.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
			} else {
				setContentView(R.layout.activity_start);

				init();

				// The layout branch is the only one that stays visible, so only it listens for
				// ACTION_FINISH.
				registerAppReceiver(broadcastReceiver,
						new IntentFilter(ACTION_FINISH));
				
				isRegisterReceiver = true;
			}
		}
	}
	
	private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(receiver, filter);
		}
	}
	
	@Override
	protected void onDestroy() {
		if (isRegisterReceiver) {
			unregisterReceiver(broadcastReceiver);
		}
		super.onDestroy();
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle data = intent.getExtras();

			if (ACTION_FINISH.equals(action)) {
				finish();
			}
		}
	};

	private void init() {
		Button buttonLogin = (Button) findViewById(R.id.buttonLogin);
		Button buttonTaxometr = (Button) findViewById(R.id.buttonTaxometr);
		Button buttonMyOrders = (Button) findViewById(R.id.buttonMyOrders);

		buttonLogin.setOnClickListener(buttonLoginClick);
		buttonTaxometr.setOnClickListener(buttonTaxometrClick);
		buttonMyOrders.setOnClickListener(buttonMyOrdersClick);
		
		String app_version = "";
		try {
			// If the package lookup fails, the label ends with an empty version after the colon.
			PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			app_version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TextView textVersion = (TextView)findViewById(R.id.textVersion);
		textVersion.setText(getString(R.string.version_app) + ": " + app_version);
	}

	/**
	 * Opens login and closes the start screen; the taximeter and order history buttons leave it in
	 * the back stack.
	 */
	private View.OnClickListener buttonLoginClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(ctx, ActivityLogin.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(intent);
			finish();
		}
	};

	private View.OnClickListener buttonTaxometrClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent = new Intent(ctx, ActivityRates.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener buttonMyOrdersClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(ctx, ActivityOrderHistory.class);
			startActivity(intent);
		}
	};

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_start, menu);
		mainMenu = menu; // это нужно для кнопки меню, чтобы показывать меню нашего приложения
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * A released MENU key opens the overflow item of the menu saved in onCreateOptionsMenu and
	 * reports the key as handled; before that menu exists, and for other keys or a null event, the
	 * default handling applies.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean ok = true;
		if (event == null) {
			ok = super.onKeyUp(keyCode, event);
		} else if (event.getAction() == KeyEvent.ACTION_UP
				&& keyCode == KeyEvent.KEYCODE_MENU) {
			if (mainMenu == null) {
				ok = super.onKeyUp(keyCode, event);
			} else {
				MenuItem menuItem = mainMenu.findItem(R.id.menu_overflow);
				if (menuItem != null) {
					mainMenu.performIdentifierAction(menuItem.getItemId(), 0);
				}
			}
		} else {
			ok = super.onKeyUp(keyCode, event);
		}
		return ok;
	}
	
	/**
	 * Only the about item is handled: it opens ActivityAbout and returns the default result; other
	 * items return false.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ok = false;

		switch (item.getItemId()) {
		case R.id.menu_about:
			Intent intent = new Intent();
			intent.setClass(ctx, ActivityAbout.class);
			startActivity(intent);
			ok = super.onOptionsItemSelected(item);
			break;
		}
		
		return ok;
	}
}
