/*
 * Runs a matching board of 30 cards, dealing 20 of them at random to 20 pair slots near the center
 * and leaving ten with none. A touch picks the nearest face-down card, flies it to the center and
 * hands it to CardRevealTask. That task and its follow-up tasks read and write the shared
 * cardStates, pairSlot, slotPair and sprite-name arrays. onLayoutReady has to run before onEnter,
 * because setUpBoard looks up the sprites and reads the positions it creates. When all 20 slots
 * are locked, playWinSequence animates the finish and returns to the map.
 */
package evvadex.huntress;

import evvadex.engine.ByteUtil;
import evvadex.engine.ElementScreen;
import evvadex.engine.GameView;
import evvadex.engine.GlSprite;
import evvadex.engine.Sprite;
import evvadex.huntress_lite.R;

import android.graphics.Canvas;
import android.graphics.Point;

import java.util.Vector;

public class MemoryBoardScene extends ElementScreen {
	private static float twirlColors[] = new float[4];
	private static float blueColors[] = new float[4];
	private static float twirlPhase = 0.0f, bluePhase = 0.0f;

	public static Sprite.ColorGenerator twirlColorCurve = new Sprite.ColorGenerator() {
		@Override
		public float[] generate(float time, float a, float r, float g, float b) {
			twirlColors[0] = a;
			twirlColors[1] = r;
			twirlColors[2] = g;
			twirlColors[3] = b;

			// The phase is static and grows by time plus 0.1 on every call. The first component
			// therefore pulses between 0.3 and 0.4.
			twirlPhase += time + 0.1f;
			twirlColors[0] = (float)(0.3 + 0.1 * Math.abs(Math.sin(twirlPhase)));

			return twirlColors;
		}
	};

	static {
		// Built but never installed on any sprite.
		new Sprite.ColorGenerator() {
			@Override
			public float[] generate(float time, float a, float r, float g, float b) {
				blueColors[0] = a;
				blueColors[1] = r;
				blueColors[2] = g;
				blueColors[3] = b;

				bluePhase += time + 0.2f;
				blueColors[0] = (float)(0.3 + 0.7 * Math.abs(Math.sin(bluePhase)));

				return blueColors;
			}
		};
	}

	private static float twirlAngleBuf[] = new float[1];
	public static Sprite.RotationGenerator twirlAngleFn = new Sprite.RotationGenerator() {
		@Override
		public float[] generate(float fract, float base) {
			// With base 10 and fract 0.5 this gives 55.01. twirl1AngleFn uses 120 instead of 90,
			// so the second twirl turns further over the same fract.
			twirlAngleBuf[0] = base + fract*90.0f + 0.01f;
			return twirlAngleBuf;
		}
	};

	private static float twirl1AngleBuf[] = new float[1];
	public static Sprite.RotationGenerator twirl1AngleFn = new Sprite.RotationGenerator() {
		@Override
		public float[] generate(float fract, float base) {
			twirl1AngleBuf[0] = base + fract*120.0f + 0.01f;
			return twirl1AngleBuf;
		}
	};

	/**
	 * Twenty slot points indexed by slot number, filled in and shifted by half a card in
	 * onLayoutReady.
	 */
	static Point pairSlots[] = null;

	static final Point center = new Point(151, 219);
	static Point cardPositions[] = new Point[30];

	// state=0 means down (sitting still in the big board)
	// state=1 means up (moving or away)
	// state=2 means up and firmly stuck in a spot (completed pair)
	int candidates[] = new int[20];
	int cardStates[] = new int[30];
	/**
	 * pairSlot maps a card to its slot, or -1 if it has none. slotPair is the inverse for the 20
	 * slots.
	 */
	int pairSlot[] = new int[30], slotPair[] = new int[20];
	String blueCardNames[] = new String[30];
	String redCardNames[] = new String[30];

	/**
	 * Puts every card face down at its board spot with its red face hidden, then starts the twirl
	 * animations. It then deals a fresh random pairing.
	 */
	private void setUpBoard() {
		for(int i = 0; i < 30; i++) {
			cardStates[i] = 0;

			getElementByName(blueCardNames[i]).setVisible(true);
			getElementByName(blueCardNames[i]).setPosition(cardPositions[i].x, cardPositions[i].y);

			getElementByName(redCardNames[i]).setVisible(false);
			getElementByName(redCardNames[i]).setPosition(cardPositions[i].x, cardPositions[i].y);

			getElementByName(redCardNames[i]).setColorGen(null);
			getElementByName(blueCardNames[i]).setColorGen(null);
		}

		getElementByName("twirl").setRotationGen(twirlAngleFn);
		getElementByName("twirl1").setRotationGen(twirl1AngleFn);

		getElementByName("twirl").setColorGen(twirlColorCurve);
		getElementByName("twirl").setPivot(94.0f, 95.0f);
		getElementByName("twirl1").setPivot(94.0f, 95.0f);

		getElementByName("twirl").setColor(0.3f, 1.0f, 1.0f, 1.0f);
		getElementByName("twirl1").setColor(0.3f, 1.0f, 1.0f, 1.0f);

		getElementByName("blue").setVisible(false);

		Vector<Integer> pairs = new Vector<Integer>();
		Vector<Integer> allCards = new Vector<Integer>();

		for(int i = 0; i < 20; i++) {
			pairs.add(i);
		}

		for(int i = 0; i < 30; i++) {
			allCards.add(i);
		}

		for(int i = 0; i < 30; i++) {
			pairSlot[i] = -1;
		}

		// Each pass removes one distinct card from allCards and one distinct slot from pairs.
		// After 20 passes every slot has exactly one card, and ten cards keep -1.
		for(int i = 0; i < 20; i++) {
			int j, k;

			if(allCards.size() > 1) {
				j = ByteUtil.randomBelow(allCards.size());
				k = allCards.elementAt(j);
				allCards.remove(j);
			} else {
				k = allCards.elementAt(0);
				allCards.remove(0);
			}

			if(pairs.size() > 1) {
				int idx = ByteUtil.randomBelow(pairs.size());
				j = pairs.elementAt(idx);
				pairs.remove(idx);
			} else {
				j = pairs.elementAt(0);
				pairs.remove(0);
			}

			pairSlot[k] = j;
			slotPair[j] = k;
		}
	}

	/**
	 * Timeline: red faces fade out over 0.4 s. The card of slot i flares at 0.2 + 0.15i s (slot 0
	 * at 0.2 s, slot 19 at 3.05 s) and turns to 45 + 5i (140 for slot 19). The twirls fade over
	 * 1.5 s, "blue" fades in at 3.5 s, and the map returns at 5.0 s.
	 */
	public void playWinSequence() {
		GameState.uiScreen.play(R.raw.s_win);
		for(int i = 0; i < 30; i++) {
			getElementByName(redCardNames[i]).colorTo(
					0.0f, 1.0f, 1.0f, 1.0f, 0.4f);
		}

		for(int i = 0; i < 20; i++) {
			final int slot = i;

			GameState.timerService.schedule(this, new Runnable() {
				@Override
				public void run() {
					getElementByName(blueCardNames[slotPair[slot]]).colorTo(
							0.0f, 1.0f, 1.0f, 1.0f, 0.3f, 3);
					getElementByName(blueCardNames[slotPair[slot]]).scaleTo(
							5.0f, 5.0f, 0.3f, 1);
					getElementByName(blueCardNames[slotPair[slot]]).rotateTo(
							45+slot*5, 0.3f, 1);
				}
			}, 0.2f + 0.15f*i);
		}


		getElementByName("twirl").setColorGen(null);
		getElementByName("twirl").colorTo(0.0f, 1.0f, 1.0f, 1.0f, 1.5f);
		getElementByName("twirl1").setColorGen(null);
		getElementByName("twirl1").colorTo(0.0f, 1.0f, 1.0f, 1.0f, 1.5f);

		GameState.timerService.schedule(this,  new Runnable() {
			@Override
			public void run() {
				getElementByName("blue").setVisible(true);
				getElementByName("blue").setColor(0.0f, 1.0f, 1.0f, 1.0f);
				getElementByName("blue").colorTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f);
			}
		}, 3.5f);

		GameState.timerService.schedule(this, new Runnable() {
			@Override
			public void run() {
				GameState.navigator.returnToMap();
			}
		}, 5.0f);
	}

	/**
	 * Builds the board rows, sprite names, slot points and both sprite sets. It then turns the
	 * top-left points into centers.
	 */
	@Override
	public void onLayoutReady() {
		for(int i = 0; i < 7; i++) {
			// Rows of 7, 8, 8 and 7 cards make 30. Before centering, index 7 starts row two at
			// (31, 71) and index 29 ends at (252, 421).
			cardPositions[i] = new Point(48 + i*34, 25);
		}

		for(int i = 0; i < 8; i++) {
			cardPositions[i + 7] = new Point(31 + i*34, 71);
		}

		for(int i = 0; i < 8; i++) {
			cardPositions[i + 7 + 8] = new Point(31 + i*34, 375);
		}

		for(int i = 0; i < 7; i++) {
			cardPositions[i + 7 + 8 + 8] = new Point(48 + i*34, 421);
		}

		for(int i = 0; i < 30; i++) {
			blueCardNames[i] = "card_blue" + i;
			redCardNames[i] = "card_red" + i;
		}

		pairSlots = new Point[] {
				new Point(208, 173),
				new Point(110, 233),
				new Point(151, 259),
				new Point(191, 233),
				new Point(191, 207),
				new Point(151, 179),
				new Point(110, 207),
				new Point(225, 207),
				new Point(182, 153),
				new Point(208, 267),
				new Point(225, 233),
				new Point(182, 287),
				new Point(93, 267),
				new Point(76, 233),
				new Point(151, 296),
				new Point(119, 287),
				new Point(93, 173),
				new Point(76, 207),
				new Point(151, 144),
				new Point(119, 153)
		};

		int cardW = 0, cardH = 0;

		for(int i = 0; i < 30; i++) {
			GlSprite sprite = new GlSprite(blueCardNames[i], "img/bonus2/b2cards.png", 10, 30, true, true);
			sprite.setFrame(i);
			sprite.setVisible(false);
			sprite.setPivot(sprite.getWidth()/2, sprite.getHeight()/2);
			cardW = sprite.getWidth();
			cardH = sprite.getHeight();
			addElement(sprite);
		}

		for(int i = 0; i < 30; i++) {
			GlSprite sprite = new GlSprite(redCardNames[i], "img/bonus2/b2cards_red.png", 10, 30, true, true);
			sprite.setFrame(i);
			sprite.setVisible(false);
			sprite.setPivot(sprite.getWidth()/2, sprite.getHeight()/2);
			addElement(sprite);
		}

		// Adding half a card moves each top-left point to a center, matching the centered pivot.
		// The size used is the one from the last sprite read.
		for(int i = 0; i < cardPositions.length; i++) {
			cardPositions[i].x += cardW/2;
			cardPositions[i].y += cardH/2;
		}

		for(int i = 0; i < pairSlots.length; i++) {
			pairSlots[i].x += cardW/2;
			pairSlots[i].y += cardH/2;
		}
	}

	@Override
	public void onEnter() {
		GameState.uiScreen.play(R.raw.otb_gamestart);
		setUpBoard();
	}

	@Override
	public void onUpdate(float elapsed) {
	}

	@Override
	public void onDraw(Canvas canvas) {
		drawElements(canvas);
	}

	@Override
	public boolean onInput(GameView.InputEvent evt) {
		// When soundOn is set and an event of type 2 with code 7 arrives, every slot's card is
		// placed in its slot with its red face shown. The win sequence then starts at once, and
		// cardStates are left unchanged.
		if(GameState.soundOn && evt.type == 2 &&
		   evt.code == 7) {
			for(int i = 0; i < 20; i++) {
				getElementByName(redCardNames[slotPair[i]]).setVisible(true);
				getElementByName(redCardNames[slotPair[i]]).setPosition(
						pairSlots[i].x, pairSlots[i].y);
				getElementByName(blueCardNames[slotPair[i]]).setPosition(
						pairSlots[i].x, pairSlots[i].y);
			}
			playWinSequence();
		}

		if(evt.type == 4) {
			float dist2 = 1000000.0f;
			int card = -1;

			for(int i = 0; i < 30; i++) {
				if(cardStates[i] == 0) {
					// evt.code and evt.modifiers are compared as x and y, shifted by 9 and 12. For
					// example, a touch at (100, 50) against a card at (91, 38) scores 0.
					float newDist2 = (evt.code - cardPositions[i].x-9)*(evt.code - cardPositions[i].x-9) +
							(evt.modifiers - cardPositions[i].y-12)*(evt.modifiers - cardPositions[i].y-12);
					if(dist2 > newDist2) {
						card = i;
						dist2 = newDist2;
					}
				}
			}

			// A touch more than 25 px from every face-down card selects nothing.
			if(dist2 > 25.0f*25.0f) {
				card = -1;
			}

			if(card != -1) {
				final int slot = card;
				GameState.uiScreen.play(R.raw.b1_press);
				bringToFront(blueCardNames[card]);
				bringToFront(redCardNames[card]);
				getElementByName(blueCardNames[card]).moveTo(center.x, center.y, 0.7f, 1);
				getElementByName(blueCardNames[card]).scaleTo(2.0f, 2.0f, 0.7f, 4);
				GameState.timerService.schedule(this, new Runnable() {
					@Override
					public void run() {
						getElementByName(redCardNames[slot]).setScale(1.0f, 1.0f);
						getElementByName(blueCardNames[slot]).setScale(1.0f, 1.0f);
					}
				}, 0.7f);
				// State 1 keeps the card out of later picks until a task sets it back to 0 or
				// locks it as 2.
				cardStates[card] = 1;

				CardRevealTask task = new CardRevealTask(this, card);

				GameState.timerService.schedule(this, task, 0.7f);
			}
		}
		return false;
	}
}
