/*
 * Every test starts from a Robolectric activity at quality 2 with a freshly notified surface. The
 * tests check that GlSprite sizes are texture pixels halved into game pixels and that tweens
 * settle exactly on their targets. They also check that the running game carries on after its
 * surface is destroyed and made again.
 */
package evvadex.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.PixelFormat;

import evvadex.engine_gl.Display;
import evvadex.engine_gl.SceneNodes;
import evvadex.engine_gl.SpriteRenderer;
import evvadex.engine_gl.TextureManager;
import evvadex.huntress.Game;
import evvadex.huntress.Play;
import evvadex.huntress.main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sprites built from the placeholder assets as a level's layout builds them, at the first launch's 2x scale; the game view's surface. */
@RunWith(RobolectricTestRunner.class)
public class SpriteAssetsTest {

	@Before
	public void surfaceCreated() {
		Game.gameActivity = Robolectric.buildActivity(main.class).get();
		// The scale is set before any sprite is built, since the halving in every test depends on
		// it.
		Game.graphicsQuality = 2;
		Display.notifySurfaceCreated();
	}

	@Test
	public void glSpriteTakesTheSizeOfItsImage() {
		// img2x/menu/but_play.sgt is 372x300; sprites measure in 1x game pixels
		GlSprite sprite = new GlSprite("play", "img/menu/but_play.png");
		assertEquals(186, sprite.getWidth());
		assertEquals(150, sprite.getHeight());
	}

	@Test
	public void missingTextureFallsBackToTheBlankSlot() {
		GlSprite sprite = new GlSprite("gone", "img/menu/no_such_image.png");
		// Rendering forces the texture load. The failed load leaves the sprite on texture slot 0,
		// which is 16 pixels wide, so at 2x it measures 8 by 8.
		sprite.render();
		assertEquals(16, TextureManager.getWidth(0));
		assertEquals(16 / 2, sprite.getWidth());
		assertEquals(16 / 2, sprite.getHeight());
	}

	@Test
	public void slowTweensEndOnTheirTargets() {
		// 0.3 units and 0.0015 of alpha a frame: each step is below its threshold
		GlSprite sprite = new GlSprite("shade", "img/menu/but_play.png");
		sprite.setColor(0, 1, 1, 1);
		sprite.colorTo(1, 1, 1, 1, 20);
		sprite.moveTo(10, 0, 1);
		// 700 steps of 0.03 s make 21 s, past both the 20 s colour tween and the 1 s move. Both
		// must therefore reach their ends exactly instead of stopping a step short.
		for (int i = 0; i < 700; i++) sprite.update(0.03f);
		assertEquals(1, SpriteRenderer.colorAlpha[sprite.handle], 0);
		assertEquals(10, SceneNodes.transX[sprite.glId], 0);
	}

	@Test
	public void theGameRunsOnWhenItsSurfaceIsMadeAgain() {
		// Play.start brings the whole game up. The finally block stops it even when an assertion
		// fails, so later tests do not inherit a running loop.
		Play.start();
		try {
			assertTrue(Play.await(() -> "menu".equals(Game.screenManager.getCurrentLevelName()), 15));
			GameView view = Game.gameEngine;
			view.surfaceDestroyed(view.getHolder());
			view.surfaceCreated(view.getHolder());
			// The callbacks come in the order a device fires them: destroyed, created, then
			// changed at the current size. A timer that fires afterwards shows the update loop is
			// running again.
			view.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, GameView.screenWidth, GameView.screenHeight);
			boolean[] ran = new boolean[1];
			Game.timerService.schedule(this, () -> ran[0] = true, 0.1f);
			assertTrue(Play.await(() -> ran[0], 5));
		} finally {
			Play.stop();
		}
	}
}
