/*
 * Lists order history records from a database cursor: completed orders, reserved orders and
 * taximeter trips, marked by a "type" of 1, 2 or 3. bindView rebuilds an Order or OrderRate from
 * the stored columns, tags the row view with it and sets a click listener that opens a
 * type-specific action menu. Item 0 shows details and item 1 deletes. Completed and taximeter
 * records are deleted locally at once. Reserved ones are first released on the server, then their
 * AlarmOrderReserved alarm is cancelled and the record removed. Each deletion sends two
 * broadcasts.
 */
package Adapter;

import Db.DbAdapterOrder;

import Models.Order;
import Models.OrderRate;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.R;

import receivers.AlarmOrderReserved;

public class AdapterOrderHistory extends CursorAdapter {
	private Cursor cursor;
	private Context ctx;
	private ApiRenrarex renrarex;
	/**
	 * Created without a looper argument, so it posts to the thread that built the adapter; server
	 * results return to it.
	 */
	private Handler handler;
	/**
	 * Keeps the latest action menu so dismissDialog can close it.
	 */
	private AlertDialog alert;

	public AdapterOrderHistory(Context context, Cursor c) {
		super(context, c);
		ctx = context;
		cursor = c;
		renrarex = new ApiRenrarex();
        handler = new Handler();
        
        renrarex.init(ctx);
	}
	
	public int getBackgroundColor(Context context) {
		// Only index 0, the theme background, is read. 0xFF00FF is the fallback when the attribute
		// has no colour.
		final TypedArray styledAttributes = context.obtainStyledAttributes(new int[]{android.R.attr.colorBackground, android.R.attr.textColorPrimary});  

		int backgroundColor = styledAttributes.getColor(0, 0xFF00FF);
		styledAttributes.recycle();

		return backgroundColor;
	}

	
	@Override
	public void bindView(final View view, final Context context, Cursor cursor) {
		
		TextView textName = (TextView) view.findViewById(R.id.textViewRoute);
		TextView textData = (TextView) view.findViewById(R.id.textViewDate);
		TextView textCost = (TextView) view.findViewById(R.id.textViewCost);
		TextView textType = (TextView) view.findViewById(R.id.textViewTypeOrder);
		
		try {
		
			textName.setText(cursor.getString(cursor.getColumnIndex("name")));
			textData.setText(cursor.getString(cursor.getColumnIndex("date")));
			textCost.setText(renrarex.getCostString(cursor.getFloat(cursor.getColumnIndex("cost"))));
			final int id_record = cursor.getInt(cursor.getColumnIndex("_id"));
			final int type_order = cursor.getInt(cursor.getColumnIndex("type"));
			final String data_order = cursor.getString(cursor.getColumnIndex("obj_order"));
			final String data_rate = cursor.getString(cursor.getColumnIndex("obj_rate"));
	
			// тип записи: 1 - выполненный заказ, 2 - резерв, 3 - заказ по таксометру
			final String[] itemsAlertMenu = getItemMenu(type_order);
			// Completed and taximeter rows get the theme background. Reserved rows keep the
			// layout's own background and prefix their date with a filing-date label.
			if(type_order == 1) {
				final Order order = new Order(ctx, data_order, data_rate);
				order.route.setIngnoreOrderToShow(true);
				
				view.setTag(order);
				view.setBackgroundColor(getBackgroundColor(context));
				
				textType.setText(ctx.getString(R.string.order_completed_company));
				textName.setText("#" + String.valueOf(order.id) + ", " + order.route.toString());
			}else if(type_order == 2) {
				
				final Order order = new Order(ctx, data_order, data_rate);
				
				view.setTag(order);
				
				textType.setText(ctx.getString(R.string.order_reseeved_company));
				textData.setText(ctx.getString(R.string.filing_date) + " " + cursor.getString(cursor.getColumnIndex("date")));
				
				textName.setText("#" + String.valueOf(order.id) + ", " + order.route.toString());
			}else if(type_order == 3) {
				final OrderRate rate = new OrderRate(context, data_rate);
	
				view.setTag(rate);
				
				textType.setText(ctx.getString(R.string.order_completed_taxometer));
				view.setBackgroundColor(getBackgroundColor(context));
			}
			
			// The listener captures this row's id, type and menu. The model object is read back
			// from the view's tag when an item is chosen.
			view.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AlertDialog.Builder builderAlert = new AlertDialog.Builder(ctx);
					builderAlert.setTitle(ctx.getString(R.string.actions));
					
					builderAlert.setItems(itemsAlertMenu, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int item) {
							
							if(type_order == 1) {
								
								switch(item) {
								
								case 0: {
									Dialogs.showDialogOrder(ctx, (Order)view.getTag());
									break;
								}
								
								case 1: {
									removeRecordCompleteOrder(id_record);
									break;
								}
								}
								
							}else if(type_order == 3) {
								
								switch(item) {
								
								case 0: {
									Dialogs.showDialogRate(ctx, (OrderRate)view.getTag());
									break;
								}
								
								case 1: {
									removeRecordCompleteOrder(id_record);
									break;
								}
								}
								
							}else if(type_order == 2) {
								
								switch(item) {
								case 0: {
									Dialogs.showDialogOrder(ctx, (Order)view.getTag());
									break;
								}
								
								case 1: {
									// Reads the tag of the clicked view, which is the same view
									// the listener was set on.
									Order order = (Order)v.getTag();
									removeRecordReserveOrder(id_record, order.id);
									break;
								}
								
								}
								
							}
							
						}
					});
					
					alert = builderAlert.create();
					alert.show();
				}
			});
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Sent after every deletion; the action strings must match the filters of the two history
	 * screens for them to reload.
	 */
	private void sendUpdateHistory() {
		Intent intent = new Intent("ru.renrarex.renrarexTaxi.FragmentHistoryOrders.FilterUpdate");
		ctx.sendBroadcast(intent);
		Intent intent1 = new Intent("ru.renrarex.renrarexTaxi.ActivityOrderHistory.FilterUpdate");
		ctx.sendBroadcast(intent1);
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = LayoutInflater.from(context).inflate(R.layout.item_order_history, parent, false);
		// Binding here is in addition to the bindView call CursorAdapter makes itself.
		bindView(view, context, cursor);
        return view;
	}
	
	private void removeRecordReserveOrder(final int id_record, final int id_order) {
		try {
			Dialogs.showProgressDialog(ctx, ctx.getString(R.string.loading), ctx.getString(R.string.wait));
				
			new Thread(new Runnable() {
	            public void run() {
	            	// The network call runs on this worker thread, and its result is handled
	            	// through the handler.
	            	final Bundle result = renrarex.UnReservOrder(id_order);
	            	        
	                handler.post(new Runnable() {
	                    public void run() {
	                    	boolean success = false;
	                		
	                		if(result != null) {
		                		 if(result.containsKey("code")) {
		                			 
		                			 // Codes 1, -1 and -2 all count as success and remove the
		                			 // local record. A null result, a missing code or any other
		                			 // code shows a connection error and keeps the record.
		                			 if(result.getInt("code") == 1 || result.getInt("code") == -1 ||
		                					 result.getInt("code") == -2) 
		                				 
		                				 success = true;
		                		 }
	                		}
	                		
	                		if(success) {
	                			DbAdapterOrder dbHelper = DbAdapterOrder.getInstance(ctx);
	            				// По идентификатору id получаем из БД объект Cursor
	            				Cursor cursor = dbHelper.fetch(id_record);
	            				// Ставим позицию курсора на первую строку выборки
	            				if(cursor.moveToFirst()) {
	                    			
	                    			String data_order = cursor.getString(cursor.getColumnIndex("obj_order"));
	                    			String data_order_rate = cursor.getString(cursor.getColumnIndex("obj_rate"));
	
	                    			AlarmOrderReserved.cancelAlarm(ctx, data_order, data_order_rate);
	                    		}
	            				cursor.close();
	                			dbHelper.delete(id_record);
	                			
	                			sendUpdateHistory();
	                			
	                		}else {
	            				Toast.makeText(ctx, ctx.getString(R.string.error_connection), Toast.LENGTH_LONG).show();
	                		}
	                    }
	                });
	                Dialogs.dismissProgressDialog(ctx);
	            }
	        }).start();
		}catch(Exception e) {
			e.printStackTrace();	
		}
	}
	
	private void removeRecordCompleteOrder(int id_record) {
		try {
			DbAdapterOrder dbHelper = DbAdapterOrder.getInstance(ctx);

			// Deletes locally with no server request, then notifies the history screens.
			dbHelper.delete(id_record);
			
			sendUpdateHistory();	
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	public String[] getItemMenu(int type_order) {
		// An unknown type returns null, and bindView hands that null menu to setItems.
		String[] result = null;
		
		if(type_order == 1)
			result = ctx.getResources().getStringArray(R.array.order_history_complete);
		else if(type_order == 2)
			result = ctx.getResources().getStringArray(R.array.order_history_reserv);
		else if(type_order == 3)
			result = ctx.getResources().getStringArray(R.array.order_history_taxometr);
		
		return result;
	}
	
	public void dismissDialog() {
		if(alert != null)
			alert.dismiss();
	}
	
	public void update(Context context, Cursor c) {
		ctx = context;
		cursor = c;
		// changeCursor closes the previous cursor, so callers must not use it afterwards.
		changeCursor(c);
	}
}
