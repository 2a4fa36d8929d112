/*
 * Loads typefaces from the app's assets on first request and caches each one in a static field, so
 * later calls return the same Typeface object.
 */
package net.renlabex.mobile.v1.utils;

import android.graphics.Typeface;

import net.renlabex.mobile.app.App;

public class FontManager {

    public static String LIGHT_FONT_PATH = "fonts/SourceSansPro-Light.ttf";
    public static String BOLD_FONT_PATH = "fonts/SourceSansPro-Bold.ttf";
    public static String REGULAR_FONT_PATH = "fonts/SourceSansPro-Regular.ttf";

    private static Typeface lightTypeface = null;
    private static Typeface boldTypeface = null;
    private static Typeface regularTypeface = null;

    /**
     * Reads the font through the app-wide AssetManager from App.getInstance().
     */
    private static Typeface loadTypeface(String fontPath) {
        return Typeface.createFromAsset(App.getInstance().getAssets(), fontPath);
    }

    public static Typeface getBoldTypeface() {
        if (boldTypeface == null) {
            boldTypeface = loadTypeface(BOLD_FONT_PATH);
        }
        return boldTypeface;
    }

    public static Typeface getRegularTypeface() {
        if (regularTypeface == null) {
            regularTypeface = loadTypeface(REGULAR_FONT_PATH);
        }
        return regularTypeface;
    }
}
