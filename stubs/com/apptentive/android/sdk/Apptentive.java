// Stand-in for the Apptentive feedback SDK (the served version does not fit): every call logs what
// it gets through android.util.Log.
package com.apptentive.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Map;

public class Apptentive {
    static final String TAG = "Apptentive";

    public static void engage(Context context, String event) {
        // Only logs the event, unlike Apptentive's engage, which may launch the interaction set up
        // for that event.
        Log.i(TAG, "engage: " + event);
    }

    public static void showMessageCenter(Context context, Map<String, String> customData) {
        Log.i(TAG, "message center: " + customData);
    }

    public static void showMessageCenter(Context context) {
        Log.i(TAG, "message center");
    }

    /** Called when the main screen gains window focus. */
    public static void handleOpenedPushNotification(Context context) {
        Log.d(TAG, "window focus: " + context.getClass().getSimpleName());
    }

    public static void removeCustomPersonData(Context context, String key) {
        Log.i(TAG, "remove person data: " + key);
    }

    public static void onStart(Activity activity) {
        Log.d(TAG, "onStart: " + activity.getClass().getSimpleName());
    }

    public static void onStop(Activity activity) {
        Log.d(TAG, "onStop: " + activity.getClass().getSimpleName());
    }

    public static void setPendingPushNotification(Context context, Bundle data) {
        Log.i(TAG, "push notification: " + data);
    }

    public static void setPushNotificationIntegration(Context context, int pushProvider, String token) {
        Log.i(TAG, "push integration " + pushProvider + ": " + token);
    }
}
