// Заглушка вместо MapController из Yandex MapKit: хранит центр, масштаб, слой, режимы и слои значков
// карты и переводит точки экрана в точки карты и обратно (проекция Меркатора, плитки 256 пикселей
// при текущем масштабе, центр карты - в центре вида, с поворотом карты).
package ru.yandex.yandexmapkit;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.map.MapEvent;
import ru.yandex.yandexmapkit.map.MapLayer;
import ru.yandex.yandexmapkit.map.OnMapListener;
import ru.yandex.yandexmapkit.utils.GeoPoint;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapController {
	private static final float ZOOM_MIN = 1, ZOOM_MAX = 17;
	private final MapView mapView;
	private final OverlayManager overlayManager = new OverlayManager(this);
	private final MapRotator mapRotator = new MapRotator(this);
	private final MapLayer[] layers = {new MapLayer(1), new MapLayer(2), new MapLayer(3)};
	private final List<OnMapListener> listeners = new ArrayList<OnMapListener>();
	private GeoPoint center = new GeoPoint(0, 0);
	private float zoom = 10;
	private MapLayer currentLayer = layers[0];
	private boolean hdMode, nightMode;

	MapController(MapView mapView) {
		this.mapView = mapView;
	}

	public MapView getMapView() {
		return mapView;
	}

	public OverlayManager getOverlayManager() {
		return overlayManager;
	}

	public MapRotator getMapRotator() {
		return mapRotator;
	}

	public void addMapListener(OnMapListener listener) {
		listeners.add(listener);
	}

	void changed() {
		mapView.postInvalidate();
		for (OnMapListener listener : new ArrayList<OnMapListener>(listeners)) {
			listener.onMapActionEvent(new MapEvent());
		}
	}

	// Кнопок (масштаб, зум, "где я", пробки) у заглушки нет.
	public void showScaleView(boolean show) {
	}

	public void showZoomButtons(boolean show) {
	}

	public void showFindMeButton(boolean show) {
	}

	public void showJamsButton(boolean show) {
	}

	public void setPositionNoAnimationTo(GeoPoint point) {
		center = point;
		changed();
	}

	// Анимации нет: карта сразу встаёт в точку.
	public void setPositionAnimationTo(GeoPoint point) {
		setPositionNoAnimationTo(point);
	}

	public float getZoomCurrent() {
		return zoom;
	}

	public void setZoomCurrent(float zoom) {
		this.zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, zoom));
		changed();
	}

	public void zoomIn() {
		setZoomCurrent(zoom + 1);
	}

	public void zoomOut() {
		setZoomCurrent(zoom - 1);
	}

	// Наибольший целый масштаб, при котором размах (в градусах) помещается в вид.
	public void setZoomToSpan(double latSpan, double lonSpan) {
		double w = mapView.getWidth(), h = mapView.getHeight();
		if (w == 0 || h == 0) return;
		double cos = Math.cos(Math.toRadians(center.getLat()));
		double zoomLon = Math.log(w * 360 / (256 * lonSpan)) / Math.log(2);
		double zoomLat = Math.log(h * 360 * cos / (256 * latSpan)) / Math.log(2);
		setZoomCurrent((float) Math.floor(Math.min(zoomLon, zoomLat)));
	}

	public MapLayer getMapLayerByLayerId(int id) {
		return layers[id - 1];
	}

	public MapLayer getCurrentMapLayer() {
		return currentLayer;
	}

	public void setCurrentMapLayer(MapLayer layer) {
		currentLayer = layer;
		changed();
	}

	public boolean isHDMode() {
		return hdMode;
	}

	public void setHDMode(boolean hdMode) {
		this.hdMode = hdMode;
		changed();
	}

	public boolean isNightMode() {
		return nightMode;
	}

	public void setNightMode(boolean nightMode) {
		this.nightMode = nightMode;
		changed();
	}

	// Точка в пикселях мира (Меркатор) при текущем масштабе.
	private double[] world(GeoPoint p) {
		double size = 256 * Math.pow(2, zoom);
		double sin = Math.sin(Math.toRadians(p.getLat()));
		return new double[] {(p.getLon() + 180) / 360 * size,
				(0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size};
	}

	// Точка на виде без поворота карты.
	private double[] unrotated(GeoPoint p) {
		double[] w = world(p), c = world(center);
		return new double[] {w[0] - c[0] + mapView.getWidth() / 2.0, w[1] - c[1] + mapView.getHeight() / 2.0};
	}

	// Поворот точки вида на degrees (по часовой) вокруг точки поворота карты.
	private double[] turn(double[] s, double degrees) {
		if (!mapRotator.enabled) return s;
		double[] o = unrotated(mapRotator.pivot != null ? mapRotator.pivot : center);
		double a = Math.toRadians(degrees), dx = s[0] - o[0], dy = s[1] - o[1];
		return new double[] {o[0] + dx * Math.cos(a) - dy * Math.sin(a), o[1] + dx * Math.sin(a) + dy * Math.cos(a)};
	}

	public ScreenPoint getScreenPoint(GeoPoint point) {
		double[] s = turn(unrotated(point), -mapRotator.angle);
		return new ScreenPoint((float) s[0], (float) s[1]);
	}

	public GeoPoint getGeoPoint(ScreenPoint point) {
		double[] s = turn(new double[] {point.getX(), point.getY()}, mapRotator.angle), c = world(center);
		double size = 256 * Math.pow(2, zoom);
		double x = s[0] - mapView.getWidth() / 2.0 + c[0], y = s[1] - mapView.getHeight() / 2.0 + c[1];
		return new GeoPoint(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size)))), x / size * 360 - 180);
	}

	// Цвет фона: свой для каждого слоя, тёмный ночью.
	int backgroundColor() {
		return nightMode ? 0xFF263238 : new int[] {0xFFF2EFE9, 0xFF55704A, 0xFFDCE6F0}[currentLayer.id - 1];
	}
}
