/*
 * Parses a JSON array of parking entries, each with an id, a name and a geo value, and answers
 * lookups by index or by id. init fills parking_array and length, and every lookup checks length
 * before touching the array. Ids are held as strings and compared as longs after parsing.
 */
package Models;

import org.json.JSONArray;
import org.json.JSONException;

public class Parking extends ModelBase {

    // JSON node keys
    final String FIELD_ID = "id";
    final String FIELD_NAME = "n";
    final String FIELD_GEO = "g";


    /**
     * Stays 0 when the input fails to parse, which makes the lookups return null and toArrayName
     * return an empty array.
     */
    public int length;
    public JSONArray parking_array;


    public Parking(String data_parking) {
        init(data_parking);
    }

    public void init(String data_parking) {
        try {
            // Malformed JSON is caught, leaving the previous parking_array and length in place.
            parking_array = new JSONArray(data_parking);
            length = parking_array.length();
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the id at index as a Long, or null for an empty list or an out-of-range index. A
     * non-numeric id throws NumberFormatException, which is not caught here.
     */
    public Long GetIdByIndex(int index) {
        String text_id = null;
        Long id = null;
        if (length >= 1) {
            try {
                text_id = parking_array.getJSONObject(index).getString(FIELD_ID);
                if (text_id != null) {
                    id = Long.valueOf(text_id);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return id;
    }

    /**
     * Returns the position of the first entry whose id equals id, or null for an empty list.
     * Example: ids "5" and "9" with id 9 give 1, while id 7 gives 0.
     */
    public Integer GetIndexById(long id) {
        Integer index = null;
        if (length >= 1) {
            // falls back to the first entry when nothing matches
            index = 0;
            try {
                for (int i = 0; i < length; i++) {
                    if (id == Long.valueOf(parking_array.getJSONObject(i).getString(FIELD_ID))) {
                        index = i;
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return index;

    }

    /**
     * Runs the same scan as GetIndexById but returns that entry's name, or null when no id
     * matches.
     */
    public String GetNameById(long id) {

        String name = null;
        if (length >= 1) {
            try {
                for (int i = 0; i < length; i++) {
                    if (id == Long.valueOf(parking_array.getJSONObject(i).getString(FIELD_ID))) {
                        name = parking_array.getJSONObject(i).getString(FIELD_NAME);
                        break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
        return name;

    }

    public String[] toArrayName() {
        // Names are kept in array order; any read error discards the whole result and returns
        // null.
        String[] name = new String[length];
        try {
            for (int i = 0; i < length; i++) {
                name[i] = parking_array.getJSONObject(i).getString(FIELD_NAME);
            }
        } catch (NullPointerException e) {
            name = null;
            e.printStackTrace();
        } catch (Exception e) {
            name = null;
            e.printStackTrace();
        }
        return name;
    }

}
