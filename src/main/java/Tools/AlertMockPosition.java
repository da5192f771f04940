package Tools;

import Db.DbAdapterSetting;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.R;

public class AlertMockPosition {

	/**
	 * Settings codes that allow mock locations. The stored code is trimmed and then compared
	 * exactly.
	 */
	final String[] freeMockCodes = new String[] {
			"dev", "dev2", "demo"
	};
	
	private static AlertMockPosition instance;
	
	private AlertMockPosition() {}
	
	public static AlertMockPosition getInstance() {
		if(instance == null)
			instance = new AlertMockPosition();
		
		return instance;
	}
	
	/**
	 * Show Toast, if mock-locations were enabled by system and secret code
	 * settings don't allow mock-locations
	 */
	public void showToastIfMockEnabled(final Context ctx) {
		if( ! isFreeMockCode(ctx) ) {
			if( LocationGPS.isMockLocationsEnabled(ctx) ) {
				// Posts to the main looper so this can be called from any thread, because a Toast
				// needs a looper thread.
				Handler mainThreadHandler = new Handler(ctx.getMainLooper());
				mainThreadHandler.post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ctx, 
								ctx.getString(R.string.gps_attention_allowmock),
								Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}
	
	/**
	 * Send broadcast intent to show the app activity's dialog 
	 * with message about call-to-action deny mock-locations,
	 * if they were enabled by system and secret code
	 * settings don't allow mock-locations
	 * 
	 * @param ctx AppContext or Activity context
	 * @return true - if message was broadcasted and dialog was intended to be shown
	 */
	public boolean showDialogIfMockEnabled(Context ctx) {
		if( isFreeMockCode(ctx) )
			return false;
		
		if( LocationGPS.isMockLocationsEnabled(ctx) ) {
			try {
				Intent i_activity =	new Intent("ru.renrarex.renrarexTaxi.LocationGPS.MockLocationsAlert");
				ctx.sendBroadcast(i_activity);
			} catch( Exception e_intent ){
				e_intent.printStackTrace();
			}
			// Returns true once the broadcast was attempted, even if sendBroadcast threw.
			return true;
		} 
		
		return false;
	}
	/**
	 * Получить, разрешено ли использовать mock-местоположение в зависимости от текущего кода из настроек
	 */
	private boolean isFreeMockCode(Context ctx) {
		
		DbAdapterSetting pref = DbAdapterSetting.getInstance(ctx);
		
		//сначала проверим, не включена ли секретная фишка с фейковым GPS
		boolean isFakeMode = pref.getString("secret_fake_gps", "0")
				.trim().equals("1");
		// The fake GPS setting counts only when its trimmed value is exactly "1", and it overrides
		// the code check.
		if( isFakeMode )
			return true;
		
		// A missing code defaults to an empty string, which matches no entry.
		String currentCode = pref.getString("code", "").trim();
		
		for( int i = 0; i < freeMockCodes.length; i++){
			if( freeMockCodes[i].equals(currentCode) )
				return true;
		}
		
		return false;
	}

}
