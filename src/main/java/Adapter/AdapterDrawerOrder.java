/*
 * Fills a navigation drawer list with rows of an icon and a label taken from two parallel lists of
 * resource ids, five entries by default. Entry i of the image list pairs with entry i of the name
 * list; the row count comes from the names alone, so lists passed to update must keep that order
 * and the image list must be at least as long.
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

public class AdapterDrawerOrder extends BaseAdapter {
	private Context ctx;
	private ArrayList<Integer> id_images = new ArrayList<Integer>();
	private ArrayList<Integer> id_names = new ArrayList<Integer>();
		
	public AdapterDrawerOrder(Context ctx) {
		this.ctx = ctx;
		
		this.id_images.add(R.drawable.ic_drawer_taxi);
		this.id_images.add(R.drawable.ic_drawer_taxi);
		this.id_images.add(R.drawable.ic_drawer_taxi);
		this.id_images.add(R.drawable.ic_drawer_balance);
		this.id_images.add(R.drawable.ic_drawer_message);

		this.id_names.add(R.string.drawername_order);
		this.id_names.add(R.string.drawername_robot);
		this.id_names.add(R.string.drawername_orders);
		this.id_names.add(R.string.drawername_balans);
		this.id_names.add(R.string.drawername_contacts);		
	}
	/**
	 * Returns the list itself, not a copy; its index matches the row position.
	 */
	public ArrayList<Integer> getIdNames() {
		return this.id_names;
	}	
	public void update(ArrayList<Integer> id_images, ArrayList<Integer> id_names) {
		this.id_images = id_images;
		this.id_names = id_names;
		
		notifyDataSetChanged();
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
		if (v == null) {
	        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        v = inflater.inflate(R.layout.item_drawer, null);		
		}
	          
		 ImageView image 	= (ImageView) v.findViewById(R.id.image);
		 TextView textName 	= (TextView) v.findViewById(R.id.textName);
		           
		 image.setImageResource( this.id_images.get(position) );
		 textName.setText( this.ctx.getString( this.id_names.get(position) ) );

		 // Every row gets the same plain look, clearing any background or color a recycled view
		 // carried.
		 v.setBackgroundDrawable( null );
		 textName.setTextColor(Color.BLACK);
		 
	    return v; 
	}

}
