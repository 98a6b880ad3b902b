/*
 * Drives the real game through Play to check the campaign flow: help pages, the board, the map,
 * the portal, the final board, the big bang and the score screen. Each test builds a profile in
 * slot 0 with enter(). It then waits for screens by name with shown() or on(), taps at screen
 * points, and checks visible elements and profile fields. Code that changes game state goes
 * through game(), which runs it on the game thread and waits until it has finished. Play.stop()
 * after each test tears the game down, so the next Play.start() begins fresh. Other test classes
 * reuse on(), shown() and saved().
 */
package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import evvadex.engine_gl.SpriteRenderer;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

	@After
	public void stop() {
		Play.stop();
	}

	static String at() {
		return Game.screenManager.getCurrentLevelName();
	}

	static boolean shown(String name) {
		// A level only counts as shown once it is current and loaded and no win is pending, so a
		// level that has just been won does not count.
		return Play.await(() -> at().equals(name) && Game.screenManager.getLevel(name).isLoaded() && !Game.isVictory, 15);
	}

	/** Shown and ready for a tap (input is ignored for 1 s after a switch). */
	static boolean on(String name) {
		boolean shown = shown(name);
		// Waiting 1.1 rather than 1 leaves a margin past the input lock.
		Play.idle(1.1f);
		return shown;
	}

	/** Runs on the game thread, as the program's own calls do. */
	static void game(Runnable r) {
		// The lambda sets a flag in a one-element array, and the assertion fails if the task has
		// not run within 5.
		boolean[] done = { false };
		Game.timerService.schedule(null, () -> { r.run(); done[0] = true; }, 0);
		assertTrue(Play.await(() -> done[0], 5));
	}

	/** A started game with a profile at slot 0 on this level, loaded as the menu loads it. */
	static DataHolder.SaveDataProfile enter(int level, int portals, int score) {
		Play.start();
		assertTrue(on("menu"));
		// Profile changes run on the game thread, like the menu's own calls.
		game(() -> Game.saveData.createUniqueProfile(0, "Anna"));
		// At level 0 the new profile stays as it was created; otherwise slot 0 is loaded, its
		// level, portals and score are set, and it is saved, so the navigator's load sees those
		// values.
		if (level > 0) game(() -> {
			Game.saveData.loadSlot(0, false);
			DataHolder.SaveDataProfile p = Game.saveData.getCurrentProfile();
			p.level = level; p.portals_passed = portals; p.camp_score = score;
			Game.saveData.saveSlot(0);
		});
		game(() -> Game.navigator.loadSlot(0));
		// The live profile object is returned, so later assertions see the fields the game
		// changes.
		return Game.saveData.getCurrentProfile();
	}

	@Test
	public void newProfileSeesForewordAndRulesThenItsFirstLevel() {
		DataHolder.SaveDataProfile p = enter(0, 0, 0);
		assertTrue(on("help"));
		assertTrue(Play.element("dark_tower").isVisible());
		// Each help page moves on with one tap at the centre of the screen.
		Play.tap(160, 240);
		Play.idle(0.5f);
		assertEquals(LocaleStrings.getString("foreword"), Play.text(Play.element("text0")));
		assertTrue(Play.element("flag").isVisible() && !Play.element("dark_tower").isVisible());
		Play.tap(160, 240);
		Play.idle(0.5f);
		assertEquals(LocaleStrings.getString("main.rules"), Play.text(Play.element("text0")));
		assertTrue(Play.element("mosaic").isVisible());
		// The level is still 0 before the last help page; it becomes 1 only when that page gives
		// way to the board.
		assertEquals(0, p.level);
		Play.tap(160, 240);
		assertTrue(on("cardinal"));
		assertEquals(1, p.level);
	}

	@Test
	public void mapScrollsFlagsStagesPassedFliesTheSwordAndMovesOn() {
		DataHolder.SaveDataProfile p = enter(2, 0, 0);
		assertTrue(on("help"));
		Play.tap(160, 240);
		assertTrue(on("cardinal"));
		// With the level at 2, returnToMap counts it as won.
		game(() -> Game.navigator.returnToMap()); // level 2 won, as the board calls it
		assertTrue(on("map"));
		// One flag shows for each stage passed, so the third stays hidden.
		assertTrue(Play.element("f1").isVisible() && Play.element("f2").isVisible() && !Play.element("f3").isVisible());
		// the third slot lies off screen: the map scrolls 99 px left, the sword lands on that slot
		assertTrue(Play.await(() -> Play.element("bg").getRenderX() == -99 && Play.element("cross_sword").getRenderY() == 313, 8));
		assertEquals(250, Play.element("cross_sword").getRenderX(), 0.5f);
		assertTrue(on("cardinal"));
		// Once the sword has landed, the map moves on to the board without a tap, and the level is
		// now 3.
		assertEquals(3, p.level);
	}

	static void tap(int column) {
		// These are the screen points of the five columns, indexed by column number minus one.
		// After each tap the game runs for 0.8 so that the next check sees the result.
		int[][] at = { { 30, 295 }, { 65, 350 }, { 160, 376 }, { 261, 344 }, { 284, 288 } };
		Play.tap(at[column - 1][0], at[column - 1][1]);
		Play.idle(0.8f);
	}

	@Test
	public void portalOpensOnlyForColumnsLitInOrderThenAdvances() {
		DataHolder.SaveDataProfile p = enter(9, 0, 0);
		assertTrue(on("help"));
		Play.tap(160, 240);
		assertTrue(on("portal"));
		tap(5);
		tap(2); // wrong after 5 (the order is 5 4 2 3 1, round): 5 goes dark, 2 stays lit
		assertTrue(!Play.element("but5").isVisible() && Play.element("but2").isVisible());
		// After 2, the taps 3, 1 and 5 follow the round order 5 4 2 3 1. Only the last step, 4,
		// completes the ring and shows the portal.
		tap(3);
		tap(1);
		tap(5);
		assertTrue(!Play.element("portal").isVisible());
		tap(4);
		assertTrue(Play.element("portal").isVisible());
		assertTrue(on("map"));
		// Passing the portal raises the level from 9 to 10 and counts one portal.
		assertEquals(10, p.level);
		assertEquals(1, p.portals_passed);
	}

	static void tapTable(MemoryBoardScene board, int card) {
		// The tap lands 9 px right of and 12 px below the card's stored corner, inside the card.
		Play.tap(MemoryBoardScene.cardPositions[card].x + 9, MemoryBoardScene.cardPositions[card].y + 12);
	}

	@Test
	public void sanctuaryTablesFlyToTheCircleAndTwentyPlacedEndIt() {
		DataHolder.SaveDataProfile p = enter(41, 4, 3000);
		assertTrue(on("help"));
		Play.tap(160, 240);
		assertTrue(on("final"));
		MemoryBoardScene board = (MemoryBoardScene) Game.screenManager.getLevel("final");
		int slotted = 0, spare = 0;
		while (board.pairSlot[slotted] == -1) slotted++;
		while (board.pairSlot[spare] != -1) spare++;
		tapTable(board, slotted);
		Play.idle(1.5f);
		// State 2 means the card has been placed, and its red copy now stands at its slot's x.
		assertEquals(2, board.cardStates[slotted]);
		assertTrue(Play.element(board.redCardNames[slotted]).isVisible());
		assertEquals(MemoryBoardScene.pairSlots[board.pairSlot[slotted]].x, Play.element(board.redCardNames[slotted]).getRenderX(), 0.5f);
		tapTable(board, spare); // no slot: knocks the placed one back to the board
		Play.idle(2.2f);
		assertEquals(0, board.cardStates[slotted]);
		assertTrue(!Play.element(board.redCardNames[slotted]).isVisible());
		assertEquals(MemoryBoardScene.cardPositions[slotted].y, Play.element(board.blueCardNames[slotted]).getRenderY(), 0.5f);
		// Every card that has a slot is tapped. At a score of 3000 this ends in the big bang, with
		// level 42, the fifth portal and bang 1.
		for (int i = 0; i < 30; i++) if (board.pairSlot[i] != -1) tapTable(board, i);
		assertTrue(on("bigbang"));
		assertEquals(42, p.level);
		assertEquals(5, p.portals_passed);
		assertEquals(1, p.bang);
	}

	@Test
	public void bigBangShowsMeterAndAnimationForTheScoreAndMovesOnWhenTapped() throws Exception {
		DataHolder.SaveDataProfile p = enter(41, 4, 7000);
		assertTrue(on("help"));
		Play.tap(160, 240);
		assertTrue(on("final"));
		game(() -> Game.navigator.returnToMap()); // the sanctuary won, as the board calls it
		assertTrue(on("bigbang"));
		// A score of 7000 gives bang 2, and the super animation stands in place of the plain one.
		assertEquals(2, p.bang);
		assertEquals("7000", Play.text(Play.element("label")));
		assertTrue(Play.element("big_bang") == null && Play.element("big_bang_super").isVisible());
		// The static clipRects array holds four floats per sprite, and entry 3 is read as the
		// meter's height.
		Field clip = SpriteRenderer.class.getDeclaredField("clipRects");
		clip.setAccessible(true);
		float[] rects = (float[]) clip.get(null);
		int id = Play.handle(Play.element("indicator1"));
		assertEquals(287, rects[id * 4 + 3], 0.5f); // the meter's height for 7000: 242 + 1000 * 0.0453
		// onEnter is run again on the game thread so the meter is worked out again from the
		// lowered score.
		game(() -> { p.camp_score = 2000; Game.screenManager.getLevel("bigbang").onEnter(); });
		assertEquals(70, rects[id * 4 + 3], 0.5f); // below 3000 it fills at 0.035 a point, 105 at 3000
		Play.tap(160, 240);
		assertTrue(on("score"));
		// Leaving the big bang keeps its bang value in old_bang.
		assertEquals(2, p.old_bang);
	}

	@Test
	public void scoreShowsTheScoreAndReturnsToTheMenuAfterItsDelay() {
		DataHolder.SaveDataProfile p = enter(1, 0, 1234);
		assertTrue(on("cardinal"));
		// switchTo("score") is the board's call for a lost level.
		game(() -> Game.navigator.switchTo("score")); // the level lost, as the board calls it
		assertTrue(on("score"));
		assertEquals("1234", Play.text(Play.element("main_score")));
		Play.tap(160, 240); // too early: ignored
		Play.idle(1);
		assertEquals("score", at());
		// The shade shows once the delay has run, and after a further 2.5 the tap takes the player
		// to the menu.
		assertTrue(Play.await(() -> Play.element("shade").isVisible(), 5));
		Play.idle(2.5f);
		Play.tap(160, 240);
		assertTrue(on("menu"));
	}

	@Test
	public void savingInALevelAndLoadingTheSlotAgainResumesThatLevel() {
		enter(9, 0, 0);
		assertTrue(on("help"));
		Play.tap(160, 240);
		assertTrue(on("portal"));
		Play.step("key BACK");
		Play.step("press Save and exit");
		// Stopping and starting again acts as a fresh launch, which reads the slot back from its
		// files.
		Play.stop();
		Play.start();
		assertTrue(on("menu"));
		Play.idle(3);
		// Play at (120, 110) loads the current slot, which resumes in the portal rather than on
		// its help page.
		Play.tap(120, 110); // Play
		assertTrue(on("portal"));
		assertEquals(9, Game.saveData.getCurrentProfile().level);
	}

	@Test
	public void aLevelIsEnteredByItsHelpPageElseItsPlayScreen() {
		DataHolder.SaveDataProfile p = enter(1, 0, 0);
		assertTrue(shown("cardinal"));
		// Level 25 has a help page, so advance shows it first; advanceLevel then opens that
		// level's play screen.
		game(() -> { p.level = 25; Game.navigator.advance(); });
		assertTrue(shown("help"));
		game(() -> Game.navigator.advanceLevel());
		assertTrue(shown("portal"));
	}

	static DataHolder.SaveDataProfile saved() {
		// The profile is read from slot 0's files into a fresh object, so the assertions see what
		// was saved rather than the live profile.
		DataHolder.SaveDataProfile saved = new DataHolder.SaveDataProfile();
		assertTrue(Game.saveData.loadSlotProfile(0, saved));
		return saved;
	}

	@Test
	public void wonLevelsAreCountedAndSavedAndACompleteProfileGoesToTheBigBang() {
		DataHolder.SaveDataProfile p = enter(40, 4, 2999);
		assertTrue(shown("cardinal"));
		Game.saveData.getSaveData().userExit = false; // as once the app was in the background: saves keep the view
		game(() -> Game.navigator.returnToMap());
		assertTrue(shown("map"));
		assertEquals(41, p.level);
		assertEquals(4, p.portals_passed); // a board won is no portal
		assertEquals(41, saved().level);
		assertEquals("map", saved().view); // loading the slot goes on from the map, not the level won
		assertTrue(shown("help"));
		game(() -> Game.navigator.advanceLevel());
		assertTrue(shown("final"));
		game(() -> Game.navigator.returnToMap());
		// Winning the final at a score of 2999 saves level 42, the fifth portal, bang 0 and the
		// bigbang view.
		assertTrue(shown("bigbang"));
		assertEquals(5, saved().portals_passed);
		assertEquals(42, saved().level);
		assertEquals(0, saved().bang); // below 3000
		assertEquals("bigbang", saved().view);
	}

	@Test
	public void aSlotLeftForTheMenuStartsAtItsLevelsEntryAndSurvivalPlaysTheBoard() {
		enter(9, 0, 0);
		assertTrue(on("help"));
		Play.tap(160, 240);
		assertTrue(on("portal"));
		Play.step("key BACK");
		// Returning to the menu leaves the level, so the slot restarts at that level's entry.
		Play.step("press Return to menu");
		assertTrue(on("menu"));
		Play.idle(2);
		Play.tap(120, 110); // Play
		assertTrue(shown("help")); // the portal level's help page, not the portal left
		// Survival loads the same slot onto the match-three board, and gameMode 1 marks it.
		game(() -> Game.navigator.loadCurrentSlotSurvival());
		assertTrue(shown("cardinal"));
		assertEquals(1, Game.saveData.getSaveData().gameMode);
	}
}
