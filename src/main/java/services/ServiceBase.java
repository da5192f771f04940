package services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Общий предок служб приложения. Службы только запускаются, привязка к ним не используется.
 */
public abstract class ServiceBase extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
