/*
 * Shows the driver's order options as a list. newInstance stores a JSON array string under
 * "options", and onCreateView parses it, passes it through OrderOptions.filterOptionsIfPossible
 * with "allow", and binds the result to an AdapterProfileOptions on the list view.
 */
package fragments;

import Adapter.AdapterProfileOptions;

import Models.OrderOptions;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.renrarex.renrarexTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;

public class FragmentProfileOptions extends Fragment {

	private ListView lvOptions;
	private AdapterProfileOptions adapter;
	private JSONArray json;
	private Context ctx;

	public static Fragment newInstance(String json_profile_options_fragment) {
		FragmentProfileOptions f = new FragmentProfileOptions();

		Bundle b = new Bundle();
		b.putString("options", json_profile_options_fragment);
		f.setArguments(b);

		return f;
	}

	// создаем View попутно проинициализировав все элементы UI
	// и восстановив данные фрагмента, если они им были изменены
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_profile_options_layout, container, false);

		ctx = getActivity();
		lvOptions = (ListView) view.findViewById(R.id.listView1);

		String list_options = this.getArguments().getString("options");
		// A null or empty "options" string yields an empty array instead of a parse attempt.
		if (list_options != null && !list_options.equals("")) {
			try {
				// If parsing throws, the exception is only printed and json keeps its prior value.
				json = new JSONArray(this.getArguments().getString("options"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else {
			json = new JSONArray();
			// The empty-list placeholder is attached only in this branch.
			lvOptions.setEmptyView(view.findViewById(R.id.textListEmpty));
		}

		// показываем только разрешенные опции
		adapter = new AdapterProfileOptions(ctx, OrderOptions.filterOptionsIfPossible(json, "allow"));
		lvOptions.setAdapter(adapter);
		adapter.notifyDataSetChanged();

		return view;
	}

}
