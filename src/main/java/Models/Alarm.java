/*
 * Holds a map point (lat, lon) with car and name strings, built from either a JSON object or JSON
 * text. The string form parses the text and hands the result to the object form. The object form
 * first resets every field to 0 or "", so null, empty or unparsable input leaves an all-default
 * alarm.
 */
package Models;

import org.json.JSONException;
import org.json.JSONObject;

public class Alarm extends ModelBase {

	private final String FIELD_LAT = "lat";
	private final String FIELD_LON = "lon";
	private final String FIELD_CAR = "car";
	private final String FIELD_NAME = "name";
	
	public double lat = 0d;
	public double lon = 0d;
	public String car = "";
	public String name = "";
	
	public Alarm(String data_alarm) {
		init(data_alarm);
	}
	public Alarm(JSONObject json_alarm) {
		init(json_alarm);
	}
	
	public void init(JSONObject json_alarm){
		lat = 0d;
		lon = 0d;
		car = "";
		name = "";
		// The reset above comes before this check, so re-initialising with null also clears values
		// from an earlier call.
		if(json_alarm==null) return;		
		try {
			// A missing or JSON-null key keeps its default; if a later key fails to convert, the
			// fields already read stay set.
			if(!json_alarm.isNull(FIELD_LAT)) lat = json_alarm.getDouble(FIELD_LAT);
			if(!json_alarm.isNull(FIELD_LON)) lon = json_alarm.getDouble(FIELD_LON);
			if(!json_alarm.isNull(FIELD_CAR)) car = json_alarm.getString(FIELD_CAR);
			if(!json_alarm.isNull(FIELD_NAME)) name = json_alarm.getString(FIELD_NAME);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void init(String data_alarm){
		JSONObject json_alarm = null;
		// Empty text skips parsing, so the object init receives null and keeps the defaults.
		if(!data_alarm.equals(""))
			try {
				json_alarm = new JSONObject(data_alarm);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		init(json_alarm);
	}
}
