/*
 * Holds the zone tariffs and the transfer list from one server object, and answers which tariff
 * applies to a zone and what the transfers cost. init also parses the same object as a single
 * OrderRate, converts it with setFromRate1 and keeps the JSON of that default tariff.
 * GetRateByZone scans the zones array, and getTransfersCost sums the transfers array.
 */
package Models;

import android.content.Context;

import com.renrarex.renrarexTaxi.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderRate2ArrayZone extends ModelBase
{
    static final String  FIELD_TRANSFERS = "transfers", FIELD_ZONES = "zones";
    
    /**
     * Both start empty, so lookups and sums work before init and after init gets a null object.
     */
    public JSONArray rates = new JSONArray(), transfers = new JSONArray();
    private Context ctx;
    private JSONObject json_obj_def;
    
    public OrderRate2ArrayZone(Context ctx)
    {
    	this.ctx = ctx;
    }
    
    public OrderRate2ArrayZone(Context ctx, String rates_zones)
    {
        this.ctx = ctx;
        
        init(ctx, rates_zones);
    }
    
    public OrderRate2ArrayZone(Context ctx, JSONObject rates_zones)
    {
        this.ctx = ctx;
        
        init(ctx, rates_zones);
    }
    
    public void init(Context ctx, JSONObject rates_zones)
    {
        
    	// A null object passes through OrderRate and OrderRate2 here, but the isNull call below
    	// then throws NullPointerException, which is caught, leaving rates and transfers as they
    	// were.
    	OrderRate rate1 = new OrderRate(ctx, rates_zones);
    	
        OrderRate2 rate2 = new OrderRate2(ctx);
        rate2.setFromRate1(rate1);
        rate2.name = ctx.getString(R.string.rate_name_default);
        
        json_obj_def = rate2.toJSONObject();
        
        try
        {
            if (!rates_zones.isNull(FIELD_ZONES))
            {
            	rates = rates_zones.getJSONArray(FIELD_ZONES);
            }
            else
            {
            	rates = new JSONArray();
            }
            
            if (!rates_zones.isNull(FIELD_TRANSFERS)) {
            	transfers = rates_zones.getJSONArray(FIELD_TRANSFERS); 
            }
            else {
            	transfers = new JSONArray();
            }
        } 
        catch (JSONException e) {
            e.printStackTrace();
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
        }

    }
    
    public void init(Context ctx, String rates_zones)
    {
        JSONObject json = null;
        
        // если параметры зон с сервера не получены, то null
        if(rates_zones != null && !rates_zones.equals("")) {
	        try {
	            json = new JSONObject(rates_zones);
	        } catch (JSONException e1) {
	            e1.printStackTrace();
	        }
        }

        init(ctx, json);
    }
    
    public JSONObject GetRateByZone(long zone) {
    	JSONObject result = null;
    	JSONObject result_general = null;
    	
    	try
    	{
    		
       	 	long z = -1;
       	 	
       	 	// An exact zone match returns at once; otherwise the last zone 0 entry seen serves as
       	 	// the general tariff, and null comes back when neither exists. Zone ids are parsed
       	 	// from text, so a non-numeric one throws NumberFormatException, which is not among the
       	 	// exceptions caught here.
       	 	for (int index = 0; index < rates.length(); index++) {
       	 		// один зон-тариф
       	 		z = Long.valueOf(rates.getJSONObject(index).getString(OrderRate2.FIELD_ZONE_ID));
       	 		
       	 		// зона 0 - общий тариф, если нужная зона не найдена
       	 		if(z == 0)
       	 			result_general = rates.getJSONObject(index);
       	 		
       	 		if(z == zone) {
       	 			result = rates.getJSONObject(index);
       	 			break;
       	 		}
       	 	}
    		
    	} 
    	catch (JSONException e) {
    		e.printStackTrace();
    	}
    	catch (NullPointerException e)
    	{
    		e.printStackTrace();
    	}
    	
		if(result == null)
			result = result_general;
			
		
        return result;
    }
    
    //получить полную стоимость переводов
    public float getTransfersCost()
    {
		float cost_total = 0;
		
		try
		{
			for (int index = 0; index < transfers.length(); index++) {
	        	// getDouble also accepts numeric strings, so costs 100 and "50.5" sum to 150.5; a
	        	// failing entry stops the loop, and the sum so far is returned.
	        	cost_total += (float) transfers.getJSONObject(index).getDouble("cost"); 
	        } 
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}
		catch (NullPointerException e)
		{
			e.printStackTrace();
		}
		
    	return cost_total; 
    }
}
