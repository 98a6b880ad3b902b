package com.google.android.gles_jni;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the device's EGL context on the Robolectric host (test class path only).
 * android-all's builds the native GLImpl, which the host cannot load, and EGL10's EGL_NO_CONTEXT
 * is one of these. Its GL is a GL10 whose calls do nothing (glGetError gives 0).
 */
public class EGLContextImpl extends EGLContext {
    private final GL gl = (GL) Proxy.newProxyInstance(EGLContextImpl.class.getClassLoader(), new Class<?>[] {GL10.class}, (proxy, method, args) -> method.getReturnType() == int.class ? (Object) 0 : null);
    long mEGLContext;

    public EGLContextImpl(long ctx) {
        mEGLContext = ctx;
    }

    @Override
    public GL getGL() {
        return gl;
    }
}
