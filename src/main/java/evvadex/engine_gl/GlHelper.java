package evvadex.engine_gl;

import app.graphics.Log;

import android.opengl.GLES20;

/**
 * GL settings shared by the surface view and the renderer: the EGL config choice and the error
 * check run between GL calls.
 */
public class GlHelper {
    // one label per EGL config seen by the last chooseBestConfig, and the index it chose
    public static String[] configLabels;
    public static int preferredConfig = -1;
    // score configs against r5g6b5 instead of r8g8b8
    public static boolean compactWeights;

    public static void checkError() {
        int error = GLES20.glGetError();
        if (error != GLES20.GL_NO_ERROR) {
            Log.error("GL error 0x" + Integer.toHexString(error));
        }
    }

    // the renderer draws through GLES20 only
    public static boolean isGles2() {
        return true;
    }

    public static void setEnabled(boolean enabled) {
        Display.enabled = enabled;
    }
}
