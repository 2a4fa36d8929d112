package net.renlabex.mobile.utils;

/**
 * The request code lets one listener tell several permission requests apart.
 */
public interface PermissionCallback {

    /*
     * Invoked when the user finished setting the permissions
     */
    void onPermissionGranted(int requestCode);
}
