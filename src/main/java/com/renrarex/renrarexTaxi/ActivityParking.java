/*
 * Shows the driver's screen between orders. A side drawer chooses which page fills the content
 * frame. A switchers panel shows busy mode, robot state and the driver's place in the queue, and
 * an options-menu checkbox takes the driver on or off line. State is shared through the settings
 * store (pref_db) and the online flag; setOnline is where going on or off line takes effect for
 * the drawer, panel, menu, page and parking service. Server calls run on worker threads and report
 * back through runOnUiThread. A broadcast receiver, registered in onCreate and removed in
 * onDestroy, feeds status, errors, balance, robot and restore data into the same methods.
 */
package com.renrarex.renrarexTaxi;

import Adapter.AdapterDrawerParking;

import Db.DbAdapterSetting;

import Models.Order;
import Models.OrderFails;
import Models.Parking;
import Models.Robot;

import Tools.AlertFeedback;
import Tools.ApiRenrarex;
import Tools.Dialogs;
import Tools.RenrarexSwitchersPanel;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import fragments.FragmentAbout;
import fragments.FragmentBalans;
import fragments.FragmentContacts;
import fragments.FragmentDisable;
import fragments.FragmentHistoryOrders;
import fragments.FragmentMap;
import fragments.FragmentOrders;
import fragments.FragmentOrders2;
import fragments.FragmentOrdersBricks;
import fragments.FragmentRates;
import fragments.FragmentReports;
import fragments.FragmentRobot2;

import java.util.ArrayList;

import org.json.JSONObject;

import services.ServiceUpdates;

/**
 * Главный экран водителя между заказами: стоянки и заказы, выход на линию, смена, режим "занят".
 */
public class ActivityParking extends ActivityBase {
	/**
	 * A broadcast with this action, which is registered in onCreate, opens the question about
	 * ending the shift.
	 */
	public static final String ACTION_SHOW_DIALOG_END_SHIFT = "ACTION_SHOW_DIALOG_END_SHIFT";
	/**
	 * Item id of the on-line checkbox; onOptionsItemSelected matches it to call switchLine.
	 */
	private static final int MENU_LINE = 1;

	private Context ctx;
	private ApiRenrarex renrarex;
	private DbAdapterSetting pref_db;

	private LinearLayout mSliderLayout;
	private DrawerLayout mDrawerLayout;
	private ListView mDrawerList;
	private ActionBarDrawerToggle mDrawerToggle;
	private AdapterDrawerParking mDrawAdapter;
	private RenrarexSwitchersPanel panel;
	/**
	 * String resource id of the page now shown, or 0 before the first load. loadFragment skips a
	 * request equal to it, and onBackPressed checks it.
	 */
	private int fragment_name = 0;
	/**
	 * Page picked in the drawer that waits for the drawer to close; 0 means nothing is pending.
	 */
	private int drawer_id_name = 0;
	/**
	 * Service name read once in onCreate and used as the base of the action bar title.
	 */
	private String name_taxi_fleet = "";
	/**
	 * True while the driver is on line. Only setOnline changes it, and it decides back handling,
	 * the robot button and the direction of switchLine.
	 */
	private boolean online = false;
	//Состояние списков заказов и карты для восстановления
	private Bundle restore_orders, restore_map;

	/**
	 * Each action is tested by its own if. ACTION_UPDATE_PARKINGS and ACTION_UPDATE_ORDERS have no
	 * branch and only lead to the updateQueue call at the end.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle data = intent.getExtras();
			// Saved extras are handed to the next FragmentOrders or FragmentMap as arguments in
			// loadFragment.
			if (FragmentOrders.ACTION_RESTORE_ORDERS.equals(action)) restore_orders = data;
			if (FragmentMap.ACTION_RESTORE_MAP.equals(action)) restore_map = data;
			//ServiceUpdates остановился с ошибкой
			if (ServiceUpdates.ACTION_UPDATE_ERROR.equals(action)) actionReceivedError(data.getInt("code_response"));
			if (ServiceUpdates.ACTION_UPDATE_STATUS.equals(action)) applyStatus(data.getString("status"));
			if (ServiceUpdates.ACTION_UPDATE_BALANCE.equals(action)) updateTitle();
			if (ServiceUpdates.ACTION_UPDATE_ROBOT.equals(action) || FragmentRobot2.ACTION_ROBOT_SETTING_CHANGED.equals(action)) updateRobot();
			if (ACTION_SHOW_DIALOG_END_SHIFT.equals(action)) showEndShiftDialog();
			//Начался заказ: закрываем стоянку
			if (ServiceUpdates.ACTION_CLOSE_PARKING.equals(action)) finish();
			updateQueue();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The home button is what opens the drawer through mDrawerToggle in onOptionsItemSelected.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		setContentView(R.layout.activity_parking);

		ctx = this;
		renrarex = new ApiRenrarex();
		renrarex.init(ctx);
		pref_db = DbAdapterSetting.getInstance(ctx);
		// Read once, so a later change of service_name shows only after the activity is created
		// again.
		name_taxi_fleet = pref_db.getString("service_name", "");

		// Both the drawer adapter and the panel must exist before setOnline runs below, since it
		// enables them.
		drawerInit();
		panelInit();

		IntentFilter filter = new IntentFilter(FragmentOrders.ACTION_RESTORE_ORDERS);
		filter.addAction(FragmentMap.ACTION_RESTORE_MAP);
		filter.addAction(ServiceUpdates.ACTION_UPDATE_ERROR);
		filter.addAction(ServiceUpdates.ACTION_UPDATE_STATUS);
		filter.addAction(ServiceUpdates.ACTION_UPDATE_BALANCE);
		filter.addAction(ServiceUpdates.ACTION_UPDATE_ROBOT);
		filter.addAction(ServiceUpdates.ACTION_UPDATE_PARKINGS);
		filter.addAction(ServiceUpdates.ACTION_UPDATE_ORDERS);
		filter.addAction(ServiceUpdates.ACTION_CLOSE_PARKING);
		filter.addAction(FragmentRobot2.ACTION_ROBOT_SETTING_CHANGED);
		filter.addAction(ACTION_SHOW_DIALOG_END_SHIFT);
		// Registered before the status check so that status and error broadcasts from a running
		// service are not missed.
		registerReceiver(broadcastReceiver, filter);

		//Если обновления уже идут - водитель на линии, иначе спрашиваем статус у сервера
		if (renrarex.isServiceUpdatesRunning()) {
			setOnline(true);
		} else {
			new Thread(new Runnable() {
				@Override
				public void run() {
					// Runs off the UI thread because it is a server request. A null result counts
					// as off line, "0" is off line, and any other value is on line. For example,
					// "2" leads to setOnline(true) and then stores "2" as status.
					final String status = renrarex.GetStatusDriver();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							setOnline(status != null && !"0".equals(status));
							applyStatus(status);
						}
					});
				}
			}).start();
		}
		// Handles the extras of the launching intent; onNewIntent does the same for later intents.
		showOrderEnded(getIntent().getExtras());
		//Раз в два месяца просим отзыв о приложении
		AlertFeedback.showAlertIfTime(ctx);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Keeps getIntent() pointing at the newest intent, not the one the activity was created
		// with.
		setIntent(intent);
		showOrderEnded(intent.getExtras());
	}

	@Override
	protected void onDestroy() {
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// When on line and away from both order lists, Back returns to the orders page, which can
		// become the bricks page. Otherwise the task moves to the background and the activity is
		// not finished.
		if (online && fragment_name != R.string.drawername_orders && fragment_name != R.string.orders_bricks)
			loadFragment(R.string.drawername_orders);
		else
			moveTaskToBack(true);
	}

	/**
	 * Текст ошибки по коду ответа сервера, как в уведомлениях ServiceUpdates
	 */
	public static String getErrorText(Context ctx, int code) {
		// Any code not listed below keeps this default message. For example, -3 gives
		// error_balance, -15 gives error_no_car, and 42 gives error_order_deny.
		int id = R.string.error_order_deny;
		switch (code) {
			case -1: case 300: id = R.string.error_connection; break;
			case -3: id = R.string.error_balance; break;
			case -4: id = R.string.error_no_active_user; break;
			case -5: case -6: case -7: id = R.string.error_shift_exp; break;
			case ApiRenrarex.CODE_ERROR_AUTH: id = R.string.error_fail_session; break;
			case -10: case -15: case -16: case -18: id = R.string.error_no_car; break;
			case ApiRenrarex.CODE_ERROR_SERVICE_DEACTIVATED: id = R.string.error_service_deactivated; break;
		}
		return ctx.getString(id);
	}

	//Ошибка ServiceUpdates: сессия и неактивный водитель - на вход, смена - предлагаем открыть
	private void actionReceivedError(int code) {
		// The switch flag is cleared first, also for the login branch that finishes the activity.
		pref_db.put("switch", "0");
		// A session error or -4 sends the driver to the login screen and closes this one; other
		// codes keep the screen and only go off line.
		if (code == ApiRenrarex.CODE_ERROR_AUTH || code == -4) {
			Toast.makeText(ctx, getErrorText(ctx, code), Toast.LENGTH_LONG).show();
			startActivity(new Intent(ctx, ActivityLogin.class));
			finish();
			return;
		}
		setOnline(false);
		if (code == -5 || code == -6 || code == -7) showShiftDialog(code);
		else Dialogs.showMessageDialog(ctx, getErrorText(ctx, code));
	}

	//Статус водителя с сервера: "0" - не на линии
	private void applyStatus(String status) {
		// A null status, as from a failed request, leaves both the stored status and the online
		// state unchanged.
		if (status == null) return;
		pref_db.put("status", status);
		// This only takes the driver off line; a non-zero status never brings them back on line
		// here.
		if (status.equals("0") && online) setOnline(false);
	}

	//Выход на линию (запуск обновлений) или уход с линии (профиль водителя)
	private void setOnline(boolean on) {
		// The flag is set before supportInvalidateOptionsMenu so that onCreateOptionsMenu checks
		// the box to match.
		online = on;
		pref_db.put("switch", on ? "1" : "0");
		mDrawAdapter.setEnabled(on);
		panel.setBusyClickable(on);
		supportInvalidateOptionsMenu();
		// If this page is already shown, loadFragment does nothing. The parking service is still
		// started or stopped below.
		loadFragment(on ? R.string.drawername_orders : R.string.drawername_profile);
		if (on) renrarex.StartServiceParking();
		else renrarex.StopServiceParking();
	}

	//Переключатель "на линии": driver/active или driver/disabled
	private void switchLine() {
		Dialogs.showProgressDialog(ctx, getString(R.string.loading), getString(R.string.wait));
		new Thread(new Runnable() {
			@Override
			public void run() {
				int code;
				// The direction follows the current state: on line asks to go off, off line asks
				// to go on.
				if (online) {
					code = renrarex.setDisabled();
				} else {
					Bundle result = renrarex.setUnable();
					// setUnable returns a bundle with the code under "c". A null bundle is treated
					// as -1, which getErrorText shows as a connection error.
					code = (result == null) ? -1 : result.getInt("c");
				}
				Dialogs.dismissProgressDialog(ctx);
				final int fcode = code;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Only code 1 flips the state. For example, -6 offers to reopen the shift
						// and 300 shows a connection error toast.
						if (fcode == 1) setOnline(!online);
						else if (fcode == -5 || fcode == -6 || fcode == -7) showShiftDialog(fcode);
						else Toast.makeText(ctx, getErrorText(ctx, fcode), Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}

	//Смена не открыта (-5) или закрыта (-6, -7): предлагаем открыть
	private void showShiftDialog(final int code) {
		// The positive button passes the same code on, so startShift can choose between start and
		// restart.
		new AlertDialog.Builder(ctx)
			.setMessage(getErrorText(ctx, code))
			.setPositiveButton(R.string.shift_open, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					startShift(code);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private void startShift(final int code) {
		Dialogs.showProgressDialog(ctx, getString(R.string.loading), getString(R.string.wait));
		new Thread(new Runnable() {
			@Override
			public void run() {
				//Дата смены или код ошибки ("-7" - смена уже открыта)
				final String result = (code == -5) ? renrarex.ShiftStart() : renrarex.ShiftReStart();
				Dialogs.dismissProgressDialog(ctx);
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A null result gives the default error. Any other negative value except
						// "-7" is parsed into a code for getErrorText; for example, "-3" shows the
						// balance error.
						if (result == null) {
							Toast.makeText(ctx, R.string.error_default, Toast.LENGTH_LONG).show();
						} else if (result.startsWith("-") && !result.equals("-7")) {
							Toast.makeText(ctx, getErrorText(ctx, Integer.valueOf(result)), Toast.LENGTH_LONG).show();
						} else {
							// "-7" counts as success without storing a date. Any non-negative
							// result is kept as shift_date before going on line.
							if (!result.startsWith("-")) pref_db.put("shift_date", result);
							setOnline(true);
						}
					}
				});
			}
		}).start();
	}

	//Закрытие смены из меню списков заказов
	private void showEndShiftDialog() {
		// Opened by the ACTION_SHOW_DIALOG_END_SHIFT broadcast.
		new AlertDialog.Builder(ctx)
			.setMessage(R.string.shift_end_ask)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					Dialogs.showProgressDialog(ctx, getString(R.string.loading), getString(R.string.wait));
					new Thread(new Runnable() {
						@Override
						public void run() {
							// Only a successful end takes the driver off line; the toast reports
							// either outcome.
							final boolean ok = renrarex.ShiftEnd();
							Dialogs.dismissProgressDialog(ctx);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (ok) setOnline(false);
									Toast.makeText(ctx, ok ? R.string.shift_end_done : R.string.error_connection, Toast.LENGTH_LONG).show();
								}
							});
						}
					}).start();
				}
			})
			.setNegativeButton(R.string.no, null)
			.show();
	}

	//Заказ закрыт без водителя (ActivityOrder.finish): сообщаем водителю
	private void showOrderEnded(Bundle extras) {
		// Acts only on intents that carry data_order, so an ordinary launch shows nothing.
		if (extras == null || !extras.containsKey("data_order")) return;
		String text = getString(R.string.order_number);
		try {
			// If the JSON cannot be read, the message still shows, without the order id.
			text += new JSONObject(extras.getString("data_order")).getString("id");
		} catch (Exception e) {
			e.printStackTrace();
		}
		text += ": ";
		if (Order.STATUS_ORDER_FAIL.equals(extras.getString("status_order"))) {
			// The reason name is looked up by id in the fail list kept in settings; a null name
			// leaves the reason blank after the label.
			String reason = new OrderFails(pref_db.getString(OrderFails.PREF_ITEM_NAME, "[]")).GetNameById(extras.getInt("id_reason_fail"));
			text += getString(R.string.reason_fails) + " " + (reason == null ? "" : reason);
		} else {
			text += getString(R.string.parking_order_closed);
		}
		Dialogs.showMessageDialog(ctx, text);
	}

	/*
	 * Methods: panel
	 * */
	private void panelInit() {
		panel = (RenrarexSwitchersPanel) findViewById(R.id.switchersPanel);
		// The stored buzymode follows every change the panel reports.
		panel.setOnBtnBusyChanged(new RenrarexSwitchersPanel.SwitcherListener() {
			public void onClick(Boolean enabled) {
				pref_db.put("buzymode", enabled ? "1" : "0");
			}
		});
		// Starts from the stored value, or not busy when none is stored.
		panel.setBusy(pref_db.getString("buzymode", "0").equals("1"));
		panel.setOnBtnBusyClick(new View.OnClickListener() {
			public void onClick(View v) {
				// This asks for the opposite state. The panel changes only after switchBusy gets
				// the server's approval.
				switchBusy(!panel.getIsBusy());
			}
		});
		panel.setOnBtnRobotClick(new View.OnClickListener() {
			public void onClick(View v) {
				// The robot page opens only while on line.
				if (online) loadFragment(R.string.drawername_robot);
			}
		});
		// First fill of the robot indicator and queue from stored settings; broadcasts refresh
		// them later.
		updateRobot();
		updateQueue();
	}

	//Режим "занят"
	private void switchBusy(final boolean busy) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				// If the request fails, the panel keeps its old state and a connection error toast
				// is shown.
				final boolean ok = renrarex.setBuzyMode(busy ? "1" : "0");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (ok) panel.setBusy(busy);
						else Toast.makeText(ctx, R.string.error_connection, Toast.LENGTH_LONG).show();
					}
				});
			}
		}).start();
	}

	//Робот включен, если разрешен и включен хоть один его режим
	private void updateRobot() {
		// The robot shows as on only when enable_robot is not "0" and at least one mode state is
		// "1". For example, enable_robot "1" with only state_chain "1" gives on, while
		// enable_robot "0" gives off whatever the modes are.
		Robot robot = new Robot(ctx);
		robot.load();
		panel.setRobot(!pref_db.getString("enable_robot", "0").equals("0")
				&& (robot.state_express.equals("1") || robot.state_chain.equals("1") || robot.state_booking.equals("1")));
	}

	//Номер в очереди и название стоянки
	private void updateQueue() {
		// "0" means the driver is in no parking queue.
		String id_parking = pref_db.getString("queue_parking", "0");
		String name = null;
		try {
			// A non-numeric id throws NumberFormatException, which is caught; the name stays null
			// and shows blank.
			name = new Parking(pref_db.getString("parking_array", "[]")).GetNameById(Long.valueOf(id_parking));
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		// For example, queue_parking "0" shows "-". queue_parking "12" with queue_number_in "3"
		// shows 3 and the name of parking 12.
		panel.setNumBigPart(id_parking.equals("0") ? "-" : pref_db.getString("queue_number_in", "0"));
		panel.setNumSmallPart(name == null ? "" : name);
	}

	//Название службы и баланс
	private void updateTitle() {
		String balance = pref_db.getString("balance", "");
		// For example, service name X and balance "150" give "X  150 " followed by the cost unit.
		// An empty balance leaves only X.
		getSupportActionBar().setTitle(balance.equals("") ? name_taxi_fleet : name_taxi_fleet + "  " + balance + " " + renrarex.getCostUnityString());
	}

	/*
	 * Methods: drawer
	 * */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Matches the drawer icon to the drawer state once creation and restore are done.
		mDrawerToggle.syncState();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mDrawerToggle.onConfigurationChanged(newConfig);
	}

	public void loadFragment(int id_name) {
		//Стоянки плитками или списком, как выбрал водитель
		if (id_name == R.string.drawername_orders && pref_db.getString("bricks_opened", "0").equals("1")) id_name = R.string.orders_bricks;
		// Preferences open a separate activity, so fragment_name and the page shown stay as they
		// were.
		if (id_name == R.string.drawername_preferences) {
			startActivity(new Intent(ctx, ActivityPreferences.class));
			return;
		}
		// A repeated request for the page already shown does nothing, and saved restore data is
		// not applied again.
		if (id_name != fragment_name) {
			Fragment fragment = null;
			Bundle data = null;
			// An id with no case leaves fragment null, and nothing below runs.
			switch (id_name) {
				case R.string.drawername_orders:
					fragment = new FragmentOrders();
					data = restore_orders;
					break;
				case R.string.orders_bricks:
					fragment = new FragmentOrdersBricks();
					break;
				case R.string.drawername_orders2:
					fragment = new FragmentOrders2();
					break;
				case R.string.drawername_map:
					fragment = new FragmentMap();
					data = restore_map;
					break;
				case R.string.drawername_robot:
					fragment = new FragmentRobot2();
					break;
				case R.string.drawername_contacts:
					fragment = new FragmentContacts();
					break;
				case R.string.drawername_taxometr:
					fragment = new FragmentRates();
					break;
				case R.string.drawername_reports:
					fragment = new FragmentReports();
					break;
				case R.string.drawername_balans:
					fragment = new FragmentBalans();
					break;
				case R.string.drawername_history:
					fragment = new FragmentHistoryOrders();
					break;
				case R.string.drawername_profile:
					fragment = new FragmentDisable();
					break;
				case R.string.drawername_about:
					fragment = new FragmentAbout();
					break;
			}

			if (fragment != null) {
				fragment_name = id_name;
				// Only the orders list and the map receive restore arguments.
				if (data != null) fragment.setArguments(data);

				// While finishing, no transaction is made, but fragment_name and the title are
				// still updated.
				if (!isFinishing()) {
					FragmentTransaction fragmentTrans = getSupportFragmentManager().beginTransaction();
					// The page title string is used as the fragment tag.
					fragmentTrans.replace(R.id.frameContent, fragment, ctx.getString(id_name));
					// commitAllowingStateLoss avoids the exception a plain commit throws after the
					// state is saved, for example when a broadcast arrives in the background.
					fragmentTrans.commitAllowingStateLoss();
				}

				updateTitle();
				//Подзаголовок с названием страницы
				getSupportActionBar().setSubtitle(ctx.getString(id_name));
			}
		}
	}

	private void drawerInit() {
		mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		mDrawerList = (ListView) findViewById(R.id.drawer_list);
		mSliderLayout = (LinearLayout) findViewById(R.id.drawer_slider);
		mDrawAdapter = new AdapterDrawerParking(ctx);

		//Пункты меню, включая профиль, карту, мои заказы и ленту заказов (при ws = 1)
		int[][] items = {
			{R.drawable.ic_drawer_taxi, R.string.drawername_orders},
			{R.drawable.ic_drawer_taxi, R.string.drawername_orders2},
			{R.drawable.ic_drawer_taxi, R.string.drawername_map},
			{R.drawable.ic_drawer_taxi, R.string.drawername_robot},
			{R.drawable.ic_drawer_message, R.string.drawername_contacts},
			{R.drawable.ic_drawer_taximeter, R.string.drawername_taxometr},
			{R.drawable.ic_drawer_balance, R.string.drawername_reports},
			{R.drawable.ic_drawer_balance, R.string.drawername_history},
			{R.drawable.ic_drawer_about, R.string.drawername_profile},
			{R.drawable.ic_drawer_setting, R.string.drawername_preferences},
			{R.drawable.ic_drawer_about, R.string.drawername_about}};
		ArrayList<Integer> id_images = new ArrayList<Integer>();
		ArrayList<Integer> id_names = new ArrayList<Integer>();
		for (int[] item : items) {
			// The second orders page is listed only when ws is "1". The adapter gets the filtered
			// lists, so click positions index into them.
			if (item[1] == R.string.drawername_orders2 && !pref_db.getString("ws", "0").equals("1")) continue;
			id_images.add(item[0]);
			id_names.add(item[1]);
		}
		mDrawAdapter.update(id_images, id_names);

		mDrawerList.setAdapter(mDrawAdapter);
		mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
		mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close) {
			public void onDrawerClosed(View view) {
				ActivityParking.this.supportInvalidateOptionsMenu();
				// A pending page loads once the drawer has closed and is then cleared, so closing
				// the drawer again loads nothing.
				if (drawer_id_name > 0) {
					loadFragment(drawer_id_name);
					drawer_id_name = 0;
				}
			}

			public void onDrawerOpened(View drawerView) {
				ActivityParking.this.supportInvalidateOptionsMenu();
			}
		};
		mDrawerLayout.setDrawerListener(mDrawerToggle);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The checkbox is rebuilt from online each time the menu is invalidated; setOnline does
		// that.
		menu.add(Menu.NONE, MENU_LINE, Menu.NONE, R.string.parking_line).setCheckable(true).setChecked(online);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The drawer toggle handles the home button before any other item.
		if (mDrawerToggle.onOptionsItemSelected(item)) return true;
		if (item.getItemId() == MENU_LINE) {
			// The checkbox is not changed here; it follows online once the server confirms and
			// setOnline rebuilds the menu.
			switchLine();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class DrawerItemClickListener implements ListView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			//Запоминаем выбранный пункт, фрагмент загрузится после закрытия меню
			drawer_id_name = (int) mDrawAdapter.getIdNames().get(position);
			mDrawerLayout.closeDrawer(mSliderLayout);
			mDrawerList.setItemChecked(position, true);
		}
	}
}
