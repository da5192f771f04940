/*
 * Re-arms reminder alarms for reserved orders by reading rows from a filtered order query,
 * rebuilding an Order from each row's stored order and rate strings, and scheduling an alarm some
 * minutes before the filing time through AlarmOrderReserved.setAlarm. onReceive only delegates to
 * the static setAlarms, so the same pass can also be run directly with a context.
 */
package receivers;

import Db.DbAdapterOrder;
import Db.DbAdapterSetting;

import Models.Order;

import Tools.ApiRenrarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import java.util.Calendar;

public class AlarmBootOrderReserved extends BroadcastReceiver {

    public AlarmBootOrderReserved() {
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        setAlarms(ctx, intent);
    }

    public static void setAlarms(Context ctx, Intent intent){
        ApiRenrarex renrarex = new ApiRenrarex();
        renrarex.init(ctx);

        // One Order object is reused for every row and re-filled by init on each pass.
        Order order = new Order();

        Cursor cursor = DbAdapterOrder.getInstance(ctx).fetchFilter(false, true, false, null, null);
        // An empty result makes moveToFirst return false, so the loop body never runs and only the
        // cursor is closed.
        boolean ok = cursor.moveToFirst();

        DbAdapterSetting pref_db = DbAdapterSetting.getInstance(ctx);

        while (ok) {
            String data_order = cursor.getString(cursor.getColumnIndex("obj_order"));
            String data_order_rate = cursor.getString(cursor.getColumnIndex("obj_rate"));

            order.init(ctx, data_order, data_order_rate);

            try {
                // date_filing is treated as seconds and scaled to milliseconds; a value that fails
                // to parse throws, and the catch skips just this order while the loop moves on.
                long date_filing = Long.parseLong(order.date_filing) * 1000;

                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(date_filing);
                // Subtracts the "reserved_remind" setting in minutes, default 35: a filing time of
                // 12:00 gives an alarm at 11:25.
                calendar.add(Calendar.MINUTE, pref_db.getInt("reserved_remind", 35) * -1);
                long time = calendar.getTimeInMillis();

                AlarmOrderReserved.setAlarm(ctx, time, data_order, data_order_rate);
            } catch (Exception e) {
                e.printStackTrace();
            }

            ok = cursor.moveToNext();
        }

        cursor.close();
    }
}
