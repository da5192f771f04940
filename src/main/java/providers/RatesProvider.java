/*
 * Exposes the rates table through a ContentProvider. Every operation runs directly on that table,
 * opens the database through the shared helper, and ignores the uri it receives.
 */
package providers;

import Db.DbOpenHelper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Провайдер собственных тарифов водителя (таблица rates).
 */
public class RatesProvider extends ContentProvider {
	public static final String AUTHORITY = "com.renrarex.renrarexTaxi.providers.rates";
	public static final String TABLE_NAME = "rates";
	public static final Uri URI = Uri.parse("content://" + AUTHORITY);

	private SQLiteDatabase database;
	private DbOpenHelper   dbHelper;

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Selection and arguments pass straight to SQLite, so a null selection deletes every row.
		database = dbHelper.openWritable();
		return database.delete(TABLE_NAME, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		database = dbHelper.openWritable();
		long rowID = database.insert(TABLE_NAME, null, values);
		return ContentUris.withAppendedId(URI, rowID);
	}

	@Override
	public boolean onCreate() {
		// The helper is taken once, and the database is opened on each call.
		dbHelper = DbOpenHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		database = dbHelper.openWritable();
		return database.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		database = dbHelper.openWritable();
		return database.update(TABLE_NAME, values, selection, selectionArgs);
	}

}
