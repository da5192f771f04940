// Заглушка вместо Overlay из Yandex MapKit: слой значков на карте; рисует каждый значок в его точке,
// нажатие на значок показывает его подпись.
package ru.yandex.yandexmapkit.overlay;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

import ru.yandex.yandexmapkit.MapController;
import ru.yandex.yandexmapkit.overlay.balloon.BalloonItem;
import ru.yandex.yandexmapkit.utils.ScreenPoint;

public class Overlay {
	private static final int TAP_SLOP = 20;
	private final MapController mapController;
	private final List<OverlayItem> items = new ArrayList<OverlayItem>();
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private boolean enabled = true;
	private float downX, downY;

	public Overlay(MapController mapController) {
		this.mapController = mapController;
		textPaint.setColor(Color.BLACK);
		textPaint.setTextSize(32);
	}

	public void addOverlayItem(OverlayItem item) {
		items.add(item);
		mapController.getMapView().postInvalidate();
	}

	public void clearOverlayItems() {
		items.clear();
		mapController.getMapView().postInvalidate();
	}

	public List<OverlayItem> getOverlayItems() {
		return items;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
		mapController.getMapView().postInvalidate();
	}

	// Значок по центру своей точки; без размеров значка - квадрат 32 пикселя.
	private Rect bounds(OverlayItem item) {
		ScreenPoint p = mapController.getScreenPoint(item.geoPoint);
		int w = item.drawable.getIntrinsicWidth() > 0 ? item.drawable.getIntrinsicWidth() : 32;
		int h = item.drawable.getIntrinsicHeight() > 0 ? item.drawable.getIntrinsicHeight() : 32;
		int x = (int) p.getX() - w / 2, y = (int) p.getY() - h / 2;
		return new Rect(x, y, x + w, y + h);
	}

	public void draw(Canvas canvas) {
		if (!enabled) return;
		for (OverlayItem item : items) {
			if (item.drawable == null) continue;
			Rect r = bounds(item);
			item.drawable.setBounds(r);
			item.drawable.draw(canvas);
			if (item.balloon != null && item.balloon.isVisible() && item.balloon.getText() != null) {
				// The label goes straight onto the canvas, 4 px above the icon's top-left corner.
				// MapKit instead shows it in a balloon view, so this stub has no view to pass to
				// onBalloonViewClick.
				canvas.drawText(item.balloon.getText().toString(), r.left, r.top - 4, textPaint);
			}
		}
	}

	// Короткое нажатие на значок показывает подпись и сообщает о ней слушателю подписи.
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		}
		if (!enabled || event.getActionMasked() != MotionEvent.ACTION_UP
				|| Math.abs(event.getX() - downX) + Math.abs(event.getY() - downY) > TAP_SLOP) return false;
		for (int i = items.size() - 1; i >= 0; i--) {
			OverlayItem item = items.get(i);
			BalloonItem balloon = item.balloon;
			if (item.drawable != null && balloon != null && bounds(item).contains((int) event.getX(), (int) event.getY())) {
				balloon.setVisible(true);
				if (balloon.getOnBalloonListener() != null) balloon.getOnBalloonListener().onBalloonShow(balloon);
				return true;
			}
		}
		return false;
	}
}
