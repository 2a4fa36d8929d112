package net.renlabex.mobile.preferences;

import android.content.Context;

import net.renlabex.mobile.utils.PreferencesManager;

/**
 * Per-device choices that outlive a session: whether this device is registered for push, and
 * whether the onboarding suggestions are still shown.
 */
public class UserPreferences {

    private static final String DEVICE_REGISTERED = "device_registered";
    private static final String SHOW_ONBOARDING_SUGGESTIONS = "show_onboarding_suggestions";

    private final PreferencesManager prefs;

    private UserPreferences(Context context) {
        prefs = new PreferencesManager(context, "user", true);
    }

    public static UserPreferences getInstance(Context context) {
        return new UserPreferences(context.getApplicationContext());
    }

    public boolean isDeviceRegistered() {
        return prefs.getBoolean(DEVICE_REGISTERED, false);
    }

    public void setDeviceRegistered(boolean registered) {
        prefs.putBoolean(DEVICE_REGISTERED, registered);
    }

    /**
     * True once registration has been recorded either way, until clearDeviceRegistered.
     */
    public boolean hasDeviceRegisteredSetting() {
        return prefs.contains(DEVICE_REGISTERED);
    }

    public void clearDeviceRegistered() {
        prefs.remove(DEVICE_REGISTERED);
    }

    public boolean isShowOnboardingSuggestions() {
        return prefs.getBoolean(SHOW_ONBOARDING_SUGGESTIONS, true);
    }

    public void setShowOnboardingSuggestions(boolean show) {
        prefs.putBoolean(SHOW_ONBOARDING_SUGGESTIONS, show);
    }
}
