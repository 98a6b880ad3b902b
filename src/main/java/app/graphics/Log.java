package app.graphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Engine log (android.util.Log, tag "Huntress") and handle-based reading of the activity's assets.
 * An opened asset is read whole; its handle keeps the bytes and a read position until closed.
 */
public class Log {
	private static final String TAG = "Huntress";
	private static final HashMap<Integer, byte[]> files = new HashMap<Integer, byte[]>();
	private static final HashMap<Integer, Integer> positions = new HashMap<Integer, Integer>();
	private static int nextHandle = 0;

	// level 0 info, 1 warning, 2 error
	public static void print(int level, String tag, String msg) {
		android.util.Log.println(android.util.Log.INFO + level, tag, msg);
	}

	public static void print(String msg) {
		print(0, TAG, msg);
	}

	public static void write(int level, String tag, String msg) {
		print(level, tag, msg);
	}

	public static void write(String msg) {
		print(0, TAG, msg);
	}

	public static void warn(String msg) {
		print(1, TAG, msg);
	}

	public static void error(String msg) {
		print(2, TAG, msg);
	}

	// nothing is buffered: every line goes straight to android.util.Log
	public static void flush() {
	}

	public static long now() {
		return System.currentTimeMillis();
	}

	public static void freeMemory() {
		System.gc();
	}

	// flags are accepted for the callers' sake; paths come resolved, so every open reads the asset
	public static synchronized int open(String path, int flags) {
		try {
			InputStream in = evvadex.huntress.Game.gameActivity.getAssets().open(path);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) != -1; )
				out.write(buf, 0, n);
			in.close();
			files.put(nextHandle, out.toByteArray());
			positions.put(nextHandle, 0);
			return nextHandle++;
		} catch (IOException e) {
			return -1;
		}
	}

	public static boolean exists(String path, int flags) {
		try {
			evvadex.huntress.Game.gameActivity.getAssets().open(path).close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static synchronized int size(int handle) {
		byte[] data = files.get(handle);
		return data == null ? -1 : data.length;
	}

	// copies up to len bytes into buf at off; -1 at the end of the file or for an unknown handle
	public static synchronized int read(int handle, byte[] buf, int off, int len) {
		byte[] data = files.get(handle);
		if (data == null)
			return -1;
		int pos = positions.get(handle);
		int n = Math.min(len, data.length - pos);
		if (n <= 0)
			return -1;
		System.arraycopy(data, pos, buf, off, n);
		positions.put(handle, pos + n);
		return n;
	}

	public static synchronized void close(int handle) {
		files.remove(handle);
		positions.remove(handle);
	}

	// the unread rest of the file; null for an unknown handle
	public static synchronized InputStream openStream(int handle) {
		byte[] data = files.get(handle);
		if (data == null)
			return null;
		int pos = positions.get(handle);
		return new ByteArrayInputStream(data, pos, data.length - pos);
	}

	public static InputStream getStream(int handle) {
		return openStream(handle);
	}
}
