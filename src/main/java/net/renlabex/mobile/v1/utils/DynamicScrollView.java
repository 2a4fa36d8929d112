/*
 * HorizontalScrollView whose height follows its content when fill-viewport is enabled.
 */
package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

public class DynamicScrollView extends HorizontalScrollView {
    public DynamicScrollView(Context context) {
        super(context);
    }

    public DynamicScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // With fillViewport on, the measured height becomes the first child's measured height, and
        // the width from super.onMeasure is kept. With no child, or with fillViewport off, the
        // standard measurement stands.
        if (getChildCount() > 0) {
            if (this.isFillViewport()) {
                View child = getChildAt(0);
                int height = child.getMeasuredHeight();
                setMeasuredDimension(getMeasuredWidth(), height);
            }
        }
    }
}
