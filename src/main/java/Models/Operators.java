/*
 * Wraps a JSON array of operator objects whose keys are "id", "g" and "n". init caches the array
 * length. GetIdByIndex reads the id at an index, and GetNameById scans for the first object with a
 * matching id and returns its name. Every lookup answers null when the list is empty, the index is
 * out of range, or a key is missing.
 */
package Models;

import org.json.JSONArray;
import org.json.JSONException;

public class Operators extends ModelBase {
	
	
	final String FIELD_ID	 = "id";
	final String FIELD_GROUP = "g";
	final String FIELD_NAME  = "n";
	
	
	/**
	 * Stays 0 when init receives null, so both lookups skip their work and return null.
	 */
	public int length;
	private JSONArray operators_array = new JSONArray();
	/**
	  * <b>Constructor Operators.</b><hr>
	  * <i>null-safe</i>.<p>
	  */	    
	    public Operators( JSONArray data_operators )  {
	        init(data_operators);
	    }
	    /**
	     * Keeps a reference to the caller's array rather than parsing a copy. With null, length()
	     * throws, and the catch leaves operators_array null and length unchanged.
	     */
	    public void init(JSONArray data_operators) {
            try {
                operators_array = data_operators;                
                length = operators_array.length();
            } catch (NullPointerException e) {
                e.printStackTrace();  
            } catch (Exception e) {
                e.printStackTrace();  
            }
	    }
	    
	    
	public Integer GetIdByIndex(Integer index){
		Integer result = null;
        if (length >= 1) {
            try {
                // Ids are stored as strings and parsed, so {"id":"7"} yields 7. An index past the
                // end makes getJSONObject throw, and the method returns null.
                result = Integer.valueOf(operators_array.getJSONObject(index).getString(FIELD_ID));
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
        if (length >= 1) {
            try {
                for (int i = 0; i < length; i++) {                	
                	// Integer.equals compares values, so a null id never matches and the method
                	// returns null.
                	if (Integer.valueOf(operators_array.getJSONObject(i).getString(FIELD_ID)).equals(id)){
                		result = operators_array.getJSONObject(i).getString(FIELD_NAME);
                		break;
                		}
                	}
                }
             catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e){
                e.printStackTrace();
            }            
        }
		return result;
	}
	
}
