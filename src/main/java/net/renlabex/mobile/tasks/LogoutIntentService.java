/*
 * Logs the user out on the service's worker thread. It gets this device's push token and, for a
 * logged-in user on a registered device, unsubscribes that token from notifications. It then wipes
 * the local session, the custom person data and the cached feed tables. The outcome is announced
 * through local broadcasts: loggedout after a wipe, and loggedout.error when unsubscribing fails
 * or anything throws.
 */
package net.renlabex.mobile.tasks;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.iid.InstanceID;

import net.renlabex.mobile.R;
import net.renlabex.mobile.preferences.SessionStore;
import net.renlabex.mobile.preferences.UserPreferences;
import net.renlabex.mobile.app.App;
import net.renlabex.mobile.v1.api.NotificationApi;
import net.renlabex.mobile.v1.api.SessionManager;
import net.renlabex.mobile.v1.db.DB;

public class LogoutIntentService extends IntentService {

    public LogoutIntentService() {
        super("LogoutIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The block below locks on a string literal; Java interns literals, so every invocation
        // locks the same object and overlapping logouts run one at a time.
        try {
            // Obtain the GCM token of this device
            synchronized ("LogoutIntentService") {
                InstanceID instanceID = InstanceID.getInstance(this);
                // Fetched before the login check, so a failure to get a token ends in the error
                // broadcast even for a user who is not logged in.
                String token = instanceID.getToken(getString(R.string.gcm_defaultSenderId), "GCM", null);

                SessionManager sm = SessionManager.getInstance();
                UserPreferences userPrefs = UserPreferences.getInstance(getApplicationContext());
                boolean isDeviceRegistered = userPrefs.isDeviceRegistered();

                if (sm.isLoggedIn() && isDeviceRegistered) {
                    boolean force = intent.getBooleanExtra("FORCE", false);
                    boolean success = NotificationApi.unsubscribeNotification(token);
                    // The FORCE extra lets local data be wiped even when the server unsubscribe
                    // fails; without it, a failed unsubscribe keeps the session and only
                    // broadcasts the error.
                    if (success || force) {
                        clearLocalData();
                        userPrefs.clearDeviceRegistered();
                    } else {
                        broadcastLoginError();
                    }
                } else {
                    // Not logged in or not registered: there is nothing to unsubscribe, so only
                    // local data is cleared and the registration flag is left as it is.
                    clearLocalData();
                }
            }
        } catch (Exception e) {
            broadcastLoginError();
        }

    }

    /**
     * Clears the stored session, two custom person fields, the three cached tables and the
     * in-memory session, then announces the logout; the broadcast comes last so receivers see
     * already-cleared data.
     */
    private void clearLocalData() {
        SessionStore.getInstance(getApplicationContext()).clear();

        com.apptentive.android.sdk.Apptentive.removeCustomPersonData(App.getInstance(), "name");
        com.apptentive.android.sdk.Apptentive.removeCustomPersonData(App.getInstance(), "userName");

        DB.imageInfoDao().getTrendingShoutDao().deleteAll();
        DB.imageInfoDao().getNotificationDao().deleteAll();
        DB.imageInfoDao().getNewsFeedShoutDao().deleteAll();
        SessionManager.getInstance().clearSession();

        broadcastLoggedOut();
    }

    private void broadcastLoggedOut() {
        Intent intent = new Intent("net.renlabex.broadcast.loggedout");
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    private void broadcastLoginError() {
        Intent intent = new Intent("net.renlabex.broadcast.loggedout.error");
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

}
