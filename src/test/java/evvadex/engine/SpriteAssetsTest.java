package evvadex.engine;

import static org.junit.Assert.assertEquals;

import evvadex.engine_gl.Display;
import evvadex.engine_gl.TextLayer;
import evvadex.engine_gl.TextureManager;
import evvadex.huntress.Game;
import evvadex.huntress.main;

import java.lang.reflect.Field;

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

	@Test
	public void buttonAndTextLabelsShowTheirCaptions() throws ReflectiveOperationException {
		// as ElementScreen builds a <button caption=...> and a <text caption=...>
		Button button = new Button("b", "img/menu/but_play.png", "fonts/BKANT.TTF", 1, 3, "Play on");
		assertEquals("Play on", shown(button, "label"));
		assertEquals(50, button.getHeight());
		TextSprite text = new TextSprite("time");
		text.setText("fonts/BKANT.TTF");
		text.updateText("0:00");
		assertEquals("0:00", shown(text, "text"));
	}

	private static String shown(Object sprite, String field) throws ReflectiveOperationException {
		Field f = sprite.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return ((TextLayer) f.get(sprite)).getText();
	}
}
