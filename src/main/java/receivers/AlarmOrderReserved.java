/*
 * Schedules and cancels one-shot wake-up alarms that, when they fire, open
 * ActivityAlarmOrderReserved with the order data, the service code and the driver id.
 * getPendingIntent builds the broadcast PendingIntent with the order id as request code, so
 * setAlarm and cancelAlarm for the same order address the same alarm. setAlarm first cancels any
 * earlier alarm and then schedules only times still in the future.
 */
package receivers;

import Db.DbAdapterSetting;

import Models.Order;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renrarex.renrarexTaxi.ActivityAlarmOrderReserved;

import java.util.Calendar;

public class AlarmOrderReserved extends BroadcastReceiver {

    public AlarmOrderReserved() {
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // The receiver's context is not an activity, so starting an activity from it needs
        // FLAG_ACTIVITY_NEW_TASK.
        Intent intentAlarm = new Intent(ctx, ActivityAlarmOrderReserved.class);
        intentAlarm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intentAlarm.putExtra("data_order", intent.getStringExtra("data_order"));
        intentAlarm.putExtra("data_order_rate", intent.getStringExtra("data_order_rate"));
        intentAlarm.putExtra("service_name", intent.getStringExtra("service_name"));
        intentAlarm.putExtra("driver_id", intent.getStringExtra("driver_id"));
        ctx.startActivity(intentAlarm);
    }

    public static PendingIntent getPendingIntent(Context ctx, String data_order, String data_order_rate){
        Intent intent = new Intent(ctx, AlarmOrderReserved.class);
        intent.putExtra("data_order", data_order);
        intent.putExtra("data_order_rate", data_order_rate);

        DbAdapterSetting pref_db = DbAdapterSetting.getInstance(ctx);

        // Settings are read each time the PendingIntent is built, so the alarm carries the service
        // code and driver id that were current when it was last scheduled or cancelled.
        String ServiceName = pref_db.getString("code", "");
        String DriverID = pref_db.getString("id_driver", "0");

        intent.putExtra("service_name", ServiceName);
        intent.putExtra("driver_id", DriverID);

        // The Order is built only for its id, which becomes the request code; two calls with the
        // same order id share one alarm slot.
        Order order = new Order(ctx, data_order, data_order_rate);

        // Extras do not take part in matching. If a matching PendingIntent already exists, its
        // extras are replaced with the current ones. FLAG_ONE_SHOT lets it be sent once.
        return PendingIntent.getBroadcast(ctx, order.id, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static void cancelAlarm(Context ctx, PendingIntent pIntent){
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pIntent);
    }

    /**
     * The PendingIntent is rebuilt rather than stored; cancelling works because the rebuilt one
     * matches by class and request code.
     */
    public static void cancelAlarm(Context ctx, String data_order, String data_order_rate){
        PendingIntent pIntent = getPendingIntent(ctx, data_order, data_order_rate);
        cancelAlarm(ctx, pIntent);
    }

    public static void setAlarm(Context ctx, long timeAlarm, PendingIntent pIntent){
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        // Cancelling before setting makes a reschedule replace the old alarm; a time already in
        // the past leaves the order with no alarm at all.
        am.cancel(pIntent);
        if(timeAlarm > Calendar.getInstance().getTimeInMillis()){
            am.set(AlarmManager.RTC_WAKEUP, timeAlarm, pIntent);
        }
    }

    public static void setAlarm(Context ctx, long timeAlarm, String data_order, String data_order_rate){
        PendingIntent pIntent = getPendingIntent(ctx, data_order, data_order_rate);
        setAlarm(ctx, timeAlarm, pIntent);
    }
}
