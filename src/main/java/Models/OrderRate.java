/*
 * Holds one taxi tariff parsed from server JSON and prices a trip with it. init reads every value
 * as text and converts it, and calc_type decides which keys fill the minimum, per-km and
 * per-minute prices. toData writes the same values back as strings in the shape init reads.
 * GetCostOnRate adds three parts: the meter charge from GetCostTaxometr, the paid waiting from
 * GetCostProstoi and the feed surcharge. The Context stored by a constructor or init is needed by
 * toString and toStringCalcType for localized labels. Parsing and pricing errors are printed and
 * swallowed, so callers get partly filled fields or a partial cost instead of an exception.
 */
package Models;

import android.content.Context;
import android.graphics.Color;

import com.renrarex.renrarexTaxi.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderRate extends ModelBase {
	// Данные тарифа
	private final String FIELD_ID = "id", FIELD_NAME = "name", FIELD_CALC_TYPE = "calc",
			FIELD_MINIMAL_IN_TOWN = "min_in",
			FIELD_COST_IN_TOWN = "in", FIELD_MINIMAL_OUT_TOWN = "min_out",
			FIELD_COST_OUT_TOWN = "out", FIELD_MINIMAL_COST = "min", FIELD_COST_KM = "km",
			FIELD_COST_MINUTE = "minute", FIELD_COST_FREE = "free", FIELD_COST_FEED = "feed_cost",
			FIELD_COST_WAIT_MINUTE = "wait_min", FIELD_WAIT_MINUTE_FREE = "wait_free", FIELD_WAIT_SPEED_LIMIT = "waiting_speed_limit",
			FIELD_RATE_COLOR = "color", FIELD_SHORT_NAME = "short_name",

	FIELD_CAME_TAX_START = "came_tax_start",
			FIELD_TRANSFER_TAX_START = "transfer_tax_start", FIELD_TRANSFER_TAX_TIME = "transfer_tax_time";
	
	
	/**
	 * Set to 0 by every init call that gets a non-null object, whatever the JSON holds.
	 */
	public int id;
	public String name;
	/**
	 * Exact text of the last non-null JSON object given to init, kept alongside the parsed fields.
	 */
	public String json_string_rate;
	/**
	 * Метод расчета. 0 - фикс
	 * 1 - по расстоянию от а до б по городу
	 * 2 - по времени
	 * */
	public int calc_type;
	// Цвет тарифа
	public String color;
	// первая буква
	public String shortFirstLetter;

	/** Минимальная стоимость */
	public float cost_minimal;
	/** Стоимость за километр и за минуту поездки */
	public float cost_km, cost_minute;
	/** Доплата за подачу */
	public float cost_feed;
	/** Стоимость за минуту ожидания */
	public float cost_wait_minute;
	/** Количество бесплатных минут ожидания */
	public int wait_minute_free;

	/** Скорость, ниже которой идет в зачёт простоя */
	public float wait_speed_limit;
	
	/**
	 * Значение в километрах на начальном тарифе.
	 * Значение в минутах на начальном тарифе.
	 * При фиксированной стоимости 0.*/
	public float cost_free;

	/** Включение налога при взятии заказа с водителя. 1 - включено. 0 - отключено. */
	public int came_tax_start;
	/** Включение налога при переводе заказа водителем. 1 - включено. 0 - отключено. */
	public int transfer_tax_start;
	/** Задержка пересчета налога в минутах при переводе заказа. Минуты. */
	public int transfer_tax_time_minutes;
	
	/**
	 * Needed by toString and toStringCalcType to load string resources; every constructor sets it,
	 * either directly or through init.
	 */
	private Context ctx;
	
	
	// ТИПЫ
	/**Фиксированная стоимость*/
	public static final int CALC_TYPE_FIX = 0;
	/**По расстоянию*/
	public static final int CALC_TYPE_DISTANCE = 1;
	/**По времени*/
	public static final int CALC_TYPE_TIME = 2;
	
	/**
	 * With these defaults, a tariff without tax keys gets came tax off, transfer tax on and no
	 * delay; every other field keeps its Java default.
	 */
	public OrderRate(Context ctx)
	{
		came_tax_start = 0;
		transfer_tax_start = 1;
		transfer_tax_time_minutes = 0;

		this.ctx = ctx;
	}

	/**
	 * Defaults are set before init because init only overwrites tax fields whose keys are present
	 * and not null.
	 */
	public OrderRate(Context ctx, String data_rate)
	{
		came_tax_start = 0;
		transfer_tax_start = 1;
		transfer_tax_time_minutes = 0;

		init(ctx, data_rate);
	}
	public OrderRate(Context ctx, JSONObject data_rate)
	{
		came_tax_start = 0;
		transfer_tax_start = 1;
		transfer_tax_time_minutes = 0;

		init(ctx, data_rate);
	}

	/**
	 * A string that fails to parse leaves json_rate null, so the JSONObject overload only stores
	 * ctx and keeps every field as it was.
	 */
	public void init(Context ctx, String data_rate)
	{		
		JSONObject json_rate = null;
		
		try {
			json_rate = new JSONObject(data_rate);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		init(ctx, json_rate);
	}
	
	public void init(Context ctx, JSONObject data_rate)
	{
		this.ctx = ctx;

		if(data_rate != null) {
			// Keys are read in order inside one try, so the first missing or malformed required
			// key (calc, free, feed_cost, wait_min, wait_free, waiting_speed_limit or the
			// calc-specific prices) ends parsing and leaves every later field at its previous
			// value.
			try {
			json_string_rate = data_rate.toString();

			id = 0;// 0 - id тарифа начального, заказа или раторного.
			if(data_rate.isNull(FIELD_NAME))	name = "";
			else 								name = data_rate.getString(FIELD_NAME);

			// Numbers are read with getString and then converted, so both JSON numbers and numeric
			// strings such as "1" are accepted; a non-numeric string throws NumberFormatException
			// and stops parsing.
			calc_type = Integer.valueOf(data_rate.getString(FIELD_CALC_TYPE));

			cost_free 		= Float.valueOf(data_rate.getString(FIELD_COST_FREE));
			cost_feed 		= Float.valueOf(data_rate.getString(FIELD_COST_FEED));
			cost_wait_minute = Float.valueOf(data_rate.getString(FIELD_COST_WAIT_MINUTE));
			wait_minute_free = Integer.valueOf(data_rate.getString(FIELD_WAIT_MINUTE_FREE));
			wait_speed_limit = Float.valueOf(data_rate.getString(FIELD_WAIT_SPEED_LIMIT));
			
			
			// A null, empty or unknown colour falls back to the light grey "#ededed".
			if(data_rate.isNull(FIELD_RATE_COLOR)) {
				color = "#ededed";
			}
			else {
				color = data_rate.getString(FIELD_RATE_COLOR);
				if(color.equals("")) color = "#ededed";
				// Color.parseColor is called only to validate; a string it rejects is replaced,
				// and an accepted one is kept exactly as given.
				try { Color.parseColor(color); } catch (IllegalArgumentException e) { color = "#ededed"; }
			}

			// первая буква
			if(!data_rate.isNull(FIELD_SHORT_NAME)) {
				// Keeps at most the first two characters after trimming, upper-cased: " ab c"
				// becomes "AB", "x" becomes "X" and a blank value stays empty.
				shortFirstLetter = data_rate.getString(FIELD_SHORT_NAME).trim();
				if(shortFirstLetter.length() > 1) 		shortFirstLetter = shortFirstLetter.trim().substring(0, 2);
				else if (shortFirstLetter.length() == 1) shortFirstLetter = shortFirstLetter.trim().substring(0, 1);
				shortFirstLetter = shortFirstLetter.toUpperCase();
			}
			else shortFirstLetter = "";

			// Each tax key is optional; when it is absent or null, the constructor default stays.
			if(!data_rate.isNull(FIELD_CAME_TAX_START))
				came_tax_start = Integer.valueOf(data_rate.getString(FIELD_CAME_TAX_START));

			if(!data_rate.isNull(FIELD_TRANSFER_TAX_START))
				transfer_tax_start = Integer.valueOf(data_rate.getString(FIELD_TRANSFER_TAX_START));

			if(!data_rate.isNull(FIELD_TRANSFER_TAX_TIME)) {
				// A literal "0" skips the read and leaves the default 0; any other value goes
				// through getInt, which also accepts numeric strings such as "15".
				if(!data_rate.getString(FIELD_TRANSFER_TAX_TIME).equals("0"))
					transfer_tax_time_minutes = data_rate.getInt(FIELD_TRANSFER_TAX_TIME);
			}

			// Fixed tariffs carry no meter prices, so the prices are zeroed instead of read; a
			// calc_type outside 0 to 2 leaves the three prices untouched.
			if(calc_type == CALC_TYPE_FIX) {
				cost_minimal 	= 0;
				cost_km 		= 0;
				cost_minute 	= 0;
			}
			else if(calc_type == CALC_TYPE_DISTANCE) {
				// The distance tariff takes its minimum and per-km price from the in-town keys.
				cost_minimal 	= Float.valueOf(data_rate.getString(FIELD_MINIMAL_IN_TOWN));
				cost_km 		= Float.valueOf(data_rate.getString(FIELD_COST_IN_TOWN));
				cost_minute 	= Float.valueOf(data_rate.getString(FIELD_COST_MINUTE));
			}
			else if(calc_type == CALC_TYPE_TIME) {
				cost_minimal 	= Float.valueOf(data_rate.getString(FIELD_MINIMAL_COST));
				cost_km 		= Float.valueOf(data_rate.getString(FIELD_COST_KM));
				cost_minute 	= Float.valueOf(data_rate.getString(FIELD_COST_MINUTE));
			}

			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	public JSONObject toData()
	{
		JSONObject data = new JSONObject();

		try {
			// Only these keys are written, plus the price keys of the current calc_type, each
			// number as a string so init can read it back. id, colour, short name and tax fields
			// are left out, so a tariff rebuilt from this object gets the defaults for them.
			data.put(FIELD_NAME, name);
			data.put(FIELD_CALC_TYPE, String.valueOf(calc_type));

			data.put(FIELD_COST_FREE, String.valueOf(cost_free));
			data.put(FIELD_COST_FEED, String.valueOf(cost_feed));
			data.put(FIELD_COST_WAIT_MINUTE, String.valueOf(cost_wait_minute));
			data.put(FIELD_WAIT_MINUTE_FREE, String.valueOf(wait_minute_free));
			data.put(FIELD_WAIT_SPEED_LIMIT, String.valueOf(wait_speed_limit));

			// A fixed tariff writes no price keys, which matches init zeroing them for calc type
			// 0.
			switch (calc_type) {
				case CALC_TYPE_DISTANCE:// 1
					data.put(FIELD_MINIMAL_IN_TOWN, String.valueOf(cost_minimal));
					data.put(FIELD_COST_IN_TOWN, String.valueOf(cost_km));
					data.put(FIELD_COST_MINUTE, String.valueOf(cost_minute));
					break;
				case CALC_TYPE_TIME:// 2
					data.put(FIELD_MINIMAL_COST, String.valueOf(cost_minimal));
					data.put(FIELD_COST_KM, String.valueOf(cost_km));
					data.put(FIELD_COST_MINUTE, String.valueOf(cost_minute));
					break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return data;
	}

    @Override
    public String toString() {
        String str_ret = "";
        // Fixed tariffs show the fixed-price label; every other type shows both prices, so cost_km
        // 12 and cost_minute 3 give "12.0/" plus the km label, then ", 3.0/" plus the minute
        // label.
        switch (calc_type) {
            case CALC_TYPE_FIX:// 0
                str_ret = ctx.getString(R.string.type_rate_fix);
            	break;
            default:
                str_ret = cost_km + "/" + ctx.getString(R.string.km) + ", "
                        + cost_minute + "/" + ctx.getString(R.string.minute);
                break;
        }

        return str_ret;
    }

    public String toStringCalcType() {
        String str_ret = "";
        // An unknown calc_type returns an empty string.
        switch (calc_type) {
            case CALC_TYPE_FIX://0
                str_ret = ctx.getString(R.string.type_rate_fix);
                break;
            case CALC_TYPE_DISTANCE://1
                str_ret = ctx.getString(R.string.type_rate_distance);
                break;
            case CALC_TYPE_TIME://2
                str_ret = ctx.getString(R.string.type_rate_time);
                break;
        }

        return str_ret;
    }

	/**
	 * 
	 * @param cost_fix			Фиксированная стоимость заказа.
	 * @param distance			Расстояние поездки.
	 * @param time_traval		Время поездки.
	 * @param prostoi			Время простоя.
	 * @return
	 */
    public float GetCostOnRate(float cost_fix, float distance, int time_traval, int prostoi) {
        // Sums the meter, waiting and feed parts. Example: a distance tariff with cost_free 2,
        // cost_km 10, cost_minimal 50, wait_minute_free 3, cost_wait_minute 5 and cost_feed 30,
        // given distance 8 and prostoi 430, yields 60 + 20 + 30 = 110.
        float result_cost = 0;

        try {

            result_cost += GetCostTaxometr(cost_fix, distance, time_traval);
            result_cost += GetCostProstoi(prostoi);
            result_cost += GetCostFeed();

        } 
        catch (NullPointerException e) {
            e.printStackTrace();
        } 
        catch (Exception e) {
            e.printStackTrace();
        }

        return result_cost;
    }

    /**
     * Расчитать таксометр по текущему тарифу
     * @param cost_fix
     * @param distance
     * @param time_traval
     * @return
     */
    public float GetCostTaxometr(float cost_fix, float distance, int time_traval)
    {
        float cost = 0;

        try
        {
            // A fixed tariff returns cost_fix unchanged and ignores distance and time.
            if (calc_type == CALC_TYPE_FIX)
            {
                cost = cost_fix;
            }
            else if (calc_type == CALC_TYPE_DISTANCE)
            {
                // от а до б по городу
                if (distance > cost_free)
                    cost = (distance - cost_free) * cost_km;
                
                // Within the free allowance the cost stays 0, so the minimum applies: with
                // cost_free 2 and distance 1.5, the result is cost_minimal.
                if (cost < cost_minimal)
                    cost = cost_minimal;
               
            }
            else if (calc_type == CALC_TYPE_TIME)
            {
                // по времени
                int minutes = time_traval / 60;
                // time_traval is in seconds and is truncated to whole minutes, and the free
                // allowance is truncated too, so 650 s with cost_free 3.7 gives (10 - 3) *
                // cost_minute.
                if (minutes > (int) cost_free) {
                    cost = (minutes - (int) cost_free) * cost_minute;
                }

                // As with distance, the minimum also covers trips that stay inside the free
                // minutes.
                if (cost < cost_minimal)
                    cost = cost_minimal;
            }
        }
        catch (NullPointerException e)
        {
            e.printStackTrace();
            cost = 0;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // Any failure yields 0 rather than a partial price.
            cost = 0;
        }

        return cost;
    }
    
    
    
    public float GetCostProstoi(int prostoi_actual) {
        float result_cost_prostoi = 0;

        try {
            // prostoi_actual is in seconds, so the free waiting minutes are converted to seconds
            // before comparing.
            int second_free_wait = wait_minute_free * 60;
            if (prostoi_actual > second_free_wait) {
                // Only whole paid minutes count and the remainder is dropped: with 2 free minutes,
                // 200 s gives 1 minute and 170 s gives 0.
                int minute_for_calc = (prostoi_actual - second_free_wait) / 60;
                if (minute_for_calc >= 1) {
                    result_cost_prostoi = minute_for_calc * cost_wait_minute;
                }
            }

        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result_cost_prostoi;
    }
    
    public float GetCostFeed() {
        float cost_feed = 0;

        try {
            // Returns the stored feed surcharge unchanged; the local variable shadows the field.
            cost_feed = this.cost_feed;

        } catch (NullPointerException e) {
            e.printStackTrace();
        } 

        return cost_feed;
    }
}
