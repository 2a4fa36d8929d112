/*
 * Fetches this app instance's GCM token and reports it to the backend's receive endpoint. It logs
 * when the backend refuses or an IOException occurs, and broadcasts nothing back.
 */
package net.renlabex.mobile.notifications.services;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.api.NotificationApi;

public class SendNotificationACKIntentService extends IntentService
{
    private static final String TAG = "SendNotificationACKS";

    public SendNotificationACKIntentService()
    {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            InstanceID instanceID = InstanceID.getInstance(this);
            // The intent carries no data; the token is the only value sent, and it is fetched
            // again on every run.
            String token = instanceID.getToken(this.getString(R.string.gcm_defaultSenderId),
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            boolean receive = NotificationApi.receiveNotification(token);
            if (!receive) {
                Log.e(TAG, "Hubo un error al ejecutar el receive");
            }
        } catch (IOException ioex) {
            Log.e(TAG, "Hubo un error al ejecutar el receive: " + ioex.toString());
        }
    }
}
