/*
 * Reacts to connectivity broadcasts by reading the active, mobile and Wi-Fi network states from
 * ConnectivityManager, keeping them in three fields and pushing them to the ConnectivityState
 * singleton. When the device is offline it cancels all alarms through ServiceScheduler. When it is
 * online it sends local reload broadcasts for shout lists, shout details and comments, then calls
 * resetCancelled on the scheduler.
 */
package net.renlabex.mobile.v1.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;

import net.renlabex.mobile.v1.network.ConnectivityState;
import net.renlabex.mobile.v1.network.ServiceScheduler;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * Each onReceive overwrites these before reading them, except when ConnectivityManager is
     * unavailable, where only connected is set.
     */
    private boolean connected;
    private boolean mobileConnected;
    private boolean wifiConnected;

    /**
     * Sends three local broadcasts with no extras, one per reload action, so listeners for any one
     * of them refresh when a connection is present.
     */
    protected void sendReloadBroadcasts(Context context) {
        Intent i = new Intent("SHOUTS_RELOAD");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        i = new Intent("SHOUT_DETAIL_RELOAD");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
        i = new Intent("SHOUT_COMMENT_RELOAD");
        LocalBroadcastManager.getInstance(context).sendBroadcast(i);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            if (networkInfo != null) {
                // The overall flag comes from the active network; the per-type lookups run only
                // when an active network exists, and otherwise all three flags are false.
                connected = networkInfo.isConnectedOrConnecting();

                networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
                if (networkInfo != null) {
                    mobileConnected = networkInfo.isConnectedOrConnecting();
                } else {
                    mobileConnected = false;
                }

                networkInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (networkInfo != null) {
                    wifiConnected = networkInfo.isConnectedOrConnecting();
                } else {
                    wifiConnected = false;
                }
            } else {
                connected = false;
                mobileConnected = false;
                wifiConnected = false;
            }

            ConnectivityState.getInstance().updateState(connected, wifiConnected, mobileConnected);
        } else {
            connected = false;
        }

        // A missing ConnectivityManager also counts as offline here. When online, reload
        // broadcasts go out before resetCancelled is called.
        if (!connected) {
            ServiceScheduler.getInstance().cancelAllAlarms();
        } else {
            sendReloadBroadcasts(context);
            ServiceScheduler.getInstance().resetCancelled();
        }
    }

}
