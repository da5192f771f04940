package travel;

import Tools.MapMath;
import Tools.MapPoint;

/**
 * Шаг пройденного расстояния между двумя последовательными точками.
 */
public class TravelDistance {

	/**
	 * Расстояние в метрах от предыдущей точки до новой; 0, если предыдущей точки ещё нет (0,0).
	 */
	public static double getDistanceDiffOrDefault(double lastLat, double lastLon, double lat, double lon) {
		if (lastLat == 0 && lastLon == 0) {
			return 0;
		}
		return MapMath.getBearingAndDistance(new MapPoint(lastLat, lastLon), new MapPoint(lat, lon))[1];
	}
}
