/*
 * Wraps one private SharedPreferences file with small get, put, remove and clear helpers. Every
 * write goes through apply, so in-memory values change at once and the disk write happens in the
 * background.
 */
package net.renlabex.mobile.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesManager {

    private final SharedPreferences prefs;

    public PreferencesManager(Context context, String prefsName, boolean addPrefix) {
        // With addPrefix, the name user opens user_prefs; without it, user is used as given.
        this.prefs = context.getSharedPreferences(addPrefix ? prefsName + "_prefs" : prefsName, Context.MODE_PRIVATE);
    }

    public void clear() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    public boolean contains(String key) {
        return prefs.contains(key);
    }

    public void remove(String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(key);
        editor.apply();
    }


    public void putString(String key, String value) {
        // A null value removes the key instead of storing it, so getString then returns its null
        // default.
        if(value == null) {
            remove(key);
        }
        else {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

    public String getString(String key) {
        return prefs.getString(key, null);
    }

    public String getStringWithDefault(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    public boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }
}
