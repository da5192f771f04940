/*
 * Listens for GPS fixes, filters them and broadcasts them within the app. enableLocationListening
 * registers this listener when the device supports GPS and the "gps" setting is not "0".
 * onLocationChanged then throttles fixes by GEO_TIMER, rejects jumps implying more than 410 km/h,
 * and broadcasts ACTION_CHANGE_LOCATION with speed, time, coordinates and an optional distance.
 * initInstance and getInstance keep one shared instance. Static helpers warn about power saving
 * and report whether mock locations are allowed.
 */
package Tools;

import Db.DbAdapterSetting;

import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.R;

import java.text.NumberFormat;

public class LocationGPS implements LocationListener {
    /**
     * Elapsed-realtime moment of the last processed fix. It starts at construction, so fixes
     * arriving within the first GEO_TIMER ms are ignored.
     */
    private long lastOnLocationChangedElapsedTimeMs;

    // ACTION send when coords changed
    public static final String ACTION_CHANGE_LOCATION = "ru.renrarex.renrarexTaxi.LocationGPS.ChangeLocation";
    public static final String ACTION_DISABLE_LOCATION = "ru.renrarex.renrarexTaxi.LocationGPS.DisableLocation";
    public static final String ACTION_ENABLE_LOCATION = "ru.renrarex.renrarexTaxi.LocationGPS.EnableLocation";
    public static final String ACTION_MOCK_LOCATIONS_ALERT = "ru.renrarex.renrarexTaxi.LocationGPS.MockLocationsAlert";
    public static final String ACTION_REQUEST_LOCATION = "ru.renrarex.renrarexTaxi.ActivitySendSOS.RequestLocation";

	/**
	 * Serves both as the requested update interval and as the minimum gap onLocationChanged
	 * enforces between processed fixes. A change after registration affects only the gap check
	 * until listening is registered again.
	 */
	public long GEO_TIMER = 5000;// тайм аут для определение местоположения
	public int GEO_DISTANCE = 0; // дистанция перемещения для получения новой координаты

	/**
	 * The last accepted fix; it is what gets broadcast, and a rejected fix leaves it unchanged.
	 */
	public Location lastLocation;
	
	private DbAdapterSetting pref_db;
    private Context ctx;
	private LocationManager location_manager;
    private boolean is_enable = false;
    /**
     * Static, so the power-save toast appears at most once per process.
     */
    private static boolean isPowerSaveAlertShown = false;
    
    private boolean calc_distance_between_location = false;
    private String using_gps;
    private NumberFormat formatter_distance;
    /**
     * Elapsed time when the last fix was accepted; 0 means none yet, which turns the speed check
     * off.
     */
    private long lastOkLocationElapsedMs;
    private static LocationGPS mInstance;

    public LocationGPS(Context context) {
        lastOkLocationElapsedMs = 0;
        lastOnLocationChangedElapsedTimeMs = SystemClock.elapsedRealtime();
    	ctx = context;
		pref_db = DbAdapterSetting.getInstance(ctx);
    	// Read once here, so a later change to the "gps" setting takes effect only in a new
    	// instance.
    	using_gps = pref_db.getString("gps", "1");
		formatter_distance = NumberFormat.getInstance();
		formatter_distance.setMaximumFractionDigits(2);
    }

    public static void initInstance(final Context context) {
        // Only the first call creates the instance; later contexts are ignored, and getInstance
        // returns null until this has run.
        if (mInstance == null) {
            mInstance = new LocationGPS(context);
        }
    }

    public  static void alertPowerSaveMode(final Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (!isPowerSaveAlertShown) {
                boolean isPowerSaveMode = powerManager.isPowerSaveMode();
                boolean isDozeMode = powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
                // Warns when power saving is on, or when the app is not exempt from battery
                // optimizations.
                if ((isPowerSaveMode || !isDozeMode)) {
                    Toast.makeText(context, R.string.err_power_save_mode_alert, Toast.LENGTH_LONG).show();
                    isPowerSaveAlertShown = true;
                }
            }
        }
    }

    public static LocationGPS getInstance() {
        return mInstance;
    }

    public long getLastLocationClockTime() {
        return lastOnLocationChangedElapsedTimeMs;
    }

    public void enableLocationListening() {
        if (ApiRenrarex.isSupportedGPS(ctx) && !using_gps.equals("0")) {
            location_manager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
            // is_enable keeps the same listener from being registered twice.
            if (!is_enable) {
                location_manager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        GEO_TIMER,
                        GEO_DISTANCE,
                        this);
                is_enable = true;
            }
        }
    }

    public void disableLocationListening() {
        // location_manager stays null until enableLocationListening has assigned it, hence the
        // null guard.
        if (ApiRenrarex.isSupportedGPS(ctx) && !using_gps.equals("0") && null != location_manager) {
            location_manager.removeUpdates(this);
            is_enable = false;
        }
    }
    
    public void setCalcDistanceDiff(boolean value) {
    	calc_distance_between_location  = value;
    }

    /**
     * Haversine great-circle distance in kilometres on a 6371 km sphere, rounded to at most two
     * decimals by the formatter. For example, two points one degree of latitude apart give c ≈
     * 0.017453, or about 111.19 km.
     */
    private float calcDistance(Location aLoc, Location bLoc) {
    	float dist = 0;
    	
    	int R = 6371;
    	double lat1 = Math.PI/180*(aLoc.getLatitude());
    	double lon1 = Math.PI/180*(aLoc.getLongitude());
    	double lat2 = Math.PI/180*(bLoc.getLatitude());
    	double lon2 = Math.PI/180*(bLoc.getLongitude());

    	double dLat = lat2-lat1;	 
    	double dLon = lon2-lon1; 	 
    	double a = Math.sin(dLat/2) * Math.sin(dLat/2) +
    	        	Math.cos(lat1) * Math.cos(lat2) * 
    	        	Math.sin(dLon/2) * Math.sin(dLon/2);							        	
    	double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a));
    	
    	// The default locale decides the decimal mark, so commas become dots and every other
    	// non-digit is stripped before parsing.
    	String distance_string = formatter_distance.format((R * c)).trim().replaceAll(",",".").replaceAll("[^0-9.]","");
    	dist = Float.parseFloat(distance_string);

    	return dist;
    }    
    private void send(String action, Bundle bundle_loc) {
		// broadcast location data
        Intent local_intent = new Intent(action);
        local_intent.putExtras(bundle_loc);                     
        // Limiting the broadcast to this app's package delivers it only to receivers inside this
        // app.
        local_intent.setPackage(ctx.getPackageName());
              
        ctx.sendBroadcast(local_intent);
		
	}
    private Bundle bundleLocation(Location loc, float distance) {
    	Bundle bundle;
    	
		// Returns null for a null location. onLocationChanged never passes one, because the first
		// fix always passes the speed check.
		if(loc==null){
			bundle = null;
		} else {
		    bundle = new Bundle();
			bundle.putFloat("speed", loc.getSpeed());
			bundle.putLong("date", loc.getTime());
			bundle.putDouble("lat", loc.getLatitude());
			bundle.putDouble("lon", loc.getLongitude());
			bundle.putFloat("distance", distance);
		}
		
		return bundle;
    }
	@Override
	public void onLocationChanged(Location l) {
	    long t = SystemClock.elapsedRealtime();
	    // Fixes arriving sooner than GEO_TIMER after the last processed one are dropped without a
	    // broadcast.
	    if (t >= lastOnLocationChangedElapsedTimeMs + GEO_TIMER) {
	        float distance = 0;
            // Distance to the previous accepted fix is computed only when switched on through
            // setCalcDistanceDiff.
            if (calc_distance_between_location && lastLocation != null) {
                distance = calcDistance(lastLocation, l);
            }
            if (!isAnomalyDetected(l, lastOkLocationElapsedMs)) {
                lastLocation = l;
                lastOkLocationElapsedMs = SystemClock.elapsedRealtime();
            } else {
                // A rejected fix re-broadcasts the previous location with zero distance.
                distance = 0;
            }
            send(ACTION_CHANGE_LOCATION, bundleLocation(lastLocation, distance));

            // The throttle clock also advances for rejected fixes.
            lastOnLocationChangedElapsedTimeMs = SystemClock.elapsedRealtime();
	    }
	}

	/**
	 * Speed in km/h is the distance to the last accepted fix divided by the hours elapsed since it
	 * was accepted. 1 km after 5000 ms gives 1 / (5000 / 3600000) = 720 km/h and is rejected,
	 * while 0.5 km gives 360 and is kept. Rejections don't reset the accepted time, so a real jump
	 * passes once enough time has gone by.
	 */
	private boolean isAnomalyDetected(final Location location, final long lastTimeKtUp) {
        double distKm = 0;
        if (lastLocation != null) {
            distKm = calcDistance(lastLocation, location);
        }

        long timeH = 0;
        if (distKm != 0d && lastTimeKtUp != 0) {
            long lastTImeH = SystemClock.elapsedRealtime();
            timeH = (lastTImeH - lastTimeKtUp);
        }

        if (distKm != 0d && timeH != 0L) {
            double speed = distKm / ((double) timeH / (1000d * 60d * 60d));
            if (!Double.isInfinite(speed) && !Double.isNaN(speed)) {
                if (speed > 410.0d) {
                    return true;
                }
            }
        }
        return false;
    }
	
	@Override
	public void onProviderDisabled(String provider) {
		// Tries to register again, but does nothing while is_enable is still true.
		enableLocationListening();
	}

	@Override
	public void onProviderEnabled(String provider) {
		
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		
	}
	
	/**
	 * On API 23 and above, checks the mock-location app-op for this app. Earlier versions read the
	 * global secure setting, where "0" means off. Any exception, including one from a missing
	 * setting, yields false.
	 */
	public static boolean isMockLocationsEnabled(final Context ctx) {
	    boolean isMockSettingsON = false;

	    try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                AppOpsManager opsManager = (AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE);
                isMockSettingsON = (opsManager.checkOp(AppOpsManager.OPSTR_MOCK_LOCATION, android.os.Process.myUid(), ctx.getPackageName()) == AppOpsManager.MODE_ALLOWED);
            } else {
                final String mock_location_settings = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ALLOW_MOCK_LOCATION);
                if (mock_location_settings.equals("0")) {
                    isMockSettingsON = false;
                } else {
                    isMockSettingsON = true;
                }
            }
	    } catch (Exception sx) {
	    }

	    return isMockSettingsON;
	}

}
