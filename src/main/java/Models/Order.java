/*
 * Turns an order's JSON record and its rate JSON into a model that prices the ride, formats it for
 * display and starts the call, meeting-card and add-option screens. Either init overload must run
 * first: it stores the Context, reads driver settings and option and fail-reason lists from the
 * settings store, then copies the order fields and builds the OrderRate. GetCostOrder chains the
 * rate's taximeter, idle and feed costs with the class cost, GetCostOptions and GetCostDiscount
 * into one price. The toString methods, the filing-date helpers and getIcon read only the fields
 * that init filled.
 */
package Models;

import Db.DbAdapterSetting;

import Tools.ErrorReporting;
import Tools.Logs;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.renrarex.renrarexTaxi.ActivityMeetingClient;
import com.renrarex.renrarexTaxi.AddOptionActivity;
import com.renrarex.renrarexTaxi.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The no-argument constructor leaves ctx, pref_db, rate, options_obj and route null, so any method
 * that uses them fails or falls back to its default until init has run.
 */
public class Order extends ModelBase {
	
	/**
	 * Raw text of the order JSON, kept as received by init.
	 */
	public String json_string_order;
	public String json_string_order_rate;
	private Context ctx;
	private DbAdapterSetting pref_db;
	private SharedPreferences pref_personal;
	/**
	 * Keys of the order JSON; some are used by name in init and others are repeated there as
	 * literals.
	 */
	private final String FIELD_ID = "id";
	private final String FIELD_ROUTE = "routes2";
	private final String FIELD_APPROX_COST = "cost";
	private final String FIELD_APPROX_TIME = "ap_time";
	private final String FIELD_APPROX_DISTANCE = "ap_dist";
	private final String FIELD_CLIENT = "client";
	private final String FIELD_CLIENT_PHONE = "tel";
	private final String FIELD_STATUS = "status";
	private final String FIELD_OPERATOR = "oper";
	private final String FIELD_OPTION = "option2";
	private final String FIELD_DATE_MODIFINED = "modified";
	private final String FIELD_DATE_FILING = "filing_date";
	private final String FIELD_DATE_FILING_TEXT = "filing_date_text";
	private final String FIELD_FILING_DELTA = "filing_delta";
	private final String FIELD_DISCONT_TYPE = "d_type";
	private final String FIELD_DISCONT_VALUE = "d_val";
	public final static String FIELD_PAY_TYPE = "p_type";
	public static String FIELD_PAY_WAIT_PAYMENT = "wait_payment";
	public static String FIELD_DETAILS_ZONES = "details_by_zone";
	public static String FIELD_ACTUAL_DISTANCE = "ac_dist";
	public static String FIELD_ACTUAL_TIME = "ac_time";
	public static String FIELD_STOPTIME = "stop_time";
	public static String FIELD_SELLER = "seller";
	public static String FIELD_SELLER_TEL = "seller_tel";
	public static String FIELD_PARKING_START = "parking_start";
	public static String FIELD_TYPE_EXCHENGE = "exchange_type";
	public static String FIELD_ZONE_START = "zone_start";
	public static String FIELD_TAXOMETR_COST = "taxometr_cost";
	public static String FIELD_TEL_NAME = "tel_name";
	public static String FIELD_ACTUAL_FEED_DIST = "ac_feed_dist";
	public static String FIELD_ACTUAL_FEED_TIME = "ac_feed_time";
	public static String FIELD_ACTUAL_FEED_COST = "ac_feed_cost";
	public static String FIELD_STOPTIME_TOOK = "stop_time_took";
	public static String FIELD_MEET_TEXT = "meet_text";
	public static String FIELD_MEET_LINK = "meet_link";
	public static String FIELD_SHOW_COST = "show_cost";
	public static String FIELD_WAITING_TIMEOUT = "waiting_timeout";
	private final String FIELD_COST_CLASS_AUTO = "class_cost";
	private final String FIELD_RATE = "rate";
	private final String FIELD_MKAD_FEED_COST = "mkad_feed_cost";
	private final String FIELD_COMMENT = "comment";
	
	public final static int TYPE_ORDER_RESTORE = 1; 
	public final static int TYPE_ORDER_NEW = 2;
	public final static int TYPE_ORDER_FIXED = 3;
	public final static int TYPE_ORDER_AUTO_RETURN = 4;

	/**
	 * Values compared against status; they choose the route ordering, whether toStringRate hides
	 * the rate, and the icon.
	 */
	public static String STATUS_ORDER_ALLOCATION = "allocation";
	public static String STATUS_ORDER_ACCEPTED = "accepted";
	public static String STATUS_ORDER_CAME = "came";
	public static String STATUS_ORDER_TOOK = "took";
	public static String STATUS_ORDER_COMPLETE = "complete";
	public static String STATUS_ORDER_MANUAL = "manual";
	public static String STATUS_ORDER_FAIL = "fail";
	public static String STATUS_ORDER_FREE = "free";
	public static String STATUS_ORDER_RESERV = "reserved";
	public static String STATUS_ORDER_EXCHANGE = "exchange";
	public static String STATUS_WAIT_DRIVER = "wait-driver";
	public static String STATUS_ORDER_MYRESERV = "myreserved";
	public static String STATUS_REQUEST_YANDEX = "requestYandex";
	public static String STATUS_ORDER_ASSIGN = "assign";
	
	/**
	 * Values compared against type_exchange in getIcon.
	 */
	public static final String TYPE_EXCHENGE_YANDEX = "yandex";
	public static final String TYPE_EXCHENGE_AEROTAXI = "aerotaxi";
	public static final String TYPE_EXCHENGE_SMSTAXI = "smstaxi";
	public static final String TYPE_EXCHENGE_NOWTAXI = "nowtaxi";
	public static final String TYPE_EXCHENGE_UPUP = "upup";
	public static final String TYPE_EXCHENGE_1331 = "taxi1331";
	public static final String TYPE_EXCHENGE_2412 = "taxi2412";
	public static final String TYPE_EXCHENGE_TAXIK = "taxik";
	public static final String TYPE_EXCHENGE_ESFORTY = "esforty";
	public static final String TYPE_EXCHENGE_BLACKBEE = "blackbee";
	public static final String TYPE_EXCHENGE_RBT = "rbt";
	public static final String TYPE_EXCHENGE_EXCHANGE = "exchange";
	
	public static String FIELD_SIGNATURE = "signature";
	
	/**
	 * Codes for pay_type; toStringPayType maps each one to a string resource.
	 */
	public final static int TYPE_PAY_NALICHKA = 0; 
	public final static int TYPE_PAY_BEZNALICHKA = 1;
	public final static int TYPE_PAY_CARD = 2;
	public final static int TYPE_PAY_BONUS = 3;
	public final static int TYPE_PAY_LIFEPAY = 4;
	public final static int TYPE_PAY_YANDEX_CARD = 5;
	public final static int TYPE_PAY_ONLINE = 6;
	
	/**
	 * Codes for discount_type, read by GetCostDiscount and toStringDiscount.
	 */
	public final static int TYPE_DISCOUNT_WITHOUT = 0;
	public final static int TYPE_DISCOUNT_PROCENT = 1;
	public final static int TYPE_DISCOUNT_FIX = 2;
	
	public int id;
	public float approx_cost;
	public float approx_time;
	public float approx_distance;
	public String client = "";
	public String client_phone = "";
	public String status = "";
	public int operator;
	public String option_for_order = "";
	public String date_modified = "";
	public String date_filing = "";
	public int type_order;
	public int discount_type;
	public float discount_value;
	public float cost_class_auto;
	public float actual_distance;
	public float actual_time;
	public float stoptime;
	public float actual_feed_dist;
	public float actual_feed_time;
	public float actual_feed_cost;
	public float stoptime_took;
	public boolean need_a_signature = false;
	public String date_filing_text = "";
	public String filing_delta = "";
	public int pay_type;
	public boolean wait_payment = false;
	public float mkad_feed_cost;
	public float waiting_timeout;
	
	public OrderRate rate;
	public OrderOptions options_obj;
	public OrderFails fails;
	public OrderRoute route;
	/**
	 * "0" hides the rate text for orders still in allocation or offer statuses; see toStringRate.
	 */
	public String driver_show_rate = "1";
	public String type_exchange = "";
	public String seller = "";
	public String seller_tel = "";
	/**
	 * Kept as a string; "0" is the default when the order JSON has no value.
	 */
	public String parking_start = "0";
	public long zone_start;
	public float taxometr_cost;
	public String tel_name = "";
	public boolean frombd;
	public String meet_text = "";
	public String meet_link = "";
	public String show_cost = "";
	/**
	 * Starts empty and is replaced only when the JSON carries a value other than "0".
	 */
	public JSONObject details_by_zone = new JSONObject();
	public String comment = "";
	
	public Order(){}
	
	public Order(Context _ctx, String data_order, String data_order_rate){
		init(_ctx, data_order, data_order_rate);
	}
	
	public Order(Context _ctx, JSONObject data_order, JSONObject data_order_rate){
		init(_ctx, data_order, data_order_rate);
	}
	
	/**
	 * Settings are read before the order data, so options_obj, fails and driver_show_rate are set
	 * even when data_order is null. All order fields are parsed inside one try. A missing key or a
	 * non-numeric value throws, the error is reported, and every field after that point keeps its
	 * default. Calls are synchronized, so two threads cannot fill the same object at once.
	 */
	public synchronized void init(Context _ctx, JSONObject data_order, JSONObject data_order_rate){
		ctx = _ctx;
		pref_db = DbAdapterSetting.getInstance(ctx);
		driver_show_rate = pref_db.getString("driver_show_rate", "1");
		pref_personal = PreferenceManager.getDefaultSharedPreferences(ctx);
		options_obj = new OrderOptions(pref_db.getString("options_order_array", "[]"));
		fails = new OrderFails(pref_db.getString("reasons_fail_array", "[]"));
		boolean show_city_in_address = pref_personal.getBoolean("show_city_in_address", false);
		String order_to_show = pref_db.getString("order_to_show", "1");

		if(data_order != null)
			try{
				json_string_order = data_order.toString();
				// Numeric fields arrive as strings and are parsed with valueOf, so a value such as
				// "12a" throws NumberFormatException and stops the parse here.
				id = Integer.valueOf(data_order.getString("id"));
				approx_cost = Float.valueOf(data_order.getString("cost"));
				approx_time = Float.valueOf(data_order.getString("ap_time"));
				approx_distance = Float.valueOf(data_order.getString("ap_dist"));
				client = data_order.getString("client");
				client_phone = data_order.getString("tel");
				status = data_order.getString("status");
				operator = Integer.valueOf(data_order.getString("oper"));
				option_for_order = data_order.getString("option2");
				date_modified = data_order.getString(FIELD_DATE_MODIFINED);
				date_filing = data_order.getString(FIELD_DATE_FILING);
				discount_type = Integer.valueOf(data_order.getString(FIELD_DISCONT_TYPE));
				discount_value = Float.valueOf(data_order.getString(FIELD_DISCONT_VALUE));
				pay_type = Integer.valueOf(data_order.getString(FIELD_PAY_TYPE));
				cost_class_auto = Float.valueOf(data_order.getString(FIELD_COST_CLASS_AUTO));
				comment = data_order.getString(FIELD_COMMENT);
				show_cost = data_order.getString(FIELD_SHOW_COST);
				actual_distance = Float.valueOf(data_order.getString(FIELD_ACTUAL_DISTANCE));
				actual_time = Float.valueOf(data_order.getString(FIELD_ACTUAL_TIME));
				stoptime = Float.valueOf(data_order.getString(FIELD_STOPTIME));
				type_exchange = data_order.getString(FIELD_TYPE_EXCHENGE);
				// Once the driver has arrived at or collected the client, the route ignores the
				// order_to_show setting.
				route = new OrderRoute(data_order.getJSONArray(FIELD_ROUTE), order_to_show, show_city_in_address);
				if(status.equals(STATUS_ORDER_CAME) || status.equals(STATUS_ORDER_TOOK))
					route.setIngnoreOrderToShow(true);
				// The fields from here on are optional: each is read only when present and
				// non-null, otherwise its default stays.
				if(!data_order.isNull(FIELD_SELLER))
					seller = data_order.getString(FIELD_SELLER);
				if(!data_order.isNull(FIELD_SELLER_TEL))
					seller_tel = data_order.getString(FIELD_SELLER_TEL);
				if(!data_order.isNull(FIELD_PARKING_START))
					parking_start = data_order.getString(FIELD_PARKING_START);
				zone_start = 0;
				if(!data_order.isNull(FIELD_ZONE_START))
					zone_start = Long.valueOf(data_order.getString(FIELD_ZONE_START));
				taxometr_cost = 0;
				if(!data_order.isNull(FIELD_TAXOMETR_COST))
					taxometr_cost = Float.valueOf(data_order.getString(FIELD_TAXOMETR_COST));
				if(!data_order.isNull(FIELD_TEL_NAME))
					tel_name = data_order.getString(FIELD_TEL_NAME);
				if(!data_order.isNull(FIELD_ACTUAL_FEED_DIST))
					actual_feed_dist = Float.valueOf(data_order.getString(FIELD_ACTUAL_FEED_DIST));
				if(!data_order.isNull(FIELD_ACTUAL_FEED_TIME))
					actual_feed_time = Float.valueOf(data_order.getString(FIELD_ACTUAL_FEED_TIME));
				if(!data_order.isNull(FIELD_ACTUAL_FEED_COST))
					actual_feed_cost = Float.valueOf(data_order.getString(FIELD_ACTUAL_FEED_COST));
				if(!data_order.isNull(FIELD_STOPTIME_TOOK))
					stoptime_took = Float.valueOf(data_order.getString(FIELD_STOPTIME_TOOK));
				if(!data_order.isNull(FIELD_SIGNATURE))
					need_a_signature = data_order.getString(FIELD_SIGNATURE).equals("1");
				if(!data_order.isNull(FIELD_MEET_TEXT))
					meet_text = data_order.getString(FIELD_MEET_TEXT);
				if(!data_order.isNull(FIELD_MEET_LINK))
					meet_link = data_order.getString(FIELD_MEET_LINK);
				if(!data_order.isNull(FIELD_PAY_WAIT_PAYMENT))
					wait_payment = data_order.getString(FIELD_PAY_WAIT_PAYMENT).equals("1");
				if(!data_order.isNull(FIELD_MKAD_FEED_COST))
					mkad_feed_cost = Float.valueOf(data_order.getString(FIELD_MKAD_FEED_COST));
				// The string "0" means there is no zone breakdown, so the empty JSONObject is
				// kept.
				if(!data_order.isNull(FIELD_DETAILS_ZONES))
					if(!data_order.getString(FIELD_DETAILS_ZONES).equals("0"))
						details_by_zone = new JSONObject(data_order.getString(FIELD_DETAILS_ZONES));
				if(!data_order.isNull(FIELD_DATE_FILING_TEXT))
					if(!data_order.getString(FIELD_DATE_FILING_TEXT).equals(""))
						date_filing_text = data_order.getString(FIELD_DATE_FILING_TEXT);
				// When the server sends no delta, it is derived from date_filing, which holds Unix
				// seconds. For example, a filing time 10 minutes ahead gives about 600, and a time
				// already passed gives a negative number.
				if(!data_order.isNull(FIELD_FILING_DELTA))
					filing_delta = data_order.getString(FIELD_FILING_DELTA);
				else
					if(date_filing.equals("0"))
						filing_delta = "0";
					else{
						long timeOfFiling = Long.parseLong(date_filing) * 1000;
						// filing_delta is kept in seconds
						long deltaFilingTime = (timeOfFiling - System.currentTimeMillis()) / 1000L;
						filing_delta = String.valueOf(deltaFilingTime);
					}
				// The waiting timeout comes from the rate JSON, not the order JSON, and is read
				// last, so an earlier parse error leaves it at 0.
				if(!data_order_rate.isNull(FIELD_WAITING_TIMEOUT))
					waiting_timeout = data_order_rate.getLong(FIELD_WAITING_TIMEOUT);
			}
			catch(Exception e){
				new ErrorReporting(ctx).sendToRenrarex("Order init. No field.", e);
				e.printStackTrace();
			}
		// The rate is parsed separately, so an order with a broken rate keeps its order fields and
		// has rate left null.
		if(data_order_rate != null)
			try{
				json_string_order_rate = data_order_rate.toString();
				rate = new OrderRate(ctx, data_order_rate);
			}
			catch(Exception e){
				new ErrorReporting(ctx).sendToRenrarex("Order init. No rate field.", e);
				e.printStackTrace();
			}
		else
			new ErrorReporting(ctx).sendToRenrarex("Order init. No 'data_order_rate'", new Exception());
		// Guarantees that route is non-null after init, even when the order JSON was null or
		// failed before the route was built.
		if(route == null)
			route = new OrderRoute();
	}
	
	/**
	 * Empty or unparseable text becomes a null JSONObject. The JSON overload then skips order
	 * parsing, and for a null rate it reports the missing rate.
	 */
	public void init(Context _ctx, String data_order, String data_order_rate){
		JSONObject json_order = null;
		JSONObject json_order_rate = null;
		if((data_order != null) && (!data_order.equals("")))
			try {
				json_order = new JSONObject(data_order);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		if((data_order_rate != null) && (!data_order_rate.equals("")))
			try {
				json_order_rate = new JSONObject(data_order_rate);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		init(_ctx, json_order, json_order_rate);
	}
	
	/**
	 * Sums the taximeter cost and the idle cost from the rate. For rates whose calc_type is not 0,
	 * it then adds the feed cost and the class cost. Options are priced on the running total, and
	 * the discount is taken from the total including options, so the order of these steps changes
	 * the result. Any exception, including a null rate, makes the whole result 0.
	 */
	public float GetCostOrder(float distance, int time_traval, int prostoi){
		float cost = 0f;
		try{
			cost += rate.GetCostTaxometr(approx_cost, distance, time_traval);
			cost += rate.GetCostProstoi(prostoi);		
			// calc_type 0 is a fixed-price rate
			if(rate.calc_type != 0){
				cost += rate.GetCostFeed();
				cost += cost_class_auto;
				// GetCostOptions receives the total so far, so percentage-style options are
				// computed on cost before discount.
				cost += GetCostOptions(cost);
				// The value returned by GetCostDiscount is added as it comes.
				cost += GetCostDiscount(cost);
			}
		}
		catch(NullPointerException e){
			e.printStackTrace();
			cost = 0f;
		}
		catch(Exception e){
			e.printStackTrace();
			cost = 0f;
		}
		return cost;
	}
	
	/**
	 * option_for_order holds a JSON array text, and an empty string means no options. A null
	 * options_obj gives 0 silently, while parse errors are logged and also give 0.
	 */
	public float GetCostOptions(float cost){
		float cost_options = 0f;
		try{
			if(!option_for_order.equals(""))
				cost_options += options_obj.CalcCostOptions2(new JSONArray(option_for_order), cost);
		}
		catch(NullPointerException e){}
		catch(Exception e){
			e.printStackTrace();
			cost_options = 0f;
		}
		return cost_options;
	}
	
	/**
	 * Percent example: discount_value 10 on cost_order 200 gives 10 / 100 * 200 = 20. The fixed
	 * type returns discount_value as is. A cost of 0 or any other type returns 0.
	 */
	public float GetCostDiscount(float cost_order){
		float cost_discount = 0f;
		if(cost_order != 0f)
			try{
				switch(discount_type){
					case TYPE_DISCOUNT_PROCENT:
						cost_discount = discount_value / 100 * cost_order;
						break;
					case TYPE_DISCOUNT_FIX:
						cost_discount = discount_value;
						break;
				}
			}
			catch(NullPointerException e){
				e.printStackTrace();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		return cost_discount;
	}
	
	/**
	 * Converts the stored Unix seconds to milliseconds, for example "1700" becomes 1700000. "0",
	 * null or an unparseable value gives 0.
	 */
	public long GetFilingDateInLong(){
		long date_filing = 0;
		if((this.date_filing != null) && (!this.date_filing.equals("0")))
			try{
				date_filing = Long.parseLong(this.date_filing)* 1000L;
			}
			catch(NullPointerException e){
				e.printStackTrace();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		return date_filing;
	}
	
	/**
	 * Same seconds-to-milliseconds conversion for filing_delta, for example "90" becomes 90000. A
	 * negative delta stays negative.
	 */
	public long getFilingDeltaMs(){
		long deltaMs = 0;
		if((filing_delta != null) && (!filing_delta.equals("0")))
			try{
				long strFieldInSec = Long.parseLong(filing_delta) * 1000L;
				deltaMs = strFieldInSec;
			}
			catch(Exception e){
				e.printStackTrace();
			}
		return deltaMs;
	}
	
	/**
	 * Text from the server in date_filing_text takes precedence. Otherwise the seconds in
	 * date_filing are formatted in the device's default time zone. "0", null or an unparseable
	 * value gives an empty string.
	 */
	public String GetFilingDate(){
		String date_filling = "";
		if(date_filing == null)
			date_filling = "";
		else if(date_filing.equals("0"))
			date_filling = "";
		else if(!TextUtils.isEmpty(date_filing_text))
			date_filling = date_filing_text;
		else
			try{
				long time_filing = Long.parseLong(date_filing) * 1000L;
				Calendar calendar = Calendar.getInstance();
				calendar.setTimeInMillis(time_filing);
				SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
				date_filling = format.format(calendar.getTime());
			}
			catch(NullPointerException e){
				e.printStackTrace();
			}
			catch(Exception e){
				e.printStackTrace();
			}
		return date_filling;
	}
	
	/**
	 * An unknown pay_type gives an empty string, while a failure such as a null ctx gives null.
	 * Callers such as toStringRate replace null with "".
	 */
	public String toStringPayType(){
		String result = null;
		String pay_type_string = "";
		try{
			if(pay_type == TYPE_PAY_NALICHKA)
				pay_type_string = ctx.getString(R.string.type_pay1);
			else if(pay_type == TYPE_PAY_BEZNALICHKA)
				pay_type_string = ctx.getString(R.string.type_pay2);
			else if(pay_type == TYPE_PAY_CARD)
				pay_type_string = ctx.getString(R.string.type_pay3);
			else if(pay_type == TYPE_PAY_BONUS)
				pay_type_string = ctx.getString(R.string.type_pay4);
			else if(pay_type == TYPE_PAY_ONLINE)
				pay_type_string = ctx.getString(R.string.type_pay5);
			else if(pay_type == TYPE_PAY_LIFEPAY)
				pay_type_string = ctx.getString(R.string.lifepay_payment);	
			else if(pay_type == TYPE_PAY_YANDEX_CARD)
				pay_type_string = ctx.getString(R.string.yandex_payment);
			result = pay_type_string;
		}
		catch(NullPointerException e){
			e.printStackTrace();
		}
		catch(Exception e){
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Builds "name, pay type, rate text" and adds a separator only before a non-empty part, so
	 * missing parts leave no stray commas. For calc_type 0 the rate text is the fixed-rate label
	 * plus approx_cost. Otherwise it is " ~" plus approx_cost, shown only when that cost is above
	 * 0, which leaves a double space after the comma. A null rate leaves only the pay type.
	 */
	public String toStringRate(){
		String result = "";
		if(driver_show_rate.equals("0")
			&& (status.equals(STATUS_ORDER_ACCEPTED)
				|| status.equals(STATUS_ORDER_ALLOCATION)
				|| status.equals(STATUS_ORDER_FREE)
				|| status.equals(STATUS_ORDER_RESERV)
				|| status.equals(STATUS_WAIT_DRIVER)
				|| status.equals(STATUS_ORDER_EXCHANGE)
				|| status.equals(STATUS_REQUEST_YANDEX)
			)
		){
			result = "";
		}
		else{
			String text_name = null;
			String text_rate = "";
			String text_pay_type = toStringPayType();
			float summa = 0f;
			try{
				text_name = rate.name;
				summa = rate.cost_minimal + rate.cost_feed;
				switch(rate.calc_type){
					case 0:
						text_rate = ctx.getString(R.string.type_rate_fix) + ": " + approx_cost;
						break;
					default:
						if(approx_cost > 0f)
							text_rate = " ~" + approx_cost;
						break;
				}
			}
			catch(Exception e){e.printStackTrace();}
			if(text_name == null) text_name = "";
			if(text_pay_type == null) text_pay_type = "";
			if(text_rate == null) text_rate = "";
			if(result.length() > 0 & (!text_name.equals("")))
				result += ", ";
			result += text_name;
			if(result.length() > 0 & (!text_pay_type.equals("")))
				result += ", ";
			result += text_pay_type;
			if(result.length() > 0 & (!text_rate.equals("")))
				result += ", ";
			result += text_rate;
		}
		return result;
	}
	
	public String toStringOptions(){
		String result = "";
		try {
			// Each element is an object with the option id under "i" and a count under "c".
			// Options the lookup returns null for are skipped, and an empty or invalid array text
			// gives "".
			JSONArray array_cost = new JSONArray(option_for_order);
			for(int i = 0; i < array_cost.length(); i++){
				String option = options_obj.GetNameCountById(Integer.valueOf(array_cost.getJSONObject(i).getString("i")), array_cost.getJSONObject(i).getString("c"));
				if(option != null){
					if(result.length() > 0) result += ", ";
					result += option;
				}
			}
		}
		catch(NullPointerException e){
			e.printStackTrace();
			result = "";
		} catch (JSONException e1) {
			e1.printStackTrace();
			result = "";
		}
		return result;
	}
	
	/**
	 * A percent discount of 10 renders as "10.0%". A fixed one is followed by the currency from
	 * settings. No discount, or an unknown type, renders as "0".
	 */
	public String toStringDiscount(){
		String cost_discount = "";
		if(discount_type == TYPE_DISCOUNT_WITHOUT)
			cost_discount = "0";
		else if(discount_type == TYPE_DISCOUNT_PROCENT)
			cost_discount = String.valueOf(discount_value) + "%";
		else if(discount_type == TYPE_DISCOUNT_FIX)
			cost_discount = String.valueOf(discount_value) + " " + pref_db.getString("currency", "");
		else 
			cost_discount = "0";
		return cost_discount;
	}
	
	/**
	 * Without a filing time, the result is now minus (date_accepted in seconds plus the driver's
	 * promised minutes times 60). For example, accepted 600 s ago with 5 minutes promised gives
	 * 600 - 300 = 300. With a filing time, it is the filing seconds minus now. The absolute value
	 * is returned in seconds, so early and late cannot be told apart.
	 */
	public int getTimeToFillingDate(long date_accepted, int driver_said_need_minute){
		int filling_date = 0;
		if(date_filing.equals("") || date_filing.equals("0"))
			filling_date = (int) ((System.currentTimeMillis()/1000)- (date_accepted/1000 + driver_said_need_minute * 60L));
		else
			filling_date = (int) (Long.valueOf(date_filing) - System.currentTimeMillis()/1000);
		return Math.abs(filling_date);
	}

	/**
	 * Any coordinate exactly 0 is treated as missing and gives 0. Location.distanceTo returns
	 * metres, which are turned into kilometres and raised by 30%, for example 2000 m becomes 2.0
	 * and then 2.6.
	 */
	public static float getDistanceToFilling(double current_lat, double current_lon, double address_lat, double address_lon){
		float distance = 0f;
		if((current_lat != 0) && (current_lon != 0) && (address_lat != 0) && (address_lon != 0))
			try{
				 Location locationA = new Location("point A");

				 locationA.setLatitude(current_lat);
				 locationA.setLongitude(current_lon);

				 Location locationB = new Location("point B");

				 locationB.setLatitude(address_lat);
				 locationB.setLongitude(address_lon);		 
		
				distance = locationA.distanceTo(locationB);
				distance = distance / 1000;
				distance += distance * 0.3f;
			}
			catch(NumberFormatException e){
				Logs.e("Error: Distance To Filling", "address without geo-coordinate");
			}
		return distance;
	}
	
	/**
	 * Uses the first route point as the pickup address. A missing "lat" or "lon" key, or a
	 * non-numeric value, logs the error and gives 0.
	 */
	public float getDistanceToFilling(double current_lat, double current_lon){
		float distance = 0f;
		try{
			Double address_lat = Double.valueOf(route.route_array.getJSONObject(0).getString("lat"));
			Double address_lon = Double.valueOf(route.route_array.getJSONObject(0).getString("lon"));
			distance = getDistanceToFilling(current_lat, current_lon, address_lat, address_lon);
		}
		catch(JSONException e){
			e.printStackTrace();
		}
		catch(NumberFormatException e){
			Logs.e("Error: Distance To Filling", "address without geo-coordinate");
		}
		return distance;
	}
	
	/**
	 * ACTION_CALL dials straight away and needs the call-phone permission. Any failure to start
	 * the call is only printed, so the caller gets no signal.
	 */
	public void callClient(){
		try{
			Intent callIntent = new Intent(android.content.Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:" + client_phone));
			ctx.startActivity(callIntent);
		}
		catch(ActivityNotFoundException ex){
			ex.printStackTrace();
		} catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * With special_text the card shows meet_text and is marked not editable. Otherwise it shows
	 * tel_name and may be edited.
	 */
	public void openCardForMeetingClient(boolean special_text){
		Intent intent = new Intent(ctx, ActivityMeetingClient.class);
		if(!special_text)
			intent.putExtra("client_name", tel_name);
		else{
			intent.putExtra("no_edit", true);
			intent.putExtra("client_name", meet_text);
		}
		ctx.startActivity(intent);
	}
	
	/**
	 * The id is passed as a string together with the raw option JSON, which the add-option screen
	 * receives as the allowed options.
	 */
	public void addOptionIntent(){
		Intent intentOption = new Intent(ctx,AddOptionActivity.class);
		intentOption.putExtra("order_id", String.valueOf(id));
		intentOption.putExtra("order_allow_options", option_for_order);
		ctx.startActivity(intentOption);
	}
	
	/**
	 * The status picks an icon first. A matching exchange type then overrides it, so an exchange
	 * order shows its exchange icon whatever its status. With no match the launcher icon is
	 * returned.
	 */
	public int getIcon(){
		int icon = R.drawable.ic_launcher;
		if(status.equals(STATUS_ORDER_RESERV))
			icon = R.drawable.ic_order_reserv;
		else if(status.equals(STATUS_ORDER_FREE))
			icon = R.drawable.ic_order_free;
		else if(status.equals(STATUS_ORDER_EXCHANGE))
			icon = R.drawable.ic_backs;
		else if(status.equals(STATUS_ORDER_MYRESERV))
			icon = R.drawable.ic_attention;
		if(type_exchange.equals(TYPE_EXCHENGE_YANDEX))
			icon = R.drawable.ic_order_yandex;
		else if(type_exchange.equals(TYPE_EXCHENGE_NOWTAXI))
			icon = R.drawable.ic_order_yandex;
		else if(type_exchange.equals(TYPE_EXCHENGE_UPUP))
			icon = R.drawable.ic_order_upup;
		else if(type_exchange.equals(TYPE_EXCHENGE_1331))
			icon = R.drawable.ic_1331;
		else if(type_exchange.equals(TYPE_EXCHENGE_2412))
			icon = R.drawable.ic_taxi2412;
		else if(type_exchange.equals(TYPE_EXCHENGE_TAXIK))
			icon = R.drawable.ic_taxitaxik;
		else if(type_exchange.equals(TYPE_EXCHENGE_ESFORTY))
			icon = R.drawable.ic_esforty;
		else if(type_exchange.equals(TYPE_EXCHENGE_BLACKBEE))
			icon = R.drawable.ic_order_blackbee;
		else if(type_exchange.equals(TYPE_EXCHENGE_SMSTAXI))
			icon = R.drawable.ic_order_free;
		else if(type_exchange.equals(TYPE_EXCHENGE_AEROTAXI))
			icon = R.drawable.ic_order_fixtaxi;
		return icon;
	}
}
