package net.renlabex.mobile.v1.media;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import net.renlabex.mobile.app.RenlabexLog;

/**
 * Registers and unregisters receivers with LocalBroadcastManager, so the broadcasts stay inside
 * this app's process.
 */
public class BroadcastHelper {
    private final static String TAG = BroadcastHelper.class.getSimpleName();

    /**
     * Registers the receiver for the given action when all arguments are non-null.
     *
     * @param context               must be non-null
     * @param receiver              must be non-null
     * @param action                must be non-null
     */
    public static void register(Activity context, BroadcastReceiver receiver, String action) {
        // When any argument is null, the call does nothing, with no error and no log.
        if (context != null && receiver != null && action != null) {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, new IntentFilter(action));
        }
    }

    /**
     * Unregisters the receiver when both arguments are non-null.
     *
     * @param context       must be non-null
     * @param receiver      must be non-null
     */
    public static void unregister(Activity context, BroadcastReceiver receiver) {
        if (context != null && receiver != null) {
            try {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
            } catch (IllegalArgumentException ex) {
                RenlabexLog.errorWithDetail(TAG, "unregister", ex.getMessage());
            }
        }
    }
}
