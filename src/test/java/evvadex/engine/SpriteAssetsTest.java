package evvadex.engine;

import static org.junit.Assert.assertEquals;

import evvadex.engine_gl.Display;
import evvadex.engine_gl.TextureManager;
import evvadex.huntress.Game;
import evvadex.huntress.main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Sprites built from the placeholder assets as a level's layout builds them, at the first launch's 2x scale. */
@RunWith(RobolectricTestRunner.class)
public class SpriteAssetsTest {

	@Before
	public void surfaceCreated() {
		Game.gameActivity = Robolectric.buildActivity(main.class).get();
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
		sprite.render();
		assertEquals(16, TextureManager.getWidth(0));
		assertEquals(16 / 2, sprite.getWidth());
		assertEquals(16 / 2, sprite.getHeight());
	}
}
