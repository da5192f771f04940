/*
 * Sends a forward (address) or reverse (lat/lon) geocoding request to the Google geocoding JSON
 * API through HttpTransport.GetRequest, and keeps the reply's status and results array. Each query
 * first clears both, so callers read getStatus, getCount and the per-index getters only after a
 * query, and every new query replaces the previous answer. The results are stored only when the
 * status is OK. The index getters all go through getResult, which returns null for an index with
 * no result. Each getter then returns its own fallback: "" for the address and null for the
 * geometry.
 */
package Models;

import Tools.HttpTransport;
import Tools.MapPoint;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeocodingGoogle extends ModelBase {

	private JSONArray results;
	private String status;

	public final static String STATUS_OK = "OK";
	public final static String STATUS_ZERO_RESULTS = "ZERO_RESULTS";
	public final static String STATUS_OVER_QUERY_LIMIT = "OVER_QUERY_LIMIT";
	public final static String STATUS_REQUEST_DENIED = "REQUEST_DENIED";
	public final static String STATUS_INVALID_REQUEST = "INVALID_REQUEST";

	/**
	 * Clearing first means a failed or empty HTTP reply leaves status null and getCount 0 rather
	 * than stale data.
	 */
	private void getRequest(String param) {
		results = null;
		status = null;
		// Uses the device language code, so the en_US locale gives "en".
		String lang = Locale.getDefault().getLanguage();
		// The param argument must already be URL-encoded; it is inserted verbatim before the fixed
		// query options.
		final String url = String.format("http://maps.googleapis.com/maps/api/geocode/json?%s&sensor=false&language=%s", param, lang);
		final String param_request = HttpTransport.GetRequest(url, null);
		if(!param_request.equals("")) decode(param_request);
	}
	

	public void query(String address) {
		if(address==null) return;
		if(address.equals("")) return;
		// Trims and URL-encodes the address, turning inner spaces into '+', so " Main St 5" becomes
		// "address=Main+St+5".
		String param;
		try {
			param = String.format("address=%s", URLEncoder.encode(address.trim(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			return;
		}
		getRequest(param);
	}
	
	public void query(double lat, double lon) {
		// Locale.ENGLISH forces a dot decimal separator, and %f gives six decimals, so (55.75,
		// 37.6) becomes "latlng=55.750000,37.600000".
		String param = String.format(Locale.ENGLISH, "latlng=%f,%f", lat, lon);
		getRequest(param);
	}

	/**
	 * Unparsable JSON leaves status null; a status other than OK (for example ZERO_RESULTS) leaves
	 * results null, so getCount returns 0.
	 */
	private void decode(String json) {
		JSONObject response;
		try {
			response = new JSONObject(json);
		} catch (JSONException e1) {
			e1.printStackTrace();
			return;
		}
		try {
			status = response.getString("status");
			if(status.equals(STATUS_OK)) 
				results = response.getJSONArray("results");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public int getCount(){
		return results != null ? results.length() : 0 ;
	}
	public String getStatus(){
		return status;
	}
	
	/**
	 * Gives null when there are no results, as before an OK response. An
	 * index at or past the count gives null.
	 */
	private JSONObject getResult(int index) {
		JSONObject result = null;
		int cnt = getCount();
		if ((cnt > 0) & (index < cnt))
			try {
				result = results.getJSONObject(index);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return result;
	}
	
	private JSONArray getAddressComponents(int index) {
		JSONArray result = null;
		JSONObject obj = getResult(index);
		if(obj!=null)
			try {
				result = obj.getJSONArray("address_components");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return result;
	}
	
	/**
	 * Returns "" when there is no result at that index or it lacks formatted_address.
	 */
	public String getFormattedAddress(int index) {
		String result = "";
		JSONObject obj = getResult(index);
		if(obj!=null)
			try {
				result = obj.getString("formatted_address");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return result;
	}
	
	private JSONArray getTypes(int index) {
		JSONArray result = null;
		JSONObject obj = getResult(index);
		if(obj!=null)
			try {
				result = obj.getJSONArray("types");
			} catch (JSONException e) {
				e.printStackTrace();
			}
		return result;
	}
	
	/**
	 * The geometry is all-or-nothing: it returns null when there is no result, no geometry object,
	 * or any of location, location_type, viewport.northeast or viewport.southwest is missing.
	 * Otherwise all four fields are filled.
	 */
	public Geometry getGeometry(int index) {
		Geometry result = null;
		JSONObject obj = getResult(index);
		JSONObject geometry = null;
		if(obj!=null) {
			try {
				geometry = obj.getJSONObject("geometry");
			} catch (JSONException e) {
				e.printStackTrace();
				return result;
			}
			// The object is created before parsing, but the catch below resets it to null, so a
			// partly filled Geometry never escapes.
			result = new Geometry();
			if(geometry!=null)
				try {					
					double lat = geometry.getJSONObject("location")
							.getDouble("lat");
					double lon = geometry.getJSONObject("location")
							.getDouble("lng");					
					result.location = new MapPoint(lat, lon);
					result.location_type = geometry.getString("location_type");
					lat = geometry.getJSONObject("viewport")
							.getJSONObject("northeast")
							.getDouble("lat");
					lon = geometry.getJSONObject("viewport")
							.getJSONObject("northeast")
							.getDouble("lng");
					result.viewport_northeast = new MapPoint(lat, lon);
					lat = geometry.getJSONObject("viewport")
							.getJSONObject("southwest")
							.getDouble("lat");
					lon = geometry.getJSONObject("viewport")
							.getJSONObject("southwest")
							.getDouble("lng");
					result.viewport_southwest = new MapPoint(lat, lon);
				} catch (JSONException e) {
					e.printStackTrace();
					result = null;
				}
			else
				result = null;
		}
		return result;
	}
	
	/**
	 * The defaults are (0, 0) points and "", but getGeometry overwrites every field before
	 * returning a Geometry.
	 */
	public class Geometry {
		public MapPoint location = new MapPoint(0, 0);
		public String location_type = "";
		public MapPoint viewport_northeast = new MapPoint(0, 0);
		public MapPoint viewport_southwest = new MapPoint(0, 0);
	}
	
	/**
	 * These are the location_type strings that getGeometry can place in Geometry.location_type.
	 */
	public final static String LOCATION_TYPE_ROOFTOP = "ROOFTOP"; 
	public final static String LOCATION_TYPE_RANGE_INTERPOLATED = "RANGE_INTERPOLATED"; 
	public final static String LOCATION_TYPE_GEOMETRIC_CENTER = "GEOMETRIC_CENTER"; 
	public final static String LOCATION_TYPE_APPROXIMATE = "APPROXIMATE"; 
}
