// Заглушка вместо поворота карты Yandex MapKit: включение, угол (градусы, по часовой от севера)
// и точка, вокруг которой карта поворачивается.
package ru.yandex.yandexmapkit;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class MapRotator {
	private final MapController mapController;
	boolean enabled;
	float angle;
	GeoPoint pivot;

	MapRotator(MapController mapController) {
		this.mapController = mapController;
	}

	public void a(boolean enabled) {
		this.enabled = enabled;
		mapController.changed();
	}

	public void a(float angle) {
		this.angle = angle;
		mapController.changed();
	}

	public void a(GeoPoint pivot) {
		this.pivot = pivot;
		mapController.changed();
	}
}
