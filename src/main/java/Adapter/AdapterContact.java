package Adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Chat contact list. Rows come from the cursor, while the users array only decides whether the
 * online marker is shown.
 */
@SuppressWarnings("deprecation")
public class AdapterContact extends CursorAdapter {
	private Cursor cursor;
	private JSONArray users;
	
	public AdapterContact(Context ctx, Cursor cursor, JSONArray users) {
		super(ctx, cursor);
		this.cursor = cursor;
		this.users = users;
	}	
	/**
	 * Rebinds the visible rows so the online markers follow the new users list; the cursor is left
	 * as it is.
	 */
	public void setUsers(JSONArray users) {
		this.users = users;
		notifyDataSetChanged();
	}
	
	@Override
	public void bindView(View view, Context ctx, Cursor cursor) {
	    TextView textName 			= (TextView) view.findViewById(R.id.textName);
	    TextView textBody 			= (TextView) view.findViewById(R.id.textBody);
	    ImageView imageGroup 		= (ImageView) view.findViewById(R.id.imageGroup);
	    ImageView imageOnline 		= (ImageView) view.findViewById(R.id.imageOnline);
	    TextView textCntNotRead 	= (TextView) view.findViewById(R.id.textNotRead);
	    LinearLayout layoutNotRead	= (LinearLayout) view.findViewById(R.id.layoutNotRead);
	    
	    int user_id = cursor.getInt(cursor.getColumnIndex("user_id"));
	    textName.setText( cursor.getString(cursor.getColumnIndex("user_n")) );
	    textBody.setText( cursor.getString(cursor.getColumnIndex("body")) );
	  
	    // A contact counts as online when its user_id equals the "id" of any users entry. A
	    // malformed entry ends the scan and leaves the marker hidden.
	    boolean is_online = false;
	    try {
			for(int i=0; i < this.users.length(); i++) 
				if( this.users.getJSONObject(i).getInt("id") == user_id ) {
					is_online = true;
					break;		
		    	}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	    
	    if(is_online)
	    	imageOnline.setVisibility(View.VISIBLE); 
	    else
	    	imageOnline.setVisibility(View.GONE);
	    
	    // A count of zero or less hides the badge; otherwise the same column is read again as text
	    // for display.
	    int cnt_not_read =  cursor.getInt(cursor.getColumnIndex("inbox_not_read"));
	    if( cnt_not_read > 0 ) {
	    	layoutNotRead.setVisibility(View.VISIBLE);	
	    	textCntNotRead.setText( cursor.getString(cursor.getColumnIndex("inbox_not_read")) );	
	    }
	    else {
	    	layoutNotRead.setVisibility(View.GONE);
	    }
	  
	    // "sd", "dispatchers" and "administrators" share the dispatcher icon; any other group
	    // falls back to the launcher icon.
	    String user_g = cursor.getString(cursor.getColumnIndex("user_g"));
	    if(user_g.equals("sd"))
	    	imageGroup.setImageResource(R.drawable.group_dispatchers);
	    else
	    if(user_g.equals("dispatchers"))
	    	imageGroup.setImageResource(R.drawable.group_dispatchers);
	    else
	    if(user_g.equals("driver"))
	    	imageGroup.setImageResource(R.drawable.group_drivers);
	    else
	    if(user_g.equals("administrators"))	
	    	imageGroup.setImageResource(R.drawable.group_dispatchers);
	    else	
	    	imageGroup.setImageResource(R.drawable.ic_launcher);    
	}

	@Override
	public View newView(Context ctx, Cursor cursor, ViewGroup parent) {
	    LayoutInflater inflater = LayoutInflater.from(ctx);
	    View v = inflater.inflate(R.layout.adapter_contact, parent, false);
	    bindView(v, ctx, cursor);
	    return v;
	}	
	
    @Override
    public int getCount() {
    	return super.getCount();
    }

    @Override
    public int getItemViewType(int position) {
    	return 0;
    }

    @Override
    public int getViewTypeCount() {
    	return 1;
    }
    @Override
    public Cursor getCursor() {
    	return super.getCursor();
    }
	@Override
	public Object getItem(int position) {
		return super.getItem(position);
	}
	@Override
	public long getItemId(int position) {
		return super.getItemId(position);
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}
	@Override
	public void changeCursor(Cursor cursor) {
		super.changeCursor(cursor);
	}

}
