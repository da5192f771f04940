/*
 * Holds one tariff for a zone and time interval, where the meter prices, free allowances, feed and
 * waiting values are all present together rather than chosen by a calculation type. reset sets the
 * defaults, and both init overloads call it first, so missing data leaves an all-zero tariff for
 * all zones. toJSONObject writes the values back as strings in the shape init reads, and
 * setFromRate1 builds an equivalent tariff from an OrderRate. The stored Context supplies the
 * default name and the toString labels.
 */
package Models;

import android.content.Context;

import com.renrarex.renrarexTaxi.R;

import org.json.JSONException;
import org.json.JSONObject;

public class OrderRate2 extends ModelBase {
    // Данные тарифа
    public static final String FIELD_ID = "id";
    static final String FIELD_NAME = "name",
    		FIELD_INTERVAL_ID = "interval", FIELD_INTERVAL_NAME = "interval_name",
            FIELD_KM_FREE = "dist_free", FIELD_TIME_FREE = "time_free",
            FIELD_COST_KM = "dist", FIELD_COST_TIME = "time", FIELD_COST_FEED = "feed",
            FIELD_MINIMAL_TAXIMETER = "min", FIELD_COST_WAIT = "waiting",
            FIELD_WAIT_MINUTE_FREE = "waiting_free", FIELD_WAIT_SPEED_LIMIT = "waiting_speed",
            FIELD_ZONE_ID = "zone", FIELD_COMMENT = "comment",
            FIELD_FEED_DIST = "feed_dist", FIELD_FEED_TIME = "feed_time",
            FIELD_DIST_UNIT = "dist_unit", FIELD_TIME_UNIT = "time_unit";
    
    /**
     * Stays empty when the JSON has no id; setFromRate1 sets it to "-1".
     */
    public String id;
    public String name;
    public String interval_id;
    public String interval_name;
    public String zone;
    public String comment;
    public String json_string_rate;

    public float cost_minimal;
    /**
     * cost_feed_km and cost_feed_minute are optional in the JSON and stay 0 when absent.
     */
    public float cost_km, cost_minute, cost_feed, cost_feed_km, cost_feed_minute;
    public float cost_wait_minute;
    // Бесплатное расстояние и время поездки
    public float km_free, minute_free;
    // Бесплатное время ожидания
    public float wait_minute_free;
    // Скорость, ниже которой идет в зачёт простоя
    public float wait_speed_limit;
    // Единицы измерения расстояния и времени
    public int dist_unit = 1, time_unit = 1;

    /**
     * Set by the Context-only constructor and by every init call; setFromRate1 and toString depend
     * on it.
     */
    private Context ctx;

    public OrderRate2(Context ctx) {
        reset();
        this.ctx = ctx;
    }

    /**
     * No separate reset call is needed here because init always starts with one.
     */
    public OrderRate2(Context ctx, String data_rate) {
        init(ctx, data_rate);
    }

    public OrderRate2(Context ctx, JSONObject data_rate) {
        init(ctx, data_rate);
    }

    /**
     * zone "-1" means all zones. All prices, free allowances and the waiting speed limit are set
     * to 0.
     */
    public void reset() {
        id = "";
        name = "";
        interval_id = "";
        interval_name = "";
        zone = "-1";// По-умолчанию все
        comment = "";

        cost_minimal = 0;
        cost_feed = 0;
        km_free = 0;
        minute_free = 0;
        wait_minute_free = 0;
        wait_speed_limit = 0;

        cost_km = 0;
        cost_minute = 0;
        cost_wait_minute = 0;
        json_string_rate = "";

        cost_feed_km = 0;
        cost_feed_minute = 0;

        dist_unit = 1;
        time_unit = 1;
    }

    /**
     * A null, empty or malformed string skips parsing, and init then only resets the tariff and
     * stores ctx.
     */
    public void init(Context ctx, String data_rate) {
        JSONObject json_rate = null;

        try {
            if (data_rate != null) {
                if (!data_rate.equals("")) {
                    json_rate = new JSONObject(data_rate);
                }
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        init(ctx, json_rate);
    }

    public void init(Context ctx, JSONObject data_rate) {
        reset();
        this.ctx = ctx;

        if (data_rate != null) {
            try {
                json_string_rate = data_rate.toString();
                // Only id, feed_dist, feed_time, dist_unit and time_unit are optional; any other
                // missing key throws, and the fields read after it keep their reset values.
                if(!data_rate.isNull(FIELD_ID))
                	id = data_rate.getString(FIELD_ID);

                name = data_rate.getString(FIELD_NAME);
                interval_id = data_rate.getString(FIELD_INTERVAL_ID);
                interval_name = data_rate.getString(FIELD_INTERVAL_NAME);
                zone = data_rate.getString(FIELD_ZONE_ID);

                // Numbers are read as text and then converted, so numeric strings and JSON numbers
                // both work; here wait_minute_free may be fractional, unlike in OrderRate.
                cost_feed = Float.valueOf(data_rate.getString(FIELD_COST_FEED));
                cost_minimal = Float.valueOf(data_rate.getString(FIELD_MINIMAL_TAXIMETER));
                cost_km = Float.valueOf(data_rate.getString(FIELD_COST_KM));
                km_free = Float.valueOf(data_rate.getString(FIELD_KM_FREE));
                cost_minute = Float.valueOf(data_rate.getString(FIELD_COST_TIME));
                minute_free = Float.valueOf(data_rate.getString(FIELD_TIME_FREE));

                cost_wait_minute = Float.valueOf(data_rate.getString(FIELD_COST_WAIT));
                wait_minute_free = Float.valueOf(data_rate.getString(FIELD_WAIT_MINUTE_FREE));
                wait_speed_limit = Float.valueOf(data_rate.getString(FIELD_WAIT_SPEED_LIMIT));

                comment = data_rate.getString(FIELD_COMMENT);

                if (!data_rate.isNull(FIELD_FEED_DIST)) {
                    cost_feed_km = Float.valueOf(data_rate.getString(FIELD_FEED_DIST));
                }
                if (!data_rate.isNull(FIELD_FEED_TIME)) {
                    cost_feed_minute = Float.valueOf(data_rate.getString(FIELD_FEED_TIME));
                }

                if (!data_rate.isNull(FIELD_DIST_UNIT)) {
                    // getInt also accepts a numeric string; the default unit 1 stays when the key
                    // is absent.
                    dist_unit = data_rate.getInt(FIELD_DIST_UNIT);
                }
                if (!data_rate.isNull(FIELD_TIME_UNIT)) {
                    time_unit = data_rate.getInt(FIELD_TIME_UNIT);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public OrderRate2 setFromRate1(OrderRate rate1) {
        // Starting from reset leaves zone at "-1", covering all zones, and the comment and feed
        // extras at 0; ctx must already be set because the default name comes from resources.
        reset();
        id = "-1";

        name = ctx.getString(R.string.rate_name_default);

        cost_feed = rate1.cost_feed;
        cost_minimal = rate1.cost_minimal;
        cost_km = rate1.cost_km;
        km_free = 0;
        cost_minute = rate1.cost_minute;
        minute_free = 0;
        // OrderRate keeps a single free allowance whose unit depends on calc_type. It goes to
        // km_free for distance tariffs, to minute_free for time tariffs and to neither for fixed
        // ones. Prices are copied as they are, and a fixed OrderRate has them zeroed by its own
        // init.
        if (rate1.calc_type != OrderRate.CALC_TYPE_FIX) {
            if (rate1.calc_type == OrderRate.CALC_TYPE_DISTANCE) {
                km_free = rate1.cost_free;
            } else if (rate1.calc_type == OrderRate.CALC_TYPE_TIME) {
                minute_free = rate1.cost_free;
            }
        }

        cost_wait_minute = rate1.cost_wait_minute;
        // The integer count of free waiting minutes widens to float.
        wait_minute_free = rate1.wait_minute_free;
        wait_speed_limit = rate1.wait_speed_limit;

        return this;
    }

    public JSONObject toJSONObject() {
        // Writes everything init reads except id, dist_unit and time_unit, so a tariff rebuilt
        // from this object has an empty id and units of 1.
        JSONObject data = new JSONObject();

        try {
            data.put(FIELD_NAME, name);
            data.put(FIELD_INTERVAL_ID, interval_id);
            data.put(FIELD_INTERVAL_NAME, interval_name);
            data.put(FIELD_ZONE_ID, zone);

            data.put(FIELD_COST_FEED, String.valueOf(cost_feed));
            data.put(FIELD_MINIMAL_TAXIMETER, String.valueOf(cost_minimal));
            data.put(FIELD_COST_KM, String.valueOf(cost_km));
            data.put(FIELD_KM_FREE, String.valueOf(km_free));
            data.put(FIELD_COST_TIME, String.valueOf(cost_minute));
            data.put(FIELD_TIME_FREE, String.valueOf(minute_free));

            data.put(FIELD_COST_WAIT, String.valueOf(cost_wait_minute));
            data.put(FIELD_WAIT_MINUTE_FREE, String.valueOf(wait_minute_free));
            data.put(FIELD_WAIT_SPEED_LIMIT, String.valueOf(wait_speed_limit));

            data.put(FIELD_COMMENT, comment);
            data.put(FIELD_FEED_DIST, String.valueOf(cost_feed_km));
            data.put(FIELD_FEED_TIME, String.valueOf(cost_feed_minute));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    @Override
    public String toString() {
        String str_ret = "";

        // Always shows the per-km and per-minute prices; unlike OrderRate, there is no fixed-price
        // case.
        str_ret = cost_km + "/" + ctx.getString(R.string.km) + ", "
                + cost_minute + "/" + ctx.getString(R.string.minute);

        return str_ret;
	}
}
