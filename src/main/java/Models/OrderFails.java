/*
 * Parses JSON text into an array of order-failure reasons, each object having an "id" and a name
 * under "n". length holds the element count once parsing succeeds and stays null otherwise. Every
 * reader checks it before touching the array. getStringArray lists all names in order,
 * GetIdByIndex reads one id, and GetNameById scans for a name by id.
 */
package Models;

import org.json.JSONArray;
import org.json.JSONException;

public class OrderFails extends ModelBase {

	public static final String PREF_ITEM_NAME = "reasons_fail_array";

	final String FIELD_ID   = "id";
	final String FIELD_NAME = "n";
	
	/**
	 * A null value means no successful parse yet; this is distinct from 0, which means a parsed
	 * but empty array.
	 */
	public Integer length; 
	private JSONArray fails_array = new JSONArray();

	
	/**
	  * <b>Constructor OrderFails.</b><hr>
	  * <i>null-safe</i>.<p>
	  */	
	public OrderFails( String data_reason_fails){
			length = null;
			init(data_reason_fails);
	    }
	    
	
	/**
	 * The constructor takes this text directly. If parsing throws, the assignment never happens,
	 * so an earlier array and length are kept.
	 */
	public void init(String data_reason_fails) {
        try {
            fails_array = new JSONArray(data_reason_fails);
            length = fails_array.length();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }		
	}
	
	public String[] getStringArray(){
		String[] results = null;
		// Returns null rather than an empty array when nothing was parsed or the list is empty.
		if (length == null || length < 1) return results;
		results = new String[length];
		for (int i = 0; i < length; i++) 
			try {
				results[i] = fails_array.getJSONObject(i).getString(FIELD_NAME).toString();
			} catch (JSONException e) { }
		return results;
	}
	
	public Integer GetIdByIndex(Integer index){
		Integer result = null;
        if (length != null && length >= 1) {
            try {
                // An index past the end throws a JSONException, which is caught, and null is
                // returned.
                result = Integer.valueOf(fails_array.getJSONObject(index).getString(FIELD_ID));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e){
                e.printStackTrace();
            }            
        }
        return result;
	}
	
	public String GetNameById(Integer id){
		String result = null;
        if (length != null && length >= 1) {
            try {
                for (int i = 0; i < length; i++) {                	
                	// The scan is linear and stops at the first id equal in value to the argument;
                	// a null id never matches.
                	if (Integer.valueOf(fails_array.getJSONObject(i).getString(FIELD_ID)).equals(id)){
                		result = fails_array.getJSONObject(i).getString(FIELD_NAME);
                		break;
                	}
                }
             }catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e){
                e.printStackTrace();
            }            
        }
		return result;
	}
	
}
