/*
 * Removes this device's GCM token from the backend and clears the registered flag on success. It
 * then sends the result as a local broadcast, "notification.gcm.ok.unsubscribed" or
 * "notification.gcm.error.unsubscribed".
 */
package net.renlabex.mobile.notifications.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import net.renlabex.mobile.R;
import net.renlabex.mobile.preferences.UserPreferences;
import net.renlabex.mobile.v1.api.NotificationApi;
import net.renlabex.mobile.v1.api.SessionManager;

public class GcmUnregisterIntentService extends IntentService
{
    private static final String TAG = "UnRegIntentService";

    public GcmUnregisterIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent registrationComplete;

        try {
            // Ensure that simultaneous operations are processed sequentially.
            synchronized (TAG) {
                // The lock is this class's own TAG string. It orders unregister runs among
                // themselves but not against GcmRegistrationIntentService, which locks a different
                // string.
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(this.getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
                // A missing session is reported as a successful unsubscribe, without calling the
                // backend or changing the registered flag.
                if (!SessionManager.getInstance().hasOAuthVerifier()) {
                    Log.e(TAG, "OAuth Verifier not defined");
                    registrationComplete = new Intent("notification.gcm.ok.unsubscribed");
                } else {
                    boolean success = NotificationApi.unsubscribeNotification(token);
                    if (success) {
                        Context context = this.getApplicationContext();
                        // Clearing the flag makes the next registration run call the backend
                        // again, and makes the listener ignore incoming messages until then.
                        UserPreferences.getInstance(context).setDeviceRegistered(false);
                        registrationComplete = new Intent("notification.gcm.ok.unsubscribed");
                    }
                    else {
                        registrationComplete = new Intent("notification.gcm.error.unsubscribed");
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Failed to complete token refresh", e);
            registrationComplete = new Intent("notification.gcm.error.unsubscribed");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }
}
