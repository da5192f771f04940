/*
 * Shows a list of invoices built from a JSON array. Each row displays a status icon, phone, cost,
 * date and response text. Only rows with status "created" are clickable. Clicking one opens a
 * dialog with a single cancel entry, which calls doCancelBill; that method asks the server on a
 * worker thread to cancel the bill and then reports the result through broadcast intents. update
 * replaces the array and redraws the list.
 */
package Adapter;

import Models.QiwiInvoice;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterQiwiItem extends BaseAdapter {

	private Context ctx;
	private JSONArray items;
	/**
	 * Holds the most recently created dialog so DismissDialog can close it from outside.
	 */
	public AlertDialog alertDialog;
	private ApiRenrarex renrarex;

	public AdapterQiwiItem(Context context, JSONArray values) {
		ctx = context;
		items = values;
		
		renrarex = new ApiRenrarex();
		renrarex.init(ctx);
	}

	@Override
	public int getCount() {
		return items.length();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("SimpleDateFormat")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A new row is inflated only when there is no recycled view; the child views are looked up
		// again on every call.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.item_qiwi_list, null);
		}

		ImageView image = (ImageView) view.findViewById(R.id.imageView1);
		TextView textIdTrans = (TextView) view.findViewById(R.id.textIdTrans);
		TextView textPhone = (TextView) view.findViewById(R.id.textPhone);
		TextView textCost = (TextView) view.findViewById(R.id.textCost);
		TextView textState = (TextView) view.findViewById(R.id.textState);

		try {
			JSONObject item = items.getJSONObject(position);
			QiwiInvoice qiwi = new QiwiInvoice(item);

			// The transaction id is stored in the row tag only for "created" invoices, and the
			// click listener reads it from there; any other status clears the listener and
			// disables the row.
			if (qiwi.status.equals("created")) {
				view.setTag(qiwi.id_trans);
				view.setEnabled(true);
				view.setOnClickListener(new QiwiItemClickListener());
			} else {
				view.setEnabled(false);
				view.setOnClickListener(null);
			}

			// "created" and "process" share the loading icon; "complete" shows a check and "fail"
			// a cancel icon.
			if (qiwi.status.equals("created") || qiwi.status.equals("process")) {
				image.setImageResource(R.drawable.ic_loading);
			} else if (qiwi.status.equals("complete")) {
				image.setImageResource(R.drawable.ic_check);
			} else if (qiwi.status.equals("fail")) {
				image.setImageResource(R.drawable.ic_cancel);
			}

			String text_phone = "+" + qiwi.phone;
			String text_cost = String.valueOf(qiwi.cost);

			Calendar calendar = Calendar.getInstance();
			calendar.setTimeInMillis(qiwi.date);
			// Formats the invoice time in milliseconds as day.month.year hour:minute in the device
			// time zone.
			SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			String text_date = format.format(calendar.getTime());

			textPhone.setText(text_phone);
			// A "created" invoice shows no state text, and a response text of the literal string
			// "null" is shown as empty too.
			if (qiwi.status.equals("created")) {
				textState.setText("");
			} else if (!qiwi.response_text.equals("null")) {
				textState.setText(qiwi.response_text);
			} else {
				textState.setText("");
			}
			// The field named for the transaction id actually shows the formatted date.
			textIdTrans.setText(text_date);
			textCost.setText(text_cost);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * Replaces the backing array and asks the list to redraw every row from it.
	 */
	public void update(JSONArray values) {
		this.items = values;
		this.notifyDataSetChanged();
	}
	
	public void DismissDialog(){
		if(alertDialog != null){
			alertDialog.dismiss();
		}
	}
	
	private void doCancelBill(final String id_trans) {
		Dialogs.showProgressDialog(ctx, ctx.getString(R.string.qiwi_cancel_bill), ctx.getString(R.string.wait));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// A null result skips both broadcasts, so nothing is reported.
				Bundle data = renrarex.CancelBill(id_trans);
				Dialogs.dismissProgressDialog(ctx);

				if (data != null) {
					// A code of 1 waits two seconds before the broadcast that asks the balance
					// screen to update.
					if (data.getInt("c") == 1) {
						SystemClock.sleep(2000);
						Intent intent = new Intent("ru.renrarex.renrarexTaxi.FragmentBalans.Update");
						ctx.sendBroadcast(intent);
					}
					// The authentication error code sends a separate broadcast that reports a
					// failed session.
					if (data.getInt("c") == ApiRenrarex.CODE_ERROR_AUTH) {
						Intent intent = new Intent("ru.renrarex.renrarexTaxi.FragmentBalans.ErrorFailSession");
						ctx.sendBroadcast(intent);
					}
				}
			}
		}).start();
	}

	/**
	 * Builds a one-entry dialog whose only choice, index 0, cancels the bill of the clicked row.
	 */
	public class QiwiItemClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			final String id_trans = view.getTag().toString();
			String[] items = { ctx.getString(R.string.qiwi_cancel_bill) };

			AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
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
						doCancelBill(id_trans);
						break;
					default:
						break;
					}
					dialog.dismiss();
				}
			});
			alertDialog = builder.create();
			alertDialog.show();
		}
	}

}
