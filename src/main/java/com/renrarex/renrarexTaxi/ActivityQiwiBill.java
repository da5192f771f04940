/*
 * Lets a driver ask for a QIWI bill for a phone number and an amount, in a dialog-styled window.
 * onCreate restores the last phone used by this service and driver from DbAdapterSetting, and a
 * text watcher keeps a leading "+" on that number. The button checks the input, saves the phone,
 * then runs ApiRenrarex.CreateBill on a background thread. The returned Bundle decides which
 * dialog is posted back to the UI thread. dismissDialogs closes open dialogs in onPause and
 * onDestroy.
 */
package com.renrarex.renrarexTaxi;

import Db.DbAdapterSetting;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class ActivityQiwiBill extends Activity {
	
	private Button buttonBill;
	private EditText editPhone;
	private EditText editCost;
	private DbAdapterSetting pref_db;
	/**
	 * Storage key for the saved phone, built in onCreate from a prefix, the service code and the
	 * driver id, so each driver of each service keeps its own number.
	 */
	private String phone_key = "";
	private String phone_text = "";
	private String cost_key = "";
	private String cost_text = "";
	private float cost_value = 0;
	private ApiRenrarex renrarex = new ApiRenrarex();
	private Context ctx = this;
	private Toast toast;
	private static final String QIWI_PHONE_PREFIX = "qiwi_phone_";
	private static final String QIWI_COST_PREFIX = "qiwi_cost_";
	private AlertDialog alertDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The theme is set after requestWindowFeature and before setContentView, so the layout is
		// inflated with it.
		if(isThemeDark(this)) setTheme(android.R.style.Theme_Dialog);
		else setTheme(android.R.style.Theme_Holo_Light_Dialog);
		setContentView(R.layout.activity_qiwi_bill);
		ctx = this;
		renrarex.init(ctx);
		pref_db = DbAdapterSetting.getInstance(ctx);
		buttonBill = (Button) findViewById(R.id.buttonBill);
		editPhone = (EditText) findViewById(R.id.editPhone);
		editCost = (EditText) findViewById(R.id.editCost);
		editPhone.addTextChangedListener(editPhoneTextWatcher);
		buttonBill.setOnClickListener(buttonBillClick);
		
		String service_name = pref_db.getString("code", "");
		String driver_id = pref_db.getString("id_driver", "0");
		// For example, code "abc" and driver id "7" give "qiwi_phone_abc7".
		phone_key = QIWI_PHONE_PREFIX + service_name + driver_id;
		phone_text = "";
		cost_key = QIWI_COST_PREFIX + service_name + driver_id;
		phone_text = pref_db.getString(phone_key, "");
		// A saved phone means only the amount is left to enter, so focus moves to the cost field.
		if(!phone_text.equals("")) {
			editPhone.setText(phone_text);
			editCost.requestFocus();
		} else editPhone.requestFocus();
		editPhone.setSelectAllOnFocus(true);
		editCost.setSelectAllOnFocus(true);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	/**
	 * Runs on every edit and puts "+" in front of a non-empty number, so typing "7" shows "+7".
	 */
	private TextWatcher editPhoneTextWatcher = new TextWatcher() {
		
		// Keeps the phone number prefixed with "+"
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			String text = editPhone.getText().toString().trim();
			if(text.length() > 0 && !text.substring(0, 1).equals("+")) {
				// The watcher detaches before setText, because setText would fire this callback
				// again inside itself, then moves the cursor to the end so typing continues after
				// the inserted "+".
				editPhone.removeTextChangedListener(this);
				editPhone.setText("+" + editPhone.getText().toString());
				editPhone.setSelection(editPhone.getText().length());
				editPhone.addTextChangedListener(this);
			}
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		
		@Override
		public void afterTextChanged(Editable s) {}
	};
	
	private View.OnClickListener buttonBillClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Cancels the previous toast so repeated taps don't queue messages.
			if(toast != null) toast.cancel();
			phone_text = editPhone.getText().toString().trim();
			// A length of 0 or 1 means the field is empty or holds only the "+" the watcher added.
			if(phone_text.length() <= 1) {
				toast = Toast.makeText(ctx, getString(R.string.qiwi_error_phone), Toast.LENGTH_SHORT);
				toast.show();
			} else {
				// Drops the first character, the "+", so "+123" is sent and stored as "123".
				phone_text = phone_text.substring(1);
				pref_db.put(phone_key, phone_text);
				
				cost_value = 0;
				try {
					// An empty field keeps the value 0. Text that is not a number throws, the
					// exception is only printed, and the value stays 0.
					if(!editCost.getText().toString().trim().equals("")) cost_value = Float.parseFloat(editCost.getText().toString().trim());
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				// Zero here stands for an empty field, a field that is not a number, or a typed
				// zero, and all three get the same cost error.
				if(cost_value == 0) {
					toast = Toast.makeText(ctx, getString(R.string.qiwi_error_cost), Toast.LENGTH_SHORT);
					toast.show();
				} else {
					// The amount is sent in float form, so an entry of "150" goes out as "150.0".
					cost_text = Float.toString(cost_value);
					// The button stays disabled while the request runs, so a second bill can't be
					// started; each result branch turns it back on.
					buttonBill.setEnabled(false);
					Dialogs.showProgressDialog(ctx, getString(R.string.qiwi_button_bill), getString(R.string.wait));
					new Thread(new Runnable() {
						public void run() {
							// A network call, which is why it runs off the UI thread. A null
							// result means no usable response.
							Bundle data = renrarex.CreateBill(phone_text, cost_text);
							Dialogs.dismissProgressDialog(ctx);
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									buttonBill.setEnabled(true);
								}
							});
							// Only the null check comes first, because the later branches read key
							// "c" from the Bundle.
							if(data == null) {
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Showing a dialog on an activity that is finishing would
										// fail, so each result dialog is skipped in that case.
										if(!((Activity)ctx).isFinishing()) {
											AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
											builder.setTitle(ctx.getString(R.string.qiwi_bill_title_error_connection));
											builder.setMessage(ctx.getString(R.string.qiwi_bill_message_error_connection));
											builder.setCancelable(true);
											builder.setPositiveButton(ctx.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {}
											});
											alertDialog = builder.create();
											alertDialog.show();
										}
									}
								});
							} else if(data.getInt("c") == ApiRenrarex.CODE_ERROR_AUTH) {
								// A result code equal to CODE_ERROR_AUTH means the session failed,
								// and the shared session-error dialog is shown.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										Dialogs.showDialogErrorFailSession(ctx);
									}
								});
							} else if(data.getInt("c") == 1) {
								// Code 1 means the bill was created. Both buttons close the
								// activity and send a broadcast.
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(!((Activity)ctx).isFinishing()) {
											AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
											builder.setTitle(ctx.getString(R.string.qiwi_bill_title_success));
											builder.setMessage(ctx.getString(R.string.qiwi_bill_message_success));
											builder.setCancelable(true);
											builder.setPositiveButton(ctx.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													finish();
													Intent intent = new Intent("ru.renrarex.renrarexTaxi.FragmentBalans.Update");
													ctx.sendBroadcast(intent);
												}
											});
											builder.setNeutralButton(ctx.getString(R.string.qiwi_button_instruction), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													// Opens the instruction page in
													// ActivityHtmlContainer, passing its url and title
													// as extras, before finishing.
													Intent instruction = new Intent(ctx, ActivityHtmlContainer.class);
													instruction.putExtra("url", ctx.getString(R.string.qiwi_url_instracrion));
													instruction.putExtra("title", ctx.getString(R.string.title_activity_qiwi_list));
													startActivity(instruction);
													finish();
													Intent intent = new Intent("ru.renrarex.renrarexTaxi.FragmentBalans.Update");
													ctx.sendBroadcast(intent);
												}
											});
											alertDialog = builder.create();
											alertDialog.show();
										}
									}
								});
							}  else {
								// Any other code is shown with the server's text from key "m",
								// copied to a final local for the UI runnable.
								final String message_error = data.getString("m");
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
										if(!((Activity)ctx).isFinishing()) {
											AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
											builder.setTitle(ctx.getString(R.string.qiwi_bill_title_message_error));
											builder.setMessage(message_error);
											builder.setCancelable(true);
											builder.setPositiveButton(ctx.getString(R.string.label_ok), new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {}
											});
											alertDialog = builder.create();
											alertDialog.show();
										}
									}
								});
							}
						}
					}
					).start();
				}
			}
		}
	};
	
	/**
	 * Closes the progress, session-error and last result dialogs so none outlives the window it
	 * belongs to.
	 */
	private void dismissDialogs() {
		Dialogs.dismissProgressDialog(ctx);
		Dialogs.dismissDialogErrorFailSession(ctx);
		if(alertDialog != null) alertDialog.dismiss();
	}
	
	/**
	 * Dismissing on pause as well as on destroy closes the dialogs once the activity leaves the
	 * foreground.
	 */
	@Override
	protected void onPause() {
		dismissDialogs();
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		dismissDialogs();
		super.onDestroy();
	}
	
	/**
	 * Reads the "Theme" preference, where a missing value counts as "AppThemeDark". Only that
	 * exact value gives true, so any other stored value selects the light dialog theme.
	 */
	public boolean isThemeDark(Context context) {
		boolean dark = false;
		String theme = PreferenceManager.getDefaultSharedPreferences(context).getString("Theme", "AppThemeDark");
		if (theme != null) { 
			if (theme.equals("AppThemeDark")) dark = true;
			else if (theme.equals("AppThemeLight")) dark = false;
		}
		return dark;
	}
	
}
