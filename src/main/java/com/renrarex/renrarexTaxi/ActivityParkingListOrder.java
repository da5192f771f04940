/*
 * Shows the orders that start at one parking in a list fragment hosted by the activity. The
 * activity reads parking_id and parking_name from its intent extras, puts the name in the title
 * and adds OrdersFragment on first creation. The fragment reads three cached JSON arrays from the
 * settings store on a background thread, then decodes them on its handler's thread and keeps only
 * orders that start at this parking. A broadcast receiver for the Update_orders action updates the
 * stored position and requests a refresh. needUpdate counts pending requests, and fDecode makes
 * runDecodeOrders return early while a decode runs.
 */
package com.renrarex.renrarexTaxi;

import Adapter.AdapterParkingOrders;

import Db.DbAdapterSetting;

import Models.Order;

import Tools.ApiRenrarex;
import Tools.Logs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ActivityParkingListOrder extends ActivityBase{

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 * If the activity is being re-initialized after 
	 * previously being shut down then this Bundle contains the data it most 
	 * recently supplied in {@link #onSaveInstanceState}.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	    
	    Bundle extras = getIntent().getExtras();
	    if (extras == null) {
    		Toast.makeText(getApplicationContext(), getString(R.string.error_default), Toast.LENGTH_LONG).show();
    		finish();
    		return;
	    }
	    
	    // get parameters
    	String parking_id = extras.getString("parking_id");
    	String parking_name = extras.getString("parking_name");
    	
    	getSupportActionBar().setTitle(getString(R.string.title_parking_list_order) + " / " + parking_name);
    	
    	// On re-creation the fragment manager restores the existing fragment, so it is added only
    	// when there is no saved state.
    	if (savedInstanceState == null) {
	    	getSupportFragmentManager().beginTransaction()
	               .replace(android.R.id.content, OrdersFragment.newInstance(parking_id, parking_name))
	               .commitAllowingStateLoss();
    	}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case android.R.id.home:
				finish();
				break;
		}
		// Returns true for every item, so none falls through to default handling.
		return true;
	}
	
	public static class OrdersFragment extends ListFragment {
		Context ctx;
		DbAdapterSetting pref_db;
		boolean fDecode = false;
		ApiRenrarex renrarex;
		private AdapterParkingOrders adapter;
		private ArrayList<Order> ordersList;
		private int needUpdate = 0;
		public boolean fStop = false;
		Double lat_current = 0d, lon_current = 0d;
		String parking_id = "";
		String parking_name = "";

		Handler handler;
		
		/**
		 * The values go into the arguments bundle so they are available again when the framework
		 * re-creates the fragment.
		 */
		public static final OrdersFragment newInstance(String parking_id, String parking_name)
		{
			OrdersFragment f = new OrdersFragment();
		    Bundle bundle = new Bundle(2);
		    bundle.putString("parking_id", parking_id);
		    bundle.putString("parking_name", parking_name);
		    f.setArguments(bundle);
		    return f;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			parking_id = getArguments().getString("parking_id");
			parking_name = getArguments().getString("parking_name");
			
			handler = new Handler();
		}

		@Override
		public View onCreateView(LayoutInflater inflater,ViewGroup container, Bundle savedInstanceState) {
			// Without a container, no view is inflated and no setup is done.
			if(container == null) return null;
			
			ctx = getActivity();
			View v = inflater.inflate(R.layout.parking_list_order, container, false);
			pref_db = DbAdapterSetting.getInstance(ctx);
			
			renrarex = new ApiRenrarex();
			renrarex.init(ctx);
			
	        ordersList = new ArrayList<Order>();
	        
	        adapter = new AdapterParkingOrders(ctx, parking_id, false);
	        // The adapter and the fragment share one list object, which doDecodeOrders clears and
	        // refills.
	        adapter.orders = ordersList;
			setListAdapter(adapter);

	        // Unregistered in onDestroy.
	        ctx.registerReceiver(reciever, new IntentFilter("ru.renrarex.renrarexTaxi.ServiceUpdates.Update_orders"));
	        
	        UpdateOrdersView();
	        
			return v;
		}
		
		@Override
		public void onListItemClick(ListView l, View v, int position, long id) {
			super.onListItemClick(l, v, position, id);
			adapter.showOrderAccepted(v);
		}
		
		@Override
		public void onPause() {
	        super.onPause();
	    }

	    @Override
	    public void onResume() {
	        super.onResume();
	    }

	    @Override
	    public void onDestroy() {
	    	ctx.unregisterReceiver(reciever);
	    	super.onDestroy();
	    }
	    
	    protected void UpdateOrdersView() {
			updateStart();
	    }
	    
	    public void updateStart() {
			// Each request adds one, and updateEnd takes one off per finished decode. Example:
			// while one decode runs, two broadcasts raise the count to 3. The finished decode
			// lowers it to 2, and updateEnd, seeing a value above zero, calls runDecodeOrders
			// again.
			needUpdate++;
			
			runDecodeOrders();
	    }
		
		/**
		 * decode the cached orders in a background thread,
		 * unless a decode is already running ({fDecode})
		 */
	    private void runDecodeOrders()
		{
			if(fDecode) return;
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					
					fDecode = true;
					
					try {
						// A missing key reads as "[]", an empty array. The three arrays go to
						// ConcatJSONArray, and its result is what gets decoded.
						final JSONArray orders = renrarex.ConcatJSONArray(
								new JSONArray(pref_db.getString("temp_orders", "[]")),
								new JSONArray(pref_db.getString("temp_exchange", "[]")),
								new JSONArray(pref_db.getString("temp_yandex", "[]"))
						);

						// The handler was created in onCreate on the main thread, so the shared
						// list is changed on the UI thread.
						handler.post(new Runnable() {
							@Override
							public void run() {
								doDecodeOrders(orders);
							}});
						
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (OutOfMemoryError e) {
		    			Logs.e("Low memory", "Low memory");
					}
	    			
					// When fStop is set, updateEnd is not posted and fDecode stays true, so later
					// calls return early.
					if(!fStop){
						if(ctx == null) return; // the program was closed in this time
						
	    				// Posted after doDecodeOrders on the same handler, so it runs after the
	    				// list is refilled.
	    				handler.post(new Runnable() {
	    					@Override
	    					public void run() {
	    						updateEnd(true);
	    					}});
	    				
	    				fDecode = false;
	    			}

				}
			}).start();
		}
	    
	    /**
	     * decode orders into the list
	     * @param orders - orders to decode
	     */
	    final void doDecodeOrders(JSONArray orders)
	    {
	    	// The list is cleared first; a break on fStop leaves only the orders decoded up to
	    	// that point.
	    	ordersList.clear();

			for(int i = 0; i<orders.length(); i++){
				if(fStop) break;
				
				try {
					JSONObject data_order = orders.getJSONObject(i);
					if(data_order != null){
						JSONObject data_order_rate = null;
						
						if(orders.getJSONObject(i).has("rate")){
							data_order_rate = orders.getJSONObject(i).getJSONObject("rate");
						}
						Order order = new Order(ctx, data_order, data_order_rate);
						
						// only orders that start at this parking
						if (order != null && order.status != null && order.parking_start.equals(parking_id)) ordersList.add(order);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
	    }

		/**
		 * the end of update. Starts another decode if more updates were requested meanwhile
		 * @param fNeedDec whether to count this update as done
		 */
		public void updateEnd(boolean fNeedDec){
			adapter.orders = ordersList;
			// Uses the last position received by the broadcast receiver, or 0,0 before the first
			// one arrives.
			adapter.updateOrders(lat_current, lon_current);
			
			if (fNeedDec) needUpdate--;
			// Clamped so extra decrements cannot leave a negative count.
			if (needUpdate < 0) needUpdate = 0;
			if(fStop){
				needUpdate = 0;
			}
		
			if (needUpdate > 0) {
				runDecodeOrders();
			}
		}
		
		private BroadcastReceiver reciever = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context c, Intent intent) {
				try{
					String action = intent.getAction(); 
					Bundle data = intent.getExtras();
					if("ru.renrarex.renrarexTaxi.ServiceUpdates.Update_orders".equals(action)){
						// Each coordinate is replaced only if the broadcast carries it; otherwise
						// the previous value is kept.
						if (data.containsKey("lat")) {
							lat_current = data.getDouble("lat");
						}
						if (data.containsKey("lon")) {
							lon_current = data.getDouble("lon");
						}
						
						UpdateOrdersView();
					}
				} catch (Exception e) {
					e.printStackTrace();

				}
			}
		};

	}
}
