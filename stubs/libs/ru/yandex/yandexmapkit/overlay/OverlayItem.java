// Заглушка вместо OverlayItem из Yandex MapKit: значок в точке карты с подписью.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.drawable.Drawable;

import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.GeoPoint;

public class OverlayItem {
	final GeoPoint geoPoint;
	final Drawable drawable;
	BalloonItem balloon;

	public OverlayItem(GeoPoint geoPoint, Drawable drawable) {
		this.geoPoint = geoPoint;
		this.drawable = drawable;
	}

	public GeoPoint getGeoPoint() {
		return geoPoint;
	}

	// Точка, вокруг которой поворачивается карта.
	public GeoPoint getPoint() {
		return geoPoint;
	}

	public void setBalloonItem(BalloonItem balloon) {
		this.balloon = balloon;
	}
}
