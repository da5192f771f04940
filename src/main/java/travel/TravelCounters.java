package travel;

import Models.Order;

/**
 * The most actual data of the order's travel. This is modified version of {@link TravelDetails}
 */
public class TravelCounters {
  /**
   * downtime
   */
  public float cameDowntimeSec;
  /**
   * downtime
   */
  public float tookDowntimeSec;
  /**
   * the full time of the travel with status 'accepted'
   */
  public float acceptFullTimeSec;
  /**
   * the full time of the travel with status 'came'
   */
  public float cameFullTimeSec;
  /**
   * the full time of the travel with status 'took'
   */
  public float tookFullTimeSec;
  /**
   * the summed zone time of the travel with status 'accepted'
   */
  public long acceptRuntimeSec;
  /**
   * the summed zone time of the travel with status 'came'
   */
  public long cameRuntimeSec;
  /**
   * the summed zone time of the travel with status 'took'
   */
  public long tookRuntimeSec;
  /**
   * the full distance of the travel with status 'accepted'
   */
  public double acceptFullDistanceMeters;
  /**
   * the full distance of the travel with status 'came'
   */
  public double cameFullDistanceMeters;
  /**
   * the full distance of the travel with status 'took'
   */
  public double tookFullDistanceMeters;
  /**
   * the summed zone distance of the travel with status 'accepted'
   */
  public double acceptRuntimeMeters;
  /**
   * the summed zone distance of the travel with status 'came'
   */
  public double cameRuntimeMeters;
  /**
   * the summed zone distance of the travel with status 'took'
   */
  public double tookRuntimeMeters;

  /**
   * Builds the counters from one snapshot of details. The full-time and downtime values are
   * copied, and the per-status runtime totals are summed from the zone list. An empty zone list
   * leaves every runtime total at 0.
   */
  public static TravelCounters get(TravelDetails data) {
    TravelCounters result = new TravelCounters();
    result.cameDowntimeSec = data.cameDowntimeSec;
    result.tookDowntimeSec = data.tookDowntimeSec;

    result.acceptFullTimeSec = data.acceptFullTimeSec;
    result.cameFullTimeSec = data.cameFullTimeSec;
    result.tookFullTimeSec = data.tookFullTimeSec;

    result.acceptFullDistanceMeters = data.acceptFullDistanceMeters;
    result.tookFullDistanceMeters = data.tookFullDistanceMeters;

    // Each zone adds to at most one status bucket. Zones with any other status are skipped, and a
    // null status throws here.
    for (TravelDetails.ZoneData z : data.zoneCalcData) {
      if (z.status.equals(Order.STATUS_ORDER_ACCEPTED)) {
        result.acceptRuntimeMeters += z.distanceMeters;
        // A compound assignment to a long from a float truncates after every zone. For example, 0
        // + 2.7 gives 2, then 2 + 2.7 gives 4, not 5.
        result.acceptRuntimeSec += z.timeSec;
      }
      if (z.status.equals(Order.STATUS_ORDER_CAME)) {
        result.cameRuntimeMeters += z.distanceMeters;
        result.cameRuntimeSec += z.timeSec;
      }
      if (z.status.equals(Order.STATUS_ORDER_TOOK)) {
        result.tookRuntimeMeters += z.distanceMeters;
        result.tookRuntimeSec += z.timeSec;
      }
    }
    return result;
  }
}
