/*
 * Lazily created singleton that caches whether the device has an active network and whether the
 * mobile and Wi-Fi networks are up, reading them from ConnectivityManager through the App context.
 * The constructor takes a first reading and refresh takes a new one; both go through updateState,
 * which callers can also use to set the three flags directly.
 */
package net.renlabex.mobile.v1.network;

import android.content.Context;
import android.net.ConnectivityManager;

import net.renlabex.mobile.app.App;

public class ConnectivityState {

    private static ConnectivityState _instance;
    private boolean connected;
    private boolean mobileConnected;
    private boolean wifiConnected;

    private ConnectivityState (){
        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        // Starts from all false so the flags are defined even when no ConnectivityManager is
        // available.
        updateState(false, false, false);

        if (cm != null) {
            // Mobile and Wi-Fi flags are only true when the active network is connected or
            // connecting, so Wi-Fi connecting with no active network still leaves wifiConnected
            // false.
            final boolean connected = (cm.getActiveNetworkInfo() != null &&
                    cm.getActiveNetworkInfo().isConnectedOrConnecting());

            updateState(
                connected,
                connected && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null &&
                    cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting(),
                connected && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null &&
                    cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()
            );
        }

    }

    /**
     * Synchronized so concurrent first calls build only one instance.
     */
    public static synchronized ConnectivityState getInstance() {
        if (_instance == null) {
            _instance = new ConnectivityState();
        }
        return _instance;
    }

    public void updateState( boolean connected, boolean mobileConnected, boolean wifiConnected ){
        setConnected(connected);
        setWifiConnected(wifiConnected);
        setMobileConnected(mobileConnected);
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Re-reads the same state as the constructor and returns the new connected flag; with no
     * ConnectivityManager all three flags are cleared and false is returned.
     */
    public boolean refresh () {

        ConnectivityManager cm = (ConnectivityManager) App.getInstance().getSystemService(Context.CONNECTIVITY_SERVICE);

        if (cm != null) {
            final boolean connected = (cm.getActiveNetworkInfo() != null &&
                cm.getActiveNetworkInfo().isConnectedOrConnecting());

            updateState(
                connected,
                connected && cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null &&
                    cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting(),
                connected && cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null &&
                    cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()
            );

            return this.connected;

        } else {
            setConnected(false);
            setWifiConnected(false);
            setMobileConnected(false);
        }

        return this.connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public void setMobileConnected(boolean mobileConnected) {
        this.mobileConnected = mobileConnected;
    }

    public void setWifiConnected(boolean wifiConnected) {
        this.wifiConnected = wifiConnected;
    }
}
