/*
 * Plays one sound when no successful server response has been recorded for more than 120 seconds,
 * and another when responses resume. Each success is stamped through
 * setCurrentTimeAsLastSuccessResponseTime, and alarmIfProblem compares that stamp with the current
 * time. A single lazily created instance holds two flags so each transition is announced once, and
 * a user preference can silence both.
 */
package Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.renrarex.renrarexTaxi.R;

public class AlertProblemOfInternet {

	private static AlertProblemOfInternet instance;
	public static AlertProblemOfInternet getInstance() {
		if(instance == null) {
			instance = new AlertProblemOfInternet();
		}
		return instance;
	}

	private AlertProblemOfInternet() {

	}
	
	/** Означает, что пинги к серверу еще не начинались */
	private long lastSuccessConnectionTimeMs = -1;
	private boolean failNotified = false;
	private boolean goodNotified = true;
	private SharedPreferences pref_personal;

	/** Продолжительность, по прошествии которой без связи с интернетом стоит оповестить об этой проблеме. */
	public static final long WAIT_UNTIL_INTERNET_PROBLEM_ALERT_MS =  120 * 1000;
	
	public void setCurrentTimeAsLastSuccessResponseTime() {
		lastSuccessConnectionTimeMs = SystemClock.elapsedRealtime();
	}
	
	public void alarmIfProblem(Context ctx) {
		// The initial -1 means no success has been stamped yet, so nothing is announced before the
		// first response.
		if( lastSuccessConnectionTimeMs < 1 ){
			return;
		}
		if( ! isUserNotificationPrefEnabled(ctx) ){
			return;
		}
		
		// E.g. a success stamped at 50000 ms and now 171000 ms gives 121000 > 120000, so the
		// problem sound plays once.
		if( (SystemClock.elapsedRealtime() 
				- lastSuccessConnectionTimeMs) 
			> WAIT_UNTIL_INTERNET_PROBLEM_ALERT_MS)
		{
			if( ! failNotified ){
				MediaRenrarex.getInstance(ctx).playRawInOrder(
						R.raw.internet_connection_problem,
						0.1F);
				failNotified = true;
				goodNotified = false;
			}
		} else {
			// Reset on every good check so that the next outage is announced again; goodNotified
			// keeps the recovery sound to one play.
			failNotified = false;
			if( ! goodNotified ){
				MediaRenrarex.getInstance(ctx).playRawInOrder(
						R.raw.internet_connection_recovered,
						0.1F);
				goodNotified = true;
			}
		}
	}
	
	private boolean isUserNotificationPrefEnabled(Context ctx) {
		// Cached from the first context passed in; the preference defaults to enabled.
		if( pref_personal == null )
			pref_personal = PreferenceManager.getDefaultSharedPreferences(ctx);
		return pref_personal.getBoolean(
				ctx.getString(
						R.string.sound_group_internet_gps_lost_notifications_key), 
				true);
	}
}
