/*
 * Shows the saved score for the current game mode, hidden at first. After five seconds the panel
 * and score fade in. From seven seconds on, an event of type 4 goes to the menu. showScore runs on
 * every entry and resets scoreReady, so input stays ignored until its own 7 s timer fires.
 */
package evvadex.huntress;

import evvadex.engine.ElementScreen;
import evvadex.engine.GameView;
import evvadex.engine.GlSprite;
import evvadex.engine.Sprite;
import evvadex.engine.TextSprite;

import android.graphics.Canvas;

public class ScoreScene extends ElementScreen {
	/**
	 * Set only by the 7 s timer in showScore; onInput checks it before leaving.
	 */
	private boolean scoreReady = false;

	private void showScore() {
		getElementByName("shade").setVisible(false);
		// A first component of 0 keeps the score invisible until the 5 s fade.
		getElementByName("main_score").setColor(0.0f, 1.0f, 1.0f, 1.0f);
		getElementByName("label").setVisible(false);
		scoreReady = false;

		getElementByName("main_score").setPosition(160.0f, 220.0f);
		getElementByName("main_score").setColorGen(null);

		// gameMode 1 shows surv_score; any other mode shows camp_score.
		if (GameState.saveData.getSaveData().gameMode == 1) {
			((TextSprite) getElementByName("main_score")).updateText(
					"" + GameState.saveData.getCurrentProfile().surv_score);
		} else {
			((TextSprite) getElementByName("main_score")).updateText(
					"" + GameState.saveData.getCurrentProfile().camp_score);
		}

		GameState.timerService.schedule(this, new Runnable() {
			@Override
			public void run() {
				getElementByName("shade").setVisible(true);
				getElementByName("shade").setColor(0.0f, 1.0f, 1.0f, 1.0f);
				getElementByName("shade").colorTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f);
				getElementByName("main_score").colorTo(1.0f, 1.0f, 1.0f, 1.0f, 0.5f);
			}
		}, 5.0f);

		GameState.timerService.schedule(this, new Runnable() {
			@Override
			public void run() {
				scoreReady = true;
			}
		}, 7.0f);
	}

	@Override
	public void onEnter() {
		showScore();
	}

	@Override
	public void onLayoutReady() {
		// The shade starts hidden and fully transparent; showScore shows it and fades it in.
		Sprite shade = new GlSprite("shade", "img/cardinal/panel_score.jpg", 1, 1, false, false);
		shade.setPosition(73.0f, 140.0f);
		shade.setColor(0.0f, 0.0f, 0.0f, 0.0f);
		shade.setVisible(false);
		addElement(shade);

		TextSprite mainScore = new TextSprite("main_score");
		mainScore.setFont("fonts/BKANT.TTF");
		mainScore.setFontScale(40.0f);
		mainScore.updateText("0");
		addElement(mainScore);

		((TextSprite)getElementByName("main_score")).setAlign(1);
		getElementByName("main_score").setColor(255.0f, 255.0f, 255.0f, 255.0f);
		getElementByName("label").setDepth(getElementByName("shade").getDepth() + 0.5f);
		getElementByName("label").setColor(0.7f, 0.0f, 0.0f, 0.0f);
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
		if(scoreReady &&
		   evt.type == 4) {
			GameState.navigator.goToMenu();
		}

		return false;
	}
}
