/*
 * Full-screen alarm shown for a reserved order. It checks that the intent belongs to the current
 * service and driver, shows the order in a list and plays a ringtone. Accepting stops the sound
 * and closes the screen. Cancelling asks the server on a worker thread to release the reservation,
 * retrying once after re-authorisation. On success it removes the local reservation, cancels its
 * alarm and tells the history screen to refresh. Back is ignored, so the user must use a button or
 * the close menu item.
 */
package com.renrarex.renrarexTaxi;

import Adapter.AdapterOrder2Info;

import Db.DbAdapterOrder;
import Db.DbAdapterSetting;

import Models.Order;

import Tools.ApiRenrarex;
import Tools.Dialogs;
import Tools.MediaRenrarex;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import receivers.AlarmOrderReserved;

public class ActivityAlarmOrderReserved extends ActivityBase {

	private DbAdapterSetting pref_db;	
	private Context ctx;

    private ListView listInfo;
    private AdapterOrder2Info adapterInfo;
    
    private String data_order, data_order_rate;
	private Button buttonAccepted, buttonCanceled;
	private ApiRenrarex renrarex;	
	private MediaRenrarex mediaPlayer;
	
	/**
	 * Created with the activity on the main thread, so runnables posted to it run on the UI
	 * thread; the worker thread uses it for toasts and button updates.
	 */
	private Handler handler = new Handler();
	
	private Order order = new Order();
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_order_reserved);

    	ctx = this;
    	renrarex = new ApiRenrarex();
        renrarex.init(this);
    	
        mediaPlayer = MediaRenrarex.getInstance(ctx);
        
    	pref_db = DbAdapterSetting.getInstance(this);
    	
    	String ServiceName = pref_db.getString("code", "");
        String DriverID =  pref_db.getString("id_driver", "0");
        String service_name = getIntent().getStringExtra("service_name");
        String driver_id = getIntent().getStringExtra("driver_id");
        
        // An alarm set under a different service code or driver id than the stored ones closes at
        // once, with no sound. For example, a stored id_driver of "0", the default when none is
        // saved, matches only an intent whose driver_id is "0".
        if ((!ServiceName.equals(service_name)) || (!DriverID.equals(driver_id))){
        	finish();
        	return;
        }
        
        data_order = getIntent().getStringExtra("data_order");
        data_order_rate = getIntent().getStringExtra("data_order_rate");
        
        order.init(ctx, data_order, data_order_rate);

        // Lets the alarm appear over the lock screen, wakes the display and keeps it on while the
        // screen is showing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
				                 	WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
				                 		WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        
        mediaPlayer.play("rington_alarm_order_reserved");
        
        buttonAccepted  = (Button) findViewById(R.id.buttonAccepted);        
        buttonAccepted.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doAccepted();
			}
		});
        
        buttonCanceled  = (Button) findViewById(R.id.buttonCanceled);
        buttonCanceled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				doCanceled();
			}
		});
		
		listInfo = (ListView) findViewById(R.id.listInfo);        
		adapterInfo = new AdapterOrder2Info(ctx);        
		listInfo.setAdapter(adapterInfo);
		
		adapterInfo.addOrder(order);
		
		setTitle(getString(R.string.title_alarm_order_reserved));
    }

    @Override
	protected void onPause() {
    	Dialogs.dismissProgressDialog(ctx);
    	super.onPause();
	} 

	@Override
	public void onBackPressed() {

	}
    
    /**
     * Accepting needs no server call. The button is disabled first so that a second tap cannot
     * repeat the action.
     */
    private void doAccepted(){
		buttonAccepted.setEnabled(false);
		if (mediaPlayer != null){
			mediaPlayer.stop();
		}
		finish();
    }
	
    
    private void doCanceled(){
		buttonCanceled.setEnabled(false);
		
		if (mediaPlayer != null){
			mediaPlayer.stop();
		}
		
		Dialogs.showProgressDialog(ctx, getString(R.string.cancel), getString(R.string.wait));
		
		Thread mDetailOrder = new Thread(new Runnable(){

			@Override
			public void run() {
				boolean ok = true;
				
				// Runs off the UI thread because the API call blocks. A null result means no
				// usable reply: the button is re-enabled and the progress dialog is closed.
				Bundle result_api = renrarex.UnReservOrder(order.id);
				
				if (result_api == null){
					showToast(ctx.getString(R.string.error_connection));
					handler.post(new Runnable() {
	                    public void run() {
	                		buttonCanceled.setEnabled(true);
	                    }
	                }); 
					Dialogs.dismissProgressDialog(ctx);
				}
				else {	
					int code = result_api.getInt("code");
					// -8: session expired, re-authorize and retry
					if (code == ApiRenrarex.CODE_ERROR_AUTH){
						if (!renrarex.ReAuth()){
							showToast(ctx.getString(R.string.error_connection));
							handler.post(new Runnable() {
			                    public void run() {
			                		buttonCanceled.setEnabled(true);
			                    }
			                }); 
							Dialogs.dismissProgressDialog(ctx);
							return;
						}
						else {
							// After re-authorisation, a new ApiRenrarex is created and initialised
							// before the single retry. A second auth error is not retried; its
							// code falls through to the check below and is reported as a failure.
							renrarex = new ApiRenrarex();
				            renrarex.init(ctx);
				            
				            Bundle result_api2 = renrarex.UnReservOrder(order.id);
							if (result_api2 == null){
								showToast(ctx.getString(R.string.error_connection));
								handler.post(new Runnable() {
				                    public void run() {
				                		buttonCanceled.setEnabled(true);
				                    }
				                }); 
								Dialogs.dismissProgressDialog(ctx);
								return;
							}
							code = result_api2.getInt("code");			
						}
					}
					
					// Only codes 1, -1 and -2 count as success. Any other code, such as 0, shows
					// error_app_param and re-enables the button so the user can try again.
					if ((code != 1) && (code != -1) 
							&& (code != -2)){
						ok = false;
					}
					
					if (!ok){
						showToast(ctx.getString(R.string.error_app_param));
						runOnUiThread(new Runnable() {
		                    public void run() {
		                		buttonCanceled.setEnabled(true);
		                    }
		                }); 
					}
					else {
                        // Removing the stored reservation and cancelling its alarm use the same
                        // order id and data that started this screen; the broadcast asks the
                        // history list to reload.
                        DbAdapterOrder dbHelper = DbAdapterOrder.getInstance(ctx);
                        dbHelper.deleteOrderReserved(order.id);
						AlarmOrderReserved.cancelAlarm(ctx, data_order, data_order_rate);
                        Intent intent = new Intent("ru.renrarex.renrarexTaxi.FragmentHistoryOrders.FilterUpdate");
                        ctx.sendBroadcast(intent);
						finish();
					}
					Dialogs.dismissProgressDialog(ctx);
				}
			}    		
    	});
		mDetailOrder.start();
    }

	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu items for use in the action bar
        getMenuInflater().inflate(R.menu.menu_alarm_order_reserved, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.menu_close:
                finish();
                break;
        }
        return true;
    }
    
    @Override
	protected void onDestroy() {
    	if (mediaPlayer != null){
			mediaPlayer.stop();
		}
		super.onDestroy();
	}
    
    /**
     * Posts to the UI handler, so the worker thread can call this to show a toast.
     */
    private void showToast(String text){
		final String _text = text;
		handler.post(new Runnable() {
            public void run() {
            	Toast.makeText(ctx, _text, Toast.LENGTH_LONG).show();
            }
        }); 
	}

}
