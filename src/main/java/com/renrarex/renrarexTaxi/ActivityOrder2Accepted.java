/*
 * Shows a free order built from the JSON strings in the Intent and lets the driver accept it after
 * a chosen number of minutes, reserve it, or decline it. Each request runs on a background thread
 * through ApiRenrarex. On success it broadcasts ACTION_ORDER_REMOVE so listeners drop the order,
 * and the screen then finishes. Exchange orders use their own accept and reserve requests. An
 * accepted order opens ActivityOrder unless this card was opened during another running order. A
 * reserved order is saved to the order table with a reminder alarm.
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

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import receivers.AlarmOrderReserved;

/**
 * Карточка свободного заказа: принять через N минут, зарезервировать предварительный или отказаться.
 * Принятый заказ запускается в ActivityOrder.
 */
public class ActivityOrder2Accepted extends ActivityBase {

	private ApiRenrarex renrarex;
	private Context ctx;
	private Button buttonAccepted, buttonFail;
	private ImageButton buttonNavi;
	private ListView listInfo;
	private AdapterOrder2Info adapterInfo;
	private DbAdapterSetting pref_db;
	private Handler handler = new Handler();

	private Order order = new Order();
	private String data_order = "", data_order_rate = "";
	//Заказ открыт во время выполнения другого заказа (список заказов ActivityOrderList)
	private boolean flag_run_order = false;

	public static void startIntent(Context ctx, String data_order, String data_order_rate, boolean flag_run_order) {
		Intent intent = new Intent(ctx, ActivityOrder2Accepted.class);
		intent.putExtra("data_order", data_order);
		intent.putExtra("data_order_rate", data_order_rate);
		intent.putExtra("flag_run_order", flag_run_order);
		// NEW_TASK allows this to be started from a Context that is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_order2_accepted);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		ctx = this;

		pref_db = DbAdapterSetting.getInstance(ctx);

		renrarex = new ApiRenrarex();
		renrarex.init(this);

		//Получаем заказ
		Bundle extras = getIntent().getExtras();
		// Missing extras leave both data strings empty and the flag false, and order.init receives
		// those empty strings.
		if (extras == null) extras = new Bundle();
		if (extras.containsKey("data_order")) data_order = extras.getString("data_order");
		if (extras.containsKey("data_order_rate")) data_order_rate = extras.getString("data_order_rate");
		flag_run_order = extras.getBoolean("flag_run_order", false);

		order.init(ctx, data_order, data_order_rate);

		buttonAccepted = (Button) findViewById(R.id.buttonAccepted);
		buttonFail = (Button) findViewById(R.id.buttonFail);
		buttonNavi = (ImageButton) findViewById(R.id.imageButtonAction2);
		buttonNavi.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//Изначально ничего не выбрано, выбираем яндекс
				int getNavigator = 10;
				String buff = PreferenceManager.getDefaultSharedPreferences(ctx).getString("NavigatorAppArray", "");
				if (buff.equals("Google")) getNavigator = 20;
				if (buff.equals("Waze")) getNavigator = 30;

				Location geo = LocationGPS.getInstance().lastLocation;
				// Если есть геолокация исходная точка - текущее положение
				MapPoint from = null;
				// Without a GPS fix, from stays null and is passed to startNavigator as is. The
				// destination is always route point 0.
				if (geo != null) { from = new MapPoint(geo.getLatitude(), geo.getLongitude()); }
				MapTool.startNavigator(ctx, getNavigator, from, order.route.getRoutePoint(0));
			}
		});

		buttonAccepted.setOnClickListener(buttonAcceptedClick);
		buttonFail.setOnClickListener(buttonFailClick);

		listInfo = (ListView) findViewById(R.id.listInfo);
		adapterInfo = new AdapterOrder2Info(this);
		listInfo.setAdapter(adapterInfo);
		adapterInfo.addOrder(order);

		setTitle(getString(R.string.order_number) + String.valueOf(order.id));
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		// Items other than home return false here instead of going to the superclass.
		return false;
	}

	private boolean isExchange() {
		return Order.STATUS_ORDER_EXCHANGE.equals(order.status);
	}

	//Предварительный заказ (и заказ биржи со временем подачи) можно зарезервировать
	private boolean canReserv() {
		// date_filing is compared as text, so an exchange order qualifies only when that text
		// differs from "0".
		return Order.STATUS_ORDER_RESERV.equals(order.status) || (isExchange() && !order.date_filing.equals("0"));
	}

	// Принять заказ через N минут или зарезервировать
	View.OnClickListener buttonAcceptedClick = new View.OnClickListener() {
		public void onClick(View v) {
			final String[] minutes = renrarex.getOrderAcceptTime();
			// first is the offset of the minute entries in the list: 1 when a reserve row takes
			// position 0, otherwise 0. For example, with minutes {"5","10"} on a reservable order
			// the list is {reserve, "5", "10"}, and tapping position 2 reads minutes[1] = "10".
			final int first = canReserv() ? 1 : 0;
			String[] items = new String[minutes.length + first];
			if (canReserv()) items[0] = getString(R.string.order_reserve);
			System.arraycopy(minutes, 0, items, first, minutes.length);
			new AlertDialog.Builder(ctx)
				.setTitle(R.string.how_many)
				.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						int min = 0;
						try {
							// An entry that does not parse leaves min at 0, and the acceptance is
							// still sent with 0 minutes.
							if (item >= first) min = Integer.parseInt(minutes[item - first].trim());
						} catch (NumberFormatException ignored) {
						}
						sendAccept(item < first, min);
					}
				})
				.show();
		}
	};

	// Отказ от заказа
	View.OnClickListener buttonFailClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Disabling the button prevents a second decline while the request runs. The screen
			// finishes whether or not the request succeeded, but only a success broadcasts the
			// removal.
			buttonFail.setEnabled(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (renrarex.OrderOtkaz(String.valueOf(order.id))) sendOrderRemove(order.id);
					finish();
				}
			}).start();
		}
	};

	private void sendAccept(final boolean reserv, final int minutes) {
		buttonAccepted.setEnabled(false);
		// The progress dialog is closed from the background thread below; Dialogs posts that close
		// to the main thread.
		Dialogs.showProgressDialog(ctx, getString(R.string.loading), getString(R.string.wait));
		new Thread(new Runnable() {
			@Override
			public void run() {
				//Заказ с биржи принимается и резервируется своими запросами
				boolean exchange = isExchange();
				String id = String.valueOf(order.id);
				Bundle result;
				if (reserv) result = exchange ? renrarex.ReservOrderExchange(order.id) : renrarex.ReservOrder(order.id);
				else result = exchange ? renrarex.OrderAcceptExchange(id, String.valueOf(minutes)) : renrarex.OrderAccept(id, String.valueOf(minutes));
				// A null result counts as code -1. Any code other than 1 shows the error text and
				// enables the button again so the driver can retry.
				int code = (result == null) ? -1 : result.getInt("code");
				Dialogs.dismissProgressDialog(ctx);

				if (code != 1) {
					showToast(ActivityParking.getErrorText(ctx, code));
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buttonAccepted.setEnabled(true);
						}
					});
					return;
				}
				// The removal broadcast is sent before the branch, so it goes out for every
				// successful reserve or accept.
				sendOrderRemove(order.id);
				if (reserv) {
					addRecordDB();
					showToast(getString(R.string.order_reserve_done));
				} else if (flag_run_order) {
					showToast(getString(R.string.request_accepted));
				} else {
					//Заказ с биржи получает новый id
					runOrder(exchange ? result.getInt("id") : order.id, minutes);
				}
				finish();
			}
		}).start();
	}

	//Запускаем принятый заказ, как ServiceUpdates запускает назначенный
	private void runOrder(int id, int minutes) {
		try {
			// Copies the order JSON with the new id and the accepted status, and passes the rate
			// string through unchanged. If the JSON does not parse, nothing is started, but
			// sendAccept still finishes the screen.
			JSONObject obj = new JSONObject(data_order);
			obj.put("id", String.valueOf(id));
			obj.put("status", Order.STATUS_ORDER_ACCEPTED);
			ActivityOrder.startIntent(ctx, Order.STATUS_ORDER_ACCEPTED, obj.toString(), data_order_rate, minutes, 2);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	//Сохраняем резерв в базу и ставим напоминание за reserved_remind минут до подачи, как FragmentOrders
	private void addRecordDB() {
		try {
			DbAdapterOrder.getInstance(ctx).create(order.id, order.GetFilingDate(), order.route.toString(), order.approx_cost, order.approx_distance, 0, 2, data_order, data_order_rate);
			Calendar calendar = Calendar.getInstance();
			// date_filing holds seconds and is turned into milliseconds. The reminder fires
			// reserved_remind minutes earlier, 35 by default; a filing time of 18:00 gives an
			// alarm at 17:25. A non-numeric date_filing is caught after the record has been
			// created, so no alarm is set.
			calendar.setTimeInMillis(Long.parseLong(order.date_filing) * 1000);
			calendar.add(Calendar.MINUTE, -pref_db.getInt("reserved_remind", 35));
			AlarmOrderReserved.setAlarm(ctx, calendar.getTimeInMillis(), data_order, data_order_rate);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void sendOrderRemove(int order_id) {
		// Uses the removal action defined in ActivityOrder2AcceptedYandex, so listeners for that
		// action also hear about orders handled here.
		Intent intent = new Intent(ActivityOrder2AcceptedYandex.ACTION_ORDER_REMOVE);
		intent.putExtra("order_id", order_id);
		ctx.sendBroadcast(intent);
	}

	private void showToast(final String text) {
		// The handler was created on the main thread with the activity, so background threads can
		// show toasts through it.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	protected void onPause() {
		// Because the screen's own Context is passed, only a progress dialog shown by this screen
		// is closed; one from another screen stays open.
		Dialogs.dismissProgressDialog(ctx);
		super.onPause();
	}

	@Override
	public void finish() {
		// The background threads finish the screen directly, so the progress dialog is closed here
		// as well as in onPause.
		Dialogs.dismissProgressDialog(ctx);
		super.finish();
	}
}
