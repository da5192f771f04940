/*
 * Wraps a JSON array of route points and renders it as address text, "lat,lon" strings or MapPoint
 * objects. init stores the array together with a display flag and a city flag. Every
 * list-producing method loops up to getLength(), which can cut the route down to its first point.
 * Per-point reads go through toStringAddress, toStringGeoPoint or getRoutePoint, and each of these
 * catches its own errors and falls back to a default, so one bad point yields a placeholder
 * instead of failing the whole list.
 */
package Models;

import Tools.MapPoint;

import org.json.JSONArray;
import org.json.JSONException;

public class OrderRoute extends ModelBase {

  /**
   * Keys read from each route point object: the address, comment and city keys feed
   * toStringAddress, and the lat and lon keys feed the geo methods.
   */
  final String FIELD_ADDRESS = "a";
  final String FIELD_ADDRESS_COMMENT = "c";
  final String FIELD_ADDRESS_CITY = "s";
  final String FIELD_GEO_LAT = "lat";
  final String FIELD_GEO_LON = "lon";

  /**
   * Any value other than "1" hides all but the first point, unless ignoreOrderToShow is set.
   */
  private String order_to_show = "1";

  private boolean ignoreOrderToShow = false;

  private boolean show_city = false;

  public JSONArray route_array = new JSONArray();

  /**
   * Set only by init, so assigning route_array directly through the public field leaves this count
   * unchanged.
   */
  private int length = 0;

  public int getLength() {
    // An empty route gives 0, a hidden route gives 1 whatever its size, and otherwise the full
    // count is returned. Example: 4 points with order_to_show "0" and no ignore flag give 1, so
    // toString shows only the start address.
    return (length == 0) ? 0 : ((!order_to_show.equals("1") && !ignoreOrderToShow) ? 1 : length);
  }

  public void setIngnoreOrderToShow(boolean ignore_order_to_show){
    ignoreOrderToShow = ignore_order_to_show;
  }
  public OrderRoute() {
    super();
  }

  public OrderRoute(JSONArray data_route_array, String order_to_show, boolean show_city) {
    super();
    init(data_route_array, order_to_show, show_city);
  }

  public void init(JSONArray data_route_array, String order_to_show, boolean show_city) {
    this.order_to_show = order_to_show;
    this.show_city = show_city;
    try {
      // A null array is assigned before length() throws, so the caught NullPointerException leaves
      // route_array null and length at its previous value.
      route_array = data_route_array;
      length = route_array.length();
    } catch (NullPointerException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public String GetAddressWhence() {
    String address;
    try {
      // toStringAddress catches its own errors, so a missing point gives "---" here rather than
      // null.
      address = this.toStringAddress(0);
    } catch (Exception e) {
      address = null;
      e.printStackTrace();
    }
    return address;
  }

  public String GetAddressWhere() {
    String address;
    try {
      // A hidden route returns an empty destination; otherwise the last point is used. With length
      // 0 the index is -1, which toStringAddress turns into "---".
      address = (!order_to_show.equals("1") && !ignoreOrderToShow) ? "" : this.toStringAddress(length - 1);
    } catch (Exception e) {
      address = null;
      e.printStackTrace();
    }
    return address;
  }

  @Override
  public String toString() {
    try {
      String address = "";
      for (int i = 0; i < this.getLength(); i++) {
        // The last shown point gets no separator, so points "A" and "B" join as "A - B"; a route
        // of length 0 gives "".
        if (i == (this.getLength() - 1)) {
          address += this.toStringAddress(i);
        } else {
          address += this.toStringAddress(i) + " - ";
        }
      }
      return address;
    } catch (Exception e) {
      e.printStackTrace();
      return null;
    }
  }

  public String[] toStringArray() {
    // The array size follows getLength(), so a hidden route yields a one-element array.
    String[] address = new String[this.getLength()];
    try {
      for (int i = 0; i < this.getLength(); i++) {
        address[i] = this.toStringAddress(i);
      }
    } catch (NullPointerException e) {
      address = null;
      e.printStackTrace();
    } catch (Exception e) {
      address = null;
      e.printStackTrace();
    }
    return address;
  }

  public String[] getGeoTrack() {
    // One "lat,lon" string per shown point, with "0" for points that lack usable coordinates.
    String[] geo = new String[this.getLength()];
    try {
      for (int i = 0; i < this.getLength(); i++) {
        geo[i] = this.toStringGeoPoint(i);
      }
    } catch (NullPointerException e) {
      geo = null;
      e.printStackTrace();
    } catch (Exception e) {
      geo = null;
      e.printStackTrace();
    }
    return geo;
  }

  /**
   * Builds "[city, ]address[-comment]"; for example, city "X", address "Y" and comment "Z" with
   * show_city give "X, Y-Z". The comment key is read before the address is assigned, so a missing
   * comment, address or (with show_city) city key leaves "---".
   */
  private String toStringAddress(int index) {
    String address = "---";
    String city = "";
    try {
      if (show_city) {
        city = route_array.getJSONObject(index).getString(FIELD_ADDRESS_CITY);
        if (!city.equals("")) {
          city = route_array.getJSONObject(index).getString(FIELD_ADDRESS_CITY) + ", ";
        }
      }
      String comment = route_array.getJSONObject(index).getString(FIELD_ADDRESS_COMMENT);
      address = city + route_array.getJSONObject(index).getString(FIELD_ADDRESS);
      if (comment != null && !comment.equals("")) {
        address += "-";
        address += route_array.getJSONObject(index).getString(FIELD_ADDRESS_COMMENT);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return address;
  }

  private String toStringGeoPoint(int index) {
    String geo_point = "0";
    try {
      String lat = route_array.getJSONObject(index).getString(FIELD_GEO_LAT);
      String lon = route_array.getJSONObject(index).getString(FIELD_GEO_LON);
      // Coordinates that are empty, a single space or "0" count as unset, so lat "0" with a real
      // lon still gives "0".
      if (!lat.equals("") && !lat.equals(" ") && !lat.equals("0")
          && !lon.equals("") &&
          !lon.equals(" ") && !lon.equals("0")) {
        geo_point = lat + "," + lon;
      }
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return geo_point;
  }

  public MapPoint getRoutePoint(int index) {
    MapPoint geo_point = new MapPoint(0.0, 0.0);
    try {
      // Values are trimmed and parsed as doubles, and a non-numeric value is caught. If only lon
      // fails to parse, lat keeps its parsed value while lon stays 0.0.
      String text_lat = route_array.getJSONObject(index).getString(FIELD_GEO_LAT).trim();
      String text_lon = route_array.getJSONObject(index).getString(FIELD_GEO_LON).trim();
      if (!text_lat.trim().equals("") && !text_lon.trim().equals("")) {
        geo_point.setLat(Double.valueOf(text_lat));
        geo_point.setLon(Double.valueOf(text_lon));
      }
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
    return geo_point;
  }

  public MapPoint[] getRoutePoints() {
    // One MapPoint per shown point; points without coordinates come back as 0.0, 0.0.
    MapPoint[] geo = new MapPoint[this.getLength()];
    try {
      for (int i = 0; i < this.getLength(); i++) {
        geo[i] = this.getRoutePoint(i);
      }
    } catch (NullPointerException e) {
      geo = null;
      e.printStackTrace();
    } catch (Exception e) {
      geo = null;
      e.printStackTrace();
    }
    return geo;
  }
}
