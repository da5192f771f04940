// Заглушка вместо OnMapListener из Yandex MapKit: слушатель изменений карты.
package ru.yandex.yandexmapkit.map;

public interface OnMapListener {
	void onMapActionEvent(MapEvent event);
}
