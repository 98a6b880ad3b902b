/*
 * Starts the game to the main menu through MenuTest, opens the profiles page by tapping, and
 * answers its dialogs with Play steps. After each step it checks the slot captions and
 * DataHolder's saved state. Taps are in game coordinates; the slot rows lie at y 98, 139 and 180
 * for slots 1 to 3, which is 41 apart. Play.stop after each test ends the game threads.
 */
package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import evvadex.engine.TouchableSprite;
import evvadex.huntress_lite.R;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The profiles page (seven slots) and the Back key inside a level, played through the real screen. */
@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {

	@After
	public void stop() {
		Play.stop();
	}

	/** From the main menu: opens the profiles page and waits until the slots have settled. */
	private void openProfiles(String button) {
		MenuTest.startToMenu();
		Play.step(button);
		awaitSlots();
	}

	/** Waits until the seven slots have flown in and are unlocked. */
	private void awaitSlots() {
		// A page counts as settled when the seventh slot has flown in and but_main_menu takes
		// touches again. The seventh slot is either empty_field7 at x 76 or text_field7 at x 32,
		// whichever that slot shows.
		assertTrue(Play.await(() -> (Play.element("empty_field7").getRenderX() == 76 || Play.element("text_field7").getRenderX() == 32)
				&& ((TouchableSprite) Play.element("but_main_menu")).isTouchable(), 5));
	}

	private boolean shown(String level) {
		// isVictory must also be false, the same state Play.tap waits for before it touches.
		return Play.await(() -> Game.screenManager.getCurrentLevelName().equals(level) && !Game.isVictory, 10);
	}

	private String slot(int i) {
		// A hidden text field means the slot has no profile.
		return Play.element("text_field" + i).isVisible() ? Play.text(Play.element("text_field" + i)) : "empty";
	}

	@Test
	public void emptySlotAsksForANameRefusesEmptyAndTakenOnesAndCreatesTheCurrentProfile() {
		openProfiles("tap 160 125"); // Play with no current profile
		for (int i = 1; i <= 7; i++)
			assertEquals("empty", slot(i));
		// Tapping the first row opens the name dialog, whose label is profilename_view.
		Play.step("tap 180 98");
		assertEquals("Enter profile name", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.profilename_view)).getText().toString());
		// "type " has an empty argument, so an empty name is submitted and refused.
		Play.step("type ");
		assertTrue(Play.screen(), Play.screen().contains("You can't use profile with empty name. [OK]"));
		Play.step("press OK");
		Play.step("tap 180 98");
		Play.step("type Ann");
		awaitSlots();
		assertEquals("Ann/-", slot(1));
		// Screen slot 1 is save slot 0, and the new profile becomes the current one.
		assertEquals(0, Game.saveData.getSaveData().currentSlot);
		// The second row with the same name is refused as a duplicate.
		Play.step("tap 180 139");
		Play.step("type Ann");
		assertTrue(Play.screen(), Play.screen().contains("Profile with name Ann already exists. [OK]"));
		Play.step("press OK");
		Play.step("tap 180 139");
		// Cancel closes the dialog without creating a profile.
		Play.step("press Cancel");
		assertFalse(MenuTest.dialogShowing());
		assertEquals("empty", slot(2));
	}

	@Test
	public void deleteAsksAndRemovesTheSlotAndMainMenuReturns() {
		MenuTest.startToMenu();
		Game.saveData.createUniqueProfile(2, "Cid");
		Game.saveData.getSaveData().currentSlot = 2;
		Game.saveData.loadSlot(2, false);
		// Loading and saving slot 2 writes its files, so the delete can be checked against
		// fileList.
		Game.saveData.saveSlot(2);
		openProfiles("tap 160 185");
		// Save slot 2 appears in screen slot 3.
		assertEquals("Cid/-", slot(3));
		// The tap at x 19 on the third row is its delete control; answering no keeps the profile.
		Play.step("tap 19 180");
		Play.step("press no");
		assertEquals("Cid/-", slot(3));
		Play.step("tap 19 180");
		assertTrue(Play.screen(), Play.screen().contains("Delete profile? [Yes] [No]"));
		Play.step("press yes");
		awaitSlots();
		assertEquals("empty", slot(3));
		// Deleting the current profile resets currentSlot to -1 and removes every file named "2.".
		assertEquals(-1, Game.saveData.getSaveData().currentSlot);
		assertFalse(Arrays.asList(Play.controller.get().fileList()).stream().anyMatch(f -> f.startsWith("2.")));
		// This tap leaves the page, and the menu no longer shows but_main_menu.
		Play.step("tap 160 420");
		MenuTest.awaitMenu();
		assertFalse(Play.element("but_main_menu").isVisible());
	}

	@Test
	public void namedSlotAsksToPlayAndTheBackKeyInTheLevelOffersMenuSaveAndExitOrCancel() {
		MenuTest.startToMenu();
		Game.saveData.createUniqueProfile(0, "Bea");
		openProfiles("tap 160 185");
		Play.step("tap 160 98");
		assertTrue(Play.screen(), Play.screen().contains("Play with this profile? [Yes] [No]"));
		Play.step("press no");
		assertEquals("menu", Game.screenManager.getCurrentLevelName());
		Play.step("tap 160 98");
		Play.step("press yes");
		assertTrue(shown("help"));
		assertEquals(0, Game.saveData.getSaveData().currentSlot);
		Play.step("key BACK");
		assertTrue(Play.screen(), Play.screen().contains("[Return to menu] [Save and exit] [Cancel]"));
		Play.step("press Cancel");
		// Cancel neither leaves a dialog open nor leaves the game loop paused.
		assertFalse(MenuTest.dialogShowing() || Game.gameEngine.registerCallbacks().isPaused());
		Play.step("key BACK");
		Play.step("press Return to menu");
		assertTrue(shown("menu"));
		MenuTest.awaitMenu();
		Play.step("tap 160 125"); // Play resumes the current profile
		assertTrue(shown("help"));
		Play.step("key BACK");
		Play.step("press Save and exit");
		// Save and exit closes the activity.
		assertTrue(MenuTest.closed());
		// A fresh DataHolder rereads the stored files. They must record that the profile was in
		// the "help" level, and userExit must read false.
		DataHolder reread = new DataHolder();
		reread.loadMain();
		DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
		assertTrue(reread.loadSlotProfile(0, saved));
		assertFalse(reread.getSaveData().userExit);
		assertEquals("help", saved.view);
	}
}
