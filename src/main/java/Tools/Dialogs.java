/*
 * Shows the app's shared dialogs and keeps at most one open instance of each kind in a static
 * array. Opening a dialog cancels the previous dialog of the same kind, and any screen can later
 * close a dialog by its kind. Closing goes through dismiss, which runs on the main looper. When a
 * Context is given, dismiss closes the dialog only if that dialog was built on that Context. Order
 * and rate texts are assembled as "label: value" lines that skip empty values, with costs shown to
 * at most two decimals. In this class, only the feedback dialog is shown without being tracked.
 */
package Tools;

import Models.Order;
import Models.OrderRate;
import Models.OrderRate2;
import Models.OrderRoute;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ActivityLogin;
import com.renrarex.renrarexTaxi.ActivityMessage;
import com.renrarex.renrarexTaxi.R;

import java.text.DecimalFormat;
import java.util.Calendar;

/**
 * Общие диалоги приложения. Для каждого вида диалога хранится открытый экземпляр, чтобы его
 * можно было закрыть из любого места. Закрытие можно вызывать из любого потока: оно выполняется
 * в главном потоке, а если диалог не открыт - ничего не делает.
 */
public class Dialogs {

	// виды диалогов - индексы в holders
	private static final int PROGRESS = 0, ALERT = 1, RATE = 2, MAP_YANDEX = 3, MAP_OSM = 4,
			FAIL_SESSION = 5, NEW_MESSAGE = 6, ADDRESS_NAVI = 7, DATE_TIME = 8;
	/**
	 * Indexed by the kind constants above. Its size must stay one more than the largest kind
	 * (DATE_TIME = 8); otherwise storing that kind throws ArrayIndexOutOfBoundsException.
	 */
	private static final Dialog[] holders = new Dialog[9];

	/**
	 * The pattern "0.##" rounds to two decimals and drops trailing zeros: 12.5f prints as "12.5",
	 * 30f as "30" and 7.456f as "7.46". The decimal separator follows the default locale.
	 */
	private static final DecimalFormat costFormat = new DecimalFormat("0.##");

	/**
	 * Слушатель диалога выбора даты и времени.
	 */
	public interface OnDialogDateTimeListener {
		void onPositiveResult(Calendar date);
		void onNegativeResult();
		void onCancel();
	}

	// показ диалога вместо открытого диалога того же вида
	private static void show(int kind, Dialog dialog) {
		// The old dialog of this kind is cancelled rather than just dropped, so its cancel
		// listener runs. For DATE_TIME this means the previous listener receives onCancel when a
		// new date/time dialog replaces it.
		close(kind);
		holders[kind] = dialog;
		dialog.show();
	}

	// закрывает диалог этого вида, если он показан в экране ctx (null - в любом): уходящий экран не закрывает диалог нового
	private static void dismiss(final int kind, final Context ctx) {
		Runnable r = new Runnable() {
			@Override
			public void run() {
				// With a null ctx the ownership check is skipped and any open dialog of this kind
				// is closed; dismissNewMessage relies on this.
				if (holders[kind] != null && ctx != null) {
					Context c = holders[kind].getContext();
					while (c != ctx && c instanceof ContextWrapper) c = ((ContextWrapper) c).getBaseContext();
					if (c != ctx) return;
				}
				close(kind);
			}
		};
		// On the main thread the close runs at once, so a show later in the same call stack finds
		// the slot already cleared. From any other thread the close is posted and runs later.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			r.run();
		} else {
			new Handler(Looper.getMainLooper()).post(r);
		}
	}

	// cancel, а не dismiss: так слушатель отмены узнаёт, что диалог закрыт
	private static void close(int kind) {
		// The slot is cleared even when the dialog is no longer showing. A hidden dialog is
		// dropped without cancel, so its cancel listener does not run.
		Dialog dialog = holders[kind];
		holders[kind] = null;
		if (dialog != null && dialog.isShowing()) {
			dialog.cancel();
		}
	}

	// строка "Название: значение", пустые значения пропускаются
	private static void addLine(StringBuilder sb, Context ctx, int label, String value) {
		// Null and empty values add nothing, and a newline is added only between lines, so the
		// text never starts with a blank line. For example, a route "A - B" followed by an empty
		// client gives only the route line.
		if (value != null && value.length() > 0) {
			if (sb.length() > 0) sb.append('\n');
			sb.append(ctx.getString(label)).append(": ").append(value);
		}
	}

	private static String cost(float value) {
		return costFormat.format(value);
	}

	/**
	 * The OK button has no listener because AlertDialog closes itself when a button is clicked.
	 * The null title passed by showMessageDialog leaves the dialog without a title.
	 */
	private static AlertDialog.Builder message(Context ctx, CharSequence title, CharSequence text) {
		return new AlertDialog.Builder(ctx).setTitle(title).setMessage(text)
				.setPositiveButton(android.R.string.ok, null);
	}

	//
	// Ожидание
	//

	public static void showProgressDialog(Context ctx, String title, String message) {
		ProgressDialog dialog = new ProgressDialog(ctx);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(true);
		// Back presses and taps outside the dialog do nothing. Only dismissProgressDialog or
		// another showProgressDialog removes it.
		dialog.setCancelable(false);
		show(PROGRESS, dialog);
	}

	public static void dismissProgressDialog(Context ctx) {
		dismiss(PROGRESS, ctx);
	}

	//
	// Сообщения: текст, устаревшая версия, заказ
	//

	public static void dismissAlertDialog(Context ctx) {
		dismiss(ALERT, ctx);
	}

	public static void showMessageDialog(Context ctx, String message) {
		show(ALERT, message(ctx, null, message).create());
	}

	/**
	 * Сервер не принимает эту версию приложения: предлагаем обновить её из магазина.
	 */
	public static void showOldVersion(final Context ctx) {
		// Uses the ALERT slot, so it replaces any open message or order dialog, and
		// dismissAlertDialog also closes it.
		show(ALERT, message(ctx, ctx.getString(R.string.dialogs_old_version_title), ctx.getString(R.string.dialogs_old_version_message))
				.setNeutralButton(R.string.dialogs_update, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ApiRenrarex().reviewOnGooglePlay(ctx);
					}
				}).create());
	}

	public static void showDialogOrder(Context ctx, Order order) {
		StringBuilder sb = new StringBuilder();
		// A null route gives a null value and therefore no route line. A null order.rate skips the
		// rate line without calling toStringRate.
		addLine(sb, ctx, R.string.dialogs_order_route, order.route == null ? null : order.route.toString());
		addLine(sb, ctx, R.string.dialogs_order_filing, order.GetFilingDate());
		addLine(sb, ctx, R.string.dialogs_order_client, order.client);
		if (order.rate != null) addLine(sb, ctx, R.string.dialogs_order_rate, order.toStringRate());
		addLine(sb, ctx, R.string.dialogs_order_options, order.toStringOptions());
		addLine(sb, ctx, R.string.dialogs_order_pay, order.toStringPayType());
		addLine(sb, ctx, R.string.dialogs_comment, order.comment);
		show(ALERT, message(ctx, ctx.getString(R.string.dialogs_order_title, order.id), sb).create());
	}

	//
	// Тарифы
	//

	public static void showDialogRate(Context ctx, OrderRate rate) {
		StringBuilder sb = new StringBuilder();
		addLine(sb, ctx, R.string.dialogs_rate_type, rate.toStringCalcType());
		// cost() never returns an empty string, so every price line appears even at zero, shown as
		// "0".
		addLine(sb, ctx, R.string.dialogs_rate_minimal, cost(rate.cost_minimal));
		addLine(sb, ctx, R.string.dialogs_rate_km, cost(rate.cost_km));
		addLine(sb, ctx, R.string.dialogs_rate_minute, cost(rate.cost_minute));
		addLine(sb, ctx, R.string.dialogs_rate_free, cost(rate.cost_free));
		addLine(sb, ctx, R.string.dialogs_rate_feed, cost(rate.cost_feed));
		addLine(sb, ctx, R.string.dialogs_rate_wait, cost(rate.cost_wait_minute));
		addLine(sb, ctx, R.string.dialogs_rate_wait_free, String.valueOf(rate.wait_minute_free));
		// A null or empty tariff name falls back to the generic rate title.
		String title = rate.name == null || rate.name.length() == 0 ? ctx.getString(R.string.dialogs_rate_title) : rate.name;
		show(RATE, message(ctx, title, sb).create());
	}

	/**
	 * Тариф заказа в работе: цены текущей зоны (now), подача по тарифу зоны начала (start),
	 * стоимость переводов и фиксированная цена, если она есть.
	 */
	public static void showDialogRate2(Context ctx, OrderRate2 start, OrderRate2 now, float costTransfers,
			boolean fixedPrice, float approxCost) {
		StringBuilder sb = new StringBuilder();
		// The fixed-price line is shown first, and only when fixedPrice is set; otherwise
		// approxCost is not shown.
		if (fixedPrice) addLine(sb, ctx, R.string.dialogs_rate_fixed, cost(approxCost));
		addLine(sb, ctx, R.string.dialogs_rate_minimal, cost(now.cost_minimal));
		addLine(sb, ctx, R.string.dialogs_rate_km, cost(now.cost_km));
		addLine(sb, ctx, R.string.dialogs_rate_km_free, cost(now.km_free));
		addLine(sb, ctx, R.string.dialogs_rate_minute, cost(now.cost_minute));
		addLine(sb, ctx, R.string.dialogs_rate_minute_free, cost(now.minute_free));
		addLine(sb, ctx, R.string.dialogs_rate_wait, cost(now.cost_wait_minute));
		addLine(sb, ctx, R.string.dialogs_rate_wait_free, cost(now.wait_minute_free));
		// Feed pricing is read from start while every other price is read from now. After the trip
		// crosses into another zone, the feed lines still show the zone where the trip began. The
		// per-km feed, per-minute feed and transfer lines appear only when their values are above
		// zero.
		addLine(sb, ctx, R.string.dialogs_rate_feed, cost(start.cost_feed));
		if (start.cost_feed_km > 0) addLine(sb, ctx, R.string.dialogs_rate_feed_km, cost(start.cost_feed_km));
		if (start.cost_feed_minute > 0) addLine(sb, ctx, R.string.dialogs_rate_feed_minute, cost(start.cost_feed_minute));
		if (costTransfers > 0) addLine(sb, ctx, R.string.dialogs_rate_transfers, cost(costTransfers));
		addLine(sb, ctx, R.string.dialogs_comment, now.comment);
		String title = now.name == null || now.name.length() == 0 ? ctx.getString(R.string.dialogs_rate_title) : now.name;
		// For example, name "City" with interval_name "Night" gives the title "City (Night)". An
		// empty name gives the default title followed by the interval.
		if (now.interval_name != null && now.interval_name.length() > 0) title += " (" + now.interval_name + ")";
		show(RATE, message(ctx, title, sb).create());
	}

	public static void dismissDialogRate(Context ctx) {
		dismiss(RATE, ctx);
	}

	//
	// Настройки карты: слой (запоминается в MultiMapLayerName), HD и ночной режимы
	//

	private static void saveLayer(Context ctx, String name) {
		// Only the layer name is stored; the HD and night choices in the map dialogs are not saved
		// here.
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("MultiMapLayerName", name).apply();
	}

	public static void showDialogMapYandex(final Context ctx, final MapYandex map) {
		show(MAP_YANDEX, new AlertDialog.Builder(ctx).setTitle(R.string.dialogs_map_title)
				.setItems(R.array.dialogs_map_yandex_items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Item positions must match the order of the string-array resource. Items
						// 0 to 2 switch the layer and save its name, and items 3 and 4 call
						// setHDMode and setNightMode. Every choice, including an index with no
						// case, ends with refresh.
						switch (which) {
							case 0:
								map.setLayerId(MapYandex.LAYER_SCHEME_ID);
								saveLayer(ctx, MapYandex.LAYER_SCHEME_NAME);
								break;
							case 1:
								map.setLayerId(MapYandex.LAYER_GIBRID_ID);
								saveLayer(ctx, MapYandex.LAYER_GIBRID_NAME);
								break;
							case 2:
								map.setLayerId(MapYandex.LAYER_NAROD_ID);
								saveLayer(ctx, MapYandex.LAYER_NAROD_NAME);
								break;
							case 3:
								map.setHDMode();
								break;
							case 4:
								map.setNightMode();
								break;
						}
						map.refresh();
					}
				}).create());
	}

	public static void dismissDialogMapYandex(Context ctx) {
		dismiss(MAP_YANDEX, ctx);
	}

	public static void showDialogMapOSM(final Context ctx, final MapOSM map) {
		show(MAP_OSM, new AlertDialog.Builder(ctx).setTitle(R.string.dialogs_map_title)
				.setItems(R.array.dialogs_map_osm_items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same scheme as the Yandex dialog, with three layer items and no mode
						// items.
						switch (which) {
							case 0:
								map.setLayerId(MapOSM.LAYER_SCHEME1_ID);
								saveLayer(ctx, MapOSM.LAYER_SCHEME1_NAME);
								break;
							case 1:
								map.setLayerId(MapOSM.LAYER_SCHEME2_ID);
								saveLayer(ctx, MapOSM.LAYER_SCHEME2_NAME);
								break;
							case 2:
								map.setLayerId(MapOSM.LAYER_SATELITE_ID);
								saveLayer(ctx, MapOSM.LAYER_SATELITE_NAME);
								break;
						}
						map.refresh();
					}
				}).create());
	}

	public static void dismissDialogMapOSM(Context ctx) {
		dismiss(MAP_OSM, ctx);
	}

	//
	// Сессия потеряна: вход заново
	//

	public static void showDialogErrorFailSession(final Context ctx) {
		show(FAIL_SESSION, new AlertDialog.Builder(ctx).setTitle(R.string.dialogs_fail_session_title)
				.setMessage(R.string.dialogs_fail_session_message)
				.setPositiveButton(R.string.dialogs_login, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Opens the login screen. The calling screen is finished only when ctx is
						// an Activity.
						ctx.startActivity(new Intent(ctx, ActivityLogin.class));
						if (ctx instanceof Activity) ((Activity) ctx).finish();
					}
				}).create());
	}

	public static void dismissDialogErrorFailSession(Context ctx) {
		dismiss(FAIL_SESSION, ctx);
	}

	//
	// Новое сообщение от пользователя
	//

	public static void showMessageFromUserDialog(final Context ctx, String message, final int userId, final String userName) {
		// The title is formatted with userName. Reply opens the message screen for userId, and
		// Close only closes the dialog.
		show(NEW_MESSAGE, message(ctx, ctx.getString(R.string.dialogs_message_from, userName), message)
				.setPositiveButton(R.string.dialogs_reply, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityMessage.startIntent(ctx, userId, userName);
					}
				})
				.setNegativeButton(R.string.dialogs_close, null).create());
	}

	public static void dismissNewMessage() {
		dismiss(NEW_MESSAGE, null);
	}

	//
	// Выбор адреса маршрута для навигатора
	//

	public static void showChooseAddressNavi(final Context ctx, final MapPoint from, final OrderRoute route, final int naviType) {
		show(ADDRESS_NAVI, new AlertDialog.Builder(ctx).setTitle(R.string.dialogs_navi_title)
				.setItems(route.toStringArray(), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						MapTool.startNavigator(ctx, naviType, from, route.getRoutePoint(which));
					}
				}).create());
	}

	public static void dismissAddressNavi(Context ctx) {
		dismiss(ADDRESS_NAVI, ctx);
	}

	/**
	 * Диалог об отключённом GPS нигде не показывается, закрывать нечего.
	 */
	public static void dismissDialogGPSDisabled(Context ctx) {
	}

	//
	// Дата и время
	//

	public static void showDialogDateTime(Context ctx, final Calendar calendar, final OnDialogDateTimeListener listener) {
		final DatePicker datePicker = new DatePicker(ctx);
		datePicker.setCalendarViewShown(false);
		// DatePicker months are zero-based, like Calendar.MONTH, so the month is passed through
		// unchanged.
		datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		final TimePicker timePicker = new TimePicker(ctx);
		timePicker.setIs24HourView(true);
		timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
		timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(datePicker);
		layout.addView(timePicker);
		ScrollView scroll = new ScrollView(ctx);
		scroll.addView(layout);

		show(DATE_TIME, new AlertDialog.Builder(ctx).setTitle(R.string.dialogs_date_time_title).setView(scroll)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Seconds and milliseconds are zeroed, so picking 14:05 gives exactly
						// 14:05:00.000. The caller's calendar is modified in place, and the same
						// object is handed to the listener.
						calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
								timePicker.getCurrentHour(), timePicker.getCurrentMinute(), 0);
						calendar.set(Calendar.MILLISECOND, 0);
						listener.onPositiveResult(calendar);
					}
				})
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						listener.onNegativeResult();
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// This runs on back press, on an outside tap, and whenever close() cancels
						// the dialog: when another date/time dialog replaces it or when
						// dismissDialogDateTime reaches it. The negative button reports
						// onNegativeResult instead.
						listener.onCancel();
					}
				}).create());
	}

	public static void dismissDialogDateTime(Context ctx) {
		dismiss(DATE_TIME, ctx);
	}

	//
	// Отзыв о приложении: оценка и текст уходят через ErrorReporting
	//

	public static void showDialogRequestFeedback(Context ctx, Integer titleId) {
		// With an empty prefix, the review text is exactly what the user typed.
		showDialogRequestFeedback(ctx, titleId, "");
	}

	/**
	 * titleId - заголовок (null - заголовок по умолчанию), prefix - начало текста отзыва.
	 * Показывается сразу, чтобы BadTokenException дошло до вызывающего.
	 */
	public static void showDialogRequestFeedback(final Context ctx, Integer titleId, final String prefix) {
		final RatingBar ratingBar = new RatingBar(ctx);
		ratingBar.setNumStars(5);
		ratingBar.setStepSize(1);
		ratingBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		final EditText editText = new EditText(ctx);
		editText.setHint(R.string.dialogs_feedback_hint);

		LinearLayout layout = new LinearLayout(ctx);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.addView(ratingBar);
		layout.addView(editText);

		// The dialog is shown straight from the builder and never stored in holders, so no dismiss
		// method of this class closes it.
		new AlertDialog.Builder(ctx)
				.setTitle(titleId != null ? titleId : R.string.dialogs_feedback_title)
				.setView(layout)
				.setPositiveButton(R.string.dialogs_feedback_send, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A null prefix counts as empty. The rating is cast to int and, with a
						// step of 1, is a whole number from 0 to 5; four stars are sent as "4".
						String review = (prefix != null ? prefix : "") + editText.getText().toString();
						new ErrorReporting(ctx).sendToRenrarex(review, String.valueOf((int) ratingBar.getRating()));
						Toast.makeText(ctx, R.string.dialogs_feedback_thanks, Toast.LENGTH_SHORT).show();
					}
				})
				.setNeutralButton(R.string.dialogs_feedback_google_play, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new ApiRenrarex().reviewOnGooglePlay(ctx);
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}
}
