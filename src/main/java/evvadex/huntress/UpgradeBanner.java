/*
 * Shows a full-screen trial image. The first type 4 input received once a second of ticks has
 * passed plays a click, opens a store page and exits the game.
 */
package evvadex.huntress;

import evvadex.engine.GlSprite;
import evvadex.engine.GameView.InputEvent;
import evvadex.huntress_lite.R;

import android.content.Intent;
import android.graphics.Canvas;
import android.net.Uri;

public class UpgradeBanner {
	private GlSprite background = null;
	private boolean visible = false;
	
	/**
	 * Counts down by tick's dt from 1.0, which queue restores; four ticks of 0.25 reach 0.
	 */
	private float remaining = 1.0f;

	public UpgradeBanner() {
		background = new GlSprite("bg", "img/menu/trial.jpg");
	}

	public void clear() {
		this.visible = false;
	}
	
	public boolean isPending() {
		return this.visible;
	}

	public void queue(String packageName) {
		this.visible = true;
		this.remaining = 1.0f;
	}
	
	public void draw(Canvas c) {
		if (!this.visible)
			return;
		
		this.background.draw(c);
	}
	
	public void tick(float dt) {
		if(this.remaining > 0.0f)
			this.remaining -= dt;
	}
	
	public void onButtonClick(int result, int state) {
		Game.uiScreen.play(R.raw.menu_btn);
		this.openMarket("evvadex.huntress");
		Game.exitGame();
	}

	/**
	 * Any failure to start the store activity is swallowed, so exitGame still runs.
	 */
	public void openMarket(String packageName) {
		try {
			final String MARKET_URI = "market://details?id=";

			String uriStr = MARKET_URI + packageName;
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(uriStr));
			Game.gameActivity.startActivity(intent);
		} catch (Exception e) {

		}
	}

	public void onEvent(InputEvent e) {
		// input is ignored until the banner has been shown for a moment
		if(this.remaining > 0.0f) return;
		
		if (!this.visible) return;
		// Only events of type 4 act; the banner hides after handling one.
		if (e.type == 4) {
			this.onButtonClick(e.code, e.modifiers);
			this.visible = false;
		}
	}
}
