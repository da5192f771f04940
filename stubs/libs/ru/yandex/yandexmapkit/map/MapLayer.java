// Заглушка вместо MapLayer из Yandex MapKit: слой карты 1..3 (схема, гибрид, народная).
package ru.yandex.yandexmapkit.map;

public class MapLayer {
	public final int id;

	public MapLayer(int id) {
		this.id = id;
	}
}
