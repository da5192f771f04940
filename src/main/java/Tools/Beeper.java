package Tools;

import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.widget.Toast;

import com.renrarex.renrarexTaxi.ApplicationRenrarex;

public class Beeper {

	private static ToneGenerator toneGenerator;

	private static synchronized ToneGenerator getToneGenerator() {
		if (toneGenerator == null)
			toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
		return toneGenerator;
	}

	public static void makeBeepToastLog(Context ctx, String msg, boolean withBeep) {
		// Plays tone type 93 for 200 ms on the alarm stream at full volume. A single ToneGenerator is
		// created on first use and reused.
		if(withBeep)
			// генерирует бип сигнал
			getToneGenerator().startTone(93, 200);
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
