package evvadex.huntress;

import evvadex.engine.GameView;
import evvadex.engine.TextSprite;

import android.graphics.Canvas;

/** Menu overlay showing the worker's news text until it is tapped; with no news it shows nothing. */
public class NewsPanel {
	private byte[] data = new byte[554];
	private TextSprite text = null;
	private boolean showing = false;

	public void reset() {
		int length = Game.loaderThread.copyNewsData(this.data);
		int end = 0;
		while (end < length && this.data[end] != 0) end++;
		this.showing = end > 0;
		if (!this.showing) return;

		if (this.text == null) {
			this.text = new TextSprite("news");
			this.text.setFont("fonts/BKANT.TTF");
			this.text.setAlign(1);
			this.text.setPosition(GameView.screenWidth / 2, GameView.screenHeight / 2);
		}
		this.text.updateText(new String(this.data, 0, end));
	}

	public void update(float dt) {
		if (this.showing) this.text.update(dt);
	}

	public void draw(Canvas canvas) {
		if (this.showing) this.text.draw(canvas);
	}

	// true while the news is shown: LevelManager then sends input here
	public boolean isShowing() {
		return this.showing;
	}

	public void handleTouch(GameView.InputEvent event) {
		if (event.type == 4) this.showing = false;
	}
}
