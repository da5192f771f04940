/*
 * Wraps the system NotificationManager so callers can build a notification with getNotification,
 * post it under an integer id with show, and remove it later with dismiss using that same id. A
 * shared instance comes from getInstance, though the public constructor also allows separate ones.
 */
package Tools;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.renrarex.renrarexTaxi.R;

public class NotificationRenrarex {

	private static NotificationRenrarex instance;

	private NotificationManager manager;
	private Context ctx;

	/**
	 * The first call creates the shared instance and keeps its context; later calls return that
	 * instance and ignore the context they pass.
	 */
	public static NotificationRenrarex getInstance(Context context){
		if (instance == null){
			instance = new NotificationRenrarex(context);
		}
		return instance;		
	}
	
	public NotificationRenrarex(Context _ctx) {
		ctx = _ctx;
		manager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
	}
	
	public void show(int ID_NOTIFICATION, Notification n){
		manager.notify(ID_NOTIFICATION, n);
	}
	
	public void dismiss(int ID_NOTIFICATION){
		manager.cancel(ID_NOTIFICATION);
	}
	
    /**
     * The title argument only sets the ticker; the visible title is always the app name. Lights
     * are the only default turned on.
     */
    public Notification getNotification(Intent notificationIntent, int icon, String title, String text, boolean AutoCancel) {

    	// The request code is the current time truncated to int, so calls made at different
    	// milliseconds get separate PendingIntents; FLAG_CANCEL_CURRENT replaces any matching
    	// earlier one.
    	NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx)
        .setSmallIcon(icon)
        .setAutoCancel(AutoCancel)
        .setTicker(title)
        .setContentText(text)
        .setContentIntent(PendingIntent.getActivity(ctx, (int) System.currentTimeMillis(), notificationIntent
            , PendingIntent.FLAG_CANCEL_CURRENT))
        .setWhen(System.currentTimeMillis())
        .setContentTitle(ctx.getString(R.string.app_name))
        .setDefaults(Notification.DEFAULT_LIGHTS);

        Notification notification = nb.build();

        return notification;
    }

}
