/*
 * Sends activity start and stop reports, and turns on automatic activity reports, through the
 * Google Analytics library, but only when the analytics_enabled boolean resource is true. Each of
 * these calls first makes sure one shared static Tracker exists, built from the global_tracker
 * XML. onResume and onPause do nothing.
 */
package net.renlabex.mobile.v1.utils;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;

public class Analytics {
    private static Tracker tracker = null;

    /**
     * Builds the tracker only on the first call; later calls keep that instance whatever context
     * they pass.
     */
    private static void ensureTracker(Context ctx) {
        if(tracker == null) {
            tracker = GoogleAnalytics.getInstance(ctx).newTracker(R.xml.global_tracker);
        }
    }

    public static void reportStart(Activity activity) {
        // The flag is read from resources on every call, so when it is false nothing touches the
        // analytics library and no tracker is created.
        if(App.getInstance().getResources().getBoolean(R.bool.analytics_enabled)) {
            Analytics.ensureTracker(activity);
            GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
        }
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static void reportStop(Activity activity) {
        if(App.getInstance().getResources().getBoolean(R.bool.analytics_enabled)) {
            Analytics.ensureTracker(activity);
            GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
        }
    }

    public static void enableAutoReports(App app) {
        if(App.getInstance().getResources().getBoolean(R.bool.analytics_enabled)) {
            Analytics.ensureTracker(app);
            GoogleAnalytics.getInstance(app).enableAutoActivityReports(app);
        }
    }
}
