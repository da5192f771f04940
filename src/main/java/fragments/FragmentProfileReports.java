package fragments;

import Db.DbAdapterSetting;

import Tools.HttpTransport;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.ActivityHtmlContainer;
import com.renrarex.renrarexTaxi.R;

/**
 * Two buttons that open server-side reports in ActivityHtmlContainer, with URLs built from the
 * taxi code.
 */
public class FragmentProfileReports extends Fragment {

	// классы для хранения данных
	private Context ctx; // текущий контекст
	private DbAdapterSetting pref_db; // для хранения настроек
	private String code_taxi = "";

	// ui-элементы
	private LinearLayout llReport1;
	private LinearLayout llReport2;

	// элементы для вывода текстовых данных
	private TextView tvReport1;
	private TextView tvReport2;

	public static Fragment newInstance() {
		return new FragmentProfileReports();
	}

	// создаем View попутно проинициализировав все элементы UI и восстановив
	// данные фрагмента, если они им были изменены
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_profile_report, container, false);

		// init system objects
		ctx = getActivity();
		pref_db = DbAdapterSetting.getInstance(ctx);

		// "0" is used when no taxi code is saved yet.
		code_taxi = pref_db.getString("code", "0");

		init(v);

		return v;
	}

	private void init(View v) {
		// переменные для отчета с заказами и выплатами
		llReport1 = (LinearLayout) v.findViewById(R.id.llReport1);
		tvReport1 = (TextView) v.findViewById(R.id.tvReport1);
		llReport1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// генерируем ссылку для отчета и переадресуем на активити за
				// отображением отчета
				String log = HttpTransport.GetUrlApi(ctx, code_taxi) + "report/orders/";
				Intent i = new Intent();
				i.putExtra("url", log);
				i.putExtra("title", getString(R.string.report_orders_pays));
				i.putExtra("html_container", "1");
				i.setClass(ctx, ActivityHtmlContainer.class);
				startActivity(i);
			}
		});

		// переменные для отчета с данными кассы
		llReport2 = (LinearLayout) v.findViewById(R.id.llReport2);
		tvReport2 = (TextView) v.findViewById(R.id.tvReport2);
		llReport2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// генерируем ссылку для отчета и переадресуем на активити за
				// отображением отчета
				String log = HttpTransport.GetUrlApi(ctx, code_taxi) + "report/cash/";
				Intent i = new Intent();
				i.putExtra("url", log);
				i.putExtra("title", getString(R.string.report_2_title));
				i.putExtra("html_container", "1");
				i.setClass(ctx, ActivityHtmlContainer.class);
				startActivity(i);
			}
		});
	}

}
