/*
 * ListView whose scrollbar thumb is a fixed fraction of the scroll range.
 */
package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

public class KeyboardListView extends ListView {

    public KeyboardListView(Context context) {
        super(context);
    }

    public KeyboardListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        post(new Runnable()
        {
            @Override
            public void run()
            {
            }
        });
    }
    @Override
    public int computeVerticalScrollExtent() {
        // One fifteenth of the range, e.g. 3000 gives 200, regardless of how many rows are on
        // screen.
        return computeVerticalScrollRange() / 15;
    }
}
