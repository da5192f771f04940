/*
 * Shows the orders of one parking as list rows and opens the chosen order's screen. Callers fill
 * the public orders list. getView draws each Order: tariff badge, route, cost, time until filing,
 * distance from the driver, seller and payment icon. It tags the row with the order id.
 * showOrderAccepted maps a tapped row back through getOrderFromArray to the order's JSON and hands
 * it to openOrder. updateOrders stores the driver's position and redraws the rows so distances are
 * recalculated.
 */
package Adapter;

import Models.Order;

import Tools.Logs;

import android.content.Context;
import android.graphics.Color;
import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ActivityOrder2Accepted;
import com.renrarex.renrarexTaxi.ActivityOrder2AcceptedYandex;
import com.renrarex.renrarexTaxi.ActivityParkingListOrder;
import com.renrarex.renrarexTaxi.ApplicationRenrarex;
import com.renrarex.renrarexTaxi.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterParkingOrders extends BaseAdapter {
	
	private Context ctx;
	/**
	 * Filled and changed from outside; getView and getOrderFromArray read it by index and id.
	 */
	public ArrayList<Order> orders = new ArrayList<Order>();
	
	/**
	 * Stay null until updateOrders is first called; until then no distance is shown.
	 */
	private Double lat_current = null;
	private Double lon_current = null;
	private String parking = "";
	/**
	 * Passed through unchanged to ActivityOrder2Accepted when a regular order is opened.
	 */
	private boolean flag_run_order;
	
	public AdapterParkingOrders(Context context, String parking, boolean flag_run_order) {
		ctx = context;
		this.parking = parking;
		this.flag_run_order = flag_run_order;
	}
	
	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Order order = null;
		// An out-of-range position leaves order null, and the row is then tagged 0 with its views
		// left as they were.
		if(position != -1 && position < orders.size()){
			order = orders.get(position);
		}
		
		if (convertView == null) {

			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.item_orders_child, parent, false);
		}
		
		ImageView imageType = (ImageView) convertView.findViewById(R.id.imageType);
		TextView textAddress = (TextView) convertView.findViewById(R.id.textAddress);
		TextView textCost = (TextView) convertView.findViewById(R.id.textCost);
		TextView textAppDistance = (TextView) convertView.findViewById(R.id.textAppDistance);
		TextView textTime = (TextView) convertView.findViewById(R.id.textAppTime);
		TextView textSeller = (TextView) convertView.findViewById(R.id.textSeller);
		ImageView ivPayType = (ImageView) convertView.findViewById(R.id.ivPayType);
		FrameLayout llTypeTariffLayout = (FrameLayout) convertView.findViewById(R.id.llTypeLayout);
		LinearLayout linear_layout_app_data = (LinearLayout)convertView.findViewById(R.id.LinearLayoutAppDataOrder);
		TextView tvNameType = (TextView) convertView.findViewById(R.id.tvNameType);
		TextView tvDateBadge = (TextView) convertView.findViewById(R.id.textViewDateOrder);

		if(order != null){
			imageType.setImageResource(order.getIcon());
			
			// Установка цвета тарифа
			if (order.rate.shortFirstLetter.equals("")){
				llTypeTariffLayout.setVisibility(View.GONE);
			} else {
				// Color.parseColor needs a colour string such as "#RRGGBB" and throws for text it
				// cannot parse.
				int color = Color.parseColor(order.rate.color);
				ExAdapterOrders.setGradientColors(llTypeTariffLayout,color);

				tvNameType.setText(order.rate.shortFirstLetter);

				llTypeTariffLayout.setVisibility(View.VISIBLE);
			}
			
			// Адрес А - Б
			textAddress.setText(order.route.toString());
			
			// Стоимость заказа
			textCost.setText(order.toStringRate());
			
			// Время подачи заказа
			if(! order.date_filing.equals("0")){
				
				// date_filing holds epoch seconds as text and "0" means no filing time. The
				// difference from now is in whole minutes, and it is negative for past times.
				long delta_minute = (Long.valueOf(order.date_filing) - (System.currentTimeMillis() / 1000L)) / 60; 
				
				int hour = (int)delta_minute / (60);
				int minute = Math.abs((int)delta_minute % 60);
				
				// The countdown appears only when filing is more than 4 minutes away. Examples:
				// 150 minutes gives hour 2 and minute 30, shown with the hour format. 1530 minutes
				// gives hour 25, shown as 1 day and 01 hour.
				if (delta_minute > 4){
					String t;
					if(hour == 0){
						t = String.format("%d " + ctx.getString(R.string.minute), minute);
					} else if(hour < 24){
						t = String.format("%d " + ctx.getString(R.string.hour) + " %02d " + ctx.getString(R.string.minute), hour, minute);
					} else{
						t = String.format("%d " + ctx.getString(R.string.day) + " %02d " + ctx.getString(R.string.hour), hour / 24, Math.abs(hour % 24));
					}

					textTime.setVisibility(View.VISIBLE);
					textTime.setText(t);
				}
				else{
					textTime.setVisibility(View.GONE);
				}

				// The text after the last space in the formatted filing date is the part that gets
				// bold on the badge.
				String dateHhMm = order.GetFilingDate().substring(order.GetFilingDate().lastIndexOf(' ') + 1);
				tvDateBadge.setText(order.GetFilingDate());
				ExAdapterOrders.setBoldSubString(tvDateBadge, order.GetFilingDate(), dateHhMm);
				tvDateBadge.setVisibility(View.VISIBLE);
			}
			else{
				textTime.setVisibility(View.GONE);
				tvDateBadge.setVisibility(View.GONE);
			}
			
			// Расстояние до заказчика
			if((this.lat_current != null && this.lon_current != null) && (this.lat_current != 0 && this.lon_current != 0))
			{
				try
				{
					// The distance is measured to the first route point, which is taken as the
					// pickup.
					double address_lat = order.route.route_array.getJSONObject(0).getDouble("lat");
					double address_lon = order.route.route_array.getJSONObject(0).getDouble("lon");
						
					Location locationA = new Location("point A");
					locationA.setLatitude(address_lat);
					locationA.setLongitude(address_lon);
						
					Location locationB = new Location("point B");
					locationB.setLatitude(this.lat_current);
					locationB.setLongitude(this.lon_current);
						
					float distance = locationA.distanceTo(locationB) / 1000;
					
					// straight-line distance plus 30%
					int result_distance = (int)(distance + (distance * 0.30));
					textAppDistance.setText("~ " + result_distance + " " + ctx.getString(R.string.km));
					textAppDistance.setVisibility(View.VISIBLE);
					
					if(result_distance < 4){
						linear_layout_app_data.setBackgroundResource(R.drawable.backgroung_app_data_order);
					}
					else{
						linear_layout_app_data.setBackgroundResource(0);
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					textAppDistance.setVisibility(View.GONE);
					linear_layout_app_data.setBackgroundResource(0);
				}
			}
			else{
				textAppDistance.setVisibility(View.GONE);
				linear_layout_app_data.setBackgroundResource(0);
			}
			
			// Продавец
			if(! order.seller.equals("") && order.status.equals(Order.STATUS_ORDER_EXCHANGE)){
				String text_seller = order.seller;
				if(! order.seller_tel.equals("")) text_seller = text_seller +  " (" + order.seller_tel + ")";
				textSeller.setText(text_seller);
				textSeller.setVisibility(View.VISIBLE);
			}
			else textSeller.setVisibility(View.GONE);
			
			// Вид оплаты "Безналичный"
			if(!order.toStringPayType().equals("")) {
				int orderPayType = order.pay_type;
				// The payment icon is shown only for pay types 1, 2 and 3, and only when
				// toStringPayType is not empty.
				if (orderPayType != 1 && orderPayType != 3 && orderPayType != 2){
					ivPayType.setVisibility(View.GONE);
				} else {
					ivPayType.setBackgroundDrawable(ctx.getResources().getDrawable(R.drawable.ic_order_beznal));
					ivPayType.setVisibility(View.VISIBLE);
				}
			}
			else ivPayType.setVisibility(View.GONE);

			// showOrderAccepted reads this tag back as text to find the order.
			convertView.setTag(order.id);

		}
		else{
			convertView.setTag(0);
		}
		
		return convertView;
	}
	
	/**
	 * The tag's string form must match String.valueOf of an order id. It returns true whether or
	 * not an order was found.
	 */
	public boolean showOrderAccepted(View v) {
		
		String id_order = v.getTag().toString();
		JSONObject obj = this.getOrderFromArray(id_order);
		
		if(obj != null) openOrder(obj);
		
		return true;
	}
	
	/**
	 * Searches orders in order for a matching id and parses its stored JSON. It returns null for a
	 * null id or when no match parses.
	 */
	public JSONObject getOrderFromArray(String id_order) {
		
		JSONObject object = null;
		
		if(id_order != null) {
		
			for (int i = 0; i < orders.size(); i++) {
			
				Order order = orders.get(i);
				String id = String.valueOf(order.id);
			
				if(id_order.equals(id)) {
					
					try {
						
						object = new JSONObject(order.json_string_order);
						// The search stops at the first match that parses; a match whose JSON
						// fails to parse is skipped and the search goes on.
						break;
						
					} catch (JSONException e) {
						e.printStackTrace();
					} 
				}
			}
		
		}
		
		return object;
	}
	
	public void openOrder(JSONObject data) {
		JSONObject order_obj = data;
		JSONObject rate_obj = null;
		
		try {
			
			if (data.has("rate")) {
				rate_obj = data.getJSONObject("rate");
			}
			// A missing "status" key throws JSONException, which is caught below, so nothing
			// opens. Yandex requests open even without a "rate" object; other orders open only
			// when "rate" is present.
			if(order_obj.get("status").equals(Order.STATUS_REQUEST_YANDEX)) {
				ActivityOrder2AcceptedYandex.startIntent(this.ctx, order_obj, rate_obj);
			} else {
				if(order_obj != null && rate_obj != null)  ActivityOrder2Accepted.startIntent(this.ctx, order_obj.toString(), rate_obj.toString(), flag_run_order);
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void updateOrders(double lat, double lon) {
		
		this.lat_current = lat;
		this.lon_current = lon;
		
		// When the context is the orders activity, the redraw is posted to its UI thread, and
		// skipped if that activity is finishing or destroyed, so updateOrders can be called from
		// any thread.
		if(this.ctx instanceof ActivityParkingListOrder) {
			
			final ActivityParkingListOrder a = (ActivityParkingListOrder) ctx;
			
			if(!a.isFinishing() && !a.isDestroyed()){
	        	a.runOnUiThread(new Runnable() {

    				public void run() {
    					notifyDataSetChanged();
    				}
    			});
			}
			
		} else {
			
			try {
				// In any other context the redraw runs on the calling thread; an
				// IllegalStateException from it is reported with a toast and a log line instead of
				// being thrown.
				notifyDataSetChanged();
			
			} catch (IllegalStateException e) {
				
				if(ctx != null) {
					Toast.makeText(ctx, ctx.getString(R.string.error_default), Toast.LENGTH_SHORT).show();
				}
				Logs.d(ApplicationRenrarex.TAG_ERR, "Stuff happens. Can't update order list");
			}
		}
	}
}
