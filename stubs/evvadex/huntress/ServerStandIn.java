package evvadex.huntress;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.CRC32;

/**
 * STAND-IN for the game's server (not rebuilt; test class path only). AuthWorkerThread reaches it
 * through ByteUtil.decodeLength at -Dhuntress.server. One TCP connection per request: a line of
 * hex (two lower-case chars per byte) of payload + 4-byte key + big-endian CRC-32 of both, the
 * payload bytes shifted up by key[i % 4]; the reply line has the same format. It checks each
 * request and answers: serial (command 90) always refused (91 + refusal code REFUSAL), profile list
 * (command 3) an empty list, anything else no valid answer (an empty line).
 */
public class ServerStandIn {
	/** The refusal code of every serial: "serial is not valid". */
	public static final int REFUSAL = 2;

	/** Commands of the requests that passed the check, in order. */
	public final List<Integer> commands = new CopyOnWriteArrayList<>();
	private final ServerSocket socket;
	private final Random random = new Random();

	/** Serves on 127.0.0.1 at port (0 = a free one) and points huntress.server at it. */
	public static ServerStandIn start(int port) {
		try {
			ServerStandIn server = new ServerStandIn(new ServerSocket(port, 5, InetAddress.getLoopbackAddress()));
			System.setProperty("huntress.server", "127.0.0.1:" + server.socket.getLocalPort());
			return server;
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private ServerStandIn(ServerSocket socket) {
		this.socket = socket;
		Thread t = new Thread(this::serve, "server stand-in");
		t.setDaemon(true);
		t.start();
	}

	public void stop() {
		try { socket.close(); } catch (java.io.IOException e) {}
		System.clearProperty("huntress.server");
	}

	private void serve() {
		while (!socket.isClosed()) {
			try (Socket s = socket.accept()) {
				String line = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.US_ASCII)).readLine();
				s.getOutputStream().write((answer(line) + "\n").getBytes(StandardCharsets.US_ASCII));
			} catch (Exception e) {
				// closed, or a client that went away
			}
		}
	}

	private String answer(String line) {
		byte[] p = unpack(line);
		if (p == null || p.length < 4) return "";
		int command = (p[0] & 0xFF) << 24 | (p[1] & 0xFF) << 16 | (p[2] & 0xFF) << 8 | (p[3] & 0xFF);
		commands.add(command);
		if (command == 90) return pack(91, REFUSAL);
		if (command == 3) return pack(3, 0);
		return "";
	}

	/** The payload of a well-formed request, or null. */
	private static byte[] unpack(String hex) {
		if (hex == null || hex.length() % 2 != 0 || hex.length() < 16 || !hex.matches("[0-9a-f]*")) return null;
		byte[] b = new byte[hex.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		int n = b.length - 8;
		if (crc(b, n + 4) != ((b[n + 4] & 0xFF) << 24 | (b[n + 5] & 0xFF) << 16 | (b[n + 6] & 0xFF) << 8 | (b[n + 7] & 0xFF))) return null;
		byte[] payload = new byte[n];
		for (int i = 0; i < n; i++) payload[i] = (byte) (b[i] - b[n + i % 4]);
		return payload;
	}

	/** A reply: one command byte and a big-endian int. */
	private String pack(int command, int value) {
		byte[] b = { (byte) command, (byte) (value >> 24), (byte) (value >> 16), (byte) (value >> 8), (byte) value, 0, 0, 0, 0, 0, 0, 0, 0 };
		byte[] key = new byte[4];
		random.nextBytes(key);
		for (int i = 0; i < 5; i++) b[i] += key[i % 4];
		System.arraycopy(key, 0, b, 5, 4);
		int c = crc(b, 9);
		for (int i = 0; i < 4; i++) b[9 + i] = (byte) (c >> (24 - 8 * i));
		StringBuilder out = new StringBuilder();
		for (byte x : b) out.append(String.format("%02x", x & 0xFF));
		return out.toString();
	}

	private static int crc(byte[] b, int len) {
		CRC32 crc = new CRC32();
		crc.update(b, 0, len);
		return (int) crc.getValue();
	}
}
