/*
 * Displays a list of parking areas from a JSON array and lets the driver join or leave a parking
 * queue, or open that parking's orders or queue. getView paints each row from the keys "id", "d",
 * "o" and "f" and stores the id and name as view tags. onClick reads those tags to build an action
 * menu. SetOnParking and UnSetParking call the server on a worker thread. They then update
 * queue_parking_id and the stored "queue_parking" value, and post notifyDataSetChanged through
 * handler. setParking and update replace the data from outside, and setParking redraws only when
 * something differs.
 */
package Adapter;

import Db.DbAdapterSetting;

import Models.Parking;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ActivityParkingListOrder;
import com.renrarex.renrarexTaxi.ActivityParkingListQueue;
import com.renrarex.renrarexTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;

public class AdapterParkingList extends BaseAdapter implements View.OnClickListener{
	
	/**
	 * Each element is a JSON object read by key in getView; getCount is its length, so it must not
	 * be null.
	 */
	private JSONArray items;

	private TextView textTitle;
	
	private Context ctx;
	private DbAdapterSetting pref_db;
	private ApiRenrarex renrarex;
	/**
	 * Built from the "parking_array" setting (empty array by default) and used only to turn a
	 * parking id into a display name.
	 */
	private Parking parkings;
	
	public AlertDialog ap;
	public Vibrator vibrator;
	/**
	 * Created with the no-argument constructor, so it posts to the looper of the thread that
	 * builds the adapter; the worker threads below rely on it to touch the UI.
	 */
	public Handler handler = new Handler();
	
	/**
	 * Id of the parking the driver is queued on; compared with each row id to highlight that row
	 * and to choose the menu. UnSetParking sets it to "0" and clearParking sets it to "".
	 */
	public String queue_parking_id;
	/**
	 * Driver's place in the queue as text; "" or "0" means no place is shown.
	 */
	public String number_in_queue = "0";
	
	private int total_parking_orders = 0;
	private int total_unparking_orders = 0;
	private int total_drivers = 0;
	private int free_queue_driver = 0;
	private boolean isThemeDark = false;
	
	public AdapterParkingList(Context context, JSONArray values) {
		super();
		this.ctx = context;
		this.items = values;
		
		this.pref_db = DbAdapterSetting.getInstance(ctx);
		this.renrarex = new ApiRenrarex();
		this.renrarex.init(ctx);
		this.parkings = new Parking(pref_db.getString("parking_array", "[]"));

		this.vibrator =  (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		
		this.isThemeDark = AdapterProfileOptions.isThemeDark(ctx);
	}
	
	@Override
	public int getCount() {
		return this.items.length();
	}

	@Override
	public Object getItem(int arg0) {
		return null;
	}

	@Override
	public long getItemId(int arg0) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		// The placeholder View is always replaced by either the inflated layout or the recycled
		// convertView.
		View v = new View(ctx);;
		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = inflater.inflate(R.layout.item_parking_list, null);
        } else {
        	v = convertView;
        }
		
		textTitle = (TextView)v.findViewById(R.id.textViewName);
		TextView textCar = (TextView)v.findViewById(R.id.textViewCountDriver);
        TextView textOrder = (TextView)v.findViewById(R.id.textViewCountOrder);
        TextView textCountUnParkingOrders = (TextView)v.findViewById(R.id.textCountUnParkingOrders);
        
        try {
        	// The id is a decimal string; Integer.valueOf turns it into the key for the name
        	// lookup.
        	String id = this.items.getJSONObject(position).getString("id");
        	String name = this.parkings.GetNameById( Integer.valueOf(id) );
        	if(name == null) name = ctx.getString(R.string.no_name);
        	
        	textTitle.setText(name);
        	textCar.setText(this.items.getJSONObject(position).getString("d"));
        	textOrder.setText(this.items.getJSONObject(position).getString("o"));
        	textCountUnParkingOrders.setText(this.items.getJSONObject(position).getString("f"));
        	
        	// The plain tag holds the id and the keyed tag holds the name; onClick reads both, so
        	// they must be set before the click listener is attached.
        	v.setTag(id);
        	v.setTag(R.id.textViewName, name);

        	textOrder.setTypeface(null, Typeface.NORMAL);
        	// A positive order count picks the highlighted background and a bold order count;
        	// otherwise the plain background is used.
        	Integer count_order_on_parking = Integer.valueOf(this.items.getJSONObject(position).getString("o")).intValue();
        	if(count_order_on_parking > 0){
        		
        		if(this.isThemeDark){
        			v.setBackgroundResource(R.drawable.item_parking_background_order);
        		}
        		else{
        			GradientDrawable gd = new GradientDrawable();
        			gd.setColor(0xFF626262); // Changes this drawbale to use a single color instead of a gradient
        			gd.setStroke(1, 0xFFFFFFFF);
        			StateListDrawable states = new StateListDrawable();
        	    
        			GradientDrawable pressedDrawable = new GradientDrawable(); // Changes this drawbale to use a single color instead of a gradient
        			pressedDrawable.setColor(0xFFFF8080);
	        	    states.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
	        	    states.addState(new int[] {android.R.attr.state_focused}, pressedDrawable);
	        	    states.addState(new int[] { }, gd);

	        	    v.setBackgroundDrawable(states);
        		}
        		
        		textOrder.setTypeface(null, Typeface.BOLD);
        	}
        	else {
        		
        		if(this.isThemeDark){
        			v.setBackgroundResource(R.drawable.item_parking_background);
        		}
        		else{
	        		GradientDrawable gd = new GradientDrawable();
					gd.setColor(0xFF939393);
					gd.setStroke(1, 0xFFFFFFFF);
					StateListDrawable states = new StateListDrawable();
        	    
					GradientDrawable pressedDrawable = new GradientDrawable(); // Changes this drawbale to use a single color instead of a gradient
        			pressedDrawable.setColor(0xFFFF8080);
					states.addState(new int[] {android.R.attr.state_pressed}, pressedDrawable);
					states.addState(new int[] {android.R.attr.state_focused}, pressedDrawable);
					states.addState(new int[] { }, gd);
        	    
					v.setBackgroundDrawable(states);
        		}
        	}
        	
        	// This check runs after the order-count check, so the background it sets replaces that
        	// one. The bold order text set above stays even when "f" is zero.
        	free_queue_driver = Integer.valueOf(this.items.getJSONObject(position).getString("f")).intValue();
        	if (free_queue_driver > 0) {
        		
        		if(this.isThemeDark){
        			v.setBackgroundResource(R.drawable.item_parking_background_order);
        		}
        		else{
	        		GradientDrawable gd = new GradientDrawable();
					gd.setColor(0xFF626262);
					gd.setStroke(1, 0xFFFFFFFF);
					StateListDrawable states = new StateListDrawable();

					GradientDrawable pressedDrawable = new GradientDrawable();
					pressedDrawable.setColor(0xFFFF8080);
					states.addState(new int[] { android.R.attr.state_pressed },pressedDrawable);
					states.addState(new int[] { android.R.attr.state_focused },pressedDrawable);
					states.addState(new int[] {}, gd);

					v.setBackgroundDrawable(states);
        		}
				
				textOrder.setTypeface(null, Typeface.BOLD);
			}
			else {
				
				if(this.isThemeDark){
					v.setBackgroundResource(R.drawable.item_parking_background);
				}
				else{
					GradientDrawable gd = new GradientDrawable();
					gd.setColor(0xFF939393);
					gd.setStroke(1, 0xFFFFFFFF);
					StateListDrawable states = new StateListDrawable();

					GradientDrawable pressedDrawable = new GradientDrawable(); // Changes this drawbale to use a single color instead of a gradient
					pressedDrawable.setColor(0xFFFF8080);
					states.addState(new int[] { android.R.attr.state_pressed }, pressedDrawable);
					states.addState(new int[] { android.R.attr.state_focused }, pressedDrawable);
					states.addState(new int[] {}, gd);

					v.setBackgroundDrawable(states);
				 }
        	}
        	
        	int count_drivers = Integer.valueOf(this.items.getJSONObject(position).getString("d")).intValue();
        	int count_parking_orders = Integer.valueOf(this.items.getJSONObject(position).getString("o")).intValue();
        	// These totals add up on every getView call and are never reset or read in this class.
        	this.total_drivers = this.total_drivers + count_drivers;
        	this.total_parking_orders = this.total_parking_orders + count_parking_orders;
        	
        	// The queued parking gets its own background, which replaces both earlier ones, plus a
        	// bold title.
        	if(this.queue_parking_id != null && id.equals(this.queue_parking_id)){
        		
        		if(this.isThemeDark){
        			v.setBackgroundResource(R.drawable.item_parking_check_background);
        		}
        		else{
	        		GradientDrawable gd = new GradientDrawable();
	    			gd.setColor(0xFFF4A460);
	    			gd.setStroke(1, 0xFFFFFFFF);
	    			StateListDrawable states = new StateListDrawable();
	    			states.addState(new int[] {}, gd);
	    			v.setBackgroundDrawable(states);
        		}
    			
    			textTitle.setTypeface(null, Typeface.BOLD);
    			
    			// The position is shown only when more than one driver is on the parking and
    			// number_in_queue is neither "" nor "0". For example, number_in_queue "2" with 5
    			// drivers replaces the driver count with "2/5".
    			if(count_drivers > 1){
    				
    				boolean flag = false;
    				
    				flag = !number_in_queue.equals("");
    				flag = flag & (number_in_queue.equals("0") ? false : true);
    				
    				if(flag){
    					
    					int number = 0;
	    				try{
	    					number = Integer.valueOf(number_in_queue);
	    				}
	    				catch (NumberFormatException nfe) {
	    				   nfe.printStackTrace();
	    				}
	    				
	    				// A position larger than the driver count is not shown, so the plain count
	    				// from "d" stays.
	    				if(number <= count_drivers){
	    					textCar.setText(this.number_in_queue + "/" + String.valueOf(count_drivers));
	    				}
    				}
    			}
        	}
            
            v.setOnClickListener(this);

            return v;
		} 
        catch (JSONException e) 
        {
			e.printStackTrace();
		}
        
        // Reached only when a JSON key is missing or has the wrong type.
        return null;
	}

	@Override
	public void onClick(View v) {
		
		// The tag was set in getView to the row's parking id.
		final String id = (String) v.getTag();
		
		String[] itemsAlertMenu;
		
		// The queued parking gets the second action list, where item 0 leaves the queue; other
		// parkings get the first list, where item 0 joins.
		if(this.queue_parking_id != null && id.equals(this.queue_parking_id)){
			itemsAlertMenu = ctx.getResources().getStringArray(R.array.List_action_on_parking2);
		}
		else{
			itemsAlertMenu = ctx.getResources().getStringArray(R.array.List_action_on_parking1);
		}
		
		vibrator.vibrate(100);
		
		AlertDialog.Builder builderAlertParking = new AlertDialog.Builder(this.ctx);
		builderAlertParking.setTitle(this.ctx.getString(R.string.actions));

		builderAlertParking.setItems(itemsAlertMenu, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int item) {
				// Item positions match the string-array resources: 0 join or leave, 1 orders on
				// this parking, 2 its queue.
				switch(item)
		        {
		        	case 0:
		            {
		        		if(queue_parking_id != null && id.equals(queue_parking_id))
	            		{
	            			UnSetParking();
	            		}
	            		else
	            		{
	            			SetOnParking(id);
	            		}
		        		
		        		break;
	        		}
		        	
		        	case 1:
		            {
		        		// The parking name comes from the keyed tag, which falls back to the
		        		// no_name string when the lookup fails.
		        		ShowOrderOnParking(id, String.valueOf(v.getTag(R.id.textViewName)));
		        		
		        		break;
	        		}
		        	
		        	case 2:
		            {
		        		ShowQueueOnParking(id);
		        		
		        		break;
	        		}
		        }
			}
		});
		// Kept in ap so DismissDialog can close it later, for example when the screen goes away.
		this.ap = builderAlertParking.create();
		this.ap.setCanceledOnTouchOutside(true);
		this.ap.setCancelable(true);
		this.ap.show();
	}
	
	/**
	 * A null number_in_queue is treated as "0". The adapter redraws only if the array's JSON text,
	 * the queued id or the queue number changed. The JSON text is compared exactly, so the same
	 * data with a different key order counts as a change.
	 */
	public void setParking(JSONArray parking_items, String queue_parking_id, String number_in_queue){
		
		boolean flag = false;
		
		if(number_in_queue == null) number_in_queue = "0";
		
		// Comparing serialized text avoids rebuilding every row when a poll returns identical
		// data.
		flag = items.toString().equals(parking_items.toString()) ? false : true;
		// TextUtils.equals accepts nulls on either side, so a first call with no queued parking
		// still compares cleanly.
		flag = flag | !TextUtils.equals(this.queue_parking_id, queue_parking_id);
		flag = flag | (this.number_in_queue.equals(number_in_queue) ? false : true);
		
		if(flag){
			this.items = parking_items;
			this.queue_parking_id = queue_parking_id;
			this.number_in_queue = number_in_queue;
			
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Resets the queue state without calling notifyDataSetChanged, so rows keep their old look
	 * until the next refresh.
	 */
	public void clearParking(){
		this.queue_parking_id = "";
		this.number_in_queue = "0";
	}
	
	public void ShowQueueOnParking(String parking_id){
		
		// The driver id comes from settings and defaults to "0" when it is not stored.
		String driver = pref_db.getString("id_driver", "0");
		
		Intent intent = new Intent();
		intent.putExtra("parking", parking_id);
		intent.putExtra("driver", driver);
		intent.setClass(ctx, ActivityParkingListQueue.class);
		ctx.startActivity(intent);
	}
	
	public void ShowOrderOnParking(String parking, String parking_name){
		
		Intent intent = new Intent();
		intent.putExtra("parking_id", parking);
		intent.putExtra("parking_name", parking_name);
		intent.setClass(ctx, ActivityParkingListOrder.class);
		ctx.startActivity(intent);
	}
	
	/**
	 * Unlike setParking, this always replaces the data and redraws, and it leaves number_in_queue
	 * unchanged.
	 */
	public void update(JSONArray array_parking_list, String parking){
		
		this.items = array_parking_list;
		this.queue_parking_id = parking;

		notifyDataSetChanged();
	}
	
	public void SetOnParking(final String parking){
		
		// In busy mode ("buzymode" equals "1") joining is refused with a toast, and no server call
		// is made.
		if(pref_db.getString("buzymode", "0").equals("1"))
    	{
			handler.post(new Runnable(){
                public void run() 
                {
                	Toast.makeText(ctx, ctx.getString(R.string.error_busy_mode), Toast.LENGTH_LONG).show();
                }
			});
    	}
    	else
    	{
	    	Dialogs.showProgressDialog(ctx, ctx.getString(R.string.setting_parking), ctx.getString(R.string.wait));
	    	
	    	// The server call runs off the main thread; every UI change inside goes through
	    	// handler.post.
	    	new Thread(new Runnable()
	    	{
	    		public void run()
	    		{
	    			if(renrarex.SetParking(parking))
	    			{
	    				// The field and the stored setting are updated only on success, so a
	    				// failed call leaves the old queue state in place.
	    				queue_parking_id = parking;
	    				pref_db.put("queue_parking", parking);
	    				
	    				handler.post(new Runnable(){
			                public void run() 
			                {
			                	notifyDataSetChanged();
			                }
		    			});
	    			}
	    			else
	    			{
	    				handler.post(new Runnable(){
			                public void run() 
			                {
			                	Toast.makeText(ctx, ctx.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
			                }
		    			});
	    			}
	    			Dialogs.dismissProgressDialog(ctx);
	    		}
	    	}).start();
    	}
	}
	
public void UnSetParking()
{
	// Uses the same busy-mode rule as SetOnParking.
	if(pref_db.getString("buzymode", "0").equals("1"))
	{
	   	handler.post(new Runnable(){
	        public void run() 
	        {
	        	Toast.makeText(ctx, ctx.getString(R.string.error_busy_mode), Toast.LENGTH_LONG).show();
	        }
		});
	}
	else
	{
		Dialogs.showProgressDialog(ctx, ctx.getString(R.string.setting_parking), ctx.getString(R.string.wait));
		
		new Thread(new Runnable()
		{
			public void run()
			{
				if(renrarex.UnSetParking()){
					// On success "0" marks that no parking is queued, both in memory and in
					// settings.
					queue_parking_id = "0";
					pref_db.put("queue_parking", "0");
				}else{
					
				   	handler.post(new Runnable(){
				        public void run() 
				        {
				        	Toast.makeText(ctx, ctx.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
				        }
					});
				}
				
				// The redraw is posted whether or not the call succeeded.
				handler.post(new Runnable(){
                    public void run() 
                    {
                    	notifyDataSetChanged();
                    }
    			});
				
				Dialogs.dismissProgressDialog(ctx);
			}
		}).start();
   	}
}
	
	public void DismissDialog(){
		if (this.ap != null) this.ap.dismiss();
	}
}
