/*
 * Lets the driver finish a trip and take payment. Trip times, distances, cost parts and the order
 * and rate JSON come from the launching Bundle. onCreate reads them, fills the cost breakdown, and
 * then asks the server on a background thread for the bonus balance, discounts and the displayed
 * final cost. Tapping complete goes through doOrderComplete, which may first require a signature,
 * then showPaymentDialog, which either calls completeOrder directly or goes through a card or
 * LifePay payment first. The LifePay result comes back through the shared broadcastReceiver. The
 * instance fields, above all cost_total_round, are shared by every step, and the timer is paused
 * on create and resumed in finish.
 */
package com.renrarex.renrarexTaxi;

import Db.DbAdapterOrder;
import Db.DbAdapterSetting;

import Models.Order;
import Models.OrderRate2;

import Tools.ApiRenrarex;
import Tools.Dialogs;
import Tools.LifePay;
import Tools.MediaRenrarex;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.yandex.metrica.YandexMetrica;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import travel.Travel;

public class ActivityOrder2Completed extends ActivityBase {
	private LinearLayout blockNoCost;
	private LinearLayout blockCost;
	private LinearLayout linearLayoutDiscription;
	private LinearLayout linearLayoutOpenList;
	private TextView textOpenList;
	private TextView textCost;
	private Context ctx;
	private TextView textPayType;
	private TextView textViewBonus;
	/**
	 * Stays a default Order until getDataFromIntent calls order.init; the pay_type, rate, id and
	 * signature checks all read it afterwards.
	 */
	private Order order = new Order();
	

	private TextView tvDeliveryKm;
	private TextView tvDeliveryMin;
	private TextView tvDeliverySumm;

	private TextView tvTripKm;
	private TextView tvTripMin;
	private TextView tvTripSumm;

	private TextView tvWaitingCame;
	private TextView tvWaitingTook;
	private TextView tvWaitingSumm;

	private TextView textTransfers;
	private TextView textOptions;
	private TextView textDiscount;
	private TextView tvFixDeliveryCost;
	private TextView lblTrip;
	
	private DbAdapterSetting pref_db;
	private ApiRenrarex renrarex;
	private MediaRenrarex mediaPlayer;

	private Handler handler = new Handler();

	/**
	 * Both stay "" when the extras lack their keys, and are passed to order.init as they are.
	 */
	private String data_order = "";
	private String data_order_rate = "";
	private TextView tvActionsList;
	private LinearLayout blockActionsList;

	/**
	 * Read from the intent; time_ZabralClient, time_Prostoi and time_ProstoiTook go to both the
	 * pre-complete and the complete request, and time_ZabralClient also picks the analytics time
	 * bucket.
	 */
	private int time_Accepted = 0;
	private int time_UClienta = 0;
	private int time_ZabralClient = 0;
	private int time_Prostoi = 0;
	private int time_ProstoiTook = 0;

	/**
	 * distance_ZabralClient is the trip distance that is shown, sent to the server, stored in
	 * local history and bucketed for analytics; distance_Accepted is shown as the delivery
	 * distance and sent with the completion.
	 */
	private float distance_Accepted = 0;
	private float distance_UClienta = 0;
	private float distance_ZabralClient = 0;

	/**
	 * Set by setBonus from the server's "bonus" value and compared with cost_total_with_bonus to
	 * decide whether bonus payment is offered.
	 */
	private float balance_bonus_client = 0;
	/**
	 * allow_pay_bonus follows the server's "bonus_payment" flag ("1" means true);
	 * allow_pay_lifepay follows the "lifepay_allow" setting.
	 */
	private boolean allow_pay_bonus = false;
	private boolean allow_pay_lifepay = false;

	/**
	 * Replaced by the server's "discounts" array only when that array parses.
	 */
	private JSONArray array_discount = new JSONArray();

	/**
	 * cost_total is the raw total from the intent and is recalculated when options change.
	 * cost_total_round is the amount actually submitted: it equals cost_total on fixed-cost rates
	 * and is rounded otherwise, and a manual cost change overwrites it.
	 */
	private float cost_total = 0;
	private float cost_total_round = 0;
	/**
	 * Server "fact_cost", shown to the driver and used only to check whether the bonus balance
	 * covers the trip.
	 */
	private float cost_total_with_bonus = 0;
	/**
	 * Set to 1 once a manual cost is accepted; sent to SetCompleteOrder.
	 */
	private int cost_changed = 0;
	/**
	 * The delivery cost parts come from the intent: cost_feed plus cost_feed_mkad fill the fixed
	 * delivery row, and cost_feed_ex fills the delivery sum row.
	 */
	private float cost_feed = 0;
	private float cost_feed_mkad = 0;
	private float cost_feed_ex = 0;
	private float cost_waiting = 0;
	private float cost_waiting_took = 0;

	private float cost_minimal = 0;
	/**
	 * cost_options, cost_taxometr, cost_class and cost_transfers feed the option recalculation in
	 * broadcastReceiver as well as the breakdown.
	 */
	private float cost_options = 0;
	private float cost_taxometr = 0;
	private float cost_class = 0;
	private float cost_discount = 0;
	private float cost_transfers = 0;

	/**
	 * Empty until ActivityDrawing returns one; when order.need_a_signature is set, a non-empty
	 * value is required before payment can start.
	 */
	private String signature = "";

	/**
	 * Tariffs at trip start and now, parsed from the intent JSON and passed to the rate dialog.
	 */
	private OrderRate2 rateStart = new OrderRate2(this);
	private OrderRate2 rateNow = new OrderRate2(this);

	/**
	 * Passed unchanged to SetCompleteOrder; null when the extras lack the key.
	 */
	private String details_by_zones = null;

	/**
	 * Read from settings in onCreate and fed to ApiRenrarex.roundMoney; they must be loaded before
	 * getDataFromIntent computes cost_total_round.
	 */
	private float round_krat = 0;
	private int round_dir = 0;

	/**
	 * The launching extras, also saved and restored with the instance state.
	 */
	private Bundle data;

	private Button buttonCompete;
	private ImageButton buttonAction;

	/**
	 * Kept so dismissDialogs can close them. alertAction holds whichever was built last: the
	 * payment list or the action menu.
	 */
	private android.app.AlertDialog alertAction;
	private android.app.AlertDialog alertChangeCost;
	private android.app.AlertDialog alertBonusPay;
	/**
	 * Payment waiting dialog; a new one is created on each wait, and the LifePay result broadcast
	 * dismisses it.
	 */
	private ProgressDialog pDialog;

	/**
	 * PROCCESS and NO_PROCCESS bracket the completion request. FINISH is sent on success and also
	 * makes this screen finish when received. REQUEST_PAYMENT marks the trip as awaiting payment,
	 * and PAUSE/RESUME TIMER are sent on create and in finish.
	 */
	public static final String ACTION_PROCCESS = "ru.renrarex.renrarexTaxi.ActivityOrder2Completed.In_process";
	public static final String ACTION_NO_PROCCESS = "ru.renrarex.renrarexTaxi.ActivityOrder2Completed.No_in_process";
	public static final String ACTION_FINISH = "ru.renrarex.renrarexTaxi.ActivityOrder2Completed.Finish";
	public static final String ACTION_REQUEST_PAYMENT = "ru.renrarex.renrarexTaxi.ActivityOrder2Completed.Request_payment";
	public final static String ACTION_PAUSE_TIMER = "ru.renrarex.renrarexTaxi.ActivityOrder2Completed.PauseTimer";
	public final static String ACTION_RENEW_TIMER = "ru.renrarex.renrarexTaxi.ActivityOrder2Completed.ResumeTimer";

	/**
	 * Set after a failed card, online or LifePay attempt; from then on pay_type 2 or 6 orders get
	 * the method list instead of going straight to card payment.
	 */
	private boolean card_payment_failed_once = false;

	/**
	 * False only when order.show_cost is exactly "0"; then every price is replaced by "-" and the
	 * signature sheet gets sum 0.
	 */
	private boolean showCost = true;
	/**
	 * The display rotation at creation; onConfigurationChanged locks the screen to it.
	 */
	private int startRotation;

	private LinearLayout llDiscount;
	private LinearLayout llOptions;
	private LinearLayout llTransfers;
	private LinearLayout llSignature;
	private TextView tvSignatureValue;

	/**
	 * -1 means unset. On the first manual change it captures cost_total_round, and later entries
	 * may not go below it. Example: rounded 350; entering 400 is accepted, then 370 is still
	 * accepted (not below 350), while 300 is rejected.
	 */
	private float cost_total_round_0 = -1;


	/**
	 * Copies the whole bundle into the intent extras, so callers must use the keys that
	 * getDataFromIntent reads.
	 */
	public static void startIntent(Context ctx, Bundle b){
		Intent intent = new Intent();
		intent.setClass(ctx, ActivityOrder2Completed.class);
		intent.putExtras(b);
		ctx.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);


		// ctx is this activity; the background threads use it too.
		ctx = this;
		renrarex = new ApiRenrarex();
		renrarex.init(ctx);
		mediaPlayer = MediaRenrarex.getInstance(ctx);

		// фиксируем поворот экрана
		int rotation = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		// Kept so later configuration changes can keep the orientation the screen started with.
		startRotation = rotation;

		pref_db = DbAdapterSetting.getInstance(ctx);

		round_krat = pref_db.getFloat("round_krat", 0);
		round_dir = pref_db.getInt("round_dir", 0);

		// активировать или деактивировать возможность оплаты картой Lifepay
		allow_pay_lifepay = pref_db.getString("lifepay_allow", "0").equals("1");

		data = getIntent().getExtras();

		// Data is read before the views exist because showContent and getBonusStatus both depend
		// on it; initContent must precede showContent because showContent writes into the views.
		getDataFromIntent();

		initContent();
		
		showContent();
		// Runs after showContent, so the server's fact_cost replaces the locally rounded cost in
		// textCost once it arrives.
		getBonusStatus();

		// The trip timer stays paused while this screen is open; finish sends the matching resume
		// broadcast.
		sendBroadcast(new Intent(ACTION_PAUSE_TIMER));

		// One receiver serves all three filters, so the single unregisterReceiver call in
		// onDestroy removes all of them.
		registerReceiver(broadcastReceiver, new IntentFilter(LifePay.ACTION_PAYMENT));
		// ACTION_FINISH is accepted only from senders holding the C2D_MESSAGE permission.
		registerReceiver(broadcastReceiver, new IntentFilter(ACTION_FINISH), Manifest.permission.C2D_MESSAGE, null);
		registerReceiver(broadcastReceiver, new IntentFilter("com.renrarexTaxi.newOrderOptions"));
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// The hardware menu key opens the same action list as the settings menu item; any
		// exception here falls through to the default handling.
		try {
			if (event.getAction() == KeyEvent.ACTION_UP) {
				switch (keyCode) {
					case KeyEvent.KEYCODE_MENU:
						showContextMenu();
						return true;
				}
			}
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Home/up goes through finish, which also resumes the timer.
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			case R.id.action_settings:
				showContextMenu();
				return true;
		}
		// Returns false for other items, so they are not marked as handled.
		return false;
	}

	@Override
	protected void onPause() {
		// Closes the tracked dialogs whenever the screen leaves the foreground.
		dismissDialogs();
		super.onPause();
	}

	@Override
	public void finish() {
		// посылаем broadcast на возобновление работы таймера
		ctx.sendBroadcast(new Intent(ACTION_RENEW_TIMER));

		// The timer resume broadcast is sent before the dialogs close, on every path that
		// finishes, including errors from background threads.
		dismissDialogs();
		super.finish();
	}

	@Override
	protected void onDestroy() {
		unregisterReceiver(broadcastReceiver);

		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Only the bundle and the displayed cost text are restored; the restored text overwrites
		// what showContent wrote, and "0" is shown if the key is missing.
		super.onRestoreInstanceState(savedInstanceState);

		if (savedInstanceState != null) {
			data = savedInstanceState.getBundle("data");

			String cost = "0";
			if (savedInstanceState.containsKey("textCost"))
				cost = savedInstanceState.getString("textCost");

			textCost.setText(cost);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		outState.putBundle("data", data);
		// The displayed text is saved, so a manual cost or the server's fact_cost survives
		// recreation on screen.
		outState.putString("textCost", textCost.getText().toString().trim());
	}

	private void initContent() {
		// Must run before the findViewById calls below, which would otherwise return null.
		setContentView(R.layout.activity_order2_completed);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		buttonCompete = (Button) findViewById(R.id.buttonComplete);
		buttonCompete.setOnClickListener(buttonCompleteClick);

		textCost = (TextView) findViewById(R.id.textCost);
		blockCost = (LinearLayout) findViewById(R.id.blockCost);
		blockNoCost = (LinearLayout) findViewById(R.id.blockNoCost);
		textPayType = (TextView) findViewById(R.id.textPayType);
		textViewBonus = (TextView) findViewById(R.id.TextViewBonus);
		llSignature = (LinearLayout) findViewById(R.id.llSignature);
		tvSignatureValue = (TextView) findViewById(R.id.tvSignatureValue);

		linearLayoutDiscription = (LinearLayout) findViewById(R.id.LinearLayoutDiscription);
		linearLayoutOpenList = (LinearLayout) findViewById(R.id.LinearLayoutOpenList);
		textOpenList = (TextView) findViewById(R.id.lblShowHideDetails);

		textTransfers = (TextView) findViewById(R.id.textTransfers);
		tvFixDeliveryCost = (TextView) findViewById(R.id.tvFixDeliveryCost);
		textOptions = (TextView) findViewById(R.id.textOptions);
		textDiscount = (TextView) findViewById(R.id.textDiscount);

		tvDeliverySumm = (TextView) findViewById(R.id.tvDeliverySumm);
		tvDeliveryKm = (TextView) findViewById(R.id.tvDeliveryKm);
		tvDeliveryMin = (TextView) findViewById(R.id.tvDeliveryMin);

		lblTrip = (TextView) findViewById(R.id.lblTrip);
		tvTripSumm = (TextView) findViewById(R.id.tvTripSumm);
		tvTripKm = (TextView) findViewById(R.id.tvTripKm);
		tvTripMin = (TextView) findViewById(R.id.tvTripMin);

		tvWaitingSumm = (TextView) findViewById(R.id.tvWaitingSumm);
		tvWaitingCame = (TextView) findViewById(R.id.tvWaitingCame);
		tvWaitingTook = (TextView) findViewById(R.id.tvWaitingTook);

		llTransfers = (LinearLayout) findViewById(R.id.llTransfers);
		llOptions = (LinearLayout) findViewById(R.id.llOptions);
		llDiscount = (LinearLayout) findViewById(R.id.llDiscount);

		blockActionsList = (LinearLayout) findViewById(R.id.blockActionsList);
		tvActionsList = (TextView) findViewById(R.id.tvActionsList);

		// The header toggles the breakdown: if it is currently visible it is hidden, otherwise it
		// is shown.
		if (linearLayoutOpenList != null) {
			linearLayoutOpenList.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					showDescriptionCost(linearLayoutDiscription.getVisibility() != View.VISIBLE);
				}
			});
		}
	}

	private void getDataFromIntent() {
		// With no extras every field keeps its default and order is never initialised.
		if (data != null) {
			if (data.containsKey("data_order"))
				data_order = data.getString("data_order");

			if (data.containsKey("data_order_rate"))
				data_order_rate = data.getString("data_order_rate");

			// Gets "" for any JSON string that was missing from the extras.
			order.init(ctx, data_order, data_order_rate);

			if (data.containsKey("order_allow_options"))
				order.option_for_order = data.getString("order_allow_options");

			// Each getter uses the field's current value as its default, so a missing key leaves
			// 0.
			distance_Accepted = data.getFloat("distance_Accepted", distance_Accepted);
			distance_UClienta = data.getFloat("distance_UClienta", distance_UClienta);
			distance_ZabralClient = data.getFloat("distance_ZabralClient", distance_ZabralClient);

			time_Accepted = data.getInt("time_Accepted", time_Accepted);
			time_UClienta = data.getInt("time_UClienta", time_UClienta);
			time_ZabralClient = data.getInt("time_ZabralClient", time_ZabralClient);
			time_Prostoi = data.getInt("time_Prostoi", time_Prostoi);
			time_ProstoiTook = data.getInt("time_ProstoiTook", time_ProstoiTook);

			cost_feed = data.getFloat("cost_feed", cost_feed);
			cost_feed_mkad = data.getFloat("cost_feed_mkad", cost_feed_mkad);
			cost_feed_ex = data.getFloat("cost_feed_ex", cost_feed_ex);
			cost_waiting = data.getFloat("cost_waiting", cost_waiting);
			cost_waiting_took = data.getFloat("cost_waiting_took", cost_waiting_took);

			cost_minimal = data.getFloat("cost_minimal", cost_minimal);
			cost_options = data.getFloat("cost_options", cost_options);
			cost_taxometr = data.getFloat("cost_taxometr", cost_taxometr);
			cost_class = data.getFloat("cost_class", cost_class);
			cost_discount = data.getFloat("cost_discount", cost_discount);
			cost_transfers = data.getFloat("cost_transfers", cost_transfers);
			cost_total = data.getFloat("cost_total", cost_total);

			details_by_zones = data.getString("details_by_zones");

			// расчитаем округление стоимости
			cost_total_round = isFixCost() ? cost_total : ApiRenrarex.roundMoney(cost_total, round_krat, round_dir);

			// показать ли клиенту цену поездки
			showCost = (order == null || order.show_cost == null || !order.show_cost.equals("0"));

			// Получим начальный и текущий тарифы
			String json_rate_start = data.getString("json_rate_start");
			String json_rate_now = data.getString("json_rate_now");
			// Bundle.getString returns null for a missing key; each rate is initialised with
			// whatever it got.
			rateStart.init(ctx, json_rate_start);
			rateNow.init(ctx, json_rate_now);
		}
	}

	// выполнить запрос к серверу, чтобы получить окончательную стоимость поездки с учетом возможных скидок по бонусам аккаунта
	private void getBonusStatus() {
		// The progress dialog stays up until the request returns and is dismissed on both the
		// failure and the success path.
		Dialogs.showProgressDialog(ctx, getString(R.string.load_client_bonus), getString(R.string.wait));

		// The network call runs off the main thread; UI changes go through handler, which belongs
		// to the main thread because it was created there during construction, or through
		// runOnUiThread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Sends both the rounded and the raw total as String.valueOf floats (e.g.
				// "350.0"), together with the trip metrics.
				final Bundle response = renrarex.GetPreCompleteOrder(Integer.toString(order.id),
													String.valueOf(cost_total_round),
													String.valueOf(cost_total),
													String.valueOf(distance_ZabralClient),
													String.valueOf(time_ZabralClient),
													String.valueOf(time_Prostoi),
													String.valueOf(time_ProstoiTook));
				// A null response means the request failed; the screen shows a connection error
				// and finishes, since no bonus data or final cost is available.
				if (response == null) {
					Dialogs.dismissProgressDialog(ctx);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(ActivityOrder2Completed.this, getString(R.string.error_connection), Toast.LENGTH_LONG).show();
						}
					});
					ActivityOrder2Completed.this.finish();
					return;
				}

				handler.post(new Runnable() {
					@Override
					public void run() {
						// Order inside the post: the bonus balance, then the discount list, then
						// the displayed cost.
						setBonus(Float.valueOf(response.getString("bonus")));

						setTextDiscount(response.getString("discounts"));

						// виртуальная стоимость поездки после всех скидок
						cost_total_with_bonus = Float.valueOf(response.getString("fact_cost"));
						textCost.setText(String.format("%s", renrarex.getCostString(cost_total_with_bonus)));
					}
				});

				// Decides whether showPaymentDialog can offer the bonus method.
				if (response.getString("bonus_payment").equals("1"))
					allow_pay_bonus = true;
				else
					allow_pay_bonus = false;

				Dialogs.dismissProgressDialog(ctx);
			}
		}).start();
	}

	private String getDateForSignature() {
		// Hour:minute followed by day.month.year, in the default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm dd.MM.yyyy");
		return sdf.format(new Date());
	}


	/**
	 * Stores the balance and shows it with two decimals in the English locale, so the separator is
	 * '.'; e.g. 12.5 shows as "12.50".
	 */
	private void setBonus(float bonus) {
		balance_bonus_client = bonus;
		textViewBonus.setText(String.format(Locale.ENGLISH, "%.2f", bonus));
	}

	/**
	 * Joins the JSON array's strings with newlines and no trailing one; e.g. ["A","B"] gives
	 * "A\nB". If the JSON does not parse, it returns before touching the views; an element that
	 * cannot be read as a string is skipped.
	 */
	private void setTextDiscount(String arrJson) {
		String actions = "";
		try {
			array_discount = new JSONArray(arrJson);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}

		for (int i = 0; i < array_discount.length(); i++) {
			try {
				actions = actions + array_discount.getString(i);
				if (i < array_discount.length() - 1) actions = actions + "\n";
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		// The block is shown only when the array has at least one entry.
		blockActionsList.setVisibility(array_discount.length() > 0 ? View.VISIBLE : View.GONE);
		tvActionsList.setText(actions);
	}

	private boolean isFixCost() {
		// calc_type 0 marks a fixed-cost rate, which skips rounding and option surcharges.
		return order.rate.calc_type == 0;
	}

	private void showContent() {
		setTitle(String.format("%s %s", getString(R.string.drawername_order), String.valueOf(order.id)));

		if (isFixCost()) {
			String s = String.format("%s (%s)", getString(R.string.trip), getString(R.string.type_rate_fix));
			lblTrip.setText(s);
		}

		String min = getString(R.string.minute);

		// The first value shown is the locally rounded cost; getBonusStatus later replaces it with
		// fact_cost.
		textCost.setText(String.format("%s", renrarex.getCostString(cost_total_round)));

		// Expands the breakdown on tall screens. E.g. 1920 px at density 2.0 is 960 dp, so it is
		// expanded; 1280 px at 2.0 is 640 dp, so it stays collapsed.
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		float dpHeight = metrics.heightPixels / metrics.density;
		if(dpHeight >= 720) showDescriptionCost(true);

		tvTripSumm.setText(renrarex.getCostStringEx(cost_taxometr));
		tvTripKm.setText(renrarex.getDistanceStringEx(distance_ZabralClient));
		tvTripMin.setText(renrarex.getTimeString(time_ZabralClient, min));

		// The delivery row shows cost_feed_ex, while the fixed delivery row below shows cost_feed
		// plus cost_feed_mkad.
		tvDeliverySumm.setText(renrarex.getCostStringEx(cost_feed_ex));
		tvDeliveryKm.setText(renrarex.getDistanceStringEx(distance_Accepted));
		tvDeliveryMin.setText(renrarex.getTimeString(time_Accepted, min));

		tvWaitingCame.setText(renrarex.getTimeString(time_Prostoi, min));
		tvWaitingTook.setText(renrarex.getTimeString(time_ProstoiTook, min));
		// Waiting before pickup and waiting after pickup are summed into one amount.
		tvWaitingSumm.setText(renrarex.getCostStringEx(cost_waiting + cost_waiting_took));

		textTransfers.setText(renrarex.getCostStringEx(cost_transfers));
		tvFixDeliveryCost.setText(renrarex.getCostStringEx(cost_feed + cost_feed_mkad));
		textOptions.setText(renrarex.getCostStringEx(cost_options));
		textDiscount.setText(order.toStringDiscount());
		textPayType.setText(order.toStringPayType());

		// Rows whose amount is zero are hidden; the discount row follows order.discount_value
		// instead.
		llTransfers.setVisibility(cost_transfers != 0 ? View.VISIBLE : View.GONE);
		llOptions.setVisibility(cost_options != 0 ? View.VISIBLE : View.GONE);
		llDiscount.setVisibility(order.discount_value != 0 ? View.VISIBLE : View.GONE);

		// Runs after the amounts are filled, so the "-" placeholders overwrite them; the button
		// text changes too.
		if (!showCost){
			hidePrices();

			blockNoCost.setVisibility(View.VISIBLE);
			blockCost.setVisibility(View.GONE);

			buttonCompete.setText(getString(R.string.finish));
		}

		// For the service code and pay type checked by isLoyalTaxiAndCashless, the cost block is
		// hidden even when showCost is true.
		if (isLoyalTaxiAndCashless()){
			blockCost.setVisibility(View.GONE);
		}

		// Starts as signature_off; onActivityResult switches it once a signature comes back.
		if (!order.need_a_signature) {
			llSignature.setVisibility(View.GONE);
		} else {
			tvSignatureValue.setText(getString(R.string.signature_off));
			llSignature.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Replaces only the money amounts; distances, times, the discount and the pay type stay
	 * visible.
	 */
	private void hidePrices(){
		String noPrice = "-";

		tvDeliverySumm.setText(noPrice);
		tvTripSumm.setText(noPrice);
		tvWaitingSumm.setText(noPrice);
		textTransfers.setText(noPrice);
		tvFixDeliveryCost.setText(noPrice);
		textOptions.setText(noPrice);
		textCost.setText(noPrice);
	}

	private boolean isLoyalTaxiAndCashless(){
		// True only when the stored "code" setting equals that literal and the order is paid by
		// pay_type 1.
		return pref_db._getString("code", "").equals("loyaltaxi") && order.pay_type == 1;
	}

	/**
	 * textOpenList may be absent from the layout, so only its label update is guarded.
	 */
	private void showDescriptionCost(boolean isShow) {
		if (isShow) {

			linearLayoutDiscription.setVisibility(View.VISIBLE);
			if (textOpenList != null) textOpenList.setText(getString(R.string.hide_cost_details));
		}
		else {
			linearLayoutDiscription.setVisibility(View.GONE);
			if (textOpenList != null) textOpenList.setText(getString(R.string.show_cost_details));
		}
	}

	// показать форму для изменения стоимости (если разрешено настройками диспетчерской)
	private void showDialogChangeCost() {

		// разрешено ли водителям вносить изменения в стоимость поездки?
		int allow_driver_cost_change = pref_db.getInt("allow_driver_cost_change", 0);

		// A setting of 0 (also the default) refuses the change with a toast.
		if (allow_driver_cost_change == 0) {
			showToast(getString(R.string.error_deny));
		} else {
			android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
			builder.setTitle(R.string.change_cost);

			LinearLayout layout = new LinearLayout(this);
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setGravity(Gravity.CENTER_HORIZONTAL);
			layout.setPadding(10, 10, 10, 10);

			final EditText input = new EditText(this);
			// Number-with-decimal keyboard; the field is prefilled with the displayed cost text.
			input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			input.setText(textCost.getText().toString().trim());
			input.setSelectAllOnFocus(true);
			input.requestFocus();
			input.setSingleLine(true);
			layout.addView(input);

			builder.setView(layout);

			// Set up the buttons
			builder.setPositiveButton(R.string.label_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Hides the keyboard before the dialog closes.
					InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(input.getWindowToken(), 0);

					try {
						// пробуем парсить цену
						float newCost = Float.parseFloat(input.getText().toString().trim());

						// если минимальная цена =  -1
						if (cost_total_round_0 == -1)
							cost_total_round_0 = cost_total_round;

						// The first manual change records the floor; any entry below it is
						// rejected with a toast showing the floor, and the cost stays unchanged.
						if (newCost < cost_total_round_0) {
							showToast(ctx.getString(R.string.cost_low_totalcost) + " (" + renrarex.getCostString(cost_total_round_0) + ")!");
						} else {
							cost_total_round = newCost;
							textCost.setText(String.format("%s", renrarex.getCostString(cost_total_round)));
							// Marks the submitted cost as manually changed.
							cost_changed = 1;
						}
					} catch (NumberFormatException e) {
						// Unparseable text leaves the cost as it was, and the dialog still closes.
						e.printStackTrace();
					}

					dialog.dismiss();
				}
			});

			builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					im.hideSoftInputFromWindow(input.getWindowToken(), 0);
					dialog.dismiss();
				}
			});

			alertChangeCost = builder.create();
			// The keyboard opens with the dialog; touches outside do not close it.
			alertChangeCost.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
			alertChangeCost.setCanceledOnTouchOutside(false);
			alertChangeCost.show();
		}
	}

	// показать текстовое уведомление
	private void showToast(final String message) {
		// Posts to the main thread so completeOrder's background thread can call it.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ctx, message, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Shown after a successful LifePay result. It cannot be cancelled, and OK completes the order
	 * with the cost string from the broadcast, parsed as a float, and the order's own pay_type.
	 */
	protected void showCompletedPaymentDialog(final String cost, final String provider) {
		StringBuilder stringBuilder = new StringBuilder();

		stringBuilder.append(ctx.getString(R.string.payment_cost) + ": " + cost + "\n");
		stringBuilder.append(ctx.getString(R.string.payment_system) + ": " + provider);

		android.app.AlertDialog.Builder myAlertDialog = new android.app.AlertDialog.Builder(ctx);
		myAlertDialog.setTitle(ctx.getString(R.string.payment_succesfull));
		myAlertDialog.setMessage(stringBuilder);

		myAlertDialog.setCancelable(false);

		myAlertDialog.setPositiveButton(ctx.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface arg0, int arg1) {
				// отмечаем заказ, как оплаченный
				completeOrder(Float.valueOf(cost), order.pay_type);
			}
		});

		Dialog dialog = myAlertDialog.create();
		dialog.show();
	}

	private void showPaymentDialog() {
		// Goes straight to card or online payment only for pay_type 2 or 6 that has not failed
		// yet; everything else builds a method list.
		if (card_payment_failed_once || (!(order.pay_type == 2 || order.pay_type == 6))) {
			final ArrayList<String> itemlist = new ArrayList<>();

			// pay_type 1 and 5 give one item, pay_type 2 or 6 give cash and card, and other types
			// give cash plus LifePay if allowed, plus bonus when pay_type is 3 or the balance
			// covers cost_total_with_bonus.
			if (order.pay_type == 1) {
				itemlist.add(ctx.getString(R.string.type_pay2));
			} else   if ((order.pay_type == 2 || order.pay_type == 6)) {
				itemlist.add(ctx.getString(R.string.type_pay1));
				itemlist.add(ctx.getString(R.string.type_pay3));
			} else if (order.pay_type == 5) {
				itemlist.add(ctx.getString(R.string.yandex_payment));
			} else {
				itemlist.add(ctx.getString(R.string.type_pay1));
				if (allow_pay_lifepay)
					itemlist.add(ctx.getString(R.string.lifepay_payment));
				if ((order.pay_type == 3) || (allow_pay_bonus && balance_bonus_client >= cost_total_with_bonus))
					itemlist.add(ctx.getString(R.string.type_pay4));
			}

			// With fewer than two choices, the order is completed at once with its own pay_type;
			// e.g. pay_type 0 with no LifePay and no bonus completes as 0.
			if (itemlist.size() < 2) {
				completeOrder(cost_total_round, order.pay_type);
			} else {
				final String[] items = itemlist.toArray(new String[itemlist.size()]);

				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx);
				builder.setTitle(ctx.getString(R.string.type_payment));
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
				builder.setItems(items, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int item) {
						String name = itemlist.get(item);
						// Choices are matched by their text rather than by position, because the
						// list contents vary.
						if (name.equals(ctx.getString(R.string.type_pay1))) {
							// Payment codes sent: cash 0, type_pay2 1, card/online 2 through
							// cardOrOnlineOptionProceed, bonus 3.
							completeOrder(cost_total_round, 0);
						} else if (name.equals(ctx.getString(R.string.lifepay_payment))) {
							// Пользователь выбрал оплату через сервис Lifepay
							if (cost_total > 0) {
								// отображаем диалоговое окно ожидания сервиса Lifepay
								waitOrderPayedDialog(true);
								// ставим поездку в режим ожидания оплаты
								ctx.sendBroadcast(new Intent(ACTION_REQUEST_PAYMENT));
								// открываем сервис lifepay
								openLifePay();
							} else {
								// LifePay is started only when cost_total is above zero; otherwise
								// a toast is shown.
								Toast.makeText(ctx, ctx.getString(R.string.cost_not_less_then_zero), Toast.LENGTH_SHORT).show();
							}
						} else if (name.equals(ctx.getString(R.string.type_pay2))) {
							completeOrder(cost_total_round, 1);
						} else if (name.equals(ctx.getString(R.string.type_pay3)) || name.equals(ctx.getString(R.string.type_pay5))) {
							cardOrOnlineOptionProceed();
						} else if (name.equals(ctx.getString(R.string.type_pay4))) {
							completeOrder(cost_total_round, 3);
						}

						dialog.dismiss();
					}
				});

				alertAction = builder.create();
				alertAction.show();
			}
		} else {
			// The first card attempt for pay_type 2 or 6 skips the method list.
			cardOrOnlineOptionProceed();
		}
	}

	/**
	 * When order.wait_payment is set, it asks the server to charge cost_total_round and waits for
	 * payment; otherwise it completes at once with payment code 2.
	 */
	private void cardOrOnlineOptionProceed() {
		if (order.wait_payment) {
			// The button is disabled during the request and re-enabled on the main thread whatever
			// the result.
			buttonCompete.setEnabled(false);
			new Thread(new Runnable() {
				@Override
				public void run() {
					final ApiRenrarex.RequestPaymentResult result = renrarex.RequestPayment(order.id, cost_total_round);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buttonCompete.setEnabled(true);
							// No dialog is shown once the activity is finishing.
							if (isFinishing()) return;
							// On success, the waiting dialog has no cancel button and cannot be
							// dismissed by the user.
							if (result != null && result.success) {
								// отображаем диалоговое окно ожидания оплаты
								waitOrderPayedDialog(false);
								// ставим поездку в режим ожидания оплаты
								ctx.sendBroadcast(new Intent(ACTION_REQUEST_PAYMENT));
							} else {
								// The failure flag makes the next showPaymentDialog offer the
								// method list.
								card_payment_failed_once = true;
								AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
								dialogBuilder.setTitle(ctx.getText(R.string.error_default));

								String msg = (String)ctx.getText(R.string.payment_failed);
								if(result != null && result.jsonResponse != null) {
									try {
										// The server's "m" message replaces the default text when
										// present.
										msg = result.jsonResponse.getString("m");
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								dialogBuilder.setMessage(msg);

								dialogBuilder.setCancelable(false);

								dialogBuilder.setPositiveButton(ctx.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface arg0, int arg1) {
										// OK reopens payment selection.
										showPaymentDialog();
									}
								});

								dialogBuilder.show();
							}
						}
					});
				}
			}).start();
		} else {
			// Пользователь выбрал безналичный расчет
			completeOrder(cost_total_round, 2);
		}
	}
	

	/**
	 * Every tap goes through doOrderComplete, so the signature check comes before payment.
	 */
	View.OnClickListener buttonCompleteClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			doOrderComplete();
		}
	};

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_order_complete, menu);
		return true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	  // Locks the orientation to the rotation seen at creation. E.g. ROTATION_90 gives landscape;
	  // an unknown rotation hits the default label placed before ROTATION_270 and gives reverse
	  // landscape.
	  super.onConfigurationChanged(newConfig);

		// фиксируем поворот экрана
		int orientation;
		switch (startRotation) {
			case Surface.ROTATION_90:
				orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
				break;
			case Surface.ROTATION_0:
				orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
				break;
			default:
			case Surface.ROTATION_270:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
				break;
			case Surface.ROTATION_180:
				orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
				break;
		}
		setRequestedOrientation(orientation);

	}
	
	/**
	 * The menu positions must match the switch cases below; position 4 exists only for orders that
	 * need a signature.
	 */
	private void showContextMenu() {
		final ArrayList<String> itemList = new ArrayList<>();
		String itemArray[];

		itemList.add(getString(R.string.message_for_operator));
		itemList.add(getString(R.string.change_cost));
		itemList.add(getString(R.string.rate));
		itemList.add(ctx.getString(R.string.add_options));

		// заказ требует подписи?
		if (order.need_a_signature) {
			itemList.add(getString(R.string.place_for_signature));
		}

		itemArray = new String[itemList.size()];
		itemArray = itemList.toArray(itemArray);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(ctx);
		builder.setTitle(getString(R.string.actions));
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
			}
		});
		builder.setItems(itemArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				switch (item) {
					case 0:
						// сообщение диспетчеру
						ActivityMessage.startIntent(ctx, Integer.valueOf(order.operator), "");
						break;
					case 1:
						// Изменить стоимость поездки
						showDialogChangeCost();
						break;
					case 2:
						// Текущий тариф
						Dialogs.showDialogRate2(ctx, rateStart, rateNow, cost_transfers, order.rate.calc_type == 0, order.approx_cost);
						break;

					// Opens option selection for this order; changed options are applied when the
					// "com.renrarexTaxi.newOrderOptions" broadcast arrives.
					case 3:
						Intent intentOption = new Intent(ctx, AddOptionActivity.class);
						intentOption.putExtra("order_id", String.valueOf(order.id));
						intentOption.putExtra("order_allow_options", order.option_for_order);
						startActivity(intentOption);
						break;

					// Opens the signature sheet with the current signature and trip details; the
					// sum is 0 when prices are hidden.
					case 4:
						// Подпись
						Intent intent = new Intent(ActivityOrder2Completed.this, ActivityDrawing.class);
						intent.putExtra("signature", signature);
						intent.putExtra("sum", renrarex.getCostString(showCost ? cost_total : 0));
						intent.putExtra("organization", order.client);
						intent.putExtra("client_name", order.tel_name);
						intent.putExtra("km", renrarex.getDistanceString(distance_ZabralClient));
						intent.putExtra("date", getDateForSignature());
						intent.putExtra("waiting_time", renrarex.getTimeString(time_Prostoi));
						startActivityForResult(intent, ActivityDrawing.ACTIVITY_DRAWING_REQUESTCODE);
						break;
				}
			}
		});

		alertAction = builder.create();
		// Unlike the payment list, this menu closes on an outside touch.
		alertAction.setCanceledOnTouchOutside(true);
		alertAction.show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Холст для подписи покинут
		if (requestCode == ActivityDrawing.ACTIVITY_DRAWING_REQUESTCODE) {
			// Without extras, only the label is reset to signature_off.
			if (data != null && data.getExtras() != null) {
				signature = data.getExtras().getString("signature");

				// The payment flow does not resume by itself after signing; the next tap on
				// complete passes the signature check.
				if (signature == null || signature.equals("")) {
					tvSignatureValue.setText(getString(R.string.signature_off));
				} else {
					tvSignatureValue.setText(getString(R.string.signature_on));
				}
			} else {
				tvSignatureValue.setText(getString(R.string.signature_off));
			}
		} else
			super.onActivityResult(requestCode, resultCode, data);


	}

	/**
	 * Starts the installed provider with the rounded cost and the order id, or sends the driver to
	 * download it; the outcome arrives as LifePay.ACTION_PAYMENT in broadcastReceiver.
	 */
	private void openLifePay() {
		LifePay lifepay = new LifePay(ctx);
		if (lifepay.isInstalledProvider()) {
			lifepay.startIntent(cost_total_round, String.valueOf(order.id));
		} else {
			lifepay.downloadFromMarket();
		}
	}
	
	/**
	 * options true (the LifePay path) adds a Cancel button; false leaves no way to close the
	 * dialog except the result.
	 */
	private void waitOrderPayedDialog(boolean options) {
		pDialog = new ProgressDialog(ctx);
		pDialog.setMessage(ctx.getString(R.string.payment_waiting_dialog));
		pDialog.setCancelable(false);

		if (options) {
			pDialog.setButton(Dialog.BUTTON_NEGATIVE, ctx.getString(R.string.label_cancel),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}
			);
		}
		pDialog.show();
	}

	// Проверяем, подписан ли заказ электронной подписью
	private void doOrderComplete() {
		// A required but missing signature opens the canvas and stops here.
		if (order.need_a_signature && (signature == null || signature.equals(""))) {
			Intent intent = new Intent(this, ActivityDrawing.class);
			intent.putExtra("sum", renrarex.getCostString(showCost ? cost_total : 0));
			intent.putExtra("organization", order.client);
			intent.putExtra("client_name", order.tel_name);
			intent.putExtra("km", renrarex.getDistanceString(distance_ZabralClient));
			intent.putExtra("date", getDateForSignature());
			intent.putExtra("waiting_time", renrarex.getTimeString(time_Prostoi));
			startActivityForResult(intent, ActivityDrawing.ACTIVITY_DRAWING_REQUESTCODE);
			return;
		}

		showPaymentDialog();
	}

	/**
	 * Formats the cost with getCostString and sends it with the trip data on a background thread;
	 * the same text is parsed back as a float for the local history row.
	 */
	private void completeOrder(final float cost, final int payment) {
		final String text_cost = renrarex.getCostString(cost);

		// The button stays disabled until a retryable failure re-enables it or the screen
		// finishes.
		buttonCompete.setEnabled(false);
		Dialogs.showProgressDialog(ctx, getString(R.string.status_order_complete), getString(R.string.wait));

		new Thread(new Runnable() {
			@Override
			public void run() {
				// PROCCESS and NO_PROCCESS bracket the blocking server call.
				ctx.sendBroadcast(new Intent(ACTION_PROCCESS));

				final int result = renrarex.SetCompleteOrder(Integer.toString(order.id),
												text_cost,
												Float.toString(distance_ZabralClient),
												String.valueOf(time_ZabralClient),
												String.valueOf(time_Prostoi),
												String.valueOf(time_ProstoiTook),
												payment,
												cost_changed,
												Float.toString(distance_Accepted),
												Integer.toString(time_Accepted),
												Float.toString(cost_feed_ex),
												signature,
												details_by_zones);

				ctx.sendBroadcast(new Intent(ACTION_NO_PROCCESS));

				// Codes 0 and 300 count as connection errors: the driver gets a sound, a toast and
				// the button back to retry.
				if (result == 0 || result == 300) {
					showToast(getString(R.string.error_connection));
					Dialogs.dismissProgressDialog(ctx);
					mediaPlayer.play("rington_notification");

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buttonCompete.setEnabled(true);
						}
					});
					return;
				} else if (result == ApiRenrarex.CODE_ERROR_AUTH) {
					showToast(getString(R.string.error_auth));
					Dialogs.dismissProgressDialog(ctx);
					mediaPlayer.play("rington_notification");
					finish();
					return;
				} else if (result == 400) {
					showToast(getString(R.string.error_response));
					mediaPlayer.play("rington_notification");

					Dialogs.dismissProgressDialog(ctx);
					finish();
					return;
				} else if (result == -12) {
					showToast(getString(R.string.no_pay_bonus));
					mediaPlayer.play("rington_notification");

					Dialogs.dismissProgressDialog(ctx);

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							buttonCompete.setEnabled(true);
						}
					});
					return;
				} else if (result == 1) {
					yaOrderFinishSuccess();

					ctx.sendBroadcast(new Intent(ACTION_FINISH));
					addRecordToDB(text_cost);
					pref_db.put("buzymode", "0");
					Travel.resetTravelData(ActivityOrder2Completed.this);
					finish();
				}

				Dialogs.dismissProgressDialog(ctx);
			}
		}).start();
	}

	/**
	 * Stores a history row with the current date and time in the default locale format, the route,
	 * cost, distance, time, status 1 and both raw JSON strings; any exception is caught and only
	 * printed.
	 */
	private void addRecordToDB(String text_cost) {
		DbAdapterOrder dbHelperOrder;

		try{
			dbHelperOrder = DbAdapterOrder.getInstance(ctx);
			String currentDate = DateFormat.getDateTimeInstance().format(Calendar.getInstance().getTime());
			dbHelperOrder.create(order.id, currentDate, order.route.toString(), Float.valueOf(text_cost), distance_ZabralClient, time_ZabralClient, 1, order.json_string_order, order.rate.json_string_rate);
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	private void dismissDialogs() {
		// Null checks cover dialogs that were never built.
		Dialogs.dismissDialogRate(ctx);
		Dialogs.dismissProgressDialog(ctx);

		if (alertAction != null)
			alertAction.dismiss();
		if (alertChangeCost != null)
			alertChangeCost.dismiss();
		if (alertBonusPay != null)
			alertBonusPay.dismiss();
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle data = intent.getExtras();

			// status_payment "1" means paid; the waiting dialog closes either way.
			if (action.equals(LifePay.ACTION_PAYMENT)) {
				String status_payment = data.getString("status_payment");
				String error_message = data.getString("error_message");

				if (pDialog != null)
					pDialog.dismiss();

				// A failure sets the retry flag and shows the error (or a default text); OK
				// reopens method selection.
				if (!status_payment.equals("1")) { // Неуспешная попытка оплаты требует повторного запроса на оплату
					card_payment_failed_once = true;
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ctx);
					dialogBuilder.setTitle(ctx.getString(R.string.error_default));

					dialogBuilder.setMessage(error_message == null ? ctx.getText(R.string.payment_failed) : error_message);

					dialogBuilder.setCancelable(false);

					dialogBuilder.setPositiveButton(ctx.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							showPaymentDialog();
						}
					});

					dialogBuilder.show();
				} else {
					// Success hands the cost and provider strings to the confirmation dialog,
					// which completes the order.
					String cost = data.getString("cost");
					String provider = data.getString("provider");

					showCompletedPaymentDialog(cost, provider);
				}
			}
			else if (action.equals(ACTION_FINISH)) {
				// Also fires after this screen's own successful completion.
				finish();
			}
			else if (action.equals("com.renrarexTaxi.newOrderOptions")) {
				// Recalculates options on a base made of cost_feed, cost_feed_ex, both waiting
				// costs, taxometer, class and transfers. The old option amount is subtracted
				// before cost_options is overwritten, so the order of steps matters. Example:
				// total 350 with options 50 and new options 80 gives 380, which is then rounded.
				// Fixed-cost rates keep options at 0 and the total unchanged.
				order.option_for_order = data.getString("order_options");

				// получим сумму без учета опций
				float cost_pre_recalc_option = cost_feed + cost_feed_ex + cost_waiting + cost_waiting_took + cost_taxometr + cost_class + cost_transfers;

				// получим сумму только опций
				float cost_options_new = order.GetCostOptions(cost_pre_recalc_option);

				if (order.rate != null && order.rate.calc_type == 0) {
					// для поездок по фикс. стоимости опции не добавляем
					cost_options_new = 0;
				} else {
					// получим общую сумму с учетом опций
					cost_total = cost_total - cost_options + cost_options_new;
				}

				// расчитаем новую стоимость с учетом опций
				cost_total_round = (isFixCost() ? cost_total : ApiRenrarex.roundMoney(cost_total, round_krat, round_dir));

				// записываем расчитанную стоимость новых опций
				cost_options = cost_options_new;

				// Redraws the breakdown; textCost shows cost_total_round again instead of
				// fact_cost.
				showContent();
			}
		}
	};


	/**
	 * Sends one analytics event with the service code (from the default shared preferences, "?" if
	 * unset) and bucket labels. E.g. distance 12.4 falls in the bucket from 10, cost 250 in the
	 * 220–400 bucket, and time_ZabralClient 1000 in the bucket starting at 900.
	 */
	private void yaOrderFinishSuccess(){
		String code = PreferenceManager.getDefaultSharedPreferences(this).getString("code", "?");

		String distanceKm;
		if (distance_ZabralClient >= 20){
			distanceKm = "от 20 км";
		} else if (distance_ZabralClient >= 15){
			distanceKm = "от 15 км до 20 км";
		} else if (distance_ZabralClient >= 10){
			distanceKm = "от 10 км до 15 км";
		} else if (distance_ZabralClient >= 7){
			distanceKm = "от 7 км до 10 км";
		} else if (distance_ZabralClient >= 3){
			distanceKm = "от 3 км до 7 км";
		} else if (distance_ZabralClient >= 1){
			distanceKm = "от 1 км до 3 км";
		} else {
			distanceKm = "до 1 км";
		}

		String cost;
		if (cost_total >= 900){
			cost = "от 900";
		} else if (cost_total >= 700){
			cost = "от 700 до 900";
		} else if (cost_total >= 400 ){
			cost = "от 400 до 700";
		} else if (cost_total >= 220 ){
			cost = "от 220 до 400";
		} else if (cost_total >= 120 ){
			cost = "от 120 до 220";
		} else if (cost_total >= 50 ){
			cost = "от 50 до 120";
		} else {
			cost = "до 50";
		}

		String timeMin;
		if (time_ZabralClient >= 3000){
			timeMin = "от 50 мин";
		} else if (time_ZabralClient >= 1800){
			timeMin = "от 30 мин до 50 мин";
		} else if (time_ZabralClient >= 900){
			timeMin = "от 15 мин до 30 мин";
		} else if (time_ZabralClient >= 300){
			timeMin = "от 5 мин до 15 мин";
		} else if (time_ZabralClient >= 120){
			timeMin = "от 2 мин до 5 мин";
		} else {
			timeMin = "до 2 мин";
		}

		try {
			// The event is a nested object whose innermost level is an array of four single-key
			// objects; a JSONException is only printed.
			YandexMetrica.reportEvent("ЗАКАЗ", new JSONObject().put("ДЕЙСТВИЕ", new JSONObject().put("ЗАВЕРШЕНИЕ",
							new JSONObject().put("УСПЕХ", new JSONArray()
											.put(new JSONObject().put("служба", code))
											.put(new JSONObject().put("стоимость", cost))
											.put(new JSONObject().put("км поездка", distanceKm))
											.put(new JSONObject().put("мин поездка", timeMin))
							))
			).toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
