// Stand-in for the Apptentive SDK's class reached under the short name b_2 (the served version does
// not fit): engage, message center and person data calls log what they get.
package com.apptentive.android.sdk;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class b_2 {

    /** Engages an event. */
    public static void a(Context context, String event) {
        Apptentive.engage(context, event);
    }

    /** Shows the message center with custom data. */
    public static void a(Context context, Map<String, String> customData) {
        Log.i(Apptentive.TAG, "message center: " + customData);
    }

    /** Shows the message center. */
    public static void d(Context context) {
        Log.i(Apptentive.TAG, "message center");
    }

    /** Called when the main screen gains window focus. */
    public static void c(Context context) {
        Log.d(Apptentive.TAG, "window focus: " + context.getClass().getSimpleName());
    }

    /** Removes a custom person data entry. */
    public static void c(Context context, String key) {
        Log.i(Apptentive.TAG, "remove person data: " + key);
    }
}
