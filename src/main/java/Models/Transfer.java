/*
 * Holds a transfer record along with its Context. The string and JSONArray constructors both go
 * through init, which keeps the array's JSON text in data_transfer. The numeric fields start at
 * zero and are not filled by this code.
 */
package Models;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;

public class Transfer {
    static final String FIELD_ID = "id";
    static final String FIELD_TO = "to";
    static final String FIELD_FROM = "from";
    static final String FIELD_INTERVAL_ID = "interval";
    static final String FIELD_INTERVAL_NAME = "interval_name";
    static final String FIELD_COST = "cost";
    public int id = 0;
    public int to = 0;
    public int from = 0;
    public int interval = 0;
    public int interval_name = 0;
    public float cost = 0;
    public String data_transfer;
    private Context ctx;

    /**
     * Sets only the context; data_transfer stays null until init is called.
     */
    public Transfer(Context context){
        ctx = context;
    }

    public Transfer(Context context, String transfer){
        init(context, transfer);
    }
    public Transfer(Context context, JSONArray transfer){
        init(context, transfer);
    }
    public void reset(){
    }

    /**
     * A string that JSONArray cannot parse is logged and passed on as null, so the array overload
     * then stores only the context.
     */
    public void init(Context context, String transfer){
        JSONArray arr = null;
        try {
            arr = new JSONArray(transfer);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        init(context, arr);
    }
    public void init(Context context, JSONArray transfer){
        reset();
        ctx = context;
        // With a null array, data_transfer keeps whatever value it held before; otherwise it is
        // replaced by the array's JSON text.
        if(transfer != null) {
            try {
                data_transfer = transfer.toString();
            } catch (NullPointerException e_null){
                e_null.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
