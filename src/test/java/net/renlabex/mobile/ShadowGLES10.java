package net.renlabex.mobile;

import android.opengl.GLES10;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's OpenGL ES 1.0 (robolectric.properties): with an EGL context current, GL_MAX_TEXTURE_SIZE
 * is the 4096 px of a common GPU; without one, a query leaves its array as it is.
 */
@Implements(GLES10.class)
public class ShadowGLES10 {

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        if (pname == GLES10.GL_MAX_TEXTURE_SIZE
                && ((EGL10) EGLContext.getEGL()).eglGetCurrentContext() != EGL10.EGL_NO_CONTEXT) {
            params[offset] = 4096;
        }
    }
}
