/*
 * Shows airport options as list rows, each with a name and two checkboxes, backed by a JSON array
 * of objects carrying "name" and a "value" code. getView sets the boxes from each item's code and
 * attaches click listeners that call setValue, which writes the new code back into the same array.
 * getText reads that array to build a one-line summary, so it reflects every click made so far.
 * The array is public and held by reference, so its holder sees these edits too.
 */
package Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;

public class AdapterAiroport extends BaseAdapter {
	private Context ctx;
	public JSONArray items;
	
	public AdapterAiroport(Context context, JSONArray values) {
	    this.ctx = context;
	    this.items = values;
	}		  
	@Override
	public int getCount() {
	    return this.items.length();
	}
	@Override
	public Object getItem(int pos) {
	    return null;
	}
	@Override
	public long getItemId(int pos) {
	    return 0;
	}
	/**
	 * Joins "name - option" for items coded 1, 2 or 3 and skips other codes; e.g. A coded 1 and B
	 * coded 0 gives A's part plus " / ", B is skipped, and the trailing separator is cut, leaving
	 * just A's part.
	 */
	public String getText() {
		String s = "";

		for(int i=0; i < this.items.length(); i++) {
            try {
				if( this.items.getJSONObject(i).getString("value").equals("1") )
					s += this.items.getJSONObject(i).getString("name") +" - "+ ctx.getString(R.string.robot_airoport_meet);
				else 
				if( this.items.getJSONObject(i).getString("value").equals("2") )
					s += this.items.getJSONObject(i).getString("name") +" - "+ ctx.getString(R.string.robot_airoport_take);
				else
				if( this.items.getJSONObject(i).getString("value").equals("3") )
					s += this.items.getJSONObject(i).getString("name") +" - "+ ctx.getString(R.string.robot_airoport_meet_take);
				else 	
					continue;
								
				// The separator goes after any item that isn't last, even when later items are
				// skipped, which is why a trailing " / " is trimmed below.
				if( (i+1) != this.items.length() )
					s += " / "; 
				
			} catch (JSONException e) {
				e.printStackTrace();
			}					
		}
		
		if ( s.endsWith(" / ") ) s = s.substring(0, s.length() - 3);
		// With no selected item the summary is the "not selected" resource string, never empty
		// text.
		if ( s.equals("") ) s = ctx.getString(R.string.robot_airoport_not_selected); 
		return s;
	}	
	/**
	 * при изменении состояния чекбоксов, в массиве items, 
	 * по указанному position, ставится соответсвующие значения, 
	 * 1 - означает встреча в аэропорту, 2 - доставка в аэропорт, 3 - и то и другое, 0 - не выбрана не одна из опций 	
	 * */
	private void setValue(CheckBox checkbox1, CheckBox checkbox2, int position) {
		try {
			
			// The click has already toggled the box by now, so the stored code matches the new
			// pair of states.
			if( checkbox1.isChecked() && checkbox2.isChecked() )
		    	this.items.getJSONObject(position).put("value", "3");
		    else
		    if( checkbox1.isChecked() && !checkbox2.isChecked() )
		    	this.items.getJSONObject(position).put("value", "1");
		    else
		    if( !checkbox1.isChecked() && checkbox2.isChecked() )
		    	this.items.getJSONObject(position).put("value", "2");
		    else
		    if( !checkbox1.isChecked() && !checkbox2.isChecked() )
		    	this.items.getJSONObject(position).put("value", "0");
		
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public View getView(final int position, View v, ViewGroup parent) {
	    Context ctx = this.ctx;
	    View v2 = new View(ctx);
	    if (v == null) {
	        LayoutInflater inflater = (LayoutInflater) ctx
	                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = inflater.inflate(R.layout.item_robot_airoport, null);
	    }
	    
	    TextView textName = (TextView) v.findViewById(R.id.textViewName);
	    final CheckBox checkbox1 = (CheckBox) v.findViewById(R.id.checkBox1);
	    final CheckBox checkbox2 = (CheckBox) v.findViewById(R.id.checkBox2);
	    
	    try {
			final String name = this.items.getJSONObject(position).getString("name");
			String value = this.items.getJSONObject(position).getString("value");
			
			textName.setText( name );
			
			if( value.equals("1") ) {
				checkbox1.setChecked(true);
				checkbox2.setChecked(false);
			}
			else if( value.equals("2") ) {
				checkbox1.setChecked(false);
				checkbox2.setChecked(true);
			}
			else if( value.equals("3") ) {
				checkbox1.setChecked(true);
				checkbox2.setChecked(true);
			}
			else {
				checkbox1.setChecked(false);
				checkbox2.setChecked(false);
			}
			 
		    	
			// Click listeners are used because the setChecked calls above fire no click, so
			// filling a row never writes back into items; they are re-set on every call since a
			// recycled row gets a new position.
			checkbox1.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
				    setValue(checkbox1, checkbox2, position);
				}
			});			
			
			checkbox2.setOnClickListener(new View.OnClickListener() {			
				@Override
				public void onClick(View v) {
				    setValue(checkbox1, checkbox2, position);
				}
			});		
		
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}        
	        
	    return v;
	}
}
