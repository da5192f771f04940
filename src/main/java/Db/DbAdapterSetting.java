/*
 * Stores app settings as key/value text rows in the settings table and keeps an in-memory copy of
 * a fixed set of keys, so repeated reads skip the database. Writes go through put, putList or _put
 * (the last through the settings content provider URI), and reads go through the typed getters or
 * _getString. Every public instance method is synchronized on the shared adapter, so the cache map
 * and the database handle are used by one thread at a time. A cacheable key, once read or written,
 * is served from the map until a later write, remove or clean replaces it.
 */
package Db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

import providers.SettingsProvider;

public class DbAdapterSetting {

	public static final String TABLE_NAME = "settings";
    public static final String KEY_ROWID = "_id";
    public static final String KEY_KEY = "key";
    public static final String KEY_VALUE = "value";
    /**
     * Holds values only for keys that pass isCacheable; when a key is present here the getters
     * return it without querying the table at all.
     */
    private HashMap<String,String> cached = new HashMap<String,String>();
    /**
     * Exact, case-sensitive key names checked by isCacheable; adding a name here makes reads of
     * that key cached from its next access on.
     */
    private String[] setting_for_cache = {"order_inc_timeout","min-balance","car","currency","name","id_driver","gps","order_accept_time","order_to_show","nowtaxi_robots","order_allow_fail","number_format","driver_show_rate","reserved_remind","allow_driver_cost_change","time_zone","time_stamp",
    		"time_dif","qiwi_allow","round_krat","round_dir","order_call_client","order_originate_call","country","city","parking_array","zone_array","reasons_fail_array","secret_fake_gps","secret_zone_driver_on_route","secret_log_http","ws","bricks_opened","yandex_password","yandex_login","store_gps","code"};

    private DbOpenHelper dbHelper;
    /**
     * Reassigned from dbHelper.openWritable() at the start of each database operation.
     */
    private SQLiteDatabase database;
    private Context ctx;

    private static DbAdapterSetting mInstance;

    public DbAdapterSetting(Context context)
    {
        dbHelper = DbOpenHelper.getInstance(context);
        ctx = context;
    }

    /**
     * Drops any existing settings table and creates it empty, so every stored setting is lost when
     * this runs; DbOpenHelper calls it in its version 12 step. The key column has no unique
     * constraint, which is why put and putList delete a key's rows before inserting.
     */
    public static void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS " + DbAdapterSetting.TABLE_NAME);

		String sql = "CREATE TABLE " + DbAdapterSetting.TABLE_NAME + " ("+DbAdapterSetting.KEY_ROWID+" INTEGER PRIMARY KEY AUTOINCREMENT, "+DbAdapterSetting.KEY_KEY+" TEXT NOT NULL, "+DbAdapterSetting.KEY_VALUE+" TEXT NOT NULL );";
		db.execSQL(sql);
	}

    /**
     * Lazily creates one shared adapter on the first call; later calls ignore their Context and
     * return the same instance, so all callers share one cache.
     */
    public static DbAdapterSetting getInstance (Context ctx) {
        if (mInstance == null) {
            mInstance = new DbAdapterSetting(ctx);
        }
        return mInstance;
    }

    /**
     * Inserts through the settings content provider rather than the database handle, and does not
     * delete earlier rows for the key first. A null value is stored and cached as an empty string;
     * any exception is printed and reported as false.
     */
    public synchronized boolean _put(String key,String value) {

    	boolean result = false;
    	
    	boolean cache_key = isCacheable(key);        
        try {
            ContentValues values = new ContentValues();
            // Apostrophes are removed because other methods place keys and values between single
            // quotes in raw SQL text, where a quote would end the literal; "it's" is stored as
            // "its".
            values.put(DbAdapterSetting.KEY_KEY, key.replace("'", ""));
            values.put(DbAdapterSetting.KEY_VALUE, value != null ? value.replace("'", "") : "");

            Uri SETTING_URI = SettingsProvider.SETTINGS_CONTENT_URI;     
            ctx.getContentResolver().insert (SETTING_URI, values);

            if (cache_key) 
            	cached.put(key, values.getAsString(DbAdapterSetting.KEY_VALUE));
            
            result = true;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return result;
    }

    /**
     * Replaces a key: deleting every existing row for it first keeps at most one row per key, so
     * reads using moveToFirst see this value. A null value makes value.replace throw after the
     * delete has run, so the old row is gone, nothing is inserted and false is returned.
     */
    public synchronized boolean put(String key,String value) {

    	boolean result = false;
    	
    	boolean cache_key = isCacheable(key);        
        try {
            database = dbHelper.openWritable();
            database.delete(DbAdapterSetting.TABLE_NAME, DbAdapterSetting.KEY_KEY+"=?", new String[] {key.replace("'", "")});

            ContentValues values = new ContentValues();
            values.put(DbAdapterSetting.KEY_KEY, key.replace("'", ""));
            values.put(DbAdapterSetting.KEY_VALUE, value.replace("'", ""));

            database.insert(DbAdapterSetting.TABLE_NAME, null, values);

            // The cache gets the stripped value exactly as written to the table, stored under the
            // key as passed in.
            if (cache_key) 
            	cached.put(key, values.getAsString(DbAdapterSetting.KEY_VALUE));
            
            result = true;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }

        return result;
    }
    
	/**
	 * Writes many keys in one transaction, deleting each key's rows and inserting one new row with
	 * raw SQL. Cache updates are collected in pending and applied only after
	 * setTransactionSuccessful, so if any entry throws (a null key or value, for example) nothing
	 * is committed and the cache is left unchanged. An empty map commits an empty transaction and
	 * returns true.
	 */
	public synchronized boolean putList(Map<String, String> values)
	{
		boolean result = false;
		
		try {
			database = dbHelper.openWritable();
			
			database.beginTransaction();
			HashMap<String, String> pending = new HashMap<String, String>();

            if (!values.isEmpty()) 
            {
            	String key,value;
            	boolean cache_key;
            	
                for (Map.Entry<String, String> entry : values.entrySet()) {
                	
                	String del = "", ins = "";
                	
					key = entry.getKey().replace("'", "");
					value = entry.getValue().replace("'", "");
					
					cache_key = isCacheable(key);
	
					del = DbAdapterSetting.KEY_KEY+"='"+key+"'";
					ins = "('"+key+"','"+value+"')";
					
					del = "DELETE FROM " + DbAdapterSetting.TABLE_NAME + " WHERE "+del;
					ins = "INSERT INTO " + DbAdapterSetting.TABLE_NAME + " (`"+DbAdapterSetting.KEY_KEY+"`, `"+DbAdapterSetting.KEY_VALUE+"`) VALUES "+ins;
					
					database.execSQL(del);
					database.execSQL(ins);
					
					if (cache_key) 
		            	pending.put(key, String.valueOf(value));
				}	
            }
            database.setTransactionSuccessful();
            cached.putAll(pending);
            result = true;
        } catch (NullPointerException e) {
        	e.printStackTrace();
        } catch (Exception e) {
        	e.printStackTrace();
        }
        finally {database.endTransaction();}

        return result;
    }
    
    /**
     * Same lookup as getString, but the query goes to the settings content provider URI; when no
     * row matches, the default is returned and, for a cacheable key, cached as that key's value.
     */
    public synchronized String _getString(String key,String default_value)
    {    	
        String value = default_value;
        boolean cache_key = isCacheable(key);        
        
        if (cache_key && cached.containsKey(key))
        {
        	value = cached.get(key);
        }
        else
        {
	        try
	        {
	        	Uri SETTING_URI = SettingsProvider.SETTINGS_CONTENT_URI;
	
	        	Cursor mCursor = ctx.getContentResolver().query(
	        			SETTING_URI,
	        			new String[] {DbAdapterSetting.KEY_VALUE},
	        			DbAdapterSetting.KEY_KEY+"='"+key.replace("'", "")+"'",
	        			null,
	        			null
	        	);

	            try
	            {
	            	if (mCursor != null) mCursor.moveToFirst();

	            	if (mCursor.moveToFirst()) {
	                    value = mCursor.getString(mCursor.
	                  	      getColumnIndex(DbAdapterSetting.KEY_VALUE));
	                }
	            } finally {
	                 mCursor.close();
	            }

	            if (cache_key)
	            	cached.put(key, value);
	        } catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
               
        return value;
    }    

    /**
     * Cached keys are answered from the map; otherwise the first matching row is read. A missing
     * row still caches the default for cacheable keys: getString("car","x") with no row stores
     * "x", and a later getString("car","y") returns "x" until the key is written.
     */
    public synchronized String getString(String key,String default_value)
    {    	
        String value = default_value;
        boolean cache_key = isCacheable(key);        
        
        if (cache_key && cached.containsKey(key))
        {
        	 value = cached.get(key);
        }
        else
        {
	        try {
	            database = dbHelper.openWritable();
	            Cursor mCursor = database.query(true, DbAdapterSetting.TABLE_NAME, new String[] {DbAdapterSetting.KEY_VALUE}, DbAdapterSetting.KEY_KEY+"='"+key.replace("'", "")+"'", null, null, null, null, null);

	            try
	            {
	            	if (mCursor != null) mCursor.moveToFirst();

	            	// moveToFirst is false when no row has the key, which leaves value at the
	            	// caller's default.
	            	if (mCursor.moveToFirst()) {
	                    value = mCursor.getString(mCursor.
	                  	      getColumnIndex(DbAdapterSetting.KEY_VALUE));
	                }
	            } finally {
	                 mCursor.close();
	            }

	            if (cache_key)
	            	cached.put(key, value);
	        } catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
               
        return value;
    }

    /**
     * Parses the stored text with Integer.valueOf. If the text is not a whole number the default
     * is returned, and for a cacheable key that default is what gets cached: stored "12a" with
     * default 5 returns 5 and caches "5", so later calls return 5 without reading the row.
     */
    public synchronized int getInt(String key,int default_value) {
		int value = default_value;
        boolean cache_key = isCacheable(key);
        
        if (cache_key && cached.containsKey(key)) {
        
        	try {
        		// A cached value that fails to parse, including the empty string _put stores for
        		// null, gives the default.
        		value = Integer.valueOf(cached.get(key));
        	} catch (NumberFormatException e) {
        		value = default_value;
        	}
        
        } else {

	        try {
	            database = dbHelper.openWritable();
	            Cursor mCursor = database.query(true, DbAdapterSetting.TABLE_NAME, new String[] {DbAdapterSetting.KEY_VALUE}, DbAdapterSetting.KEY_KEY+"='"+key.replace("'", "")+"'", null, null, null, null, null);
	            try {
	            	if (mCursor != null) mCursor.moveToFirst();

	            	if (mCursor.moveToFirst()) {
	                    value = Integer.valueOf(mCursor.getString(mCursor. getColumnIndex(DbAdapterSetting.KEY_VALUE)));
	                }
	            } catch (Exception e) {
	                 value = default_value;
	                 e.printStackTrace();
	            } finally {
	            	 mCursor.close();
	            }

	            if (cache_key) 
	            	cached.put(key, String.valueOf(value));
	            
	        } catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        return value;
    }
    
    /**
     * Same flow as getInt, but a comma becomes a dot before parsing, so "12,5" reads as 12.5;
     * after a database read the cache holds Float's own text, such as "12.5", or the default.
     */
    public synchronized float getFloat(String key, float default_value) {
		float value = default_value;
        boolean cache_key = isCacheable(key);
        
        if (cache_key && cached.containsKey(key)) {
        
        	try {
        		value = Float.valueOf(cached.get(key).replace(',', '.'));
        	} catch (Exception e) {
        		value = default_value;
        	}
        
        } else {

	        try {
	            database = dbHelper.openWritable();
	            Cursor mCursor = database.query(true, DbAdapterSetting.TABLE_NAME, new String[] {DbAdapterSetting.KEY_VALUE}, DbAdapterSetting.KEY_KEY+"='"+key.replace("'", "")+"'", null, null, null, null, null);
	            try {
	            	if (mCursor != null) mCursor.moveToFirst();

	            	if (mCursor.moveToFirst()) {
	                    value = Float.valueOf(mCursor.getString(mCursor. getColumnIndex(DbAdapterSetting.KEY_VALUE)).replace(',', '.'));
	                }
	            } catch (Exception e) {
	                 value = default_value;
	                 e.printStackTrace();
	            } finally {
	            	 mCursor.close();
	            }

	            if (cache_key) 
	            	cached.put(key, String.valueOf(value));
	            
	        } catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        return value;
    }

    /**
     * Boolean.valueOf is true only for "true" in any letter case, so stored text such as "1" or
     * "yes" reads as false. A missing row returns the default, and this database path does not add
     * the value to the cache.
     */
    public synchronized boolean getBoolean(String key,boolean default_value)
    {    	
        boolean value = default_value;
        boolean cache_key = isCacheable(key);
        
        if (cache_key && cached.containsKey(key))
        {       
        	value = Boolean.valueOf(cached.get(key));
        }
        else
        {
	        try {
	            database = dbHelper.openWritable();
	            Cursor mCursor = database.query(true, DbAdapterSetting.TABLE_NAME, new String[] {DbAdapterSetting.KEY_VALUE}, DbAdapterSetting.KEY_KEY+"='"+key.replace("'", "")+"'", null, null, null, null, null);
	
	            try {
	            	if (mCursor != null) mCursor.moveToFirst();

	            	if (mCursor.moveToFirst()) {
	                    value = Boolean.valueOf(mCursor.getString(mCursor.
	                  	      getColumnIndex(DbAdapterSetting.KEY_VALUE)));
	                }
	            } finally {
	                 mCursor.close();
	            }
	        } catch (NullPointerException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
        } 

        return value;
    }

    /**
     * Deletes every row for the key and drops it from the cache, so the next read goes to the
     * table and returns the default.
     */
    public synchronized boolean remove(String key) {

    	boolean result = false;

        try {
            database = dbHelper.openWritable();
            database.delete(DbAdapterSetting.TABLE_NAME, DbAdapterSetting.KEY_KEY+"='"+key.replace("'", "")+"'", null);
            
            cached.remove(key); 
            
            result = true;
        } catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

        return result;
    }

    /**
     * Empties the whole table and the cache; returns false only when an exception is caught.
     */
    public synchronized boolean clean() {

    	boolean result = false;

        try {
            database = dbHelper.openWritable();
            database.delete(DbAdapterSetting.TABLE_NAME, null, null);
            
            cached.clear();             
            
            result = true;
        } catch (NullPointerException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

        return result;
    }
    
    /**
     * Linear scan with equals over setting_for_cache; a null key gives false.
     */
    private boolean isCacheable(String key)
    {
    	boolean result = false;
    	for (int i = 0; i < setting_for_cache.length; i++) {
    		if (setting_for_cache[i].equals(key)) {
    			result = true;
    			break;
    		}
    	}
    	return result;
    }
}
