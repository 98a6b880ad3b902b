/*
 * Shows an animated map between levels, with a two-panel background that scrolls, nine stage tiles
 * per stage group, flags on the stages reached, and a sword that flies from the current tile to
 * the next one before the navigator advances. onEnter runs setupLevel, which works out group and
 * index from the profile level, places the tiles and schedules timed steps on timerService.
 * onUpdate steps the three Movers, and onDraw reads their values every frame. loadLayout loads the
 * elements in a fixed order, and onDraw depends on it: 0-1 background, 2-10 tiles, 11-18 flags,
 * 19-22 frame, 23 sword.
 */
package evvadex.huntress;

import evvadex.engine.ElementScreen;
import evvadex.engine.Mover;
import evvadex.engine.Sprite;
import evvadex.engine.VideoAdManager;
import evvadex.engine.GameView.InputEvent;
import evvadex.huntress_lite.R;

import android.graphics.Canvas;
import android.graphics.Point;

import org.xmlpull.v1.XmlPullParserException;

public class SwordLevelScene extends ElementScreen {

	/**
	 * Top-left corner of each of the nine tiles; the row is the stage group minus 1 and the column
	 * is the slot.
	 */
	static final Point[][] slotPositions = {
		{ new Point(18,324), new Point(191,375), new Point(339,303), new Point(180,229), new Point(24,186), new Point(25,22), new Point(184,115), new Point(305,13), new Point(361,160) },
		{ new Point(135,333), new Point(320,368), new Point(223,209), new Point(12,293), new Point(38,125), new Point(38,0), new Point(164,13), new Point(347,67), new Point(372,261) },
		{ new Point(18,349), new Point(184,324), new Point(318,369), new Point(318,165), new Point(147,193), new Point(25,175), new Point(51,25), new Point(193,64), new Point(346,22) },
		{ new Point(12,364), new Point(193,335), new Point(321,357), new Point(321,235), new Point(182,175), new Point(18,238), new Point(31,39), new Point(213,39), new Point(361,81) },
		{ new Point(18,359), new Point(165,368), new Point(369,317), new Point(240,245), new Point(38,183), new Point(11,0), new Point(196,22), new Point(372,102), new Point(484,1) }
	};
	/**
	 * Horizontal scale for each tile, where -1 mirrors it; onDraw then shifts a mirrored tile
	 * right by its width so it keeps the same box.
	 */
	static final int[][] slotSigns = {
		{ 1,1,-1,1,-1,-1,1,1,1 },
		{ 1,1,1,-1,-1,1,-1,1,1 },
		{ -1,-1,1,1,1,1,-1,1,1 },
		{ 1,1,1,-1,1,-1,1,-1,1 },
		{ 1,-1,-1,1,-1,1,-1,1,1 }
	};

	/**
	 * One buffer shared by every use of wobbleGenerator, so each call overwrites the array that
	 * the last call returned.
	 */
	private static float[] wobbleValues = new float[] { 0, 0, 0, 0 };
	private static float wobbleTime = 0;
	public static Sprite.ColorGenerator wobbleGenerator = new Sprite.ColorGenerator() {

		@Override
		public float[] generate(float deltaTime, float alpha, float r, float g, float b) {

			wobbleValues[0] = alpha;
			wobbleValues[1] = r;
			wobbleValues[2] = g;
			wobbleValues[3] = b;

			// alpha pulses between 0.1 and 1.0
			wobbleTime += deltaTime / 3.0f;
			// wobbleTime grows by deltaTime/3, and |sin(8t)| repeats every π/8 ≈ 0.39 of
			// wobbleTime, so one pulse takes about 1.18 s.
			wobbleValues[0] = (float)(Math.abs(Math.sin(wobbleTime * 8.0f)) * 0.9 + 0.1);

			return wobbleValues;
		}
		
	};

	private Mover pointerMover = new Mover();
	private Mover backgroundScroll = new Mover();
	private Mover swordMover = new Mover();
	
	/**
	 * Horizontal scroll target, clamped to 0..320 and then negated, so the map moves left.
	 */
	private int levelOffset = 0;
	
	/**
	 * Centre of each tile for the current group, filled by setupLevel; the pointer and the sword
	 * move between these.
	 */
	private Point slots[] = new Point[] {
		new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0), new Point(0,0),
		new Point(0,0), new Point(0,0)
	};
	
	/**
	 * Level L gives group (L-2)/8+1 and index (L-2)%8+1, so level 9 gives group 1, index 8 and
	 * level 10 gives group 2, index 1; both stay in 1..8 only for L ≥ 2.
	 */
	private int getStageGroup() {
		return (((GameState.saveData.getCurrentProfile().level - 1) - 1) / 8) + 1;
	}
	
	private int getStageIndex() {
		return (((GameState.saveData.getCurrentProfile().level - 1) - 1) % 8) + 1;
	}

	private int stageIndex = 0;
	private int stageGroup = 0;

	private void setupLevel() {

		int group = getStageGroup();
		int index = getStageIndex();

		this.stageIndex = index;
		this.stageGroup = group;
		
		// Scrolls just enough to bring the right edge of the current and next tiles within 320 px;
		// next tile at x=191 with a 150 px width gives 21.
		levelOffset = Math.max(
			slotPositions[group-1][index-1].x + getElementAt(index-1+2).getWidth(),
			slotPositions[group-1][index].x + getElementAt(index+2).getWidth()
		) - 320;
		if (levelOffset < 0) levelOffset = 0;
		if (levelOffset > 320) levelOffset = 320;
		
		levelOffset = -levelOffset;
		final float delay = 1.0f;
		// Scroll time of 1 s per 100 px, so 21 px takes 0.21 s; later steps add this to their
		// delays so they start after the scroll ends.
		final float offset = -(float)levelOffset / 100.0f * delay;
		backgroundScroll.animateX(0, 0);
		GameState.timerService.schedule(this, new Runnable() {
			
			@Override
			public void run() {
				backgroundScroll.animateX(offset, levelOffset);
			}
		}, delay);
		
		// Tile names are the group digit followed by the slot number, for example "23" for group
		// 2, slot 3.
		for (int i = 0; i < 9; ++i) {
			getElementByName("" + group + (i + 1)).setPosition(slotPositions[group-1][i].x, slotPositions[group-1][i].y);
			getElementByName("" + group + (i + 1)).setScale(slotSigns[group - 1][i], 1);
			slots[i].x = slotPositions[group-1][i].x + getElementByName("" + group + (i + 1)).getWidth() / 2;
			slots[i].y = slotPositions[group-1][i].y + getElementByName("" + group + (i + 1)).getHeight() / 2;
		}
		
		for (int i = 0; i < 8; ++i) {
			getElementByName("f" + (i + 1)).setVisible(false);
		}
		// Flags show for slots 1..index, centred on the tile and 75 px above its bottom.
		for (int i = 0; i < index; ++i) {
			getElementByName("f" + (i + 1)).setVisible(true);
			getElementByName("f" + (i + 1)).setPosition(slotPositions[group-1][i].x + (getElementByName("" + group + (i + 1)).getWidth() - getElementByName("f1").getWidth()) / 2, slotPositions[group-1][i].y + getElementByName("" + group + (i + 1)).getHeight() - 75);
		}

		// The current flag starts at alpha 0 and fades in through the scheduled colorTo once the
		// scroll ends.
		getElementByName("f" + index).setColor(0, 1, 1, 1);
		// stageIndex is 1-based, so slots[stageIndex-1] is the current tile and slots[stageIndex]
		// is the next one, which the pointer reaches over 4.2 s.
		pointerMover.animateXY(0, slots[stageIndex-1].x, slots[stageIndex-1].y);

		GameState.timerService.schedule(this, new Runnable() {
			
			@Override
			public void run() {
				
				getElementByName("f" + index).colorTo(1, 1, 1, 1, 0.7f);
				pointerMover.animateXY(4.2f, slots[stageIndex].x, slots[stageIndex].y);
				
			}
		}, delay + offset);
		
		// At 1.5 s plus the scroll time, the sword is made opaque and flies to the next tile over
		// 2.8 s; its wobble resumes 2.7 s later.
		GameState.timerService.schedule(this, new Runnable() {
			
			@Override
			public void run() {

				GameState.uiScreen.play(R.raw.otb_pyr);
				getElementByName("cross_sword").setColorGen(null);
				getElementByName("cross_sword").setColor(1, 1, 1, 1);
				Sprite sword = getElementByName("cross_sword");
				swordMover.animateXYZ(2.8f, slots[index].x - sword.getWidth() / 2, slots[index].y - sword.getHeight() / 2, 1.0f);
				GameState.timerService.schedule(SwordLevelScene.this, new Runnable() {

					@Override
					public void run() {
						getElementByName("cross_sword").setColor(1, 1, 1, 1.0f);
						getElementByName("cross_sword").setColorGen(wobbleGenerator);
					}
					
				}, 2.7f);
			}
		}, 1.5f + offset);

		// Advances at 5.2 s plus the scroll time, which is when the pointer's 4.2 s move to the
		// next tile ends.
		GameState.timerService.schedule(this, new Runnable() {
			
			@Override
			public void run() {
				GameState.navigator.advance();
			}
		}, delay + 4.2f + offset);

		// The sword starts wobbling at scale 0.7, centred on the current tile.
		getElementByName("cross_sword").setColorGen(wobbleGenerator);
		try {
			Sprite sword = getElementByName("cross_sword");
			sword.setScale(0.7f, 0.7f);
			swordMover.setValues(new float[] { slots[index-1].x - sword.getWidth() / 2, slots[index-1].y - sword.getHeight() / 2, 0, 0 });
		} catch (Exception e) {
		}
	}
	
	@Override
	public void onLayoutReady() {
	}
	
	@Override
	public void onDraw(Canvas canvas) {

		// The second panel is drawn 320 px to the right of the first, and both follow the scroll.
		getElementAt(0).setPosition(backgroundScroll.values[0], 0);
		getElementAt(0).draw(canvas);
		getElementAt(1).setPosition(backgroundScroll.values[0] + 320, 0);
		getElementAt(1).draw(canvas);

		for (int i = 0; i < 9; ++i) {
			float offset = slotPositions[stageGroup-1][i].x + backgroundScroll.values[0];
			if (slotSigns[stageGroup-1][i] < 0) offset += getElementAt(i+2).getWidth();
			getElementAt(i+2).setPosition(offset, slotPositions[stageGroup-1][i].y);
			getElementAt(i+2).draw(canvas);
		}
		
		for (int i = 0; i < 8; ++i) {
			getElementAt(i+11).setPosition(slotPositions[stageGroup-1][i].x + (getElementAt(i+2).getWidth() - getElementAt(11).getWidth()) / 2 + backgroundScroll.values[0], slotPositions[stageGroup-1][i].y + getElementAt(i+2).getHeight() - 75);
			getElementAt(i+11).draw(canvas);
		}
		
		for (int i = 0; i < 4; ++i) {
			getElementAt(19 + i).draw(canvas);
		}

		// swordMover holds map coordinates, so the scroll is added at draw time, as it is for the
		// tiles and flags.
		getElementAt(23).setPosition(swordMover.values[0] + backgroundScroll.values[0], swordMover.values[1]);
		getElementAt(23).draw(canvas);

	}

	@Override
	public void onEnter() {
		
		setupLevel();

		VideoAdManager.getInstance().showIfReady(VideoAdManager.getInstance().readByte(GameState.saveData.getCurrentProfile().level) == 0);
		GameState.timerService.schedule(this, new Runnable() {

			@Override
			public void run() {
				VideoAdManager.getInstance().showAd(1);
			}
		}, 1.2f);
	}

	@Override
	public void loadLayout(String id) throws XmlPullParserException {
		// The order of these names fixes the getElementAt indices used in onDraw.
		String[] elems = new String[] { "bg", "bg1", "" + getStageGroup() + "1", "" + getStageGroup() + "2", "" + getStageGroup() + "3", "" + getStageGroup() + "4", "" + getStageGroup() + "5", "" + getStageGroup() + "6", "" + getStageGroup() + "7", "" + getStageGroup() + "8", "" + getStageGroup() + "9", "f1", "f2", "f3", "f4", "f5", "f6", "f7", "f8", "ft", "fl", "fr", "fb", "cross_sword" };
		loadLayoutFiltered(id, elems);
	}

	@Override
	public boolean onInput(InputEvent event) {
		// While name entry is pending, every event is consumed.
		if (event.type == 7)
			GameState.saveData.confirmProfileName(event.code);
		if (GameState.saveData.isNameEntryPending())
			return true;

		return false;
	}
	
	@Override
	public void onUpdate(float deltaTime) {
		
		// The Movers advance only here, and onDraw uses whatever values they hold at that point.
		pointerMover.update(deltaTime);
		backgroundScroll.update(deltaTime);
		swordMover.update(deltaTime);

		GameState.saveData.update();
	}

}
