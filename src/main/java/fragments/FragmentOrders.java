/*
 * Shows a driver's orders in two tabs: an expandable list of current orders grouped by parking,
 * and a list of reserved orders, with a count on each tab header. Broadcasts from an updates
 * service start two background jobs. runDecodeOrders merges the cached order arrays from the
 * settings store, sorts them by distance from the last known position and splits them into job and
 * reserve lists. runOrderSync pulls reserved orders from the server, mirrors them into the order
 * table and sets or cancels reminder alarms. Both jobs post their results back to the UI thread
 * and check fStop, which onDestroyView sets so that late results are dropped; orders the driver
 * hides are kept as ids under a per-code, per-driver settings key and pruned against each fresh
 * order list.
 */
package fragments;

import Adapter.AdapterReservOrder;
import Adapter.ExAdapterOrders;

import Db.DbAdapterOrder;
import Db.DbAdapterSetting;

import Models.Order;
import Models.Robot;

import Tools.ApiRenrarex;
import Tools.Dialogs;
import Tools.Logs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ActivityOrderType;
import com.renrarex.renrarexTaxi.ActivityParking;
import com.renrarex.renrarexTaxi.ActivitySendSOS;
import com.renrarex.renrarexTaxi.R;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.Field;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import receivers.AlarmOrderReserved;

public class FragmentOrders extends Fragment {
	
	/**
	 * Set to the host activity in onCreateView; the menu code casts it to ActivityParking and
	 * doOrderSync casts it to Activity, so the fragment depends on such a host.
	 */
	private Context ctx;
	private ExAdapterOrders exAdapterOrders;
	private SharedPreferences pref_personal;
	private DbAdapterOrder tableOrder;
	private TabHost mTabHost;
	private TextView textTotalTab0, textTotalTab1;
	
	public static final String KEY_TAB_INDEX = "tabIndex";
	final String LOG_TAG = "FragmentOrders";
	private ApiRenrarex renrarex;
	private DbAdapterSetting pref_db;
	private ExpandableListView exListOrders;
	/**
	 * Last values from an Update_parkings broadcast; number_in_queue is passed to every setParking
	 * call, and stays null until the first such broadcast.
	 */
	private String parking_from_server, number_in_queue;
	private JSONArray array_parkings_list = new JSONArray();
	private TextView text_robot_state;
	private ProgressBar progress_bar_robot;
	private String id_driver = "";
	private String code_taxi = "";
	/**
	 * Last reserve-change alert built by showAlertReserv, kept so dismissDialogs can close it in
	 * onPause and onDestroyView.
	 */
	private AlertDialog alertResesrv;
	/**
	 * Minutes before an order's filing time at which its reminder alarm fires; onCreateView
	 * overwrites it from the setting reserved_remind.
	 */
	private int reserved_remind = 35;
	/**
	 * fSync is true while a server sync thread runs; timeSync is the elapsedRealtime of the last
	 * sync start or finish and drives the throttle in runOrderSync.
	 */
	private boolean fSync = false;
	private long timeSync = 0;
	
	/**
	 * Ids of orders the driver hid with a long press, persisted as a JSON string;
	 * list_last_order_id holds the ids seen in the latest decode and is used to prune it.
	 */
	private JSONArray deleted_orders = new JSONArray();
	private JSONArray list_last_order_id = new JSONArray();

	public final static String KEY_LISTORDERS = "listOrders";
	public final static String KEY_EXLIST_STATE = "exListState";
	public final static String KEY_LIST_STATE = "ListState";
	private ListView listReservOrders;
	private AdapterReservOrder adapterReservOrders; 
	public final static String ACTION_RESTORE_ORDERS = "ru.renrarex.renrarexTaxi.FragmentOrders.RestoreOrders";
	public final static String ACTION_UPDATE_TOTALS = "ru.renrarex.renrarexTaxi.FragmentOrders.UpdateTotals";
	private Robot robot;
	public final static String KEY_EXLIST_POSITION = "exListPosition";
	public final static String KEY_EXITEM_POSITION = "exItemPosition";
	/**
	 * Last position received with an Update_orders broadcast; 0 means unknown, and calcDistance
	 * then returns 0 for every order.
	 */
	private double lat_current = 0;
	private double lon_current = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {		
		// Lets this fragment add the items inflated in onCreateOptionsMenu.
		setHasOptionsMenu(true); // for menu to appear
		super.onCreate(savedInstanceState);
        yaTransition( savedInstanceState );
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_orders, menu);
		// The end-shift item stays only when the setting shift_manual_end holds something other
		// than "0"; an absent setting or "0" removes it from the overflow submenu.
		if (pref_db._getString("shift_manual_end", "0").equals("0"))
			menu.findItem(R.id.menu_overflow).getSubMenu().removeItem(R.id.end_shift);
	}
	
	/**
	 * Builds both tabs, wires the list listeners, registers the broadcast receiver, shows the
	 * cached orders and parkings, then reapplies any list and tab state passed in the arguments.
	 * The settings and table handles must be set before anything below reads them.
	 */
	@Override
	public synchronized View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.fragment_orders, container, false);
		ctx = getActivity();
		
		renrarex = new ApiRenrarex(); 
		renrarex.init(ctx);
		
		pref_db = DbAdapterSetting.getInstance(ctx);
		tableOrder = DbAdapterOrder.getInstance(ctx);
	    pref_personal = PreferenceManager.getDefaultSharedPreferences(ctx);
	    
	    id_driver = pref_db.getString("id_driver", "");
	    code_taxi = pref_db.getString("code", "");
	    reserved_remind = pref_db.getInt("reserved_remind", 35);
	    
	    try {
	    	// Hidden order ids for this taxi code and driver; a corrupt stored value leaves the
	    	// empty array from the field initializer.
	    	deleted_orders = new JSONArray( pref_db.getString("deleted_orders_" + code_taxi + "_" + id_driver, "[]") );
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
        
		// Tabs
        mTabHost = (TabHost) result.findViewById(android.R.id.tabhost);
        // setup must run before tabs are added, because this TabHost is used outside a
        // TabActivity.
        mTabHost.setup();
      
        View viewTab0 = LayoutInflater.from(ctx).inflate(R.layout.fragment_orders_tab0, null);
        View viewTab1 = LayoutInflater.from(ctx).inflate(R.layout.fragment_orders_tab1, null);
        
        setupTab(viewTab0, ctx.getString(R.string.orders_tab0_name));
        setupTab(viewTab1, ctx.getString(R.string.orders_tab1_name));
      	        
        // выставим числа в кружочках
        mTabHost.setCurrentTab(1);
        textTotalTab1 = (TextView) mTabHost.getCurrentTabView().findViewById(R.id.textTotal);
        mTabHost.setCurrentTab(0);
        textTotalTab0 = (TextView) mTabHost.getCurrentTabView().findViewById(R.id.textTotal);
        
        // слушатель переключения табов
        mTabHost.setOnTabChangedListener(TabChanged);

        exAdapterOrders = new ExAdapterOrders(ctx, false);
        // The adapter's current queue parking starts from the cached setting, where "0" means
        // none.
        exAdapterOrders.queue_parking_id = pref_db.getString("queue_parking", "0");
               
        // Order list
	    exListOrders = (ExpandableListView) result.findViewById(R.id.exListOrders);
        exListOrders.setAdapter(exAdapterOrders);
        exListOrders.setEmptyView(result.findViewById( R.id.textViewOrderListEmpty ));
        exListOrders.setGroupIndicator(null); // убрать иконку групп (стрелочка)
 
        // при единственной группе нажатие не сворачивает список
        exListOrders.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Returning true consumes the click, so a lone parking group cannot be collapsed.
				if(exAdapterOrders.getGroupCount()==1) {
					return true;
				}
				return false;
			}
		});
        
        // клик по заказу --> выводит заказ на двухстраничник
        exListOrders.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The adapter decides from the tapped row whether the click is handled.
				return exAdapterOrders.showOrderAccepted(v);
			}
		});
        
        exListOrders.setOnItemLongClickListener( new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				boolean result = true;
				// The id of an expandable list item is a packed position, so its type tells an
				// order row from a parking header.
				int itemType = ExpandableListView.getPackedPositionType(id);
                if (itemType == ExpandableListView.PACKED_POSITION_TYPE_CHILD) {
                	AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                	builder.setMessage(ctx.getString(R.string.hide_order))
                	       .setCancelable(false)
                	       .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                	           public void onClick(DialogInterface dialog, int id) {
                	        	   // The order row's tag holds the order id as an Integer; hiding
                	        	   // adds it to deleted_orders and redecodes the lists.
                	        	   removeOrderFromList((Integer) view.getTag() );
                	           }
                	       })
                	       .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                	           public void onClick(DialogInterface dialog, int id) {
                	                dialog.cancel();
                	           }
                	       });
                	       AlertDialog alert = builder.create();
                	       alert.show();
                } else if (itemType == ExpandableListView.PACKED_POSITION_TYPE_GROUP) {
                	// по долгому нажатию на паркинг показываем регистрацию
                	exAdapterOrders.showRegistration(view);
                	// Returns false so the long press on a header counts as unhandled after the
                	// registration is shown.
                	result = false;
                } else {
                	result = false;
                }				
				return result;
			}
        });
        
        // list with reserved orders
	    adapterReservOrders = new AdapterReservOrder(ctx, false);
	    listReservOrders = (ListView) result.findViewById(R.id.listReservOrders);
	    listReservOrders.setAdapter(adapterReservOrders);
	    listReservOrders.setEmptyView(result.findViewById(R.id.textListEmpty));

        // регистрация получателей интентов обновления заказов, паркингов, яндекса...
        ctx.registerReceiver(broadcastReceiver, new IntentFilter( "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_exchange" ));
        ctx.registerReceiver(broadcastReceiver, new IntentFilter( "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_orders" ));
        ctx.registerReceiver(broadcastReceiver, new IntentFilter( "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_yandex" ));
        ctx.registerReceiver(broadcastReceiver, new IntentFilter( "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_parkings" ));
        ctx.registerReceiver(broadcastReceiver, new IntentFilter( "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_robots" ));
        ctx.registerReceiver(broadcastReceiver, new IntentFilter( "ru.renrarex.renrarexTaxi.ActivityOrder2Accepted.OrderRemove" ));
        ctx.registerReceiver(broadcastReceiver, new IntentFilter( ACTION_UPDATE_TOTALS ));
                
		// какие паркинги установлены из кеша на момент запуска
		try {
			// Parkings cached by the last update; bad JSON leaves the empty array.
			array_parkings_list = new JSONArray(pref_db.getString("temp_parkings", "[]" ));
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// заказы, паркинги
		UpdateOrdersView();
		UpdateParkingsView( array_parkings_list, pref_db.getString("queue_parking", "0") );
		
		// restore state
	    Bundle dataBundle = getArguments();
	    // The keys read here are the ones getRestoreData writes; a missing key keeps the default
	    // state for that part.
	    if (dataBundle != null) {
	    	int mExListPosition = 0;
	    	int mExItemPosition = 0;
	    	if (dataBundle.containsKey(KEY_EXLIST_POSITION)) mExListPosition = dataBundle.getInt(KEY_EXLIST_POSITION);
	    	if (dataBundle.containsKey(KEY_EXITEM_POSITION)) mExItemPosition = dataBundle.getInt(KEY_EXITEM_POSITION);
	    	// take orders
	    	if (dataBundle.containsKey(KEY_EXLIST_STATE)) {
	    		Parcelable mExListState = dataBundle.getParcelable(KEY_EXLIST_STATE);
	    		if (mExListState != null) {
	    			exListOrders.onRestoreInstanceState(mExListState);
	    			// Scrolls back to the saved first visible position and its pixel offset from
	    			// the top.
	    			exListOrders.setSelectionFromTop(mExListPosition, mExItemPosition);
	    		}
	    	}
	    	// take reserved orders
	    	if (dataBundle.containsKey(KEY_LIST_STATE)) {
	    		Parcelable stateListReserv = dataBundle.getParcelable(KEY_LIST_STATE);
		    	if (stateListReserv != null) listReservOrders.onRestoreInstanceState(stateListReserv);
	    	}
	    	// switching between tab0 and tab1
	    	if (dataBundle.containsKey(KEY_TAB_INDEX)) {
	    		int indexTab = dataBundle.getInt(KEY_TAB_INDEX, mTabHost.getCurrentTab());
	    		mTabHost.setCurrentTab(indexTab);
	    	}
	    }
		
		return result;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_unset_parking:			
			// "0" means the driver is not queued at any parking, so there is nothing to unset.
			if (exAdapterOrders.queue_parking_id.equals("0")) {
				Toast.makeText(ctx.getApplicationContext(), ctx.getString(R.string.parkig_not_set), Toast.LENGTH_SHORT).show(); 
				return true;
			}
			UnSetParking();
			return true;
		case R.id.menu_bricks:
			// Records in settings that the bricks view was opened, before the host swaps
			// fragments.
			pref_db.put("bricks_opened", "1");
			((ActivityParking) ctx).loadFragment(R.string.orders_bricks);
			return true;
		case R.id.menu_order_type:
			startActivity(new Intent(ctx, ActivityOrderType.class));
			return true;
		case R.id.show_hidden_order:
			try {
				// Emptying the seen-id list before the prune makes syncOrderDeleted drop every
				// hidden id, so all hidden orders show again after the redecode.
				list_last_order_id = new JSONArray();
				syncOrderDeleted();
				this.UpdateOrdersView();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return true;
		case R.id.end_shift:
			showEndShiftDialog();
			return true;
		case R.id.menu_sos:
			ActivitySendSOS.startIntent(ctx);
			return true;
		}
		return false;
	}

	private void showEndShiftDialog() {
		// The dialog is left to whatever receiver handles this action.
		ctx.sendBroadcast(new Intent("ACTION_SHOW_DIALOG_END_SHIFT"));
	}

	@Override
	public void onPause() {
		// Closes the reserve alert so it does not outlive the visible fragment.
		dismissDialogs();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();		
	}
	
	@Override 
	public void onDestroyView() {
		// Set first so that running decode and sync threads stop their loops and skip posting to
		// the UI.
		fStop = true;
		// The list scroll positions and the current tab are broadcast under the same keys
		// onCreateView reads from its arguments.
		Intent intent = new Intent(ACTION_RESTORE_ORDERS);
		intent.putExtras(getRestoreData());
		ctx.sendBroadcast(intent);
		dismissDialogs();
		ctx.unregisterReceiver(broadcastReceiver);		
		super.onDestroyView();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // Save variables...
	    outState.putString("BundleKeys.MESSAGE","message");
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
	}
	
	/**
	 * Each tab's content is a fixed, already inflated view returned by the factory; the tag is
	 * also the label shown in the indicator.
	 */
	private void setupTab(final View view, final String tag) {
		View tabview = createTabView(mTabHost.getContext(), tag);
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator(tabview).setContent(new TabHost.TabContentFactory() {
			public View createTabContent(String tag) { return view; }
        });
		mTabHost.addTab(setContent);
	}

	private static View createTabView(final Context context, final String text) {
	    // This indicator layout holds the label and also the count view that onCreateView finds by
	    // R.id.textTotal.
	    View view = LayoutInflater.from(context).inflate(R.layout.tabs_orders, null);
	    TextView tv = (TextView) view.findViewById(R.id.tabsText);
	    tv.setText(text);
	    return view;
	}
	
	// заносим паркинги во фрагмент
	// отображаем паркинги в ListView
	public void UpdateParkingsView(JSONArray arr, String parking_from_server) {
		// Kept to tell whether the queue parking changed with this update.
		String old_queue_parking_id = exAdapterOrders.queue_parking_id;	  
	    exAdapterOrders.setParking( arr, parking_from_server, number_in_queue);
	    
		
		// при необходимости рулим развернутостью паркингов
		if (pref_personal.getBoolean("gps_parking_expand", false) && !old_queue_parking_id.equals(parking_from_server)) {
			for (int i = 0; i < exAdapterOrders.getGroupCount(); i++)
				exListOrders.collapseGroup(i);
			int indexGroup = exAdapterOrders.getIndexGroupByParkingId( exAdapterOrders.queue_parking_id );
			if (indexGroup>=0) {  
        		exListOrders.expandGroup(indexGroup);  
        		exListOrders.setSelectedGroup(indexGroup);
			}
		}
		// list_parking_expand_all then opens every group, whatever the step above did.
		if (pref_personal.getBoolean("list_parking_expand_all", false)) {
			for (int i = 0; i < exAdapterOrders.getGroupCount(); i++) {
				exListOrders.expandGroup(i);  
			}
		}
		updateTotals();
	}
	
	public void UpdateOrdersView() {
		// Starts an asynchronous redecode; the expansion below acts on the groups as they stand
		// now, and updateEnd later expands a group only when there is exactly one.
		updateStart();
		if (pref_personal.getBoolean("list_parking_expand_all", false)) {
			for (int i = 0; i < exAdapterOrders.getGroupCount(); i++) {
				exListOrders.expandGroup(i);  
			}
		}
	}

	// если открыли заказ из списка
	// то можем удалить сам заказ
	// и удаляем его из текущих списков
	public void removeOrder(int order_id) {
		// заказ может быть в выполняемых и зарезервированных
		if (exAdapterOrders.removeOrder(order_id)) exAdapterOrders.notifyDataSetChanged();
		// The order may sit in either list or in both, so each adapter is checked and refreshed
		// only if it removed something.
		if (adapterReservOrders.removeResOrder(order_id)) adapterReservOrders.notifyDataSetChanged();		
		updateTotals();
	} 

	// заказы
	public void updateTotals() {
		// Counts are written only once the tab views exist, which is from onCreateView onward.
		if (this.textTotalTab0 != null) this.textTotalTab0.setText( String.valueOf(exAdapterOrders.getTotalOrders()) );
		if (this.textTotalTab1 != null) this.textTotalTab1.setText( String.valueOf(adapterReservOrders.getTotal()) );
	}
	
	// store (only) my data
	private Bundle getRestoreData() {
		// Collects the list states, the first visible row with its top offset, and the current tab
		// under the keys onCreateView reads back.
		Bundle data = new Bundle();
		// save orders
		Parcelable mExListState = exListOrders.onSaveInstanceState();
		if (mExListState != null) data.putParcelable(KEY_EXLIST_STATE, mExListState);
		int mExListPosition = exListOrders.getFirstVisiblePosition(); 
		data.putInt(KEY_EXLIST_POSITION, mExListPosition);
		View itemView = exListOrders.getChildAt(0);  
		// getTop of the first child is the pixel offset of the partly scrolled first row, or 0
		// when the list has no children; setSelectionFromTop takes the same value.
		int mExItemPosition = (itemView == null) ? 0 : itemView.getTop();  
		data.putInt(KEY_EXITEM_POSITION, mExItemPosition);  
		// save reserved orders
		Parcelable stateListReserv = listReservOrders.onSaveInstanceState();
		if (stateListReserv != null) data.putParcelable(KEY_LIST_STATE, stateListReserv);		
		// save current tab
		data.putInt(KEY_TAB_INDEX, mTabHost.getCurrentTab());
		return data;
	}
	
	private void dismissDialogs() {
		if (alertResesrv != null) alertResesrv.dismiss();
	}
	
	private void showMessage(final String text) {
		// Posting to the main looper lets background threads, such as the one in UnSetParking,
		// show a toast.
		new Handler(Looper.getMainLooper()).post(new Runnable() { 
	        @Override
			public void run() {	        	
	        	Toast.makeText(ctx.getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	        } 
	    });		
	}
	
	// снимаем стоянку на паркинге
	public void UnSetParking() {
		// The server call runs on its own thread while a progress dialog is shown; the dialog is
		// dismissed on both outcomes.
		Dialogs.showProgressDialog(ctx, ctx.getString(R.string.loading), ctx.getString(R.string.wait));
		new Thread(new Runnable() {
			@Override
			public void run() {				
				if ( renrarex.UnSetParking() ) {
					// Remembered before the reset so the old group can still be found for
					// collapsing.
					final String old_queue_parking_id = exAdapterOrders.queue_parking_id;
					// ставим в 0
					exAdapterOrders.queue_parking_id = "0";
					pref_db.put("queue_parking", "0");
					// закрываем паркинг на UI прямо сейчас, если активити не пересоздано
					final Activity activity = getActivity();
					if (pref_personal.getBoolean("gps_parking_expand", false) && activity != null) {
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								int indexGroup = exAdapterOrders.getIndexGroupByParkingId(old_queue_parking_id);
								if (indexGroup >= 0) { exListOrders.collapseGroup(indexGroup); }
							}
							});
					}
				} else {
					// On failure the queue parking stays unchanged and only a connection error
					// toast is shown.
					showMessage(ctx.getString(R.string.error_connection));
				}				
				Dialogs.dismissProgressDialog(ctx);
			}
		}).start();
	}
	
	// Заполняем последние reserv заказы и заказы, которые уже мы взяли
	public void doOrderSync() {
		// сведения через GetOrderSync
		JSONObject response = renrarex.GetOrderSync();
		JSONArray orders;
		ArrayList<Integer> masOld;      
        int count_new = 0, count_del = 0;
		if (response != null) {
			try {
				// список "последние" reserv заказов
               	orders = response.getJSONObject("d").getJSONArray("orders");
               			               	
               	// список reserved order из БД, которые потом нужно будет удалить
               	masOld = new ArrayList<Integer>();
               	// Every row of this filter starts as a deletion candidate; ids that come back from
               	// the server are struck off, and the rest are deleted after the loop. The same
               	// filter feeds the driver's reserved list at the end.
               	Cursor cursorOld = tableOrder.fetchFilter(false, true, false, null, null);
				if (cursorOld !=  null) {
					if ( cursorOld.moveToFirst() ) {
						do {
							final int order_id = cursorOld.getInt(cursorOld.getColumnIndex("id"));
							masOld.add(order_id);
						} while (cursorOld.moveToNext());
					}
					cursorOld.close();
				}
               	
				// цикл по заказам с сервера
				int i;
				for (i=0; i<orders.length(); i++) {
                   	String data_order = orders.getJSONObject(i).toString();
                   	String data_order_rate = orders.getJSONObject(i).getJSONObject("rate").toString();
                   	
					// Each server order is matched to a table row by id: a changed row is updated,
					// a missing row is created, and both paths set a new alarm.
					Order order = new Order(ctx, data_order, data_order_rate);		
					// если заказ есть в БД и изменился - обновляем его, если нет - добавляем; в обоих случаях ставим alarm
					Cursor cursor = tableOrder.fetchOrder(order.id);
					if(cursor != null ) { 
						if (cursor.getCount()==1){
							// если он "свежий", то удаляем его из masOld
							int index = masOld.indexOf(order.id);
							// The id is found with indexOf and then removed by that index.
							if(index >= 0) { masOld.remove(index); }
							// The row counts as changed when either the order JSON or the rate
							// JSON differs; the old alarm is cancelled with the stored strings
							// before they are overwritten.
							if (!(cursor.getString(cursor.getColumnIndex("obj_order")).equals(data_order) 
								 && cursor.getString(cursor.getColumnIndex("obj_rate")).equals(data_order_rate))){
								AlarmOrderReserved.cancelAlarm(ctx, cursor.getString(cursor.getColumnIndex("obj_order")), 
										cursor.getString(cursor.getColumnIndex("obj_rate")));
								final long row_id = cursor.getLong(cursor.getColumnIndex("_id"));
								tableOrder.update(row_id, order.id, order.GetFilingDate(), order.route.toString(), order.approx_cost, 
										order.approx_distance, 0 , 2, data_order, data_order_rate);
								// ставим будильник за reserved_remind минут до подачи
								long date_filing = Long.parseLong(order.date_filing);
								date_filing = date_filing * 1000;
								Calendar calendar = Calendar.getInstance();
								calendar.setTimeInMillis(date_filing);
								calendar.add(Calendar.MINUTE, this.reserved_remind*-1);
								long time = calendar.getTimeInMillis();
								AlarmOrderReserved.setAlarm(ctx, time, data_order, data_order_rate);
							}
						} else { // заказа нет в БД
							// Only creations count as new for the alert; updates of existing rows
							// do not.
							count_new++;
							// добавим в БД
							tableOrder.create(order.id, order.GetFilingDate(), order.route.toString(), order.approx_cost,                                      
									order.approx_distance, 0, 2, data_order, data_order_rate);
							// поставим будильник
							long date_filing = Long.parseLong(order.date_filing);
							date_filing = date_filing * 1000;
							Calendar calendar = Calendar.getInstance();
							calendar.setTimeInMillis(date_filing);
							calendar.add(Calendar.MINUTE, this.reserved_remind*-1);
							long time = calendar.getTimeInMillis();
							AlarmOrderReserved.setAlarm(ctx, time, data_order, data_order_rate);
						}
					}
					if (cursor != null) cursor.close();
				} // for (i=0; i<orders.length(); i++)
				
				// в masOld остались заказы, которые не пришли с новым запросом:
				// отменяем их alarm и удаляем из БД
				for (i=0; i < masOld.size(); i++) {							
					final int order_id = masOld.get(i);
					Cursor cursor = tableOrder.fetchOrder(order_id);
					if (cursor != null) { 
						if (cursor.getCount()==1) { 
							if (cursor.moveToFirst()) {
								// The alarm is cancelled only when both JSON columns exist; the
								// row is deleted and counted either way.
								if (cursor.getColumnIndex("obj_order") > -1 && cursor.getColumnIndex("obj_rate") > -1 ) {
									AlarmOrderReserved.cancelAlarm(ctx, cursor.getString(cursor.getColumnIndex("obj_order")), 
											cursor.getString(cursor.getColumnIndex("obj_rate")));
								}
							}
						}
					} 
					if (cursor != null) cursor.close();
					tableOrder.deleteOrderReserved(order_id);
					count_del++;
				}
				
				// Покажем пользователю появились новые резервные заказы или нет
				boolean need_alert = (count_new > 0) | (count_del > 0);
				if (need_alert && !((Activity) ctx).isFinishing() ) { showAlertReserv(count_new, count_del); }
				
               	} catch (JSONException e) { e.printStackTrace(); } // try
          	} // if (response != null)
		
		// собираем мои зарезервированные заказы из БД
		ArrayList<Order> myOrders = new ArrayList<Order>();
		Cursor cursor = tableOrder.fetchFilter(false, true, false, null, null);
		if (cursor != null) {
			if(cursor.moveToFirst()){
				do {
					// если пришла команда на остановку процесса - прекращаем разбор
					if (fStop) break;
					String data_order = cursor.getString(cursor.getColumnIndex("obj_order"));
					String data_order_rate = cursor.getString(cursor.getColumnIndex("obj_rate"));
					// формируем и добавляем order
					Order order = new Order(ctx,data_order,data_order_rate);
					order.status=Order.STATUS_ORDER_MYRESERV;
					// Inserting at index 0 reverses the cursor order; a stop request leaves the
					// list partly built.
					myOrders.add(0, order);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		// The adapter receives the list on this background thread; runOrderSync then posts
		// notifyDataSetChanged to the UI thread.
		adapterReservOrders.setMyOrders( myOrders );
	} // ------------------------------------------------------------------------ end --- doOrderSync() ---
	
	// запуск 
	synchronized public void runOrderSync(boolean ignoreTime) {
		// Only one sync runs at a time. With ignoreTime the gap since timeSync must be at least 6
		// s, otherwise 65 s: if the last sync finished at 100000 ms, an Update_orders broadcast at
		// 150000 ms is skipped (50000 < 65000), while a tab change at that moment starts a sync.
		if (fSync) return;
		if (ignoreTime ? (SystemClock.elapsedRealtime() - timeSync >= 6000) : (SystemClock.elapsedRealtime() - timeSync >= 65000)) {
			// timeSync is set on start and again on finish, so the gap is measured from the later
			// of the two.
			timeSync = SystemClock.elapsedRealtime();
			fSync = true;
			final Thread thread = new Thread(new Runnable() { public void run() {
				doOrderSync();
				// After a stop or a detach, the UI refresh is skipped.
				if (fStop || getActivity() == null) return;				
				getActivity().runOnUiThread(new Runnable() { 
					public void run() {
						// обновляем отображение всего:
						adapterReservOrders.notifyDataSetChanged();
						updateTotals();
					} 
				});
				fSync = false;
				timeSync = SystemClock.elapsedRealtime();		
			} });
			thread.start();
		}
	}

	private void showAlertReserv(final int count_new, final int count_del) {
		if (getActivity() != null) {
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					AlertDialog.Builder builderAlert = new AlertDialog.Builder(ctx);
					// новые поставлены
					String text = "";
					// Example: 2 new and 1 dropped give the new-bookings text with (2). and the
					// failed-booking text with (1). joined by CRLF; a zero count leaves its text
					// out.
					String text_new = new StringBuilder().append( ctx.getString(R.string.orders_booking_new) ).append(" (").append( Integer.toString(count_new) ).append(").").toString();
					String text_del = new StringBuilder().append( ctx.getString(R.string.orders_booking_fail) ).append(" (").append( Integer.toString(count_del) ).append(").").toString();
					if (count_new > 0) text = text_new;
					if (count_del > 0) {
						if (text.equals("")) {
							text = text_del;
						} else {
							text = text + "\r\n" + text_del;
						}
					}
					builderAlert.setTitle(ctx.getString(R.string.attention));
					builderAlert.setMessage(text);
					builderAlert.setPositiveButton("OK", null);
					// Kept in alertResesrv so dismissDialogs can close it; touches outside the
					// dialog do not dismiss it.
					alertResesrv = builderAlert.create();
					alertResesrv.setCanceledOnTouchOutside(false);
					alertResesrv.show();
				}
			});
		}
	}

	/**
	 * needUpdate counts redecode requests not yet finished by updateEnd, and fDecode is true while
	 * a decode thread runs. jobOrders and resOrders are filled by that thread and read by
	 * updateEnd on the UI thread.
	 */
	private int needUpdate = 0;
	private boolean fDecode = false;
	private ArrayList<Order> jobOrders = new ArrayList<Order>();
	private ArrayList<Order> resOrders = new ArrayList<Order>();
	
	// вызов до- / раскода заказов и перерисовка списков
	public void updateStart() {
		// A request that arrives while a decode runs is only counted; with the count at 3, each
		// finished pass lowers it by one and asks for another pass until it reaches 0.
		needUpdate++;
		runDecodeOrders();
	}
	
	private void runDecodeOrders() {
		if (fDecode) return;
		fDecode = true;
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The three cached arrays are merged, sorted by distance and decoded off the
					// UI thread. A JSON error or running out of memory skips the decode, yet
					// updateEnd still runs and shows whatever the lists already hold.
					JSONArray temp_orders = new JSONArray( pref_db.getString("temp_orders", "[]" ));
					JSONArray temp_exchange = new JSONArray( pref_db.getString("temp_exchange", "[]" ));
					JSONArray temp_yandex = new JSONArray( pref_db.getString("temp_yandex", "[]" ));
					JSONArray orders = renrarex.ConcatJSONArray(temp_orders, temp_exchange, temp_yandex);
					orders = sortByDistance(orders);
					doDecodeOrders( orders );
				} catch (JSONException e) {
					e.printStackTrace();
				} catch (OutOfMemoryError e){
                    Logs.e("Low memory", "Low memory");
				}
				// After a stop or a detach nothing is posted; otherwise updateEnd(true) consumes
				// one request on the UI thread.
				if (fStop || getActivity() == null) return;
				// обновляем списки
				getActivity().runOnUiThread(new Runnable() { public void run() { updateEnd(true); } });
				fDecode = false;
		}});
		thread.start();
	}
	
	private JSONArray sortByDistance(JSONArray orders) {
	      // Orders are compared by the distance from the current position to the first point of
	      // their routes2 array. An order without those coordinates uses 0,0, which calcDistance
	      // turns into 0, so it sorts ahead of located ones. Collections.sort is stable, so equal
	      // distances keep their input order, and with no known position the order is unchanged.
	      JSONArray sortedJsonArray = new JSONArray();	      
	      List<JSONObject> jsonValues = new ArrayList<JSONObject>();
	      for (int i = 0; i < orders.length(); i++) {
	          try {
	              jsonValues.add(orders.getJSONObject(i));
	          } catch (JSONException e) {
	              e.printStackTrace();
	          }
	      }
	      final double currLat = lat_current;
	      final double currLon = lon_current;
	      // Copy of the input order, used if the sort throws IllegalArgumentException.
	      List<JSONObject> dump = new ArrayList<JSONObject>(jsonValues);
	      try {
	    	  Collections.sort( jsonValues, new Comparator<JSONObject>() {
	    		  @Override
	    		  public int compare(JSONObject x, JSONObject y) {
	    			  int compare = 0;
	    			  double address_lat_X, address_lon_X;
	    			  try {
	    				  address_lat_X = x.getJSONArray("routes2").getJSONObject(0).getDouble("lat");
	    				  address_lon_X = x.getJSONArray("routes2").getJSONObject(0).getDouble("lon");	    				  
	    			  } catch (JSONException e) {
	    				  Logs.e("Error: compare", "X address without geo-coordinate");
	    				  address_lat_X = 0;
	    				  address_lon_X = 0;
	    			  }
	    			  double address_lat_Y, address_lon_Y;
	    			  try {
	    				  address_lat_Y = y.getJSONArray("routes2").getJSONObject(0).getDouble("lat");
	    				  address_lon_Y = y.getJSONArray("routes2").getJSONObject(0).getDouble("lon");
	    			  } catch (JSONException e) {
	    				  Logs.e("Error: compare", "Y address without geo-coordinate");
	    				  address_lat_Y = 0;
	    				  address_lon_Y = 0;
	    			  }
	    			  float distanceOrderX = calcDistance(currLat, currLon, address_lat_X, address_lon_X);
	    			  float distanceOrderY = calcDistance(currLat, currLon, address_lat_Y, address_lon_Y);
	    			  compare = (distanceOrderX>distanceOrderY) ? 1 : (distanceOrderX<distanceOrderY) ? -1 : 0;
	    			  return compare;
	    		  } 
	    	  });
	      } catch (IllegalArgumentException e) { jsonValues = dump; }
	      for (int i = 0; i < jsonValues.size(); i++) sortedJsonArray.put(jsonValues.get(i));
	      return sortedJsonArray;
	  }
	
	// заполним transient массивы (jobOrders, resOrders)
	private void doDecodeOrders(JSONArray orders) {
		// Both lists and the seen-id list are rebuilt from scratch on every pass; a stop request
		// ends the loop early with partial lists.
		long time = System.currentTimeMillis();
		jobOrders.clear();
		resOrders.clear();
		list_last_order_id = new JSONArray();
		
		int i;
		for (i = 0; i < orders.length(); i++) {
			if (fStop) break;
			try {
				JSONObject data_order = orders.getJSONObject(i);
				if (data_order != null) {
					JSONObject data_order_rate = null;
					if (orders.getJSONObject(i).has("rate")) {
						data_order_rate = orders.getJSONObject(i).getJSONObject("rate");
					}
					Order order = new Order (ctx, data_order, data_order_rate);
					// Orders without a status are dropped and not recorded. Every other id is
					// recorded even when hidden, so the prune below keeps a hidden order hidden
					// for as long as the server still sends it.
					if (order != null && order.status != null) {
						// Список id последних заказов для поиска путем вычитания id заказов
						// из списка массива удаленных заказов
						list_last_order_id.put(order.id);
						// Заказ не в списке удаленных?
						if (this.isOrderDeleted(order.id) == false) {
							// Visible orders with the reserve status go to the reserve tab, and
							// all others go to the job list.
							if (order.status.equals(Order.STATUS_ORDER_RESERV)) {
								resOrders.add(order);
							} else {
								jobOrders.add(order);
							}
						}
					}
				}
			} catch (JSONException e) { e.printStackTrace(); }
		}
		//В конце надо вызвать этот метод чтобы удалить
		//из базы id-шники которых больше нет в заказах
		try { this.syncOrderDeleted(); } catch (JSONException e) { e.printStackTrace(); }		
	}
	
	// обновляем списки transient-данными
	public void updateEnd(boolean fNeedDec) {
		// Hands the decoded lists and the current position to the adapters; fNeedDec false
		// refreshes without consuming a pending request.
		exAdapterOrders.setListOrders(jobOrders, lat_current, lon_current);
		adapterReservOrders.setResOrders(resOrders);
		exAdapterOrders.notifyDataSetChanged();
		adapterReservOrders.notifyDataSetChanged();
		// если только один паркинг, то разворачиваем его
		if (exAdapterOrders.getGroupCount()==1 && !exListOrders.isGroupExpanded(0)) exListOrders.expandGroup(0);
		updateTotals();
		// The count never drops below 0 and is cleared on stop; a request still pending starts
		// another pass.
		if (fNeedDec) needUpdate--;
		if (needUpdate < 0) needUpdate = 0;
		if (fStop) needUpdate = 0;
		if (needUpdate>0) runDecodeOrders();
	}
	
	// обрабатываем интенты
	private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			try {
			    	    // Extras may be missing; the resulting exception is caught below, as is
			    	    // bad parking JSON.
			    	    String action = intent.getAction();
			    	    Bundle data = intent.getExtras();        
			    	                
			    	    if ( "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_orders".equals(action) ) {
			    	    	// The position comes only with order updates and is used by the next
			    	    	// sort and by setListOrders.
			    	    	if (data.containsKey("lat")) {
			    	    		lat_current = data.getDouble("lat");
			    	    	}
			    	    	if (data.containsKey("lon")) { 
			    	    		lon_current = data.getDouble("lon");
			    	    	}
			    	    	// The server sync is throttled to once per 65 s here, while the cached
			    	    	// lists are redecoded on every broadcast.
			    	    	runOrderSync(false);
			    	    	UpdateOrdersView();
			    	    }
	
    	    	    // паркинги
			    	if ( "ru.renrarex.renrarexTaxi.ServiceUpdates.Update_parkings".equals(action) ) {
						// number_in_queue is stored before UpdateParkingsView, so setParking
						// receives the new value.
						array_parkings_list = new JSONArray( data.getString("parking_list") );
			    		parking_from_server = data.getString("parking_from_server");
			    		number_in_queue = data.getString("number_in_queue");
			    		UpdateParkingsView( array_parkings_list, parking_from_server );
			    	}
		
			    	// пора убрать заказ из текущих списков
			    	if ( "ru.renrarex.renrarexTaxi.ActivityOrder2Accepted.OrderRemove".equals(action) ) {
						// order_id defaults to 0 when absent; removeOrder then removes only what
						// the adapters match.
						final int order_id = data.getInt("order_id", 0);
						removeOrder(order_id);
    	    	    }
    	    	    if (ACTION_UPDATE_TOTALS.equals(action)) {
    	    	    	updateTotals();
    	    	    }
				} catch (Exception e) {
					e.printStackTrace();
				}
	    
			}};
		
	private TabHost.OnTabChangeListener TabChanged = new TabHost.OnTabChangeListener () {
		@Override
		public void onTabChanged(String tabId) {
			// Switching tabs asks for a server sync with the shorter 6 s throttle.
			runOrderSync(true);
		}
	};

	/**
	 * Set in onDestroyView; the decode and sync threads check it to stop their loops and skip UI
	 * updates.
	 */
	public boolean fStop = false;
	
	private synchronized void removeOrderFromList(int order_id) {
		// Appends with no duplicate check and saves under the same key onCreateView reads, then
		// redecodes so the order disappears from the list.
		deleted_orders.put(order_id);
		pref_db.put("deleted_orders_" + code_taxi + "_" + id_driver, deleted_orders.toString());
		this.UpdateOrdersView();
	}
	
	private synchronized boolean isOrderDeleted(int order_id) throws JSONException {
		boolean found = false;
		// Linear scan over the hidden ids.
		for (int x = 0; x < deleted_orders.length(); x++) {
			if (order_id == deleted_orders.getInt(x)) {
				found = true;
				break;
			}
		}
		return found;
	}
	
	private synchronized void syncOrderDeleted() throws JSONException {
		// Keeps only the hidden ids present in the latest decode and saves the result, so ids of
		// orders the server no longer sends are forgotten; for example, hidden [5, 9] with seen
		// [9, 12] becomes [9].
		JSONArray new_deleted = new JSONArray();
		for (int x = 0; x < deleted_orders.length(); x++) {
			for (int y = 0; y < list_last_order_id.length(); y++) {
				if (deleted_orders.getInt(x) == list_last_order_id.getInt(y)) {
					new_deleted.put(list_last_order_id.getInt(y));
				}
			}
		}
		String deletedOrdersString = new_deleted.toString();
		deleted_orders = new_deleted;
		pref_db.put("deleted_orders_" + code_taxi + "_" + id_driver, deletedOrdersString);
	}
	
	public float calcDistance(double current_lat, double current_lon, double address_lat, double address_lon) {
		// Returns 0 when any coordinate is exactly 0; otherwise returns the haversine great-circle
		// distance on a 6371 km sphere, rounded to at most two decimals.
		float dist = 0;
		if (current_lat != 0 && current_lon != 0 && address_lat != 0 && address_lon != 0) {
			Location locationA = new Location("point A");		 
			Location locationB = new Location("point B");
			 
			try {
				locationA.setLatitude(current_lat);
				locationA.setLongitude(current_lon);
				locationB.setLatitude(address_lat);
				locationB.setLongitude(address_lon);
			} catch (NumberFormatException e) {
				Logs.e("Error: Distance To Filling", "address without geo-coordinate");
				return dist;
			}
			 
			// The locale formatter may use a comma as the decimal separator, so commas become dots
			// and every character other than digits and dots is stripped before parsing; two
			// points one degree of latitude apart on the same meridian give about 111.19 km,
			// returned as 111.19.
			NumberFormat formatter_distance = NumberFormat.getInstance();
			formatter_distance.setMaximumFractionDigits(2);		 		
			int R = 6371; // радиус Земли в км
	 		double lat1 = locationA.getLatitude() * (Math.PI / 180);
	 		double lon1 = locationA.getLongitude() * (Math.PI / 180);
	 		double lat2 = locationB.getLatitude() * (Math.PI / 180);
	 		double lon2 = locationB.getLongitude() * (Math.PI / 180);
	 		double dLat = lat2 - lat1;
	 		double dLon = lon2 - lon1;
	 		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
	 		        Math.cos(lat1) * Math.cos(lat2) *
	 		        Math.sin(dLon / 2) * Math.sin(dLon / 2);
	 		double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	 		double d = R * c; // расстояние в километрах
	 		String distance = formatter_distance.format(d).trim().replaceAll(",", ".").replaceAll("[^0-9.]", "");
	 		dist = Float.parseFloat(distance);
		}
 		return dist;
	}
	
	// сбрасываем mChildFragmentManager через рефлексию после отсоединения фрагмента
	@Override
	public void onDetach() {
	    super.onDetach();
	    try {
	        // Clears the support Fragment's private mChildFragmentManager field by reflection; if
	        // the field is missing or cannot be set, the failure is rethrown as a
	        // RuntimeException.
	        Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
	        childFragmentManager.setAccessible(true);
	        childFragmentManager.set(this, null);
	    } catch (NoSuchFieldException e) {
	        throw new RuntimeException(e);
	    } catch (IllegalAccessException e) {
	         throw new RuntimeException(e);
	    }
	}

    private void yaTransition(Bundle savedInstanceState ) {
        // Reports one analytics event with fixed strings, only on a fresh creation and not when
        // state is being restored.
        if ( savedInstanceState == null ) {
            try {
                YandexMetrica.reportEvent("\u041f\u0415\u0420\u0415\u0425\u041e\u0414", new JSONObject().put("\u0417\u0410\u041a\u0410\u0417\u042b", "").toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
