/*
 * Drives the real activity through Play to check the main menu's buttons, its dialogs and the
 * activity lifecycle. Buttons are tapped at screen points, and dialog answers are pressed by their
 * text. Dialogs are checked through Play.screen() text and ShadowDialog, closing through
 * isFinishing, and opened pages through the next started intent. Settings that take effect on the
 * next start are checked by stopping Play and starting again, so they must survive in the saved
 * main data.
 */
package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import evvadex.engine.TouchableSprite;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The main menu's buttons and the activity's lifecycle, played through the real screen. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

	@After
	public void stop() {
		Play.stop();
	}

	/** Starts the game and waits until the main buttons have flown in and are unlocked. */
	static void startToMenu() {
		Play.start();
		awaitMenu();
	}

	static void awaitMenu() {
		// The exit button ends its entry at y 400; waiting for it to accept touches as well means
		// that taps which follow reach the buttons.
		assertTrue(Play.await(() -> !Play.element("profile").isVisible() && Play.element("but_exit").isVisible()
				&& Play.element("but_exit").getRenderY() == 400 && ((TouchableSprite) Play.element("but_exit")).isTouchable(), 20));
	}

	static boolean dialogShowing() {
		// getLatestDialog is null when no dialog has been shown.
		return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
	}

	static boolean closed() {
		return Play.controller.get().isFinishing();
	}

	private Intent nextStarted() {
		// Each call takes the next intent off the shadow's queue, so a second call returns the one
		// started after it.
		return shadowOf(Play.controller.get()).getNextStartedActivity();
	}

	@Test
	public void exitAsksAndOnlyYesSavesAndCloses() {
		startToMenu();
		// Neither HD button shows on the default screen.
		assertFalse(Play.element("btn_hd_off").isVisible() || Play.element("btn_hd_on").isVisible());
		Play.step("tap 160 425");
		assertTrue(Play.screen(), Play.screen().contains("Exit game? [Yes] [No]"));
		Play.step("press no");
		assertFalse(dialogShowing() || closed());
		// main.dat is deleted first, so its presence afterwards shows that Yes saved it.
		Play.controller.get().deleteFile("main.dat");
		Play.step("tap 160 425");
		Play.step("press yes");
		assertTrue(closed());
		assertTrue(Game.saveData.fileExists("/main.dat"));
	}

	@Test
	public void scoresAndCreditsOpenTheirWebPages() {
		startToMenu();
		Play.step("tap 160 305");
		Intent scores = nextStarted();
		assertEquals(Intent.ACTION_VIEW, scores.getAction());
		// Only the start of the scores address is checked.
		assertTrue(scores.getDataString(), scores.getDataString().startsWith("http://publisher.example/_huntress/"));
		Play.step("tap 160 365");
		assertEquals("http://publisher.example/index_ad.php", nextStarted().getDataString());
	}

	@Test
	public void fullVersionPromptOpensTheMarketAndCloses() {
		startToMenu();
		Play.step("tap 160 245");
		// Tapping the full-version button leaves a save pending until the prompt is answered.
		assertTrue(Game.pendingSave.isPending());
		Play.await(() -> { // the prompt takes taps after it has shown for a second of game time
			Play.tap(160, 240);
			return !Game.pendingSave.isPending();
		}, 5);
		Intent market = nextStarted();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=evvadex.huntress", market.getDataString());
		assertFalse(Game.pendingSave.isPending());
		// Answering the prompt clears the pending save and closes the activity once the store page
		// has been opened.
		assertTrue(closed());
	}

	@Test
	public void soundSwitchesOffAndOnAndSurvivesARestart() {
		startToMenu();
		Play.step("tap 35 125");
		assertTrue(Play.element("snd_button_off").isVisible() && !Play.element("snd_button_on").isVisible());
		Play.stop();
		startToMenu();
		// The sound setting is read back after the restart, so muting has been saved.
		assertTrue(Game.uiScreen.isMuted());
		assertTrue(Play.element("snd_button_off").isVisible() && !Play.element("snd_button_on").isVisible());
		Play.step("tap 35 125");
		assertFalse(Game.uiScreen.isMuted());
		assertTrue(Play.element("snd_button_on").isVisible());
	}

	@Test
	public void languageButtonAsksToRestartAndTheNextStartUsesTheOtherLanguage() {
		startToMenu();
		// Strings are English before the switch; after the restart Lang is 2 and the strings come
		// from the other language.
		assertEquals("Yes", LocaleStrings.getString("yes"));
		Play.step("tap 35 233");
		assertTrue(Play.screen(), Play.screen().contains("(Russian). [Yes] [No]"));
		Play.step("press yes");
		assertTrue(closed());
		Play.stop();
		startToMenu();
		assertEquals(2, Game.saveData.getSaveData().Lang);
		assertEquals("Да", LocaleStrings.getString("yes"));
		assertTrue(Play.element("but_ru").isVisible() && !Play.element("but_en").isVisible());
	}

	@Test
	@Config(qualifiers = "w480dp-h800dp-xhdpi")
	public void hdButtonShowsOnAWideScreenAndSwitchesHdOnForTheNextStart() {
		startToMenu();
		assertEquals(4, Game.pickTextureScale(Game.screenWidthRaw));
		assertEquals(2, Game.graphicsQuality);
		assertTrue(Play.element("btn_hd_off").isVisible() && !Play.element("btn_hd_on").isVisible());
		Play.step("tap 35 180");
		assertTrue(Play.screen(), Play.screen().contains("(HD). [Yes] [No]"));
		Play.step("press yes");
		assertTrue(closed());
		Play.stop();
		startToMenu();
		assertTrue(Game.saveData.getSaveData().HDOn);
		// With HDOn saved, the next start uses quality 4.
		assertEquals(4, Game.graphicsQuality);
		assertTrue(Play.element("btn_hd_on").isVisible() && !Play.element("btn_hd_off").isVisible());
	}

	@Test
	public void survivalWithNoCurrentSlotPlaysTheProfilePicked() throws Exception {
		startToMenu();
		Game.saveData.createUniqueProfile(0, "Bea");
		Play.step("tap 160 185");
		// The tap at (160, 185) brings up but_main_menu, and the test waits until it accepts
		// touches.
		assertTrue(Play.await(() -> ((TouchableSprite) Play.element("but_main_menu")).isTouchable(), 5));
		// the state Survival leaves when no current slot loads
		Field survival = MenuLevel.class.getDeclaredField("survivalMode");
		survival.setAccessible(true);
		survival.set(Game.screenManager.getLevel("menu"), true);
		// A current slot of -1 means no slot is loaded.
		Game.saveData.getSaveData().currentSlot = -1;
		Play.step("tap 160 98");
		// Picking the profile with (160, 98) and Yes makes it slot 0 and opens its board.
		Play.step("press yes");
		assertTrue(CampaignTest.shown("cardinal"));
		assertEquals(0, Game.saveData.getSaveData().currentSlot);
		assertEquals("Bea", Game.saveData.getCurrentProfile().name);
	}

	@Test
	public void backKeyOnTheMenuAsksToQuit() {
		startToMenu();
		Play.step("key BACK");
		assertTrue(Play.screen(), Play.screen().contains("Quit application? [Yes] [No]"));
		Play.step("press no");
		// Answering No must also leave the engine running, not paused.
		assertFalse(dialogShowing() || closed() || Game.gameEngine.registerCallbacks().isPaused());
		Play.step("key BACK");
		Play.step("press yes");
		assertTrue(closed());
	}

	@Test
	public void pauseAndResumeHoldTheGameAndSaveInstanceStateSaves() {
		startToMenu();
		Play.controller.pause();
		assertTrue(Game.gameEngine.registerCallbacks().isPaused());
		Play.controller.resume();
		assertFalse(Game.gameEngine.registerCallbacks().isPaused());
		// With userExit set to true and main.dat deleted, saving the instance state writes
		// main.dat again with userExit false, as a fresh holder reads it.
		Game.saveData.getSaveData().userExit = true;
		Play.controller.get().deleteFile("main.dat");
		Play.controller.saveInstanceState(new Bundle());
		DataHolder reread = new DataHolder();
		assertTrue(reread.loadMain());
		assertFalse(reread.getSaveData().userExit);
	}
}
