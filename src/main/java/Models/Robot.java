/*
 * Holds the current driver's express, booking, chain and go-home settings and moves them between
 * three forms: public fields in memory, a JSON string in the settings store, and a form POST to
 * the server API. The constructor reads id_driver, code and city from the store. code and
 * id_driver name the storage key used by save and load, and city picks the airport list that parse
 * rebuilds. save writes the toJsonObject output, load feeds the stored text back through parse,
 * and send posts the fields on its own. Booking time windows are kept in milliseconds in memory
 * and in seconds in JSON and on the wire.
 */
package Models;

import Db.DbAdapterSetting;

import Tools.HttpTransport;

import android.content.Context;

import com.renrarex.renrarexTaxi.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Robot extends ModelBase {


    /**
     * State fields hold "0" or "1" as text; toString tests them against "1".
     */
    public String state_express = "0"; // включен ли экспресс режим
    public String state_booking = "0"; // включен ли предварительный режим
    public String state_chain = "0";   // идет ли цепочка
    public String state_go_home = "0";

    /**
     * toString shows radius / 1000 with the km label, using integer division.
     */
    public int radius = 3; // радиус активности
    public long booking_date = 0L; // дата когда пользователь использовал предварительный режим
    /**
     * toString shows booking_until / 60 with the minute label, using integer division.
     */
    public int booking_until = 50; // за сколько времени активируется предварительный режим
    public double geo_point_urgent_lat = 0.0; // координаты где включил экспресс пользователь
    public double geo_point_urgent_lon = 0.0;
    public double geo_point_lat = 0.0; // координаты где включил предварительный пользователь
    public double geo_point_lon = 0.0;
    public long update_at = 0L; // дата последнего сохранения
    public String update_by = "0"; // откуда последнее сохранение пользователь или сервер
    public long booking_time_from = 0L; // предварительный режим активируется с
    public long booking_time_to = 0L; // предварительный режим активируется до
    public int booking_radius = 10000; // радиус активации предварительного режима
    /**
     * Entries are objects with "name" and "value"; parse rebuilds them from the city's airport
     * list.
     */
    public JSONArray booking_airports = new JSONArray();
    public JSONObject typeOrders = new JSONObject();

    private Context ctx;
    private DbAdapterSetting pref_db;

    private String id_driver;
    private String code;
    private String city;


    public Robot(Context _ctx) {
        super();
        ctx = _ctx;
        // Missing keys become empty strings, which gives a storage key of "robots_parameters__".
        pref_db = DbAdapterSetting.getInstance(ctx);
        id_driver = pref_db.getString("id_driver", "");
        code = pref_db.getString("code", "");
        city = pref_db.getString("city", "");
    }

    private boolean validate() {
        return true;
    }

    public boolean save() {
        boolean result;
        // validate always returns true, so save always writes and returns true.
        if (!validate()) {
            return false;
        } else {
            JSONObject ob = toJsonObject();
            // The key combines code and id_driver; for example, code "ab" and id_driver "7" give
            // "robots_parameters_ab_7", and load reads the same key.
            pref_db.put("robots_parameters_" + code + "_" + id_driver, ob.toString());
            result = true;
        }
        return result;
    }

    public void load() {
        // When nothing is stored this yields "", which parse skips, so the current field values
        // stay.
        String temp = pref_db.getString("robots_parameters_" + code + "_" + id_driver, "");
        this.parse(temp);
    }

    private boolean parse(String obj) {
        boolean result = false;
        if (!obj.equals("")) {
            try {
                JSONObject o = new JSONObject(obj);
                // result becomes true once the text is valid JSON, even if parse(JSONObject) fails
                // part-way and returns false.
                this.parse(o);
                result = true;
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads keys in a fixed order, and getString throws on any missing key from "express" through
     * "updated_by". A partial record therefore stops at that key with the earlier fields already
     * changed. The text "null" maps to 0 for the time and coordinate keys.
     */
    private boolean parse(JSONObject obj) {
        boolean result;
        try {
            this.state_express = obj.getString("express");
            this.state_booking = obj.getString("booking");
            this.state_chain = obj.getString("chain");
            this.radius = Integer.valueOf(obj.getString("radius"));
            if (obj.getString("booking_time").equals("null")) {
                this.booking_date = 0L;
            } else {
                this.booking_date = Long.valueOf(obj.getString("booking_time"));
            }
            this.booking_until = Integer.valueOf(obj.getString("booking_timeout"));
            if (obj.getString("lat").equals("null")) {
                this.geo_point_lat = 0.0d;
            } else {
                this.geo_point_lat = Double.valueOf(obj.getString("lat"));
            }
            if (obj.getString("lon").equals("null")) {
                this.geo_point_lon = 0.0d;
            } else {
                this.geo_point_lon = Double.valueOf(obj.getString("lon"));
            }
            if (obj.getString("geo_point_urgent_lat").equals("null")) {
                this.geo_point_urgent_lat = 0.0d;
            } else {
                this.geo_point_urgent_lat = Double.valueOf(obj.getString("geo_point_urgent_lat"));
            }
            if (obj.getString("geo_point_urgent_lon").equals("null")) {
                this.geo_point_urgent_lon = 0.0d;
            } else {
                this.geo_point_urgent_lon = Double.valueOf(obj.getString("geo_point_urgent_lon"));
            }
            this.update_at = Long.valueOf(obj.getString("updated_at"));
            this.update_by = obj.getString("updated_by");
            this.booking_time_from = 0L;
            if (!obj.isNull("booking_time_from")) {
                if (!obj.getString("booking_time_from").equals("null")) {
                    // Stored in seconds and kept in milliseconds, so "1800" becomes 1800000. A
                    // result above 100 times the current millisecond clock resets to 0.
                    this.booking_time_from = Long.valueOf(obj.getString("booking_time_from")) * 1000L;
                    if (this.booking_time_from > (System.currentTimeMillis() * 100)) {
                        this.booking_time_from = 0L;
                    }
                }
            }
            this.booking_time_to = 0L;
            if (!obj.isNull("booking_time_to")) {
                if (!obj.getString("booking_time_to").equals("null")) {
                    this.booking_time_to = Long.valueOf(obj.getString("booking_time_to")) * 1000L;
                    if (this.booking_time_to > (System.currentTimeMillis() * 100)) {
                        this.booking_time_to = 0L;
                    }
                }
            }
            // booking_radius is reset to 3500 on every parse, whatever the JSON holds.
            this.booking_radius = 3500;
            obj.isNull("booking_radius");
            if (!obj.isNull("booking_airports")) {
                JSONArray _booking_airports = obj.getJSONArray("booking_airports");
                booking_airports = new JSONArray();
                // Rebuilt from the city's list: each listed code gets the stored value with the
                // same name, or "0" if none matches. Stored names not in the list are dropped, and
                // among duplicates the last one wins. Example: for Москва with a stored SVO value
                // of "1", the result is DME "0", SVO "1", VKO "0", ZIA "0". A missing or null key
                // keeps the current array.
                String[] airoport = RobotAiroport.getAiroportsByCity(city);
                for (int i = 0; i < airoport.length; i++) {
                    JSONObject o = new JSONObject();
                    o.put("name", airoport[i]);
                    o.put("value", "0");
                    for (int x = 0; x < _booking_airports.length(); x++) {
                        if (_booking_airports.getJSONObject(x).getString("name").equals(airoport[i])) {
                            o.put("value", _booking_airports.getJSONObject(x).getString("value"));
                        }
                    }
                    booking_airports.put(o);
                }
            }
            // A missing or null state_go_home gives "0", whereas the earlier keys are required.
            this.state_go_home = "0";
            if (!obj.isNull("state_go_home")) {
                this.state_go_home = obj.getString("state_go_home");
            }
            result = true;
        } catch (NullPointerException e) {
            e.printStackTrace();
            result = false;
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public boolean send() {
        boolean result = false;

        // With no session id nothing is sent and false is returned.
        String PHPSESSID = pref_db.getString("PHPSESSID", null);

        if ((PHPSESSID != null)) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "robot/save";

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("express", this.state_express));
            nameValuePairs.add(new BasicNameValuePair("chain", this.state_chain));
            nameValuePairs.add(new BasicNameValuePair("booking", this.state_booking));
            nameValuePairs.add(new BasicNameValuePair("radius", String.valueOf(this.radius)));
            nameValuePairs.add(new BasicNameValuePair("state_go_home", this.state_go_home));

            nameValuePairs.add(new BasicNameValuePair("booking_timeout", String.valueOf(this.booking_until)));
            // Booking times are converted back to seconds by integer division.
            nameValuePairs.add(new BasicNameValuePair("booking_time_from", String.valueOf(this.booking_time_from / 1000)));
            nameValuePairs.add(new BasicNameValuePair("booking_time_to", String.valueOf(this.booking_time_to / 1000)));
            nameValuePairs.add(new BasicNameValuePair("booking_radius", String.valueOf(this.booking_radius)));
            // The airport array is sent as its JSON text.
            nameValuePairs.add(new BasicNameValuePair("booking_airports", String.valueOf(this.booking_airports)));

            nameValuePairs.add(new BasicNameValuePair("lat", String.valueOf(this.geo_point_lat)));
            nameValuePairs.add(new BasicNameValuePair("lon", String.valueOf(this.geo_point_lon)));
            nameValuePairs.add(new BasicNameValuePair("geo_point_urgent_lat", String.valueOf(this.geo_point_urgent_lat)));
            nameValuePairs.add(new BasicNameValuePair("geo_point_urgent_lon", String.valueOf(this.geo_point_urgent_lon)));


            String response = HttpTransport.PostRequest(url, PHPSESSID, nameValuePairs);

            // The texts "-1" and "0" count as failure. Any other response succeeds only if it
            // parses as a JSON object, and its content is not used.
            if (response.equals("-1") || response.equals("0")) {
                result = false;
            } else {
                try {

                    // only checks that the response is valid JSON
                    new JSONObject(response);
                    result = true;

                } catch (JSONException e) {
                    e.printStackTrace();
                    result = false;
                }
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Writes the keys parse reads, all as strings except booking_airports (an array) and
     * state_go_home. Booking window times are divided by 1000, so a save and load round trip drops
     * sub-second parts: 1800500 ms is stored as "1800" and loads as 1800000. A JSONException gives
     * null.
     */
    public JSONObject toJsonObject() {
        JSONObject j = new JSONObject();
        try {
            j.put("express", String.valueOf(this.state_express));
            j.put("booking", String.valueOf(this.state_booking));
            j.put("chain", String.valueOf(this.state_chain));
            j.put("radius", String.valueOf(this.radius));
            // booking_date is stored as it is, without the seconds conversion used for the window
            // times.
            j.put("booking_time", String.valueOf(this.booking_date));
            j.put("booking_timeout", String.valueOf(this.booking_until));
            j.put("lat", String.valueOf(this.geo_point_lat));
            j.put("lon", String.valueOf(this.geo_point_lon));
            j.put("updated_at", String.valueOf(this.update_at));
            j.put("updated_by", String.valueOf(this.update_by));
            j.put("booking_time_from", String.valueOf(this.booking_time_from / 1000));
            j.put("booking_time_to", String.valueOf(this.booking_time_to / 1000));
            j.put("booking_radius", String.valueOf(this.booking_radius));
            j.put("geo_point_urgent_lat", String.valueOf(this.geo_point_urgent_lat));
            j.put("geo_point_urgent_lon", String.valueOf(this.geo_point_urgent_lon));
            j.put("booking_airports", this.booking_airports);
            j.put("state_go_home", this.state_go_home);
        } catch (JSONException e) {
            e.printStackTrace();
            j = null;

        }
        return j;
    }

    @Override
    public String toString() {
        // Example: express "1" with radius 5000 and booking_until 1200 gives the radius label, 5,
        // the km label, the booking-until label, 20 and the minute label. booking "1" then appends
        // its own label, and with both off the result is "".
        String res = "";
        if (this.state_express.equals("1")) {
            res = this.ctx.getString(R.string.robot_radius) + ": " + radius / 1000 + " " + this.ctx.getString(R.string.km) + ", " + this.ctx.getString(R.string.robot_booking_untill) + ": " + this.booking_until / 60 + " " + this.ctx.getString(R.string.minute) + " ";
        }
        if (this.state_booking.equals("1")) {
            res += this.ctx.getString(R.string.robot_booking);
        }

        return res;
    }

}
