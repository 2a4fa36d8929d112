// Stand-in for Fabric's start call (Fabric.with, reached under the short name b.a.a.a.c.a; not
// served): logs which kits the app starts through android.util.Log.
package b.a.a.a;

import android.content.Context;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class c {
    public static void a(Context context, Crashlytics... kits) {
        Log.i("Fabric", "started " + kits.length + " kit(s) for " + context.getPackageName());
    }
}
