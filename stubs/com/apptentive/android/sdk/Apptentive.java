// Stand-in for the Apptentive feedback SDK (the served version does not fit): every call logs what
// it gets through android.util.Log.
package com.apptentive.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public class Apptentive {
    static final String TAG = "Apptentive";

    public static void engage(Context context, String event) {
        Log.i(TAG, "engage: " + event);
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
