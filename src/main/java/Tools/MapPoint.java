package Tools;

/**
 * Точка на карте: широта и долгота в градусах.
 */
public class MapPoint {

	private double lat;
	private double lon;

	public MapPoint(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}

	public void setLat(double lat) {
		this.lat = lat;
	}

	public void setLon(double lon) {
		this.lon = lon;
	}
}
