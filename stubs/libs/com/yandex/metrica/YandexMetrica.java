// Заглушка вместо Yandex Metrica (аналитика): события только пишутся в лог, никуда не отправляются.
package com.yandex.metrica;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public final class YandexMetrica {
	private static final String TAG = "YandexMetrica";

	public static void activate(Context context, String apiKey) {
		Log.i(TAG, "activate");
	}

	public static void enableActivityAutoTracking(Application application) {
		Log.i(TAG, "enableActivityAutoTracking");
	}

	public static void reportEvent(String eventName, String jsonValue) {
		Log.i(TAG, eventName + " " + jsonValue);
	}
}
