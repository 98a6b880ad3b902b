/*
 * Wraps one Android Paint and turns small integer codes into Paint settings (blend mode, fill
 * style, text alignment), alongside color, text size, text scale and gradient shaders. Each public
 * setter forwards to a private apply step that writes straight into the Paint, and mode, color and
 * text size are also kept in fields. Callers configure an instance through these setters, then
 * draw with the Paint from getPaint. The measuring calls read the Paint as it stands, so text size
 * and scale must be set before measuring.
 */
package app.graphics;

import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Xfermode;

public class PaintState {
	/**
	 * Indexed by the mode code in applyMode; only codes 1, 2 and 4 read it (SCREEN, MULTIPLY,
	 * MULTIPLY), while codes 0 and 3 clear the transfer mode.
	 */
	private static Xfermode xfermodes[] = {
		new PorterDuffXfermode(PorterDuff.Mode.DST_OVER),
		new PorterDuffXfermode(PorterDuff.Mode.SCREEN),
		new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY),
		null,
		new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY)
	};
	/**
	 * Last code passed to setMode; -1 until the first call.
	 */
	private int mode = -1;
	/**
	 * applyMode turns bitmap filtering on only when this equals 2.
	 */
	private int filterMode = 0;
	private int color = -1;
	private float textSize = 1.0F;
	/**
	 * Shared with callers through getPaint, so changes made directly on it are not reflected in
	 * the mode, color or text size fields.
	 */
	Paint paint;

	// ==============================================
	// public methods
	public PaintState() {
		paint = new Paint();
	}
	
	// ==============================================
	// class methods
	public void setAntiAlias(boolean flag) {
		applyAntiAlias(flag);
	}
	
	// ==============================================
	// private methods
	
	private void applyAntiAlias(boolean flag) {
		paint.setAntiAlias(flag);
	}
	
	// ==============================================
	public void setMode(int algorithm) {
		mode = algorithm;
		applyMode();
	}
	
	private void applyMode() {
		// The filter flag is rewritten on every call, before the switch, so even an unrecognised
		// mode resets it from filterMode.
		if (filterMode == 2) {
			paint.setFilterBitmap(true);
		} else {
			paint.setFilterBitmap(false);
		}
		switch (mode) {
			case 0:
				paint.setXfermode(null);
				break;
			case 1:
			case 2:
			case 4:
				paint.setXfermode(xfermodes[mode]);
				break;
			case 3:
				paint.setXfermode(null);
				break;
			// Any other code, including the initial -1, leaves the Paint's current transfer mode
			// as it was.
			default:
				break;
		}
	}
	
	// ==============================================
	public void setColor(int value) {
		color = value;
		applyColor();
	}
	
	private void applyColor() {
		paint.setColor(color);
	}

	// ==============================================
	public void setStyle(int style) {
		applyStyle(style);
	}
	
	private void applyStyle(int style) {
		// 0 fills, 1 strokes and 2 does both; any other code keeps the previous style.
		switch (style) {
			case 0:
				paint.setStyle(Paint.Style.FILL);
				break;
			case 1:
				paint.setStyle(Paint.Style.STROKE);
				break;
			case 2:
				paint.setStyle(Paint.Style.FILL_AND_STROKE);
				break;
			default:
				break;
		}
	}

	// ==============================================
	public void setAlignment(int value) {
		setTextAlign(value);
	}

	// ==============================================
	public float getFontSpacing() {
		return measureFontSpacing();
	}
	
	private float measureFontSpacing() {
		return paint.getFontSpacing();
	}

	// ==============================================
	public int getTextWidths(String text, float[] floatBuffer) {
		// Writes one width per character of text into floatBuffer and returns that count, so the
		// buffer needs at least text.length() slots.
		return paint.getTextWidths(text, floatBuffer);
	}
	
	// ==============================================
	public void resetShader() {
		clearShader();
	}
	
	private void applyTextSize(float value) {
		paint.setTextSize(value);
		// Subpixel text positioning is switched on alongside every size change.
		paint.setSubpixelText(true);
	}
	
	// ==============================================
	public void getTextBounds(String s, int i, int j, Rect r) {
		measureBounds(s, i, j, r);
	}
	
	private void measureBounds(String s, int i, int j, Rect r) {
		// i and j are the start and end indices of the measured range within s; the bounds are
		// written into r.
		paint.getTextBounds(s, i, j, r);
	}

	// ==============================================
	public void setTextSize(float value) {
		// Stored so getTextSize can answer without reading the Paint; before any call, getTextSize
		// reports 1.0 whatever the Paint's own size is.
		textSize = value;
		applyTextSize(value);
	}
	
	// ==============================================
	public Paint getPaint() {
		return paint;
	}
	
	// ==============================================
	public void setTextScaleX(float value) {
		applyTextScaleX(value);
	}
	
	private void applyTextScaleX(float value) {
		paint.setTextScaleX(value);
	}

	// ==============================================
	//Clear the gradient
	private void clearShader() {
	    paint.setShader(null);
	}
	
	// ==============================================
	public float getTextSize() {
		return textSize;
	}
	
	// ==============================================
	// Sets a clamped linear gradient shader from (startX, startY) to (endX, endY)
	// with the given colors and their positions; it replaces any current shader.
	public void setGradient(float startX, float startY, float endX, float endY, int[] colors, float[] positions) {
		applyGradient(startX, startY, endX, endY, colors, positions);
	}
	
	private void applyGradient(float startX, float startY, float endX, float endY, int[] colors, float[] positions) {
		LinearGradient mLinearGradient;
	    // LinearGradient expects at least two colors and, when positions is not null, one position
	    // per color; CLAMP extends the end colors beyond the two points.
	    mLinearGradient = new LinearGradient(startX, startY, endX, endY, colors, positions, Shader.TileMode.CLAMP);
	    paint.setShader(mLinearGradient);
	}

	// ==============================================
	// 0 = left, 1 = center, 2 = right
	public void setTextAlign(int value) {
		switch (value) {
		case 0:
			paint.setTextAlign(Paint.Align.LEFT);
			break;
		case 1:
			paint.setTextAlign(Paint.Align.CENTER);
			break;
		case 2:
			paint.setTextAlign(Paint.Align.RIGHT);	
			break;
		// Any other code leaves the alignment unchanged.
		default:
			break;
		}
	}
	
}
