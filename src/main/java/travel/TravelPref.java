/*
 * Keeps one travel record as Gson JSON under a single settings key, so saving details for a new
 * order replaces the previous order's. A read returns null when the key is empty or the stored
 * record has another order id, and all three methods are synchronized on the class.
 */
package travel;

import Db.DbAdapterSetting;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * The travel data storage
 */
class TravelPref {
  private static final String PREF_TRAVEL = "PREF_TRAVEL";
  private static Gson gson = new Gson();

  static synchronized TravelDetails getDetailsFromDb(Context ctx, int id) {
    String strDetailsFromPref = DbAdapterSetting.getInstance(ctx)._getString(PREF_TRAVEL, "");

    TravelDetails details;
    if (TextUtils.isEmpty(strDetailsFromPref)) {
      details = null;
    } else {
      details = gson.fromJson(strDetailsFromPref, new TypeToken<TravelDetails>() {}.getType());
      if (details.orderId != id) {
        details = null;
      }
    }
    return details;
  }

  static synchronized void setDetails(Context ctx, TravelDetails details) {
    String json = gson.toJson(details);
    DbAdapterSetting db = DbAdapterSetting.getInstance(ctx);
    // A null record is saved as an empty string, which getDetailsFromDb then reads as no record.
    db._put(PREF_TRAVEL, details == null ? "" : json);
  }

  static synchronized void clearTravelData(Context ctx) {
    DbAdapterSetting.getInstance(ctx).remove(PREF_TRAVEL);
  }
}
