/*
 * Holds the running trip data of one order and accumulates distance, time and downtime into it
 * from location and timer updates, persisting it through TravelPref and caching one cost
 * calculation. Every mutator clears the cached TravelCalcResult, so the next calc recomputes via
 * TravelCounters, TravelCalc and TravelDetailsConverter. Frequent counters are written to storage
 * at most once per 5 seconds, while setting-like changes are written at once, both only when
 * saveDataInFs is set. A receiver registered in the constructor lets saveLastStatus push a status
 * to every live instance that holds the same order id. Most instance methods dereference details,
 * so setDetailsForWork has to be called first.
 */
package travel;

import Models.Order;
import Models.OrderRate2;
import Models.OrderRate2ArrayZone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

public class Travel {

    private static final String ACTION_UPDATE_STATUS = "ACTION_UPDATE_STATUS";
    private static final String EK_STATUS = "EK_STATUS";
    private static final String EK_ORDER_ID = "EK_ORDER_ID";

    private static final long FREQ_DATA_SAVE_INTERVAL_MS = 5000; // 5 sec
    /**
     * Starts at 0, so the first throttled save happens as soon as more than 5 s of uptime have
     * passed.
     */
    private long lastSaveTimeMs = 0;

    private Context ctx;
    private TravelDetails details;
    private boolean saveDataInFs;

    private boolean lastTaximeterEnabled = false;

    /**
     * Returned unchanged by calc until a save or invalidate path resets it to null.
     */
    private TravelCalcResult cacheCalc = null;

    public Travel(Context ctx) {
        this.ctx = ctx;

        BroadcastReceiver statusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synchronized (Travel.this) {
                    // Only the in-memory status changes and only when the order id matches; an
                    // intent without the id extra yields -1.
                    if (details != null && details.orderId == intent.getIntExtra(EK_ORDER_ID, -1)) {
                        details.lastStatus = intent.getStringExtra(EK_STATUS); // сохраняем только в данном экземпляре
                    }
                }
            }
        };
        IntentFilter statusFilter = new IntentFilter(ACTION_UPDATE_STATUS);
        // On API 33 and above the receiver is registered as not exported, so only this app's
        // broadcasts reach it; saveLastStatus addresses its broadcast to this package.
        if (Build.VERSION.SDK_INT >= 33) {
            ctx.registerReceiver(statusReceiver, statusFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            ctx.registerReceiver(statusReceiver, statusFilter);
        }
    }

    //
    // Интерфейс
    //

    /**
     * Вернёт TRUE если данные для заказа установлены
     */
    public synchronized boolean isDetailsSet() {
        return details != null;
    }

    public synchronized void setDetailsForWork(TravelDetails details, boolean saveDataIfFs) {
        this.details = details;
        this.saveDataInFs = saveDataIfFs;
        // Writes the new details at once when saving is enabled and drops any cached result
        // computed for earlier details.
        saveAndInvalidate();
    }

    public synchronized static TravelDetails getDetails(Context ctx, int orderId) {
        return TravelPref.getDetailsFromDb(ctx, orderId);
    }

    public synchronized static void resetTravelData(Context ctx) {
        TravelPref.clearTravelData(ctx);
    }

    /**
     * Возвращает результат расчёта и данные для отправки на сервера расчёта
     */
    public synchronized TravelCalcResult calc(
            Order order,
            OrderRate2 rateDelivery,
            boolean isFixCost,
            OrderRate2ArrayZone zonesRates) {

        TravelCalcResult result;
        // A cached result is reused for repeated calls; the arguments of a later call are ignored
        // until some mutation clears the cache.
        if (cacheCalc != null) {
            result = cacheCalc;
        } else {
            result = new TravelCalcResult();
            result.counters = TravelCounters.get(details);
            result.cost = TravelCalc.calc(ctx, details, order, rateDelivery, isFixCost, zonesRates);
            result.srvData = TravelDetailsConverter.detailsToServersData(details);

            cacheCalc = result;
        }
        return result;
    }

    //
    // Обновление данных
    //

    /**
     * Обновляет текущие данные используя координаты
     */
    public synchronized void updateData(String status, long zoneId, double lat, double lon, float timeSec) {
        // Distance is measured from the previous stored point, which is then replaced by this one
        // below.
        double distance = TravelDistance.getDistanceDiffOrDefault(details.lastLat, details.lastLon, lat, lon);

        boolean isNewCalcZone = true;
        // Buckets are keyed by status and zone: updates of 100 m/10 s and 50 m/5 s in the same
        // zone and status give one bucket of 150 m/15 s, while a new pair appends a bucket.
        for (TravelDetails.ZoneData z : details.zoneCalcData)
            if (z.status.equals(status) && z.zoneId == zoneId) {
                z.distanceMeters += distance;
                z.timeSec += timeSec;

                isNewCalcZone = false;
                break;
            }

        if (isNewCalcZone)
            details.zoneCalcData.add(new TravelDetails.ZoneData(status, zoneId, distance, timeSec));

        details.lastLat = lat;
        details.lastLon = lon;

        saveAndInvalidateIfTime();
    }

    /**
     * Расчёт во время транспортировки требует контроля расчёта по таксометру
     */
    public synchronized void updateDataInTransferMode(String status, long zoneId, double lat, double lon,
                                                      boolean taximeterEnabled, float timeSec) {
        // Both the current and the previous call must have the taximeter on, so the first update
        // after it is switched on is dropped: off, on, on records only the third.
        if (taximeterEnabled && lastTaximeterEnabled)
            updateData(status, zoneId, lat, lon, timeSec);

        lastTaximeterEnabled = taximeterEnabled;
    }

    public synchronized void addCameDowntime(float addTimeSec) {
        details.cameDowntimeSec += addTimeSec;
        saveAndInvalidateIfTime();
    }

    public synchronized void addTookDowntime(float addTimeSec) {
        details.tookDowntimeSec += addTimeSec;
        saveAndInvalidateIfTime();
    }

    /** Полное время выполнения заказа (без простоя) **/
    public synchronized void addAcceptFullTimeSec(float addTimeSec) {
        details.acceptFullTimeSec += addTimeSec;
        saveAndInvalidateIfTime();
    }

    /**
     * Полное время выполнения заказа (без простоя) после прибытия к клиенту
     */
    public synchronized void addCameFullTimeSec(float addTimeSec) {
        details.cameFullTimeSec += addTimeSec;
        saveAndInvalidateIfTime();
    }

    /**
     * Полное время выполнении заказа для критерия "Перевезен"
     */
    public synchronized void addTookFullTimeSec(float addTimeSec) {
        details.tookFullTimeSec += addTimeSec;
        saveAndInvalidateIfTime();
    }

    /**
     * Полное расстояния путеществя по заказу после статуса принял
     */
    public synchronized void addAcceptedFullDistanceMeters(double addMeters) {
        // An addition of zero skips both the save and the cache reset.
        if (addMeters != 0) {
            details.acceptFullDistanceMeters += addMeters;
            saveAndInvalidateIfTime();
        }
    }

    /**
     * Полное расстояние путеществя по заказу после статуса перевезен
     */
    public synchronized void addTookFullDistanceMeters(double addMeters) {
        if (addMeters != 0) {
            details.tookFullDistanceMeters += addMeters;
            saveAndInvalidateIfTime();
        }
    }

    /**
     * Each live instance gets the broadcast and updates its own copy; the stored copy is then
     * updated directly, if one exists for the order.
     */
    public synchronized static void saveLastStatus(Context ctx, String lastStatus, int orderId) {
        // каждый экземпляр приоложения получит сообщение и сохранится в данном экземпляре
        Intent i = new Intent(ACTION_UPDATE_STATUS);
        i.setPackage(ctx.getPackageName());
        i.putExtra(EK_STATUS, lastStatus);
        i.putExtra(EK_ORDER_ID, orderId);
        ctx.sendBroadcast(i);

        TravelDetails details = TravelPref.getDetailsFromDb(ctx, orderId);
        if (details != null) {
            details.lastStatus = lastStatus;
            TravelPref.setDetails(ctx, details);
        }
    }

    public synchronized String getLastStatus() {
        return details.lastStatus;
    }

    public synchronized void saveLastTaximeterEnabled(boolean lastTaximeterEnabled) {
        this.details.lastTaximeterEnabled = lastTaximeterEnabled;
        saveAndInvalidate();
    }

    public synchronized boolean getLastTaximeterEnabled() {
        return this.details.lastTaximeterEnabled;
    }

    public synchronized void saveStartZoneId(Long startZoneId) {
        if (details.startZoneId != startZoneId) {
            details.startZoneId = startZoneId;
            saveAndInvalidate();
        }
    }

    public synchronized long getStartZoneId() {
        return this.details.startZoneId;
    }

    public synchronized TravelDetails.Flags getFlags() {
        return details.flags;
    }

    public synchronized void setFlags(TravelDetails.Flags flags) {
        this.details.flags = flags;
        saveAndInvalidate();
    }

    /**
     * Сохраняет затраты для текущей поездки
     */
    public synchronized void saveLastTotalCost(double lastTotalCost) {
        details.lastTotalCost = lastTotalCost;
        saveAndInvalidateIfTime();
    }

    //
    // Внутренние методы
    //

    private synchronized void saveAndInvalidateIfTime() {
        // The cache is cleared even when the save is skipped, so calc follows in-memory data while
        // storage may lag by up to 5 s.
        if (isTimeToSave())
            saveAndInvalidate();

        cacheCalc = null;
    }

    private synchronized void saveAndInvalidate() {
        if (saveDataInFs)
            TravelPref.setDetails(ctx, details);

        cacheCalc = null;
    }


    private synchronized boolean isTimeToSave() {
        // With the last save at 10000 ms, a call at 14000 ms does nothing and one at 15001 ms
        // saves and restamps the time.
        if (SystemClock.elapsedRealtime() - lastSaveTimeMs > FREQ_DATA_SAVE_INTERVAL_MS) {
            lastSaveTimeMs = SystemClock.elapsedRealtime();
            return true;
        }

        return false;
    }
}
