// Заглушка вместо GeoPoint из Yandex MapKit: точка на карте (широта, долгота в градусах).
package ru.yandex.yandexmapkit.utils;

public class GeoPoint {
	private final double lat, lon;

	public GeoPoint(double lat, double lon) {
		this.lat = lat;
		this.lon = lon;
	}

	public double getLat() {
		return lat;
	}

	public double getLon() {
		return lon;
	}
}
