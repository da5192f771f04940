// Заглушка вместо BalloonItem из Yandex MapKit: подпись точки, показывается по нажатию на точку.
package ru.yandex.yandexmapkit.overlay.balloon;

import android.content.Context;

import ru.yandex.yandexmapkit.utils.GeoPoint;

public class BalloonItem {
	private CharSequence text;
	private boolean visible;
	private OnBalloonListener listener;

	/**
	 * In this stub the context and point are ignored; in MapKit the balloon is anchored at this
	 * point.
	 */
	public BalloonItem(Context context, GeoPoint geoPoint) {
	}

	public void setText(CharSequence text) {
		this.text = text;
	}

	public CharSequence getText() {
		return text;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setOnBalloonListener(OnBalloonListener listener) {
		this.listener = listener;
	}

	public OnBalloonListener getOnBalloonListener() {
		return listener;
	}
}
