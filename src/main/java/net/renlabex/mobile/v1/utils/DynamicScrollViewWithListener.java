package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.util.AttributeSet;

import net.renlabex.mobile.utils.MarkerInterface2;

/**
 * Custom scroll view class that holds a scroll view listener.
 */

public class DynamicScrollViewWithListener extends DynamicScrollView {
    /**
     * Null until setScrollViewListener is called.
     */
    private MarkerInterface2 scrollViewListener = null;
    public DynamicScrollViewWithListener(Context context) {super(context);}
    public DynamicScrollViewWithListener(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
    }
    public DynamicScrollViewWithListener(Context context, AttributeSet attrs){super(context, attrs);}
    public void setScrollViewListener(MarkerInterface2 scrollViewListener){
        this.scrollViewListener = scrollViewListener;
    }
    /**
     * The framework passes (new x, new y, old x, old y) in that order, whatever these parameters
     * are named.
     */
    @Override
    protected void onScrollChanged(int xOld, int xNow, int yOld, int yNow){
    }


}
