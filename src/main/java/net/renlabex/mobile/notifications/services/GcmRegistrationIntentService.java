/*
 * Obtains this app instance's GCM token and hands it to Apptentive. When a session exists and the
 * device is not already marked registered, it registers the token with the backend and the listed
 * topics. The result is sent as a local broadcast, "notification.gcm.ok" or
 * "notification.gcm.error". The registered flag in UserPreferences lets later runs skip the
 * backend call.
 */
package net.renlabex.mobile.notifications.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.apptentive.android.sdk.Apptentive;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import net.renlabex.mobile.R;
import net.renlabex.mobile.preferences.NotificationSettings;
import net.renlabex.mobile.preferences.UserPreferences;
import net.renlabex.mobile.v1.api.NotificationApi;
import net.renlabex.mobile.v1.api.SessionManager;

public class GcmRegistrationIntentService extends IntentService
{
    private static final String TAG = "RegIntentService";
    /**
     * Topic names subscribed after a backend registration; each becomes "/topics/<name>".
     */
    private static final String[] topics = {"global"};

    public GcmRegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Intent registrationComplete;

        try {
            // Ensure that simultaneous refresh operations are processed sequentially.
            synchronized (TAG) {
                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(this.getString(R.string.gcm_defaultSenderId),
                        GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);

                // The token goes to Apptentive on every run, before any session or registration
                // check.
                Apptentive.setPushNotificationIntegration(this.getApplicationContext(), 0, token);

                UserPreferences userPreferences = UserPreferences.getInstance(this);
                boolean hasSetting = userPreferences.hasDeviceRegisteredSetting();
                boolean registered = userPreferences.isDeviceRegistered();

                if (!SessionManager.getInstance().hasOAuthVerifier()) {
                    Log.e(TAG, "OAuth Verifier not defined");
                    registrationComplete = new Intent("notification.gcm.error");
                } else if (hasSetting && registered) {
                    registrationComplete = new Intent("notification.gcm.ok");
                } else {
                    boolean success = NotificationApi.subscribeAndroid(token);
                    // Subscription runs before success is checked. An IOException here jumps to
                    // the catch, which sends an error broadcast and leaves the registered flag
                    // unset even after a successful backend call.
                    this.subscribeToTopics(token);

                    if (success) {
                        userPreferences.setDeviceRegistered(true);
                        registrationComplete = new Intent("notification.gcm.ok");

                        // On a first-time registration only, sound and vibration start enabled,
                        // and NotificationDefaults applies them to notifications built afterwards.
                        boolean isFirstTime = intent.getBooleanExtra("first_time", false);
                        if (isFirstTime) {
                            NotificationSettings settings = NotificationSettings.getInstance(
                                    this.getApplicationContext());
                            settings.setSoundEnabled(true);
                            settings.setVibrationEnabled(true);
                        }
                    } else {
                        registrationComplete = new Intent("notification.gcm.error");
                    }
                }
            }
        } catch (Exception e) {
            // Any exception, including a failed token fetch, ends in an error broadcast.
            Log.e(TAG, "Failed to complete token refresh", e);
            registrationComplete = new Intent("notification.gcm.error");
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    private void subscribeToTopics(String token) throws IOException {
        for (String topic : GcmRegistrationIntentService.topics) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }
}
