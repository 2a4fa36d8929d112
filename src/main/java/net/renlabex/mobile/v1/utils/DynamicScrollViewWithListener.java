/*
 * Adds a settable ScrollViewListener field to DynamicScrollView and inherits its fill-viewport
 * height measuring.
 */
package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.util.AttributeSet;

import net.renlabex.mobile.utils.ScrollViewListener;

/**
 * Custom scroll view class that holds a scroll view listener.
 */

public class DynamicScrollViewWithListener extends DynamicScrollView {
    private ScrollViewListener scrollViewListener = null;
    public DynamicScrollViewWithListener(Context context) {super(context);}
    public DynamicScrollViewWithListener(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
    }
    public DynamicScrollViewWithListener(Context context, AttributeSet attrs){super(context, attrs);}
    public void setScrollViewListener(ScrollViewListener scrollViewListener){
        // Replaces any previously set listener; null is accepted.
        this.scrollViewListener = scrollViewListener;
    }
    @Override
    protected void onScrollChanged(int x, int y, int oldX, int oldY){
    }


}
