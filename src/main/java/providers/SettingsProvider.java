/*
 * Serves the settings table through a ContentProvider. Only query and insert touch the database.
 * Delete and update report zero rows, and getType returns null. Insert acts as a replace: it
 * removes any row whose key column equals the incoming key, then inserts, so repeated inserts for
 * one key leave a single row.
 */
package providers;

import Db.DbOpenHelper;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class SettingsProvider extends ContentProvider {
    final String LOG_TAG = "SettingsProvider";

    static final String AUTHORITY = "com.renrarex.renrarexTaxi.providers.settings";
    public static final Uri SETTINGS_CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    private SQLiteDatabase database;
    private DbOpenHelper dbHelper;

    @Override
    public boolean onCreate() {
        dbHelper = DbOpenHelper.getInstance(getContext());
        return true;
    }
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        database = dbHelper.openWritable();

        // The uri is not examined; every query reads settings with DISTINCT and no limit.
        Cursor mCursor = database.query(true, "settings", projection, selection, selectionArgs, null, null, sortOrder, null);

        return mCursor;
    }
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        database = dbHelper.openWritable();

        // String.valueOf turns a missing key into the text "null", so in that case only rows whose
        // key is literally that text are removed.
        database.delete("settings", "key=?", new String[]{String.valueOf(values.get("key"))});
        // добавляем запись
        long rowID = database.insert("settings", null, values);
        Uri resultUri = ContentUris.withAppendedId(SETTINGS_CONTENT_URI, rowID);

        return resultUri;
    }
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes through this provider change nothing; settings rows are replaced only through
        // insert.
        return 0;
    }
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
    @Override
    public String getType(Uri uri) {
        return null;
    }
}
