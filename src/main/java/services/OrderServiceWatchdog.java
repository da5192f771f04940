/*
 * Concrete watchdog that has ServiceWatchdog re-arm it every 10 seconds with itself as the alarm
 * target; its onTick body is empty.
 */
package services;

import android.content.Context;
import android.content.Intent;

public class OrderServiceWatchdog extends ServiceWatchdog {

    @Override
    public Class getCurrentReceiverClass() {
        return OrderServiceWatchdog.class;
    }

    @Override
    protected int getSecondsForTick() {
        return 10;
    }

    @Override
    public void onTick(Context ctx, Intent intent) {
    }

    private void restartServiceOrder(Context ctx) {
        Intent i = new Intent(ctx, ServiceOrder2.class);
        i.setAction("ACTION_SERVICE_REVIVE");
        ctx.startService(i);
    }
}
