/*
 * Stores four on/off display choices in the "notification_settings" preference file through
 * PreferencesManager. Each getter supplies its own default for a key never written. Sound and
 * vibration start off and autoplay starts on. Data-only autoplay starts off. getInstance builds a
 * new wrapper on every call, so instances share only the stored values.
 */
package net.renlabex.mobile.preferences;

import android.content.Context;

import net.renlabex.mobile.utils.PreferencesManager;

/**
 * Settings screen choices: notification sound and vibration (switched on at the first push
 * registration), and GIF autoplay, on any connection or also on mobile data.
 */
public class NotificationSettings {

    /**
     * These key strings name values already saved on devices. Renaming one makes its getter fall
     * back to the default.
     */
    private static final String SOUND = "sound_enabled";
    private static final String VIBRATION = "vibration_enabled";
    private static final String GIFS_AUTOPLAY = "gifs_auto_reproduction";
    private static final String GIFS_AUTOPLAY_DATA = "gifs_auto_reproduction_data_only";

    private final PreferencesManager prefs;

    private NotificationSettings(Context context) {
        prefs = new PreferencesManager(context, "notification_settings", true);
    }

    public static NotificationSettings getInstance(Context context) {
        // Uses the application context so the wrapper does not hold on to a calling Activity.
        return new NotificationSettings(context.getApplicationContext());
    }

    public boolean isSoundEnabled() {
        return prefs.getBoolean(SOUND, false);
    }

    public void setSoundEnabled(boolean enabled) {
        prefs.putBoolean(SOUND, enabled);
    }

    public boolean isVibrationEnabled() {
        return prefs.getBoolean(VIBRATION, false);
    }

    public void setVibrationEnabled(boolean enabled) {
        prefs.putBoolean(VIBRATION, enabled);
    }

    public boolean isGiftsAutoReproduction() {
        // Defaults to true, so GIFs autoplay until the user turns this off.
        return prefs.getBoolean(GIFS_AUTOPLAY, true);
    }

    public void setGiftsAutoReproduction(boolean enabled) {
        prefs.putBoolean(GIFS_AUTOPLAY, enabled);
    }

    public boolean isGiftsAutoReproductionDataOnly() {
        // Defaults to false. It is kept separately from the autoplay flag above, and callers
        // combine the two.
        return prefs.getBoolean(GIFS_AUTOPLAY_DATA, false);
    }

    public void setGiftsAutoReproductionDataOnly(boolean enabled) {
        prefs.putBoolean(GIFS_AUTOPLAY_DATA, enabled);
    }
}
