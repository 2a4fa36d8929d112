package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import net.renlabex.mobile.R;
import net.renlabex.mobile.app.App;

public class DisplayUtils {

    /**
     * Read from the default display on first use and then kept for the life of the process. Later
     * display changes do not update it.
     */
    private static DisplayMetrics metrics = null;

    private static DisplayMetrics getMetrics() {
        if(metrics == null) {
            metrics = new DisplayMetrics();

            WindowManager wm = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);
        }
        return metrics;
    }

    public static int getDensityResId() {
        int densityResId;
        // Any density other than the three listed, whether higher or in between, uses the xhdpi
        // resource.
        switch (getMetrics().densityDpi) {
            case (DisplayMetrics.DENSITY_LOW):
                densityResId = R.integer.ldpi;
                break;
            case (DisplayMetrics.DENSITY_MEDIUM):
                densityResId = R.integer.mdpi;
                break;
            case (DisplayMetrics.DENSITY_HIGH):
                densityResId = R.integer.hdpi;
                break;
            default:
                densityResId = R.integer.xhdpi;
                break;
        }
        return densityResId;
    }

    public static float getDensity() {
        return getMetrics().density;
    }

    public static int getScreenWidth() {
        return getMetrics().widthPixels;
    }

    public static int getSafeScreenHeight() {
        // For example, a 1920 px tall screen at 90 percent gives 1728. Integer division truncates.
        return (getMetrics().heightPixels * App.getInstance().getResources().getInteger(R.integer.safe_screen_height_percentage)) / 100;
    }

    /**
     * indicates the proportional difference between a medium density window (mdpi) - i.e. 160dpi on Android - and the current screen
     * @return  the proportional difference between mdpi and the current screen
     */
    public static double getDensityScale() {
        double factor;

        // Unlisted densities such as 213 or 640 fall back to 1. ldpi is also 1, so this factor
        // never shrinks an image.
        switch (getMetrics().densityDpi) {

            case 120:               // DisplayMetrics.DENSITY_LOW
                factor = 1;
                break;

            case 160:
                factor = 1;
                break;

            case 240:               // DisplayMetrics.DENSITY_HIGH
                factor = 1.5;
                break;

            case 320:               // DisplayMetrics.DENSITY_XHIGH
                factor = 2;
                break;

            case 480:               // DisplayMetrics.DENSITY_XXHIGH
                factor = 3;
                break;

            default:
                factor = 1;
        }

        return factor;
    }

    public static Object stripAtSigns(String title) {
        // A null title becomes an empty string. The result is a String typed as Object.
        return title!= null ? title.replace("@","") : "";
    }

    /**
     *
     * @param px pixels to convert to DPs
     * @return the DPs equivalent to the input value in pixels
     */
    public static int pxToDp(int px) {
        float scale = DisplayUtils.getDensity();
        // For example, 300 px at density 2.0 gives 300 / 2 + 0.5 = 150.5, which truncates to
        // 150.
        return (int)((px / scale) + 0.5f);
    }

    /**
     *
     * @param dp DPs to convert to pixels
     * @return the pixels equivalent to the input value in DPs
     */
    public static int dpToPx(int dp) {
        float scale = DisplayUtils.getDensity();
        // Adding 0.5 rounds to the nearest pixel for non-negative input. For example, 11 dp at 1.5
        // gives 16.5 + 0.5 = 17.
        return (int) ((dp * scale) + 0.5f);
    }
}
