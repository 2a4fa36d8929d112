// Stand-in for Google's InstanceIDListenerService (not served): the service the host tells when the
// token must be refreshed. The stand-in token never changes, so nothing calls onTokenRefresh here.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
