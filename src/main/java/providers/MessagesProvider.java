/*
 * Exposes the messages table of the shared DbOpenHelper database through Android's ContentProvider
 * interface. Each operation asks the helper for a writable handle, keeps it in the database field,
 * and runs directly on the table. The URI is ignored except in query, where a URI ending in the
 * raw path runs the selection string as a complete SQL statement.
 */
package providers;

import Db.DbOpenHelper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class MessagesProvider extends ContentProvider {
	public static final String AUTHORITY = "com.renrarex.renrarexTaxi.providers.messages";
	public static final int INT_RAW = 0;
	public static final String URI_PATH_RAW = "raw";
	public static final Uri URI = Uri.parse("content://" + AUTHORITY);
	
	static UriMatcher matcher = new UriMatcher(UriMatcher.NO_MATCH);
	
	static {
		matcher.addURI(AUTHORITY, URI_PATH_RAW, INT_RAW);
	}
	
	private SQLiteDatabase database;
	private DbOpenHelper   dbHelper;
	private String         TABLE_NAME = "messages";

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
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
		dbHelper = DbOpenHelper.getInstance(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		database = dbHelper.openWritable();

		Cursor cursor;
		switch (matcher.match(uri)) {
		case INT_RAW:
			// Here selection holds the whole SQL text and selectionArgs its ? bindings, so
			// projection and sortOrder have no effect.
			cursor = database.rawQuery(selection, selectionArgs);
			break;
		default:
			// DISTINCT query on the messages table with no grouping, having clause or limit.
			cursor = database.query(true, TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder, null);
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		database = dbHelper.openWritable();
		return database.update(TABLE_NAME, values, selection, selectionArgs);
	}
}
