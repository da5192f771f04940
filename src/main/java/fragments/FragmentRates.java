/*
 * Shows the list of tariffs fetched from the server and, once the user confirms a choice, places
 * an order with that tariff and opens the order screen. onCreateView builds the adapter and list,
 * then initTarifs fetches the tariffs on a background thread and posts the result to the main
 * thread through the handler. listTarifs holds the same array the adapter shows, so a click
 * position maps straight to a tariff id. A click opens a yes/no dialog whose yes button runs
 * startOrderBort, also off the main thread. Pausing and view destruction close the dialogs the
 * fragment may have left open.
 */
package fragments;

import Adapter.AdapterOrderBortTarifs;

import Models.Order;

import Tools.ApiRenrarex;
import Tools.Dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ActivityOrder;
import com.renrarex.renrarexTaxi.R;
import com.yandex.metrica.YandexMetrica;

import java.lang.reflect.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentRates extends Fragment
{
	private Context context;
	private AdapterOrderBortTarifs adapter;
	private android.os.Handler handler;
	/**
	 * Usable only after onCreateView calls init with the activity context, which happens before
	 * any request is made.
	 */
	private ApiRenrarex renrarex = new ApiRenrarex();
	private ListView listRates;
	/**
	 * Belongs to this instance. It stays null until the first item click.
	 */
	private AlertDialog alertDialog;
	/**
	 * Written by the background fetch in initTarifs; it stays null until a fetch succeeds and is
	 * set back to null by a failed one, which is why the click listener checks it.
	 */
	private JSONArray listTarifs;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Needed so that onCreateOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		yaTransition(savedInstanceState);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_default, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rview = inflater.inflate(R.layout.fragment_rates, container, false);
		context = getActivity();
		renrarex.init(context);
		// Created on the main thread here, so it is tied to that thread's looper; the worker
		// threads post every toast and adapter update through it.
		handler = new android.os.Handler();

		initContent(rview);
		
		return rview;
	}

	@Override
	public void onPause() {
		dissmisDialogs();
		
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		dissmisDialogs();
		
		super.onDestroyView();
	}
	
	private void initTarifs() {
		// Shown before the thread starts; the thread closes it at the end of both the success and
		// the failure branch.
		Dialogs.showProgressDialog(context, context.getString(R.string.wait), context.getString(R.string.loading));

		// поток запроса тарифов
		new Thread(new Runnable() {
	        public void run() {
	        	listTarifs = renrarex.getTarifsFromOrderBort();
	        	
				if(listTarifs != null) { // если есть массив с данными, заполняем список полученными данными
					handler.post(new Runnable() {
			             public void run() {
			            	 	// The adapter is fed on the main thread because the ListView reads
			            	 	// it from there.
			            	 	adapter.updateData(listTarifs);
			             }
					});
				} else { // если нет данных
					 handler.post(new Runnable() {
			             public void run() {
			            	 Toast.makeText(context, context.getText(R.string.error_connection), Toast.LENGTH_SHORT).show();
			             }
					 });
				}
				Dialogs.dismissProgressDialog(context);
	        }
		}).start();
	}
	
	private void initContent(View rview) 
	{
		/* область для работы с функцией "Заказ с борта"
		 * */
		adapter = new AdapterOrderBortTarifs(context, null); //инициализация адаптера
		
		listRates = (ListView)rview.findViewById(R.id.listRates); //получаем список для списка тарифов
		listRates.setEmptyView(rview.findViewById(R.id.LinearLayoutListEmpty)); // устанавливаем контейнер для списка на случай если данных нет
		listRates.setAdapter(adapter); //устанавливаем адаптер в наш список тарифов

		initTarifs(); //запрашиваем актуальные тарифы
				
		listRates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int pos, long arg3) {
        		if (listTarifs != null) { // если наш массив не пуст, получаем id тарифа
	        		try {
	        			// The row position indexes listTarifs directly, so rows must stay in array
	        			// order: tapping the third row (pos 2) reads the id of listTarifs[2]. A
	        			// missing id or an out-of-range position only prints the exception.
	        			String id = listTarifs.getJSONObject(pos).getString("id");
	        			showDialogRateItemClick(id); 
	        		} catch (JSONException e) {
						e.printStackTrace();
					}
        		}
            }
        });
	}
	
	/**
	 * Builds a new dialog on each click and keeps only the latest one in alertDialog, so
	 * dissmisDialogs closes the one currently shown.
	 */
	public void showDialogRateItemClick (final String id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(context.getString(R.string.asc_taxometr_turn_on));
		builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		builder.setPositiveButton(context.getString(R.string.yes), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				String lat = "";
				String lon = "";
				startOrderBort(lat, lon, id); // передаем id в функцию постороения заказа машине
			}
		});
		builder.setNegativeButton(context.getString(R.string.no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		alertDialog = builder.create();
		// A touch outside does not close it; the back key still cancels it through the cancel
		// listener.
		alertDialog.setCanceledOnTouchOutside(false);
		alertDialog.show();
	}
	
	private void startOrderBort (final String lat, final String lon, final String id_rate) {
		// Runs on the main thread, because it is called from the dialog's yes button.
		Dialogs.showProgressDialog(context, context.getString(R.string.waiting_order), context.getString(R.string.wait));
		new Thread(new Runnable() {
	        public void run() 
	        {
	        	// Blocking network call, which is why it runs inside this worker thread.
	        	JSONObject jsonResponse = renrarex.startOrderBort(lat, lon, id_rate);
				if(jsonResponse == null) 
				{
					 handler.post(new Runnable() {
			             public void run() {
			            	 Toast.makeText(context, context.getText(R.string.error_connection), Toast.LENGTH_SHORT).show();
			             }
					 });
					 Dialogs.dismissProgressDialog(context);
				} else 
				{
					try {
						// Expects the response to have the shape d.order.rate. If any level is
						// missing, no order screen opens and a connection error is shown.
						JSONObject order = jsonResponse.getJSONObject("d").getJSONObject("order");
						JSONObject data_order_rate = order.getJSONObject("rate");
						// Opens the order screen with the order and its rate passed as JSON
						// strings and the status set to STATUS_ORDER_TOOK.
						ActivityOrder.startIntent(context, Order.STATUS_ORDER_TOOK, order.toString(), data_order_rate.toString(), 0, 2);
					} catch (JSONException e) {
						e.printStackTrace();
						handler.post(new Runnable() {
							public void run() {
								Toast.makeText(context, context.getText(R.string.error_connection), Toast.LENGTH_SHORT).show();
							}
						});
					}
					Dialogs.dismissProgressDialog(context);
				}    
	        }
		}).start();
	}

	/**
	 * Called from both onPause and onDestroyView, so it usually runs twice when the view is torn
	 * down. The null check covers the case where no row was ever clicked.
	 */
	private void dissmisDialogs() {
		Dialogs.dismissProgressDialog(context);
		Dialogs.dismissDialogRate(context);
		if (alertDialog != null) {
			alertDialog.dismiss();
		}
	}
	
	@Override
	public void onDetach() {

		super.onDetach();
		
		try {
		      // After the superclass detach, clears Fragment's private mChildFragmentManager field
		      // by reflection. If the field is absent or cannot be accessed, the error is rethrown
		      // as a RuntimeException instead of being ignored.
		      Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
		      childFragmentManager.setAccessible(true);
		      childFragmentManager.set(this, null);

		} catch (NoSuchFieldException e) {
		      throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
		      throw new RuntimeException(e);
		}
	}

	// отправляет событие перехода в метрику при первом создании фрагмента
	private void yaTransition(Bundle savedInstanceState) {
		if (savedInstanceState == null) {
			try {
				// The payload is a JSON object with a single key naming this screen and an empty
				// value, sent as a string.
				YandexMetrica.reportEvent(
						"ПЕРЕХОД",
						new JSONObject()
							.put("ТАКСОМЕТР", "")
							.toString()
				);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
