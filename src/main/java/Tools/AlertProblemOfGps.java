/*
 * Plays one sound when no GPS fix has come for more than 80 seconds, and another when fixes
 * resume. Two flags on a single lazily created instance ensure each transition is announced only
 * once. Each alarmIfProblem call checks the state just once, and a user preference can silence
 * both sounds.
 */
package Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.renrarex.renrarexTaxi.R;

public class AlertProblemOfGps {

	private static AlertProblemOfGps instance;
	public static AlertProblemOfGps getInstance() {
		if(instance == null) {
			instance = new AlertProblemOfGps();
		}
		return instance;
	}
	
	private AlertProblemOfGps() {
		
	}
	
	/** Продолжительность, по прошествии которой без связи с gps стоит оповестить об этой проблеме. */
	public static final long WAIT_UNTIL_GPS_PROBLEM_ALERT_MS = 80 * 1000;
	
	private SharedPreferences pref_personal;
	private boolean failNotified = false;
	/**
	 * Starting as true means no recovery sound plays until a failure has been announced first.
	 */
	private boolean goodNotified = true;
	
	/**
	 * Вывести оповещение о проблемах с GPS при необходимости
	 */
	public void alarmIfProblem(Context ctx) {
		LocationGPS locationGps = LocationGPS.getInstance();
		if( locationGps == null ){
			//локация еще не запущена
			return;
		}
		if( ! isUserNotificationPrefEnabled(ctx) ){
			return;
		}
		
		// Measured on the elapsedRealtime clock, e.g. a last fix at 100000 ms and now 181000 ms
		// gives 81000 > 80000, so the problem sound plays.
		if( (SystemClock.elapsedRealtime() 
				- locationGps.getLastLocationClockTime()) 
			> WAIT_UNTIL_GPS_PROBLEM_ALERT_MS)
		{
			if( ! failNotified ){
				MediaRenrarex.getInstance(ctx).playRawInOrder(R.raw.gps_problem, 0.1F);
				failNotified = true;
				goodNotified = false;
			}
		} else {
			// Cleared on every good check so that a later outage is announced again.
			failNotified = false;
			if( ! goodNotified ){
				MediaRenrarex.getInstance(ctx).playRawInOrder(R.raw.gps_recovered,
															0.1F);
				goodNotified = true;
			}
		}
	}
	private boolean isUserNotificationPrefEnabled(Context ctx) {
		// The preferences object is cached from the first context passed in; the setting defaults
		// to enabled when absent.
		if( pref_personal == null )
			pref_personal = PreferenceManager.getDefaultSharedPreferences(ctx);
		return pref_personal.getBoolean(
				ctx.getString(
						R.string.sound_group_internet_gps_lost_notifications_key), 
				true);
	}
}
