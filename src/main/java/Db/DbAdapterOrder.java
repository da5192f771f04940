package Db;

import Models.Order;

import Tools.ErrorReporting;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

import java.util.Calendar;

import providers.OrderProvider;

/**
 * Orders access helper class working through the orders content provider.
 * All queries are limited to the current service and driver.
 */

public class DbAdapterOrder {

	public static final String KEY_ID = "id";
	public static final String KEY_DATE = "date";
	public static final String KEY_NAME = "name";
	public static final String KEY_COST = "cost";
	public static final String KEY_DISTANCE = "distance";
	public static final String KEY_ROWID = "_id";
	public static final String KEY_TIME = "time";
	public static final String KEY_TYPE = "type";
	public static final String KEY_OBJ_ORDER = "obj_order";
	public static final String KEY_OBJ_RATE = "obj_rate";
	public static final String KEY_DRIVER_ID = "driver_id";
	public static final String KEY_SERVICE_NAME = "service_name";
	public static final String KEY_DATECREATED = "datecreated";
	public static final String KEY_DATEFILING = "datefiling";

	public static final int TYPE_ORDER_FIRMA = 1;
	public static final int TYPE_ORDER_FIRMA_RESERV = 2;
	public static final int TYPE_ORDER_TAXOMETER = 3;

	/**
	 * These defaults apply only until setServiceAndDriver runs in the constructor.
	 */
	private String DriverID = "0";
	private String ServiceName ="";
	private String whereServiceAndDriver = "";

	public static final String TABLE_NAME = "renrarex_taxi_orders";

	public static final Uri URI = OrderProvider.URI;
	public static final Uri URI_RAW = Uri.withAppendedPath(URI, "raw");


	private Context ctx;
	private final ContentResolver contentResolver;
	private static DbAdapterOrder mInstance = null;

	/**
	 * Reads the current service and driver from the settings.
	 * 
	 * @param ctx
	 *            the Context within which to work
	 */
	private DbAdapterOrder(Context ctx) {
		this.ctx = ctx;
		DbAdapterSetting pref_db = DbAdapterSetting.getInstance(ctx);
		// The service comes from the "code" setting and the driver from "id_driver", defaulting to
		// "" and "0".
		setServiceAndDriver(pref_db.getString("code", ""),
						    pref_db.getString("id_driver", "0"));
		this.contentResolver = ctx.getContentResolver();
	}

	public static DbAdapterOrder getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new DbAdapterOrder(ctx);
		}
		return mInstance;
	}

	/**
	 * Every scoped query and every new row uses these values. Since the instance is shared, call
	 * this again when the service or driver changes.
	 */
	public void setServiceAndDriver(String ServiceName, String DriverID) {
		this.ServiceName = ServiceName;
		this.DriverID = DriverID;
		// The service name is quoted by sqlEscapeString, but the driver id goes in as is, so it
		// must be numeric text. For example, "abc" and "7" give " (service_name= 'abc' and
		// driver_id=7) ".
		this. whereServiceAndDriver = " ("+DbAdapterOrder.KEY_SERVICE_NAME + "= "+DatabaseUtils.sqlEscapeString(String.valueOf(this.ServiceName))+
						" and "+DbAdapterOrder.KEY_DRIVER_ID+"=" + this.DriverID+") ";
	}



	/**
	 * Returns orders of the selected types created in the given period
	 * (all dates if a bound is missing).
	 *
	 * @param typeFirma
	 * @param typeFirmaReserv
	 * @param typeTaxometr
	 * @param date_from
	 * @param date_to
	 * @return
	 */
	public synchronized Cursor fetchFilter(boolean typeFirma, boolean typeFirmaReserv, boolean typeTaxometr, Calendar date_from, Calendar date_to) {
		Cursor cursor = null;
		String temp;
		// A missing bound matches all dates. Otherwise BETWEEN includes both ends, in epoch
		// milliseconds.
		if (date_from == null | date_to == null) {
			temp = DbAdapterOrder.KEY_DATECREATED+" >= 0";
		} else {
			long from = date_from.getTimeInMillis();
			long to = date_to.getTimeInMillis();
			temp = DbAdapterOrder.KEY_DATECREATED+" BETWEEN "+from+" AND "+to;
		}

		try {
			// Each branch selects one order type. An unchecked box turns its branch into type IN
			// (0). Q puts reserved orders (1) before firm and taximeter orders (2). Within a
			// group, rows sort by filing date, then newest _id first.
			String sql = "SELECT 1 AS Q, * FROM " +
					"(" +
					"SELECT * FROM "+DbAdapterOrder.TABLE_NAME+" WHERE "+
					
					(typeFirmaReserv ? DbAdapterOrder.KEY_TYPE+" IN ("+TYPE_ORDER_FIRMA_RESERV+")" : 
							DbAdapterOrder.KEY_TYPE+" IN (0)"
					) + " and " +					
					temp + " and " +
					
					this.whereServiceAndDriver+
					") " +
					"UNION " +
					"SELECT 2 AS Q, * FROM " +
					"(" +
					"SELECT * FROM "+DbAdapterOrder.TABLE_NAME+" "+
					"WHERE "+
					(typeFirma ? DbAdapterOrder.KEY_TYPE+" IN ("+TYPE_ORDER_FIRMA+")" : 
						DbAdapterOrder.KEY_TYPE+" IN (0)"
					) + " and " +
					
					temp +" and "+

					this.whereServiceAndDriver+
					") " +
					"UNION " +
					"SELECT 2 AS Q, * FROM " +
					"(" +
					"SELECT * FROM "+DbAdapterOrder.TABLE_NAME+" "+
					"WHERE "+
					(typeTaxometr ? DbAdapterOrder.KEY_TYPE+" IN ("+TYPE_ORDER_TAXOMETER+")" :
						DbAdapterOrder.KEY_TYPE+" IN (0)"
					) + " and "+
					
					temp +" and "+

					this.whereServiceAndDriver+
					") " +
					"ORDER BY Q ASC, "+KEY_DATEFILING+" ASC, " + KEY_ROWID + " DESC"+
					" ";
			cursor = this.contentResolver.query(DbAdapterOrder.URI_RAW, null,
					sql, null, null);
		} catch (Exception e) {
			// Any failure is reported and null is returned, so callers must check for a null
			// cursor.
			new ErrorReporting(ctx).sendToRenrarex("AlarmBootOrderReserved.setAlarm situation info", e);
			e.printStackTrace();
		}
		return cursor;
	}

	/**
	 * Create a new order using the date, name, cost, distance, time and type
	 * provided. If the order is successfully created return the new rowId for
	 * that order, otherwise return 0 to indicate failure.
	 * 
	 * @param date
	 * @param name
	 * @param cost
	 * @param distance
	 * @param time
	 * @param type
	 * @param obj_order
	 * @param obj_rate
	 * @return rowId or 0 if failed
	 */
	public synchronized long create(int id, String date, String name,
			float cost, float distance, int time, int type, String obj_order,
			String obj_rate) {
		// A null Uri from insert surfaces as a NullPointerException from parseId, and 0 is
		// returned.
		long retval = 0;
		try {
			ContentValues initialValues = createContentValues(id, date, name,
					cost, distance, time, type, obj_order, obj_rate);
			
			Uri uri = this.contentResolver.insert(URI, initialValues);
			retval = ContentUris.parseId(uri);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return retval;
	}

	/**
	 * Update the orders using the details provided. The order to be updated is
	 * specified using the rowId, and it is altered to use the date, name, cost,
	 * distance, time and type values passed in
	 * 
	 * @param _id
	 * @param id
	 * @param date
	 * @param name
	 * @param cost
	 * @param distance
	 * @param time
	 * @param type
	 * @param obj_order
	 * @param obj_rate
	 * @return true if the order was successfully updated, false otherwise
	 */
	public synchronized boolean update(Long _id, int id, String date,
			String name, float cost, float distance, int time, int type,
			String obj_order, String obj_rate) {

		boolean retval = false;
		try{
			// createContentValues always stamps datecreated with the current time and the current
			// service and driver, so an update overwrites them too.
			ContentValues updateValues = createContentValues(id, date, name, cost,
					distance, time, type, obj_order, obj_rate);
			retval = this.contentResolver.update(URI, updateValues, KEY_ROWID + "="
					+ _id, null) > 0;
		}catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return retval;
	}


	/**
	 * Delete the reserved order with the matching id
	 * 
	 * @param order_id
	 * @return true if successfully deleted, false otherwise
	 */
	public synchronized boolean deleteOrderReserved(int order_id) {
		boolean ret = false;
		try {
			// Matches the order id column, not _id, and only reserved orders of the current
			// service and driver.
			if (this.contentResolver.delete(URI, "id=" + order_id+" and "+KEY_TYPE+"="+TYPE_ORDER_FIRMA_RESERV+" and "+this.whereServiceAndDriver, null) > 0) ret = true;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * Delete the orders with the given rowId
	 * 
	 * @param rowId
	 * @return true if deleted, false otherwise
	 */
	public synchronized boolean delete(long rowId) {
		boolean ret = false;
		try {
			if (this.contentResolver.delete(URI, "_id=" + rowId, null) > 0) ret = true;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	/**
	 * Delete all orders of the current service and driver
	 */
	public synchronized boolean deleteALL() {
		boolean ret = false;
		try {
			// Removes only the current service and driver's orders, not the whole table.
			if (this.contentResolver.delete(URI, this.whereServiceAndDriver, null) > 0) ret = true;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Return a Cursor positioned at the order with the given order id
	 * 
	 * @return Cursor over matching orders
	 */
	public synchronized Cursor fetchOrder(long order_id) {
		Cursor cursor = null;
		try{
			// Looks up by the order id column and is not limited to the current service or driver.
			// The cursor may be empty, so check moveToFirst's result or getCount.
			cursor = this.contentResolver.query(URI, new String[] { 
						KEY_ROWID, 
						KEY_ID, 
						KEY_DATE,
						KEY_NAME, 
						KEY_COST, 
						KEY_DISTANCE,
						KEY_TIME, 
						KEY_TYPE, 
						KEY_OBJ_ORDER, 
						KEY_OBJ_RATE 
					}, KEY_ID + "=" + order_id, null, null);
			
			if (cursor != null){
				cursor.moveToFirst();
			}
		}catch (NullPointerException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;

	}

	/**
	 * Return a Cursor positioned at the order that matches the given rowId
	 * 
	 * @param rowId
	 *            id of orders to retrieve
	 * @return Cursor positioned to matching orders, or null on error
	 */
	public synchronized Cursor fetch(long rowId) {
		Cursor cursor = null;
		try{
			// Looks up by _id. The id column is not among those returned.
			cursor = this.contentResolver.query(URI, new String[] { KEY_ROWID, KEY_DATE,
							KEY_NAME, KEY_COST, KEY_DISTANCE, KEY_TIME,
							KEY_TYPE, KEY_OBJ_ORDER, KEY_OBJ_RATE },
					KEY_ROWID + "=" + rowId, null, null);
			if (cursor != null){
				cursor.moveToFirst();
			}
		}catch (NullPointerException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return cursor;

	}

	private ContentValues createContentValues(int id, String date, String name, float cost, float distance, int time, int type, String obj_order, String obj_rate){
		
		// Only reserved orders get a filing date. All others store 0, which sorts first within
		// their group in fetchFilter.
		Long date_filing = (long) 0;
		if (type==TYPE_ORDER_FIRMA_RESERV){
			Order order = new Order(this.ctx, obj_order, obj_rate);
			date_filing = order.GetFilingDateInLong();
		}

		ContentValues values = new ContentValues();
		values.put(KEY_ID, id);
		values.put(KEY_DATE, date);
		values.put(KEY_NAME, name);
		values.put(KEY_COST, cost);
		values.put(KEY_DISTANCE, distance);
		values.put(KEY_TIME, time);
		values.put(KEY_TYPE, type);
		values.put(KEY_OBJ_ORDER, obj_order);
		values.put(KEY_OBJ_RATE, obj_rate);
		values.put(DbAdapterOrder.KEY_DATECREATED, System.currentTimeMillis());
		values.put(DbAdapterOrder.KEY_SERVICE_NAME, ServiceName);
		values.put(DbAdapterOrder.KEY_DRIVER_ID, DriverID);

		values.put(DbAdapterOrder.KEY_DATEFILING, date_filing);

		return values;
	}

}
