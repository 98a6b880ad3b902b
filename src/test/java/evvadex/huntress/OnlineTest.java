/*
 * Plays the game through Play against a ServerStandIn on a free loopback port, which is started
 * before each test and stopped after it. Each test checks two things: the commands of the requests
 * that reached the server, and what Play.screen shows. The fixture keeps the default uncaught
 * exception handler it found and restores it after each test, because the crash test and main's
 * start both replace it.
 */
package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.view.KeyEvent;

import evvadex.engine.ByteUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/** The game's online services against the server stand-in, its permission answers and crash handler. */
@RunWith(RobolectricTestRunner.class)
public class OnlineTest {
	/**
	 * A fresh instance is made for each test; port 0 lets the system pick a free one.
	 */
	private ServerStandIn server;
	/**
	 * JUnit builds a new OnlineTest for each test, so this captures the handler before that test's
	 * Play.start installs main's.
	 */
	private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();

	@Before
	public void serve() {
		// start also sets huntress.server to this server's port, so the game's requests reach it.
		server = ServerStandIn.start(0);
	}

	@After
	public void stop() {
		// Play.stop halts the game's threads before the socket closes and huntress.server is
		// cleared.
		Play.stop();
		server.stop();
		Thread.setDefaultUncaughtExceptionHandler(handler);
	}

	@Test
	public void aSerialComesBackRefusedWithItsCodeAndItsDialog() {
		Play.start();
		// the serial entry dialog (what showResultMessage shows for code 1; nothing in this version opens it)
		ByteUtil.showDialog(Strings.get("please.enter.your.serial.without.spaces"), "");
		Play.idle(0.2f);
		Play.step("type ABCD1234EFGH5678");
		// 91 is the reply command that ServerStandIn packs for a serial. The worker runs on its
		// own thread, so the test waits up to 20 s.
		assertTrue(Play.await(() -> Game.loaderThread.getResultState() == 91, 20));
		// Only requests that pass the CRC check are recorded; exactly one, command 90, was sent.
		assertEquals(Arrays.asList(90), server.commands);
		// The reply's value, REFUSAL (2), comes back as the news code.
		assertEquals(ServerStandIn.REFUSAL, Game.loaderThread.getNewsCode());
		Game.loaderThread.showResultMessage();
		Play.idle(0.2f);
		// "dialog: " appears only while an AlertDialog is showing; the screen is passed as the
		// failure message.
		assertTrue(Play.screen(), Play.screen().contains("dialog: ") && Play.screen().contains(Strings.get("serial.is.not.valid.application.will.now.exit")));
	}

	@Test
	public void restoringProfilesGetsAnEmptyListAndKeepsTheLocalProfile() {
		MenuTest.startToMenu();
		// A local profile in save slot 0 exists before the restore, so the test can check that it
		// survives.
		Game.saveData.createUniqueProfile(0, "Anna");
		Play.tap(120, 175);
		// The profiles page is open once the menu's but_play is hidden and but_main_menu shows.
		assertTrue(Play.await(() -> !Play.element("but_play").isVisible() && Play.element("but_main_menu").isVisible(), 20));
		// empty_field7 resting at x 76 means the slots have settled, the same check
		// ProfilesTest.awaitSlots uses.
		assertTrue(Play.await(() -> Play.element("empty_field7").getRenderX() == 76, 20));
		// the restore button stays hidden on every page; holding the d-pad centre 3 s asks instead
		Game.gameEngine.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		assertTrue(Play.await(() -> Play.screen().contains(Strings.get("do.you.want.to.restore.profiles.from.server.press.yes.and.wait.3.10.seconds")), 20));
		Play.step("press yes");
		// empty_field1 leaving x 76 shows the slots moving again after yes.
		assertTrue(Play.await(() -> Play.element("empty_field1").getRenderX() != 76, 20));
		// A single request, command 3, answered with an empty list.
		assertEquals(Arrays.asList(3), server.commands);
		assertTrue(Play.await(() -> Play.element("empty_field7").getRenderX() == 76, 20));
		assertTrue(Play.element("text_field1").isVisible());
		// The empty list leaves slot 1 showing the local profile as "Anna/-".
		assertEquals("Anna/-", Play.text(Play.element("text_field1")));
	}

	@Test
	public void theStartAsksForStorageADenialIsAskedForOnceMoreAndAGrantedOneAsksForARestart() {
		Play.start();
		main activity = Play.controller.get();
		ShadowActivity.PermissionsRequest first = shadowOf(activity).getLastRequestedPermission();
		// The first request uses code 200 and asks for write and then read storage.
		assertEquals(200, first.requestCode);
		String[] storage = { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE };
		assertEquals(Arrays.asList(storage), Arrays.asList(first.requestedPermissions));
		int[] denied = { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED };
		activity.onRequestPermissionsResult(200, storage, denied);
		ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
		// After the first denial the activity asks once more, as a new request object.
		assertNotSame(first, asked);
		activity.onRequestPermissionsResult(200, storage, denied);
		// A second denial asks nothing further, so the last request is still the same object.
		assertSame(asked, shadowOf(activity).getLastRequestedPermission());

		// A result with one of the two permissions granted leads to the restart message.
		activity.onRequestPermissionsResult(200, storage, new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED });
		Play.idle(0.2f);
		assertTrue(Play.screen(), Play.screen().contains(Strings.getString("please.restart.the.game")));
	}

	@Test
	public void aCrashIsLoggedHereAndPassedToThePreviousHandler() {
		List<Throwable> passed = new ArrayList<>();
		// This handler is installed before Play.start so that main's handler finds it as the
		// previous one.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed.add(e));
		Play.start();
		Throwable crash = new IllegalStateException("boom");
		// The default handler is now main's; calling it directly reproduces a crash.
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
		// The previous handler received the crash exactly once.
		assertEquals(Arrays.asList(crash), passed);
		assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.throwable == crash));
		// The message line is awaited for up to 2 s, since it may be logged later than the
		// throwable entry.
		assertTrue(Play.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("IllegalStateException: boom")), 2));
	}
}
