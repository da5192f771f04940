/*
 * Lists free orders from a JSON array, one row per order, and opens the chosen one in the accept
 * screen. getView wraps each JSON object and its "rate" object in an Order, fills address, price,
 * approximate distance and time, seller, tariff badge and filing date, then tags the row with the
 * order id. A tap reads that tag, finds the matching object in the current array with
 * getOrderFromArray and passes it with its rate to ActivityOrder2Accepted, together with the flag
 * given to the constructor. Since update swaps the array, a tap resolves against the latest data.
 */
package Adapter;

import Db.DbAdapterSetting;

import Models.Order;

import Tools.ApiRenrarex;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.ActivityOrder2Accepted;
import com.renrarex.renrarexTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterFreeOrder extends BaseAdapter {
	private Context			ctx;
	private JSONArray		items;

	private DbAdapterSetting pref_db;
	private ApiRenrarex renrarex;

	private boolean flag_run_order;
	private AlertDialog alert;
	private String order_to_show;
	
	/**
	 * Holds the Order of the row built last; each getView call overwrites it, so clicks rely on
	 * the row tag instead.
	 */
	private Order order;
	
	public AdapterFreeOrder(Context context, JSONArray values, boolean flag_run_order ) {
	    this.ctx = context;
	    this.items = values;
		
	    this.pref_db = DbAdapterSetting.getInstance( this.ctx );
	    this.order_to_show = this.pref_db.getString("order_to_show", "0");
	    
	    this.renrarex = new ApiRenrarex();
	    this.renrarex.init(this.ctx);	 
	    
	    this.flag_run_order = flag_run_order;
	}		  
	@Override
	public int getCount() {
	    return this.items.length();
	}	
	@Override
	public Object getItem(int pos) {
	    return null;
	}	
	@Override
	public long getItemId(int pos) {
	    return 0;
	}
	
	@Override
	public View getView(int position, View v, ViewGroup parent) {
	    if (v == null) {
	        LayoutInflater inflater = (LayoutInflater) this.ctx
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = inflater.inflate(R.layout.item_parking_free_orders, null);
	    }
	    try {
	    ImageView image = (ImageView) v.findViewById( R.id.imageViewOrderType );
	    

	    TextView textAddress = (TextView) v.findViewById( R.id.textViewFreeOrdersAddress );
	    TextView textCost 	 = (TextView) v.findViewById( R.id.textViewFreeOrdersCost );
	    TextView textAppDistance = (TextView) v.findViewById( R.id.textViewAppDistance);
	    TextView textTime	 = (TextView) v.findViewById( R.id.textViewAppTime );
	    TextView textSeller	 = (TextView) v.findViewById( R.id.textSeller );
	   
	    
	    
	    FrameLayout llTypeTariffLayout = (FrameLayout) v.findViewById( R.id.llTypeLayout );
	    
	    TextView tvNameType	 = (TextView) v.findViewById( R.id.tvNameType );
	    
	    TextView tvDateBadge = (TextView) v.findViewById(R.id.textViewDateOrder);
	    

		// A missing field, including the "rate" object, throws JSONException, and getView then
		// returns null instead of a row.
		order = new Order(this.ctx, this.items.getJSONObject(position), this.items.getJSONObject(position).getJSONObject("rate") );
		image.setImageResource(order.getIcon() );
	    v.setOnClickListener( new OnClickListenerFreeOrder() );

	    textAddress.setText( order.route.toString() );
	    textCost.setText( order.toStringRate() );
	    
    	if( order.approx_distance != 0 ) {
    		// Distance is divided by 1000 for the km text and time by 60 below for minutes; a zero
    		// value hides its line.
    		float value = ApiRenrarex.formatFloat(order.approx_distance / 1000, 1);
    		textAppDistance.setText("~ "+value+" "+ ctx.getString(R.string.km) );	
    		textAppDistance.setVisibility(View.VISIBLE);
    	}
    	else
    		textAppDistance.setVisibility(View.GONE);
	    
    	if( order.approx_time != 0 ) {
    		float value = ApiRenrarex.formatFloat(order.approx_time / 60, 0);
    		textTime.setText("~ "+value+" "+ ctx.getString(R.string.minute) );
    		textTime.setVisibility(View.VISIBLE);	
    	}	
    	else
    		textTime.setVisibility(View.GONE);
    	
    	// The seller line shows only for exchange orders with a non-empty seller, with the phone
    	// in parentheses when there is one.
    	if( !order.seller.equals("") && order.status.equals( Order.STATUS_ORDER_EXCHANGE ) ) {	    		
    		String text_seller = order.seller;
    		if( !order.seller_tel.equals("") )
    			text_seller += " ("+order.seller_tel+")";
    		
    		textSeller.setText( text_seller );
    		textSeller.setVisibility(View.VISIBLE);	
    	}	
    	else
    		textSeller.setVisibility(View.GONE);
    
	if( order.rate.shortFirstLetter.equals("") ) {
			llTypeTariffLayout.setVisibility(View.GONE);
		}
    	else {
    		// A tariff with a short letter gets a badge colored from its color string; an empty
    		// letter hides the badge.
    		int rateColor = Color.parseColor( order.rate.color );
    		
    		ExAdapterOrders.setGradientColors( llTypeTariffLayout , rateColor);
    	
    	    tvNameType.setText( order.rate.shortFirstLetter );
    		llTypeTariffLayout.setVisibility(View.VISIBLE);
    	}
	
	
	if( !order.date_filing.equals("0") ) {
    		// minutes left until the filing time
    		long delta_minute = (Long.valueOf(order.date_filing) - (System.currentTimeMillis() / 1000)) / 60;
    		int hour = (int) delta_minute / 60;
			int minute = (int) delta_minute % 60;
			minute = Math.abs(minute);
    		String t;
    		// At 4 minutes or less, past times included, the time line keeps the travel time set
    		// above or stays hidden.
    		if( delta_minute > 4 ){

				if (hour == 0) {
				t = String.format("%d " + ctx.getString(R.string.minute), minute);
			} else if (hour < 24) {
				t = String.format("%d "+ctx.getString(R.string.hour)+" %02d "+ctx.getString(R.string.minute), hour, minute);
			} else {
				t = String.format("%d " + ctx.getString(R.string.day) + " %02d " + ctx.getString(R.string.hour), hour / 24, Math.abs(hour % 24));
			}
    			textTime.setVisibility( View.VISIBLE );
    			textTime.setText( t );
    		}
    		
    		// The text after the last space of the filing date is made bold inside the badge.
    		String dateHhMm = this.order.GetFilingDate().substring(this.order.GetFilingDate().lastIndexOf(' ')+1);
    	    tvDateBadge.setText( this.order.GetFilingDate() );
    	    ExAdapterOrders.setBoldSubString(tvDateBadge, this.order.GetFilingDate(), dateHhMm);
    	    tvDateBadge.setVisibility(View.VISIBLE);

    	} else {
    		textTime.setVisibility(View.GONE);
    		tvDateBadge.setVisibility(View.GONE);
    	}
    	
        
	    // The click listener reads this tag to find the order again in the array.
	    v.setTag( order.id );	    
	    } catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	    
	    return v;
	}
	
	public void update(JSONArray values) {
		items = values;
		this.notifyDataSetChanged();
	}
	
	/**
	 * Linear search on the "id" string; returns null for a null id, an empty array or no match,
	 * and skips items that fail to parse.
	 */
	public JSONObject getOrderFromArray(String id_order) {
		JSONObject order_obj = null;
		
		if( id_order == null )
			return order_obj;
		
		Integer length = this.items.length();
		if( length < 1 )
			return order_obj;
		
		for(int i=0; i < length; i++) {
			try {
				if( id_order.equals( this.items.getJSONObject(i).getString("id") ) ) {
					order_obj = this.items.getJSONObject(i);
					break;
				}
				
			} catch (JSONException e) { 	
				continue;
			}
		}		
		  
		return order_obj;
	}
	
	/**
	 * A missing "rate" object throws, is logged, and no screen opens.
	 */
	public void openOrder(JSONObject order_obj) {
		try {

			JSONObject rate_obj = order_obj.getJSONObject("rate");
			if( order_obj != null && rate_obj != null ) {
		        ActivityOrder2Accepted.startIntent(ctx, order_obj.toString(), rate_obj.toString(), flag_run_order );
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Does nothing when no dialog exists.
	 */
	public void DismissDialog() {
		if (alert != null) alert.dismiss();
	}
	
	 public class OnClickListenerFreeOrder implements View.OnClickListener  {
		@Override
		public void onClick(View v) {
			String id_order = v.getTag().toString();
			JSONObject obj = getOrderFromArray(id_order);
			if( obj != null )
				openOrder( obj );

		}	        
    }
}
