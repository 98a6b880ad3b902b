package evvadex.huntress;

import evvadex.engine.GameScreen;
import evvadex.engine.GameView;
import evvadex.engine.InputHandler;
import evvadex.engine.LevelManager;
import evvadex.engine.ResourceLoader;

import android.app.ProgressDialog;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

/** The static hub: services set in main.onCreate and the state every screen reads (GameState and Globals are the same class). */
public class Game {
	private static final String TAG = "Huntress";

	public static main gameActivity;
	public static GameView gameEngine;
	public static DataHolder saveData;
	public static AuthWorkerThread loaderThread;
	public static GameScreen uiScreen;
	public static Navigator navigator;
	public static InputHandler timerService;
	public static LevelManager screenManager;
	public static ResourceLoader resourceLoader;
	public static UpgradeBanner pendingSave;

	public static ProgressDialog progressDialog;
	public static Thread.UncaughtExceptionHandler defaultCrashHandler;
	public static BlackCanvasView stretch, stretch1;
	public static LinearLayout layout;
	public static View rootLayout, menuScreen, currentScreen;

	public static String deviceImei = "";	// device id
	public static String androidId = "";	// android id
	public static String appId = "huntress_lite";	// at most 16 chars: the request packets reserve 16

	// texture scale in use (1, 2, or 4 = HD) and the one pickTextureScale chose for this screen
	public static int graphicsQuality = 1;
	public static int pickedTextureScale = 1;
	public static int screenDpi;	// screen density (dpi)
	public static int screenWidth, screenHeight, screenWidthRaw, screenHeightRaw;
	public static float scrollX, scrollY;
	public static float touchX = 1.0f, touchY = 1.0f;

	// frame timing: frameDelta is the frame's delta in s, smoothed by frameSmoothing
	public static long startTimeMs, lastTimeMs;
	public static float frameDelta;
	public static float frameSmoothing = 0.5f;
	public static int fpsCap = 30;	// frame-rate cap (fps)
	public static int touchSleepMs = 16;	// ms slept per touch event

	public static volatile boolean engineRunning = true;
	public static boolean isGameOver, isVictory, isLoading, inBattle, exitRequested, paused, closing;
	public static boolean soundOn, hasSaveFile, debugMode, unlockedScreen;
	public static boolean firstRun = true;
	public static int difficulty;

	public static void attachActivity(main activity) { gameActivity = activity; }
	public static void setResourceLoader(ResourceLoader loader) { resourceLoader = loader; }
	public static void setLoaderThread(AuthWorkerThread thread) { loaderThread = thread; }
	public static void setSaveData(DataHolder data) { saveData = data; }
	public static void setUiScreen(GameScreen player) { uiScreen = player; }
	public static void setNavigator(Navigator nav) { navigator = nav; }
	public static void setTimerService(InputHandler service) { timerService = service; }
	public static void setLevelManager(LevelManager manager) { screenManager = manager; }
	public static void setGameEngine(GameView view) { gameEngine = view; }

	/** Texture scale for a screen this many pixels wide (the layout is 320 wide): 1, 2, or 4 where HD may be turned on. */
	public static int pickTextureScale(int widthPixels) {
		if (widthPixels >= 960) return 4;
		if (widthPixels >= 480) return 2;
		return 1;
	}

	/** Uses the picked scale, but HD only when the loaded settings turn it on; otherwise 2x. */
	public static void applyGraphicsFallback(boolean settingsLoaded) {
		graphicsQuality = pickedTextureScale;
		if (graphicsQuality == 4 && !(settingsLoaded && saveData.getSaveData().HDOn))
			graphicsQuality = 2;
	}

	public static void pauseGame() {
		if (gameEngine != null) gameEngine.registerCallbacks().pause();
	}

	public static void resumeGame() {
		if (gameEngine != null) gameEngine.registerCallbacks().resume();
	}

	public static void exitGame() {
		saveData.saveOnExit();
		gameActivity.finish();
	}

	public static void shutdown() {
		engineRunning = false;
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void stopLoaderThread() {
		if (loaderThread != null) loaderThread.interrupt();
	}

	/** Restarts the frame clock so a long load or save does not count as one frame. */
	public static void resetTimers() {
		startTimeMs = System.currentTimeMillis();
		lastTimeMs = startTimeMs;
		frameDelta = 0;
	}

	public static void collectGarbage() { System.gc(); }

	public static void onIdle() { hideProgressDialog(); }

	/** Passes a command code to GameView's handler (2000 save and exit, 2002 redraw views, 5000 idle). */
	public static void processCommand(int command) {
		GameView.dialogHandler.sendMessage(GameView.dialogHandler.obtainMessage(0, command, 0));
	}

	public static void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static void logInfo(String text) { Log.i(TAG, text); }
	public static void logNote(String text) { Log.w(TAG, text); }
	public static void logException(Throwable e) { Log.e(TAG, "exception", e); }

	public static void showToast(final String text) {
		gameActivity.runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(gameActivity, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
