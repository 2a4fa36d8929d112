// Stand-in for the Facebook SDK's FacebookSdk (a sign-in service): sign-in is local, so there is
// nothing to set up.
package com.facebook;

import android.content.Context;
import android.util.Log;

public class FacebookSdk {
    public static void sdkInitialize(Context context) {
        Log.i("FacebookSdk", "local sign-in for " + context.getPackageName());
    }
}
