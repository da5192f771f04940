/*
 * Base for self-rescheduling receivers: a START broadcast arms one wake-up alarm that delivers
 * START again after getSecondsForTick seconds, then runs onTick, so each delivery schedules the
 * next. The chain continues until a STOP broadcast cancels the pending alarm. Subclasses name
 * their own class as the alarm target and supply the tick work; the static stop sends STOP to a
 * given subclass.
 */
package services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Это автоматически запускаемые ресиверы
 */
public abstract class ServiceWatchdog extends WakefulBroadcastReceiver {

    public static final String ACTION_WATCHDOG_START = "ACTION_WATCHDOG_START";
    public static final String ACTION_WATCHDOG_STOP = "ACTION_WATCHDOG_STOP";

    private static final int DEFAULT_UPDATE_SECONDS = 60;

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Actions other than START and STOP match no case and are ignored.
        switch (action) {
            case ACTION_WATCHDOG_START:
                setServiceWatchdogTimer(context, true);
                onTick(context, intent);
                break;
            case ACTION_WATCHDOG_STOP:
                setServiceWatchdogTimer(context, false);
                break;
        }
    }

    void setServiceWatchdogTimer(Context ctx, boolean set) {
        // A non-positive tick falls back to 60 seconds; a tick of 10 gives a delay of 10000 ms.
        int timeout = getSecondsForTick() <= 0 ? DEFAULT_UPDATE_SECONDS : getSecondsForTick();
        timeout *= 1000;

        Intent intent = new Intent(ctx, getCurrentReceiverClass());
        intent.setAction(ServiceWatchdog.ACTION_WATCHDOG_START);
        // The fixed request code, target class and START action are the same for setting and
        // cancelling, so cancel finds the armed alarm and a new set replaces it; subclasses differ
        // by target class, so their alarms stay separate.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(ctx, 78541, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        if (set)
            am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeout, alarmIntent);
        else
            am.cancel(alarmIntent);
    }

    protected int getSecondsForTick() {
        return DEFAULT_UPDATE_SECONDS;
    }

    public static void stop(Context ctx, Class<? extends ServiceWatchdog> receiverClass) {
        Intent i = new Intent(ctx, receiverClass);
        i.setAction(ServiceWatchdog.ACTION_WATCHDOG_STOP);
        ctx.sendBroadcast(i);
    }

    public abstract Class getCurrentReceiverClass();
    public abstract void onTick(final Context ctx, final Intent intent);
}
