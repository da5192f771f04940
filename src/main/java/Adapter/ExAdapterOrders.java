/*
 * Backs an expandable list of taxi orders grouped by parking lot, plus a group for orders with no
 * lot and an optional reserved-orders group. Lot counts come in through setParking and orders with
 * the device position through setListOrders; both rebuild the groups in setData, which
 * getGroupView and getChildView then render. Each view's tag links a tap back to data: a child
 * carries its order id for showOrderAccepted, and a group carries its ObjectGroup for
 * showRegistration. Joining or leaving a lot queue runs ApiRenrarex on a worker thread, which sets
 * the shared queue_parking_id and then posts UI updates through handler.
 */
package Adapter;

import Db.DbAdapterSetting;

import Models.Order;
import Models.Parking;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ActivityOrder2Accepted;
import com.renrarex.renrarexTaxi.ActivityOrder2AcceptedYandex;
import com.renrarex.renrarexTaxi.ActivityParkingListOrder;
import com.renrarex.renrarexTaxi.ActivityParkingListQueue;
import com.renrarex.renrarexTaxi.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExAdapterOrders extends BaseExpandableListAdapter{
	private Context ctx;
	private boolean flag_run_order;
	/**
	 * Rebuilt as a new list by setData; index 0 is the reserved group when reserved orders are
	 * included, otherwise the no-lot group, and the lot groups follow.
	 */
	private List<ObjectGroup> listDataGroup;
	/**
	 * Keyed by ObjectGroup, which does not override equals or hashCode, so a lookup only hits with
	 * the exact instance held in listDataGroup.
	 */
	private HashMap<ObjectGroup, List<Order>> listDataChild;
	private DbAdapterSetting pref_db;
	private Parking parkings;
	private JSONArray parking_items;
	/**
	 * Stays null until setParking or clearParking runs, and showRegistration opens no menu while
	 * it is null; set to "" when the queue is cleared and "0" after leaving a lot.
	 */
	public String queue_parking_id;
	public String number_in_queue = "0";
	private int total_parking_orders = 0;
	private int total_unparking_orders = 0;
	private int total_reserv_orders = 0;
	private int total_drivers = 0;
	private double lat_current = 0;
	private double lon_current = 0;
	public AlertDialog ap;
	/**
	 * Created with the looper of the thread that builds the adapter, so worker threads can post
	 * view updates back to it.
	 */
	public Handler handler = new Handler();

	private ApiRenrarex renrarex;
	public Vibrator vibrator;
	private boolean isThemeDark = false;
	/**
	 * The adapter's own copy of the orders, used to build groups and to find an order by id.
	 */
	private ArrayList<Order> listOrders = new ArrayList<Order>();
	
	public ExAdapterOrders(Context ctx, boolean flag_run_order) {
		listDataGroup = new ArrayList<ObjectGroup>();
		listDataChild = new HashMap<ObjectGroup, List<Order>>();
		this.ctx = ctx;
		this.parking_items = new JSONArray();
		pref_db = DbAdapterSetting.getInstance(ctx);
		// The stored lot list is read once here, so later changes to "parking_array" are not seen
		// by this instance.
		parkings = new Parking(pref_db.getString("parking_array", "[]"));
		this.renrarex = new ApiRenrarex();
		renrarex.init(ctx);
		vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		this.flag_run_order = flag_run_order;
		this.ctx.obtainStyledAttributes(R.styleable.parkingGroup).recycle();
		isThemeDark = AdapterProfileOptions.isThemeDark(ctx);
	}
	/**
	 * Rebuilds and refreshes the list only when the lot data, the queued lot id or the queue
	 * position differs from what is held.
	 */
	public void setParking(JSONArray parking_items, String queue_parking_id_new, String number_in_queue_new) {
		// установка массива стоянок
		if(number_in_queue_new == null)
			number_in_queue_new = "0";
		// The arrays are compared through their JSON text, so identical content in a new array
		// object does not cause a rebuild.
		boolean flag_rebuild = !this.parking_items.toString().equals(parking_items.toString());
		// TextUtils.equals treats two nulls as equal and null against "" as different.
		flag_rebuild = flag_rebuild | !TextUtils.equals(this.queue_parking_id, queue_parking_id_new);
		flag_rebuild = flag_rebuild | !this.number_in_queue.equals(number_in_queue_new);
		if(flag_rebuild){
			this.parking_items = parking_items;
			queue_parking_id = queue_parking_id_new;
			number_in_queue = number_in_queue_new;
			setData(false);
			notifyDataSetChanged();
		}
	}
	/**
	 * Resetting these fields makes the next setParking call see a change and rebuild, even if the
	 * server sends the same queue values as before.
	 */
	public void clearParking(){
		queue_parking_id = "";
		number_in_queue = "0";
	}
	/**
	 * Reserved orders are not included in this total.
	 */
	public int getTotalOrders(){
		return total_parking_orders + total_unparking_orders;
	}
	/**
	 * Copies the orders and rebuilds the groups but does not call notifyDataSetChanged, so the
	 * caller has to refresh the list.
	 */
	public void setListOrders(ArrayList<Order> jobOrders, double lat, double lon){
		// установка широты и долготы устройства
		this.lat_current = lat;
		this.lon_current = lon;
		listOrders.clear();
		listOrders.addAll(jobOrders);
		setData(false);
	}
	/**
	 * Builds the group list from scratch and sorts each order into a group; the index-based
	 * removal at the end relies on the fixed order in which the first groups are added.
	 */
	private void setData(boolean flag_reservs){
		listDataGroup = new ArrayList<ObjectGroup>();
		listDataChild = new HashMap<ObjectGroup, List<Order>>();
		// сброс данных по количеству
		total_parking_orders = 0;
		total_unparking_orders = 0;
		total_reserv_orders = 0;
		total_drivers = 0;
		// reserv group
		ObjectGroup reserv_group = new ObjectGroup("0", ctx.getString(R.string.orders_group_reserv),  0, 0, 0);
		// Without reserved orders the group object is still made, but it is never added or given a
		// child list.
		if(flag_reservs)
			listDataGroup.add(reserv_group);
		List<Order> reserv_list = new ArrayList<Order>();
		// non parking lot
		ObjectGroup unparking_group = new ObjectGroup("-1", ctx.getString(R.string.orders_group_unparking),  0, 0, 0);
		listDataGroup.add(unparking_group);
		List<Order> unparking_list = new ArrayList<Order>();
		// parking lot
		String[] parkings_name = parkings.toArrayName();
		if(parkings_name != null){
			// Index i is used both in parking_items and in the stored lot list, so the two arrays
			// must list the lots in the same order.
			for (int i = 0; i < parking_items.length(); i++) {
				try {
					Long id_integer = parkings.GetIdByIndex(i);
					if(id_integer != null){
						String id = id_integer.toString();
						String name = parkings_name[i];
						if(name == null)
							name = ctx.getString(R.string.no_name);
						// "d" holds the driver count and "o" the order count; only JSONException
						// is caught, so a non-numeric value throws NumberFormatException out of
						// this method.
						int count_drivers = Integer.valueOf(parking_items.getJSONObject(i).getString("d"));
						int count_parking_orders = Integer.valueOf(parking_items.getJSONObject(i).getString("o"));
						total_drivers += count_drivers;
						total_parking_orders += count_parking_orders;
						listDataGroup.add(new ObjectGroup(id, name, 0, count_parking_orders, count_drivers));
						List<Order> empty = new ArrayList<Order>();
						// Every lot gets an empty child list, so orders placed later can be
						// appended to it directly.
						listDataChild.put(listDataGroup.get(listDataGroup.size()-1), empty); // Header, Child данные
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// Orders
		for (int i =0; i < listOrders.size(); i++) {
			Order order = listOrders.get(i);
			
			if(order.status.equals(Order.STATUS_ORDER_RESERV)){
				reserv_list.add(order);
				total_reserv_orders++; 
			}
			else
			{
				// Example: parking_start of null, "null", "0" or "-2" sends the order to the
				// no-lot group, and "12" goes on to look for the lot group with id "12".
				// Integer.valueOf throws on any other non-numeric text.
				if(order.parking_start == null || order.parking_start.equals("null") || Integer.valueOf(order.parking_start) <= 0){
					// заказ без стоянки или со стоянкой 0 добавляем в группу unparking
					unparking_list.add(order);
					total_unparking_orders++;
				}
				else
				{
					boolean find_group = false;
					// Only lot groups can match here, because the no-lot and reserved ids are not
					// positive. An order whose lot is not in the list, such as "15" when only "12"
					// is known, ends up in the no-lot group.
					for(int p = 0; p < listDataGroup.size(); p ++){
						ObjectGroup group = listDataGroup.get(p);
						if(order.parking_start.equals(group.id)){
							// если паркинг найден добавлем  в существующую группу нужную
							List<Order> child = listDataChild.get(listDataGroup.get(p));
							child.add(order);
							total_unparking_orders++;
							find_group = true;
							break;
						}
					}
					if(!find_group){
						// если паркинг не найди в группе добавлем заказ в группу unparking
						unparking_list.add(order);
						total_unparking_orders++;
					}
				}
						
			}
		}
		// With reserved orders the no-lot group is at index 1. An empty no-lot group is removed,
		// which moves every lot group up by one.
		if(flag_reservs)
		{
			// если есть предварительные то добавим в список
			listDataChild.put(listDataGroup.get(0), reserv_list);
			
			if(unparking_list.size() > 0){
				listDataChild.put(listDataGroup.get(1), unparking_list);
			}
			else
			{
				// заказов без стоянки нет, удалим группу unparking
				listDataGroup.remove(1);
			}
		}
		else
		{
			if(unparking_list.size() > 0)
				listDataChild.put(listDataGroup.get(0), unparking_list);
			else
			{
				// The reserved group was never added, so index 0 is the no-lot group; removing it
				// leaves only lot groups.
				listDataGroup.remove(0);
			}
		}
		
	}
	/**
	 * One list header: id is the lot id as text, or "0" for reserved and "-1" for no lot.
	 * count_parking_orders is the server's "o" count, not the number of children.
	 */
	private class ObjectGroup{
		public String id;
		public String name;
		public int count_drivers= 0;
		public int count_parking_orders = 0;
		public int type = 0;
		public ObjectGroup(String id, String name, int type, int count_orders, int count_drivers) {
			super();
			this.id = id;
			this.name = name;
			this.type = type;
			this.count_parking_orders = count_orders;
			this.count_drivers = count_drivers;
		}
	}
	@Override
	public Object getChild(int groupPosition, int childPosition) {
		Object obj_group = getGroup(groupPosition);
		Order object_return = null;
		if(obj_group != null){
			List<Order> list = this.listDataChild.get(obj_group);
			if(list != null)
				if(childPosition < list.size())
					object_return = list.get(childPosition);
		}
		return object_return;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}
	/**
	 * A colour value of 0 is replaced by a random opaque colour. Both gradient stops get the same
	 * colour, so the result is a solid-filled oval.
	 */
	public static void setGradientColors(View view, int colors) {
		Random rnd = new Random();
		if(colors == 0)
			colors = Color.argb(255, rnd.nextInt(256), rnd.nextInt(256), rnd.nextInt(256));
		android.graphics.drawable.GradientDrawable gd = new android.graphics.drawable
		.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation
		.BOTTOM_TOP,new int [] {colors,colors});
		gd.setShape(android.graphics.drawable.GradientDrawable.OVAL);
		view.setBackgroundDrawable(gd);
	}
	@SuppressWarnings("deprecation")
	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		// Views are reused when convertView is not null, so each branch below sets the visibility
		// of every optional field it covers, both ways.
		final Order order = (Order) getChild(groupPosition, childPosition);
		if (convertView == null) {
	        LayoutInflater infalInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = infalInflater.inflate(R.layout.item_orders_child, null);
	    }
		ImageView imageType              = (ImageView) convertView.findViewById(R.id.imageType);
		TextView textAddress             = (TextView)  convertView.findViewById(R.id.textAddress);
		TextView textCost                = (TextView)  convertView.findViewById(R.id.textCost);
		TextView textAppDistance    	  = (TextView)  convertView.findViewById(R.id.textAppDistance);
		TextView textTime                = (TextView)  convertView.findViewById(R.id.textAppTime);
		TextView textSeller              = (TextView)  convertView.findViewById(R.id.textSeller);
		ImageView ivPayType              = (ImageView) convertView.findViewById(R.id.ivPayType);
		FrameLayout llTypeTariffLayout          = (FrameLayout) convertView.findViewById(R.id.llTypeLayout);
		LinearLayout linear_layout_app_data = (LinearLayout)convertView.findViewById(R.id.LinearLayoutAppDataOrder);
		TextView tvNameType              = (TextView)  convertView.findViewById(R.id.tvNameType);
		TextView tvDateBadge 			= (TextView) convertView.findViewById(R.id.textViewDateOrder);
		String text_seller = "";
    	if(order != null){
    		 imageType.setImageResource(order.getIcon());
    		if (order.rate.shortFirstLetter.equals("")){
    			llTypeTariffLayout.setVisibility(View.GONE);
			}else{
				// Color.parseColor throws on text it cannot parse. A colour that parses to 0, i.e.
				// fully transparent black, gets a random colour from setGradientColors.
				int drawable = Color.parseColor(order.rate.color);
				setGradientColors(llTypeTariffLayout, drawable);
				tvNameType.setText(order.rate.shortFirstLetter);
				llTypeTariffLayout.setVisibility(View.VISIBLE);
			}
    		String route = order.route.toString();
    		textAddress.setText(route);
    		String cost = order.toStringRate();
    		textCost.setText(cost);
    		// date_filing holds epoch seconds as text; "0" means no filing time.
    		if(!order.date_filing.equals("0")){
    			// Example: a filing time 125 minutes ahead gives delta_minute 125, hour 2 and
    			// minute 5, shown as "2 hour 05 minute"; 1500 minutes gives hour 25, shown as "1
    			// day 01 hour".
    			long delta_minute = (Long.valueOf(order.date_filing) - (System.currentTimeMillis()/1000))/60;
    			int hour = (int)delta_minute/60;
    		    int minute = Math.abs((int)delta_minute%60);
    		    String t = "";
    			// The countdown shows only when filing is more than 4 minutes away; nearer or past
    			// times hide it.
    			if(delta_minute > 4){
		    		if(hour == 0)
		    			t = String.format("%d " + ctx.getString(R.string.minute),minute);
		    		else if(hour < 24)
		    			t = String.format("%d " + ctx.getString(R.string.hour) + " %02d " + ctx.getString(R.string.minute),hour,minute);
		    		else
		    			t = String.format("%d " + ctx.getString(R.string.day) +" %02d " + ctx.getString(R.string.hour),hour/24,Math.abs(hour%24));
		    		textTime.setVisibility(View.VISIBLE);
		    		textTime.setText(t);
    			}
    			else
    				textTime.setVisibility(View.GONE);
	    		// The text after the last space of the filing date is bolded within the full date.
	    		String dateHhMm = order.GetFilingDate().substring(order.GetFilingDate().lastIndexOf(' ') + 1);
		    	tvDateBadge.setText(order.GetFilingDate());
		    	setBoldSubString(tvDateBadge, order.GetFilingDate(), dateHhMm);
	    		tvDateBadge.setVisibility(View.VISIBLE);
    		}
    		else
    		{
    			textTime.setVisibility(View.GONE);
    			tvDateBadge.setVisibility(View.GONE);
    		}
    		// дистанция от устройства
    		if((lat_current != 0) && (lon_current != 0)){
    			int result_distance = (int) order.getDistanceToFilling(lat_current, lon_current);
    			textAppDistance.setText("~ " + result_distance + " " + ctx.getString(R.string.km));
    			textAppDistance.setVisibility(View.VISIBLE);
    			// The distance is truncated to whole km, so a value of 3.9 km shows as 3 and gets
    			// the highlight background.
    			if(result_distance < 4)
    				linear_layout_app_data.setBackgroundResource(R.drawable.backgroung_app_data_order);
    			else
    				linear_layout_app_data.setBackgroundResource(0);
    		}
    		else
    		{
    			textAppDistance.setVisibility(View.GONE); // если нет координат не показываем расстояние
    			linear_layout_app_data.setBackgroundResource(0);
    		}
    		// The seller line appears only for exchange orders that have a seller name, with the
    		// phone appended in brackets when one is given.
    		if (!order.seller.equals("") && order.status.equals(Order.STATUS_ORDER_EXCHANGE))
    		{
				text_seller = order.seller;
				if(!order.seller_tel.equals("")){
					text_seller = text_seller + " ("+order.seller_tel+")";
				}
	    		textSeller.setText(text_seller);
	    		textSeller.setVisibility(View.VISIBLE);
			} else {
				textSeller.setVisibility(View.GONE);
			}
    		String pay_type = order.toStringPayType();
    		if(!pay_type.equals("")){
	    		int order_pay_type = order.pay_type;
	    		// для типов оплаты 1, 3 и 2 показываем значок безналичной оплаты
	    		if(order_pay_type == 1
						|| order_pay_type == 3
						|| order_pay_type == 2){
					ivPayType.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.ic_order_beznal));
					ivPayType.setVisibility(View.VISIBLE);
				} else {
					ivPayType.setVisibility(View.GONE);
				}
    		}
    		else
    			ivPayType.setVisibility(View.GONE);
    		
    		// showOrderAccepted reads this tag to find the order again.
    		convertView.setTag(order.id);
    	}
    	else
	    {
	    	convertView.setTag(0);
	    }
		return convertView;
	}

	/**
	 * subtext must occur in fulltext; only its first occurrence is bolded. If it is absent,
	 * indexOf gives -1 and setSpan rejects the negative start.
	 */
	public static void setBoldSubString(TextView view, String fulltext, String subtext) {
		view.setText(fulltext, TextView.BufferType.SPANNABLE);
		Spannable str = (Spannable) view.getText();
		int i = fulltext.indexOf(subtext);
		str.setSpan(new StyleSpan(Typeface.BOLD), i, i + subtext.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
	@Override
	public int getChildrenCount(int groupPosition) {
		Object obj_group = getGroup(groupPosition);
		int count_items = 0;
		if(obj_group != null){
			List<Order> list = this.listDataChild.get(obj_group);
			if(list != null)
				count_items = list.size();
		}
		return count_items;
	}

	@Override
	public Object getGroup(int groupPosition) {
		Object object_return = null;
		if (groupPosition < listDataGroup.size()){
			object_return = this.listDataGroup.get(groupPosition);
		}
		return object_return;
	}

	@Override
	public int getGroupCount() {
		return this.listDataGroup.size();
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}
	/**
	 * Reads the theme's colorBackground, falling back to 0xFF00FF when the attribute is not set.
	 */
	public int getBackgroundColor(Context context) {
	    TypedArray a = context.obtainStyledAttributes(new int[]{
	            android.R.attr.colorBackground,
	            android.R.attr.textColorPrimary
	    });
	    int color = a.getColor(0, 0xFF00FF);
	    a.recycle();
	    return color;
	}
	@SuppressWarnings("deprecation")
	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// The view tag is set to the group itself, which showRegistration casts back from the
		// clicked view.
		ObjectGroup group = (ObjectGroup) getGroup(groupPosition);
		if (convertView == null) {
	        LayoutInflater infalInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = infalInflater.inflate(R.layout.item_orders_group, null);
	    }
		TextView textName = 					(TextView) convertView.findViewById(R.id.textName);
		TextView textCountDrivers = 			(TextView) convertView.findViewById(R.id.textCountDrivers);
		TextView textCountParkingOrders = 		(TextView) convertView.findViewById(R.id.textCountParkingOrders);
		TextView textCountUnParkingOrders = 	(TextView) convertView.findViewById(R.id.textCountUnParkingOrders);
		
		textName.setText(group.name);
		textCountDrivers.setText(String.valueOf(group.count_drivers));
		textCountParkingOrders.setText(String.valueOf(group.count_parking_orders));
		// The third counter is the number of orders actually listed under this group, while the
		// second shows the server's "o" count.
		textCountUnParkingOrders.setText(String.valueOf(this.getChildrenCount(groupPosition)));
		convertView.setTag(group);
		textCountParkingOrders.setTypeface(null,Typeface.NORMAL);
		textName.setTypeface(null,Typeface.NORMAL);
		
		// Only lot groups (positive id) get lot styling; the reserved "0" and no-lot "-1" groups
		// take the else branch. Every group is built with type 0 here.
		if(group.type == 0 && Integer.valueOf(group.id) > 0){
			// название не NO_PARKING или reserv
			if((group.count_parking_orders > 0) | (this.getChildrenCount(groupPosition)> 0)) {

				if (isThemeDark) {
					convertView.setBackgroundResource(R.drawable.item_parking_background_order);
				} else {
					GradientDrawable gd = new GradientDrawable();
					gd.setColor(0xFF626262); // Changes this drawbale to use a single color instead of a gradient

					StateListDrawable states = new StateListDrawable();
					GradientDrawable drawable_pressed = new GradientDrawable();
					drawable_pressed.setColor(0xFFFF8080);

					states.addState(new int[] {android.R.attr.state_pressed}, drawable_pressed);
					states.addState(new int[] {android.R.attr.state_focused}, drawable_pressed);
					states.addState(new int[] { }, gd);
					convertView.setBackgroundDrawable(states);
				}
			}
			else
			{
				if (isThemeDark) {
					convertView.setBackgroundResource(R.drawable.item_parking_background);
				} else {
					GradientDrawable gd = new GradientDrawable();
					gd.setColor(0xFF939393);

					StateListDrawable states = new StateListDrawable();
					GradientDrawable drawable_pressed = new GradientDrawable();
					drawable_pressed.setColor(0xFFFF8080);

					states.addState(new int[] {android.R.attr.state_pressed}, drawable_pressed);
					states.addState(new int[] {android.R.attr.state_focused}, drawable_pressed);
					states.addState(new int[] { }, gd);
					convertView.setBackgroundDrawable(states);
				}
			}
			// Runs after the background above is set, so the lot the driver is queued on gets the
			// highlighted colour in its place, and its name is shown in bold.
			if(queue_parking_id != null)
				if(String.valueOf(group.id).equals(queue_parking_id)){
					if (isThemeDark) {
						convertView.setBackgroundResource(R.drawable.item_parking_check_background);
					} else {
						GradientDrawable gd = new GradientDrawable();
						gd.setColor(0xFFF4A460); // Changes this drawbale to use a single color instead of a gradient

						StateListDrawable states = new StateListDrawable();
						GradientDrawable drawable_pressed = new GradientDrawable();
						drawable_pressed.setColor(0xFFFF8080);

						states.addState(new int[] {android.R.attr.state_pressed}, drawable_pressed);
						states.addState(new int[] {android.R.attr.state_focused}, drawable_pressed);
						states.addState(new int[] { }, gd);
						convertView.setBackgroundDrawable(states);
					}
					textName.setTypeface(null,Typeface.BOLD);
					// Example: position "2" on a lot with 5 drivers shows "2/5". A position that
					// fails to parse becomes 0, which passes the check and shows the raw text. A
					// position above the driver count leaves the plain count.
					if(group.count_drivers > 1){
						if( (!number_in_queue.equals("")) & (!number_in_queue.equals("0"))){
							int num = 0;
							try{
								num = Integer.valueOf(number_in_queue);
							}catch(NumberFormatException nfe){
								nfe.printStackTrace();
							}
							if(num <= group.count_drivers)
								textCountDrivers.setText( number_in_queue + "/" + String.valueOf(group.count_drivers)  );
						}
					}
				}
		}
		else
		{
			if (isThemeDark) {
				convertView.setBackgroundResource(R.drawable.item_parking_background_order);
			} else {
				GradientDrawable gd = new GradientDrawable();
				gd.setColor(0xFF626262); // Changes this drawbale to use a single color instead of a gradient

				StateListDrawable states = new StateListDrawable();
				GradientDrawable drawable_pressed = new GradientDrawable();
				drawable_pressed.setColor(0xFFFF8080);

				states.addState(new int[] {android.R.attr.state_pressed}, drawable_pressed);
				states.addState(new int[] {android.R.attr.state_focused}, drawable_pressed);
				states.addState(new int[] { }, gd);
				convertView.setBackgroundDrawable(states);
			}
		}
		// Bold type marks non-zero counts; the NORMAL resets above undo bold left on a reused
		// view.
		if(group.count_parking_orders > 0){
			textCountParkingOrders.setTypeface(null,Typeface.BOLD);
		}
		if(getChildrenCount(groupPosition)> 0){
			textCountUnParkingOrders.setTypeface(null,Typeface.BOLD);
		}
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
	/**
	 * Always returns true, whether or not the order is found.
	 */
	public boolean showOrderAccepted(View v) {
		String id_order = v.getTag().toString();
		JSONObject obj = getOrderFromArray(id_order);
		if(obj != null)
			openOrder(obj);
		return true;
	}
	/**
	 * Returns null when the id is null, no order matches, or the stored JSON of the matching order
	 * fails to parse.
	 */
	public JSONObject getOrderFromArray(String id_order){
		JSONObject object = null;
		if(id_order != null){
		    for (int i = 0; i < listOrders.size(); i++) {
		    	Order order = listOrders.get(i);
		    	String id = String.valueOf(order.id);
		        if(id_order.equals(id))
					try {
						object = new JSONObject(order.json_string_order);
						break;
					} catch (JSONException e) {
						e.printStackTrace();
					}
		    } 		
		}
		return object;
	}
	/**
	 * A missing "status" key throws JSONException, which is caught and logged, so no screen opens.
	 */
	public void openOrder(JSONObject data) {
		JSONObject RateObj = null;
		JSONObject order_obj = data;
		try {

			if(data.has("rate"))
				RateObj = data.getJSONObject("rate");

			// Yandex requests open their own screen even when "rate" is absent; other orders open
			// only if a "rate" object is present.
			if(order_obj.get("status").equals(Order.STATUS_REQUEST_YANDEX)){
				ActivityOrder2AcceptedYandex.startIntent(ctx, order_obj, RateObj);
			}else{
				if(order_obj != null && RateObj != null){
					ActivityOrder2Accepted.startIntent(ctx, order_obj.toString(), RateObj.toString(), flag_run_order);
				}
			}
		} catch (JSONException e) {

			e.printStackTrace();
		}
	}
	public void showRegistration(View v) {

		// если нажали на этот же паркинг значит хотят отменить сделали сделаем это на уровне группы
		ObjectGroup group = (ObjectGroup) v.getTag();
		final String id = group.id;
		// The no-lot group and a null queue id both return without showing a menu.
		if(id.equals("-1") || queue_parking_id == null || id == null)
			return;
		else{
			String[] menu_items;
			boolean flag_haved = false;
			if(queue_parking_id != null)
				if( (queue_parking_id != null) && (id != null) ){
					// проверяем нет ли в списке паркинга нажатого
					if(id.equals(queue_parking_id)){
						flag_haved = true;
					}
				}
			// Menu item 0 leaves the queue when the tapped lot is the one queued on and joins it
			// otherwise; item 1 shows that lot's driver queue.
			if(flag_haved){
				menu_items = ctx.getResources().getStringArray(R.array.list_action_unregistration);
			}
			else
			{
				menu_items = ctx.getResources().getStringArray(R.array.list_action_onregistration);
			}
			vibrator.vibrate(100);
			AlertDialog.Builder builderAlertParking = new AlertDialog.Builder( ctx);
			builderAlertParking.setTitle(ctx.getString(R.string.actions));
		    builderAlertParking.setItems(menu_items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int item) {
					switch (item) {
							case 0:// если та же стоянка то снимаем иначе становимся
								// The queue id is checked again at click time, since it may have
								// changed after the menu was built.
								if( (queue_parking_id != null) && id.equals(queue_parking_id) ){
									UnSetParking();
								}
								else
									SetOnParking(id);
								break;
							case 1:
								ShowQueueOnParking(id);
								break;
			        }
			}
		    });
			ap = builderAlertParking.create();
			ap.show();
			}
	}
    public void ShowQueueOnParking(String parking){
    	// показать водителей в очереди для заданной стоянки 
    	String driver = pref_db.getString("id_driver", "0");
        Intent intent = new Intent();
        intent.putExtra("parking", parking);
        intent.putExtra("driver", driver);
        intent.setClass(ctx, ActivityParkingListQueue.class);
        ctx.startActivity(intent);
	}
    public void ShowOrderOnParking(String parking){
    	// показать очередь заказов для заданной стоянки 
        Intent intent = new Intent();
        intent.putExtra("parking", parking);
        intent.setClass(ctx, ActivityParkingListOrder.class);
        ctx.startActivity(intent);
	}

	/**
	 * Busy mode ("buzymode" equal to "1") blocks joining and only shows a toast. Otherwise the
	 * server call runs on a new thread while a progress dialog is shown.
	 */
	public void SetOnParking(final String parking){
		// встать на стоянку
		String buzymode = pref_db.getString("buzymode", "0");
		
		if(buzymode.equals("1"))
		{
			handler.post(new Runnable(){
                @Override
                public void run() {
                	Toast.makeText(ctx, ctx.getString(R.string.error_busy_mode), Toast.LENGTH_LONG).show();
                }
            });
		}
		else
		{
			Dialogs.showProgressDialog(ctx, ctx.getString(R.string.setting_parking), ctx.getString(R.string.wait));
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if(renrarex.SetParking(parking))
					{
						// The queue id is updated on the worker thread, and only the list refresh
						// is posted to the handler.
						queue_parking_id = parking;
						pref_db.put("queue_parking", parking);
						handler.post(new Runnable(){
	                        @Override
	                        public void run() {
	                			notifyDataSetChanged();
	                        }
	                    });
					}
					else
					{
						handler.post(new Runnable(){
	                        @Override
	                        public void run() {
	                        	Toast.makeText(ctx, ctx.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
	                        }
	                    });
		
					}
					// Dismissed after both success and failure.
					Dialogs.dismissProgressDialog(ctx);
				}
			});
			thread.start();
		}
	}
	/**
	 * Follows the same busy-mode and threading rules as SetOnParking. On success the queued lot
	 * becomes "0", an id that no lot group has.
	 */
	public void UnSetParking(){
		// освободить стоянку
		String buzymode = pref_db.getString("buzymode", "0");
		if(buzymode.equals("1"))
		{
			handler.post(new Runnable(){
                @Override
                public void run() {
                	Toast.makeText(ctx, ctx.getString(R.string.error_busy_mode), Toast.LENGTH_LONG).show();
                }
            });
		}
		else
		{
			Dialogs.showProgressDialog(ctx, ctx.getString(R.string.setting_parking), ctx.getString(R.string.wait));
			Thread thread = new Thread(new Runnable() {
				@Override
				public void run() {
					if(renrarex.UnSetParking()){
						queue_parking_id = "0";
						pref_db.put("queue_parking", "0");
					}
					else
					{
						handler.post(new Runnable(){
	                        @Override
	                        public void run() {
	                        	Toast.makeText(ctx, ctx.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
	                        }
	                    });
		
					}
					// Posted after both success and failure, so the list is refreshed either way.
					handler.post(new Runnable(){
                        @Override
                        public void run() {
                			notifyDataSetChanged();
                        }
                    });
					Dialogs.dismissProgressDialog(ctx);
				}
			});
			thread.start();
		}
	}
    public void DismissDialog(){
    	if(ap != null)
    		ap.dismiss();
    }
	/**
	 * Returns -1 when parking_id is null or no group has that id; group ids are compared as text.
	 */
	public int getIndexGroupByParkingId(String parking_id){
		// возвращаем индекс группы по ид паркинга
		int result_index = -1;
		for (int i = 0; i < listDataChild.size(); i++) {
			ObjectGroup group = listDataGroup.get(i);
			if( (parking_id != null) && (String.valueOf(group.id).equals(parking_id)) ){
				result_index = i;
				break;
			}
		}
		return result_index;
	}

	public int getIndexGroupByQueueParkingId(){
		return getIndexGroupByParkingId(this.queue_parking_id);
	}

	/**
	 * Removes the first order with that id, clears the queue fields and rebuilds the groups
	 * without calling notifyDataSetChanged. Returns false when no order matches.
	 */
	public boolean removeOrder(int order_id){
		boolean result = false;
		for (int i = 0; i < listOrders.size(); i++) {
			final Order order = listOrders.get(i);
			if(order.id == (order_id)) {
				listOrders.remove(i);
				clearParking();
				setData(false);
				result = true;
				break;
			}
		}
		return result;
	}
}
