// Stand-in for the device's EGL (the GPU driver behind javax.microedition.khronos.egl.EGLContext.getEGL()),
// which Robolectric can neither run (it is native) nor shadow (it never instruments javax.*): on the class
// path before android-all, it answers as a device with one RGB pbuffer config would. A current context
// lets ShadowGLES10 answer GL queries.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * Answers the EGL10 calls as a driver with a single display and a single config would. Current
 * display, surface and context are tracked so callers can read them back. Failures set a code that
 * eglGetError reports once.
 */
public class EGLImpl implements EGL10 {
    private static final EGLDisplay DISPLAY = new EGLDisplay() {
    };
    private static final EGLConfig CONFIG = new EGLConfig() {
    };

    /**
     * Set by eglInitialize and cleared by eglTerminate. Choosing configs and creating surfaces or
     * contexts fail until it is set.
     */
    private boolean initialized;
    private EGLDisplay currentDisplay = EGL_NO_DISPLAY;
    private EGLSurface currentSurface = EGL_NO_SURFACE;
    private EGLContext currentContext = EGL_NO_CONTEXT;
    /**
     * Holds the last failure code until eglGetError reads it and resets it to EGL_SUCCESS;
     * successful calls leave it as it is.
     */
    private int error = EGL_SUCCESS;
    /**
     * Counter behind context handles: the first context gets 1, the next 2. Because EGLContextImpl
     * compares handles, contexts created separately are never equal.
     */
    private long contexts;

    /**
     * Records the code and returns false, so boolean calls can end with return fail(code).
     */
    private boolean fail(int code) {
        error = code;
        return false;
    }

    @Override
    public EGLDisplay eglGetDisplay(Object nativeDisplay) {
        // Only the EGL_DEFAULT_DISPLAY object itself yields the display; any other value gets
        // EGL_NO_DISPLAY.
        return nativeDisplay == EGL_DEFAULT_DISPLAY ? DISPLAY : EGL_NO_DISPLAY;
    }

    @Override
    public boolean eglInitialize(EGLDisplay display, int[] version) {
        if (display != DISPLAY) return fail(EGL_BAD_DISPLAY);
        initialized = true;
        if (version != null) {
            // Reports EGL 1.4 as major and minor version in the caller's array.
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    @Override
    public boolean eglTerminate(EGLDisplay display) {
        if (display != DISPLAY) return fail(EGL_BAD_DISPLAY);
        initialized = false;
        return true;
    }

    @Override
    public boolean eglChooseConfig(EGLDisplay display, int[] attributes, EGLConfig[] configs, int size, int[] count) {
        // A wrong display and an uninitialised one both report EGL_NOT_INITIALIZED.
        if (display != DISPLAY || !initialized) return fail(EGL_NOT_INITIALIZED);
        // The attribute list is ignored and the one config always matches. With a null array or
        // zero size, only the count is written, so callers can ask how many configs exist; count
        // must not be null.
        if (configs != null && size > 0) configs[0] = CONFIG;
        count[0] = 1;
        return true;
    }

    @Override
    public boolean eglGetConfigs(EGLDisplay display, EGLConfig[] configs, int size, int[] count) {
        // Same answer as choosing with no attributes.
        return eglChooseConfig(display, null, configs, size, count);
    }

    @Override
    public EGLSurface eglCreatePbufferSurface(EGLDisplay display, EGLConfig config, int[] attributes) {
        if (!initialized || config != CONFIG) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_SURFACE;
        }
        return new EGLSurface() {
        };
    }

    @Override
    public EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share, int[] attributes) {
        if (!initialized || config != CONFIG) {
            fail(EGL_BAD_CONFIG);
            return EGL_NO_CONTEXT;
        }
        return new EGLContextImpl(++contexts);
    }

    @Override
    public boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (display != DISPLAY || !initialized) return fail(EGL_BAD_DISPLAY);
        // Releasing with EGL_NO_CONTEXT also clears the current display. The draw surface is
        // stored as given and serves reads as well.
        currentDisplay = context == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : display;
        currentSurface = draw;
        currentContext = context;
        return true;
    }

    @Override
    public boolean eglDestroySurface(EGLDisplay display, EGLSurface surface) {
        // Only the display is checked; nothing is released, and the surface or context can still
        // be used.
        return display == DISPLAY || fail(EGL_BAD_DISPLAY);
    }

    @Override
    public boolean eglDestroyContext(EGLDisplay display, EGLContext context) {
        return display == DISPLAY || fail(EGL_BAD_DISPLAY);
    }

    @Override
    public EGLContext eglGetCurrentContext() {
        return currentContext;
    }

    @Override
    public EGLDisplay eglGetCurrentDisplay() {
        return currentDisplay;
    }

    @Override
    public EGLSurface eglGetCurrentSurface(int readDraw) {
        // One surface is kept, so read and draw queries get the same answer.
        return currentSurface;
    }

    @Override
    public int eglGetError() {
        // Reading the error clears it, so a second call returns EGL_SUCCESS.
        int last = error;
        error = EGL_SUCCESS;
        return last;
    }

    // The device draws nothing here: the rest answers as a driver without windows or pixmaps would.

    @Override
    public EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window, int[] attributes) {
        // No native windows exist, so window surfaces always fail with EGL_BAD_NATIVE_WINDOW.
        fail(EGL_BAD_NATIVE_WINDOW);
        return EGL_NO_SURFACE;
    }

    @Override
    public EGLSurface eglCreatePixmapSurface(EGLDisplay display, EGLConfig config, Object pixmap, int[] attributes) {
        fail(EGL_BAD_NATIVE_PIXMAP);
        return EGL_NO_SURFACE;
    }

    @Override
    public boolean eglCopyBuffers(EGLDisplay display, EGLSurface surface, Object pixmap) {
        return fail(EGL_BAD_NATIVE_PIXMAP);
    }

    @Override
    public boolean eglGetConfigAttrib(EGLDisplay display, EGLConfig config, int attribute, int[] value) {
        // No config attributes can be queried; each query fails with EGL_BAD_ATTRIBUTE.
        return fail(EGL_BAD_ATTRIBUTE);
    }

    @Override
    public boolean eglQueryContext(EGLDisplay display, EGLContext context, int attribute, int[] value) {
        return fail(EGL_BAD_ATTRIBUTE);
    }

    @Override
    public boolean eglQuerySurface(EGLDisplay display, EGLSurface surface, int attribute, int[] value) {
        return fail(EGL_BAD_ATTRIBUTE);
    }

    @Override
    public String eglQueryString(EGLDisplay display, int name) {
        return name == EGL_VERSION ? "1.4" : name == EGL_VENDOR ? "stand-in" : "";
    }

    @Override
    public boolean eglReleaseThread() {
        // These calls have nothing to wait for or release and always succeed.
        return true;
    }

    @Override
    public boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        return true;
    }

    @Override
    public boolean eglWaitGL() {
        return true;
    }

    @Override
    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}
