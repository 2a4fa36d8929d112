package net.renlabex.mobile.utils;

/**
 * Listener that DynamicScrollViewWithListener holds. It declares no members.
 */
public interface ScrollViewListener {
}
