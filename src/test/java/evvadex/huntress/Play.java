package evvadex.huntress;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import evvadex.engine.ElementScreen;
import evvadex.engine.GameView;
import evvadex.engine.LevelManager;
import evvadex.engine.Sprite;
import evvadex.engine.TextSprite;
import evvadex.engine_gl.SpriteRenderer;
import evvadex.huntress_lite.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: Robolectric runs main through its real lifecycle, the surface callbacks are fired as
 * a device fires them, and a plain script is played as a player would, printing after each step
 * what is on screen. Run: mvn -q test -Dtest=Play -Dplay=FILE
 * (-Dserver=1 also starts the game server's stand-in and points huntress.server at it.)
 * Script lines: tap X Y (game coordinates) | key BACK|MENU|code | press yes|no|neutral|BUTTON TEXT
 * | type TEXT (into the dialog's field) | wait SECONDS | show | restart (main stopped and started again)
 */
@RunWith(RobolectricTestRunner.class)
public class Play {
	public static ActivityController<main> controller;

	@Test
	public void run() throws IOException {
		String file = System.getProperty("play");
		List<String> lines = file == null ? Arrays.asList("wait 5") : Files.readAllLines(Paths.get(file));
		ServerStandIn server = "1".equals(System.getProperty("server")) ? ServerStandIn.start(0) : null;
		start();
		System.out.println(screen());
		for (String line : lines) {
			if (line.trim().isEmpty() || line.startsWith("#")) continue;
			step(line.trim());
			System.out.println("> " + line + "\n" + screen());
		}
		stop();
		if (server != null) server.stop();
	}

	/** Starts main as a new process would: the threads and singletons of an earlier run in this JVM end first. */
	public static void start() {
		try {
			Field instance = LevelManager.class.getDeclaredField("instance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		Game.engineRunning = false;
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getName().equals("GLThread") || t instanceof AuthWorkerThread) {
				try {
					t.join(5000);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
			}
		}
		Game.engineRunning = true;
		controller = Robolectric.buildActivity(main.class).setup();
		GameView view = Game.gameEngine;
		view.surfaceCreated(view.getHolder());
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, GameView.screenWidth, GameView.screenHeight);
		view.onWindowFocusChanged(true);
	}

	public static void stop() {
		if (Game.gameEngine == null) return;
		Game.engineRunning = false;
		try {
			if (Game.gameEngine.getRenderThread() != null) Game.gameEngine.getRenderThread().join(5000);
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
		idle(0.3f);
		Game.gameEngine = null;
	}

	/** Runs the game until the condition holds; false when it does not within the seconds given. */
	public static boolean await(BooleanSupplier condition, float seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		while (System.currentTimeMillis() < end) {
			try {
				if (condition.getAsBoolean()) return true;
			} catch (RuntimeException stillLoading) {
				// the game thread is building the level
			}
			idle(0.05f);
		}
		return false;
	}

	/** The current level's element of that name. */
	public static Sprite element(String name) {
		return Game.screenManager.getLevel(Game.screenManager.getCurrentLevelName()).getElementByName(name);
	}

	/** Lets the game loop run for some seconds while the UI thread handles its messages. */
	public static void idle(float seconds) {
		long end = System.currentTimeMillis() + (long) (seconds * 1000);
		do {
			shadowOf(Looper.getMainLooper()).idle();
			SystemClock.sleep(20);
		} while (System.currentTimeMillis() < end);
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void step(String line) {
		String[] w = line.split(" ", 2);
		String arg = w.length > 1 ? w[1] : "";
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		switch (w[0]) {
			case "tap": {
				String[] xy = arg.split(" ");
				tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
				break;
			}
			case "key": {
				int code = arg.matches("\\d+") ? Integer.parseInt(arg) : KeyEvent.keyCodeFromString("KEYCODE_" + arg);
				Game.gameEngine.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
				Game.gameEngine.onKeyUp(code, new KeyEvent(KeyEvent.ACTION_UP, code));
				break;
			}
			case "type":
				((EditText) dialog.findViewById(R.id.profilename_edit)).setText(arg);
				dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				break;
			case "press":
				button(dialog, arg).performClick();
				break;
			case "wait":
				idle(Float.parseFloat(arg));
				return;
			case "restart":
				stop();
				start();
				break;
		}
		idle(0.5f);
	}

	/** Taps as a player does: once the game takes touches again after a switch (GameLoop ignores them briefly). */
	public static void tap(float x, float y) {
		await(() -> !Game.isVictory && inputPause() == 0, 10);
		float sx = x * Game.touchX + Game.scrollX, sy = y * Game.touchY + Game.scrollY;
		long t = SystemClock.uptimeMillis();
		Game.gameEngine.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
		idle(0.1f);
		Game.gameEngine.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
	}

	private static float inputPause() {
		try {
			Field pause = GameView.GameLoop.class.getDeclaredField("pauseTimer");
			pause.setAccessible(true);
			return pause.getFloat(Game.gameEngine.registerCallbacks());
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Button button(AlertDialog dialog, String which) {
		if (which.equals("yes")) return dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		if (which.equals("no")) return dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
		if (which.equals("neutral")) return dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
		for (int b : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
			Button button = dialog.getButton(b);
			if (button != null && button.getText().toString().equals(which)) return button;
		}
		throw new IllegalArgumentException("no button " + which);
	}

	/** What a player sees: the level, each visible element with its position and text, and the open dialog. */
	public static String screen() {
		StringBuilder out = new StringBuilder("level: " + Game.screenManager.getCurrentLevelName() + "\n");
		ElementScreen level = Game.screenManager.getLevel(Game.screenManager.getCurrentLevelName());
		if (level != null) {
			for (Sprite s : level.getSortedElements()) {
				if (s == null || !s.isVisible()) continue;
				out.append("  ").append(s.getName()).append(" (").append((int) s.getRenderX()).append(',').append((int) s.getRenderY()).append(')');
				String text = text(s);
				if (text != null) out.append(" \"").append(text).append('"');
				int frame = frame(s);
				if (frame >= 0) out.append(" frame ").append(frame);
				out.append('\n');
			}
		}
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		if (dialog != null && dialog.isShowing()) {
			out.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" | ").append(message(dialog));
			for (int b : new int[] { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
				Button button = dialog.getButton(b);
				if (button != null && button.getVisibility() == android.view.View.VISIBLE) out.append(" [").append(button.getText()).append(']');
			}
			out.append('\n');
		}
		return out.toString();
	}

	private static String message(AlertDialog dialog) {
		CharSequence m = shadowOf(dialog).getMessage();
		if (m != null && m.length() > 0) return m.toString();
		TextView label = dialog.findViewById(R.id.profilename_view);
		return label != null ? label.getText().toString() : "";
	}

	/** The frame an image of several frames shows (a tile's kind), else -1. */
	private static int frame(Sprite s) {
		int handle = handle(s);
		return handle >= 0 && SpriteRenderer.getFrameCount(handle) > 1 ? SpriteRenderer.getFrame(handle) : -1;
	}

	/** An image's slot in SpriteRenderer, else -1. */
	public static int handle(Sprite s) {
		try {
			Field f = evvadex.engine.GlSprite.class.getDeclaredField("handle");
			f.setAccessible(true);
			return s instanceof evvadex.engine.GlSprite ? f.getInt(s) : -1;
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The caption a text element or button shows. */
	public static String text(Sprite s) {
		try {
			Field f = s instanceof TextSprite ? TextSprite.class.getDeclaredField("content") : s instanceof evvadex.engine.Button ? evvadex.engine.Button.class.getDeclaredField("text") : null;
			if (f == null) return null;
			f.setAccessible(true);
			return (String) f.get(s);
		} catch (ReflectiveOperationException e) {
			return null;
		}
	}
}
