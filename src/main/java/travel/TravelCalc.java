/*
 * Computes the trip cost from the accumulated TravelDetails and the rates: waiting charges before
 * and after pickup, then either a taximeter total built zone by zone or a fixed approximate cost
 * plus waiting. Accepted-status buckets price the delivery leg per km and per minute at each
 * zone's rate; took-status buckets price the ride after the free km and minutes are used up across
 * zones in list order. Transfers cancel the free allowances and the first feed. Every path ends by
 * logging its figures under a debug tag.
 */
package travel;

import Models.CostResult;
import Models.Order;
import Models.OrderRate2;
import Models.OrderRate2ArrayZone;

import Tools.ApiRenrarex;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class TravelCalc {

    private static final String TAG = "xcv";

    static synchronized CostResult calc(Context ctx, TravelDetails data, Order order, OrderRate2 rateDelivery,
                                        boolean isFixCost, OrderRate2ArrayZone zonesRates) {
        CostResult result = new CostResult();

        int transfersCount = zonesRates.transfers.length();
        final float transfersCost = zonesRates.getTransfersCost();

        float freeDowntimeMinute = rateDelivery.wait_minute_free;

        // Free ride minutes and km apply only when the order has no transfers.
        float freeRuntimeMinute = transfersCount == 0? rateDelivery.minute_free : 0;
        float freeRuntimeKm = transfersCount == 0? rateDelivery.km_free : 0;

        result.CalcFix = isFixCost;
        result.Feed = rateDelivery.cost_feed;
        result.FeedMkad = order.mkad_feed_cost;
        result.Minimal = rateDelivery.cost_minimal;

        // Расчёт простоя
        float cameDowntimeMinute = Math.max(0, data.cameDowntimeSec / 60.0f - freeDowntimeMinute);
        result.Waiting = rateDelivery.cost_wait_minute * cameDowntimeMinute;

        float tookDowntimeMinute = data.tookDowntimeSec / 60.0f;
        result.WaitingTook = rateDelivery.cost_wait_minute * tookDowntimeMinute;

        // Расчёт по таксометру (не фиксированная цена)
        if (!isFixCost) {
            // Доставка
            float FeedEx = 0;

            List<TravelDetails.ZoneData> zdThisOrder = filterByStatus(data.zoneCalcData, Order.STATUS_ORDER_ACCEPTED);
            for (TravelDetails.ZoneData z : zdThisOrder) {
                OrderRate2 zoneRate = getRateForZoneId(ctx, zonesRates, z.zoneId);
                FeedEx += (z.distanceMeters / 1000.0d) * zoneRate.cost_feed_km; // Прибавляем стоимость доставки за каждый км
                FeedEx += (z.timeSec / 60.0f) * zoneRate.cost_feed_minute; // Прибавляем стоимость доставки за каждую минуту
            }

            // Стоимость заказа по счётчику
            float TaximeterDistance = 0;
            float TaximeterTime = 0;

            // Taximeter-цены
            zdThisOrder = filterByStatus(data.zoneCalcData, Order.STATUS_ORDER_TOOK);
            for (TravelDetails.ZoneData z : zdThisOrder) {
                OrderRate2 zoneRate = getRateForZoneId(ctx, zonesRates, z.zoneId);

                if (zoneRate.cost_km > 0) {
                    // The free km allowance is used up across zones: with 2 free km, a 1.5 km zone
                    // is charged 0 and leaves 0.5, then a 3 km zone is charged 2.5 km.
                    double distKm = z.distanceMeters / 1000.0d - freeRuntimeKm; // Вычитается бесплатное расстояние
                    freeRuntimeKm -= z.distanceMeters / 1000.0d;
                    if (freeRuntimeKm < 0) freeRuntimeKm = 0;
                    if (distKm < 0) distKm = 0;
                    if (distKm != 0 && zoneRate.dist_unit > 1)
                        distKm = ApiRenrarex.roundMoney((float)distKm, zoneRate.dist_unit, 1);

                    // cost_km is a price per dist_unit km, so 2.5 km at 30 per unit of 1 adds 75.
                    TaximeterDistance += zoneRate.cost_km * distKm / zoneRate.dist_unit;
                }

                if (zoneRate.cost_minute > 0) {
                    // Free minutes are used up across zones in the same way as the free km above.
                    double timeMin = z.timeSec / 60.0f - freeRuntimeMinute; // Вычитается бесплатное время
                    freeRuntimeMinute -= z.timeSec / 60.0f;
                    if (freeRuntimeMinute < 0) freeRuntimeMinute = 0;
                    if (timeMin < 0) timeMin = 0;
                    if (timeMin != 0 && zoneRate.time_unit > 1)
                        timeMin = ApiRenrarex.roundMoney((float)timeMin, zoneRate.time_unit, 1);

                    TaximeterTime += zoneRate.cost_minute * timeMin / zoneRate.time_unit;
                }
            }

            result.FeedEx += FeedEx;

            result.Taxometr += TaximeterDistance + TaximeterTime; // Стоимость по счетчику без простоя
            // The minimal cost lifts a low meter total, so 80 against a minimum of 100 becomes
            // 100, except when transfers exist and the meter total is exactly 0.
            if (result.Taxometr < result.Minimal && !(transfersCount > 0 && result.Taxometr == 0))
                result.Taxometr = result.Minimal;

            result.Transfers = transfersCost;
            result.Class = order.cost_class_auto;
            result.Total = result.Feed +
                    result.FeedMkad +
                    result.FeedEx +
                    result.Waiting +
                    result.WaitingTook +
                    result.Taxometr +
                    result.Class +
                    result.Transfers;

            // With transfers the feed is still added above, then taken back out and zeroed.
            if (transfersCount > 0) {
                result.Total -= result.Feed; // Обнуляем первое доставка
                result.Feed = (float) 0;
            }

            // Options are computed on the running total and added; the discount is computed on the
            // total with options and added as GetCostDiscount returns it.
            result.Options = order.GetCostOptions(result.Total);
            result.Total += result.Options;

            result.Discount = order.GetCostDiscount(result.Total);
            result.Total += result.Discount;

            output(data, TaximeterDistance, TaximeterTime, result, order.id);

            return result;
        } else {
            result.Taxometr = order.approx_cost;
            // In fixed-cost mode only waiting and the approximate cost are summed; Feed, FeedMkad
            // and Minimal are filled in but left out of the total.
            result.Total = result.Waiting + result.WaitingTook + result.Taxometr;

            output(data, 0, 0, result, order.id);

            return result;
        }
    }

    /**
     * Keeps the original list order, which sets the order in which free allowances are used up.
     */
    private static List<TravelDetails.ZoneData> filterByStatus(List<TravelDetails.ZoneData> zoneData, String status) {
        List<TravelDetails.ZoneData> filtered = new ArrayList<>();
        for (TravelDetails.ZoneData z : zoneData) {
            if (z.status.equals(status))
                filtered.add(z);
        }
        return filtered;
    }

    /**
     * A new OrderRate2 is built from the zone's JSON on each call.
     */
    private static OrderRate2 getRateForZoneId(Context ctx, OrderRate2ArrayZone zonesRates, long zoneId) {
        JSONObject jsonRate = zonesRates.GetRateByZone(zoneId);
        OrderRate2 rate = new OrderRate2(ctx);
        rate.init(ctx, jsonRate);
        return rate;
    }

    //
    // Вывод данных для отладки
    //

    private static void output(TravelDetails data, float taximeterDistCost, float taximeterTimeCost,
                               CostResult result, int orderId) {
        Log.d(TAG, "ORDER_ID = " + orderId);

        try {
            TravelDetailsConverter.ServerData serverData = TravelDetailsConverter.detailsToServersData(data);

            // When no server data can be built the log stops here, before the counters and cost
            // lines.
            if (serverData == null) {
                Log.d(TAG, "serverData: NULL");
                return;
            }

            JSONObject oDetails = new JSONObject(serverData.detailsByZones);
            Log.d(TAG, "details: " + oDetails.toString(4));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.d(TAG, "TOOK_ACTUAL_DISTANCE = " + data.tookFullDistanceMeters);
        Log.d(TAG, "TOOK_ACTUAL_TIME = " + data.tookFullTimeSec);
        Log.d(TAG, "DOWNTIME: came = " + data.cameDowntimeSec);
        Log.d(TAG, "DOWNTIME: took = " + data.tookDowntimeSec);

        Log.d(TAG, String.format("RESULT: Taxometr.DistanceCost: %s", taximeterDistCost));
        Log.d(TAG, String.format("RESULT: Taxometr.TimeCost: %s", taximeterTimeCost));
        Log.d(TAG, String.format("RESULT: Taxometr: %s", result.Taxometr));
        Log.d(TAG, String.format("RESULT: Transfers: %s", result.Transfers));
        Log.d(TAG, String.format("RESULT: Waiting: %s", result.Waiting));
        Log.d(TAG, String.format("RESULT: WaitingTook: %s", result.WaitingTook));
        Log.d(TAG, String.format("RESULT: Minimal: %s", result.Minimal));
        Log.d(TAG, String.format("RESULT: Feed: %s", result.Feed));
        Log.d(TAG, String.format("RESULT: FeedEx: %s", result.FeedEx));
        Log.d(TAG, String.format("RESULT: Options: %s", result.Options));
        Log.d(TAG, String.format("RESULT: Class: %s", result.Class));
        Log.d(TAG, String.format("RESULT: Discount: %s", result.Discount));
        Log.d(TAG, String.format("RESULT: Total: %s", result.Total));
        Log.d(TAG, "====================");
    }
}
