// Stand-in for Fresco's SimpleDraweeView (Fresco is replaced, see
// drawee/backends/pipeline/Fresco.java): an ImageView whose controller loads the image with Picasso.
package com.facebook.drawee.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.facebook.drawee.interfaces.DraweeController;

public class SimpleDraweeView extends ImageView {
    public SimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setController(DraweeController controller) {
        controller.load(this);
    }
}
