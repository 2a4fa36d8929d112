package net.renlabex.mobile.utils;

import android.text.Html;

/**
 * Turns the markup a pushed notification text may carry (tags, entities) into the plain text a
 * tray notification shows.
 */
public class StringFormatter {

    /**
     * Returns null for a null text, so callers can fall back to the raw text.
     */
    public String format(String text) {
        if (text == null) {
            return null;
        }
        return Html.fromHtml(text).toString().trim();
    }
}
