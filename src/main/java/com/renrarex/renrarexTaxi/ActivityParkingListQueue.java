/*
 * Lists the drivers queued at a parking, as returned by the server, and lets the user start a
 * message to another driver. The intent extras give the parking and the current driver's id.
 * onCreate shows a progress dialog and starts a thread that calls GetDriverOnParking. If data
 * comes back, a runnable posted to handlerMessage fills Data through getData, binds it with a
 * SimpleAdapter whose binder greys out the current driver's row, and sets a click listener that
 * opens showDialogMenuClick for other rows. The thread dismisses the progress dialog whether or
 * not data came back.
 */
package com.renrarex.renrarexTaxi;

import Tools.ApiRenrarex;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityParkingListQueue extends ActivityBase{
	
	/*
	 * dataFromServer - json from server
	 * m - a new map for data Adapter
	 * */
		private JSONObject  dataFromServer = null;
		/**
		 * One new map per row, built in getData and added to Data.
		 */
		private Map <String, Object> m;
		private String parking = null;
		private String driver = null;
		
		/**
		 * Rows with keys "id", "name" and "car". The adapter and the click dialog both index it by
		 * list position.
		 */
		private ArrayList<Map <String, Object>> Data = new ArrayList<Map<String, Object>>();
		private Handler handlerMessage = new Handler();
		private ProgressDialog progDialog;
		/**
		 * Belongs to this instance. onPause dismisses it and clears the field.
		 */
		private AlertDialog alertDialog;

		private ApiRenrarex renrarex;
        
        private ListView lv = null;
        private Context ctx = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    setContentView (R.layout.parking_list_queue);
	    
	    ctx = this;
	    
	    Bundle extras = getIntent().getExtras();
	    if (extras == null) {
    		Toast.makeText(ctx, getString(R.string.error_default), Toast.LENGTH_LONG).show();
    		finish();
    		return;
	    }
	    
	    progDialog = ProgressDialog.show(ctx, getString(R.string.loading),
				getString(R.string.wait), true);
	    
	    parking = extras.getString("parking");
	    driver = extras.getString("driver");
	    
		renrarex = new ApiRenrarex();
		renrarex.init(this);
		
		lv = (ListView)findViewById(R.id.listViewListFreeOrders);
		
		Thread t = new Thread(new Runnable()
		{
		    public void run()
		    {
		        dataFromServer = renrarex.GetDriverOnParking(parking);
		        
		        if (dataFromServer != null) {
		        
			        handlerMessage.post (new Runnable() {
					      public void run() {
						    	 	getData(dataFromServer);
						    	 	
						        	SimpleAdapter AdapterList = new SimpleAdapter(getApplicationContext(), Data, R.layout.item_parking_list_queue,
											new String[] {"id", "name", "car"},
											new int[] {R.id.textViewId, R.id.textViewName, R.id.textViewCar});

						        	AdapterList.setViewBinder ( new SimpleAdapter.ViewBinder(){
						        	@Override public boolean setViewValue (View view, Object data, String textRepresentation) {
						        		
						        		// the current driver's own row is greyed out and not clickable
						        		if (view.getId() == R.id.textViewId){
							    		  int i = Integer.parseInt(data.toString());
							    		  View row = (View)view.getParent();
							    		  View outer = (View)view.getParent().getParent();
							    		  // remember the row's own look before it is greyed, so a recycled row can get it back
							    		  if (outer.getTag(R.id.textViewId) == null) {
							    			  outer.setTag(R.id.textViewId, new Object[] { outer.getBackground(), row.isClickable(),
							    					  new int[] { row.getPaddingLeft(), row.getPaddingTop(), row.getPaddingRight(), row.getPaddingBottom() } });
							    		  }
							    		  // The driver's own row is disabled, loses its click
							    		  // listener, gets the gray background and 5-pixel
							    		  // padding.
							    		  if (i == Integer.parseInt (driver)) {
							    			  ((View)view.getParent()).setEnabled(false);
							    			  ((View)view.getParent()).setOnClickListener (null);
							    			  ((View)view.getParent().getParent()).setBackgroundResource(R.drawable.backgroung_gray);
							    			  ((View)view.getParent()).setPadding(5, 5, 5, 5);
							    		  } else {
							    			  Object[] saved = (Object[])outer.getTag(R.id.textViewId);
							    			  int[] p = (int[])saved[2];
							    			  row.setEnabled(true);
							    			  row.setClickable((Boolean)saved[1]);
							    			  outer.setBackgroundDrawable((Drawable)saved[0]);
							    			  row.setPadding(p[0], p[1], p[2], p[3]);
							    		  }
						        		}
						    		  
							    	  // Every bound view (id, name, car) is a TextView set to the
							    	  // value's text; returning true tells SimpleAdapter that the
							    	  // binding is done.
							    	  TextView s = (TextView)view;
							    	  s.setText(data.toString());
							    	  return true;
							      }} );
						    
						        lv.setAdapter (AdapterList);
						        
						        lv.setOnItemClickListener (new AdapterView.OnItemClickListener() {

									@Override
									public void onItemClick(AdapterView<?> arg0,
											View view, int position, long arg3) {

										try
										{
											// The id is read back from the row's text. Non-numeric
											// text is caught, and the driver's own row opens
											// nothing.
											TextView textId = (TextView)view.findViewById(R.id.textViewId);
											int   id = Integer.parseInt(textId.getText().toString().trim());
									         
									         if (id != Integer.parseInt (driver))
									         {
									        	 showDialogMenuClick (position);
									         }
										}
										catch (NumberFormatException e) { e.printStackTrace();}
									}});
					      }
					    });
				    }
	        
				progDialog.dismiss();
			}
		});

		t.start();
	}
	
	/* dismiss dialogs */
    @Override
    protected void onPause() {
    	// Dismissed on pause so the dialog does not outlive the window. Exceptions from dismissing
    	// a dialog whose window is already gone are caught.
    	if (alertDialog != null) {
        	try {
    			alertDialog.dismiss();
    			alertDialog = null;
        	} catch(NullPointerException e){
    			e.printStackTrace();
    		} catch(IllegalArgumentException e){
    			e.printStackTrace();
    		} catch(Exception e){
    			e.printStackTrace();
    		}
    	}
    	super.onPause();
    }
    
    // show a dialog and select menu items when clicking.
    public void showDialogMenuClick (final int position) {
		
		// There is a single item, so only case 0 is handled.
		final String[] items = { getString(R.string.parking_list_queue_send_message) };
		
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		builder.setTitle(R.string.parking_list_queue_action);
		
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		
	    builder.setItems(items, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item) {
	            switch (item) {
	            case 0:

	            	// Position indexes Data directly, because the adapter was built from Data in
	            	// the same order. The selected driver's id and name go to
	            	// ActivityMessage.startIntent.
	            	int user_id = Integer.valueOf (Data.get(position).get("id").toString());
	            	String user_n = Data.get(position).get("name").toString();
	            	ActivityMessage.startIntent (ctx, user_id, user_n);
	            	break;
	            
	            }
				dialog.dismiss();
	        }
	    });
		
		alertDialog = builder.create();
		alertDialog.show();
    }
	

	private void getData(JSONObject resultPostParking) {
		Data.clear();
		
    	/* Parsing parking list in json format to array list */  
		JSONArray jsonArrayParking;
		// Expects the drivers in a "d" array; without it the method returns with Data already
		// cleared.
		try { jsonArrayParking = resultPostParking.getJSONArray("d"); }
		catch (JSONException e1) { e1.printStackTrace(); return; }
		
		final int length = jsonArrayParking.length();
		// An empty list shows a toast and closes the screen; the loop below then does nothing.
		if (length == 0) { Toast.makeText (getApplicationContext(), getString(R.string.list_empty), Toast.LENGTH_SHORT).show(); finish(); };

		for (int i = 0; i < length; i++) {
			try {
				m = new HashMap<String, Object>();
			    // A row missing "id", "name" or "auto" is skipped. "auto" is stored as "car" to
			    // match the adapter's from-keys.
			    m.put("id",   jsonArrayParking.getJSONObject(i).getString("id").toString().trim());
			    m.put("name",   jsonArrayParking.getJSONObject(i).getString("name").toString().trim());

			    m.put("car",   jsonArrayParking.getJSONObject(i).getString("auto").toString().trim());

			    Data.add (m);
			}
			catch (JSONException e) {
				e.printStackTrace();
				continue;
			}
		}
	}
	
}
