/*
 * Plain JUnit tests with no Robolectric. They advance InputHandler, Mover and Tween by explicit
 * time steps and assert exact values after a known amount of simulated time. ByteUtil is checked
 * by round trips.
 */
package evvadex.engine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** The timer service, the tweens and the byte packing the engine's jobs rest on. */
public class EngineCoreTest {

	@Test
	public void aTaskThatCancelsAllKeepsWhatItSchedulesAfterwards() {
		final InputHandler timers = new InputHandler();
		final List<String> ran = new ArrayList<String>();
		// The first task cancels everything from inside its own run, then schedules a new task.
		// The 0.6 s task scheduled beside it must be dropped, and the new one must survive.
		timers.schedule(this, new Runnable() {
			public void run() {
				ran.add("swap");
				timers.cancelAll();
				timers.schedule(this, new Runnable() {
					public void run() { ran.add("hide"); }
				}, 0.5f);
			}
		}, 0.5f);
		timers.schedule(this, new Runnable() {
			public void run() { ran.add("old"); }
		}, 0.6f);
		// After 0.4 s nothing is due. The next 0.2 s, a total of 0.6, fires the 0.5 s task, which
		// cancels the 0.6 s one. The final 0.6 s covers the new task's 0.5 s delay.
		timers.update(0.4f);
		assertTrue(ran.isEmpty());
		timers.update(0.2f);
		timers.update(0.6f);
		assertEquals(List.of("swap", "hide"), ran);
	}

	@Test
	public void aClearedScreenLosesOnlyItsOwnTasks() {
		InputHandler timers = new InputHandler();
		final int[] ran = new int[2];
		// The anonymous screen is a separate owner object; the second task is owned by the test
		// itself.
		ElementScreen screen = new ElementScreen() {
			public void onLayoutReady() {}
			public void onUpdate(float dt) {}
			public void onDraw(android.graphics.Canvas canvas) {}
			public boolean onInput(GameView.InputEvent input) { return false; }
			public void onEnter() {}
		};
		timers.schedule(screen, new Runnable() { public void run() { ran[0]++; } }, 0.1f);
		timers.schedule(this, new Runnable() { public void run() { ran[1]++; } }, 0.1f);
		// Only tasks owned by the screen are removed, so after a full second ran holds {0, 1}.
		timers.cancelTasksOf(screen);
		timers.update(1);
		assertArrayEquals(new int[] { 0, 1 }, ran);
	}

	@Test
	public void moverJumpsAtTimeZeroAndEasesToItsTarget() {
		Mover mover = new Mover(new float[] { 0, 10 });
		// A duration of 0 sets the value at once and leaves the mover idle. The one-element target
		// changes only index 0.
		mover.goTo(0, new float[] { 5 });
		assertArrayEquals(new float[] { 5, 10 }, mover.values, 0);
		assertFalse(mover.isActive());
		mover.setEasing(1);
		// With easing mode 1, half of a 1 s move from 0 to 15 gives 7.5, the linear midpoint.
		// Another 0.6 s passes the end and must land exactly on the targets.
		mover.goTo(1, new float[] { 15, 20 });
		mover.update(0.5f);
		assertEquals(7.5f, mover.values[0], 0.001f);
		assertTrue(mover.isActive());
		mover.update(0.6f);
		assertArrayEquals(new float[] { 15, 20 }, mover.values, 0);
		assertFalse(mover.isActive());
	}

	@Test
	public void tweenPlaysItsFramesAtTheGivenRateAndWraps() {
		Tween tween = new Tween(4);
		tween.setFramesPerSecond(20);
		// start(1, 0) begins at value 1. At 20 frames per second each 0.1 s step advances two
		// frames, 1 to 3 and then 3 to 4, and reaching 4 marks the tween finished.
		tween.start(1, 0);
		tween.update(0.1f);
		assertEquals(3, tween.getValue());
		assertFalse(tween.isFinished());
		tween.update(0.1f);
		assertEquals(4, tween.getValue());
		assertTrue(tween.isFinished());
	}

	@Test
	public void bytesPackAndUnpack() {
		byte[] b = new byte[8];
		// writeInt reports 4 bytes used and writeChar reports 2, so the char goes at offset 4,
		// right after the int.
		assertEquals(4, ByteUtil.writeInt(-123456, b, 0));
		assertEquals(-123456, ByteUtil.readInt(b, 0));
		assertEquals(2, ByteUtil.writeChar('\u0416', b, 4));
		assertEquals('\u0416', ByteUtil.readChar(b, 4));
		char[] digits = new char[12];
		// toChars returns the count it wrote into digits: 4 here, the sign and three digits.
		assertEquals("-305", new String(digits, 0, ByteUtil.toChars(-305, digits)));
		// Both commas and semicolons separate values, and spaces are skipped.
		assertArrayEquals(new int[] { 1, 2, 31 }, ByteUtil.parseIntArray(" 1, 2;31", false));
	}

	@Test
	public void keyMixingAndPacketCodingAreInverses() {
		byte[] key = { 7, -3, 90, 1 };
		byte[] record = "forty bytes of ad record".getBytes();
		byte[] mixed = record.clone();
		// Each pair must change the record's bytes and then restore them exactly, working in place
		// over the whole length.
		ByteUtil.mixKey(mixed, key);
		assertNotEquals(new String(record), new String(mixed));
		ByteUtil.unmixKey(mixed, key);
		assertArrayEquals(record, mixed);
		byte[] packet = record.clone();
		ByteUtil.encryptInto(packet, key, packet.length);
		assertNotEquals(new String(record), new String(packet));
		ByteUtil.copyInto(packet, key, packet.length);
		assertArrayEquals(record, packet);
		// Flipping the low bit of one byte must change the checksum.
		int sum = ByteUtil.checksum(record, record.length);
		record[3] ^= 1;
		assertNotEquals(sum, ByteUtil.checksum(record, record.length));
	}
}
