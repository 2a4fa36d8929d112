package net.renlabex.mobile.v1.utils;

import android.support.v7.widget.RecyclerView;

/**
 * The interface for tracking scrolling events
 */
public interface ScrollListener {
    /**
     * Receives the RecyclerView and its horizontal and vertical scroll deltas.
     */
    void onScrolled(RecyclerView recyclerView, int dx, int dy);
}
