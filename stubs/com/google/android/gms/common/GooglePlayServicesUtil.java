// Stand-in for Google Play services base's GooglePlayServicesUtil (play-services-base 8.4.0 is served,
// but its check needs the Google-signed Play services package on the device, which no host here has;
// this app's Play services are the stand-ins in stubs/com/google/android/gms, so they are available).
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    public static boolean isUserRecoverableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        return new AlertDialog.Builder(activity)
                .setMessage("Google Play services no está disponible (" + errorCode + ")")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
