/*
 * Drives GameView's surface callbacks by hand under Robolectric and watches the GL render thread.
 * It expects no frames while the surface is 0x0, and frames plus the menu once it is sized. After
 * stopRenderThread there must be no more frames while the thread stays alive, and the thread must
 * exit once Game.engineRunning is cleared.
 */
package evvadex.engine_gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;

import evvadex.engine.GameView;
import evvadex.engine.LevelManager;
import evvadex.huntress.Game;
import evvadex.huntress.Play;
import evvadex.huntress.main;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RenderLoopTest {

	@After
	public void stop() {
		// Stops the game after every test, whether it passed or failed.
		Play.stop();
	}

	@Test
	public void surfaceCallbacksStartTheGlThreadWhoseFramesRunTheGameLoopUntilRequestStop() throws Exception {
		Field instance = LevelManager.class.getDeclaredField("instance");
		instance.setAccessible(true);
		// Nulls the static LevelManager.instance field by reflection, so no value left by an
		// earlier test in the same process carries into this one.
		instance.set(null, null);
		Game.engineRunning = true;
		Play.controller = Robolectric.buildActivity(main.class).setup();
		GameView view = Game.gameEngine;
		// No render thread exists until the surface is created.
		assertNull(view.getRenderThread());

		// as a device fires them: created, then the size
		view.surfaceCreated(view.getHolder());
		GmSurfaceView.RenderThread gl = view.getRenderThread();
		assertTrue(gl.isAlive());
		Play.idle(0.5f);
		assertEquals("a 0x0 surface draws nothing", 0, gl.frameCount);
		// Taken before sizing, so the await can require a frame time stamped after this
		// surfaceChanged.
		long sized = System.currentTimeMillis();
		view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, GameView.screenWidth, GameView.screenHeight);

		// onFrameStart stamps the frame time, onFrameReady runs the timers that bring up the menu,
		// drawFrame counts the frames it draws
		Field drawn = GameView.GameLoop.class.getDeclaredField("frameCount");
		drawn.setAccessible(true);
		GameView.GameLoop loop = view.registerCallbacks();
		// The game loop's own frame count must keep up with the render thread's count, so the
		// frames counted by the thread also went through the loop.
		assertTrue(Play.await(() -> Game.lastTimeMs >= sized && "menu".equals(Game.screenManager.getCurrentLevelName())
				&& gl.frameCount > 3 && frames(drawn, loop) >= gl.frameCount, 15));

		int flowing = gl.frameCount;
		assertTrue(Play.await(() -> gl.frameCount > flowing + 10, 10));
		// GameView.stopRenderThread -> RenderThread.requestStop: no more frames, the thread idles
		view.stopRenderThread();
		// The first idle lets any frame already in flight finish. The counts taken after it must
		// stay fixed over the next second.
		Play.idle(0.5f);
		int frames = gl.frameCount, drawnFrames = frames(drawn, loop);
		Play.idle(1f);
		assertEquals(frames, gl.frameCount);
		assertEquals(drawnFrames, frames(drawn, loop));
		assertTrue(gl.isAlive());

		Game.engineRunning = false;
		gl.join(3000);
		// Clearing engineRunning ends the thread, which stayed alive after stopRenderThread.
		assertFalse(gl.isAlive());
	}

	private static int frames(Field drawn, GameView.GameLoop loop) {
		try {
			return drawn.getInt(loop);
		} catch (IllegalAccessException e) {
			throw new AssertionError(e);
		}
	}
}
