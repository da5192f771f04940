/*
 * Shows one list row per option from the catalog that `OrderOptions` parses out of the constructor
 * string. Each row gets a title, a formatted price and a checkbox. `getView` reuses rows through
 * `ViewHolder` and points the shared `holder` field at the row being bound, which the private
 * helpers then fill in. The checked state is kept per position in `isChecked`. Options listed in
 * `orderOptionsState` are checked again on every bind, and their id and count are copied into the
 * hosting `AddOptionActivity`'s `arrayOption`, so the context must be that activity.
 */
package Adapter;

import Models.OrderOptions;

import Tools.ApiRenrarex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.AddOptionActivity;
import com.renrarex.renrarexTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SaveOptionAdapter extends BaseAdapter {
	private Context context;
	private ApiRenrarex renrarex;
	public OrderOptions optionsCatalog;

	/**
	 * JSON array of objects with "i" (option id) and "c" (count); "" or "[]" means nothing is
	 * preselected.
	 */
	public String orderOptionsState = "";

	private LayoutInflater mInflater;
	/**
	 * One flag per catalog position, written by the checkbox listener so checks survive row
	 * recycling.
	 */
	public boolean[] isChecked;

	/**
	 * Row currently being bound; `setPrice`, `getQuantityTitle` and `setEditable` write into it,
	 * so they work only inside `getView` after it is assigned.
	 */
	private ViewHolder holder;
	public static class ViewHolder {
		public TextView tvTitle;
		private TextView tvPrice;
		public CheckBox checkBox;
		public String id_option;

		ViewHolder(View view) {
			tvTitle = (TextView) view.findViewById(R.id.textView);
			tvPrice = (TextView) view.findViewById(R.id.textView8);
			checkBox = (CheckBox) view.findViewById(R.id.checkBox5);
		}
	}

	public SaveOptionAdapter(Context context, ApiRenrarex renrarex, String option_catalog) {
		this.context = context;
		mInflater = LayoutInflater.from(this.context);

		this.renrarex = renrarex;
		optionsCatalog = new OrderOptions(option_catalog);
		isChecked = new boolean[optionsCatalog.length];
	}

	public int getCount() {
		return optionsCatalog.length;
	}

	public Object getItem(int position) {
		return optionsCatalog;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		View v = convertView;
		if (v == null) {
			v = mInflater.inflate(R.layout.add_option_item_layout, parent, false);
			holder = new ViewHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		if (optionsCatalog != null) {
			JSONArray array_option_for_order = null;
			if (orderOptionsState != null && !orderOptionsState.equals("[]") && !orderOptionsState.equals("")) {
				try {
					array_option_for_order = new JSONArray(orderOptionsState);
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
			}

			int id = optionsCatalog.GetIdByIndex(position);
			String title = optionsCatalog.GetNameById(id);
			String cost = String.valueOf(optionsCatalog.GetCostById(id));
			String type = String.valueOf(optionsCatalog.getTypeById(id));
			boolean editable = optionsCatalog.getEditableById(id);
			int quantity = Integer.parseInt(optionsCatalog.getQuanity(id));

			holder.checkBox.setTag(position);

			setPrice(type, quantity, cost);
			getQuantityTitle(id, quantity, title);
			setEditable(editable);

			// The listener is replaced before `setChecked`, so a recycled checkbox writes its
			// state to this position rather than the row's previous one.
			holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					SaveOptionAdapter.this.isChecked[position] = isChecked;
				}
			});	
			holder.id_option = String.valueOf(id);
			holder.checkBox.setChecked(isChecked[position]);

			if (array_option_for_order != null) {
				for (int i = 0; i < array_option_for_order.length(); i++) {
					try {
						JSONObject new_object = array_option_for_order.getJSONObject(i);
						int new_id = new_object.getInt("i");
						int new_quantity = new_object.getInt("c");

						// On a match the title shows the saved count, and checking the box also
						// sets `isChecked[position]` through the listener.
						if (new_id == id) {
							setPrice(type, quantity, cost);
							getQuantityTitle(id, new_quantity, title);
							holder.checkBox.setChecked(true);
							((AddOptionActivity)context).arrayOption.put(String.valueOf(holder.id_option), String.valueOf(new_quantity));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return v;
	}

	private void getQuantityTitle(int id, int quanity, String title) {
		// Falls back to the plain title when the quantity is 0 or the catalog has no name for that
		// count.
		String count_option = optionsCatalog.GetNameCountById(id, String.valueOf(quanity));
		if (quanity != 0) {
			if (count_option != null) {
				holder.tvTitle.setText(count_option);
			} else {
				holder.tvTitle.setText(title);
			}
		} else {
			holder.tvTitle.setText(title);
		}
	}

	/**
	 * Example: type "1", cost "5.0", quantity 2 gives "5%/" plus the unit string; type "0", cost
	 * "120.0", quantity 0 gives "120 " plus the currency string.
	 */
	private void setPrice(String type, int quanity, String cost) {
		String unit = "";
		boolean PercentType = type.equals(String.valueOf(1));
		if (PercentType) {
			unit = "%";
		}
		if (quanity > 0) {
			unit += "/"+context.getText(R.string.unit);
		}
		if (cost.endsWith(".0")) {
			cost = cost.replace(".0", "");
		}
		if (!PercentType) {
			cost += " " + renrarex.getCostUnityString();
		}
		holder.tvPrice.setText(String.format("%s%s", cost, unit));
	}

	/**
	 * Options that are not editable show greyed out, and their checkbox cannot be toggled.
	 */
	private void setEditable(boolean editable) {
		holder.checkBox.setEnabled(editable);
		holder.tvTitle.setEnabled(editable);
		holder.tvPrice.setEnabled(editable);
	}
}
