/*
 * Shows a feedback-request dialog once a date stored in the default SharedPreferences has passed.
 * The first call finds no date and only stores one two months ahead. A later call shows the dialog
 * once the stored time has been reached, then moves the date two more months forward.
 */
package Tools;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.renrarex.renrarexTaxi.ApplicationRenrarex;
import com.renrarex.renrarexTaxi.R;

import java.util.Calendar;

public class AlertFeedback {

	public static void showAlertIfTime(Context ctx) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
		long dateMs = pref.getLong(ctx.getString(R.string.pref_next_feedback_request_date), -1);
		if( dateMs == -1 ){
			//если запись о дате не была найдена - запишем дату следующего запроса
			saveNextMonthDate(ctx, pref);
		} else {
			//проверяем, пора ли вывести фидбек сейчас
			Calendar feedbackDate = Calendar.getInstance();
			feedbackDate.setTimeInMillis(dateMs);
			// The date is rescheduled only after the dialog call returns, so a BadTokenException
			// leaves the past date in place and the next call tries again.
			if( feedbackDate.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis() ){
				//выведем диалог
				try {
					Dialogs.showDialogRequestFeedback(ctx, Integer.valueOf(R.string.dialog_title_any_suggestions),
													  ctx.getString(R.string.feedback_prefix) );
					saveNextMonthDate(ctx, pref);
				} catch( WindowManager.BadTokenException e_btoken ){
					Logs.w(ApplicationRenrarex.TAG_DBG, "Can't show Feedback Dialog - activity is finished(ing)");
				}
			}
		}
	}

	/** Сохранить, что следующий диалог запрашивать через 2 месяца */
	private static void saveNextMonthDate(Context ctx, SharedPreferences pref) {
		Calendar cal = Calendar.getInstance();
		// Calendar.add clamps to the month's length, e.g. 31 December plus two months gives the
		// last day of February.
		cal.add(Calendar.MONTH, 2);

		SharedPreferences.Editor editor = pref.edit();
		editor.putLong(ctx.getString(R.string.pref_next_feedback_request_date), cal.getTimeInMillis());
		editor.apply();
	}

}
