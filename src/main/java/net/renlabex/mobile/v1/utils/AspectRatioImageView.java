/*
 * Measures an ImageView so it takes the full width offered and a height that keeps the drawable's
 * aspect ratio.
 */
package net.renlabex.mobile.v1.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    public AspectRatioImageView(Context context)
    {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
    }

    public AspectRatioImageView(Context context, AttributeSet attributeSet, int defStyle)
    {
        super(context, attributeSet, defStyle);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height is intrinsicHeight * width / intrinsicWidth in integer math; for example, a
        // 400x300 drawable at width 800 gives 600. With no drawable or a zero intrinsic width the
        // height is 0, and the height spec is ignored.
        int height = getDrawable() !=null && getDrawable().getIntrinsicWidth() > 0 ? getDrawable().getIntrinsicHeight() * width / getDrawable().getIntrinsicWidth() : 0;
        setMeasuredDimension(width, height);

    }
}
