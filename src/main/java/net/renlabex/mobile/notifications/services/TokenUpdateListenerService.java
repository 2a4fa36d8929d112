package net.renlabex.mobile.notifications.services;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Listens for token updates and registers the device to allow GCM messages to be
 * received.
 */
public class TokenUpdateListenerService extends InstanceIDListenerService
{
    /**
     * A refreshed token goes through the registration service, which skips the backend when the
     * device is already marked registered.
     */
    @Override
    public void onTokenRefresh() {
        Intent intent = new Intent(this, GcmRegistrationIntentService.class);
        this.startService(intent);
    }
}
