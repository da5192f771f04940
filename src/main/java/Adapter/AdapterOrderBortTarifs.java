/*
 * Shows tariffs held in a JSON array, one row each with the full name and, when a short name
 * exists, a colored badge with up to two uppercase letters. The array is public and is replaced
 * through updateData, which refreshes the list. getCount treats a null array as empty. A row whose
 * JSON fails to parse is logged and returned with whatever its view already held.
 */
package Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdapterOrderBortTarifs extends BaseAdapter {
	public JSONArray jsonArray;
	private Context ctx;
    /**
     * These hold the views of whichever row getView bound last; they are reassigned on each call.
     */
    private TextView tvName;
    private TextView tvShortName;
    private FrameLayout llTarifs;

	public AdapterOrderBortTarifs(Context c, JSONArray jArray) {
        ctx = c;
        jsonArray = jArray;
	}	

	@Override
	public int getCount() {
		int count = 0;
		if(jsonArray != null)
			count = jsonArray.length();
		return count;
	}

	@Override
	public Object getItem(int position) {
		// Neither items nor ids are exposed; row data is read straight from jsonArray.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}
	
	public void updateData(JSONArray mArray) {
		jsonArray = mArray;
		notifyDataSetChanged();
	}

	   @Override
	    public View getView(int position, View convertView, ViewGroup parent) {
	        // This placeholder is replaced in both branches below.
	        View v = new View(ctx);
	        
	        if (convertView == null) {

		    	// создаем view строки
	            LayoutInflater vi = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.adapter_rates_item_from_bort, null);
	        } else {
	            v = convertView;
	        }
	        
	        try {
				JSONObject row = jsonArray.getJSONObject(position);
				// "id" and "name" must exist. A missing key throws JSONException, which skips all
				// binding for this row.
				String id = row.getString("id");
				String name = row.getString("name");
				String short_name = "";
				if(row.isNull("short_name"))
					short_name = "";
				else
					short_name = row.getString("short_name");
				String type = "";
				if(!row.isNull("type"))
					type = row.getString("type");

				// A null, missing or empty colour falls back to "gray". A colour name that
				// Color.parseColor does not recognise also falls back to gray.
				String color = "";
				if(row.isNull("color"))
					color = "gray";
				else
					color = row.getString("color");
					
				if(color.equals(""))
					color = "gray";

        	
	        	//----- устанавливаем заголовок тарифа
		        tvName = (TextView)v.findViewById(R.id.tvName);
	        	tvName.setText(name);

	        	//----- плашка с коротким названием тарифа
	        	llTarifs = (FrameLayout)v.findViewById(R.id.llTarifs);

	        	//----- короткое название тарифа
	        	tvShortName = (TextView)v.findViewById(R.id.tvShortName);
	        	
	        	// An empty or null short name hides the badge entirely.
	        	if(short_name.equals("")) {
	        		llTarifs.setVisibility(View.GONE);
	        	}else{
		        	// short_name вывожу 1 или 2 буквы
		        	if(short_name.length() == 1)
		        		short_name = short_name.substring(0, 1);
		        	// Longer names are cut to their first two characters, so "econom" becomes
		        	// "EC".
		        	if(short_name.length() > 1)
		        		short_name = short_name.substring(0, 2);

		        	int parsedColor;
		        	try {
		        		parsedColor = Color.parseColor(color);
		        	} catch (IllegalArgumentException e) {
		        		parsedColor = Color.GRAY;
		        	}
		        	// The badge background comes from ExAdapterOrders.setGradientColors with the
		        	// parsed colour.
		        	ExAdapterOrders.setGradientColors(llTarifs, parsedColor);

		        	llTarifs.setVisibility(View.VISIBLE);
		        	tvShortName.setText(short_name.toUpperCase());
	        	}
			} catch (JSONException e) {
				e.printStackTrace();
			}
	        return v;
	    }

}
