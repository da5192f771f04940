/*
 * Wraps a taxi driver's server API over HTTP and adds small helpers for formatting, rounding and
 * checking running components. init must run first: it loads the session key, number format and
 * app version from the settings store and sets protocol, which most methods compare before doing
 * anything. A request method builds its URL from HttpTransport.GetUrlApi plus a path, sends GET or
 * POST with the stored key, and rejects the bodies "-1" and "0". It then parses a JSON envelope
 * whose "c" field holds a result code and "d" the payload. Results come back as booleans, strings,
 * Bundles or JSON objects. ReAuth writes fresh login data back into the settings store, but the
 * key field changes only on the next init.
 */
package Tools;

import Db.DbAdapterSetting;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.renrarex.renrarexTaxi.ActivityOrder;
import com.renrarex.renrarexTaxi.ActivityOrder2Accepted;
import com.renrarex.renrarexTaxi.ActivityOrder2Completed;
import com.renrarex.renrarexTaxi.ActivityParking;
import com.renrarex.renrarexTaxi.ApplicationRenrarex;
import com.renrarex.renrarexTaxi.R;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import services.ServiceOrder2;
import services.ServiceUpdates;

public class ApiRenrarex {

    /**
     * Static, unlike most codes here, so it can be read without an instance; Auth, AuthInService,
     * getProfile, GetBalance and CreateBill test for it to spot an expired session.
     */
    public static final int CODE_ERROR_AUTH = -8;                   // Ошибка авторизации
    public static final int CODE_ERROR_SERVICE_DEACTIVATED = -14;   // отключен сервис

    /**
     * Context passed to init; used for the API base URL, package info, system services and
     * resource strings, so an instance must not be used before init.
     */
    private Context ctx;
    /**
     * Assigned only in init, to "http"; the many protocol.equals checks therefore pass once init
     * has run and throw a NullPointerException before it.
     */
    private String protocol;
    /**
     * Session id read from the "PHPSESSID" setting at init and sent with almost every request;
     * null when no session is stored, which makes UpdateParkingAndOrder, GetOrder and both
     * RefreshOrder overloads skip their request.
     */
    private String key;
    /**
     * Settings store shared with ReAuth, the formatting helpers and getOrderAcceptTime; ReAuth
     * writes into it and the others read from it.
     */
    private DbAdapterSetting pref_db;
    /**
     * Version name sent as "version" by Auth and ReAuth; stays empty if the package lookup in init
     * fails.
     */
    private String version_app = "";
    /**
     * Version code as text, sent as "code_version" by Auth only; empty if the package lookup
     * fails.
     */
    private String code_version = "";
    /**
     * Count of decimal places that getCostString splices into its format pattern; "2" until init
     * replaces it from the "number_format" setting, which decodeDataExOnAuth copies from the
     * server.
     */
    private String number_format = "2";

    public final String STATUS_ORDER_ALLOCATION = "allocation";
    public final String STATUS_ORDER_ACCEPTED = "accepted";
    public final String STATUS_ORDER_CAME = "came";
    public final String STATUS_ORDER_COMPLETE = "complete";
    public final String STATUS_ORDER_MANUAL = "manual";
    public final String STATUS_ORDER_FAIL = "fail";
    public final String STATUS_ORDER_FREE = "free";
    public final String STATUS_ORDER_RESERV = "reserved";

    /**
     * Local results of SetCompleteOrder and setDisabled rather than server codes: 300 means the
     * body was "-1" or "0", 400 means it could not be read or held an unexpected code.
     */
    public final int CODE_ERROR_CONNECTION = 300;
    public final int CODE_ERROR_RESPONSE = 400;

    /**
     * Server-side codes arrive in the envelope's "c" field; checkCodeResponse treats every
     * negative one as a failure, and single methods map chosen ones to strings or Bundle values.
     */
    public final int CODE_ERROR_PARAMEMER = -1;
    public final int CODE_ERROR_DENY = -2;
    public final int CODE_ERROR_MONEY = -3;         // мало денег
    public final int CODE_ERROR_NO_ACTIVE = -4;
    public final int CODE_ERROR_SHIFT_NO = -5;      // Водитель не открывал смену
    public final int CODE_ERROR_SHIFT_EXP = -6;     // Смена уже закрыта
    public final int CODE_ERROR_SHIFT_ALREADY = -7; // Смена уже открыта
    public final int CODE_ERROR_APPLICATION = -9;
    public final int CODE_ERROR_NO_CAR = -10; // выберите машину
    public final int CODE_ERROR_FAIL_DENY = -11;
    public final int CODE_ERROR_PAY_NO_BONUS = -12; // оплата бонусами запрещена
    public final int CODE_ERROR_OLD_VERSION = -13; // старая версия
    public final int CODE_ERROR_NEED_PHOTO = -15; // нужно отправить фото
    public final int CODE_ERROR_PHOTO_CHECK = -16; // фото на проверке
    public static final int CODE_STOP_LIST = -17; // в стоп листе
    public final int CODE_ERROR_LISENCE_NOT_PAID = -18; // Не оплачена лицензия

    /**
     * Only this code counts as success in ReAuth, RequestPayment, GetBalance2 and
     * GetReportTotalDays, which test "c" == 1 directly instead of using checkCodeResponse.
     */
    public final int CODE_SUCCESS = 1;

    /**
     * Non-negative, yet checkCodeResponse still counts it as not ok, so an envelope with "c" = 2
     * fails every method that relies on that check.
     */
    public final int CODE_UDDATE_NO = 2;    // нет обновлений в параметрах для обновления

    final public String MODE_RESTORE_ORDER = "1";
    final public String TYPE_CALC_FIX = "0";
    final public String TYPE_CALC_DISTANCE = "1";
    final public String TYPE_CALC_TIME = "2";

    /**
     * Returns this so creation and setup can be chained in one expression; calling it again
     * reloads the key and number format from the settings store.
     */
    public ApiRenrarex init(Context contextOut) {
        this.ctx = contextOut;
        pref_db = DbAdapterSetting.getInstance(ctx);
        protocol = "http";
        key = pref_db.getString("PHPSESSID", null);
        number_format = pref_db.getString("number_format", "2");

        // If the package lookup fails the stack trace is printed and both version strings stay
        // empty, so auth requests still go out with empty version fields.
        try {
            PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version_app = pInfo.versionName;
            code_version = String.valueOf(pInfo.versionCode);

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return this;
    }

    /**
     * Returns true when the body is usable, that is anything except "-1" and "0"; for example "0"
     * gives false and "{\"c\":1}" gives true. The response must not be null.
     */
    public boolean checkFailResponse(String response) {
        return !response.equals("-1") && !response.equals("0");
    }

    /**
     * True only when "c" parses as an int that is at least 0 and not 2; for example 1 and 0 pass,
     * 2 and -3 fail. A null object or missing "c" also gives false.
     */
    public boolean checkCodeResponse(JSONObject json_response) {
        boolean ok = false;
        if (json_response != null) {
            try {
                int code_response = json_response.getInt("c");
                if (code_response != CODE_UDDATE_NO && code_response != CODE_ERROR_AUTH && code_response >= 0) {
                    ok = true;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return ok;
    }


    /**
     * Posts a stack trace and client description to the "log" endpoint with the current key; the
     * response is not read, so the caller learns nothing about delivery.
     */
    public void SendErrorOnServer(String tracert, String browser) {
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "log";
            List<NameValuePair> nameValuePairs = new ArrayList<>();

            nameValuePairs.add(new BasicNameValuePair("stack", tracert));
            nameValuePairs.add(new BasicNameValuePair("browser", browser));
            nameValuePairs.add(new BasicNameValuePair("secret", "YOUR_LOG_SECRET"));

            HttpTransport.PostRequest(url, key, nameValuePairs);
        }
    }

    /**
     * Logs in with a company code, login and password and returns one of three things: null on a
     * failed, unparsable or code-less response; a negative code as text for known errors;
     * otherwise the raw "d" payload as text for the caller to parse.
     */
    public String Auth(String code, String login, String password) {
        String text = null;

        if (protocol.equals("http")) {

            // The password goes into the URL as its MD5 hex string, and the login is concatenated
            // into the path without URL encoding.
            String url = HttpTransport.GetUrlApi(ctx, code) + "auth/" + login + "/" + md5(password);
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("version", version_app));
            nameValuePairs.add(new BasicNameValuePair("code_version", code_version));
            nameValuePairs.add(new BasicNameValuePair("device", "android"));

            // No session key is sent, since this request is the one that obtains it.
            String response = HttpTransport.PostRequest(url, null, nameValuePairs);

            if (!checkFailResponse(response)) {

                text = null;

            } else {
                // The deactivated-service answer is matched against the raw body before any JSON
                // parsing, so a bare "-14" body is reported as "-14" rather than failing the parse
                // and returning null.
                if (response.equals(String.valueOf(CODE_ERROR_SERVICE_DEACTIVATED))) {
                    text = String.valueOf(CODE_ERROR_SERVICE_DEACTIVATED);
                } else {
                    JSONObject json_response = null;
                    try {
                        json_response = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }

                    int code_response = 0;
                    try {
                        code_response = json_response.getInt("c");
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return null;
                    }

                    // статус
                    if (code_response == CODE_ERROR_NEED_PHOTO) {
                        text = String.valueOf(CODE_ERROR_NEED_PHOTO);
                    } else if (code_response == CODE_ERROR_AUTH) {
                        text = String.valueOf(CODE_ERROR_AUTH);
                    } else if (code_response == CODE_ERROR_NO_ACTIVE) {
                        text = String.valueOf(CODE_ERROR_NO_ACTIVE);
                    } else if (code_response == CODE_ERROR_OLD_VERSION) {
                        text = String.valueOf(CODE_ERROR_OLD_VERSION);
                    } else if (code_response == CODE_ERROR_LISENCE_NOT_PAID) {
                        text = String.valueOf(CODE_ERROR_LISENCE_NOT_PAID);
                    } else {
                        try {
                            // A missing "d" leaves text null, so the caller sees the same result
                            // as a transport failure.
                            text = json_response.getString("d");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return text;
    }

    /**
     * Repeats the login with the credentials saved in the settings store and, on success, writes
     * the new session and driver data back into it; returns whether all of that happened.
     */
    public boolean ReAuth() {
        boolean ok = false;
        if (protocol.equals("http")) {
            String pref_code = pref_db.getString("code", null);
            String pref_login = pref_db.getString("login", null);
            String pref_password = pref_db.getString("pass", null);

            // All three of code, login and password must be stored; if any is missing the method
            // logs and returns false without a request.
            if (((pref_code != null) && (pref_login != null) && (pref_password != null))) {

                String url = HttpTransport.GetUrlApi(ctx, pref_code) + "auth/" + pref_login + "/" + md5(pref_password);
                List<NameValuePair> nameValuePairs = new ArrayList<>();
                nameValuePairs.add(new BasicNameValuePair("version", version_app));
                nameValuePairs.add(new BasicNameValuePair("device", "android"));

                String response = HttpTransport.PostRequest(url, null, nameValuePairs);

                if (!checkFailResponse(response)) {
                    Logs.e("pref_code #2", pref_code + " -- " + pref_login);
                    ok = false;
                } else {
                    JSONObject json_response;
                    try {
                        json_response = new JSONObject(response);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                        return false;
                    }
                    try {
                        int code_response = json_response.getInt("c");
                        // Stricter than checkCodeResponse: only "c" == 1 continues, so codes such
                        // as 0 or 2 also make the re-auth fail.
                        if (code_response != CODE_SUCCESS) return false;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return false;
                    }
                    try {
                        JSONObject data = json_response.getJSONObject("d");

                        String phpsessid = data.getString("PHPSESSID");
                        JSONObject driver = data.getJSONObject("driver");
                        JSONObject car = data.getJSONObject("auto");
                        // required sections; a missing one fails the re-auth
                        data.getJSONArray("parking").toString();
                        // The "fail" object must hold two arrays, "c" and "d"; both are copied and
                        // joined only so that a missing or wrong-typed part throws, and the joined
                        // result is then discarded.
                        ConcatJSONArray(new JSONArray(data.getJSONObject("fail").getJSONArray("c").toString()), new JSONArray(data.getJSONObject("fail").getJSONArray("d").toString())).toString();
                        data.getJSONArray("option").toString();

                        // Each value is read inside its own put call, so if a later field such as
                        // "queue_number" is absent the keys already written stay updated while the
                        // method returns false.
                        pref_db.put("PHPSESSID", phpsessid);
                        pref_db.put("id_driver", driver.getString("id"));
                        pref_db.put("name", driver.getString("name"));
                        pref_db.put("balance", driver.getString("balance"));
                        pref_db.put("currency", data.getString("currency"));
                        // The car is stored as one string of brand, model and number joined by
                        // single spaces.
                        pref_db.put("car", car.getString("brand") + " " + car.getString("model") + " " + car.getString("number"));
                        pref_db.put("status", driver.getString("status"));
                        pref_db.put("shift_date", driver.getString("shift_date"));
                        pref_db.put("status", driver.getString("status"));
                        pref_db.put("min-balance", data.getString("min-balance"));
                        pref_db.put("order_inc_timeout", data.getString("order_inc_timeout"));
                        pref_db.put("gps", data.getString("gps"));
                        pref_db.put("queue_parking", driver.getString("queue_parking"));
                        pref_db.put("queue_number", driver.getString("queue_number"));

                        ok = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        ok = false;
                    }
                }
            }
            else{
                Logs.e("pref_code #1", pref_code + " -- " + pref_login);
                ok = false;
            }

        }
        return ok;
    }

    /**
     * Copies extra auth settings from the "d" payload into the given editor; the caller still has
     * to commit or apply it. The first five keys are required: if one is missing the JSONException
     * jumps to the outer catch and none of the later values are written.
     */
    public static void decodeDataExOnAuth(JSONObject data, SharedPreferences.Editor ed){
        try {
            ed.putString("order_accept_time", data.getString("order_accept_time").trim());
            ed.putString("order_to_show", data.getString("order_to_show").trim());
            ed.putString("nowtaxi_robots", data.getString("nowtaxi_robots"));
            ed.putString("order_allow_fail", data.getString("order_allow_fail"));
            ed.putString("number_format", data.getString("number_format"));
            long time_zone = 0L;
            long time_stamp = 0L;
            long time_dif = 0L;

            // Server time values come in seconds and are stored in milliseconds; time_dif = server
            // stamp + zone offset − device clock, so if the server stamp equals the device clock
            // and the zone is 10800, time_dif is 10,800,000 ms.
            try {
                String text_time_zone = "0";
                if (!data.isNull("time_zone")) text_time_zone = data.getString("time_zone");
                String text_time_stamp = "0";
                if (!data.isNull("time_stamp")) text_time_stamp = data.getString("time_stamp");

                // A non-numeric zone leaves all three values at 0; a non-numeric stamp keeps the
                // parsed zone but leaves the stamp and the difference at 0, because time_zone is
                // assigned before time_stamp is parsed.
                time_zone = (Long.parseLong(text_time_zone) * 1000L);
                time_stamp = Long.parseLong(text_time_stamp) * 1000L;
                time_dif =  time_stamp + time_zone - Calendar.getInstance().getTimeInMillis();
            }catch(NumberFormatException nfe){

            }

            ed.putLong("time_zone", time_zone);
            ed.putLong("time_stamp", time_stamp);
            ed.putLong("time_dif", time_dif);
            if(!data.isNull("qiwi_allow")){ed.putString("qiwi_allow", data.getString("qiwi_allow").trim());} else {ed.putString("qiwi_allow", "0");}

            // The default 0 is written first, so a null, empty or unparsable value keeps 0, which
            // roundMoney treats as no rounding.
            ed.putFloat("round_krat", 0);
            if(!data.isNull("round_krat")){
                try {
                    String text = data.getString("round_krat").trim();
                    if(!text.equals("")){
                        float value = Float.parseFloat(text);
                        ed.putFloat("round_krat", value);
                    }
                } catch ( NumberFormatException nfe ) {
                    nfe.printStackTrace();
                }
            }

            // The default 0 is written first for the same reason; 0 selects round-to-nearest in
            // roundMoney, and -1 and 1 select floor and ceiling.
            ed.putInt("round_dir", 0);
            if(!data.isNull("round_dir")){
                try {
                    String text = data.getString("round_dir").trim();
                    if(!text.equals("")){
                        int value = Integer.parseInt(text);
                        ed.putInt("round_dir", value);
                    }
                } catch ( NumberFormatException nfe ) {
                    nfe.printStackTrace();
                }
            }

            // Absent or null values store "0" for the call flag and empty strings for country and
            // city, so readers never see these keys missing after a successful pass.
            if(!data.isNull("order_call_client")){
                ed.putString("order_call_client", data.getString("order_call_client").trim());
            }else{
                ed.putString("order_call_client", "0");
            }

            if(!data.isNull("country")){
                ed.putString("country", data.getString("country").trim());
            }else{
                ed.putString("country", "");
            }
            if(!data.isNull("city")){
                ed.putString("city", data.getString("city").trim());
            }else{
                ed.putString("city", "");
            }

        }catch (JSONException e1) {
            e1.printStackTrace();
        }
    }

    /**
     * Performs an auth request with the current session key attached and maps the answer like
     * Auth: null on failure or unreadable JSON, "-8" or "-4" for those codes, otherwise the "d"
     * payload as text.
     */
    public String AuthInService() {
        String text = null;
        if (protocol.equals("http")) {
            // This local version string shadows the field and is read again from the package
            // manager; only "version" and "device" are posted, with no "code_version".
            String version_app = "";
            String code = "";
            String login = "";
            String password = "";
            try {
                PackageInfo pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
                version_app = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e2) {
                e2.printStackTrace();
            }
            String url = HttpTransport.GetUrlApi(ctx, code) + "auth/" + login + "/" + md5(password);
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("version", version_app));
            nameValuePairs.add(new BasicNameValuePair("device", "android"));

            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (!checkFailResponse(response)) {

                text = null;
            } else {
                JSONObject json_response = null;
                try {
                    json_response = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return null;
                }

                int code_response = 0;
                try {
                    code_response = json_response.getInt("c");
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

                // статус
                if (code_response == CODE_ERROR_AUTH) {
                    text = String.valueOf(CODE_ERROR_AUTH);
                } else if (code_response == CODE_ERROR_NO_ACTIVE) {
                    text = String.valueOf(CODE_ERROR_NO_ACTIVE);
                } else {
                    try {
                        text = json_response.getString("d");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return text;
    }

    /**
     * Fetches the robot tariffs and returns the whole envelope, not just "d", re-serialized from
     * the parsed object; parsing only checks that the body is a JSON object, and null means
     * failure.
     */
    public String getTarifsForRobot() {
        String text = null;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/tarif";

            String response = HttpTransport.GetRequest(url, key);

            if (!response.equals("-1") && !response.equals("0")) {
                JSONObject jsonArray_response;
                try {
                    jsonArray_response = new JSONObject(response);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    return text;
                }
                text = jsonArray_response.toString();
            }
        }
        return text;
    }

    /**
     * Uploads a file to the photo endpoint under the form field named by type. True only says the
     * body was not "-1" or "0"; the "c" code is not inspected.
     */
    public boolean uploadFile(String type, File file){
        boolean ok = false;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "photo/save";
            // The response is logged before it is checked, so failures still leave a log entry.
            String response = HttpTransport.PostRequest(url, key, file, type);

            Logs.e("photo", response);

            if (!response.equals("-1") && !response.equals("0")) {
                if (checkFailResponse(response)){
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * Posts the tariff text produced by the caller; true means any non-sentinel body, whatever its
     * "c" value.
     */
    public boolean setTarifsForRobot(String tarifs) {
        boolean ok = false;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/tarif-save";
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("tarifs", tarifs));

            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (!response.equals("-1") && !response.equals("0")) {
                if (checkFailResponse(response)){
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * Sends the profile settings as a JSON request body instead of form fields; success is judged
     * only by the body not being "-1" or "0".
     */
    public boolean setProfileSettings(JSONObject object) {
        boolean ok = false;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/profile-save";

            String response = HttpTransport.PostRequestJson(url, key, object);

            if (!response.equals("-1") && !response.equals("0")) {
                if (checkFailResponse(response)){
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * Returns the parsed envelope of the news endpoint, or null when the body is "-1", "0" or not
     * a JSON object; the "c" code is left for the caller.
     */
    public JSONObject getNews() {
        JSONObject object = null;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/news";
            String response = HttpTransport.GetRequest(url, key);

            if (!response.equals("-1") && !response.equals("0")) {

                try {
                    object = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return object;
    }

    /**
     * Uploads a profile photo under the fixed field name "photo"; like the other upload, the
     * result reflects only a non-sentinel body.
     */
    public boolean uploadFile(File file){
        boolean ok = false;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/profile-photo";

            String response = HttpTransport.PostRequest(url, key, file, "photo");
            if (!response.equals("-1") && !response.equals("0")) {
                if(checkFailResponse(response)){
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * Sends the busy value as given, for example "1" or "0"; the server's "c" code is not checked.
     */
    public boolean setBuzyMode(String value) {
        boolean ok = false;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/busy";

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("value", value));

            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (!response.equals("-1") && !response.equals("0")) {
                if (checkFailResponse(response)){
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * Each map entry becomes a form field named option[key], so {"5": "1"} is sent as option[5]=1
     * next to the order id; with an empty map only the id is posted.
     */
    public boolean setOptionsForOrder(String id_order, HashMap<String, String> options) {

        boolean ok = false;
        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "order/option";
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("id", id_order));

            Iterator<String> iterator = options.keySet().iterator();

            // These locals shadow the key field, so the request below has to name this.key
            // explicitly to send the session id.
            String key;
            String value;

            while (iterator.hasNext()) {
                key = iterator.next();
                value = options.get(key);
                nameValuePairs.add(new BasicNameValuePair("option[" + key + "]", value));
            }

            String response = HttpTransport.PostRequest(url, this.key, nameValuePairs);

            if (!response.equals("-1") && !response.equals("0")) {

                if (checkFailResponse(response)){
                    ok = true;
                }
            }
        }
        return ok;
    }
    /**
     * Saves one option; true when the body parses and "c" is anything but -2, so other negative
     * codes still count as saved. Any parse or read error leaves false.
     */
    public boolean setOptionForOrder(String id_order, String optionId, String optionValue){
        boolean ok = false;
        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "order/option-save";
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("id", id_order));
            nameValuePairs.add(new BasicNameValuePair("option", optionId));
            nameValuePairs.add(new BasicNameValuePair("value", optionValue));

            String response = HttpTransport.PostRequest(url, this.key, nameValuePairs);

            if (checkFailResponse(response)){
                try{
                    JSONObject json_response = new JSONObject(response);
                    int code = json_response.getInt("c");
                    ok = (code != CODE_ERROR_DENY);
                }catch(Exception e){

                }
            }
        }
        return ok;
    }

    /**
     * Polls the server with the caller's hashes and returns a Bundle holding "code" and the raw
     * "data" string, or null when there is no key, the body is "-1" or "0", or "c" or "d" cannot
     * be read.
     */
    public Bundle UpdateParkingAndOrder(String hash_parking, String hash_orders, String hash_exchange, String hash_yandex, String geo_array, String hash_robot){
        Bundle bundle = null;
        if (protocol.equals("http")) {
            if (key == null) {
                bundle = null;
            } else {
                String url = HttpTransport.GetUrlApi(ctx, null) + "update2/";
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                nameValuePairs.add(new BasicNameValuePair("parkings", hash_parking));
                nameValuePairs.add(new BasicNameValuePair("orders", hash_orders));
                nameValuePairs.add(new BasicNameValuePair("exchange", hash_exchange));
                nameValuePairs.add(new BasicNameValuePair("yandex", hash_yandex));
                nameValuePairs.add(new BasicNameValuePair("robot", hash_robot));
                // Fixed flags sent with every poll: return order data, no rate data (RefreshOrder
                // sends need_rate=1), and the wait_driver flag.
                nameValuePairs.add(new BasicNameValuePair("returnOrder", "1"));
                nameValuePairs.add(new BasicNameValuePair("need_rate", "0"));

                nameValuePairs.add(new BasicNameValuePair("wait_driver", "1"));

                // Geo data is added only when non-null and non-empty, so an empty string sends no
                // "geo" field at all.
                if(geo_array != null){
                    if(geo_array.length() > 0){
                        try{
                            nameValuePairs.add(new BasicNameValuePair("geo", geo_array));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                String response = HttpTransport.PostRequest(url, key, nameValuePairs);

                if (!response.equals("-1") && !response.equals("0")) {

                    try{
                        JSONObject json_response = new JSONObject(response);
                        Integer code_response = json_response.getInt("c");
                        String data = json_response.getString("d");
                        bundle = new Bundle();
                        bundle.putInt("code", code_response);
                        bundle.putString("data", data);
                    }catch(JSONException e){
                        e.printStackTrace();
                    }
                }
            }
        }
        return bundle;
    }

    // Получение колличество водилтелей в очереди
    public int GetQueueOfParking() {
        return 0;
    }

    // Постановка на парковку
    public boolean SetParking(String id) {

        boolean ok = false;

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "parking/queue/add/" + id;
            String response = HttpTransport.GetRequest(url, key);

            if (checkFailResponse(response)){
                ok = true;
            }
        }
        return ok;
    }

    /**
     * The geo text goes straight into the URL path, for example the "55.7,37.6" form produced by
     * formatGPS.
     */
    public boolean SetParkingFromGeo(String geo) {
        boolean ok = false;
        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "parking/add-queue-geo/geo/" + geo;
            String response = HttpTransport.GetRequest(url, key);
            if (checkFailResponse(response)){
                ok = true;
            }
        }
        return ok;
    }

    // Cнятие с парковки
    public boolean UnSetParking() {

        boolean ok = false;

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "parking/queue/remove/";
            String response = HttpTransport.GetRequest(url, key);

            if (checkFailResponse(response)){
                ok = true;
            }
        }
        return ok;
    }

    // Получение данных заказа
    public JSONObject GetOrder() {
        JSONObject json_answer = null;

        if (protocol.equals("http")) {
            if (key == null) {
                Logs.e("API GetOrder, context: ", "");
            } else {
                String url = HttpTransport.GetUrlApi(ctx, null) + "order/";

                String response = HttpTransport.GetRequest(url, key);

                if (!response.equals("-1") && !response.equals("0")) {
                    try {
                        json_answer = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return json_answer;
    }

    /**
     * Lists orders for one parking, named in the URL path; returns the parsed envelope or null,
     * and leaves "c" for the caller.
     */
    public JSONObject GetOrderOnParking(String parking) {

        JSONObject json_answer = null;

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "parking/orders/parking/" + parking;

            String response = HttpTransport.GetRequest(url, key);

            if (!response.equals("-1") && !response.equals("0")) {

                try {
                    json_answer = new JSONObject(response);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }

        }
        return json_answer;
    }

    /**
     * Accepts an order with an arrival time in minutes; the Bundle is never null. "code" is -1 for
     * a "-1" or "0" body, the server code with "data" on success, and 0 when parsing fails. No
     * protocol check is made here.
     */
    public Bundle OrderAccept(String id_order, String minute) {

        Bundle result = new Bundle();
        result.putInt("code", 0);

        String url = HttpTransport.GetUrlApi(ctx, null) + "order/accept/" + id_order + "/" + minute;
        String response = HttpTransport.GetRequest(url, key);

        if(!checkFailResponse(response)){

            result.putInt("code", CODE_ERROR_PARAMEMER);

        }else {
            try {
                JSONObject json_response = new JSONObject(response);
                // "c" is read as a string and parsed, then "d" is read; if "d" is missing, the
                // code already stored is overwritten with 0 by the catch, and no "data" is added.
                result.putInt("code", Integer.valueOf(json_response.getString("c")));
                result.putString("data", json_response.getString("d"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
                result.putInt("code", 0);
            } catch (JSONException e) {
                e.printStackTrace();
                result.putInt("code", 0);
            }
        }
        return result;
    }

    /**
     * Accepts an exchange order; returns null only when protocol is not "http". "code" is -1 for a
     * sentinel body, and 0 for bad JSON or any code rejected by checkCodeResponse, so server error
     * codes are not passed through, unlike OrderAccept.
     */
    public Bundle OrderAcceptExchange(String id_order, String minute) {

        Bundle result = null;

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "order/accept-exchange/" + id_order + "/" + minute;

            result = new Bundle();

            String response = HttpTransport.GetRequest(url, key);

            if (!checkFailResponse(response)) {
                result.putInt("code", CODE_ERROR_PARAMEMER);
            } else {

                JSONObject json_response;
                try {
                    json_response = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    result.putInt("code", 0);
                    return result;
                }
                if (!checkCodeResponse(json_response)) {
                    result.putInt("code", 0);
                    return result;
                }

                try {

                    result.putInt("code", Integer.valueOf(json_response.getString("c")));
                    result.putString("data", json_response.getString("d"));
                    // "d" is stored as text and also read as an object whose "id" string must
                    // parse as an int; a missing or non-numeric id resets "code" to 0 but keeps
                    // the already stored "data".
                    result.putInt("id", Integer.valueOf(json_response.getJSONObject("d").getString("id")));

                } catch (NumberFormatException e) {
                    e.printStackTrace();
                    result.putInt("code", 0);
                    return result;
                } catch (JSONException e) {
                    e.printStackTrace();
                    result.putInt("code", 0);
                    return result;
                }

                result.putInt("body", 0);
            }
        }
        return result;
    }

    // Отклонение заказа
    public boolean OrderOtkaz(String id_order) {
        boolean ok = false;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "order/cancel/id/" + id_order;

            String response = HttpTransport.GetRequest(url, key);

            if (checkFailResponse(response)){

                JSONObject json_response;
                try {
                    json_response = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return ok;
                }
                if(checkCodeResponse(json_response)){
                    ok = true;
                }
            }

        }
        return ok;
    }

    // Смена статуса заказа
    public boolean SetStatusOrder(String id_order, String status, String id_fail, int minutes) {

        boolean ok = false;

        if((id_order == null) && (status == null)){
            return false;
        }

        // Minutes below 1 add nothing; for example 5 gives "?minute=5", so the URL ends like
        // order/status/123/came/0?minute=5.
        String minutesParameter = minutes < 1 ? "" : "?minute=" + String.valueOf(minutes);

        if (protocol.equals("http")) {
            // String.valueOf writes a null id or status as "null" in the path, and id_fail is
            // joined as given.
            String url = HttpTransport.GetUrlApi(ctx, null) + "order/status/"
                    + String.valueOf(id_order) + "/" + String.valueOf(status) + "/" + id_fail + minutesParameter;
            String response = HttpTransport.GetRequest(url, key);

            if (checkFailResponse(response)){
                JSONObject json_response;
                try {
                    json_response = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return ok;
                }
                if(checkCodeResponse(json_response)){
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * Passes -1 minutes, which falls below 1 and so sends no minute query.
     */
    public boolean SetStatusOrder(String id_order, String status, String id_fail) {
        return SetStatusOrder(id_order, status, id_fail, -1);
    }

    /**
     * Sets a status with a failure reason and returns text: "-11" when the server refuses the
     * failure, "1" when checkCodeResponse accepts the code, otherwise null.
     */
    public String SetStatusFail(String id_order, String status, String id_fail) {
        String text = null;

        if((id_order == null) && (status == null)){
            return null;
        }

        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "order/status/"
                    + String.valueOf(id_order) + "/" + String.valueOf(status) + "/" + id_fail;
            String response = HttpTransport.GetRequest(url, key);

            if (checkFailResponse(response)){
                JSONObject json_response;
                try {
                    json_response = new JSONObject(response);

                    // A missing "c" throws here and returns null, before checkCodeResponse would
                    // read it again.
                    Integer code_response = json_response.getInt("c");
                    if (code_response == CODE_ERROR_FAIL_DENY) {
                        return "-11";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return null;
                }

                if(checkCodeResponse(json_response)){
                    text = "1";
                }else{
                    text = null;
                }
            }
        }
        return text;
    }

    /**
     * Completes an order with trip totals and returns a code: 0 for a null id or a non-"http"
     * protocol, 300 for a "-1" or "0" body, 400 for unreadable JSON or an unlisted code, otherwise
     * -12, 1 or -8 as sent.
     */
    public int SetCompleteOrder(String id_order, String cost, String distance, String time, String stop_time, String stop_time_took, int payment, int cost_changed, String feed_dist, String feed_time, String feed_cost, String signature, String details_by_zones) {
        if (id_order == null) {
            return 0;
        }

        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "order/status/"
                    + String.valueOf(id_order) + "/complete/";
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("cost", cost));
            nameValuePairs.add(new BasicNameValuePair("distance", distance));
            nameValuePairs.add(new BasicNameValuePair("time", time));
            nameValuePairs.add(new BasicNameValuePair("stop_time", stop_time));
            nameValuePairs.add(new BasicNameValuePair("stop_time_took", stop_time_took));
            nameValuePairs.add(new BasicNameValuePair("payment", String.valueOf(payment)));
            nameValuePairs.add(new BasicNameValuePair("cost_changed", String.valueOf(cost_changed)));
            nameValuePairs.add(new BasicNameValuePair("feed_dist", String.valueOf(feed_dist)));
            nameValuePairs.add(new BasicNameValuePair("feed_time", String.valueOf(feed_time)));
            nameValuePairs.add(new BasicNameValuePair("feed_cost", String.valueOf(feed_cost)));
            nameValuePairs.add(new BasicNameValuePair("signature", String.valueOf(signature)));


            // The zone breakdown is posted as "details_by_zone" only when present, so callers
            // without zone pricing can pass null.
            if(details_by_zones != null){
                nameValuePairs.add(new BasicNameValuePair("details_by_zone", details_by_zones));
            }

            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (!checkFailResponse(response)) {
                return CODE_ERROR_CONNECTION;
            } else{
                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return CODE_ERROR_RESPONSE;
                }

                try {

                    int c = jsonObject.getInt("c");
                    // Only three codes pass through unchanged; for example "c" = -3 comes back as
                    // 400, the same value as a malformed body.
                    return c == CODE_ERROR_PAY_NO_BONUS ? CODE_ERROR_PAY_NO_BONUS : c == CODE_SUCCESS ? CODE_SUCCESS : c == CODE_ERROR_AUTH ? CODE_ERROR_AUTH : CODE_ERROR_RESPONSE;

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return CODE_ERROR_RESPONSE;
            }
        }
        return 0;
    }

    /**
     * Asks the server to price the trip before completing it, sending both the raw cost and the
     * rounded one as "cost2". Returns a Bundle with bonus, bonus_payment, discounts and fact_cost
     * strings, or null on any failure.
     */
    public Bundle GetPreCompleteOrder(String id_order, String cost, String cost_round, String distance, String time, String stop_time, String stop_time_took) {

        Bundle bundle = null;

        if (id_order == null) {
            return bundle;
        }

        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "order/pre-complete/";
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("id", id_order));
            nameValuePairs.add(new BasicNameValuePair("cost", cost));
            nameValuePairs.add(new BasicNameValuePair("cost2", cost_round));
            nameValuePairs.add(new BasicNameValuePair("distance", distance));
            nameValuePairs.add(new BasicNameValuePair("time", time));
            nameValuePairs.add(new BasicNameValuePair("stop_time", stop_time));
            nameValuePairs.add(new BasicNameValuePair("stop_time_took", stop_time_took));

            String response = HttpTransport.PostRequest(url, key, nameValuePairs);
            if (!checkFailResponse(response)) {

            } else {

                JSONObject jsonObject;
                try {
                    jsonObject = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return null;
                }
                // Only codes accepted by checkCodeResponse reach the payload; a missing "d" or any
                // of its four fields drops the whole Bundle to null.
                if(!checkCodeResponse(jsonObject)){
                    return null;
                }else if(jsonObject == null){
                    return null;
                }
                try{
                    bundle = new Bundle();
                    bundle.putString("bonus", jsonObject.getJSONObject("d").getString("bonus"));
                    bundle.putString("bonus_payment", jsonObject.getJSONObject("d").getString("bonus_payment"));
                    bundle.putString("discounts", jsonObject.getJSONObject("d").getString("discounts"));
                    bundle.putString("fact_cost", jsonObject.getJSONObject("d").getString("fact_cost"));
                }catch (Exception e){
                    e.printStackTrace();
                    bundle = null;
                }
            }
        }
        return bundle;
    }
    /**
     * Refreshes one order by id while reporting the meter values; each optional value is posted
     * only when non-null. Returns the parsed envelope or null, and logs instead of sending when
     * there is no key.
     */
    public JSONObject RefreshOrder(String id_order, String modified, String geo_array, String distance, String time, String stop_time, String stop_time_took){
        JSONObject json_answer = null;

        if (protocol.equals("http")) {
            if (key == null) {
                Logs.e("API GetOrder, context: ", "");
            } else {
                String url = HttpTransport.GetUrlApi(ctx, null) + "order/get/" + id_order;
                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                if(modified != null) nameValuePairs.add(new BasicNameValuePair("modified", modified));

                if(distance != null) nameValuePairs.add(new BasicNameValuePair("distance", distance));
                if(time != null) nameValuePairs.add(new BasicNameValuePair("time", time));
                if(stop_time != null) nameValuePairs.add(new BasicNameValuePair("stop_time", stop_time));
                if(stop_time_took != null) nameValuePairs.add(new BasicNameValuePair("stop_time_took", stop_time_took));

                // Unlike UpdateParkingAndOrder, this always asks for rate data.
                nameValuePairs.add(new BasicNameValuePair("need_rate", "1"));

                if(geo_array != null){
                    if(geo_array.length() > 0){
                        try{
                            nameValuePairs.add(new BasicNameValuePair("geo", geo_array));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                String response = HttpTransport.PostRequest(url, key, nameValuePairs);

                if (!response.equals("-1") && !response.equals("0")) {
                    try {
                        json_answer = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return json_answer;
    }

    /**
     * Extended refresh that also reports zone, meter cost, total, feed values, payment and the
     * zone breakdown; the same null-skipping and key rules apply as in the shorter overload.
     */
    public JSONObject RefreshOrder(
            String id_order,
            String modified,
            String geo_array,
            String distance,
            String time,
            String stop_time,
            String stop_time_took,
            String zone_start,
            String cost_taximeter,
            String cost_total,
            String feed_dist,
            String feed_time,
            String feed_cost,
            String payment,
            String details_by_zone
    ){
        JSONObject json_answer = null;

        if (protocol.equals("http")) {
            if (key == null) {
                Logs.e("API GetOrder, context: ", "");
            } else {
                String url = HttpTransport.GetUrlApi(ctx, null) + "order/get/" + id_order;

                // A non-null total is sent twice, as the info_cost query parameter and as the
                // cost_total form field.
                if(cost_total != null) url = url + "?info_cost=" + cost_total;

                List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
                if(modified != null) nameValuePairs.add(new BasicNameValuePair("modified", modified));

                if(distance != null) nameValuePairs.add(new BasicNameValuePair("distance", distance));
                if(time != null) nameValuePairs.add(new BasicNameValuePair("time", time));
                if(stop_time != null) nameValuePairs.add(new BasicNameValuePair("stop_time", stop_time));
                if(stop_time_took != null) nameValuePairs.add(new BasicNameValuePair("stop_time_took", stop_time_took));

                if(zone_start != null) nameValuePairs.add(new BasicNameValuePair("zone_start", zone_start));

                if(cost_taximeter != null) nameValuePairs.add(new BasicNameValuePair("cost", cost_taximeter));

                if(cost_total != null) nameValuePairs.add(new BasicNameValuePair("cost_total", cost_total));

                // The payment field is skipped when null or empty, unlike the other optional
                // fields, which are skipped only when null.
                if((payment != null) && !payment.equals("")){
                    nameValuePairs.add(new BasicNameValuePair("payment", payment));
                }

                if(details_by_zone != null){
                    nameValuePairs.add(new BasicNameValuePair("details_by_zone", details_by_zone));
                }


                if(geo_array != null){
                    if(geo_array.length() > 0){
                        try{
                            nameValuePairs.add(new BasicNameValuePair("geo", geo_array));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                if(feed_dist != null) nameValuePairs.add(new BasicNameValuePair("feed_dist", feed_dist));
                if(feed_time != null) nameValuePairs.add(new BasicNameValuePair("feed_time", feed_time));
                if(feed_cost != null) nameValuePairs.add(new BasicNameValuePair("feed_cost", feed_cost));

                String response = HttpTransport.PostRequest(url, key, nameValuePairs);

                if (!response.equals("-1") && !response.equals("0")) {
                    try {
                        json_answer = new JSONObject(response);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return json_answer;
    }

    /**
     * Reserves an order. With "http" the result is null on a sentinel body or JSON error,
     * otherwise it holds the server "code"; with any other protocol an empty Bundle without "code"
     * is returned.
     */
    public Bundle ReservOrder(int order_id) {

        Bundle result = new Bundle();

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "order/reserve/" + String.valueOf(order_id);

            String response = HttpTransport.GetRequest(url, key);

            if (!checkFailResponse(response)) {
                result = null;
            } else {
                try {
                    JSONObject jsonArray_response = new JSONObject(response);
                    int code = Integer.valueOf(jsonArray_response.getString("c"));
                    result.putInt("code", code);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Same contract as ReservOrder, sent to the exchange reservation endpoint.
     */
    public Bundle ReservOrderExchange(int order_id){
        Bundle result = new Bundle();
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "order/reserve-exchange/" + String.valueOf(order_id);

            String response = HttpTransport.GetRequest(url, key);

            if (!checkFailResponse(response)) {
                result = null;
            } else {
                try {
                    JSONObject jsonArray_response = new JSONObject(response);
                    int code = Integer.valueOf(jsonArray_response.getString("c"));
                    result.putInt("code", code);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Cancels a reservation; when "c" is absent or JSON null, the Bundle is returned without a
     * "code" key, and Bundle.getInt("code") then gives its default 0.
     */
    public Bundle UnReservOrder(int order_id) {

        Bundle result = new Bundle();

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "order/reserve-cancel/" + String.valueOf(order_id);

            String response = HttpTransport.GetRequest(url, key);

            if (!checkFailResponse(response)) {
                result = null;
            } else {
                try {
                    JSONObject jsonArray_response = new JSONObject(response);
                    if(!jsonArray_response.isNull("c")){
                        int code = Integer.valueOf(jsonArray_response.getString("c"));
                        result.putInt("code", code);
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    result = null;
                }
            }
        }
        return result;
    }

    /**
     * Asks the server to start a call for the given order; true whenever the body is not "-1" or
     * "0".
     */
    public boolean OriginateCall(int id_order) {

        boolean r = false;

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "order/originate-client/id/" + id_order;

            String response = HttpTransport.GetRequest(url, key);

            if (checkFailResponse(response)){
                r = true;
            }

        }
        return r;
    }

    /**
     * Inner, non-static class, so every instance is tied to an ApiRenrarex; success tells the
     * outcome and jsonResponse holds the envelope when one was read.
     */
    public class RequestPaymentResult{
        public JSONObject jsonResponse;
        public boolean success;

        /**
         * Also inner, so a builder needs a RequestPaymentResult instance first; RequestPayment
         * creates a throwaway one for that.
         */
        public class Builder{
            /**
             * Failure with no envelope, used when there was no usable body or it did not parse.
             */
            public RequestPaymentResult createEmptyFail(){
                RequestPaymentResult result = new RequestPaymentResult();
                result.jsonResponse = null;
                result.success = false;
                return result;
            }
            /**
             * Failure that keeps the envelope, so callers can read the server's code and data.
             */
            public RequestPaymentResult createFail(JSONObject jsonResponse){
                RequestPaymentResult result = new RequestPaymentResult();
                result.jsonResponse = jsonResponse;
                result.success = false;
                return result;
            }
            public RequestPaymentResult createSuccess(JSONObject jsonResponse){
                RequestPaymentResult result = new RequestPaymentResult();
                result.jsonResponse = jsonResponse;
                result.success = true;
                return result;
            }
        }
    }

    /**
     * Requests payment for an order. cost is sent via float concatenation, e.g. 150.5f as "150.5"
     * and 150f as "150.0". Returns success only for "c" == 1; other codes return a failure that
     * carries the envelope.
     */
    public RequestPaymentResult RequestPayment(int id_order, float cost) {

        RequestPaymentResult.Builder resultBuilder = (new RequestPaymentResult()).new Builder();

        RequestPaymentResult result;

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "order/payment-request/";

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("id", "" + id_order));
            nameValuePairs.add(new BasicNameValuePair("cost", "" + cost));

            String response = HttpTransport.PostRequest(url, key, nameValuePairs);
            if (!checkFailResponse(response)) {
                result = resultBuilder.createEmptyFail();
            } else {
                JSONObject json_response;
                try {
                    json_response = new JSONObject(response);
                    int code = Integer.valueOf(json_response.getString("c"));
                    if (code != CODE_SUCCESS) {
                        return resultBuilder.createFail(json_response);
                    }

                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return resultBuilder.createEmptyFail();
                }

                result = resultBuilder.createSuccess(json_response);
            }
        } else {
            // Any protocol other than "http" yields the same empty failure as a dead connection.
            result = resultBuilder.createEmptyFail();
        }
        return result;
    }

    /**
     * Reports arrival at the car for an order; false for a null id without a request, otherwise
     * true only when checkCodeResponse accepts the reply.
     */
    public boolean SetCarack(String id_order) {
        boolean ok = false;
        if (id_order == null) {
            return ok;
        }

        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "order/carack/";
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("id", id_order));
            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (checkFailResponse(response)){
                JSONObject json_response;
                try {
                    json_response = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return ok;
                }

                if(checkCodeResponse(json_response)){
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * Posts an empty form and returns the "items" array inside "d", or null on a sentinel body,
     * bad JSON, a rejected code or a missing array.
     */
    public JSONArray GetTariffNowtaxi() {
        JSONArray jsonArray_response = null;
        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "rate/yandex/";
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (checkFailResponse(response)){
                JSONObject json_response;
                try {
                    json_response = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return jsonArray_response;
                }

                if(checkCodeResponse(json_response)){
                    try {
                        jsonArray_response = json_response.getJSONObject("d").getJSONArray("items");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return jsonArray_response;
    }

    /**
     * Same pattern as GetTariffNowtaxi, returning the "areas" array from "d".
     */
    public JSONArray GetAreaNowtaxi() {
        JSONArray jsonArray_response = null;
        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "robot/nowtaxi-areas/";

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String response = HttpTransport.PostRequest(url, key, nameValuePairs);
            if (checkFailResponse(response)){
                JSONObject json_response;
                try {
                    json_response = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return jsonArray_response;
                }

                if(checkCodeResponse(json_response)){
                    try {
                        jsonArray_response = json_response.getJSONObject("d").getJSONArray("areas");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return jsonArray_response;
    }

    /**
     * Same pattern, returning the "status" object from "d" instead of an array.
     */
    public JSONObject GetNowtaxiStatus() {
        JSONObject json_obj = null;
        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "robot/nowtaxi-status/";

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (checkFailResponse(response)){

                JSONObject json_response;
                try {
                    json_response = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return json_obj;
                }

                if(checkCodeResponse(json_response)) {
                    try {
                        json_obj = json_response.getJSONObject("d").getJSONObject("status");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return json_obj;
    }

    /**
     * Same pattern, returning the "tarifs" array from "d" for orders the driver starts on board.
     */
    public JSONArray getTarifsFromOrderBort() {
        JSONArray jsonArray_response = null;
        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "order/tarifs/";
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (checkFailResponse(response)){
                JSONObject json_response;
                try {
                    json_response = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return jsonArray_response;
                }

                if(checkCodeResponse(json_response)) {
                    try {
                        jsonArray_response = json_response.getJSONObject("d").getJSONArray("tarifs");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return jsonArray_response;
    }

    /**
     * Starts an on-board order at the given coordinates and tariff; returns the whole envelope
     * when checkCodeResponse accepts it, otherwise null.
     */
    public JSONObject startOrderBort(
            String lat,
            String lon,
            String id_tarif
    ) {
        JSONObject json_temp = null;
        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "order/new/";

            List<NameValuePair> nameValuePairs = new ArrayList<>();

            nameValuePairs.add(new BasicNameValuePair("lat", lat));
            nameValuePairs.add(new BasicNameValuePair("lon", lon));
            nameValuePairs.add(new BasicNameValuePair("rate", id_tarif));

            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (!checkFailResponse(response)){

            }else{
                try {
                    json_temp = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return null;
                }
                if(!checkCodeResponse(json_temp)) json_temp = null;
            }
        }
        return json_temp;
    }

    /**
     * Posts robot configuration text; the reply is parsed and checked, but the caller gets no
     * result either way.
     */
    public void SetNowtaxiConfig(String body) {
        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "robot/nowtaxi-config/";
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("body", body));
            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (checkFailResponse(response)){
                JSONObject json_response;
                try {
                    json_response = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return;
                }

                if(checkCodeResponse(json_response)){

                }
            }
        }
    }

    /**
     * Returns the "status" string from "d", or null when it is absent, JSON null or unreadable;
     * "c" is not checked, so an error envelope without "d" also yields null.
     */
    public String GetStatusDriver() {
        String status = null;
        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/status/";

            String response = HttpTransport.GetRequest(url, key);

            if (checkFailResponse(response)){

                try {
                    JSONObject json_response = new JSONObject(response).getJSONObject("d");
                    if (!json_response.isNull("status"))
                        status = json_response.getString("status");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return status;
    }

    /**
     * Lists the drivers queued at one parking, named in the URL; returns the parsed envelope or
     * null without checking "c".
     */
    public JSONObject GetDriverOnParking(String parking) {

        JSONObject json_answer = null;

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "parking/drivers/parking/" + parking;

            String response = HttpTransport.GetRequest(url, key);

            if (!response.equals("-1") && !response.equals("0")) {

                try {
                    json_answer = new JSONObject(response);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }

            }

        }
        return json_answer;
    }

    /**
     * Returns "-8", "-4" or "-18" as text for those codes; otherwise returns the whole envelope as
     * JSON text, or null on a sentinel or unparsable body.
     */
    public String getProfile() {
        String text = null;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/profile";

            String response = HttpTransport.GetRequest(url, key);

            if (!response.equals("-1") && !response.equals("0")) {
                JSONObject json_response;

                int code_response = 0;
                try {
                    code_response = new JSONObject(response).getInt("c");
                    if (code_response == CODE_ERROR_AUTH) {
                        return String.valueOf(CODE_ERROR_AUTH);
                    } else if (code_response == CODE_ERROR_NO_ACTIVE) {
                        return String.valueOf(CODE_ERROR_NO_ACTIVE);
                    } else if (code_response == CODE_ERROR_LISENCE_NOT_PAID) {
                        return String.valueOf(CODE_ERROR_LISENCE_NOT_PAID);
                    }
                    json_response = new JSONObject(response);
                } catch (JSONException ex) {
                    ex.printStackTrace();
                    return text;
                }

                text = json_response.toString();
            }
        }
        return text;
    }

    /**
     * Opens a shift and returns the "date" string from "d" on an accepted code; any failure,
     * including a missing date, gives null.
     */
    public String ShiftStart() {

        String text = null;

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/shift-start/";

            String response = HttpTransport.GetRequest(url, key);

            if (checkFailResponse(response)){
                JSONObject json_response;
                try {
                    json_response = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return text;
                }
                if (checkCodeResponse(json_response)){
                    text = null;
                    try {
                        text = json_response.getJSONObject("d").getString("date");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else {
                    text = null;
                }
            }
        }
        return text;
    }

    /**
     * Reopens a shift. Codes -3, -4, -7 and -10 come back as their text so the caller can tell
     * money, activation, already-open and no-car cases apart; other rejected codes and failures
     * give null, success gives "d.date".
     */
    public String ShiftReStart() {

        String text = null;

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/shift-restart/";

            String response = HttpTransport.GetRequest(url, key);

            if (checkFailResponse(response)){
                JSONObject json_response;
                try {
                    json_response = new JSONObject(response);

                    Integer code = json_response.getInt("c");

                    if (code == CODE_ERROR_MONEY) {
                        return "-3";
                    } else if (code == CODE_ERROR_NO_ACTIVE) {
                        return "-4";
                    } else if (code == CODE_ERROR_SHIFT_ALREADY) {
                        return "-7";
                    } else if (code == CODE_ERROR_NO_CAR) {
                        return "-10";
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return text;
                }

                if(checkCodeResponse(json_response)){
                    text = null;
                    try {
                        text = json_response.getJSONObject("d").getString("date");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    text = null;
                }
            }
        }
        return text;
    }

    /**
     * Closes the shift; true only when the reply parses and checkCodeResponse accepts the code.
     */
    public boolean ShiftEnd() {
        boolean ok = false;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/shift-end/";

            String response = HttpTransport.GetRequest(url, key);

            if (checkFailResponse(response)){

                JSONObject json_response;
                try {
                    json_response = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                    return ok;
                }
                if(checkCodeResponse(json_response)){
                    ok = true;
                }
            }
        }
        return ok;
    }

    /**
     * Reports a position, with the order id as an extra path segment when one is given; the
     * response is ignored.
     */
    public void SendGeo(String order, String geo) {

        if (protocol.equals("http")) {

            String url;
            if (order == null) {
                url = HttpTransport.GetUrlApi(ctx, null) + "driver/geo/geo/" + geo;
            } else {
                url = HttpTransport.GetUrlApi(ctx, null) + "driver/geo/order/" + order + "/geo/" + geo;
            }

            HttpTransport.GetRequest(url, key);
        }
    }

    /**
     * Returns "d.bal" unless "c" is -8; other error codes usually lack "d", which throws and
     * leaves null, so null covers every failure.
     */
    public Double GetBalance() {
        Double balance = null;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/balance/";

            String response = HttpTransport.GetRequest(url, key);

            if (checkFailResponse(response)){

                try {
                    Integer code = new JSONObject(response).getInt("c");
                    if (code != CODE_ERROR_AUTH) {
                        balance = new JSONObject(response).getJSONObject("d").getDouble("bal");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

        }
        return balance;
    }

    /**
     * Returns a Bundle with "c" and "bal", where "bal" is 0.0 unless "c" is 1; null on a sentinel
     * body or unreadable JSON.
     */
    public Bundle GetBalance2() {
        Bundle bundle = null;
        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/balance/";

            String response = HttpTransport.GetRequest(url, key);
            if (!checkFailResponse(response)) {
            } else {
                try {
                    Integer code_response = new JSONObject(response).getInt("c");
                    bundle = new Bundle();
                    bundle.putInt("c", code_response);
                    double balance = 0.0;
                    if (code_response == CODE_SUCCESS) {
                        balance = new JSONObject(response).getJSONObject("d").getDouble("bal");
                    }
                    bundle.putDouble("bal", balance);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    bundle = null;
                }
            }

        }
        return bundle;
    }



    /**
     * Calls the driver "active" endpoint and returns "c" plus the "d" text; null on a sentinel
     * body or when either field is missing.
     */
    public Bundle setUnable() {
        Bundle bundle = null;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/active";

            String response = HttpTransport.GetRequest(url, key);
            if (!checkFailResponse(response)) {
            } else {
                try {
                    JSONObject json_response = new JSONObject(response);
                    bundle = new Bundle();
                    bundle.putInt("c", json_response.getInt("c"));
                    bundle.putString("d", json_response.getString("d"));
                } catch (JSONException e) {
                    e.printStackTrace();
                    bundle = null;
                }
            }

        }
        return bundle;
    }

    /**
     * Starts at 300, so a "-1" or "0" body, a non-"http" protocol or an unreadable "c" all return
     * 300; otherwise the server's code.
     */
    public Integer setDisabled() {
        Integer code = CODE_ERROR_CONNECTION;
        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/disabled";
            String response = HttpTransport.GetRequest(url, key);

            if (!checkFailResponse(response)) {
            } else {
                try {
                    code = new JSONObject(response).getInt("c");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return code;
    }

    /**
     * Returns the "d" object of the daily totals only when "c" is 1, otherwise null.
     */
    public JSONObject GetReportTotalDays() {
        JSONObject json_answer = null;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "report/total-day";

            String response = HttpTransport.GetRequest(url, key);

            if (!checkFailResponse(response)) {

            } else {
                try {
                    if (new JSONObject(response).getInt("c") == CODE_SUCCESS) {
                        json_answer = new JSONObject(response).getJSONObject("d");
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    json_answer = null;
                }

            }

        }
        return json_answer;
    }

    // Чтение сообщения
    public int GetMessage() {
        return 0;
    }

    // Отправка сообщения
    public JSONObject SendMessage(String id_operator, String text, String orderId) {
        JSONObject json_answer = null;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "message/send/";

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("to", id_operator));
            nameValuePairs.add(new BasicNameValuePair("text", text));
            // TextUtils.isEmpty also covers null, so the order field is sent only for a non-empty
            // id.
            if (orderId != null && !TextUtils.isEmpty(orderId)) {
                nameValuePairs.add(new BasicNameValuePair("order", orderId));
            }

            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (!response.equals("-1") && !response.equals("0")) {
                try {
                    json_answer = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

            }

        }
        return json_answer;
    }

    /**
     * Passes an empty order id, so no "order" field is sent.
     */
    public JSONObject SendMessage(String id_operator, String text) {
        return SendMessage(id_operator, text, "");
    }

    // Отправка сигнала тревоги
    public boolean SendAlarm(String object) {
        boolean ok = false;

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "message/alarm/";

            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("object", object));

            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (checkFailResponse(response)){
                ok = true;
            }

        }
        return ok;
    }

    // Список онлайн
    public JSONObject getUsersOnline() {
        JSONObject json_answer = null;

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "message/online/";

            String response = HttpTransport.GetRequest(url, key);

            if (!response.equals("-1") && !response.equals("0")) {

                try {
                    json_answer = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

        }

        return json_answer;
    }

    // Новые сообщения после указанного времени
    JSONObject getNewMessages(String lastMsgTimeMs) {

        if (TextUtils.isEmpty(lastMsgTimeMs)) {
            return new JSONObject();
        }

        JSONObject json = null;

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "message/sync/";

            List<NameValuePair> params = new ArrayList<NameValuePair>();
            params.add(new BasicNameValuePair("date", lastMsgTimeMs));

            String response = HttpTransport.PostRequest(url, key, params);

            if (response.equals("-1") || response.equals("0")) {
                return null;
            } else {
                try {
                    json = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        }
        return json;
    }

    /**
     * Sends to a group; true for any body other than "-1" or "0", without parsing it.
     */
    public boolean sendMessageGroup(String to, String text) {
        boolean ok = false;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "message/send-group/";

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("to", to));
            nameValuePairs.add(new BasicNameValuePair("text", text));

            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (!response.equals("-1") && !response.equals("0")) {

                ok = true;
            }
        }

        return ok;
    }

    /**
     * Compares only the top activity of the most recent task with the given class name; an empty
     * or null task list gives false.
     */
    public boolean isActivityForeground(String className){
        ActivityManager am = (ActivityManager) ctx.getSystemService (android.content.Context.ACTIVITY_SERVICE);
        boolean ok = false;
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(1);
        if(task != null && task.size() != 0){
            ComponentName componentInfo = task.get(0).topActivity;
            ok = componentInfo.getClassName().equals(className);
        }
        return ok;
    }

    /**
     * Scans every running service the system reports and matches on the ServiceUpdates class name.
     */
    public boolean isServiceUpdatesRunning(){
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServiceUpdates.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as isServiceUpdatesRunning, matching ServiceOrder2.
     */
    public boolean isServiceOrder2Running(){
        ActivityManager manager = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);

        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (ServiceOrder2.class.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Looks at the top activity of every reported task; an IncompatibleClassChangeError raised by
     * the system call is caught and yields false.
     */
    public boolean isActivityOrder2AcceptedRunning(){
        ActivityManager am = (ActivityManager) ctx.getSystemService (Context.ACTIVITY_SERVICE);
        boolean ok = false;
        try {
            List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(Integer.MAX_VALUE);
            if(task == null) {
                return ok;
            }
            for (ActivityManager.RunningTaskInfo componentInfo : task) {
                if (ActivityOrder2Accepted.class.getName().equals(componentInfo.topActivity.getClassName())) {
                    ok = true;
                    break;
                }
            }
        }catch (IncompatibleClassChangeError e){
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * True when any reported task has ActivityOrder or ActivityOrder2Completed on top.
     */
    public boolean isActivityOrder2Running(){
        ActivityManager am = (ActivityManager) ctx.getSystemService (Context.ACTIVITY_SERVICE);
        boolean ok = false;
        List<ActivityManager.RunningTaskInfo> task = am.getRunningTasks(Integer.MAX_VALUE);
        for (ActivityManager.RunningTaskInfo componentInfo : task) {
            if (ActivityOrder.class.getName().equals(componentInfo.topActivity.getClassName()) || ActivityOrder2Completed.class.getName().equals(componentInfo.topActivity.getClassName())) {
                ok = true;
                break;
            }
        }

        return ok;
    }

    public boolean isActivityParkingRunning(){
        return isActivityForeground(ActivityParking.class.getName());
    }

    /**
     * Starts ServiceUpdates; StopServiceParking stops the same service, so this pair controls it
     * despite the names.
     */
    public void StartServiceParking(){
        Intent intent = new Intent(ctx, ServiceUpdates.class);
        ctx.startService(intent);
    }

    public void StopServiceParking(){
        Intent intent = new Intent(ctx, ServiceUpdates.class);
        ctx.stopService(intent);
    }



    /**
     * Returns the MD5 digest of the UTF-8 bytes as a 32-character lowercase hex string; Auth and
     * ReAuth put it into the auth URL.
     */
    public static String md5(final String s) {

        final String MD5 = "MD5";

        byte[] digest;

        try {
            digest = MessageDigest.getInstance(MD5).digest(s.getBytes("UTF-8"));
        } catch (NoSuchAlgorithmException e) {
            // Этого не может быть, потому что MD5 точно есть
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        } catch (UnsupportedEncodingException e) {
            // Этого не может быть, потому что UTF-8 точно есть
            throw new RuntimeException("Huh, UTF-8 should be supported?", e);
        }

        StringBuilder hexString = new StringBuilder(digest.length * 2);
        for (byte aDigest : digest) {
            // Masking with 0xFF turns the signed byte into 0..255: byte -1 becomes 255, "ff"; 10
            // becomes "0a" because values below 16 get a leading zero to keep two digits.
            int i = aDigest & 0xFF;
            if (i < 0x10) {
                hexString.append('0');
            }
            hexString.append(Integer.toHexString(i));
        }

        return hexString.toString();
    }

    /**
     * Copies elements of the arrays in argument order into a new array, e.g. [1,2] and [3] give
     * [1,2,3]; any exception, such as a null array argument, makes the result null.
     */
    public JSONArray ConcatJSONArray(JSONArray... arrs) {

        JSONArray result = null;
        int i;

        try {
            result = new JSONArray();
            for (JSONArray arr : arrs) {
                for (i = 0; i < arr.length(); i++) {
                    result.put(arr.get(i));
                }
            }
        } catch (Exception e) {
            result = null;
        }
        return result;
    }

    /**
     * Scales by 10 to the power of orders, with a minimum of 10, rounds half up and scales back;
     * for example 1.26f with orders 1 gives 12.6, then 13.6, truncated to 13, so 1.3.
     */
    public static float formatFloat(float number, int orders) {
        int sl = 10;
        for (int i = 1; i < orders; i++) {
            sl *= 10;
        }

        float num = number * sl;
        if (num - (int) num >= 0.5) {
            num = num + 1;
        }

        num = (int) num;
        return num / sl;
    }

    /**
     * Rounds half up to scale decimals via Math.round, e.g. 3.14159 with scale 2 becomes 314.159,
     * then 314, then 3.14.
     */
    public double formatDouble(double d, int scale) {
        double s = Math.pow(10, scale);
        return Math.round(d * s) / s;
    }

    /**
     * Formats a millisecond timestamp as day.month.two-digit-year hours:minutes in the device's
     * zone, and returns "---" if formatting throws.
     */
    public String getDateFromTimestamp(long timeStamp) {
        try {
            SimpleDateFormat sdf =
                    new SimpleDateFormat("dd.MM.yy HH:mm");
            Date dd = new Date(timeStamp);
            return sdf.format(dd);
        } catch (Exception e) {
        }
        return "---";
    }

    /**
     * Turns seconds into minutes:seconds with two-digit seconds and no hour carry: 125 gives
     * "2:05", 3600 gives "60:00", and -65 gives "-1:05" because the seconds are made absolute.
     */
    public String getTimeString(int time) {

        int minute;
        int second;

        minute = time / 60;
        second = time % 60;
        second = Math.abs(second);
        return String.format("%d:%02d", minute, second);
    }

    /**
     * Appends a space and the postfix, e.g. 125 with "min" gives "2:05 min".
     */
    public String getTimeString(int time, String postfix) {
        String time_str = getTimeString(time);
        return String.format("%s %s", time_str, postfix);
    }

    /**
     * Joins latitude and longitude with a comma, e.g. "55.75" and "37.61" give "55.75,37.61".
     */
    public static String formatGPS(String lat, String lon) {
        return String.format("%s,%s", lat, lon);
    }

    /**
     * Requires both the GPS hardware feature and the GPS provider in the location manager's list.
     */
    public static boolean isSupportedGPS(Context context) {
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS)) {
            return false;
        }

        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        if (!locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            return false;
        }

        return true;
    }

    /**
     * The stored decimal count becomes the precision, e.g. "2" builds "%.2f" and 12.5 becomes
     * "12.50"; Locale.ENGLISH keeps a dot as the decimal separator.
     */
    public String getCostString(float cost) {
        return String.format(Locale.ENGLISH, "%." + number_format + "f", cost);
    }

    /**
     * The currency saved by ReAuth, or the ruble resource string when none is stored.
     */
    public String getCostUnityString() {
        return pref_db.getString("currency", ctx.getString(R.string.ruble));
    }

    /**
     * Cost and currency joined by a space, e.g. "12.50" and the stored currency.
     */
    public String getCostStringEx(float cost) {
        return String.format("%s %s", getCostString(cost), getCostUnityString());
    }

    /**
     * Always two decimals with a dot, e.g. 3.456 becomes "3.46".
     */
    public String getDistanceString(float distance) {
        return String.format(Locale.ENGLISH, "%.2f", distance);
    }

    public String getDistanceUnityString() {
        return ctx.getString(R.string.km);
    }

    public String getDistanceStringEx(float distance) {
        return String.format("%s %s", getDistanceString(distance), getDistanceUnityString());
    }

    /**
     * Shifts the UTC time by the stored offset in hours (default "4") and formats in GMT, so the
     * output shows the wall time at that offset; for utc 0 and offset "3" with "HH:mm" it gives
     * "03:00".
     */
    public String getDateString(long utc, String pattern) {
        long time_zone = Long.valueOf(pref_db.getString("time_zone", "4")) * 60L * 60L * 1000L;
        Date d = new Date();
        d.setTime(utc + time_zone);
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern);
        dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        return dateFormat.format(d.getTime());
    }

    /**
     * Synchronized on this instance, so overlapping calls on the same object run one after
     * another; it returns the parsed envelope or null.
     */
    public synchronized JSONObject GetOrderSync() {
        JSONObject json_answer = null;

        if (protocol.equals("http")) {
            String url = HttpTransport.GetUrlApi(ctx, null) + "order/sync";

            String response = HttpTransport.GetRequest(url, key);

            if (!response.equals("-1") && !response.equals("0")) {
                try {
                    json_answer = new JSONObject(response);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }
        return json_answer;
    }

    /**
     * Returns a Bundle of "code" and the raw "data" string, or null on a sentinel body or a
     * missing field.
     */
    public Bundle GetOrdersList(){

        Bundle bundle = null;

        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "order/list";

            String response = HttpTransport.GetRequest(url, key);

            if (!response.equals("-1") && !response.equals("0")) {

                try{
                    JSONObject json_response = new JSONObject(response);
                    Integer code_response = json_response.getInt("c");
                    String data = json_response.getString("d");
                    bundle = new Bundle();
                    bundle.putInt("code", code_response);
                    bundle.putString("data", data);
                }catch(JSONException e){
                    e.printStackTrace();
                    bundle = null;
                }
            }
        }
        return bundle;
    }

    /**
     * Creates a bill for a phone and amount. The Bundle holds "c", "d" and "m": with -8 both
     * strings stay empty; with 1 only "d" is read; any other code also needs "m", or the whole
     * Bundle becomes null.
     */
    public Bundle CreateBill(String phone, String cost) {
        Bundle bundle = null;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "payment/create-bill/";

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("phone", phone));
            nameValuePairs.add(new BasicNameValuePair("cost", cost));

            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (!response.equals("-1") && !response.equals("0")) {

                try {
                    JSONObject json_response = new JSONObject(response);
                    int code = json_response.getInt("c");
                    String resultData = "";
                    String message = "";
                    if (code != CODE_ERROR_AUTH) {
                        resultData = json_response.getString("d");
                        if (code != CODE_SUCCESS) {
                            message = json_response.getString("m");
                        }
                    }
                    bundle = new Bundle();
                    bundle.putInt("c", code);
                    bundle.putString("d", resultData);
                    bundle.putString("m", message);

                } catch (JSONException e) {
                    e.printStackTrace();
                    bundle = null;
                }
            }

        }
        return bundle;
    }

    // Отмена счёта
    public Bundle CancelBill(String id_trans) {
        Bundle bundle = null;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "payment/cancel-bill/";

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("id", id_trans));

            String response = HttpTransport.PostRequest(url, key, nameValuePairs);

            if (!response.equals("-1") && !response.equals("0")) {

                try {
                    Integer code_response = new JSONObject(response).getInt("c");
                    bundle = new Bundle();
                    bundle.putInt("c", code_response);

                } catch (JSONException e) {
                    e.printStackTrace();
                    bundle = null;
                }
            }
        }
        return bundle;
    }

    // Cписок платежей
    public JSONObject GetPaymentList() {
        JSONObject json_answer = null;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "payment/list/";

            String response = HttpTransport.GetRequest(url, key);

            if (!response.equals("-1") && !response.equals("0")) {

                try {
                    json_answer = new JSONObject(response);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }

        }
        return json_answer;
    }

    /**
     * A step of 0 or less returns the sum unchanged. Otherwise direction 0 rounds to the nearest
     * step, -1 down and 1 up; for 137 and step 10 that gives 140, 130 and 140. Other directions
     * leave the sum as is.
     */
    public static float roundMoney(float sum, float round_krat, int round_dir){
        if(round_krat <= 0) return sum;
        switch(round_dir){
            case 0:
                sum = Math.round(sum / round_krat) * round_krat;
                break;
            case -1:
                sum = (float) (Math.floor(sum / round_krat) * round_krat);
                break;
            case 1:
                sum = (float) (Math.ceil(sum / round_krat) * round_krat);
                break;
        }

        // The result is never below one step: 3 with step 10 and direction 0 rounds to 0 and is
        // then raised to 10.
        if(sum < round_krat) sum = round_krat;
        return sum;
    }

    /**
     * Opens the store app's page for this package; if no activity handles the market scheme, it
     * retries with the store's web page, and that second start is not guarded.
     */
    public void reviewOnGooglePlay(Context ctx) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("market://details?id=" + ctx.getApplicationContext().getPackageName()));

        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse(
                    "https://play.google.com/store/apps/details?id=" +
                            ctx.getApplicationContext().getPackageName()));
            ctx.startActivity(intent);
        }
    }

    /**
     * Geocodes a place name with the Yandex geocoder and returns its JSON answer. A null or empty
     * name gives null without a request, and a null or empty language becomes "ru-RU".
     */
    public JSONObject getGeocodingYandex(String name, String lang){
        JSONObject geocoding = null;
        if(name == null) return geocoding;
        if(name.equals("")) return geocoding;
        if(lang == null) lang = "ru-RU";
        if(lang.equals("")) lang = "ru-RU";
        name = name.trim();
        try {
            // URL encoding already turns spaces into '+' and escapes other characters, so the name
            // is safe to place in the query string.
            name = URLEncoder.encode(name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return geocoding;
        }
        name = name.replace(" ", "+");

        if(protocol.equals("http")){
            String url = "http://geocode-maps.yandex.ru/1.x/?geocode=" + name + "&format=json&lang=" + lang;
            // No session key is sent to this external service; a body that is not JSON, such as
            // "-1", leaves the result null.
            String response = HttpTransport.GetRequest(url, null);
            try {
                geocoding = new JSONObject(response);
            }catch (JSONException e1){
                e1.printStackTrace();
            }
        }
        return geocoding;
    }

    /**
     * Sets the state on the view first and then recurses depth-first into every child, so a whole
     * layout subtree ends up enabled or disabled.
     */
    public static void enableDisableView(View view, boolean enabled) {
        view.setEnabled(enabled);
        if ( view instanceof ViewGroup ) {
            ViewGroup group = (ViewGroup)view;
            for ( int idx = 0 ; idx < group.getChildCount() ; idx++ ) {
                enableDisableView(group.getChildAt(idx), enabled);
            }
        }
    }


    /**
     * Parses the comma-separated "order_accept_time" setting into accept-time choices, keeping
     * only positive integers, e.g. "5, 10,x,0,15" gives ["5","10","15"].
     */
    public String[] getOrderAcceptTime(){
        String temp_string = pref_db.getString("order_accept_time", "");
        String[] temp_array = temp_string.trim().split(",");
        String[] accept_time_array;
        ArrayList<Integer> buffer = new ArrayList<>();
        int i;
        for(i = 0; i < temp_array.length; i++){
            try {
                int value = Integer.parseInt(temp_array[i].trim());
                if(value > 0) buffer.add(value);

            } catch ( NumberFormatException nfe ) {
                nfe.printStackTrace();
            }
        }
        // When nothing valid remains, including an empty setting, whose split gives one empty
        // piece that fails to parse, the built-in minutes array is used instead.
        if(buffer.size() == 0){
            accept_time_array = ctx.getResources().getStringArray(R.array.minutes);
        }else{
            accept_time_array = new String[buffer.size()];
            for(i = 0; i < buffer.size(); i++){
                accept_time_array[i] = String.valueOf(buffer.get(i));
            }
        }
        return accept_time_array;
    }

    /**
     * Registers the push token with the server and returns a Bundle with "c", or null on a "-1" or
     * "0" body or missing "c"; the raw response is logged first.
     */
    public Bundle sendGcmInstanceId(String instanceId) {
        Bundle bundle = null;
        if (protocol.equals("http")) {

            String url = HttpTransport.GetUrlApi(ctx, null) + "driver/token/";

            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair("token", instanceId));

            String response = HttpTransport.PostRequest(url, key, nameValuePairs);
            Logs.d(ApplicationRenrarex.TAG_DBG, "TOKEN UPDATE RESPONSE: " + response);

            if (!response.equals("-1") && !response.equals("0")) {

                try {
                    Integer code_response = new JSONObject(response).getInt("c");
                    bundle = new Bundle();
                    bundle.putInt("c", code_response);

                } catch (JSONException e) {
                    e.printStackTrace();
                    bundle = null;
                }
            }
        }
        return bundle;
    }
}
