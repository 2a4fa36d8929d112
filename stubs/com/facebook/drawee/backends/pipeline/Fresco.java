// Stand-in for Fresco (1.0.1 needs a hidden Android class that SDK 35 lacks; newer ones load native
// code at start): SimpleDraweeView and its controllers hand image loading on to Picasso, so
// initialize does no work.
package com.facebook.drawee.backends.pipeline;

import android.content.Context;

import com.facebook.imagepipeline.core.ImagePipelineConfig;

public class Fresco {

    public static void initialize(Context context, ImagePipelineConfig config) {
    }

    public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
        return new PipelineDraweeControllerBuilder();
    }
}
