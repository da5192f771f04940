// Заглушка вместо MapEvent из Yandex MapKit: событие "карта сдвинута или изменена".
package ru.yandex.yandexmapkit.map;

public class MapEvent {
}
