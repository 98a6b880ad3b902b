/*
 * Runs real classes without the game loop. Each test sets only the statics it needs, such as
 * Game.gameActivity, Game.saveData and the device ids, and checks the results directly or through
 * Robolectric shadows.
 */
package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import evvadex.engine.ByteUtil;
import evvadex.engine.VideoAdManager;
import evvadex.engine_gl.OnAlarmReceiver;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The ad record, the alarm restart and the worker's failures, on the real classes without the game loop. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {

	@Test
	public void theAdRecordReadsBackWhatItWrote() {
		// get() builds the activity without running its lifecycle. VideoAdManager then uses it
		// together with androidId and saveData.
		Game.gameActivity = Robolectric.buildActivity(main.class).get();
		Game.androidId = "9774d56d682e549c";
		Game.saveData = new DataHolder();
		VideoAdManager.initialize(Game.gameActivity);
		VideoAdManager ads = VideoAdManager.getInstance();
		// Indices 0 and 39 are the two ends of the 40-byte record checked below.
		ads.writeByte(0, (byte) 5);
		ads.writeByte(39, (byte) -7);
		assertEquals(5, ads.readByte(0));
		assertEquals(-7, ads.readByte(39));
		byte[] stored = ByteUtil.readStored(StringDecoder.decode(14));
		assertEquals(40, stored.length);
		// The stored first byte differs from 5, so the record is not kept in the form it was
		// written.
		assertNotEquals(5, stored[0]);
	}

	@Test
	public void anEmptyDeviceIdWithPausedSetShowsTheErrorAndCloses() {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "0000000000000000");
		// Game.paused is static, so the finally block resets it for the tests that follow in this
		// JVM.
		Game.paused = true;
		try {
			main activity = Robolectric.buildActivity(main.class).setup().get();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("The device has returned empty IMEI. Try to restart your phone.", shadowOf(dialog).getMessage().toString());
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// The click's result reaches the activity only once the main looper runs.
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(activity.isFinishing());
		} finally {
			Game.paused = false;
		}
	}

	@Test
	public void theAlarmBroadcastStartsMain() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent(app, OnAlarmReceiver.class));
		// Idling the main looper delivers the broadcast to OnAlarmReceiver.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(main.class.getName(), started.getComponent().getClassName());
		// Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK.
		assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void anUploadGetsNoValidAnswerAndWithoutAServerTheSerialCheckFails() {
		ServerStandIn server = ServerStandIn.start(0);
		Game.saveData = new DataHolder();
		Game.deviceImei = "0123456789abcdef";
		AuthWorkerThread worker = new AuthWorkerThread();
		AuthWorkerThread.Request upload = new AuthWorkerThread.Request();
		upload.profile = new DataHolder.SaveDataProfile();
		upload.profile.name = "Anna";
		// executeRequest is called directly, and the assertions after server.stop expect its
		// exchange to be finished.
		worker.executeRequest(upload);
		server.stop();
		assertEquals(Arrays.asList(2), server.commands);
		// The upload is command 2. ServerStandIn answers it with an empty line, which leaves
		// status 2.
		assertEquals(2, worker.getStatus());

		// Nothing listens on loopback port 1, so the serial check cannot connect and ends in
		// result state 2.
		System.setProperty("huntress.server", "127.0.0.1:1");
		worker.submitSerial("ABCD1234");
		System.clearProperty("huntress.server");
		assertEquals(2, worker.getResultState());
	}
}
