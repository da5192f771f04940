/*
 * When the registration token is refreshed, starts RegisterInstanceIdHandler to fetch and send a
 * new token.
 */
package valrorio;

import com.google.android.gms.iid.InstanceIDListenerService;

public class InstanceIdListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        RegisterInstanceIdHandler.startThisIntent(this);
    }
}
