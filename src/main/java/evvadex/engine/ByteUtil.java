package evvadex.engine;

import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.provider.Settings;

import evvadex.huntress.Game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Arrays;
import java.util.Random;
import java.util.zip.CRC32;

// Static helpers: byte packing, checksums, packet coding, private storage, dialogs, device and server.
public class ByteUtil {
	private static final String TAG = "Devilry Huntress";
	private static final char[] HEX = "0123456789abcdef".toCharArray();
	private static Random random = new Random();

	// big-endian packing; each write returns the bytes written
	public static int writeInt(int v, byte[] b, int off) {
		b[off] = (byte)(v >> 24); b[off + 1] = (byte)(v >> 16); b[off + 2] = (byte)(v >> 8); b[off + 3] = (byte)v;
		return 4;
	}

	public static int readInt(byte[] b, int off) {
		return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
	}

	public static int writeShort(int v, byte[] b, int off) {
		b[off] = (byte)(v >> 8); b[off + 1] = (byte)v;
		return 2;
	}

	public static int writeChar(char c, byte[] b, int off) {
		return writeShort(c, b, off);
	}

	public static char readChar(byte[] b, int off) {
		return (char)((b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF));
	}

	public static byte charToByte(char c) { return (byte)c; }
	public static byte encodeChar(char c) { return (byte)c; }
	public static byte toNameByte(char c) { return (byte)c; }

	// decimal digits of v into out from index 0; returns their count
	public static int toChars(int v, char[] out) {
		String s = Integer.toString(v);
		s.getChars(0, s.length(), out, 0);
		return s.length();
	}

	// "1, 2,3" -> {1,2,3}; hex reads the numbers in base 16
	public static int[] parseIntArray(String s, boolean hex) {
		String[] parts = s.trim().split("[,;\\s]+");
		int[] r = new int[parts.length];
		for (int i = 0; i < parts.length; i++) r[i] = Integer.parseInt(parts[i], hex ? 16 : 10);
		return r;
	}

	public static byte[] copyRange(byte[] b, int from, int to) { return Arrays.copyOfRange(b, from, to); }
	public static byte[] allocate(int n) { return new byte[n]; }

	// checksums: CRC-32 of the bytes
	public static int calcChecksum(byte[] b, int off, int len) {
		CRC32 crc = new CRC32();
		crc.update(b, off, len);
		return (int)crc.getValue();
	}

	public static int computeChecksum(byte[] b, int len) { return calcChecksum(b, 0, len); }
	public static int checksum(byte[] b, int len) { return calcChecksum(b, 0, len); }

	public static void mixBytes(byte[] res, byte[] seed) {
		for (int i = 0; i < 4; i++) res[i] ^= seed[i];
	}

	// keyed byte shifts: encryptInto/unmixKey add the repeating key, copyInto/mixKey take it off again
	public static byte[] keyBytes(String s) { return s == null ? new byte[0] : s.getBytes(); }
	public static void encryptInto(byte[] b, byte[] key, int len) { shift(b, key, len, 1); }
	public static void copyInto(byte[] b, byte[] key, int len) { shift(b, key, len, -1); }
	public static void unmixKey(byte[] b, byte[] key) { shift(b, key, b.length, 1); }
	public static void mixKey(byte[] b, byte[] key) { shift(b, key, b.length, -1); }

	private static void shift(byte[] b, byte[] key, int len, int sign) {
		for (int i = 0; i < len && key.length > 0; i++) b[i] += sign * key[i % key.length];
	}

	public static void fillRandom(byte[] b) { random.nextBytes(b); }

	// nothing is kept to wipe: no licence state is ever stored
	public static void wipeKeys() {}

	// packets travel as two lower-case hex chars per byte
	public static void encodeBytes(byte[] b, char[] out, int len) {
		for (int i = 0; i < len; i++) { out[2 * i] = HEX[(b[i] >> 4) & 15]; out[2 * i + 1] = HEX[b[i] & 15]; }
	}

	public static void decodeChars(char[] in, byte[] out, int len) { decodeCharsAt(in, 0, out, len); }

	public static void decodeCharsAt(char[] in, int off, byte[] out, int len) {
		for (int i = 0; i < len; i++) out[i] = (byte)(Character.digit(in[off + 2 * i], 16) << 4 | Character.digit(in[off + 2 * i + 1], 16));
	}

	// hidden strings and textures stay hidden: decode leaves letters a-z, decrypt leaves the data as is
	public static void decode(byte[] buf, byte[] key, int len) {
		for (int i = 0; i < len; i++) buf[i] = (byte)('a' + (buf[i] & 0xFF) % 26);
	}

	public static void decrypt(byte[] data, byte[] key, int len) {}

	// storage in the activity's private files; a missing or unreadable file reads as null
	private static byte[] load(String name) {
		try (InputStream in = Game.gameActivity.openFileInput(name)) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			return out.toByteArray();
		} catch (Exception e) {
			return null;
		}
	}

	private static boolean store(String name, byte[] data, int len) {
		try (OutputStream out = Game.gameActivity.openFileOutput(name, Context.MODE_PRIVATE)) {
			out.write(data, 0, len);
			return true;
		} catch (Exception e) {
			log("cannot write " + name + ": " + e);
			return false;
		}
	}

	public static void read(String name, byte[] dst) {
		byte[] b = load(name);
		if (b != null) System.arraycopy(b, 0, dst, 0, Math.min(b.length, dst.length));
	}

	public static void write(String name, byte[] data, int len) { store(name, data, len); }
	public static byte[] readStored(String name) { return load(name); }
	public static void writeStored(byte[] data, String name) { store(name, data, data.length); }
	public static byte[] readStoredBytes(String name) { return load(name); }
	public static void storeBytes(byte[] data, String name) { store(name, data, data.length); }
	public static boolean hasFlag(String name) { return load(name) != null; }
	public static void writeFlag(String name, byte[] data, int len) { store(name, data, len); }
	public static void saveFile(String name, byte[] data, int len) { store(name, data, len); }

	public static void saveInt(int v, String name) {
		byte[] b = new byte[4];
		store(name, b, writeInt(v, b, 0));
	}

	// time, randomness, sleeping
	public static long currentTime() { return System.currentTimeMillis(); }
	public static int randomBelow(int n) { return random.nextInt(n); }
	public static void initialize() { random.setSeed(System.nanoTime()); }
	public static int getDeviceClass() { return 0; }

	public static void sleep(int ms) {
		try { Thread.sleep(ms); } catch (InterruptedException e) {}
	}

	public static void sleepMillis(int ms) { sleep(ms); }

	// local log
	public static void log(String s) { android.util.Log.i(TAG, s); }
	public static void logRemote(String s) { android.util.Log.w(TAG, s); }
	public static void reportError(Throwable e) { log(stackTraceToString(e)); }

	public static String stackTrace(Throwable e) {
		String s = stackTraceToString(e);
		log(s);
		return s;
	}

	public static String stackTraceToString(Throwable e) {
		StringWriter w = new StringWriter();
		e.printStackTrace(new PrintWriter(w));
		return w.toString();
	}

	// dialogs run on GameView.dialogHandler; a button's code comes back as a type-7 event
	private static void post(int type, String text, String defaultText, int mode, int extra, int buttons) {
		GameView.DialogRequest r = new GameView.DialogRequest();
		r.type = type; r.message = text; r.defaultText = defaultText; r.mode = mode; r.extra = extra; r.buttonCount = buttons;
		Message m = GameView.dialogHandler.obtainMessage();
		m.arg1 = 1000;
		m.obj = r;
		GameView.dialogHandler.sendMessage(m);
	}

	public static void showMessage(String text, int yes, int no) { post(0, text, "", yes, no, 2); }
	public static void showMessage(String text, int ok) { post(1, text, "", ok, 0, 1); }
	public static void showMessage(String text, String defaultText, int ok, int cancel) { post(2, text, defaultText, ok, cancel, 2); }
	public static void showTextInput(String text, String defaultText, int ok) { post(2, text, defaultText, ok, 0, 1); }
	public static void showDialog(String text, String defaultText) { post(3, text, defaultText, 0, 0, 1); }
	public static void showFatalError(String text) { post(4, text, "", 0, 0, 1); }
	public static void showMessage(String text, boolean retry) { post(4, text, "", retry ? 1 : 0, 0, 1); }
	public static void showError(String text, boolean retry) { showMessage(text, retry); }

	public static void dismiss() {
		Message m = GameView.dialogHandler.obtainMessage();
		m.arg1 = 2000;
		GameView.dialogHandler.sendMessage(m);
	}

	// device identity: stand-ins derived from ANDROID_ID
	public static String readAndroidId(Context c) {
		String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
		return id == null ? "" : id;
	}

	// the device's 16-character ANDROID_ID stands in for the IMEI; any other id is hashed to 16 hex chars, never all zeros
	public static String readImei(Context c) {
		String id = readAndroidId(c);
		if (id.length() == 16) return id;
		long h = 1125899906842597L;
		for (char ch : id.toCharArray()) h = 31 * h + ch;
		return String.format("%016x", h | 1);
	}

	public static String getDeviceKey() { return readImei(Game.gameActivity); }
	public static String deviceId() { return Build.MODEL; }

	// network stand-ins: no connection is reported, news is always empty, posts stay in the local log
	public static boolean isNetworkAvailable() { return false; }
	public static byte[] exchange(byte[] b, int off, int len) { return new byte[0]; }
	public static void postChars(char[] chars, int len) { log("postChars: " + len + " chars not sent (no server)"); }

	// Round trip to the game server at -Dhuntress.server=host:port (default 127.0.0.1:7780): the
	// len chars go out as one ASCII line, the reply line comes back into buf. Returns the reply's
	// length, or 0 on any failure.
	public static int decodeLength(char[] buf, int len) {
		String[] addr = System.getProperty("huntress.server", "127.0.0.1:7780").split(":");
		try (Socket s = new Socket()) {
			s.connect(new InetSocketAddress(addr[0], addr.length > 1 ? Integer.parseInt(addr[1]) : 7780), 5000);
			s.setSoTimeout(10000);
			OutputStream out = s.getOutputStream();
			out.write((new String(buf, 0, len) + "\n").getBytes("US-ASCII"));
			out.flush();
			InputStream in = s.getInputStream();
			int n = 0;
			for (int c; n < buf.length && (c = in.read()) != -1 && c != '\n'; ) buf[n++] = (char)c;
			return n;
		} catch (Exception e) {
			log("server: " + e);
			return 0;
		}
	}
}
