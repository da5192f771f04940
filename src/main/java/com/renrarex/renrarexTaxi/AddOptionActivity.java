/*
 * Lets the driver switch options on or off for an order and set their quantities, saving each
 * change to the server before the list reflects it. A row click in CustomItemClickListener stores
 * the row's holder, and setOptions then sends 0, 1 or a chosen quantity. checkOptionCountDialog
 * handles options that take a quantity. save sends the value on a worker thread and, on success,
 * runs a callback that updates arrayOption and the adapter's orderOptionsState JSON through
 * setOptionCountInAdapter. It then broadcasts that JSON so other screens can see the new option
 * set.
 */
package com.renrarex.renrarexTaxi;

import Adapter.SaveOptionAdapter;

import Db.DbAdapterSetting;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddOptionActivity extends ActivityBase {

	private Context ctx;
	private ListView lvOptions;
	private SaveOptionAdapter adapter;
	private ApiRenrarex renrarex;
	private Handler handler;
	/**
	 * Row of the item last clicked; set by the click listener before setOptions runs, and read by
	 * the save callbacks to update that row.
	 */
	private SaveOptionAdapter.ViewHolder holder;
	/**
	 * Option id to quantity, updated only after the server accepts a change; unchecking removes
	 * the id.
	 */
	public HashMap<String, String> arrayOption = new HashMap<String, String>();
	private String order_id = "";
	private DbAdapterSetting pref_db;

	/**
	 * JSON text of the option catalogue, kept so a recreated activity rebuilds the same list.
	 */
	private String optionsCatalog = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_option_activity_layout);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ctx = this;
		renrarex = new ApiRenrarex();
		renrarex.init(ctx);
		handler = new Handler();

		lvOptions = (ListView) findViewById(R.id.lvOptions);
		lvOptions.setEmptyView(findViewById(R.id.textListEmpty));

		pref_db = DbAdapterSetting.getInstance(ctx);

        // A restored state takes priority over the stored catalogue, which defaults to an empty
        // array "[]".
        if (savedInstanceState != null)
            optionsCatalog = savedInstanceState.getString("options");
        else
		    optionsCatalog = pref_db.getString("options_order_array", "[]");

        JSONArray options = new JSONArray();
        // Unparsable or missing text leaves options as an empty array, so the adapter always gets
        // valid JSON.
        try {
            if (optionsCatalog!=null && !optionsCatalog.equals("[]"))
                options = new JSONArray(optionsCatalog);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        adapter = new SaveOptionAdapter(this, renrarex, options.toString());

		lvOptions.setAdapter(adapter);
		lvOptions.setOnItemClickListener(new CustomItemClickListener());

		// Without extras, order_id stays "" and save does nothing, so taps change no state.
		if (getIntent().getExtras() != null) {
			order_id = getIntent().getExtras().getString("order_id");
			// The order's current option state replaces the adapter's, so rows open already
			// checked to match the order.
			if (getIntent().getExtras().containsKey(
					"order_allow_options"))
				adapter.orderOptionsState = getIntent().getExtras().getString(
						"order_allow_options");
		}
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString("options", optionsCatalog);
        super.onSaveInstanceState(outState);
    }

    @Override
	protected void onPause() {
		super.onPause();
        // The activity closes whenever it leaves the foreground.
        finish();
	}

	private void checkOptionCountDialog() {
		AlertDialog.Builder alertDialog = new AlertDialog.Builder(ctx);
		alertDialog.setTitle(ctx.getString(R.string.select_quanity));
		View dialogView = LayoutInflater.from(ctx).inflate(
				R.layout.dialog_count_option_layout, null);
		Button plusButton = (Button) dialogView.findViewById(R.id.button);
		Button minusButton = (Button) dialogView.findViewById(R.id.button4);
		final TextView tvCount = (TextView) dialogView
				.findViewById(R.id.textView9);

		// A one-element array so the anonymous click listeners can change the count; it starts at
		// 1.
		final int count [] = {1};

		plusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                count[0]++;
				tvCount.setText(String.valueOf(count[0]));
			}
		});

		minusButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The minus button stops at 0; a 0 is then refused by the OK handler below.
				if (count[0] > 0)    {
                    count[0]--;
					tvCount.setText(String.valueOf(count[0]));
				}
			}
		});

		alertDialog.setView(dialogView);
		alertDialog.setPositiveButton(ctx.getString(R.string.label_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						final String quanity = tvCount.getText().toString();

						// The quantity is read back from the text view. For example, two plus taps
						// from 1 show "3", and 3 is saved.
						int quanity_int = Integer.parseInt(quanity);
						if (quanity_int > 0) {
							// Runs on the worker thread in save, so the view changes are posted
							// back with runOnUiThread.
							save(String.valueOf(holder.id_option), quanity, new Runnable() {
								@Override
								public void run() {
									arrayOption.put(holder.id_option, quanity);
									setOptionCountInAdapter(holder.id_option,
											quanity);
									runOnUiThread(new Runnable() {
										@Override
										public void run() {
											holder.checkBox.setChecked(true);
											// The title gets the option name with its quantity, as
											// built by the catalogue.
											holder.tvTitle
													.setText(adapter.optionsCatalog.GetNameCountById(
                                                            Integer.parseInt(holder.id_option),
                                                            quanity));
										}
									});
								}
							});
						} else {
							Toast.makeText(ctx,
									ctx.getString(R.string.count_less_zero),
									Toast.LENGTH_SHORT).show();
						}
					}
				});
		alertDialog.setNegativeButton(ctx.getString(R.string.label_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		alertDialog.show();
	}

	// установака опции, если есть кол-во, диалог
	public void setOptions(final int id_option) {
		// A checked row is always unchecked by sending quantity 0, whatever its quantity was.
		if (holder.checkBox.isChecked()) {
			save(String.valueOf(id_option), "0", new Runnable() {
				@Override
				public void run() {
					arrayOption.remove(holder.id_option);
					setOptionCountInAdapter(holder.id_option, "0");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							holder.checkBox.setChecked(false);
							holder.tvTitle
									.setText(adapter.optionsCatalog
                                            .GetNameById(Integer.parseInt(holder.id_option)));
						}
					});

				}
			});

		} else {
			// A catalogue quantity above 0 marks an option that takes a count, so the driver picks
			// one first; other options are sent as 1.
			if (Integer.parseInt(adapter.optionsCatalog
					.getQuanity(id_option)) > 0) {
				// если есть кол-во, открываем диалог, прси выборе
				// кол-ва записываем в адаптер
				checkOptionCountDialog();
			} else {
				save(String.valueOf(id_option), "1", new Runnable() {
					@Override
					public void run() {
						arrayOption.put(holder.id_option, "1");
						setOptionCountInAdapter(holder.id_option, "1");
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								holder.checkBox.setChecked(true);
							}
						});
					}
				});
			}
		}
	}

	/**
	 * Keeps orderOptionsState, a JSON array of {"i": id, "c": count}, in step with a saved change.
	 * A count of "0" removes the matching entry. Any other count overwrites it or appends a new
	 * one. For example, [{"i":"5","c":"1"}] with ("5","3") becomes [{"i":"5","c":"3"}], with
	 * ("5","0") becomes [], and with ("7","2") gains {"i":"7","c":"2"}.
	 */
	private void setOptionCountInAdapter(String id, String count) {
		try {
			boolean found = false;

			JSONArray orders_options = new JSONArray(adapter.orderOptionsState);
			int index = -1;
			for (int i = 0; i < orders_options.length(); i++) {
				JSONObject item = orders_options.getJSONObject(i);
				// Only the first entry with this id is handled because of the break.
				if (item.has("i") && item.getString("i").equals(id)) {
					found = true;
                    if (count.equals("0")) {
                        index = i;
                    } else {
                        item.put("c", count);
                    }
					break;
				}
			}

			// The entry is dropped by copying the other entries into a new array.
			if (index >= 0) {
				JSONArray new_orders_options = new JSONArray();
				for (int i = 0; i < orders_options.length(); i++) {
					if (i != index) {
						new_orders_options.put(orders_options.get(i));
					}
				}
				orders_options = new_orders_options;
			}

			if (!found && !count.equals("0")) {
				JSONObject item = new JSONObject();
				item.put("i", id);
				item.put("c", count);
				orders_options.put(item);
			}

			adapter.orderOptionsState = orders_options.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/*
	 * Устанавливаем опцию на сервер (общий метод) В завивимости от
	 * кол-ва(количество, чекбакс, удалить)
	 */

	private void save(final String optionId, final String optionValue,
			final Runnable onSuccess) {
		// The progress dialog and worker thread start only when an order id exists; otherwise no
		// request is made and onSuccess never runs.
		if (order_id != null && !order_id.equals("")) {
			Dialogs.showProgressDialog(ctx, "", ctx.getString(R.string.wait));
			new Thread(new Runnable() {
				@Override
				public void run() {
					boolean success = renrarex.setOptionForOrder(order_id,
							optionId, optionValue);
					if (success)
						{
							// This must run before the broadcast is built, because the broadcast is
							// made from the adapter's orderOptionsState after the callback has updated it.
							onSuccess.run();
							Bundle b = new Bundle();
							b.putString("order_options",
									adapter.orderOptionsState);

							Intent i = new Intent(
                                    "com.renrarexTaxi.newOrderOptions");
							i.putExtras(b);
							// Only receivers holding the app's C2D_MESSAGE permission get the new
							// option state.
							ctx.sendBroadcast(i, Manifest.permission.C2D_MESSAGE);

						}
					else
						handler.post(new Runnable() {

							@Override
							public void run() {
								Toast.makeText(ctx,
										ctx.getString(R.string.error_connection),
										Toast.LENGTH_LONG).show();
							}
						});
					// The progress dialog is dismissed after both success and failure.
					Dialogs.dismissProgressDialog(ctx);
				}
			}).start();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			retValue = false;
		}
		return retValue;
	}

	private class CustomItemClickListener implements
			AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			holder = (SaveOptionAdapter.ViewHolder) view.getTag();

			// Maps the list position to the option id used for the catalogue lookups and the
			// server call.
			int id_option = adapter.optionsCatalog.GetIdByIndex(position);
			if (adapter.optionsCatalog.getEditableById(id_option)) {
				setOptions(id_option);
			} else {
				Toast.makeText(AddOptionActivity.this, R.string.option_uneditable, Toast.LENGTH_LONG).show();
			}
		}

	}

}
