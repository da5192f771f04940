/*
 * Groups the zone records of a travel bundle into a JSON object keyed by order status, each status
 * holding an array of entries with zone id, time, distance and a fixed name string. That JSON text
 * and the two downtimes, as strings, fill the returned ServerData, and any JSONException gives
 * null instead.
 */
package travel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Translate travel bundle data into server data
 */
public class TravelDetailsConverter {
  static ServerData detailsToServersData(TravelDetails bundle) {
    JSONObject details = new JSONObject();
    try {
      for (TravelDetails.ZoneData z : bundle.zoneCalcData) {
        // Each status gets its array the first time it is seen, so zones of one status keep their
        // list order.
        if (!details.has(z.status)) {
          details.put(z.status, new JSONArray());
        }
        JSONArray calcZonesDatas = details.getJSONArray(z.status);
        calcZonesDatas.put(new JSONObject() {{
          put("id_zone", z.zoneId);
          put("time", z.timeSec);
          put("distance", z.distanceMeters);
          put("name_zone", "not available yet");
        }});
      }
    } catch (JSONException e) {
      e.printStackTrace();
      return null;
    }
    return new ServerData() {{
      this.detailsByZones = details.toString();
      this.cameDowntimeSec = String.valueOf(bundle.cameDowntimeSec);
      this.tookDowntimeSec = String.valueOf(bundle.tookDowntimeSec);
    }};
  }

  public static class ServerData {
    public String detailsByZones;
    public String cameDowntimeSec;
    public String tookDowntimeSec;
  }
}
