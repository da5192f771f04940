/*
 * Binds message rows from a database cursor into list items, using one of three layouts per row.
 * Alarm rows get their own layout, and other rows are split into incoming or outgoing by the "dir"
 * column. newView asks getItemViewType for the row's layout, inflates it and fills it at once
 * through bindView, which reads the "object", "type", "date" and "body" columns. Dates are stored
 * as Unix seconds and shown as hour, minute and day.
 */
package Adapter;

import Models.Alarm;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import com.renrarex.renrarexTaxi.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AdapterMessage extends CursorAdapter {
	private static final String LOG_TAG = "AdapterMessage";
	/**
	 * View type constants; getViewTypeCount reports VIEW_COUNT, so every value getItemViewType
	 * returns must stay in the range 0 to 2.
	 */
	private final int VIEW_FROM = 0;
	private final int VIEW_TO = 1;
	private final int VIEW_FROM_ALARM = 2;
	private final int VIEW_COUNT = 3;
	private Cursor cursor;
	
    public AdapterMessage(Context context, Cursor c) {
    	super(context, c);
    	cursor = c;
    }

    public void bindView(View view, Context context, Cursor cursor) {
    	String s_object = cursor.getString(cursor.getColumnIndex("object"));
    	String s_type = cursor.getString(cursor.getColumnIndex("type"));
    	String s_date = cursor.getString(cursor.getColumnIndex("date"));
    	String s_body = cursor.getString(cursor.getColumnIndex("body"));

		TextView textBody = (TextView)view.findViewById(R.id.textBody);
		TextView textDate = (TextView)view.findViewById(R.id.textDate);

    	// equals is called on s_type and s_object, so both columns must be non-null here. An alarm
    	// row with an empty object shows only its plain body.
    	if(s_type.equals("alarm") && !s_object.equals("")) {
    		Alarm alarm = new Alarm(s_object);
    		// Coordinates of exactly 0,0 count as missing. The hint text is set only if the
    		// inflated layout contains a textTouchMap view.
    		if(alarm.lat == 0 && alarm.lon == 0) {
    			TextView textTouchMap = (TextView)view.findViewById(R.id.textTouchMap);
    			if(textTouchMap != null)
    				textTouchMap.setText(R.string.alarm_from_no_coordinate);
    		}
    		s_body += "\n" + alarm.car;
    	}
    	textBody.setText(s_body);
    	textDate.setText(stringToDate(s_date));
    }
    
    private String stringToDate(String date) {
		String s = "";
		// Any date that fails Long.parseLong, including null, yields an empty string rather than
		// an exception.
		Long dateMs;
		try {
			dateMs = Long.parseLong(date);
		} catch (NumberFormatException e) {
			return s;
		}

        SimpleDateFormat _fmt = new SimpleDateFormat("HH:mm dd.MM.yyyy", Locale.US);
		// The column holds seconds, so 1000 becomes 1,000,000 ms. It is formatted in the device's
		// default time zone.
		s= _fmt.format(new Date(dateMs * 1000L));
		
		return s;
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {
    	LayoutInflater inflater = LayoutInflater.from(context);
    	View view = null;
	    // Uses the cursor's current position, which CursorAdapter has already moved to the row
	    // being created.
	    switch(getItemViewType(cursor.getPosition())) {
	    case VIEW_FROM:
	    	view = inflater.inflate(R.layout.adapter_message_from, parent, false);
			break;
			
	    case VIEW_TO:
	    	view = inflater.inflate(R.layout.adapter_message_to, parent, false);
			break;
	    
	    case VIEW_FROM_ALARM:
	    	view = inflater.inflate(R.layout.adapter_message_from_alarm, parent, false);
			break;
	    }

	    // A view type outside the three cases leaves view null, and null is returned without
	    // binding.
	    if(view != null)
	    	bindView(view, context, cursor);
	    return view;
    }
    
    @Override
    public int getCount() {
    	return super.getCount();
    }
    
    @Override
    public int getItemViewType(int position) {
    	Cursor cursor = (Cursor) getItem(position);
    	// "alarm" takes priority over direction. Otherwise a positive dir gives VIEW_FROM, and
    	// zero or a negative value gives VIEW_TO. getItem moves the shared cursor to this
    	// position.
    	return (cursor.getString(cursor.getColumnIndex("type")).equals("alarm") ? 2 : (cursor.getInt(cursor.getColumnIndex("dir")) > 0 ? VIEW_FROM : VIEW_TO));
    }
    
    @Override
    public int getViewTypeCount() {
    	return VIEW_COUNT;
    }
	
	public Cursor getCursor() {
		return super.getCursor();
	}
	
	public Object getItem (int position) {
		return super.getItem(position);
	}
	
	public long getItemId (int position) {
		return super.getItemId(position);
	}
	
	public View getView (int position, View convertView, ViewGroup parent) {
		return super.getView(position, convertView, parent);
	}
	
	public void changeCursor (Cursor cursor) {
		super.changeCursor(cursor);
	}
}
