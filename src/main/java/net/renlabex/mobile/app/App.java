/*
 * Holds the process-wide Application singleton and sets up logging, analytics, the Facebook SDK
 * and Fresco at startup. Its static helpers all reach the app through instance, so they work only
 * after onCreate has stored it. getOpenGlMaxSize caches a one-time texture-size query in the login
 * preferences, and getRecentPeriodLabel turns the time since the stored lastCalled value into a
 * period label.
 */
package net.renlabex.mobile.app;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;

import java.util.concurrent.TimeUnit;

import net.renlabex.mobile.R;
import net.renlabex.mobile.v1.media.UnitConverter;
import net.renlabex.mobile.v1.utils.Analytics;
import net.renlabex.mobile.v1.sends.SendTracker;

public class App extends Application {

    private static App instance;

    /**
     * isPreKitKat is also true on API 19, so it overlaps isKitKat, and isPostKitKat is its exact
     * complement.
     */
    public static boolean isPreKitKat = Build.VERSION.SDK_INT <= 19;
    public static boolean isPostKitKat = Build.VERSION.SDK_INT > 19;
    public static boolean isKitKat = Build.VERSION.SDK_INT == 19;
    public static boolean isIceCreamSandwichOrLater = Build.VERSION.SDK_INT >= 14;
    public static boolean isPreHoneycomb = Build.VERSION.SDK_INT < 11;
    public static String lastPeriod;
    public static boolean animationsEnabled = true;

    private SendTracker appSession;
    @Override
    public void onCreate() {
        super.onCreate();
        android.util.Log.v("APP", "On Create called");

        // Stored first so that getInstance and the static helpers work during the steps below and
        // for every later caller.
        instance = this;
        appSession = new SendTracker();

        RenlabexLog.setEnabled(true);
        Analytics.enableAutoReports(this);
        FacebookSdk.sdkInitialize(getApplicationContext());

        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setDownsampleEnabled(true)
                .build());

    }

    public SendTracker getAppSession() {
        return appSession;
    }

    public static void tintOverscrollEffect() {
        // Only on API 19 and below, this looks up the platform overscroll glow and edge drawables
        // by name and multiplies them with a transparent colour.
        if (isPreKitKat) {
            int glowDrawableId = instance.getResources().getIdentifier("overscroll_glow", "drawable", "android");
            Drawable overscrollGlow = instance.getResources().getDrawable(glowDrawableId);
            overscrollGlow.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
            int edgeDrawableId = instance.getResources().getIdentifier("overscroll_edge", "drawable", "android");
            Drawable overscrollEdge = instance.getResources().getDrawable(edgeDrawableId);
            overscrollEdge.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.MULTIPLY);
        }
    }

    public static App getInstance() {
        return instance;
    }

    public static SharedPreferences getLoginPreferences() {
        // Resolves the file name from a string resource on each call, and needs onCreate to have
        // run.
        return getInstance().getSharedPreferences(getInstance().getString(R.string.login_preferences), Context.MODE_PRIVATE);
    }

    public static int getOpenGlMaxSize() {
        // -1 means nothing is cached yet, so the query runs once and its result is saved with
        // commit.
        int maxSize = getLoginPreferences().getInt("OPENGL_MAX_SIZE", -1);
        if(maxSize==-1) {
            maxSize = UnitConverter.queryMaxTextureSize()[0];
            getLoginPreferences().edit().putInt("OPENGL_MAX_SIZE", maxSize).commit();
        }
        // A query result of 0 is replaced by 4096, and that fallback is stored so the query is not
        // repeated.
        if(maxSize==0) {
            maxSize = 4096;
            getLoginPreferences().edit().putInt("OPENGL_MAX_SIZE",4096).commit();
        }
        return maxSize;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed right after super.attachBaseContext so the secondary dex files are loaded
        // before onCreate.
        MultiDex.install(this);
    }

    public String getRecentPeriodLabel(){
        Long before = getLoginPreferences().getLong("lastCalled", 0);
        Long now = System.currentTimeMillis();
        Long millisGap = now - before ;
        Long minsGap =  TimeUnit.MILLISECONDS.toMinutes(millisGap);
        Log.d("APP", "Time window "+Long.toString(minsGap)+"mins" );
        // Example: a lastCalled 40 minutes ago gives minsGap 40, which fails <15 and passes <60,
        // so period_1h is returned. A missing lastCalled defaults to 0, which makes the gap huge
        // and returns period_12h.
        if(minsGap<15){
            return getInstance().getString(R.string.period_15m);
        } else if(minsGap<60){
            return getInstance().getString(R.string.period_1h);
        } else if(minsGap<3*60){
            return getInstance().getString(R.string.period_3h);
        } else if(minsGap<6*60){
            return getInstance().getString(R.string.period_6h);
        } else {
            return getInstance().getString(R.string.period_12h);
        }
    }
}
