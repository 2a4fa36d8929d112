/*
 * Callback that receives a BackEventEditText and a string value on back press.
 */
package net.renlabex.mobile.v1.utils;

public interface BackPressListener {
    void onBackPressed(BackEventEditText backHandledEditText, String value);
}
