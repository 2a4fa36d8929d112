// Stand-in for Google Cloud Messaging's GcmPubSub (not served): a topic subscription is recorded
// in the app's SharedPreferences and logged.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {
    private final SharedPreferences prefs;

    private GcmPubSub(Context context) {
        prefs = context.getSharedPreferences("gcm_topics", Context.MODE_PRIVATE);
    }

    public static GcmPubSub getInstance(Context context) {
        return new GcmPubSub(context);
    }

    /**
     * Takes any topic and never fails; GCM's subscribe rejects names outside /topics/ and calls
     * its servers.
     */
    public void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        Set<String> topics = new HashSet<>(prefs.getStringSet("topics", new HashSet<String>()));
        topics.add(topic);
        prefs.edit().putStringSet("topics", topics).apply();
        Log.i("GcmPubSub", "subscribed " + registrationToken + " to " + topic);
    }
}
