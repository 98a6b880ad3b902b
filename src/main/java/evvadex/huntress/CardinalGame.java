package evvadex.huntress;

import evvadex.engine.ElementScreen;
import evvadex.engine.GameView;
import evvadex.engine.GlSprite;
import evvadex.engine.TextSprite;
import evvadex.huntress_lite.R;

import android.graphics.Canvas;

/**
 * The match-three level: hosts one GameLogic and its KrHolder board, draws the 7x7 tiles and runs
 * the level's clock. Game mode 1 is survival.
 */
public class CardinalGame extends ElementScreen {
	private static final int BOARD_X = 6, BOARD_Y = 120, CELL = 44, BONUS_X = 138, BONUS_Y = 66;
	// iron's paralysis and mercury's extra time, in seconds
	private static final float BONUS_SECONDS = 5;
	// indexed by bonus id - 8; mercury (11) is never tapped
	private static final int[] bonusSounds = {R.raw.cg_bkr1, R.raw.cg_bkr2, R.raw.cg_bkr3, 0,
		R.raw.cg_kill2, R.raw.cg_kill3, R.raw.cg_bkr7, R.raw.cg_bkr8, R.raw.cg_bkr9};

	private GlSprite[] tileSprites = new GlSprite[49];
	// the bonus that the next run of four places; a tap changes it while the level allows
	private GlSprite bonusSprite;
	private GameLogic logic;
	private KrHolder holder;
	private boolean survival, over;
	private int score, selected, shownScore, shownTime;
	private float timeLeft, paralysis;
	// the level as a save left it (getData), taken up once by the next onEnter()
	private Object[] saved;

	public int getScore() {
		return score;
	}

	@Override
	public void onEnter() {
		survival = Game.saveData.getSaveData().gameMode == 1;
		logic = new GameLogic();
		// survival takes any profile, finished or new, so the level is kept within the 40 tables
		logic.setLevel(Math.max(1, Math.min(Game.saveData.getCurrentProfile().level, 40)));
		logic.initBoard();
		logic.startLevel();
		holder = new KrHolder();
		holder.setTiles(new KrHolder.Kr[49]);
		holder.setLogic(logic);
		logic.setBoard(holder);
		holder.fillBoard();
		score = 0;
		shownScore = -1;
		shownTime = -1;
		selected = -1;
		over = false;
		paralysis = 0;
		timeLeft = logic.getTimeLimit();
		if (saved != null) {
			holder.setTiles((KrHolder.Kr[]) saved[0]);
			// a swap under way when saved ends where it began
			for (KrHolder.Kr t : holder.tiles) if (t != null) { t.mode = 0; t.hbias = 0; }
			logic.setSaveData((GameLogic.SaveData) saved[1]);
			score = (Integer) saved[2];
			timeLeft = (Float) saved[3];
			paralysis = (Float) saved[4];
			saved = null;
		}
		Game.uiScreen.play(R.raw.otb_gamestart);
	}

	@Override
	public void onLayoutReady() {
		for (int i = 0; i < 49; i++) {
			// frames 0..15 are ids 1..16, frame 16 is a mosaic piece
			tileSprites[i] = new GlSprite("kr" + i, "img/cardinal/kr.png", 17, 17, false, false);
			addElement(tileSprites[i]);
		}
		bonusSprite = new GlSprite("bonus", "img/cardinal/kr.png", 17, 17, false, false);
		bonusSprite.setPosition(BONUS_X, BONUS_Y);
		addElement(bonusSprite);
	}

	@Override
	public Object getData() {
		return new Object[] { holder.tiles, logic.getSaveData(), score, timeLeft, paralysis };
	}

	@Override
	public void setData(Object data) {
		saved = (Object[]) data;
	}

	@Override
	public void onUpdate(float dt) {
		if (over) return;
		holder.update(true);
		holder.stepPhysics(dt);
		if (holder.consumeEvent() == 1) {
			Game.uiScreen.play(R.raw.cg_kill1);
			for (int i = 0; i < 49; i++) {
				int v = logic.cellValues[i];
				if (v >= 0) continue;
				KrHolder.Kr t = holder.tiles[i];
				destroy(i);
				// -100 and below carries a bonus: colour 3 with bonus 10 is -1003
				if (v <= -100) {
					t.id = -v / 100;
					t.bonusOverlay = -v % 100;
					holder.tiles[i] = t;
				}
			}
		}
		// tiles are moved only between swaps, so the swapping pair keeps its cells
		if (!holder.hasSelection()) {
			for (int i = 42; i < 49; i++) {
				if (holder.tiles[i] != null && holder.tiles[i].id > 100 && holder.tiles[i].vbias == 0) {
					holder.tiles[i] = null;
					logic.decrementMosaicOnGf();
					Game.uiScreen.play(R.raw.cg_mos_collect);
				}
			}
			refill();
		}
		if (paralysis > 0) paralysis -= dt;
		else timeLeft -= dt;
		if (score != shownScore) {
			shownScore = score;
			((TextSprite) getElementByName("score")).updateText("" + score);
		}
		if ((int) timeLeft != shownTime && timeLeft > 0) {
			shownTime = (int) timeLeft;
			((TextSprite) getElementByName("time")).updateText(shownTime / 60 + ":" + shownTime % 60 / 10 + shownTime % 10);
		}
		if (!survival && logic.getSaveData().mosaicPiecesLeft == 0 && logic.getSaveData().mosaicOnGf == 0) finish(true);
		else if (timeLeft <= 0) finish(false);
	}

	/** Drops the tiles of each column onto its empty cells and spawns new ones above them. */
	private void refill() {
		for (int c = 0; c < 7; c++) {
			int w = 6;
			for (int r = 6; r >= 0; r--) {
				KrHolder.Kr t = holder.tiles[r * 7 + c];
				if (t == null) continue;
				if (w != r) {
					holder.tiles[w * 7 + c] = t;
					holder.tiles[r * 7 + c] = null;
					t.vbias -= (w - r) * CELL;
				}
				w--;
			}
			for (; w >= 0; w--) holder.spawnTile(c, new KrHolder.Kr());
		}
	}

	/** Removes the tile at i for score; mosaic pieces are only collected, never destroyed. */
	private void destroy(int i) {
		if (i < 0 || i >= 49 || holder.tiles[i] == null || holder.tiles[i].id > 100) return;
		if (holder.tiles[i].id == 11) timeLeft += BONUS_SECONDS;
		if (survival && (holder.tiles[i].id <= 7 || holder.tiles[i].id == 11)) timeLeft += 1.2f;
		score++;
		holder.bumpNeighbours(i);
		holder.tiles[i] = null;
	}

	private int randomSign() {
		int j = (int) (Math.random() * 49);
		for (int n = 0; n < 49; n++, j = (j + 1) % 49) {
			if (holder.tiles[j] != null && holder.tiles[j].id <= 7) return j;
		}
		return -1;
	}

	/** The effect of a tapped bonus, as its help page (id - 7) states it. */
	private void activate(int i) {
		int id = holder.tiles[i].id, kind = holder.tiles[i].bonusOverlay;
		Game.uiScreen.play(bonusSounds[id - 8]);
		destroy(i);
		for (int j = 0; j < 49; j++) {
			if (id == 8 && j / 7 == i / 7 || id == 9 && j % 7 == i % 7
					|| id == 10 && (j == i - 7 || j == i + 7 || (j == i - 1 || j == i + 1) && j / 7 == i / 7)
					|| id == 13 && holder.tiles[j] != null && holder.tiles[j].id == kind) destroy(j);
		}
		if (id == 12) paralysis = BONUS_SECONDS;
		if (id == 14) for (int n = 0; n < 3; n++) {
			int j = randomSign();
			if (j == -1) break;
			holder.tiles[j].bonusOverlay = holder.tiles[j].id;
			holder.tiles[j].id = GameLogic.bonusCycle[(int) (Math.random() * GameLogic.bonusCycle.length)];
		}
		if (id == 15) for (int n = 0; n < 8; n++) destroy(randomSign());
		// the first letter found
		if (id == 16) for (int j = 0; j < 49; j++) {
			if (holder.tiles[j] != null && holder.tiles[j].id > 100) {
				destroy(j + 7);
				destroy(j + 14);
				break;
			}
		}
	}

	private void finish(final boolean won) {
		over = true;
		Game.uiScreen.play(won ? R.raw.s_win : R.raw.s_loose);
		DataHolder.SaveDataProfile profile = Game.saveData.getCurrentProfile();
		if (won) profile.camp_score += score;
		if (survival && score > profile.surv_score) profile.surv_score = score;
		if (!won) {
			// a lost level is not resumed: the slot goes on from its level's entry
			Game.saveData.getSaveData().userExit = true;
			Game.saveData.saveSlot(Game.saveData.getSaveData().currentSlot);
		}
		Game.timerService.schedule(this, new Runnable() {
			@Override
			public void run() {
				if (won) Game.navigator.returnToMap();
				else Game.navigator.switchTo("score");
			}
		}, 2);
	}

	@Override
	public void onDraw(Canvas canvas) {
		for (int i = 0; i < 49; i++) {
			KrHolder.Kr t = holder.tiles[i];
			float y = t == null ? 0 : BOARD_Y + i / 7 * CELL + t.vbias + holder.cellMotion[i * 4 + 3];
			// tiles still falling in from above the board stay hidden
			tileSprites[i].setVisible(t != null && y > BOARD_Y - CELL);
			if (t == null) continue;
			tileSprites[i].setFrame(t.id > 100 ? 16 : t.id - 1);
			tileSprites[i].setPosition(BOARD_X + i % 7 * CELL + t.hbias + holder.cellMotion[i * 4 + 2], y);
			tileSprites[i].setColor(i == selected ? 0.5f : 1, 1, 1, 1);
		}
		bonusSprite.setVisible(logic.getNextBonus() != 0);
		bonusSprite.setFrame(Math.max(0, logic.getNextBonus() - 1));
		drawElements(canvas);
	}

	@Override
	public boolean onInput(GameView.InputEvent evt) {
		// Type 4 is a tap at (code, modifiers); taps wait while a swap plays.
		if (over || evt.type != 4 || holder.hasSelection()) return false;
		if (evt.code >= BONUS_X && evt.modifiers >= BONUS_Y && evt.code < BONUS_X + CELL && evt.modifiers < BONUS_Y + CELL) {
			if (logic.isBonusChangeable()) logic.advanceNextBonus();
			return false;
		}
		if (evt.code < BOARD_X || evt.modifiers < BOARD_Y || evt.code >= BOARD_X + 7 * CELL || evt.modifiers >= BOARD_Y + 7 * CELL) return false;
		int i = (evt.modifiers - BOARD_Y) / CELL * 7 + (evt.code - BOARD_X) / CELL;
		KrHolder.Kr t = holder.tiles[i];
		// a bonus tapped earlier in the same frame leaves its cells empty until the next update
		if (t == null) return false;
		if (selected != -1 && (Math.abs(selected - i) == 7 || Math.abs(selected - i) == 1 && selected / 7 == i / 7)) {
			logic.setHintCell(i);
			// an invalid swap plays out and back
			if (!holder.trySwap(selected, i, paralysis > 0)) Game.uiScreen.play(R.raw.b2_reject);
			selected = -1;
		} else if (t.id >= 8 && t.id <= 16 && t.id != 11) {
			selected = -1;
			activate(i);
		} else {
			selected = i == selected ? -1 : i;
		}
		return false;
	}
}
