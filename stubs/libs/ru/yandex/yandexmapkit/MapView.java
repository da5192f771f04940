// Заглушка вместо MapView из Yandex MapKit (отрисовщика карты): рисует сплошной фон слоя и значки
// слоёв в их точках, отдаёт касания слоям (последний добавленный - первым), перетаскивание двигает карту.
package ru.yandex.yandexmapkit;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.overlay.Overlay;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class MapView extends View {
	private final MapController mapController = new MapController(this);
	private float lastX, lastY;

	/**
	 * This stub ignores apiKey; the MapKit view uses the key to load map data.
	 */
	public MapView(Context context, String apiKey) {
		super(context);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapController getMapController() {
		return mapController;
	}

	// Встроенных кнопок у заглушки нет.
	public void showBuiltInScreenButtons(boolean show) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(mapController.backgroundColor());
		for (Overlay overlay : mapController.getOverlayManager().getOverlays()) {
			overlay.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		List<Overlay> overlays = new ArrayList<Overlay>(mapController.getOverlayManager().getOverlays());
		for (int i = overlays.size() - 1; i >= 0; i--) {
			if (overlays.get(i).onTouchEvent(event)) {
				invalidate();
				return true;
			}
		}
		if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			mapController.setPositionNoAnimationTo(mapController.getGeoPoint(new ScreenPoint(
					getWidth() / 2f - (event.getX() - lastX), getHeight() / 2f - (event.getY() - lastY))));
		}
		lastX = event.getX();
		lastY = event.getY();
		return true;
	}
}
