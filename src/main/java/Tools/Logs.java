/*
 * Forwards debug, warning and error messages to android.util.Log. A null message becomes the text
 * "null" through String.valueOf, and the one-argument d uses the app's debug tag.
 */
package Tools;

import android.util.Log;

import com.renrarex.renrarexTaxi.ApplicationRenrarex;

/**
 * Обёртка над android.util.Log.
 */
public class Logs {

	public static void d(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	// отладочное сообщение с тегом приложения
	public static void d(String msg) {
		d(ApplicationRenrarex.TAG_DBG, msg);
	}

	public static void w(String tag, String msg) {
		Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		Log.e(tag, String.valueOf(msg));
	}
}
