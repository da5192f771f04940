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
    double acceptSec = 0, cameSec = 0, tookSec = 0;
    for (TravelDetails.ZoneData z : data.zoneCalcData) {
      if (z.status.equals(Order.STATUS_ORDER_ACCEPTED)) {
        result.acceptRuntimeMeters += z.distanceMeters;
        // Seconds are summed as double and truncated to long once, after the loop. For example, 0
        // + 2.7 + 2.7 gives 5, not 4.
        acceptSec += z.timeSec;
      }
      if (z.status.equals(Order.STATUS_ORDER_CAME)) {
        result.cameRuntimeMeters += z.distanceMeters;
        cameSec += z.timeSec;
      }
      if (z.status.equals(Order.STATUS_ORDER_TOOK)) {
        result.tookRuntimeMeters += z.distanceMeters;
        tookSec += z.timeSec;
      }
    }
    result.acceptRuntimeSec = (long) acceptSec;
    result.cameRuntimeSec = (long) cameSec;
    result.tookRuntimeSec = (long) tookSec;
    return result;
  }
}
