/*
 * Shows the cached balance, balance limit and currency from the settings store, a running order
 * total loaded from the server, and two entries that open server-generated HTML reports.
 * onCreateView reads the cached settings, fills the text views and wires the click listeners. Then
 * updata_total_cost fetches the totals on a background thread and posts them to the views through
 * the handler. Each report URL is the API base for the stored code plus a fixed path.
 */
package fragments;

import Db.DbAdapterSetting;

import Tools.ApiRenrarex;
import Tools.HttpTransport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.ActivityHtmlContainer;
import com.renrarex.renrarexTaxi.ActivityParking;
import com.renrarex.renrarexTaxi.R;
import com.yandex.metrica.YandexMetrica;

import org.json.JSONException;
import org.json.JSONObject;

public class FragmentReports extends Fragment 
{
	private Context ctx;
	private ApiRenrarex renrarex;
	/**
	 * Created when the fragment is constructed, so it is tied to the looper of the constructing
	 * thread; updata_total_cost relies on that being the main thread to touch the views.
	 */
	private Handler handler = new Handler();
	private Button bt_change;
	private TextView tv_balance, tv_balance_limit, tv_order_cost_total, tv_order_datails;	
	private DbAdapterSetting pref_db;
	private String code_taxi = "null";
	/**
	 * These defaults match the fallbacks used in onCreateView, so unset values show as "-" and the
	 * currency as blank.
	 */
	private String balance = "-", balance_limit = "-", currency = "";
	private LinearLayout llReport1, llReport2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		yaTransition(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rview = inflater.inflate(R.layout.fragment_reports, container, false);
		ctx = getActivity();
		renrarex = new ApiRenrarex();
		renrarex.init(ctx);
		
		pref_db = DbAdapterSetting.getInstance(ctx);
		// Only used later to build the report URLs.
		code_taxi = pref_db.getString("code", "null");
		balance = pref_db.getString("balance", "-");
		balance_limit = pref_db.getString("min-balance", "-");
		currency = pref_db.getString("currency", "");
		
		initViews(rview);
		
		// For example, a balance of "150" with currency "RUB" shows as "150 RUB".
		tv_balance.setText(balance + " " + currency);
		tv_balance_limit.setText(ctx.getString(R.string.limit_balance) + ": " + balance_limit + " " + currency);
		// A placeholder that stays in place until the server totals arrive, and remains if the
		// fetch fails.
		tv_order_cost_total.setText("- " + currency);
		
		//нажатие на кнопку изменения баланса
		bt_change.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ActivityParking) ctx).loadFragment(R.string.drawername_balans);
			}
		});
		
		//нажатие на первый блок (отчеты по заказам)
		llReport1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The orders report lives at the API base for code_taxi followed by
				// "report/orders/".
				String url = HttpTransport.GetUrlApi(ctx, code_taxi) + "report/orders/";
				Intent intent = new Intent();
				intent.putExtra("url", url);
				intent.putExtra("title", getString(R.string.report_orders_pays));
				intent.putExtra("html_container", "1");
				intent.setClass(ctx, ActivityHtmlContainer.class);
				startActivity(intent);
			}
		});
		
		//нажатие на второй блок (отчет по кассе)
		llReport2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same as the first block, with the cash report path "report/cash/" and its own
				// title.
				String url = HttpTransport.GetUrlApi(ctx, code_taxi) + "report/cash/";
				Intent intent = new Intent();
				intent.putExtra("url", url);
				intent.putExtra("title", getString(R.string.report_2_title));
				intent.putExtra("html_container", "1");
				intent.setClass(ctx, ActivityHtmlContainer.class);
				startActivity(intent);
			}
		});

		// Called after initViews so that the runnable it posts finds the text views already bound.
		updata_total_cost();
		return rview;
	}

	private void initViews(View rview) {
		tv_balance = (TextView) rview.findViewById(R.id.textViewBalance);
		tv_balance_limit = (TextView) rview.findViewById(R.id.textViewBalanceLimit);
		tv_order_cost_total = (TextView) rview.findViewById(R.id.textViewTotalCost);
		tv_order_datails = (TextView) rview.findViewById(R.id.textViewTotalDetail);
		bt_change = (Button) rview.findViewById(R.id.button_change);
		llReport1 = (LinearLayout) rview.findViewById(R.id.llReport1);
		llReport2 = (LinearLayout) rview.findViewById(R.id.llReport2);
	}

	private void updata_total_cost(){
		new Thread(){
            public void run(){
            	final JSONObject totaly = renrarex.GetReportTotalDays();
            	// A null response leaves the placeholders as they are and shows no error.
            	if(totaly != null){
            		handler.post(new Runnable() {
            			@Override
                        public void run() {
                         	try{
                         		// "dist" is divided by 1000 and labelled in kilometres, for
                         		// example 12345 becomes 12.345. A missing "dist" leaves both views
                         		// untouched, while a missing "count" leaves the cost updated but
                         		// the details unchanged.
                         		float distance = totaly.getInt("dist")/1000f;
                         		tv_order_cost_total.setText(totaly.getString("cost") + " " + currency);
                         		tv_order_datails.setText(totaly.getString("count") + " " + ctx.getString(R.string.unit) +
                         								" / " + distance + " " + ctx.getString(R.string.km));
                         	}catch (JSONException e) {
                         		e.printStackTrace();
                         	}
            			}
                    });
            	}
            }
		}.start();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.fragment_reports, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean menu_active = false;
		// Only item id 1 is passed to the superclass; every other id returns false.
		switch (item.getItemId()) {
			case 1:
				menu_active = super.onOptionsItemSelected(item);
				break;
			default:
				menu_active = false;
				break;
		}
		return menu_active;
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
						.put("ОТЧЁТЫ", "")
						.toString()
				);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
