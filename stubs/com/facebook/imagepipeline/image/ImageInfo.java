// Stand-in for Fresco's ImageInfo (Fresco is replaced, see drawee/backends/pipeline/Fresco.java):
// the stand-in's listeners get no image details.
package com.facebook.imagepipeline.image;

public interface ImageInfo {
}
