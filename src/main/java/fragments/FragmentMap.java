/*
 * Shows orders as markers on a map and lets the user open an accept screen by tapping a marker;
 * the map engine, a MapOSM or a MapYandex behind MapBase, is chosen from a saved layer preference.
 * Broadcasts about orders and exchange call updateStart, which counts requests in needUpdate and
 * lets one background thread at a time parse the cached order JSON through decodeOrders. updateEnd
 * then pushes the list to the map on the UI thread and starts another pass while requests remain.
 * Location broadcasts move the cursor, and onDestroyView broadcasts zoom, position and layer under
 * ACTION_RESTORE_MAP.
 */
package fragments;

import Db.DbAdapterSetting;

import Models.GeocodingGoogle;
import Models.Order;

import Tools.ApiRenrarex;
import Tools.Dialogs;
import Tools.Logs;
import Tools.MapBase;
import Tools.MapOSM;
import Tools.MapPoint;
import Tools.MapYandex;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.renrarex.renrarexTaxi.ActivityOrder2Accepted;
import com.renrarex.renrarexTaxi.R;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMap extends Fragment {

	/**
	 * Action of the broadcast sent from onDestroyView carrying the map state under the KEY_*
	 * extras, which onCreateView reads back from the fragment arguments.
	 */
	public static final String ACTION_RESTORE_MAP = "ru.renrarex.renrarexTaxi.FragmentMap.RestoreMap";

	/**
	 * Bundle keys shared by getRestoreData and the argument branch of onCreateView; they must
	 * match for a map to reopen at the same zoom, position and layer.
	 */
	public static final String KEY_ZOOM = "zoom";
	public static final String KEY_LAT = "lat";
	public static final String KEY_LON = "lon";
	public static final String KEY_LAYERID = "layerId";

	/**
	 * All map calls go through the MapBase type, but the settings menu compares the exact class to
	 * choose which dialog to show.
	 */
	private MapBase mMap;

	private Context ctx;

	private ApiRenrarex renrarex;

	private DbAdapterSetting pref_db;

	/**
	 * decodeOrders replaces this whole list from a worker thread instead of editing it;
	 * removeOrder and the marker listener read it on the UI thread.
	 */
	private ArrayList<Order> listOrders = new ArrayList<Order>();

	/**
	 * Last order dialog, kept so onPause and onDestroyView can dismiss it.
	 */
	private AlertDialog alertDialog;

	/**
	 * Country and city joined with a comma, used as the geocoding query for the first view and for
	 * the show-country-city menu item.
	 */
	private String sCountryCity = "";

	/**
	 * While a query runs, Geocoding returns at once for any further call.
	 */
	private boolean fGeocoding = false;

	/**
	 * Called by the map when a marker is tapped: finds the order by id with a linear scan and
	 * shows a one-item dialog, titled with the first route point, whose item opens the accept
	 * screen with the order's JSON and rate JSON.
	 */
	private MapBase.OnOrderItemListener onOrderItemListener = new MapBase.OnOrderItemListener() {
		@Override
		public void onClick(int order_id) {
			Order order = null;
			for(int i=0; i<listOrders.size(); i++){
				if(listOrders.get(i).id == order_id){
					order = listOrders.get(i);
					break;
				}
			}
			// A tap on an order that left the list after its markers were drawn finds nothing and
			// shows no dialog.
			if(order != null){
				final Order o = order;
				final String[] items = { ctx.getString(R.string.action_order_accept) };
				AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
				builder.setTitle(order.route.toStringArray()[0]);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();
					}
				});
				builder.setItems(items, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int item) {
						switch (item) {
						case 0: // Принять
							ActivityOrder2Accepted.startIntent(ctx, o.json_string_order, o.json_string_order_rate, false);
							break;

						default:
							break;
						}
						dialog.dismiss();
					}
				});
				alertDialog = builder.create();
				alertDialog.setCanceledOnTouchOutside(true);
				alertDialog.show();
			}
		}
	};

	/**
	 * Update actions start a reload, the remove action drops one order by its order_id extra (0 if
	 * missing), and the location action moves the cursor.
	 */
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle data = intent.getExtras();

			if ("ru.renrarex.renrarexTaxi.ServiceUpdates.Update_orders".equals(action)
					|| "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_exchange".equals(action)) {
				updateStart();
			}
			if ("ru.renrarex.renrarexTaxi.ActivityOrder2Accepted.OrderRemove".equals(action)) {
				int order_id = data.getInt("order_id", 0);
				removeOrder(order_id);
			}
			if ("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation".equals(action)) {
				locationChanged(data);
			}
		}
	};

	/**
	 * fUpdate is true while a decode thread runs and changes under the fragment's lock; fStop is
	 * set when the view is destroyed so running work stops decoding and skips pushing results.
	 */
	private boolean fUpdate = false;
	private boolean fStop = false;

	private Handler handler = new Handler();

	/**
	 * Reload requests not yet served: each updateStart adds one and each finished pass subtracts
	 * one, so three requests arriving before the first pass ends give three passes in a row.
	 */
	private int needUpdate = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this flag onCreateOptionsMenu is never called.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		yaTransition(savedInstanceState);

	}

	// ЯндексМетрика--------------------------------------------
	private void yaTransition(Bundle savedInstanceState){
		//Ya Metrica--------------------------------------------
		if (savedInstanceState == null) {
			// The metrics event is sent only on a fresh creation, not when the fragment is
			// restored from saved state.
			try{
				YandexMetrica.reportEvent("ПЕРЕХОД", new JSONObject().put("КАРТА", "").toString());
			}catch(JSONException e){
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_map, menu);
	}

	/**
	 * Handled items go on to the superclass call; unknown items return false so other handlers can
	 * take them.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.menu_show_countrycity:
				runGeocoding(sCountryCity);
				break;
			case R.id.menu_map_setting: {
				// Exact class comparison, so a subclass of either map would get no dialog.
				if(mMap.getClass() == MapYandex.class){
					Dialogs.showDialogMapYandex(ctx, (MapYandex)mMap);
				}
				if(mMap.getClass() == MapOSM.class){
					Dialogs.showDialogMapOSM(ctx, (MapOSM)mMap);
				}
				break;
			}
			case R.id.menu_show_orders:
				mMap.setOrdersZoomSpan();
			break;

			default:
				return false;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_map, container, false);
		ctx = getActivity();

		renrarex = new ApiRenrarex();
		renrarex.init(ctx);

		pref_db = DbAdapterSetting.getInstance(ctx);
		// The three osmmap names select MapOSM; any other value, including the empty default,
		// selects MapYandex.
		String layer_name = PreferenceManager.getDefaultSharedPreferences(ctx).getString("MultiMapLayerName", "");

		// карта
		Drawable cursorDrawable = getResources().getDrawable(R.drawable.map_cursor);
		if(layer_name.equals("osmmap_scheme1") || layer_name.equals("osmmap_scheme2") || layer_name.equals("osmmap_satelite")) {
			mMap = new MapOSM(ctx, cursorDrawable);
		}else{
			mMap = new MapYandex(ctx, cursorDrawable);
		}
		mMap.init((ViewGroup) view.findViewById(R.id.mapcontainer));
		// Each known layer name is mapped to a fixed layer id; an unknown name leaves the map's
		// own layer.
		if(layer_name.equals("osmmap_scheme1")) mMap.setLayerId(33);
		if(layer_name.equals("osmmap_scheme2")) mMap.setLayerId(34);
		if(layer_name.equals("osmmap_satelite")) mMap.setLayerId(35);
		if(layer_name.equals("yandex_scheme")) mMap.setLayerId(17);
		if(layer_name.equals("yandex_narod")) mMap.setLayerId(19);
		if(layer_name.equals("yandex_gibrid")) mMap.setLayerId(18);
		getArguments();
		// Cleared so passes started from this view push results again after an earlier view set
		// it.
		fStop = false;

		// One receiver registered for four actions; the single unregisterReceiver in onDestroyView
		// removes it from all of them.
		ctx.registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation"));
		ctx.registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceUpdates.Update_exchange"));
		ctx.registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceUpdates.Update_orders"));
		ctx.registerReceiver(broadcastReceiver, new IntentFilter("ru.renrarex.renrarexTaxi.ActivityOrder2Accepted.OrderRemove"));

		// получение данных
		updateStart();

		// When the switch setting is "0" the map starts empty, though the decode thread started
		// just above can still fill it when it ends.
		if(pref_db.getString("switch", "0").equals("0")){
			listOrders.clear();
			mMap.setOrders(listOrders);
		}

		// первоначальный показ
		// проверяем
		// - данные
		// - заказы
		sCountryCity = pref_db.getString("country", "") + "," + pref_db.getString("city", "");

		// With arguments the saved zoom, position and layer win over the preference layer set
		// above.
		Bundle args = getArguments();
		if (args != null) {
			mMap.setZoomCurrent(args.getInt(KEY_ZOOM));
			mMap.setPosition(args.getDouble(KEY_LAT), args.getDouble(KEY_LON));
			mMap.setLayerId(args.getInt(KEY_LAYERID));
		}else{
			// Without arguments the cursor starts at 0,0; loaded orders are fitted into view after
			// 100 ms, otherwise the country and city are geocoded in the background.
			mMap.setCursor(0, 0, 0);
			if(listOrders.size() > 0){
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						mMap.setOrdersZoomSpan();
					}
				}, 100);
			}else{
				runGeocoding(sCountryCity);
			}
		}

		mMap.setOrderItemListener(onOrderItemListener);

		return view;
	}

	private void dismissDialogs(){
		if (alertDialog != null)
			alertDialog.dismiss();
	}

	/**
	 * Runs on a worker thread; when the geocoder returns at least one result, the map zooms to the
	 * first result's viewport between its south-west and north-east corners.
	 */
	private void Geocoding(String name){
		if(fGeocoding == false){
			fGeocoding = true;
			GeocodingGoogle gc = new GeocodingGoogle();
			gc.query(name);
			if(gc.getCount() > 0){
				GeocodingGoogle.Geometry geometry = gc.getGeometry(0);
				zoomToSpan(geometry.viewport_southwest, geometry.viewport_northeast);
			}
			fGeocoding = false;
		}
	}

	/**
	 * Keeps the geocoding query off the calling thread; both callers run on the UI thread.
	 */
	private void runGeocoding(final String name){
		new Thread(new Runnable() {
			@Override
			public void run() {
				Geocoding(name);
			}
		}).start();
	}

	private void zoomToSpan(MapPoint min, MapPoint max){
		zoomToSpan(min.getLat(), max.getLat(), min.getLon(), max.getLon());
	}
	/**
	 * Switches to the UI thread, then waits 10 ms before setting the span; when the fragment is
	 * detached nothing happens.
	 */
	private void zoomToSpan(final double minLat, final double maxLat, final double minLon, final double maxLon){
		if(getActivity() != null)
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					public void run() {
						mMap.setZoomToSpan(minLat, maxLat, minLon, maxLon);
					}
				}, 10);
			}
		});
	}

	@Override
	public void onDestroyView() {
		// Set first so a decode pass still running stops early and pushes no result.
		fStop = true;
		Intent intent = new Intent(ACTION_RESTORE_MAP);
		intent.putExtras(getRestoreData());
		ctx.sendBroadcast(intent);

		dismissDialogs();
		// broadcast
		ctx.unregisterReceiver(broadcastReceiver);
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		dismissDialogs();

		super.onPause();
	}

	private Bundle getRestoreData(){
		Bundle data = new Bundle();
		data.putInt(KEY_ZOOM, mMap.getZoomCurrent());
		data.putDouble(KEY_LAT, mMap.getPosition().getLat());
		data.putDouble(KEY_LON, mMap.getPosition().getLon());
		data.putInt(KEY_LAYERID, mMap.getLayerId());
		return data;
	}

	/**
	 * Missing lat or lon keys give 0.
	 */
	public void locationChanged(Bundle location){
		mMap.setCursor(location.getDouble("lat"), location.getDouble("lon"), 0);
		mMap.refresh();
	}

	/**
	 * Synchronized like runUpdateOrders and the block in updateEnd, so needUpdate and fUpdate
	 * change under one lock.
	 */
	private synchronized void updateStart(){
		needUpdate++;
		runUpdateOrders();
	}

	private synchronized void runUpdateOrders() {
		// While a thread runs, a new request only stays counted in needUpdate and is served when
		// that pass ends.
		if(fUpdate == false){
			fUpdate = true;
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						// Orders and exchange entries are concatenated, each defaulting to an
						// empty array; a parse error skips decoding but still clears fUpdate.
						JSONArray o1 = new JSONArray(pref_db.getString("temp_orders", "[]"));
						JSONArray o2 = new JSONArray(pref_db.getString("temp_exchange", "[]"));
						JSONArray orders = renrarex.ConcatJSONArray(o1, o2);
						decodeOrders(orders);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					synchronized (FragmentMap.this) {
						fUpdate = false;
					}
					// After the view is destroyed the result is dropped and no further pass is
					// chained.
					if(fStop == false){
						updateEnd(true);
					}
				}
			}).start();
		}
	}

	/**
	 * fNeedDec is true after a decode pass, which uses up one request; removeOrder passes false
	 * because it serves none but needs the same map refresh.
	 */
	private void updateEnd(final boolean fNeedDec){
		// Takes the list reference now so the UI runnable shows this list even if a later pass
		// replaces listOrders.
		final ArrayList<Order> orders = listOrders;
		if(getActivity() != null){
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// значки заказов меняем в главном потоке, где карта их рисует
					mMap.setOrders(orders);
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							mMap.refresh();
						}
					}, 10);
				}
			});
			// Decrements, clamps at 0, resets when stopped, and chains a pass while requests
			// remain; for example needUpdate 2 becomes 1 and one more pass starts. This runs only
			// while the fragment is attached.
			synchronized (this) {
				if(fNeedDec){
					needUpdate--;
				}
				if(needUpdate < 0) needUpdate = 0;
				if(fStop)
					needUpdate = 0;

				if(needUpdate > 0)
					runUpdateOrders();
			}
		}
	}

	/**
	 * Builds a new list and swaps it in at the end, so readers never see it half filled; an entry
	 * that fails to parse is skipped and the loop stops once fStop is set.
	 */
	private void decodeOrders(JSONArray orders){
		long t1 = System.currentTimeMillis();
		ArrayList<Order> list = new ArrayList<Order>();
		for (int i = 0; i < orders.length(); i++) {
			if(fStop) break;

			JSONObject data_order = null;
			try {
				data_order = orders.getJSONObject(i);
				if (data_order != null) {
					JSONObject data_order_rate = null;
					// Orders without a rate object get null for it.
					if (orders.getJSONObject(i).has("rate")) {
						data_order_rate = orders.getJSONObject(i).getJSONObject("rate");
					}

					Order order = new Order(ctx, data_order, data_order_rate);
					// Keeps only orders outside the reserve status whose first route point has
					// latitude and longitude both above 0; orders with no route points get no
					// marker.
					if (!order.status.equals(Order.STATUS_ORDER_RESERV)){
						int cnt = order.route.getRoutePoints().length;
						if(cnt > 0) {
							if (order.route.getRoutePoint(0).getLat() > 0 & order.route.getRoutePoint(0).getLon() > 0) {
								list.add(order);
							}
						}
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		listOrders = list;
		Logs.d("AAMAP decodeOrders", "t="+Long.toString(System.currentTimeMillis() - t1));
	}

	/**
	 * Removes the first order with this id and refreshes the map without touching needUpdate; an
	 * unknown id changes nothing.
	 */
	public void removeOrder(int order_id) {
		for (int i = 0; i < listOrders.size(); i++) {
			Order order = listOrders.get(i);
			if (order.id == order_id) {
				listOrders.remove(i);
				updateEnd(false);
				break; // --- for
			}
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		try {
			// Sets the support Fragment's private child fragment manager field to null by
			// reflection; a missing or inaccessible field is rethrown as a RuntimeException.
			Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
			childFragmentManager.setAccessible(true);
			childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}
