package net.renlabex.mobile;

import android.opengl.GLES10;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGL;
import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLContext;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's graphics driver, which Robolectric lacks: EGL calls answer nothing and GL queries leave
 * their result at 0, as a device whose GPU reports no value (robolectric.properties names these shadows).
 */
public class ShadowGpu {

    @Implements(EGLContext.class)
    public static class ShadowEglContext {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static EGL getEGL() {
            return (EGL) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class},
                    (proxy, method, args) -> method.getReturnType() == boolean.class ? Boolean.FALSE
                            : method.getReturnType() == int.class ? 0 : null);
        }
    }

    @Implements(GLES10.class)
    public static class ShadowGles10 {
        @Implementation
        protected static void __staticInitializer__() {
        }

        @Implementation
        protected static void glGetIntegerv(int pname, int[] params, int offset) {
        }
    }
}
