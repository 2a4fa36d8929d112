/*
 * Receives GCM messages and turns them into system notifications while the device is marked
 * registered. Messages with "gcm.notification.title" are shown directly and open MainActivity.
 * Others need a session and carry a "json" string whose "type" either shows a new backend
 * notification or cancels ones read elsewhere. New notifications are parsed into
 * NotificationPayload, acknowledged through SendNotificationACKIntentService, built by
 * ShowableNotification, and posted under an id that MarkAsReadIntentService recomputes to cancel
 * them.
 */
package net.renlabex.mobile.notifications.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.apptentive.android.sdk.Apptentive;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;

import net.renlabex.mobile.MainActivity;
import net.renlabex.mobile.R;
import net.renlabex.mobile.notifications.actions.ShowableNotification;
import net.renlabex.mobile.notifications.parse.NotificationDefaults;
import net.renlabex.mobile.notifications.parse.NotificationPayload;
import net.renlabex.mobile.preferences.UserPreferences;
import net.renlabex.mobile.v1.api.SessionManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RenlabexGcmListenerService extends GcmListenerService
{
    private static final String TAG = "RenlabexGcmListenerServ";

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {
        // Every message goes to Apptentive first, regardless of registration or session.
        Apptentive.setPendingPushNotification(this.getApplicationContext(), data);

        Log.d(TAG, "Message received!.");

        boolean registered = UserPreferences
                .getInstance(this.getApplicationContext())
                .isDeviceRegistered()
        ;
        SessionManager sessionManager = SessionManager.getInstance();

        // On an unregistered device, nothing else in the message is handled.
        if (registered) {
            String title = data.getString("gcm.notification.title");
            String json;
            if (title != null) {
                Intent intent = new Intent(this, MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // The pending intent can be sent only once, and FLAG_ACTIVITY_CLEAR_TOP brings an
                // existing MainActivity forward by clearing the activities above it.
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        this, 0, intent, PendingIntent.FLAG_ONE_SHOT
                );

                String body = data.getString("gcm.notification.body");

                NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.notification_small_icon)
                        .setColor(ContextCompat.getColor(this, R.color.blue_renlabex))
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setContentIntent(pendingIntent)
                        .setCategory("msg")
                ;

                // Defaults are applied before build(). Every titled message is posted with id 0,
                // so a newer one replaces the previous one in the tray.
                NotificationDefaults.applyDefaults(this, builder);
                ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(0, builder.build());
            } else if (sessionManager.hasOAuthVerifier()) {
                // Without a session, messages without a title are ignored; with a session, "json"
                // must hold the typed payload.
                json = data.getString("json");
                JSONObject bundle;
                try {
                    bundle = new JSONObject(json);
                    String type = bundle.getString("type");
                    // Unknown types, like unparsable JSON below, are logged to logcat and
                    // Crashlytics and otherwise ignored.
                    switch (type) {
                        case "notification-read":
                            this.handleNotificationRead(bundle);
                            break;
                        case "notification-new":
                            this.handleNewNotification(bundle);
                            break;
                        default:
                            Log.e(TAG, "Unknown GCM message of type: " + type);
                            Crashlytics.log("Unknown GCM message of type: " + type);
                            break;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Bad notification json: " + json);
                    Crashlytics.log("Bad notification json: " + json);
                }
            }
        }
    }

    /**
     * A failure while parsing or building loses the notification and is only logged.
     */
    private void handleNewNotification(JSONObject bundle)
    {
        try {
            this.showNotification(bundle);
        } catch (JSONException | IOException e) {
            Log.e(TAG, "Unable to process GCM message. Notification lost", e);
            Log.d(TAG, "Received JSON data: " + bundle.toString());
        }
    }

    private void handleNotificationRead(JSONObject bundle)
    {
        try {
            JSONArray notificationIds = bundle.getJSONArray("notificationIds");
            NotificationManager notificationManager = (NotificationManager) this.getSystemService(
                    NOTIFICATION_SERVICE);
            for (int i = 0; i < notificationIds.length(); i++) {
                // Each id is cancelled under its String hashCode, the same int scheme
                // notificationKey uses for object.action strings.
                notificationManager.cancel(notificationIds.getString(i).hashCode());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Unable to parse GCM message. Notification not marked as read", e);
            Log.d(TAG, "Received JSON data: " + bundle.toString());
        }
    }

    private void showNotification(JSONObject bundle)
            throws JSONException, IOException
    {
        JsonParser parser = new JsonParser();
        // Serializing the org.json object and reparsing it with Gson gives NotificationPayload the
        // Gson tree it reads from.
        JsonObject root = parser.parse(bundle.toString()).getAsJsonObject();
        NotificationPayload notificationPayload = new NotificationPayload(root);
        String mObject = notificationPayload.getObject();
        String mAction = notificationPayload.getAction();
        Intent intent = new Intent();
        // The acknowledgement service starts before the notification is built, so receipt is
        // reported even if building returns null or throws later.
        intent .setClass(this.getApplicationContext(), SendNotificationACKIntentService.class);
        this.startService(intent);

        NotificationCompat.Builder builder = ShowableNotification.createNotification(
                notificationPayload
        );

        NotificationManager notificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);

        // A null builder posts nothing.
        if (builder != null) {
            notificationManager.notify(
                    RenlabexGcmListenerService.notificationKey(mObject, mAction),
                    builder.build()
            );
        }
    }

    /**
     * Joins object and action with a dot and hashes the result; for example, object "42" and
     * action "like" give "42.like".hashCode(). Equal pairs always give the same id, so a later
     * notification for the same pair replaces the earlier one. Distinct pairs can still collide
     * because the hash is only 32 bits.
     */
    public static int notificationKey(String mObject, String mAction) {
        return (mObject + "." + mAction).hashCode();
    }
}
