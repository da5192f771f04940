// Заглушка вместо ScreenPoint из Yandex MapKit: точка на виде карты в пикселях.
package ru.yandex.yandexmapkit.utils;

public class ScreenPoint {
	private final float x, y;

	public ScreenPoint(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getX() {
		return x;
	}

	public float getY() {
		return y;
	}
}
