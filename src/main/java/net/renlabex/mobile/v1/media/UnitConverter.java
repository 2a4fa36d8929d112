/*
 * Converts time units to milliseconds and sizes between bytes, kilobytes and megabytes. It also
 * reads the GPU's largest texture side through a short-lived EGL context.
 */
package net.renlabex.mobile.v1.media;

import android.opengl.GLES10;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class UnitConverter {


    public static int daysToMillis(int days) {
        // Chains down to seconds: one day is 24 × 60 × 60 × 1000 = 86,400,000 ms, computed in int.
        return hoursToMillis(24) * days;
    }

    public static int hoursToMillis(int hours) {
        return minutesToMillis(60) * hours;
    }

    public static int minutesToMillis(int minutes) {
        return secondsToMillis(60) * minutes;
    }

    public static int secondsToMillis(int seconds) {
        return 1000 * seconds;
    }

    public static long megabytesToBytes(int mbs) {
        // The product is computed in int and then widened. ImageLoader passes its cache size here;
        // e.g. 50 MB gives 52,428,800 bytes.
        return mbs * kilobytesToBytes(1024);
    }

    private static int kilobytesToBytes(int kbs) {
        return kbs * 1024;
    }

    public static float bytesToKilobytes(float bytes) {
        // Float division keeps fractions: 1536 bytes is 1.5 KB.
        return bytes/1024;
    }

    public static int[] queryMaxTextureSize() {
        // Query for the max texture size supported by this GPU.
        // For some reason you need a GL context to be able to query the GL
        // properties. So we'll first have to create an EGL context.

        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay dpy = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] vers = new int[2];
        egl.eglInitialize(dpy, vers);

        int[] configAttr = { EGL10.EGL_COLOR_BUFFER_TYPE,
                EGL10.EGL_RGB_BUFFER,
                EGL10.EGL_LEVEL, 0,
                EGL10.EGL_SURFACE_TYPE,
                EGL10.EGL_PBUFFER_BIT,
                EGL10.EGL_NONE };

        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];

        // Asks for at most one config that is an RGB buffer at level 0 and supports offscreen
        // pbuffer surfaces.
        egl.eglChooseConfig(dpy, configAttr, configs, 1, numConfig);

        if (numConfig[0] == 0) {
        }

        EGLConfig config = configs[0];

        int[] surfAttr = { EGL10.EGL_WIDTH, 64, EGL10.EGL_HEIGHT,
                64, EGL10.EGL_NONE };

        // A 64 × 64 offscreen surface is only needed to make the context current; nothing is drawn
        // to it.
        EGLSurface surf = egl.eglCreatePbufferSurface(dpy, config, surfAttr);

        final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

        // Requests a GLES 1.x context to match the GLES10 query below.
        int[] ctxAttr = { EGL_CONTEXT_CLIENT_VERSION, 1, EGL10.EGL_NONE };

        EGLContext ctx = egl.eglCreateContext(dpy, config, EGL10.EGL_NO_CONTEXT, ctxAttr);

        egl.eglMakeCurrent(dpy, surf, surf, ctx);

        int[] maxSize = new int[1];

        GLES10.glGetIntegerv(GLES10.GL_MAX_TEXTURE_SIZE, maxSize, 0);

        // Cleanup

        egl.eglMakeCurrent(dpy,
                EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
                EGL10.EGL_NO_CONTEXT);

        // Destroys only after the context has been unbound above. The returned array has one
        // element, holding the size.
        egl.eglDestroySurface(dpy, surf);
        egl.eglDestroyContext(dpy, ctx);
        egl.eglTerminate(dpy);

        return maxSize;
    }
}
