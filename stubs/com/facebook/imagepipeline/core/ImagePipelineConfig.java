// Stand-in for Fresco's ImagePipelineConfig (Fresco is replaced, see
// drawee/backends/pipeline/Fresco.java): Picasso does the loading, so the settings are not used.
package com.facebook.imagepipeline.core;

import android.content.Context;

public class ImagePipelineConfig {

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {
        public Builder setDownsampleEnabled(boolean downsampleEnabled) {
            return this;
        }

        public ImagePipelineConfig build() {
            return new ImagePipelineConfig();
        }
    }
}
