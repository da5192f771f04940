/*
 * Receives GCM push payloads and copies the title, message and type strings from the data bundle
 * into a PushMessage. It then hands the message to PushesHandler, which decides what to do.
 * Missing keys leave the matching fields null, and the data field is never filled here.
 */
package valrorio;

import Tools.Logs;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;
import com.renrarex.renrarexTaxi.ApplicationRenrarex;

public class AppGcmListener extends GcmListenerService {
    private static final String DATA_KEY_TITLE = "title";
    private static final String DATA_KEY_MSG = "message";
    private static final String DATA_KEY_TYPE = "type";

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        Logs.d(ApplicationRenrarex.TAG_DBG, "PUSH NOTIFICATION RECEIVED");
        PushMessage pushMessage = new PushMessage();
        pushMessage.title = bundle.getString(DATA_KEY_TITLE);
        pushMessage.message = bundle.getString(DATA_KEY_MSG);
        pushMessage.type = bundle.getString(DATA_KEY_TYPE);
        PushesHandler.handle(this, pushMessage);
    }
}
