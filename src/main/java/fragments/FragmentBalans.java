/*
 * Shows the balance screen: a list of payment items, a top-up button and an instruction button.
 * Data loads on worker threads that send start and end broadcasts, and one receiver updates the
 * views when they arrive. A list refresh (runUpdate) leads into a balance query unless the server
 * returns the auth-error code, so the progress bar stays visible across both requests until the
 * balance result arrives. The top-up button is enabled only when the stored "qiwi_allow" setting
 * is "1" and the server code is 1. Receivers are registered in onCreateView and removed in
 * onDestroyView.
 */
package fragments;

import Adapter.AdapterQiwiItem;

import Db.DbAdapterSetting;

import Tools.ApiRenrarex;
import Tools.Dialogs;
import Tools.HttpTransport;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.renrarex.renrarexTaxi.ActivityHtmlContainer;
import com.renrarex.renrarexTaxi.ActivityQiwiBill;
import com.renrarex.renrarexTaxi.R;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentBalans extends Fragment {
	/**
	 * GETBALANS, UPDATE and ERROR_FAIL_SESSION are registered on the context as system-wide
	 * broadcasts; the START and END actions go only through the local broadcast manager.
	 */
	public static final String ACTION_GETBALANS = "ru.renrarex.renrarexTaxi.FragmentBalans.GetBalans";
	public static final String ACTION_GETBALANS_START = "ru.renrarex.renrarexTaxi.FragmentBalans.GetBalansStart";
	public static final String ACTION_GETBALANS_END = "ru.renrarex.renrarexTaxi.FragmentBalans.GetBalansEnd";
	public static final String ACTION_UPDATE = "ru.renrarex.renrarexTaxi.FragmentBalans.Update";
	public static final String ACTION_UPDATE_START = "ru.renrarex.renrarexTaxi.FragmentBalans.UpdateStart";
	public static final String ACTION_UPDATE_END = "ru.renrarex.renrarexTaxi.FragmentBalans.UpdateEnd";
	public static final String ACTION_ERROR_FAIL_SESSION = "ru.renrarex.renrarexTaxi.FragmentBalans.ErrorFailSession";
	private Context ctx;
	private LocalBroadcastManager localBroadcastManager;
	private ApiRenrarex renrarex;
	/**
	 * Taxi code read from the "code" setting, defaulting to "0", and used to build the report URL.
	 */
	private String code_taxi = "";
	private DbAdapterSetting pref_db;
	private ProgressBar progressUpdate;
	private Button buttonReplenish;
	private Button buttonInstruction;
	private AdapterQiwiItem adapterQiwiItem;
	private ListView listView;
	/**
	 * Holds the last payment list received with code 1; each successful refresh replaces it
	 * wholesale.
	 */
	private JSONArray arrayQiwiItems = new JSONArray();

	public void onCreate(Bundle savedInstanceState) {
		// Without this, onCreateOptionsMenu is not called and the refresh menu item never appears.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		yaTransition(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_balans, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_balans_update:
			// Starts the same refresh that runs when the view is created.
			runUpdate();
			break;

		default:
			break;
		}
		return false;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_balans, container, false);

		ctx = getActivity();
		localBroadcastManager = LocalBroadcastManager.getInstance(ctx);
		renrarex = new ApiRenrarex();
		renrarex.init(ctx);
		pref_db = DbAdapterSetting.getInstance(ctx);
		code_taxi = pref_db.getString("code", "0");
		progressUpdate = (ProgressBar) view.findViewById(R.id.progressUpdate);
		progressUpdate.setVisibility(View.GONE);

		buttonReplenish = (Button) view.findViewById(R.id.buttonReplenish);
		buttonReplenish.setOnClickListener(buttonReplenishClick);

		buttonInstruction = (Button) view.findViewById(R.id.buttonInstruction);
		buttonInstruction.setOnClickListener(buttonInstructionClick);

		// Top-up stays disabled until a refresh reports code 1 with qiwi_allow set.
		buttonReplenish.setEnabled(false);
		buttonInstruction.setEnabled(true);

		adapterQiwiItem = new AdapterQiwiItem(ctx, new JSONArray());
		listView = (ListView) view.findViewById(R.id.listView);
		listView.setAdapter(adapterQiwiItem);
		// textListEmpty is shown while the adapter holds no items, including before the first
		// refresh ends.
		listView.setEmptyView(view.findViewById(R.id.textListEmpty));

		// Reloads the list each time the view is created, not only on first creation.
		runUpdate();

		ctx.registerReceiver(broadcastReceiver, new IntentFilter(
				ACTION_GETBALANS));
		localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(
				ACTION_GETBALANS_START));
		localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(
				ACTION_GETBALANS_END));
		ctx.registerReceiver(broadcastReceiver, new IntentFilter(
				ACTION_UPDATE));
		localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(
				ACTION_UPDATE_START));
		localBroadcastManager.registerReceiver(broadcastReceiver, new IntentFilter(
				ACTION_UPDATE_END));
		ctx.registerReceiver(broadcastReceiver, new IntentFilter(
				ACTION_ERROR_FAIL_SESSION));
		
		return view;
	}

	/**
	 * Runs the payment-list request off the main thread and reports through local broadcasts, so
	 * the receiver does all view changes.
	 */
	private void runUpdate() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intentStart = new Intent(ACTION_UPDATE_START);
				localBroadcastManager.sendBroadcast(intentStart);

				JSONObject response = renrarex.GetPaymentList();

				// одни повтор
				if (response == null)
					response = renrarex.GetPaymentList();

				Intent intentEnd = new Intent(ACTION_UPDATE_END);

				if (response != null) {
					try {
						int code_response = response.getInt("c");
						intentEnd.putExtra("c", code_response);

						// An Intent cannot carry a JSONArray, so the items travel as a JSON
						// string. They are added only for code 1, and the receiver parses them
						// back.
						if (code_response == 1) {
							intentEnd.putExtra("items",
									response.getJSONObject("d")
											.getJSONArray("items").toString());
						}
					} catch (JSONException e) {
						// If parsing fails after "c" was stored, the end broadcast still goes out
						// with the code but without items.
						e.printStackTrace();
					}
				}
				localBroadcastManager.sendBroadcast(intentEnd);
			}
		}).start();
	}

	/**
	 * Runs the balance request on its own thread. The start broadcast shows progress; the end
	 * broadcast hides it and may enable top-up.
	 */
	private void getBalans() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(ACTION_GETBALANS_START);
				localBroadcastManager.sendBroadcast(intent);

				Bundle data = renrarex.GetBalance2();

				Intent intent1 = new Intent(ACTION_GETBALANS_END);

				if (data != null) {
					// Keys missing from the result are left out of the intent, so the receiver
					// reads the defaults 0 for "c" and 0.0 for "bal".
					if (data.containsKey("c"))
						intent1.putExtra("c", data.getInt("c"));

					if (data.containsKey("bal"))
						intent1.putExtra("bal", data.getDouble("bal"));
				}

				localBroadcastManager.sendBroadcast(intent1);
			}
		}).start();
	}

	private View.OnClickListener buttonReplenishClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setClass(ctx, ActivityQiwiBill.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener buttonReportClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Appends the orders-report path to the API base URL that belongs to the stored taxi
			// code.
			String url = HttpTransport.GetUrlApi(ctx, code_taxi) + "report/orders/";
			Intent intent = new Intent();
			intent.putExtra("url", url);
			intent.putExtra("title",
					ctx.getString(R.string.report_orders_pays));
			intent.putExtra("html_container", "1");
			intent.setClass(ctx, ActivityHtmlContainer.class);
			startActivity(intent);
		}
	};

	private View.OnClickListener buttonInstructionClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.putExtra("url", ctx.getString(R.string.qiwi_url_instracrion));
			intent.putExtra("title", ctx.getString(R.string.title_activity_qiwi_list));
			intent.setClass(ctx, ActivityHtmlContainer.class);
			startActivity(intent);
		}
	};

	/**
	 * Handles all seven actions with independent checks rather than else-if. Any exception is
	 * caught and printed, so one bad broadcast only skips the rest of its handling.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			try {
				String action = intent.getAction();
				Bundle data = intent.getExtras();

				if (ACTION_ERROR_FAIL_SESSION.equals(action)) {
					Dialogs.showDialogErrorFailSession(ctx);
				}

				if (ACTION_UPDATE.equals(action)) {
					runUpdate();
				}

				if (ACTION_UPDATE_START.equals(action)) {
					progressUpdate.setVisibility(View.VISIBLE);
					buttonReplenish.setEnabled(false);
				}

				if (ACTION_UPDATE_END.equals(action)) {
					// Example: c=1 with qiwi_allow "1" replaces the list, enables top-up and
					// requests the balance. c equal to CODE_ERROR_AUTH shows the session dialog,
					// hides progress and skips the balance request.
					int code = 0;
					if (data != null) {
						code = data.getInt("c");
						if (code == 1) {
							try {
								arrayQiwiItems = new JSONArray(data.getString("items"));
								adapterQiwiItem.update(arrayQiwiItems);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}

						// открываем кошелек
						if (pref_db.getString("qiwi_allow", "0").equals("1")
								&& code == 1) {
							buttonReplenish.setEnabled(true);
						} else {
							buttonReplenish.setEnabled(false);
						}

						if (code == ApiRenrarex.CODE_ERROR_AUTH)
							Dialogs.showDialogErrorFailSession(context);
					}
					// This sits outside the null check, so an end broadcast with no extras (code
					// 0) still leads to getBalans. Progress stays shown until the balance end
					// arrives.
					if (code == ApiRenrarex.CODE_ERROR_AUTH) {
						progressUpdate.setVisibility(View.GONE);
					} else {
						// получить баланс
						getBalans();
					}
				}

				if (ACTION_GETBALANS.equals(action))
					getBalans();

				if (ACTION_GETBALANS_START.equals(action)) {
					progressUpdate.setVisibility(View.VISIBLE);
				}

				// Here top-up is only ever enabled, never disabled; it depends on what the update
				// step left. Progress is hidden even when the broadcast has no extras.
				if (ACTION_GETBALANS_END.equals(action)) {
					if (data != null) {
						double bal = data.getDouble("bal");
						if (pref_db.getString("qiwi_allow", "0").equals("1")
								&& data.getInt("c") == 1) {
							buttonReplenish.setEnabled(true);
						}
						if (data.getInt("c") == ApiRenrarex.CODE_ERROR_AUTH)
							Dialogs.showDialogErrorFailSession(ctx);
					}

					progressUpdate.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * Closes the session-error dialog so it is not left open once the fragment stops being
	 * visible.
	 */
	private void dismissDialogs() {
		Dialogs.dismissDialogErrorFailSession(ctx);
	}

	@Override
	public void onPause() {
		dismissDialogs();

		super.onPause();
	}

	@Override
	public void onDestroyView() {
		dismissDialogs();
		// The context-level receivers are removed through the activity and the local ones through
		// the manager. One call per manager unregisters the receiver for all of its filters.
		getActivity().unregisterReceiver(broadcastReceiver);
		localBroadcastManager.unregisterReceiver(broadcastReceiver);
		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Sets the superclass's private child-manager field to null through reflection. If the
		// field is missing or inaccessible, the checked exception is rethrown as a
		// RuntimeException, which fails the detach.
		try {
			Field childFragmentManager = Fragment.class
					.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);
		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Sends the analytics transition event only on a fresh creation; it is skipped when saved
	 * state is being restored.
	 */
	private void yaTransition(Bundle savedInstanceState) {
		// отчет о переходе
		if (savedInstanceState == null)
			try {
				YandexMetrica.reportEvent("ПЕРЕХОД",
						new JSONObject().put("ПОПОЛНЕНИЕ СЧЁТА", "")
								.toString());
			} catch (JSONException e) {
				e.printStackTrace();
			}
	}
}
