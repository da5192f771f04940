/*
 * Fills a drawer list of icon and label rows from two parallel lists of resource ids, seven
 * entries by default, and can grey out some of them. setEnabled stores a flag and notifies the
 * list; while it is false, getView disables the rows whose name id is orders, robot, contacts or
 * taximeter. The match is on the string id, not the position, so it still holds after update
 * reorders the lists.
 */
package Adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.R;

import java.util.ArrayList;

public class AdapterDrawerParking extends BaseAdapter {
	private Context ctx;
	/**
	 * True by default, so every row looks active until setEnabled(false) is called.
	 */
	private boolean isEnabled = true;
	
	private ArrayList<Integer> id_images = new ArrayList<Integer>();
	private ArrayList<Integer> id_names = new ArrayList<Integer>();
		
	public AdapterDrawerParking(Context ctx) {
		this.ctx = ctx;
		
		this.id_images.add(R.drawable.ic_drawer_taxi);
		this.id_images.add(R.drawable.ic_drawer_taxi);
		this.id_images.add(R.drawable.ic_drawer_message);
		this.id_images.add(R.drawable.ic_drawer_taximeter);
		this.id_images.add(R.drawable.ic_drawer_balance);
		this.id_images.add(R.drawable.ic_drawer_setting);
		this.id_images.add(R.drawable.ic_drawer_about);
		
		this.id_names.add(R.string.drawername_orders);
		this.id_names.add(R.string.drawername_robot);
		this.id_names.add(R.string.drawername_contacts);
		this.id_names.add(R.string.drawername_taxometr);
		this.id_names.add(R.string.drawername_reports);
		this.id_names.add(R.string.drawername_preferences);
		this.id_names.add(R.string.drawername_about);
	}
	public ArrayList<Integer> getIdNames() {
		return this.id_names;
	}
	
	public void update(ArrayList<Integer> id_images, ArrayList<Integer> id_names) {
		this.id_images = id_images;
		this.id_names = id_names;
		
		notifyDataSetChanged();
	}
	
	/**
	 * Both notifications are sent so the attached list rebuilds its rows with the new flag.
	 */
	public void setEnabled(boolean enabled) {
		this.isEnabled = enabled;
		notifyDataSetChanged();
		notifyDataSetInvalidated();
	}
	@Override
	public int getCount() {
		return this.id_names != null ? this.id_names.size() : 0;
	}
	@Override
	public Object getItem(int arg0) {
		return null;
	}
	@Override
	public long getItemId(int arg0) {
		return 0;
	}
	@Override
	public View getView(int position, View v, ViewGroup parent) {
		boolean item_enabled = true;
		 	
		if( !isEnabled ) {
			// The stored Integer is unboxed and compared with the string ids; any other id, such
			// as reports, preferences or about, stays enabled.
			switch ( id_names.get(position) ) {
				case R.string.drawername_orders:
				case R.string.drawername_robot:
				case R.string.drawername_contacts:
				case R.string.drawername_taxometr:
					item_enabled = false;
					break;
				default:
					item_enabled = true;
			}
		}
		
		if (v == null)  {
	        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        // Inflating against the parent without attaching keeps the row layout's own layout
	        // parameters.
	        v = inflater.inflate(R.layout.item_drawer, parent, false);		
		}
	          
		ImageView image 	= (ImageView) v.findViewById(R.id.image);
		TextView textName 	= (TextView) v.findViewById(R.id.textName);
		           
		image.setImageResource( this.id_images.get(position) );
		textName.setText( this.ctx.getString( this.id_names.get(position) ) );
		
		// a clickable row consumes the tap itself, so disabled items are not selectable in the list
		v.setClickable( !item_enabled );
		if( !item_enabled ) {
			v.setBackgroundResource( R.drawable.drawer_title_shape );
			textName.setTextColor(Color.LTGRAY);
		}
		else {
			// Enabled rows reset background and color because a recycled view may still carry a
			// disabled row's grey style.
			v.setBackgroundDrawable( null );
			textName.setTextColor(Color.BLACK);
		}

	    return v; 
	}

}
