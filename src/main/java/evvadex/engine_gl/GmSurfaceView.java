/*
 * Runs a GL rendering loop on its own thread behind an Android SurfaceView. Surface and focus
 * callbacks arrive on the UI thread and are forwarded to RenderThread, which keeps the surface
 * size and a redraw flag under stateLock and reads its readiness flags on each pass.
 * RenderThread.run takes the static glSemaphore, builds an EglHelper, starts EGL and enters
 * renderLoop, which rebuilds the context or window surface when needed, notifies Display.renderer,
 * draws and swaps. EGL configs are scored and the lowest acceptable score wins. startRenderThread
 * has to run before the holder reports surfaceCreated, and repeated lost contexts schedule
 * OnAlarmReceiver and shut the game down.
 */
package evvadex.engine_gl;

import app.graphics.Log;
import evvadex.engine.ByteUtil;
import evvadex.huntress.GameState;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.opengl.EGL14;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.concurrent.Semaphore;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GmSurfaceView extends SurfaceView implements SurfaceHolder.Callback {
    /**
     * Single-element out-parameter reused by every getConfigAttrib call; each value is read right
     * after the query that fills it.
     */
    private static int[] intBuffer = new int[1];
    /**
     * Picked by chooseConfig inside EglHelper.start and read again by createSurface, so a window
     * surface uses the config from the latest start.
     */
    private static EGLConfig eglConfig;
    private static EGLConfig[] configs;
    /**
     * Static with one permit, so across every instance of this view only one RenderThread at a
     * time is inside initAndRun.
     */
    private static final Semaphore glSemaphore = new Semaphore(1);
    /**
     * Guards redrawPending together with the render thread's surfaceWidth and surfaceHeight, which
     * are written on the UI thread and read by renderLoop.
     */
    private ReentrantLock stateLock = new ReentrantLock();
    /**
     * True means the next non-idle pass must create a new window surface; it starts true so the
     * first pass creates one.
     */
    private boolean redrawPending = true;
    private SurfaceHolder holder = null;
    private RenderThread renderThread = null;
    /**
     * Passed to EglHelper.start; true makes chooseConfig score configs against a depth of 16
     * instead of 0.
     */
    private boolean wantDepth = true;

    /**
     * Owns the EGL objects and runs the draw loop; the UI thread only sets its flags and size
     * through the on* methods.
     */
    public class RenderThread extends Thread {
        /**
         * Cleared as soon as run's outer loop starts, and nothing here sets it again, so that loop
         * body runs once.
         */
        private boolean running = true;
        /**
         * Log.now() at the last non-idle pass, or at the last idle pass while the game is over;
         * the idle timeout is measured from it.
         */
        private long lastActivityTime = 0;
        /**
         * Number of lost-context swaps in a row; a good swap resets it to 0, and a value above 2
         * triggers the relaunch.
         */
        private int consecutiveFailures = 0;
        /**
         * Set by requestStop; it makes shouldIdle true and blocks onFrameReady and drawing.
         */
        private boolean exiting = false;
        private boolean focused = true;
        private boolean surfaceReady = false;
        /**
         * Set when swapBuffers reports EGL_CONTEXT_LOST; the next pass tears EGL down with finish
         * and rebuilds it.
         */
        private boolean contextLost = false;
        /**
         * Written only under stateLock and copied into locals under the same lock, so a pass
         * always sees a width and height from the same change.
         */
        private int surfaceWidth = 0;
        private int surfaceHeight = 0;
        private FrameCallback renderer = null;
        private EglHelper eglHelper = null;
        /**
         * frameCount counts every swap; contextLossCount counts lost swaps since the last context
         * build and is reset to 0 after each start.
         */
        public int frameCount = 0;
        public int contextLossCount = 0;

        /**
         * Sets GameState.engineRunning, which renderLoop's while condition depends on, and resets
         * the size to zero so nothing is drawn before the first surfaceChanged.
         */
        RenderThread() {
            GameState.engineRunning = true;
            GmSurfaceView.this.stateLock.lock();
            try {
                this.surfaceWidth = 0;
                this.surfaceHeight = 0;
                GmSurfaceView.this.redrawPending = true;
            } finally {
                GmSurfaceView.this.stateLock.unlock();
            }
            setName("GLThread");
        }

        /**
         * Each pass either sleeps as idle or rebuilds what is stale (context, then surface, then
         * the created and changed notices to Display) before drawing one frame. Ending
         * engineRunning breaks out, after which the renderer is released and EGL is torn down.
         */
        private void renderLoop() throws InterruptedException {
            int surfaceWidth;
            int surfaceHeight;
            this.consecutiveFailures = 0;
            this.contextLossCount = 0;
            this.frameCount = 0;
            GameState.debugMode = true;
            // Pending notices to Display; needContext starts true so the first non-idle pass calls
            // start, which returns at once when initAndRun already succeeded.
            boolean needSurface = true;
            boolean needSize = true;
            this.lastActivityTime = Log.now();
            // True only after createSurface returned a non-null GL for the current context and
            // surface; onFrameReady is gated on it.
            boolean glVersionOkay = false;
            GL10 gl = null;
            boolean needContext = true;

            while (GameState.engineRunning) {
                // The !needContext check keeps finish from running again on passes that come
                // before the rebuild has happened.
                if (this.contextLost && !needContext) {
                    ByteUtil.log("mPaused || mContextLost");
                    this.eglHelper.finish();
                    needContext = true;
                }
                // Decided before onFrameStart, so the frame-start callback runs on idle passes as
                // well as drawing passes.
                boolean idle = shouldIdle();

                FrameCallback frameCallback = this.renderer;
                if (frameCallback != null) {
                    frameCallback.onFrameStart();
                }
                // An idle pass sleeps 200 ms. After 300000 ms (5 minutes) of idling
                // while the game is not over, the process halts.
                if (idle) {
                    ByteUtil.sleep(200);
                    if (GameState.isGameOver) {
                        this.lastActivityTime = Log.now();
                    } else if (Log.now() - this.lastActivityTime > 300000) {
                        // Runtime.halt stops the process at once, without running shutdown hooks.
                        Runtime.getRuntime().halt(0);
                    }
                } else {
                    this.lastActivityTime = Log.now();
                    // engineRunning may have been cleared since the while check; this pass then
                    // leaves before touching EGL.
                    boolean doneExiting = !GameState.engineRunning;
                    boolean recreateSurface;
                    if (doneExiting) {
                        surfaceHeight = 0;
                        surfaceWidth = 0;
                        recreateSurface = false;
                    } else {
                        // redrawPending is consumed once per pass; surfaceChanged sets it again,
                        // under the same lock, so a change between the read and the clear stays.
                        GmSurfaceView.this.stateLock.lock();
                        recreateSurface = GmSurfaceView.this.redrawPending;
                        surfaceWidth = this.surfaceWidth;
                        surfaceHeight = this.surfaceHeight;
                        if (!idle) {
                            GmSurfaceView.this.redrawPending = false;
                        }
                        GmSurfaceView.this.stateLock.unlock();
                    }
                    // A new context or a new surface voids the old GL handle until createSurface
                    // succeeds again.
                    if (needContext || recreateSurface) {
                        glVersionOkay = false;
                    }
                    if (doneExiting) {
                        break;
                    }
                    // On the first pass start returns at once because initAndRun already started
                    // EGL. Clearing started afterwards makes the next context-loss pass build a
                    // fresh context instead of reusing the flag.
                    if (needContext) {
                        this.eglHelper.start(GmSurfaceView.this.wantDepth, true);
                        this.eglHelper.started = false;
                        this.contextLossCount = 0;
                        this.contextLost = false;
                        needContext = false;
                        // A fresh context forces a fresh window surface and a repeated
                        // surface-created notice, and the surface step in turn forces the size
                        // notice.
                        needSurface = true;
                        recreateSurface = true;
                    }
                    if (recreateSurface) {
                        // createSurface destroys any earlier surface and makes the new one current
                        // on this thread; a null result leaves glVersionOkay false, which blocks
                        // onFrameReady.
                        gl = (GL10)this.eglHelper.createSurface(GmSurfaceView.this.holder);
                        if (gl != null) {
                            ByteUtil.log("mEglHelper.createSurface() OK");
                            glVersionOkay = true;
                        }
                        // Set whether or not the surface was built, so Display receives the size
                        // after every attempt.
                        needSize = true;
                    }
                    if (needSurface) {
                        Log.write("tellRendererSurfaceCreated");
                        Display.notifySurfaceCreated();
                        needSurface = false;
                    }
                    if (needSize) {
                        Log.write("tellRendererSurfaceChanged");
                        // Uses the locals copied under stateLock; before the first surfaceChanged
                        // they are 0, and the draw step below then skips drawing.
                        Display.renderer.onSurfaceChanged(surfaceWidth, surfaceHeight);
                        needSize = false;
                    }

                    FrameCallback frameCallback2 = this.renderer;
                    if (frameCallback2 != null && glVersionOkay && !this.contextLost && !this.exiting) {
                        frameCallback2.onFrameReady();
                    }

                    // Drawing needs a renderer, no stop request, focus or a visible progress
                    // dialog, a created surface and a positive size. Example: focus lost while
                    // GameState.progressDialog is set still draws.
                    if (this.renderer != null && !this.exiting && ((this.focused || GameState.progressDialog != null) && this.surfaceReady && surfaceWidth > 0 && surfaceHeight > 0)) {
                        Display.renderer.onDrawFrame();
                        // swapBuffers is false only when eglGetError reports EGL_CONTEXT_LOST; any
                        // other error counts as a good swap.
                        this.contextLost = !this.eglHelper.swapBuffers();
                        this.frameCount++;
                        if (this.contextLost) {
                            this.contextLossCount++;
                        }
                        if (this.contextLost) {
                            this.consecutiveFailures++;
                        } else {
                            this.consecutiveFailures = 0;
                        }
                        // Example: three lost swaps in a row raise the count to 3, which exceeds
                        // 2; a single good swap between them resets it to 0.
                        if (this.consecutiveFailures > 2) {
                            Log.flush();
                            Intent intent = new Intent(GameState.gameActivity, OnAlarmReceiver.class);
                            AlarmManager alarmManager = (AlarmManager) GameState.gameActivity.getSystemService("alarm");
                            PendingIntent pendingIntent = PendingIntent.getBroadcast(GameState.gameActivity, 0, intent, PendingIntent.FLAG_IMMUTABLE);
                            // Fires a broadcast to OnAlarmReceiver 3000 ms later on the
                            // elapsed-realtime clock, waking the device, after the game shuts down
                            // below.
                            alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, 3000L + SystemClock.elapsedRealtime(), pendingIntent);
                            Log.write("Exit for relaunch");
                            GameState.shutdown();
                        }
                    }
                }
            }
            // release runs only if a GL handle was ever obtained; finish runs either way to free
            // the EGL objects.
            if (gl != null) {
                Display.renderer.release();
            }
            this.eglHelper.finish();
        }

        /**
         * start is called with firstRun true, so it makes one attempt; if it fails, started stays
         * false and renderLoop's first non-idle pass calls start again.
         */
        private void initAndRun() throws InterruptedException {
            eglHelper = new EglHelper();
            eglHelper.start(GmSurfaceView.this.wantDepth, true);
            renderLoop();
        }

        /**
         * Once engineRunning is cleared this returns false, so the loop reaches the exit break
         * instead of sleeping. While a progress dialog is shown, focus is ignored.
         */
        public boolean shouldIdle() {
            if(GameState.progressDialog != null) {
                return ((this.exiting || !this.surfaceReady) && GameState.engineRunning);
            }
            return (this.exiting || !this.focused || !this.surfaceReady) && GameState.engineRunning;
        }

        /**
         * Clearing engineRunning ends renderLoop's while loop; join then blocks the caller until
         * cleanup is done. If the caller is interrupted, its interrupt flag is restored and it
         * returns without waiting.
         */
        public void requestExitAndWait() {
            GameState.engineRunning = false;
            try {
                join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

        public void onSurfaceCreated() {
            ByteUtil.log("surfaceCreated():");
            this.surfaceReady = true;
        }

        public void onSurfaceDestroyed() {
            ByteUtil.log("surfaceDestroyed():\n");
            this.surfaceReady = false;
        }


        /**
         * Any exception from initAndRun goes to GameState.defaultCrashHandler when one is set;
         * otherwise it is shown through ByteUtil.showError. An interrupt while waiting for the
         * permit ends the thread.
         */
        @Override
        public void run() {
            while (this.running) {
                this.running = false;
                try {
                    try {
                        GmSurfaceView.glSemaphore.acquire();
                    } catch (InterruptedException e) {
                        return;
                    }
                    initAndRun();
                } catch (Exception e) {
                    e.printStackTrace();
                    ByteUtil.stackTrace(e);
                    if (GameState.defaultCrashHandler != null) {
                        Log.write("Original GL exception handler called");
                        GameState.defaultCrashHandler.uncaughtException(Thread.currentThread(), e);
                    } else {
                        Log.write("No original GL exception handler, throw");
                        ByteUtil.showError(e.getLocalizedMessage(), false);
                    }
                } finally {
                    GmSurfaceView.glSemaphore.release();
                }

            }
        }

        public void onWindowFocusChanged(boolean hasFocus) {
            Log.write("onWindowFocusChanged: " + hasFocus);
                this.focused = hasFocus;
        }

        /**
         * Size and redrawPending change together under stateLock, so renderLoop never takes a new
         * size without the matching surface rebuild.
         */
        public void onSurfaceChanged(int w, int h) {
            GmSurfaceView.this.stateLock.lock();
            this.surfaceWidth = w;
            this.surfaceHeight = h;
            GmSurfaceView.this.redrawPending = true;
            GmSurfaceView.this.stateLock.unlock();
        }

        /**
         * Also installed on Display.renderer.frame; with a null callback the loop skips
         * onFrameStart, onFrameReady and drawing.
         */
        public void setRenderer(FrameCallback r) {
            this.renderer = r;
            Display.renderer.frame = r;
        }

        // Frames stop being drawn; the loop idles until engineRunning is cleared.
        public void requestStop() {
            this.exiting = true;
        }
    }

    /**
     * Holds one set of EGL display, context and surface handles; in this code it is used only from
     * the render thread.
     */
    private class EglHelper {
        EGL10 egl;
        EGLDisplay eglDisplay;
        EGLContext eglContext;
        EGLSurface eglSurface;
        /**
         * start returns at once while this is true; renderLoop clears it after each start, so a
         * later context rebuild runs start in full.
         */
        public boolean started = false;

        public EglHelper() {
        }

        /**
         * firstRun true allows one attempt; false allows three, with 400 ms sleeps after failed
         * config searches. If eglCreateContext throws, later attempts ask for no depth.
         */
        public boolean start(boolean withDepth, boolean firstRun) {
            if (this.started) {
                return true;
            }
            int tries = 3;
            Log.write(0, "Devilry Huntress", "guardedRunGl: mEglHelper.start()..");
            this.egl = (EGL10)EGLContext.getEGL();
            if (firstRun) {
                tries = 1;
            }
            boolean success = false;
            boolean depth = withDepth;
            int i = 0;
            boolean oldDebugFlag = GameState.debugMode;
            while (!success && i < tries) {
                // Example: with firstRun false, the third attempt (i == 2) forces debugMode on, so
                // chooseBestConfig also accepts slow configs with a 100-point penalty.
                GameState.debugMode = oldDebugFlag || !firstRun && i == 2;
                this.eglDisplay = this.egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
                eglConfig = chooseConfig(this.egl, this.eglDisplay, depth);
                if (eglConfig != null) {
                    success = true;
                } else {
                    success = false;
                }
                i++;
                if (!success) {
                    ByteUtil.sleep(400);
                } else {
                    try {
                        if (GlHelper.isGles2()) {
                            // Asks for an OpenGL ES 2 context; the other branch passes no
                            // attributes, so EGL's default client version is used.
                            int[] attrib_list = new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE};
                            this.eglContext = this.egl.eglCreateContext(this.eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
                        } else {
                            this.eglContext = this.egl.eglCreateContext(this.eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, null);
                        }
                    } catch (Exception e) {
                        String status = ByteUtil.stackTrace(e);
                        String comment = "";
                        if (this.egl == null) {
                            comment = comment + ", mEgl = null";
                        }
                        if (this.eglDisplay == null) {
                            comment = comment + ", mEglDisplay = null";
                        }
                        if (eglConfig == null) {
                            comment = comment + ", mEglConfig = null";
                        }
                        Log.write(1, "Devilry Huntress", "eglCreateContext exception(" + comment + "):\n" + status);
                        success = false;
                        depth = false;
                    }
                }
            }
            // Restores the caller's flag, so the forced value only affects the config choice made
            // here.
            GameState.debugMode = oldDebugFlag;
            this.eglSurface = null;
            ByteUtil.sleep(100);
            Log.write(0, "Devilry Huntress", "..done start()");
            // A failed start leaves started false, so the next call tries again from the
            // beginning.
            this.started = success;
            return success;
        }

        public boolean swapBuffers() {
            this.egl.eglSwapBuffers(this.eglDisplay, this.eglSurface);
            return this.egl.eglGetError() != EGL11.EGL_CONTEXT_LOST;
        }

        /**
         * EGL does not allow two window surfaces on one native window, so any existing surface is
         * unbound and destroyed first. The new surface is bound for both drawing and reading with
         * the current context on the calling thread.
         */
        public GL createSurface(SurfaceHolder holder) {
            if (this.eglSurface != null) {
                this.egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                this.egl.eglDestroySurface(this.eglDisplay, this.eglSurface);
            }
            this.eglSurface = this.egl.eglCreateWindowSurface(this.eglDisplay, eglConfig, holder, null);
            this.egl.eglMakeCurrent(this.eglDisplay, this.eglSurface, this.eglSurface, this.eglContext);
            return this.eglContext.getGL();
        }

        /**
         * Releases in reverse order of creation (surface, context, display) and nulls each handle,
         * so a second call skips what is already gone.
         */
        public void finish() {
            ByteUtil.log("guardedRunGl: mEglHelper.finish()..");
            if (this.eglSurface != null) {
                this.egl.eglMakeCurrent(this.eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                this.egl.eglDestroySurface(this.eglDisplay, this.eglSurface);
                this.eglSurface = null;
            }
            ByteUtil.log("finish(): mEglSurface destroyed");
            if (this.eglContext != null) {
                this.egl.eglDestroyContext(this.eglDisplay, this.eglContext);
                this.eglContext = null;
            }
            ByteUtil.log("finish(): mEglContext destroyed");
            if (this.eglDisplay != null) {
                this.egl.eglTerminate(this.eglDisplay);
                this.eglDisplay = null;
            }
            ByteUtil.log("..done finish()");
        }
    }

    public GmSurfaceView(Context context) {
        super(context);
        registerCallbacks();
    }

    public GmSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        registerCallbacks();
    }

    /**
     * Removing before adding keeps the view from being registered with the holder twice.
     */
    private void registerCallbacks() {
        this.holder = getHolder();
        this.holder.removeCallback(this);
        this.holder.addCallback(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        ByteUtil.log("onDetachedFromWindow():");
        super.onDetachedFromWindow();
        this.renderThread.requestExitAndWait();
    }

    /**
     * The RenderThread constructor sets GameState.engineRunning, so this must happen before
     * anything waits on the loop; setRenderer also needs the thread to exist.
     */
    public void startRenderThread() {
        this.renderThread = new RenderThread();
        this.renderThread.start();
    }

    public RenderThread getRenderThread() {
        return this.renderThread;
    }

    @Override
    public void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);
        Display.width = w;
        Display.height = h;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (this.renderThread != null) {
            this.renderThread.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        if (this.renderThread != null) {
            this.renderThread.onSurfaceChanged(w, h);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.renderThread.onSurfaceCreated();
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (this.renderThread != null) {
            this.renderThread.onSurfaceDestroyed();
        }
    }

    /**
     * Uses the count-then-fill pattern: the first call passes a null array to learn how many
     * configs exist. A count of zero gives null, which start treats as a failed attempt.
     * needDepth true asks for a depth of 16, false for 0.
     */
    private static EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, boolean needDepth) {
        Log.write(0, "smpxg", "find GL cfg started...");
        int[] version = new int[2];
        // Runs eglInitialize on every call; version receives the major and minor EGL version.
        egl.eglInitialize(display, version);
        int[] num_config = new int[1];
        int wantedDepth = needDepth ? 16 : 0;
        if (GlHelper.isGles2()) {
            // The ES 2 path lists only configs that can render ES 2 to a window; the other path
            // lists every config on the display.
            int[] gles2 = {EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL10.EGL_SURFACE_TYPE, EGL10.EGL_WINDOW_BIT, EGL10.EGL_NONE};
            egl.eglChooseConfig(display, gles2, null, 0, num_config);
            int numConfigs = num_config[0];
            if (numConfigs <= 0) {
                return null;
            }
            configs = new EGLConfig[numConfigs];
            egl.eglChooseConfig(display, gles2, configs, numConfigs, num_config);
        } else {
            egl.eglGetConfigs(display, null, 0, num_config);
            int numConfigs = num_config[0];
            if (numConfigs <= 0) {
                return null;
            }
            configs = new EGLConfig[numConfigs];
            egl.eglGetConfigs(display, configs, numConfigs, num_config);
        }
        EGLConfig config = chooseBestConfig(egl, display, wantedDepth, configs);
        Log.write(0, "smpxg", "find GL cfg done!");
        return config;
    }

    /**
     * Score is the colour distance from 5/6/5 (compactWeights) or 8/8/8, plus a quarter of alpha,
     * depth distance and stencil, with integer division. Example with 8/8/8 weights and depth 16:
     * r8g8b8a8 D24 S8 scores 0 + (8+8+8)/4 = 6 and beats r5g6b5a0 D16 S0 at 3+2+3 = 8. Ties keep
     * the earlier config, and null comes back if none is acceptable.
     */
    public static EGLConfig chooseBestConfig(EGL10 egl, EGLDisplay display, int wantedDepth, EGLConfig[] candidates) {
        int minScore = 10000;
        EGLConfig bestConfig = null;
        int index = -1;
        GlHelper.configLabels = new String[candidates.length];
        for (int c = 0; c < candidates.length; c++) {
            EGLConfig config = candidates[c];
            int r = getConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
            int g = getConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
            int b = getConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
            int a = getConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
            int d = getConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
            int s = getConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
            // A failed caveat query counts as a slow config, which is only acceptable in
            // debugMode.
            int caveat = getConfigAttrib(egl, display, config, EGL10.EGL_CONFIG_CAVEAT, EGL10.EGL_SLOW_CONFIG);
            GlHelper.configLabels[c] = (c + 1) + ". r" + r + "g" + g + "b" + b + "a" + a + " D" + d + " S" + s;
            int colorScore = 0;
            int depthStencilScore = 0;
            if (GlHelper.compactWeights) {
                colorScore = Math.abs(r - 5) + Math.abs(g - 6) + Math.abs(b - 5);
                depthStencilScore = (Math.abs(a + 0) + Math.abs(d - wantedDepth) + Math.abs(s + 0)) / 4;
            } else {
                colorScore = Math.abs(r - 8) + Math.abs(g - 8) + Math.abs(b - 8);
                depthStencilScore = (Math.abs(a + 0) + Math.abs(d - wantedDepth) + Math.abs(s + 0)) / 4;
            }
            int score = colorScore + depthStencilScore;
            if (caveat == EGL10.EGL_SLOW_CONFIG && GameState.debugMode) {
                score += 100;
            }
            // Only configs with no caveat (or -1) are accepted, plus slow ones when debugMode is
            // on; minScore starts at 10000, so higher scores never win.
            if (score < minScore && ((caveat == EGL10.EGL_SLOW_CONFIG && GameState.debugMode) || caveat == EGL10.EGL_NONE || caveat == -1)) {
                minScore = score;
                bestConfig = config;
                index = c;
            }
        }
        // Only an unset or out-of-range preferredConfig is replaced; the new value can be -1 when
        // nothing was accepted.
        if (GlHelper.preferredConfig == -1 || GlHelper.preferredConfig >= candidates.length) {
            GlHelper.preferredConfig = index;
        }
        return bestConfig;
    }

    /**
     * Returns defaultValue when eglGetConfigAttrib reports failure.
     */
    private static int getConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
        if (egl.eglGetConfigAttrib(display, config, attribute, intBuffer)) {
            return intBuffer[0];
        }
        return defaultValue;
    }

    /**
     * Each base method runs throw null, which throws a NullPointerException, so a subclass must
     * override every method the render loop calls.
     */
    public static class FrameCallback {
        public void onFrameStart() {
            throw null;
        }

        public void onFrameReady() {
            throw null;
        }

        public void drawFrame(Canvas canvas) {
            throw null;
        }
    }

    /**
     * Needs startRenderThread to have run, since renderThread is used without a null check.
     */
    public void setRenderer(FrameCallback renderer) {
        this.renderThread.setRenderer(renderer);
    }
}
