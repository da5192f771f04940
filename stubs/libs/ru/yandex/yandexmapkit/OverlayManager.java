// Заглушка вместо OverlayManager из Yandex MapKit: слои значков карты в порядке добавления.
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;

public class OverlayManager {
	private final MapController mapController;
	private final List<Overlay> overlays = new ArrayList<Overlay>();
	// Своего местоположения заглушка не показывает: этот слой не рисуется.
	private final Overlay myLocation;

	OverlayManager(MapController mapController) {
		this.mapController = mapController;
		myLocation = new Overlay(mapController);
	}

	public Overlay getMyLocation() {
		return myLocation;
	}

	public void addOverlay(Overlay overlay) {
		overlays.add(overlay);
		mapController.getMapView().postInvalidate();
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}
}
