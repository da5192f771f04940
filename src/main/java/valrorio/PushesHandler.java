/*
 * Turns an incoming PushMessage into app actions according to its type string. Broadcast pushes
 * open ActivityPushMessage with the message text. Message pushes only refresh stored messages
 * through MessagesManager and show no notification. News pushes send a NEW_NEWS_ACTION broadcast
 * and then notify with a launcher intent for ActivityStart. A null or unknown type does nothing;
 * otherwise showNotification posts the notification and briefly wakes the screen.
 */
package valrorio;

import Tools.Logs;
import Tools.MessagesManager;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.renrarex.renrarexTaxi.ActivityPushMessage;
import com.renrarex.renrarexTaxi.ActivityStart;
import com.renrarex.renrarexTaxi.R;

class PushesHandler {
    private static class MessageTypes {
        static final String BROADCAST = "broadcast";
        static final String MESSAGE = "message";
        static final String NEWS = "news";
    }

    static void handle(Context ctx, PushMessage pushMessage) {
        Logs.d(pushMessage.type + ";" + pushMessage.message);
        Intent notificationIntent = null;
        // Fixed notification id, so each new push notification replaces the one still showing
        // instead of stacking.
        int id = 9999;
        if(MessageTypes.BROADCAST.equals(pushMessage.type)){
            notificationIntent = new Intent(ctx, ActivityPushMessage.class);
            notificationIntent.putExtra("EK_MESSAGE", pushMessage.message);
            // NO_HISTORY and EXCLUDE_FROM_RECENTS keep the message screen out of the back stack
            // and the recents list once the user leaves it.
            notificationIntent.setFlags(
                    notificationIntent.getFlags() |
                    Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        }
        else if(MessageTypes.MESSAGE.equals(pushMessage.type)){
            // notificationIntent stays null on this path, so no notification is posted.
            MessagesManager.doUpdate(ctx);

        }
        else if(MessageTypes.NEWS.equals(pushMessage.type)){
            Intent intent = new Intent();
            intent.setAction("NEW_NEWS_ACTION");
            ctx.sendBroadcast(intent);

            // MAIN plus LAUNCHER makes this intent match the app's launcher entry point.
            notificationIntent = new Intent(ctx, ActivityStart.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        }
        if(notificationIntent != null) {
            showNotification(ctx, notificationIntent, pushMessage.message, pushMessage.title, id);
        }
    }


    private static void showNotification(Context ctx, Intent notificationIntent, String msg, String title, int notificationID) {
        // FLAG_CANCEL_CURRENT with request code 0 replaces any earlier pending intent, so a tap
        // delivers the extras of the latest push.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(ctx)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(ctx.getString(R.string.app_name))
                        .setTicker(msg)
                        .setContentText(msg)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                        .setContentIntent(
                                PendingIntent.getActivity(ctx, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT)
                        )
                        .setAutoCancel(true);
        // The app name set above remains the title unless the push carries a non-empty one.
        if(title != null && !TextUtils.isEmpty(title)){
            mBuilder.setContentTitle(title);
        }
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(notificationID, mBuilder.build());

        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // ACQUIRE_CAUSES_WAKEUP turns the screen on; the lock is released at once, so normal
            // screen timeout then applies. Failures are only printed, and the notification already
            // posted stays.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
            wl.acquire();
            wl.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
