/*
 * Checks Log's asset-handle API against the bytes read directly from the activity's assets. It
 * covers existence checks, opening, sizing, chunked reads and stream access. Two handles are
 * opened on one file, so one can be closed while the other stays usable.
 */
package app.graphics;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import evvadex.huntress.Game;
import evvadex.huntress.main;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

	@Test
	public void handlesReadAnAssetInChunksAndCloseOnce() throws IOException {
		// The activity is set first because the reference bytes are read from its assets.
		Game.gameActivity = Robolectric.buildActivity(main.class).get();
		String path = "xml/levels/menu.xml";
		byte[] file = bytes(Game.gameActivity.getAssets().open(path));
		assertTrue(Log.exists(path, 0));
		assertFalse(Log.exists("xml/levels/none.xml", 0));
		// A missing file gives handle -1 rather than an exception.
		assertEquals(-1, Log.open("xml/levels/none.xml", 0));

		// two handles on one file read independently
		int a = Log.open(path, 0), b = Log.open(path, 0);
		assertEquals(file.length, Log.size(a));
		byte[] buf = new byte[file.length];
		int off = 0;
		// Each call asks for at most 100 bytes until read returns -1, so a longer file takes
		// several calls. The offset advances by the count each call actually returned.
		for (int n; (n = Log.read(a, buf, off, Math.min(100, buf.length - off))) != -1; ) off += n;
		assertArrayEquals(file, buf);
		assertArrayEquals(file, bytes(Log.openStream(b)));

		Log.close(a);
		// Closing twice must not throw. Afterwards the closed handle reads -1 and sizes -1, while
		// b stays open and keeps its size.
		Log.close(a);
		assertEquals(-1, Log.read(a, buf, 0, 10));
		assertEquals(-1, Log.size(a));
		assertEquals(file.length, Log.size(b));
		Log.close(b);
	}

	private static byte[] bytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != -1; ) out.write(c);
		return out.toByteArray();
	}
}
