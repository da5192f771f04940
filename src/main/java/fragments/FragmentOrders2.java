/*
 * Lists orders through an AdapterOrders that onCreateView fills once from three cached JSON arrays
 * in the settings store. While the view exists, one receiver keeps the adapter current: it adds an
 * order parsed from the order extra, removes one by its order_id, or passes a new location to the
 * adapter. The receiver is registered in onCreateView and unregistered in onDestroyView.
 */
package fragments;

import Adapter.AdapterOrders;

import Db.DbAdapterSetting;

import Tools.ApiRenrarex;
import Tools.LocationGPS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renrarex.renrarexTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOrders2 extends Fragment {
	public static final String ACTION_ADD_ORDER = "ru.renrarex.renrarexTaxi.FragmentOrders2.add_order";
	public static final String ACTION_REMOVE_ORDER = "ru.renrarex.renrarexTaxi.FragmentOrders2.remove_order";
	public static final String ACTION_ADD_LIST = "ru.renrarex.renrarexTaxi.FragmentOrders2.add_list";

	private Context ctx;
	
	private ApiRenrarex renrarex;
	
	private DbAdapterSetting pref_db;
	
	private ListView lv;
	private AdapterOrders adapter;

	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle data = intent.getExtras();

			if(action.equals(ACTION_ADD_ORDER)){
				// An order extra that is not valid JSON is printed and ignored.
				try{
					JSONObject order = new JSONObject(data.getString("order"));
					adapter.addOrder(order);
				}catch(JSONException e){
					e.printStackTrace();
				}
			}else
			if(action.equals(ACTION_REMOVE_ORDER)){
				// Read as a long; 0 if the extra is missing.
				long order_id = data.getLong("order_id");
				adapter.removeOrder(order_id);
			}else
			if(action.equals(ACTION_ADD_LIST)){
				
			}else
			if(action.equals(LocationGPS.ACTION_CHANGE_LOCATION)){
				adapter.setLocation(data.getDouble("lat"), data.getDouble("lon"));
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without this flag onCreateOptionsMenu is never called.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_default, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_orders2, container, false);
		ctx = getActivity();

		renrarex = new ApiRenrarex();
		renrarex.init(ctx);

		pref_db = DbAdapterSetting.getInstance(ctx);

		
		lv = (ListView)view.findViewById(R.id.listViewOrders);
		adapter = new AdapterOrders(ctx);
		lv.setAdapter(adapter);
		
		// Orders, exchange and the third cached list are concatenated in that order, each
		// defaulting to an empty array; if any string fails to parse, adapter.update is skipped.
		try{
			JSONArray o1 = new JSONArray(pref_db.getString("temp_orders", "[]"));
			JSONArray o2 = new JSONArray(pref_db.getString("temp_exchange", "[]"));
			JSONArray o3 = new JSONArray(pref_db.getString("temp_yandex", "[]"));
			JSONArray orders = renrarex.ConcatJSONArray(o1, o2, o3);
			adapter.update(orders);
		}catch(JSONException e){
			e.printStackTrace();
		}
		

		// The receiver is registered for three actions; the one unregisterReceiver call in
		// onDestroyView removes it from all of them.
		ctx.registerReceiver(broadcastReceiver, new IntentFilter(ACTION_ADD_ORDER));
		ctx.registerReceiver(broadcastReceiver, new IntentFilter(ACTION_REMOVE_ORDER));
		ctx.registerReceiver(broadcastReceiver, new IntentFilter(LocationGPS.ACTION_CHANGE_LOCATION));
		return view;
	}

	@Override
	public void onDestroyView() {
		// After this, broadcasts no longer reach the adapter of the destroyed view.
		ctx.unregisterReceiver(broadcastReceiver);
		super.onDestroyView();
	}
}
