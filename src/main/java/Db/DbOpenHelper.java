/*
 * Creates and migrates the app's local SQLite database through a single shared helper built on the
 * application context. A fresh install runs onCreate, which builds an early orders table and then
 * applies every numbered step from 3 to 12 in order. An existing database runs onUpgrade, which
 * applies only the steps above its stored version. Callers take the writable handle from
 * openWritable, which the helper keeps in the database field until close.
 */
package Db;

import Models.Order;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbOpenHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "renrarex";
    /**
     * Must equal the highest upgradeToVersionN step; a step added without raising this runs for
     * fresh installs through onCreate but never for existing databases.
     */
    private static final int DATABASE_VERSION = 12;
    private Context ctx;

    public SQLiteDatabase database;

    public static DbOpenHelper mInstance;

	/**
	 * Synchronized so only one helper is built; it keeps the application context rather than the
	 * caller's context.
	 */
	public static synchronized DbOpenHelper getInstance(Context ctx) {

        if (mInstance == null) {
            mInstance = new DbOpenHelper(ctx.getApplicationContext());
        }
        return mInstance;
	}

	private DbOpenHelper(Context context)
	{
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		ctx = context;		
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// The orders layout made here is dropped and rebuilt by upgradeToVersion5, so the later
		// steps decide its final shape.
		db.execSQL("DROP TABLE IF EXISTS renrarex_taxi_orders");

		String CREATE_TABLE = "CREATE TABLE renrarex_taxi_orders ("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "date TEXT NOT NULL, "
				+ "route TEXT NOT NULL, "
				+ "cost TEXT, "
				+ "distance TEXT, "
				+ "time TEXT, "
				+ "status INTEGER);";

		db.execSQL(CREATE_TABLE);
		
		db.execSQL("DROP TABLE IF EXISTS renrarex_taxi_geo");
		
		// Fresh databases reach the current schema by replaying the same steps an upgrade uses, so
		// a new step must be added both here and in onUpgrade.
		upgradeToVersion3(db);
		upgradeToVersion4(db);
		upgradeToVersion5(db);
		upgradeToVersion6(db);
		upgradeToVersion7(db);
		upgradeToVersion8(db);
		upgradeToVersion9(db);
		upgradeToVersion10(db);
		upgradeToVersion11(db);
		upgradeToVersion12(db);
	}

	/**
	 * Returns getWritableDatabase's handle and also keeps it in the database field, which close
	 * relies on.
	 */
	public synchronized SQLiteDatabase openWritable() {
        database = getWritableDatabase();
        return database;
    }

    @Override
    public synchronized void close() {
        if (database!=null) {
            database.close();
            database = null;
        }
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		// Rebuild everything when updating from older than version 3
        if (oldVersion <=2 )
        {
             db.execSQL("DROP TABLE IF EXISTS renrarex_taxi");
             onCreate(db);
        }
        if(oldVersion<3) {
        	upgradeToVersion3(db);
        	oldVersion = 3;
        }	
        if(oldVersion<4) {
        	upgradeToVersion4(db);
        	oldVersion = 4;
        }
        if(oldVersion < 5) {
        	upgradeToVersion5(db);
        	oldVersion = 5;
        }
        if(oldVersion < 6) {
        	upgradeToVersion6(db);
        	oldVersion = 6;
        }
        if(oldVersion < 7) {
        	upgradeToVersion7(db);
        	oldVersion = 7;
        }
        if(oldVersion < 8)
		{
        	upgradeToVersion8(db);
        	oldVersion = 8;
		}
        if(oldVersion < 9)
		{
			upgradeToVersion9(db);
			oldVersion = 9;
		}
		if(oldVersion < 10)
		{
			upgradeToVersion10(db);
			oldVersion = 10;
		}
		if(oldVersion < 11)
		{
			upgradeToVersion11(db);
			oldVersion = 11;
		}
		if(oldVersion < 12)
		{
			upgradeToVersion12(db);
			oldVersion = 12;
		}
	}

	/**
	 * Adds the messages and users tables, dropping any existing copies first so the step also
	 * works on a database that already has them.
	 */
	private void upgradeToVersion3(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS messages");

		String sql = "CREATE TABLE messages ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "date TEXT NOT NULL, "
				+ "user_id INTEGER NOT NULL, "
				+ "dir INTEGER NOT NULL, "
				+ "type TEXT NOT NULL, "
				+ "body TEXT NOT NULL, "
				+ "object TEXT NULL, "
				+ "read_flag INTEGER NOT NULL DEFAULT 0" + ");";
		db.execSQL(sql);

		db.execSQL("DROP TABLE IF EXISTS users");

		sql = "CREATE TABLE users ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "user_id INTEGER NOT NULL, "
				+ "user_n TEXT NOT NULL, "
				+ "user_g TEXT NOT NULL" + ");";
		db.execSQL(sql);
	}

	private void upgradeToVersion4(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS rates");

		String sql = "CREATE TABLE rates ("
				+ " _id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "name TEXT NOT NULL, "
				+ "type INTEGER NOT NULL DEFAULT 0, "
				+ "id INTEGER NOT NULL DEFAULT 0, "
				+ "state INTEGER NOT NULL DEFAULT 1, "
				+ "data TEXT NOT NULL" + ");";
		db.execSQL(sql);
	}

	private void upgradeToVersion5(SQLiteDatabase db)
	{
		// Drops the orders table with all its rows and recreates it with numeric cost, distance
		// and time columns plus obj_order and obj_rate, which upgradeToVersion11 later reads back.
		db.execSQL("DROP TABLE IF EXISTS renrarex_taxi_orders");
		db.execSQL("DROP TABLE IF EXISTS renrarex_taxi_orders");

		String CREATE_TABLE = "CREATE TABLE renrarex_taxi_orders ("
			+ "_id INTEGER PRIMARY KEY AUTOINCREMENT" 		// 0
			+ ", date TEXT NOT NULL"  						// 1
			+ ", name TEXT NOT NULL" 						// 2
			+ ", cost FLOAT" 								// 3
			+ ", distance FLOAT" 							// 4
			+ ", time INTEGER" 								// 5
			+ ", type INTEGER" 								// 6
			+ ", obj_order STRING" 							// 7
			+ ", obj_rate STRING"							// 8		
			+ ");";

		db.execSQL(CREATE_TABLE);
	}
	
	private void upgradeToVersion6(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE renrarex_taxi_orders ADD COLUMN datecreated INTEGER DEFAULT 0");
	}
	
	private void upgradeToVersion7(SQLiteDatabase db)
	{
		db.execSQL("ALTER TABLE renrarex_taxi_orders ADD COLUMN id INTEGER NOT NULL DEFAULT 0");
	}

	private void upgradeToVersion8(SQLiteDatabase db)
	{
		// Versions 8 and 9 both delete every order row; version 9 then adds service_name and
		// driver_id with defaults for inserts that omit them.
		db.execSQL("DELETE FROM renrarex_taxi_orders");
	}

	private void upgradeToVersion9(SQLiteDatabase db)
	{
		db.execSQL("DELETE FROM renrarex_taxi_orders");
		db.execSQL("ALTER TABLE renrarex_taxi_orders ADD COLUMN service_name TEXT NOT NULL DEFAULT ''");
		db.execSQL("ALTER TABLE renrarex_taxi_orders ADD COLUMN driver_id INTEGER NOT NULL DEFAULT 0");
	}

	private void upgradeToVersion10(SQLiteDatabase db)
	{
		String TABLE_NAME = "qiwibills";
		String KEY_ROWID = "_id";
		String KEY_DATECREATED = "datecreated";
		String KEY_COST = "cost";
		String KEY_STATE = "state";
		String KEY_PHONE = "phone";
		String KEY_ID_TRANS = "id_trans";
		String KEY_SERVICE_NAME = "service_name";
		String KEY_DRIVER_ID = "driver_id";
		// New bills start unpaid because the state column defaults to this value.
		int STATE_NOT_PAID = 0;

		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);

		String sql =
		"CREATE TABLE " + TABLE_NAME + " (" +
			KEY_ROWID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
			KEY_DATECREATED + " INTEGER DEFAULT 0, " +
			KEY_PHONE + " TEXT NOT NULL, " +
			KEY_COST + " FLOAT DEFAULT 0, " +
			KEY_STATE + " INTEGER DEFAULT " + STATE_NOT_PAID + ", " +
			KEY_ID_TRANS + " INTEGER DEFAULT 0, " +
			KEY_SERVICE_NAME + " TEXT DEFAULT '', " +
			KEY_DRIVER_ID + " INTEGER DEFAULT 0 " +
		");";

		db.execSQL(sql);
	}
	
	private void upgradeToVersion11(SQLiteDatabase db)
	{		
		// Adds datefiling with default 0, then back-fills it for orders whose type is 2 by
		// rebuilding an Order from the stored obj_order and obj_rate text and taking
		// GetFilingDateInLong. Any exception stops the back-fill and is only printed, so the
		// remaining rows keep 0 while the upgrade still completes.
		db.execSQL("ALTER TABLE renrarex_taxi_orders ADD COLUMN datefiling INTEGER NOT NULL DEFAULT 0");

		try 
		{
			Cursor cursor = db.query(true, "renrarex_taxi_orders", null, "type = 2", null, null, null, null, null);

			if (cursor != null) {
				try {

				if (cursor.moveToFirst()) 
				{
					do {
						int rowId = cursor.getInt(cursor.getColumnIndex("_id"));

						String data_order = cursor.getString(cursor.getColumnIndex("obj_order"));
						String data_order_rate = cursor.getString(cursor.getColumnIndex("obj_rate"));
						Order order = new Order(this.ctx, data_order, data_order_rate);
						
						long date_filing  = order.GetFilingDateInLong();
						
						db.execSQL("UPDATE renrarex_taxi_orders SET datefiling = "+String.valueOf(date_filing)+" WHERE _id = "+String.valueOf(rowId));

					} while (cursor.moveToNext());

				}
				} finally {
					cursor.close();
				}
			}
		} 
		catch (NullPointerException e) {
			e.printStackTrace();
		}
		catch (Exception e) 
		{
			e.printStackTrace();
		}
	}

	private void upgradeToVersion12(SQLiteDatabase db)
	{
		// Creates the settings table through DbAdapterSetting, so both classes share one layout
		// definition.
		DbAdapterSetting.createTable(db);
	}
}
