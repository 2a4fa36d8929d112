// Stand-in for Fresco's AbstractDraweeController (Fresco is replaced, see
// drawee/backends/pipeline/Fresco.java): Picasso loads the image and the listener hears the
// outcome. Picasso draws only the first frame of an animated image, so that still frame is handed
// on as the animation.
package com.facebook.drawee.controller;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.widget.ImageView;

import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;

public class AbstractDraweeController implements DraweeController, Animatable {
    private final Uri uri;
    private final ControllerListener<? super ImageInfo> listener;
    private boolean running;

    public AbstractDraweeController(Uri uri, ControllerListener<? super ImageInfo> listener) {
        this.uri = uri;
        this.listener = listener;
    }

    @Override
    public void load(ImageView view) {
        final String id = String.valueOf(uri);
        Picasso.with(view.getContext()).load(uri).into(view, new Callback() {
            @Override
            public void onSuccess() {
                if (listener != null) {
                    listener.onFinalImageSet(id, null, AbstractDraweeController.this);
                }
            }

            @Override
            public void onError() {
                if (listener != null) {
                    listener.onFailure(id, new IOException("Cannot load " + id));
                }
            }
        });
    }

    @Override
    public void start() {
        running = true;
    }

    @Override
    public void stop() {
        running = false;
    }

    @Override
    public boolean isRunning() {
        return running;
    }
}
