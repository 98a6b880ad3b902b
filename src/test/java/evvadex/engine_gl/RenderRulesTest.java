/*
 * Checks the GL engine's render helpers under Robolectric, each on a small case with known
 * numbers. Some tests read private or static arrays by reflection to see the state the engine
 * builds: the vertex batch's index buffer, sprite vertex data and text lines. The matrix test
 * traces one point through compose, invert and multiply. The asset test sets static Game fields,
 * so the @After hook clears the save data those fields leave behind.
 */
package evvadex.engine_gl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import evvadex.huntress.DataHolder;
import evvadex.huntress.Game;
import evvadex.huntress.main;

import java.lang.reflect.Field;
import java.nio.CharBuffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
public class RenderRulesTest {

	@After
	public void reset() {
		// Game.saveData is static, so a profile set in the asset path test would otherwise carry
		// into later tests in the same run.
		Game.saveData = null;
	}

	@Test
	public void quadsAreTwoTrianglesOverTheirOwnFourCorners() throws ReflectiveOperationException {
		VertexBatch batch = new VertexBatch();
		// Eight vertices make two quads, and each quad takes six indices, so twelve entries are
		// read back.
		batch.allocate(8, 35, -1);
		Field f = VertexBatch.class.getDeclaredField("indexBuffer");
		f.setAccessible(true);
		char[] indices = new char[12];
		((CharBuffer) f.get(batch)).get(indices);
		// corners (0,0), (1,0), (0,1), (1,1): the triangles share the (1,0)-(0,1) diagonal
		assertArrayEquals(new char[] {0, 1, 2, 2, 1, 3, 4, 5, 6, 6, 5, 7}, indices);
	}

	@Test
	public void targetMinusOneIsACanvasThatDrawsNowhere() {
		CanvasRenderer renderer = new CanvasRenderer();
		// Target -1 gives the canvas nothing to draw on; the test passes as long as clearing and
		// resetting the matrix throw nothing.
		renderer.selectTarget(-1);
		renderer.clearColor(0);
		renderer.resetMatrix();
	}

	@Test
	public void reconfiguredSpriteMeasuresItsClipAgainstTheNewFrame() throws ReflectiveOperationException {
		// Texture slots are static, so the table is reset before the 64 and 32 pixel blank
		// textures are created.
		TextureManager.reset();
		int big = TextureManager.createBlank(64, 64, 1, false, 3), small = TextureManager.createBlank(32, 32, 1, false, 3);
		int sprite = SpriteRenderer.createSprite();
		SpriteRenderer.configureSprite(sprite, big, 0, 0, 0, 0, 1, 1, 1f);
		// The clip is set while the 64 pixel frame is in place, where 16 pixels would measure
		// 0.25; it must be measured again when the frame changes.
		SpriteRenderer.setClipRect(sprite, 0, 0, 16, 16);
		SpriteRenderer.configureSprite(sprite, small, 0, 0, 0, 0, 1, 1, 1f);
		// The static vertexPositions array holds four floats per sprite, and entry 2 of this
		// sprite's four is compared with 16 / 32.
		Field f = SpriteRenderer.class.getDeclaredField("vertexPositions");
		f.setAccessible(true);
		// a 16 pixel clip is half of the 32 pixel frame
		assertEquals(0.5f, ((float[]) f.get(null))[sprite * 4 + 2], 1e-6f);
		SpriteRenderer.freeSprite(sprite);
	}

	@Test
	public void textLinesLoseTheirTildesTheLastAndALoneOneToo() throws ReflectiveOperationException {
		TextLayout layout = new TextLayout();
		// A leading tilde, a trailing tilde and a line made of a single tilde are all dropped, so
		// "~" becomes an empty line and "~Ab~" becomes "Ab".
		layout.setText("~\n~Ab~");
		Field f = TextLayout.class.getDeclaredField("lines");
		f.setAccessible(true);
		assertArrayEquals(new String[] {"", "Ab"}, (String[]) f.get(layout));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // text has a width to fit
	public void fittingTextShrinksFromTheSizeSetNotFromTheLastFit() {
		TextLayout layout = new TextLayout();
		layout.setScale(0.5f);
		layout.setMaxWidth(10);
		layout.setTextSize(20);
		layout.setText("a line far wider than ten pixels");
		// The same over-wide text is set a second time; if fitting started from the size the first
		// call left, the second call would shrink it further.
		layout.setText("a line far wider than ten pixels");
		assertEquals(10f, layout.getPaint().getTextSize(), 1e-6f);
	}

	@Test
	public void invertGoesBackToLocalSpaceAndProductsMayOverwriteAnOperand() {
		float[] m = new float[32], parent = new float[16], inverse = new float[16], p = new float[3];
		// scale 2 and a quarter turn about the pivot (1, 0), which lands on (10, 20)
		MatrixMath.compose2D(m, 16, 1, 0, 2, 2, (float) (Math.PI / 2), 10, 20, 0);
		// Tracing (2, 0): subtracting the pivot gives (1, 0), scaling by 2 gives (2, 0), the
		// quarter turn gives (0, 2), and adding the offset (10, 20) gives (10, 22).
		MatrixMath.transformPoint(m, 16, 2, 0, 0, p);
		assertArrayEquals(new float[] {10, 22, 0}, p, 1e-4f);
		// The inverse is written to its own array at offset 0 and maps the world point (10, 22)
		// back to the local point (2, 0).
		MatrixMath.invert(m, 16, inverse, 0);
		MatrixMath.transformPoint(inverse, 0, 10, 22, 0, p);
		assertArrayEquals(new float[] {2, 0, 0}, p, 1e-4f);

		// a child's world matrix written over its local one (SceneNodes)
		MatrixMath.compose2D(parent, 0, 0, 0, 1, 1, 0, 5, 0, 0);
		// The destination at offset 16 is also an operand, so the product must be built from the
		// old values before any are overwritten; the parent's shift of 5 in x turns (10, 22) into
		// (15, 22).
		MatrixMath.multiply(m, 16, parent, 0, m, 16);
		MatrixMath.transformPoint(m, 16, 2, 0, 0, p);
		assertArrayEquals(new float[] {15, 22, 0}, p, 1e-4f);
	}

	@Test
	public void texturePathsFollowTheScaleAndFallBackFromTheRussianFolder() {
		int[] qualities = {1, 2, 4};
		String[] folders = {"img1x/", "img2x/", "img/"};
		// Qualities 1, 2 and 4 pick img1x/, img2x/ and plain img/; .jpg becomes .sgo, .png becomes
		// .sgt, and a path outside img/ is left unchanged.
		for (int i = 0; i < 3; i++) {
			Game.graphicsQuality = qualities[i];
			assertEquals(folders[i] + "menu/main.sgo", TextureManager.resolveAssetPath("img/menu/main.jpg"));
			assertEquals(folders[i] + "menu/free.sgt", TextureManager.resolveAssetPath("img/menu/free.png"));
		}
		assertEquals("xml/fonts/fontsys.xml", TextureManager.resolveAssetPath("xml/fonts/fontsys.xml"));

		// language 2 looks in img2x/menu/rus/ first; there is no such copy, so the plain image loads
		Game.gameActivity = Robolectric.buildActivity(main.class).get();
		Game.graphicsQuality = 2;
		Game.saveData = new DataHolder();
		Game.saveData.getSaveData().Lang = 2;
		TextureManager.reset();
		int slot = TextureManager.load("img/menu/but_play.png", false, 1, 1.0f);
		// 372 by 300 is the size this test expects from the plain image once the language copy is
		// not found.
		assertEquals(372, TextureManager.getScaledWidth(slot));
		assertEquals(300, TextureManager.getScaledHeight(slot));
	}
}
