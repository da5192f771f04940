package Db;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import providers.RatesProvider;

/**
 * Rate access through the rates content provider, as one shared instance.
 */
public class DbAdapterRates {

	static public final String TABLE_NAME = "rates";

	static public final int STATE_ACTIVE = 1;
	static public final int TYPE_OWN = 0;

	private ContentResolver contentResolver;

	static public DbAdapterRates mInstance = null;
	private Uri URI = RatesProvider.URI;

	private DbAdapterRates(Context ctx) {
		this.contentResolver = ctx.getContentResolver();
	}

	static public DbAdapterRates getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new DbAdapterRates(ctx);
		}
		return mInstance;
	}

	/**
	 * Return a Cursor over all rates, ordered by type
	 * 
	 * @return Cursor over all rates
	 */
	public synchronized Cursor fetchAll() {
		// Sorted by type ascending with no state filter, so inactive rates are included.
		return this.contentResolver.query(URI, null, null, null,
				"type ASC");
	}

	/**
	 * 
	 * @param rowId
	 * @return Cursor
	 */
	public synchronized Cursor fetchOnRowId(int rowId) {
		// The cursor is moved to the first row, and it is empty when no rate has this _id.
		Cursor cursor = this.contentResolver.query(URI, null,
				"_id=" + rowId, null, null);
		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}


	/**
	 * Create a new active rate using the params provided. Returns rowId of added
	 * record.
	 * 
	 * @param name
	 * @param type
	 * @param id
	 * @param data
	 * @return rowId
	 */
	public synchronized long addRate(String name, int type, int id,  String data) {

		// New rates are always stored as STATE_ACTIVE.
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("type", type);
		values.put("state", STATE_ACTIVE);
		values.put("id", id);
		values.put("data", data);

		Uri uri = this.contentResolver.insert(URI, values);
		return ContentUris.parseId(uri);
	}

	/**
	 * @param rowId
	 *            id of rate to delete
	 * @return true if deleted, false otherwise
	 */
	public synchronized boolean deleteRate(long rowId) {

		return this.contentResolver.delete(URI, "_id = " + rowId, null) > 0;
	}

	/**
	 * Updates name and data of the rate with the given rowId
	 * 
	 * @param id_rate
	 * @param name
	 * @param data
	 * @return true if updated, false otherwise
	 */
	public synchronized boolean updateRate(int id_rate, String name, String data) {

		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("data", data);
		int res = this.contentResolver.update(URI, values,
				"_id = "+id_rate, null);
		return res > 0;
	}

}
