package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** The rules the match-three level rests on, on a board set cell by cell. */
public class GameLogicTest {
	private final GameLogic logic = new GameLogic();
	private final KrHolder holder = new KrHolder();

	/** Level's logic on a board of the ids given per cell (0 = empty). */
	private void board(int level, int[] ids) {
		logic.setLevel(level);
		logic.initBoard();
		holder.setTiles(new KrHolder.Kr[49]);
		holder.setLogic(logic);
		logic.setBoard(holder);
		for (int i = 0; i < 49; i++) {
			if (ids[i] == 0) continue;
			holder.tiles[i] = new KrHolder.Kr();
			holder.tiles[i].id = ids[i];
		}
	}

	/** No runs and no moves: columns alternate two signs, rows cycle four; then the overrides (cell, id). */
	private static int[] base(int... overrides) {
		int[] ids = new int[49];
		for (int i = 0; i < 49; i++) ids[i] = new int[] { 1, 3, 4, 5 }[(i / 7 * 2 + i % 7) % 4];
		for (int k = 0; k < overrides.length; k += 2) ids[overrides[k]] = overrides[k + 1];
		return ids;
	}

	private List<Integer> destroyed() {
		List<Integer> cells = new ArrayList<>();
		for (int i = 0; i < 49; i++) if (logic.cellValues[i] < 0) cells.add(i);
		return cells;
	}

	@Test
	public void moveScanMarksTheLeftOrUpperCellOfEachSwapThatMakesARun() {
		board(1, base());
		assertEquals(0, logic.scanMoves());
		// bottom row 3 1 4 1 1 ...: the 1 above the 4 moves down, or the left 1 moves right
		board(1, base(42, 3, 43, 1, 45, 1));
		assertEquals(2, logic.scanMoves());
		int[] masks = new int[49];
		masks[37] = 2;
		masks[43] = 1;
		assertEquals(Arrays.toString(masks), Arrays.toString(logic.getCellMoveMasks()));
	}

	@Test
	public void matchGroupsAreRunsOfThreeBrokenByPiecesAndJoinedByMercury() {
		// bottom row ... 1 1 1; top row 1 1 piece 1 1; mercury between two 1s of column 0
		board(1, base(47, 1, 48, 1, 1, 1, 2, 101, 3, 1, 21, 11));
		assertEquals(6, logic.collectGroups());
		assertEquals(Arrays.asList(14, 21, 28, 46, 47, 48), destroyed());
		assertEquals(-1, logic.cellValues[21]);
		// a run of four carries the level's next bonus on the cell the sign was moved to, else on
		// its second or third cell: colour 1 with holy water is -1001
		board(2, base(42, 3, 43, 1, 44, 1, 45, 1));
		logic.rollNextBonus();
		logic.setHintCell(45);
		assertEquals(4, logic.collectGroups());
		assertEquals(Arrays.asList(43, 44, 45, 46), destroyed());
		assertEquals(-1001, logic.cellValues[45]);
		logic.setHintCell(0);
		logic.collectGroups();
		assertTrue(logic.cellValues[44] + logic.cellValues[45] == -1002);
	}

	@Test
	public void spawnChoiceNeverStacksAThirdSignOnAPairOfIt() {
		int[] ids = new int[49];
		ids[35] = ids[42] = 1;
		board(1, ids);
		for (int n = 0; n < 200; n++) assertNotEquals(1, logic.chooseNextPiece(0, 2));
	}

	@Test
	public void aCancelledSwapLeavesBothTilesInTheirCells() {
		board(1, base(42, 3, 43, 1, 45, 1));
		assertTrue(holder.trySwap(43, 44, false));
		holder.cancelSwap();
		assertEquals(1, holder.tiles[43].id);
		assertFalse(holder.hasSelection());
	}

	@Test
	public void aSpawnedTileStartsAboveALoneBottomTileStillFalling() {
		int[] ids = new int[49];
		ids[42] = 1;
		board(1, ids);
		holder.tiles[42].vbias = -400;
		holder.spawnTile(0, new KrHolder.Kr());
		// drawn at row * 44 + vbias: a cell or more above the falling tile
		assertTrue(5 * 44 + holder.tiles[35].vbias <= 6 * 44 - 400 - 44);
	}

	@Test
	public void timeLimitFollowsTheLevelsPiecesAndDifficulty() {
		Game.saveData = new DataHolder();
		board(1, base());
		logic.startLevel();
		// 1.2 * 0.16 * 4 pieces = 0.768 minutes, * 2.45 + 2
		assertEquals(232.9, logic.getTimeLimit(), 0.1);
		// from level 8 the limit is cut to 85%: 16 pieces, 5 kinds, 2 at a time
		board(8, base());
		logic.startLevel();
		assertEquals(498.6, logic.getTimeLimit(), 0.1);
	}
}
