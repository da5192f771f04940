/*
 * Shows the locally stored order history in a list and keeps the reserved orders in that store in
 * step with the server. On every start, and from the sync menu item, a worker thread calls
 * doOrderSync and sends the sync start and end broadcasts around it. The broadcastReceiver
 * registered in onCreateView gets those broadcasts, swaps the filter button for a progress bar
 * while syncing, and then reloads the list through setFilter. filterType picks which fetchFilter
 * query setFilter runs, and cursorOrders holds the open result that the list adapter reads.
 * Reserved orders also get reminder alarms set a configurable number of minutes before their
 * filing time.
 */
package fragments;

import Adapter.AdapterOrderHistory;

import Db.DbAdapterOrder;
import Db.DbAdapterSetting;

import Models.Order;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import receivers.AlarmOrderReserved;

public class FragmentHistoryOrders extends Fragment {
	private View mView;
	private ListView lv;
	private AlertDialog alertDialog;
	private Context ctx;
	private DbAdapterSetting pref_db;
	private ApiRenrarex renrarex;
	private AdapterOrderHistory adapterOrders;
	/**
	 * Takes a value from 0 to 3 that selects which fetchFilter flags setFilter uses; the filter
	 * dialog sets it, and a finished sync puts it back to 0.
	 */
	private int filterType = 0;
	private DbAdapterOrder dbHelper;
	/**
	 * The fragment owns this cursor: setFilter closes it before replacing it, and onDestroyView
	 * closes it.
	 */
	private Cursor cursorOrders;
	private ImageButton buttonFilter;
	private ProgressBar progressSync;
	private TextView textFilterType, textCount;
	/**
	 * These three actions are sent with ctx.sendBroadcast from the sync thread or from other
	 * components, and broadcastReceiver handles them.
	 */
	public static final String ACTION_FILTER_UPDATE = "ru.renrarex.renrarexTaxi.FragmentHistoryOrders.FilterUpdate";
	public static final String ACTION_SYNC_START = "ru.renrarex.renrarexTaxi.FragmentHistoryOrders.SyncStart";
	public static final String ACTION_SYNC_END = "ru.renrarex.renrarexTaxi.FragmentHistoryOrders.SyncEnd";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this flag the host does not call onCreateOptionsMenu, so the sync and clean menu
		// items would never show.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_historyorders, menu);
	}

	/**
	 * Runs on the worker thread from runOrderSync. A null server response is retried once, and if
	 * both calls give null nothing changes. It gathers the ids of the local reserved rows and
	 * walks the server orders, creating new rows or rewriting changed ones. Each server id found
	 * locally is struck from that list, so the ids left over are reserved orders the server no
	 * longer returns, and those are deleted. A JSONException stops the walk, and rows already
	 * written stay written.
	 */
	public void doOrderSync() {
		JSONObject response = renrarex.GetOrderSync();
		if (response == null) {
			response = renrarex.GetOrderSync();
		}
		try {
			if (response != null) {
				final DbAdapterOrder tableOrder = DbAdapterOrder
						.getInstance(ctx);
				final JSONArray orders = response.getJSONObject("d")
						.getJSONArray("orders");
				Order order;
				String data_order, data_order_rate;
				Cursor cursor, cursorOld;
				int index;
				// получаем id всех резервных заказов
				ArrayList<Integer> masOld = new ArrayList<>();
				// The flags (false, true, false) are the same ones setFilter uses for case 2, so
				// masOld holds only the ids shown under that filter.
				cursorOld = tableOrder.fetchFilter(false, true, false, null,
						null);
				if (cursorOld != null) {
					if (cursorOld.moveToFirst()) {
						do {
							int order_id = cursorOld.getInt(cursorOld
									.getColumnIndex("id"));
							masOld.add(order_id);
						} while (cursorOld.moveToNext());
					}
					cursorOld.close();
				}
				for (int i = 0; i < orders.length(); i++) {
					data_order = orders.getJSONObject(i).toString();
					data_order_rate = orders.getJSONObject(i)
							.getJSONObject("rate").toString();
					order = new Order(ctx, data_order, data_order_rate);
					cursor = tableOrder.fetchOrder(order.id);
					if (cursor != null) {
						// Only a count of exactly one takes the update path; any other count, zero
						// included, goes to create.
						if (cursor.getCount() == 1) {
							// была резерв
							index = masOld.indexOf(order.id);
							if (index >= 0) {
								// удаляем из массива всех резервов с сервра
								// остаются только удаленные
								masOld.remove(index);
							}
							// Compares the stored JSON text with the freshly serialized strings,
							// so the row and alarm are rewritten only when the order or its rate
							// text differs.
							if (!cursor.getString(
									cursor.getColumnIndex("obj_order"))
									.equals(data_order)
									|| !cursor
											.getString(
													cursor.getColumnIndex("obj_rate"))
											.equals(data_order_rate)) {
								// данные по заказу изменились
								// отменяем резервный алерт
								AlarmOrderReserved
										.cancelAlarm(
												ctx,
												cursor.getString(cursor
														.getColumnIndex("obj_order")),
												cursor.getString(cursor
														.getColumnIndex("obj_rate")));
								// записываем новые данные
								tableOrder
										.update(cursor.getLong(cursor
												.getColumnIndex("_id")),
												order.id, order.GetFilingDate(),
												order.route.toString(),
												order.approx_cost,
												order.approx_distance, 0, 2,
												data_order, data_order_rate);
								// запускаем резервный алерт
								long date_filing = Long
										.parseLong(order.date_filing) * 1000;
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(date_filing);
								calendar.add(Calendar.MINUTE, pref_db.getInt(
										"reserved_remind",
										35) * -1);
								long time = calendar.getTimeInMillis();
								AlarmOrderReserved.setAlarm(ctx, time, data_order, data_order_rate);
							}
						} else {
							// резерв новый записываем
							tableOrder.create(order.id, order.GetFilingDate(),
									order.route.toString(), order.approx_cost,
									order.approx_distance, 0, 2, data_order,
									data_order_rate);
							long date_filing = Long
									.parseLong(order.date_filing) * 1000;
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(date_filing);
							calendar.add(Calendar.MINUTE, pref_db.getInt(
									"reserved_remind", 35) * -1);
							long time = calendar.getTimeInMillis();
							AlarmOrderReserved.setAlarm(ctx, time, data_order,
									data_order_rate);
						}
					}
					if (cursor != null) {
						cursor.close();
					}

				}
				// удаляем локальные резервы, которые не пришли в ответ
				for (int i = 0; i < masOld.size(); i++) {
					int order_id = masOld.get(i);
					cursor = tableOrder.fetchOrder(order_id);
					if (cursor != null && cursor.getCount() == 1) {
						// The row's alarm is cancelled only when the row can be read and both JSON
						// columns exist, but the delete below runs in any case.
						if (cursor.moveToFirst()
								&& cursor
										.getColumnIndex("obj_order") > -1
								&& cursor
										.getColumnIndex("obj_rate") > -1) {
							AlarmOrderReserved
									.cancelAlarm(
											ctx,
											cursor.getString(cursor
													.getColumnIndex("obj_order")),
											cursor.getString(cursor
													.getColumnIndex("obj_rate")));
						}
					}
					if (cursor != null)
						cursor.close();
					// удаляем заказ
					tableOrder.deleteOrderReserved(order_id);
				}
			}
		} catch (JSONException e) {
			// A malformed response is only logged, so the sync end broadcast is still sent and the
			// list is reloaded with whatever was written.
			e.printStackTrace();
		}
	}

	private void runOrderSync() {
		Thread thread = new Thread(new Runnable() {

			@Override
			public void run() {
				// Locking on the class object makes syncs from onStart and from the menu run one
				// after the other, across all instances of this fragment.
				synchronized (FragmentHistoryOrders.class) {
					// The start broadcast goes out before the network call and the end broadcast
					// after it, so the receiver hides the filter button for exactly the length of
					// the sync.
					Intent intentStart = new Intent(ACTION_SYNC_START);
					ctx.sendBroadcast(intentStart);
					doOrderSync();
					Intent intentEnd = new Intent(ACTION_SYNC_END);
					ctx.sendBroadcast(intentEnd);
				}
			}

		});
		thread.start();
	}

	@Override
	public void onStart() {
		// onStart comes after onCreateView, so ctx, renrarex and pref_db are already set when the
		// thread uses them.
		runOrderSync();
		super.onStart();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_historyorders,
				container, false);
		mView = view;
		// ctx is the hosting activity; every later database call, dialog and broadcast goes
		// through it.
		ctx = getActivity();
		renrarex = new ApiRenrarex();
		renrarex.init(ctx);
		pref_db = DbAdapterSetting.getInstance(ctx);
		Dialogs.showProgressDialog(ctx, ctx.getString(R.string.loading),
				ctx.getString(R.string.wait));

		dbHelper = DbAdapterOrder.getInstance(ctx);
		buttonFilter = (ImageButton) view.findViewById(R.id.buttonFilter);
		buttonFilter.setOnClickListener(buttonFilterClick);
		progressSync = (ProgressBar) view.findViewById(R.id.progressSync);
		progressSync.setVisibility(View.GONE);
		textFilterType = (TextView) view.findViewById(R.id.textFilterType);
		textCount = (TextView) view.findViewById(R.id.textCount);
		Dialogs.dismissProgressDialog(ctx);
		// setFilter needs dbHelper, mView and both text views, so it must run after they are
		// assigned above.
		setFilter();
		// The same receiver is registered three times, once per action, and the single
		// unregisterReceiver in onDestroyView removes all three.
		ctx.registerReceiver(broadcastReceiver, new IntentFilter(
				ACTION_FILTER_UPDATE));
		ctx.registerReceiver(broadcastReceiver, new IntentFilter(
				ACTION_SYNC_START));
		ctx.registerReceiver(broadcastReceiver, new IntentFilter(
				ACTION_SYNC_END));
		return view;
	}

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// onReceive runs on the main thread, which is how broadcasts sent from the sync thread
			// get to touch the views.
			String action = intent.getAction();
			Bundle extras = intent.getExtras();
			if (FragmentHistoryOrders.ACTION_FILTER_UPDATE.equals(action)) {
				setFilter();
			}
			if (FragmentHistoryOrders.ACTION_SYNC_START.equals(action)) {
				buttonFilter.setVisibility(View.GONE);
				progressSync.setVisibility(View.VISIBLE);
			}
			if (FragmentHistoryOrders.ACTION_SYNC_END.equals(action)) {
				buttonFilter.setVisibility(View.VISIBLE);
				progressSync.setVisibility(View.GONE);
				// After a sync the view always falls back to the full list, whatever filter was
				// picked before.
				filterType = 0;
				setFilter();
			}
		}
	};

	/**
	 * Closes the old cursor, runs the query chosen by filterType, shows the filter label and row
	 * count, and binds a new adapter. Case 0 passes all three flags as true, while cases 1 to 3
	 * each pass a single flag.
	 */
	private void setFilter() {
		if (cursorOrders != null)
			cursorOrders.close();
		switch (filterType) {
		case 0:
			cursorOrders = dbHelper.fetchFilter(true, true, true, null, null);
			textFilterType.setText(R.string.order_type_all);
			break;
		case 1:
			cursorOrders = dbHelper.fetchFilter(true, false, false, null, null);
			textFilterType.setText(R.string.order_completed_company);
			break;
		case 2:
			cursorOrders = dbHelper.fetchFilter(false, true, false, null, null);
			textFilterType.setText(R.string.order_reseeved_company);
			break;
		case 3:
			cursorOrders = dbHelper.fetchFilter(false, false, true, null, null);
			textFilterType.setText(R.string.order_completed_taxometer);
			break;

		default:
			break;
		}
		// A null cursor shows a count of 0 and leaves the ListView bound to its previous adapter.
		if (cursorOrders == null) {
			textCount.setText(ctx.getString(R.string.count) + " 0");
		} else {
			textCount.setText(ctx.getString(R.string.count)
					+ " "
					+ Integer.toString(cursorOrders
							.getCount()));
			// A new adapter is built on every call, and the ListView and its empty view are looked
			// up again each time.
			adapterOrders = new AdapterOrderHistory(ctx, cursorOrders);
			lv = (ListView) mView
					.findViewById(R.id.listViewListOrderHistory);
			lv.setEmptyView(mView.findViewById(R.id.textListEmpty));
			lv.setAdapter(adapterOrders);
		}
	}

	/**
	 * Called from onPause and onDestroyView so that no dialog from this fragment outlives its
	 * view.
	 */
	private void closeDialog() {
		if (alertDialog != null)
			alertDialog.dismiss();
		if (adapterOrders != null)
			adapterOrders.dismissDialog();
		Dialogs.dismissDialogRate(ctx);
		Dialogs.dismissProgressDialog(ctx);
	}

	@Override
	public void onDestroyView() {
		closeDialog();
		ctx.unregisterReceiver(broadcastReceiver);
		if (cursorOrders != null)
			cursorOrders.close();
		super.onDestroyView();
	}

	private void dismissDialogs() {
		Dialogs.dismissProgressDialog(ctx);
		Dialogs.dismissAlertDialog(ctx);
		Dialogs.dismissDialogRate(ctx);
		if (alertDialog != null)
			alertDialog.dismiss();
	}

	@Override
	public void onPause() {
		closeDialog();
		super.onPause();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menu_order_sync:
			runOrderSync();
			break;
		case R.id.menu_order_complete_clean:
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			builder.setMessage(ctx.getString(R.string.qu_clean))
					.setCancelable(false)
					.setPositiveButton(R.string.yes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// After deleting every row, setFilter is run so the list and
									// count show the empty table.
									dbHelper.deleteALL();
									setFilter();
								}
							})
					.setNegativeButton(R.string.no,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
								}
							});
			// Kept in alertDialog so closeDialog can dismiss it when the fragment pauses.
			alertDialog = builder.create();
			alertDialog.show();
			break;
		}
		return result;
	}

	private View.OnClickListener buttonFilterClick = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// The button stays disabled until onShow, so a quick second tap cannot open a second
			// filter dialog.
			buttonFilter.setEnabled(false);
			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
			LayoutInflater layoutInflater = LayoutInflater.from(ctx);
			View layout = layoutInflater.inflate(
					R.layout.frame_order_history_filter, null);

			final RadioGroup radioGroup = (RadioGroup) layout
					.findViewById(R.id.radioGroupType);
			final RadioButton radio0 = (RadioButton) layout
					.findViewById(R.id.radioType0);
			radio0.setChecked(filterType == 0);
			final RadioButton radio1 = (RadioButton) layout
					.findViewById(R.id.radioType1);
			radio1.setChecked(filterType == 1);
			final RadioButton radio2 = (RadioButton) layout
					.findViewById(R.id.radioType2);
			radio2.setChecked(filterType == 2);
			final RadioButton radio3 = (RadioButton) layout
					.findViewById(R.id.radioType3);
			radio3.setChecked(filterType == 3);
			layout.setPadding(5, 0, 5, 0);
			builder.setView(layout);
			builder.setPositiveButton(R.string.label_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							int id_select = radioGroup.getCheckedRadioButtonId();
							// getCheckedRadioButtonId gives −1 when nothing is checked, and then
							// filterType is left as it was; radioType0 falls through to default
							// and gives 0.
							if (id_select >= 0) {
								switch (id_select) {
								case R.id.radioType1:
									filterType = 1;
									break;
								case R.id.radioType2:
									filterType = 2;
									break;
								case R.id.radioType3:
									filterType = 3;
									break;

								default:
									filterType = 0;
									break;
								}
							}
							setFilter();
							dialog.dismiss();
						}
					});
			builder.setNegativeButton(R.string.label_cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					dialog.dismiss();
				}
			});
			alertDialog = builder.create();
			// A touch outside does not close the dialog; only the OK or Cancel button closes it.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					buttonFilter.setEnabled(true);
				}
			});
			alertDialog.show();
		}
	};
	
	/**
	 * After detaching, this sets Fragment's private mChildFragmentManager field to null by
	 * reflection. If the field is missing or cannot be reached, the checked exception is rethrown
	 * as a RuntimeException.
	 */
	@Override
    public void onDetach() {
        super.onDetach();
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager"); childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }
}
