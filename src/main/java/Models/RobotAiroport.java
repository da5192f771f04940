/*
 * Maps a city name to the fixed set of airport codes offered for it, and Robot.parse uses this
 * list to rebuild its booking_airports entries. The whole name must match exactly, and any other
 * city gets an empty array.
 */
package Models;

public class RobotAiroport {

  public static int STATE_OFF = 0;
  public static int STATE_VSTRECHA = 1;
  public static int STATE_PROVODI = 2;

  /**
   * A null City throws NullPointerException; each call builds a new array, so the caller can
   * change it freely.
   */
  public static String[] getAiroportsByCity(String City) {
    String[] result;
    if (City.equals("Москва")) {
      result = RobotAiroport.getMoscow();
    } else if (City.equals("Санкт-Петербург")) {
      result = RobotAiroport.getSanPeter();
    } else if (City.equals("Томск")) {
      result = RobotAiroport.getTomsk();
    } else {
      result = new String[0];
    }
    return result;
  }

  public static String[] getMoscow() {
    return new String[]{"DME", "SVO", "VKO", "ZIA"};
  }

  public static String[] getSanPeter() {
    return new String[]{"LED"};
  }

  public static String[] getTomsk() {
    return new String[]{"TOF"};
  }
}
