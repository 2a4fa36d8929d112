/*
 * Callback a TextView implements to receive long presses on ImageSpan content.
 */
package net.renlabex.mobile.v1.utils;

import android.text.style.ImageSpan;

public interface ImageLongClickListener {
    public void onImageLongClickListener(ImageSpan imageSpan);
}
