/*
 * Obtains a GCM registration token on the IntentService worker thread and passes it to ApiRenrarex
 * to be sent. startThisIntent is the entry point used when the token refreshes, and each start
 * runs onHandleIntent once.
 */
package valrorio;

import Tools.ApiRenrarex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegisterInstanceIdHandler extends IntentService {
    /**
     * Sender id passed to getToken; the issued token is bound to this sender.
     */
    private static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";

    public RegisterInstanceIdHandler() {
        super("RegisterInstanceIdHandler");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        InstanceID instanceID = InstanceID.getInstance(this);
        String token = null;
        try {
            // getToken does network I/O and can block, so it runs here off the main thread; on
            // IOException nothing is sent and nothing retries.
            token = instanceID.getToken(PROJECT_ID,
                    // Action to retrieve a generated registration token.
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE,
                    // Leave extras as null.
                    null);
            send(token);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void send(String token){
        // A new ApiRenrarex is created and initialised with this service as its context on every
        // send.
        new ApiRenrarex().init(this).sendGcmInstanceId(token);
    }

    public static void startThisIntent(Context ctx){
        Intent intent = new Intent(ctx, RegisterInstanceIdHandler.class);
        ctx.startService(intent);
    }
}
