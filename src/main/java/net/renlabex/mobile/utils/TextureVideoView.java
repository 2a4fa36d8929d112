/*
 * Plays a video onto a TextureView through a MediaPlayer. A path can arrive from setVideoPath and
 * a surface from onSurfaceTextureAvailable, in either order. Each of these calls openVideo, which
 * does nothing until both are present. It then replaces any earlier player and prepares
 * asynchronously. Tearing down the surface releases the player, and a new surface opens the same
 * path again.
 */
package net.renlabex.mobile.utils;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * Plays one video on a TextureView through a MediaPlayer. The player is opened once both the
 * path and the surface are there; start() asked for earlier takes effect when it is prepared.
 * setCustomWidth/setCustomHeight fix the measured size to keep the video's aspect ratio.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

    private static final String TAG = "TextureVideoView";

    /**
     * Both sizes must be positive for onMeasure to use them. Otherwise the view measures normally.
     */
    private int customWidth;
    private int customHeight;
    private Uri uri;
    private Surface surface;
    private MediaPlayer mediaPlayer;
    /**
     * Set only in the prepared callback and cleared by release. It guards every direct call on
     * mediaPlayer from the public methods.
     */
    private boolean prepared;
    /**
     * Stays true once start() has been called, so every later prepare, such as after the surface
     * comes back, also starts playback.
     */
    private boolean startRequested;
    private MediaPlayer.OnPreparedListener onPreparedListener;
    private MediaPlayer.OnCompletionListener onCompletionListener;

    public TextureVideoView(Context context) {
        this(context, null);
    }

    public TextureVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Registering the view as its own listener is what delivers the surface that openVideo
        // waits for.
        setSurfaceTextureListener(this);
    }

    public void setCustomWidth(int width) {
        customWidth = width;
        requestLayout();
    }

    public void setCustomHeight(int height) {
        customHeight = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: after setCustomWidth(640) with the height still 0, the view uses the normal
        // measurement. Once the height is also set, it measures 640 by that height exactly.
        if (customWidth > 0 && customHeight > 0)
            setMeasuredDimension(customWidth, customHeight);
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setVideoPath(String path) {
        uri = Uri.parse(path);
        // If no surface exists yet, this only records the URI, and onSurfaceTextureAvailable opens
        // it later.
        openVideo();
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        onPreparedListener = listener;
    }

    public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        onCompletionListener = listener;
    }

    public void start() {
        startRequested = true;
        // Before preparation only the flag is set, and the prepared callback then starts the
        // player.
        if (prepared)
            mediaPlayer.start();
    }

    public void seekTo(int msec) {
        // A seek made before preparation is dropped rather than queued.
        if (prepared)
            mediaPlayer.seekTo(msec);
    }

    private void openVideo() {
        if (uri == null || surface == null)
            return;
        // Frees the previous player first, so a new path or surface replaces playback instead of
        // running two players.
        release();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Set before the caller's listener runs, so start() or seekTo() called from that
                // listener reach the player.
                prepared = true;
                if (onPreparedListener != null)
                    onPreparedListener.onPrepared(mp);
                if (startRequested)
                    mp.start();
            }
        });
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (onCompletionListener != null)
                    onCompletionListener.onCompletion(mp);
            }
        });
        try {
            mediaPlayer.setDataSource(getContext(), uri);
            mediaPlayer.setSurface(surface);
            // Returns at once. The prepared callback above fires once the player is ready.
            mediaPlayer.prepareAsync();
        } catch (IOException | IllegalArgumentException | IllegalStateException e) {
            Log.w(TAG, "Unable to open content: " + uri, e);
            // On failure, the player is dropped and prepared is false, so start() and seekTo()
            // stay no-ops.
            release();
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        surface = new Surface(surfaceTexture);
        openVideo();
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        // The player is released before the surface it draws onto.
        release();
        surface.release();
        surface = null;
        // Returning true lets TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
    }
}
