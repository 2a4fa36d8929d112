// Stand-in for Fresco's DraweeController (Fresco is replaced, see
// drawee/backends/pipeline/Fresco.java): loads its image into the view it is set on.
package com.facebook.drawee.interfaces;

import android.widget.ImageView;

public interface DraweeController {
    void load(ImageView view);
}
