package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL on the Robolectric host (test class path only). android-all's
 * EGLContext builds the native EGLImpl, which the host cannot load. Robolectric never acquires
 * javax.* classes into its sandbox, so this class, first on the test class path, replaces
 * android-all's. getEGL() hands out a fake EGL10 with one config (r8g8b8 D16, no caveat), a
 * context whose GL10 does nothing (EGLContextImpl stand-in) and a surface; every call succeeds.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = (EGL) Proxy.newProxyInstance(EGLContext.class.getClassLoader(), new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
        switch (method.getName()) {
            case "eglGetDisplay":
                return new EGLDisplay() {};
            case "eglChooseConfig":
            case "eglGetConfigs":
                // the config array is filled when given; the count is always 1
                EGLConfig[] configs = (EGLConfig[]) args[method.getName().equals("eglGetConfigs") ? 1 : 2];
                if (configs != null && configs.length > 0) configs[0] = new EGLConfig() {};
                ((int[]) args[args.length - 1])[0] = 1;
                return true;
            case "eglGetConfigAttrib":
                int attribute = (Integer) args[2];
                ((int[]) args[3])[0] = attribute == EGL10.EGL_CONFIG_CAVEAT ? EGL10.EGL_NONE
                        : attribute == EGL10.EGL_DEPTH_SIZE ? 16
                        : attribute >= EGL10.EGL_BLUE_SIZE && attribute <= EGL10.EGL_RED_SIZE ? 8 : 0;
                return true;
            case "eglCreateContext":
                return new EGLContextImpl(1);
            case "eglCreateWindowSurface":
                return new EGLSurface() {};
            case "eglGetError":
                return EGL10.EGL_SUCCESS;
            default:
                return method.getReturnType() == boolean.class ? Boolean.TRUE : null;
        }
    });

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}
