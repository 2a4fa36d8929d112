/*
 * ExpandableListView whose scrollbar thumb is a fixed fraction of the scroll range.
 */
package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class KeyboardExpandableListView extends ExpandableListView {

    public KeyboardExpandableListView(Context context) {
        super(context);
    }

    public KeyboardExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public KeyboardExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    public int computeVerticalScrollExtent() {
        // The extent is one fifteenth of the scroll range; for example, a range of 3000 gives 200.
        // The thumb size therefore does not depend on how many rows are visible.
        return computeVerticalScrollRange() / 15;
    }
}
