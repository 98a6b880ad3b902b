package evvadex.huntress;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The match-three level played through taps; the board is set where chance would decide. */
@RunWith(RobolectricTestRunner.class)
public class CardinalGameTest {
	private CardinalGame game;
	private KrHolder holder;

	@After
	public void stop() {
		Play.stop();
	}

	/** A new profile at that level enters the level; the board becomes base() with the overrides (cell, id). */
	private void enter(int level, int... overrides) {
		Play.start();
		assertTrue(Play.await(() -> Game.screenManager.getCurrentLevelName().equals("menu"), 15));
		Game.saveData.createUniqueProfile(0, "Tester");
		Game.saveData.getSaveData().currentSlot = 0;
		Game.saveData.loadSlot(0, true);
		Game.saveData.getCurrentProfile().level = level;
		Game.navigator.switchTo("cardinal");
		board(overrides);
	}

	/** Waits until the level shows a board other than the last one seen. */
	private void awaitBoard() {
		game = (CardinalGame) Game.screenManager.getLevel("cardinal");
		assertTrue(Play.await(() -> Game.screenManager.getCurrentLevelName().equals("cardinal") && field("holder") != null && field("holder") != holder, 15));
		holder = (KrHolder) field("holder");
		onGame(() -> {}); // onEnter() sets the holder before it ends, on the game thread
	}

	/** Waits for the level's new board and sets it to base() with the overrides. */
	private void board(int... overrides) {
		awaitBoard();
		onGame(() -> {
			for (int i = 0; i < 49; i++) {
				holder.tiles[i] = new KrHolder.Kr();
				// no runs, and no move on its own: columns alternate two signs, rows cycle four
				holder.tiles[i].id = new int[] { 1, 3, 4, 5 }[(i / 7 * 2 + i % 7) % 4];
			}
			for (int k = 0; k < overrides.length; k += 2) holder.tiles[overrides[k]].id = overrides[k + 1];
		});
		Play.idle(1);
	}

	private Object field(String name) {
		try {
			java.lang.reflect.Field f = CardinalGame.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(game);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Runs on the game thread between frames. */
	private void onGame(Runnable r) {
		boolean[] done = { false };
		Game.timerService.schedule(game, () -> {
			r.run();
			done[0] = true;
		}, 0);
		assertTrue(Play.await(() -> done[0], 5));
	}

	private void tapCell(int i) {
		Play.tap(6 + i % 7 * 44 + 22, 120 + i / 7 * 44 + 22);
		Play.idle(0.2f);
	}

	private boolean settled() {
		for (KrHolder.Kr t : holder.tiles) if (t == null || t.vbias != 0 || t.hbias != 0 || t.mode != 0) return false;
		return !holder.hasSelection();
	}

	@Test
	public void aValidSwapDestroysARunOfThreeAndRefillsTheBoard() {
		// bottom row 1 1 4 5 ..., a 1 above the 4
		enter(1, 43, 1);
		List<KrHolder.Kr> run = Arrays.asList(holder.tiles[42], holder.tiles[43], holder.tiles[37]);
		int before = game.getScore();
		tapCell(37);
		tapCell(44);
		assertTrue(Play.await(() -> game.getScore() > before, 5));
		assertEquals(before + 3, game.getScore());
		assertTrue(Play.await(this::settled, 10));
		for (KrHolder.Kr t : holder.tiles) assertFalse(run.contains(t));
	}

	@Test
	public void anInvalidSwapReturnsTheTiles() {
		enter(1, 43, 1);
		KrHolder.Kr a = holder.tiles[45], b = holder.tiles[46];
		int before = game.getScore();
		tapCell(45);
		tapCell(46);
		assertTrue(Play.await(() -> holder.tiles[45].hbias != 0, 5));
		assertTrue(Play.await(this::settled, 5));
		assertSame(a, holder.tiles[45]);
		assertSame(b, holder.tiles[46]);
		assertEquals(before, game.getScore());
	}

	@Test
	public void aTapChangesTheNextBonusWhereTheLevelAllowsAndARunOfFourPlacesItWhereTheSignWasMoved() {
		// level 10 rolls among three bonuses; bottom row 3 1 4 1 1 ..., a 1 above the 4
		enter(10, 42, 3, 43, 1, 45, 1);
		GameLogic logic = (GameLogic) field("logic");
		onGame(() -> logic.getSaveData().bonusChangeable = false);
		int rolled = logic.getNextBonus();
		assertTrue(Play.element("bonus").isVisible());
		Play.tap(160, 88);
		Play.idle(0.2f);
		assertEquals(rolled, logic.getNextBonus());
		onGame(logic::enableBonusChange);
		Play.tap(160, 88);
		// the next of the level's three, in roll order
		assertTrue(Play.await(() -> logic.getNextBonus() == GameLogic.bonusCycle[(GameLogic.bonusStep[rolled - 8] + 1) % 3], 2));
		int bonus = logic.getNextBonus();
		tapCell(37);
		tapCell(44);
		assertTrue(Play.await(() -> holder.tiles[44].id == bonus, 5));
		assertTrue(Play.await(this::settled, 10));
		assertEquals(bonus, holder.tiles[44].id);
		assertEquals(1, holder.tiles[44].bonusOverlay);
	}

	@Test
	public void aTappedStakeClearsItsRow() {
		enter(1, 24, 8);
		List<KrHolder.Kr> row = Arrays.asList(Arrays.copyOfRange(holder.tiles, 21, 28));
		int before = game.getScore();
		tapCell(24);
		assertTrue(Play.await(() -> game.getScore() > before, 5));
		assertEquals(before + 7, game.getScore());
		assertTrue(Play.await(this::settled, 10));
		for (KrHolder.Kr t : holder.tiles) assertFalse(row.contains(t));
	}

	@Test
	public void collectingThePiecesWinsAndMovesToTheMap() {
		// the last piece stands over the run of three
		enter(1, 43, 1, 35, 101);
		onGame(() -> {
			GameLogic.SaveData pieces = ((GameLogic) field("logic")).getSaveData();
			pieces.mosaicPiecesLeft = 0;
			pieces.mosaicOnGf = 1;
		});
		tapCell(37);
		tapCell(44);
		assertTrue(Play.await(() -> Game.screenManager.getCurrentLevelName().equals("map"), 15));
		DataHolder.SaveDataProfile profile = Game.saveData.getCurrentProfile();
		assertEquals(2, profile.level);
		assertTrue(game.getScore() >= 3);
		assertEquals(game.getScore(), profile.camp_score);
	}

	/** Scores the run of three that base() with a 1 at 43 offers. */
	private void scoreARun() {
		tapCell(37);
		tapCell(44);
		assertTrue(Play.await(() -> game.getScore() > 0, 5));
	}

	/** Lets the clock run out; the level ends on the score screen. */
	private void timeOut() {
		onGame(() -> setTimeLeft(0.5f));
		assertTrue(Play.await(() -> Game.screenManager.getCurrentLevelName().equals("score"), 10));
	}

	@Test
	public void timeRunningOutEndsTheLevelOnTheScoreScreen() {
		enter(3, 43, 1);
		assertEquals(((GameLogic) field("logic")).getTimeLimit(), (float) field("timeLeft"), 5);
		scoreARun();
		timeOut();
		DataHolder.SaveDataProfile profile = Game.saveData.getCurrentProfile();
		assertEquals(3, profile.level);
		// a lost level adds nothing
		assertEquals(0, profile.camp_score);
		// survival runs the same board until its time runs out, and keeps the best score
		Game.navigator.loadCurrentSlotSurvival();
		board(43, 1);
		scoreARun();
		timeOut();
		assertTrue(game.getScore() > 0);
		assertEquals(game.getScore(), Game.saveData.getCurrentProfile().surv_score);
		assertEquals(0, profile.camp_score);
	}

	private int[] ids() {
		int[] ids = new int[49];
		for (int i = 0; i < 49; i++) ids[i] = holder.tiles[i].id;
		return ids;
	}

	@Test
	public void saveAndExitInTheLevelResumesTheSameBoardScoreAndClockAfterARestart() {
		enter(3, 43, 1);
		scoreARun();
		assertTrue(Play.await(this::settled, 10));
		Play.step("key BACK");
		int[] ids = ids();
		int score = game.getScore();
		float time = (float) field("timeLeft");
		Play.step("press Save and exit");
		Play.stop();
		Play.start();
		assertTrue(CampaignTest.on("menu"));
		Play.idle(2);
		Play.tap(120, 110); // Play
		awaitBoard();
		assertArrayEquals(ids, ids());
		assertEquals(score, game.getScore());
		assertEquals(time, (float) field("timeLeft"), 1);
		// lost, the level is not resumed again
		timeOut();
		assertEquals("", CampaignTest.saved().view);
	}

	private void setTimeLeft(float seconds) {
		try {
			java.lang.reflect.Field f = CardinalGame.class.getDeclaredField("timeLeft");
			f.setAccessible(true);
			f.setFloat(game, seconds);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}
}
