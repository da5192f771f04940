package Tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ApplicationRenrarex;

public class Beeper {

	public static void makeBeepToastLog(Context ctx, String msg, boolean withBeep) {
		// Plays tone type 93 for 200 ms on the alarm stream at full volume. A new ToneGenerator is
		// created on each call.
		if(withBeep)
			// генерирует бип сигнал
			new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME).startTone(93, 200);
        Logs.d(ApplicationRenrarex.TAG_DBG, msg);
        // Toast.makeText needs a thread with a Looper.
        Toast.makeText(ctx,
				msg,
				Toast.LENGTH_LONG).show();
	}
	public static void makeBeepToastLog(Context ctx, String msg) {
		makeBeepToastLog(ctx, msg, true);
	}
}
