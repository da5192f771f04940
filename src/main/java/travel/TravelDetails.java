package travel;

import java.util.ArrayList;
import java.util.List;

/**
 * Collection of travel data split by zones
 */
public class TravelDetails {
  /**
   * order id
   */
  public int orderId;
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
   * the full distance of the travel with status 'accepted'
   */
  public double acceptFullDistanceMeters;
  /**
   * the full distance of the travel with status 'took'
   */
  public double tookFullDistanceMeters;
  /**
   * list all zones traveled by status. Zone item contains: status, id,
   * distance, time
   */
  public List<TravelDetails.ZoneData> zoneCalcData = new ArrayList<>();

  // special locals
  /**
   * @hide
   */
  public long startZoneId;
  /**
   * @hide
   */
  public String lastStatus;
  /**
   * @hide
   */
  double lastLat;
  /**
   * @hide
   */
  double lastLon;
  /**
   * intermediate data
   */
  public Flags flags = new Flags();
  /**
   * @hide
   */
  public boolean lastTaximeterEnabled;
  /**
   * @hide
   */
  public double lastTotalCost;

  /**
   * Kept inside the details object so that Gson stores and restores it together with the rest of
   * the travel data.
   */
  public static class Flags {
    /**
     * this flag indicates if the taximeter was automatically enabled on transfer of order from 'accepted' to 'came' state
     */
    public boolean transferTaximeterAutoEnableFired = false;
  }

  /**
   * the traversal data of a single zone for a given order status
   */
  public static class ZoneData {
    /**
     * Compared by equals against the Order status constants in TravelCounters, and used as the
     * JSON key in TravelDetailsConverter.
     */
    String status;
    long zoneId;
    float timeSec;
    double distanceMeters;

    /**
     * The distance comes before the time here, which is the reverse of the field order, so callers
     * must pass the arguments in this order.
     */
    public ZoneData(String status, long zoneId, double distanceMeters, float timeSec) {
      this.status = status;
      this.zoneId = zoneId;
      this.distanceMeters = distanceMeters;
      this.timeSec = timeSec;
    }
  }
}
