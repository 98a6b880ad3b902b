/*
 * A plain view that paints its whole canvas black on every draw, with a helper for its minimum
 * width and height.
 */
package evvadex.huntress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

public class BlackCanvasView extends View {

	public BlackCanvasView(Context context, int dst) {
		super(context);
	}
	
	public void setMinSize(int w, int h) {
		this.setMinimumHeight(h);
		this.setMinimumWidth(w);
	}
	
	@Override
	protected void onDraw(Canvas c) {
		c.drawColor(Color.BLACK);
	}
}
