/*
 * A mutable holder for two Uri values with plain getters and setters, and with no checks on what
 * it stores, null included.
 */
package net.renlabex.mobile.uri;

import android.net.Uri;

public class UriPair {
    private Uri first;
    private Uri second;

    public UriPair(Uri first, Uri second) {
        this.first = first;
        this.second = second;
    }

    public Uri getSecond() {
        return second;
    }

    public void setSecond(Uri second) {
        this.second = second;
    }

    public Uri getFirst() {
        return first;
    }

    public void setFirst(Uri first) {
        this.first = first;
    }
}
