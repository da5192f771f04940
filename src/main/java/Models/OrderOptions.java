/*
 * Parses JSON text into a catalogue of order options, each object keyed by short names for id,
 * name, cost, type, editable flag and quantity. Every by-id getter scans the array linearly and
 * takes the first match. Each getter returns its own default when the id is absent: null, 0,
 * TYPE_UNDEFINED or true. CalcCostOptions2 prices a list of chosen {id, count} entries against
 * this catalogue, using getTypeById and GetCostById. CalcCostOptions sums the bare costs of a list
 * of ids. The static filterOptionsIfPossible narrows a raw option array by a flag key,
 * independently of any instance.
 */
package Models;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderOptions extends ModelBase {
	final public static String PREF_ITEM_NAME = "options_order_array";
	final public static String ACTION_NEW_OPTIONS_UPDATE =  "com.renrarexTaxi.newOrderOptions";
	
	/**
	 * These are the values of an option's "t" field. TYPE_FIX means a cost per unit and
	 * TYPE_PERCENT means a percentage of the order cost. getTypeById returns TYPE_UNDEFINED when
	 * the id is not found.
	 */
	public static final int TYPE_UNDEFINED = -1;
	public static final int TYPE_FIX = 0;
	public static final int TYPE_PERCENT = 1;
	
	final String FIELD_ID     = "i";
	final String FIELD_NAME   = "n";
	final String FIELD_COST   = "c";
	final String FIELD_TYPE   = "t";
	final String FIELD_EDITABLE   = "oa";
	final String FIELD_QUANTITY   = "q";
	
	/**
	 * These keys belong to the chosen-option entries read by CalcCostOptions2, not to the
	 * catalogue. Here "c" is the count, while in the catalogue "c" is the cost.
	 */
	final String FIELD_INORDER_ID   = "i";
	final String FIELD_INORDER_COUNT   = "c";
	
	/**
	 * This stays 0 after a failed parse, so every getter returns its default.
	 */
	public int length;
	private JSONArray options_array = new JSONArray();
	
	
	/**
	  * <b>Constructor Options.</b><hr>
	  * <i>null-safe</i>.<p>
	  */	    
	    public OrderOptions ( String data )  {
	        init(data);
	    }
	    
	    /**
	     * A parse failure, including null text, leaves the previous array and length in place.
	     */
	    public void init(String data_reason_fails){
            try {
            	options_array = new JSONArray(data_reason_fails);
                length = options_array.length();                
            } catch (JSONException e) {
            	e.printStackTrace();
            } catch (NullPointerException e){
            	e.printStackTrace();
            }
	    }
	
	/**
	 * An index past the end throws a JSONException, which is caught, and null is returned.
	 */
	public Integer GetIdByIndex(int index){
		Integer result = null;
        if (length >= 1) {
            try {
                result = Integer.valueOf(options_array.getJSONObject(index).getString(FIELD_ID));
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e){
            	e.printStackTrace();
            }            
        }
        return result;
	}
	
	public String GetNameById(int id){
		String result = null;
        if (length >= 1) {
            try {
                for (int i = 0; i < length; i++) {                	
                	if (id == Integer.valueOf(options_array.getJSONObject(i).getString(FIELD_ID))){
                		result = options_array.getJSONObject(i).getString(FIELD_NAME);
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
	
	/**
	 * The count is appended as " x" + count unless it equals "1". An option named "Seat" gives
	 * "Seat x3" for count "3" and plain "Seat" for count "1".
	 */
	public String GetNameCountById(int id, String count){
		String result = null;
        if (length >= 1) {
        	String txtCount = "";
        	if (!count.equals("1")) txtCount = " x" + count; 
            try {
                for (int i = 0; i < length; i++) {                	
                	if (id == Integer.valueOf(options_array.getJSONObject(i).getString(FIELD_ID))){
                		result = options_array.getJSONObject(i).getString(FIELD_NAME) + txtCount;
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
	
	/**
	 * Returns the raw "q" string, or null when the id is not found or the option has no "q".
	 */
	public String getQuanity(int id){
        String result = null;
        if (length >= 1) {
            try {
                for (int i = 0; i < length; i++) {                	
                	if (id == Integer.valueOf(options_array.getJSONObject(i).getString(FIELD_ID))){
                		result = options_array.getJSONObject(i).getString(FIELD_QUANTITY);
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
	
	/**
	 * The cost is stored as a string and parsed. The result is 0 when the id is not found, so
	 * callers cannot tell a missing option from a free one.
	 */
	public float GetCostById(int id){
		float result = 0F;
        if (length >= 1) {
            try {
                for (int i = 0; i < length; i++) {                	
                	if (id == Integer.valueOf(options_array.getJSONObject(i).getString(FIELD_ID))){
                		result = Float.valueOf(options_array.getJSONObject(i).getString(FIELD_COST));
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
	
	public int getTypeById(int id){
		int result = TYPE_UNDEFINED;
        if (length >= 1) {
            try {
                for (int i = 0; i < length; i++) {                	
                	if (id == Integer.valueOf(options_array.getJSONObject(i).getString(FIELD_ID))){
                		result = Integer.valueOf(options_array.getJSONObject(i).getString(FIELD_TYPE));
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
	
	/**
	 * This defaults to true when the list is empty, the id is absent or "oa" is missing. Only the
	 * value "1" yields true from a found option, so "0" gives false.
	 */
	public boolean getEditableById(int id){
		boolean result = true;
        if (length >= 1) {
            try {
                for (int i = 0; i < length; i++) {                	
                	if (id == Integer.valueOf(options_array.getJSONObject(i).getString(FIELD_ID))){
                		result = options_array.getJSONObject(i).getString(FIELD_EDITABLE).equals("1");
                		break;
                		}
                	}
            }catch (Exception e) {
            	e.printStackTrace();
            }            
        }
		return result;
	}

    /**
     * Each entry's price depends on the catalogue type. With cost 1000, an entry of type 1, cost
     * 10 and count 2 adds 2*(0.01*10*1000)=200. An entry of type 0, cost 50 and count 3 adds 150,
     * for a total of 350. Any other type adds the catalogue cost once, ignoring count; an unknown
     * id therefore adds 0. If an entry fails to parse, the sum so far is returned.
     */
    public float CalcCostOptions2(JSONArray options_args, float cost){
		float result = 0F;
        if ((options_args == null) || (length < 1) || (options_args.length()<1)) return result;

		float f;		
        try {
            for (int i = 0; i < options_args.length(); i++) {
            	int id = Integer.valueOf(options_args.getJSONObject(i).getString(FIELD_INORDER_ID));
            	int count = Integer.valueOf(options_args.getJSONObject(i).getString(FIELD_INORDER_COUNT));
            	int type = getTypeById(id);
            	float k = GetCostById(id);
            	switch (type) 
            	{
            	case TYPE_FIX:
            			f = k*(float)count;
            			break;
            	case TYPE_PERCENT:
            			f = ((float)count)*((0.01F)*k*cost);
            			break;
            		default:
                		f = k;
                		break;
            	}
            	result+= f;                                       
            }
        } catch (JSONException e) {        	
            e.printStackTrace();
        } catch (NullPointerException e){
        	e.printStackTrace();
        }
        	        
		return result;
	}
	
	/**
	 * Entries here are bare id strings: each adds its catalogue cost, and type and count are
	 * ignored. Unlike CalcCostOptions2, any failure resets the total to 0.
	 */
	public Float CalcCostOptions(JSONArray options_args){
		Float result = 0F;
        if (length < 1) return result;
        if (options_args == null) return result;
        if (options_args.length() < 1) return result;	
        
        try {
            for (int i = 0; i < options_args.length(); i++) {
                Float k = GetCostById(Integer.valueOf(options_args.getString(i)));
                if (k != null) result = result + k;
            }
        } catch (JSONException e) {
            e.printStackTrace();
            result = 0F;
        } catch (NullPointerException e){
        	e.printStackTrace();
        	result = 0F;
        }
	        
		return result;
	}
	
	/**
	 * Yields one string per catalogue element, or null for the whole array if any element cannot
	 * be read as a string.
	 */
	public String[] toStringArray(){
		String[] results = null;
        try {
    		results = new String[length];
    		for (int i = 0; i < length; i++)
    			results[i] =  options_array.getString(i);
        } catch (Exception e) { 
        	e.printStackTrace();
        	results = null;
        }
		return results;
	}
	
	/**
	 * Keeps only objects whose KEY value is "1". With KEY "a", [{"a":"1"},{"a":"0"},{}] gives
	 * [{"a":"1"}], while [{"a":"0"}] gives an empty array. If no object has KEY at all, or a JSON
	 * error occurs, the input array itself is returned unfiltered.
	 */
	public static JSONArray filterOptionsIfPossible( JSONArray options, final String KEY ){
		JSONArray results = new JSONArray();    		
		if (options == null) return results;
		if (options.length() == 0) return results;
		boolean filter = false;
		
		try {
			for (int i = 0; i < options.length(); i++) {
				JSONObject obj = options.getJSONObject(i);            			
				boolean containsKey = obj.has(KEY);            				            				
				if (containsKey && obj.getString(KEY).equals("1"))
					results.put(obj);            				            				  
				// The flag records that KEY occurs anywhere, whatever its value, so a single "0"
				// entry is enough to enable filtering.
				if ((!filter) && (containsKey)) filter = true;
			}
			// no option carries the key: nothing to filter by, keep all
			if (!filter) results = options;    			
			} 
		catch (JSONException e) {     
			e.printStackTrace();
			results = options;
		}
		return results;
	}
	
}
