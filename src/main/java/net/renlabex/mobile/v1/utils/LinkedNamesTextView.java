/*
 * Extends link detection to @mentions and #hashtags on top of the URL links found by the parent
 * class. Mentions and hashtags are drawn without underline; only URLs are underlined.
 */
package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.text.Spannable;
import android.util.AttributeSet;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class LinkedNamesTextView extends LinkedUrlsTextView {
    /**
     * A mention is '@' followed by one or more ASCII letters, digits, underscores or hyphens.
     */
    Pattern mentionPattern = Pattern.compile("(@[a-zA-Z0-9_-]+)");
    /**
     * A hashtag allows ASCII letters, the escaped accented characters, digits, underscores and
     * hyphens after '#'.
     */
    Pattern hashtagPattern = Pattern.compile("(#[a-zA-Z\u00e1\u00e9\u00ed\u00f3\u00fa\u00c1\u00c9\u00cd\u00d3\u00da\u00d1\u00f10-9_-]+)");

    public LinkedNamesTextView(Context context) {
        super(context);
    }

    public LinkedNamesTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinkedNamesTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }


    @Override
    protected void collectLinks(ArrayList<Link> links, Spannable text) {
        // URL links are collected first. Matches from the three patterns are not merged, so an '@'
        // or '#' run inside a URL can get its own span as well.
        super.collectLinks(links,text);
        addMatches(links, text, mentionPattern, false);
        addMatches(links, text, hashtagPattern, false);
    }

}
