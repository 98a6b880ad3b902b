/*
 * Routes 2D drawing calls to an Android Canvas: selectTarget picks a texture's bitmap canvas by
 * id, and the matrix, clear and text calls then act on whatever canvas was picked last. One Matrix
 * object is reused for every call, filled either from an array slice via MatrixMath.toMatrix3 or
 * reset to identity.
 */
package evvadex.engine_gl;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import app.graphics.PaintState;

/**
 * canvas starts unset; selectTarget must run before any drawing or matrix call. Target -1 is a
 * canvas with no bitmap, so drawing there changes nothing.
 */
public class CanvasRenderer extends Renderer {
    private Canvas canvas;
    private PaintState paint;
    private Canvas fallbackCanvas;
    private Matrix matrix;

    public CanvasRenderer() {
        this.paint = new PaintState();
        // Shared canvas used for target -1, created once and never given a bitmap here.
        this.fallbackCanvas = new Canvas();
        this.matrix = new Matrix();
    }

    private void applyMatrix() {
        this.matrix.reset();
        this.canvas.setMatrix(this.matrix);
    }

    public void setMatrix(float[] matrix, int offset) {
        applyMatrixValues(matrix, offset);
    }

    public void selectTarget(int textureId) {
        bindTarget(textureId);
    }

    public void resetMatrix() {
        applyMatrix();
    }

    private void bindTarget(int textureId) {
        if (textureId != -1) {
            this.canvas = TextureManager.getBitmap(textureId).getCanvas();
        } else {
            this.canvas = this.fallbackCanvas;
        }
    }

    public void drawText(String text, float x, float y, PaintState paint) {
        drawTextWithPaint(text, x, y, paint);
    }

    public PaintState getPaint() {
        return this.paint;
    }

    private void applyMatrixValues(float[] matrix, int offset) {
        this.matrix.setValues(MatrixMath.toMatrix3(matrix, offset));
        this.canvas.setMatrix(this.matrix);
    }

    public void clearColor(int color) {
        // SRC mode writes the color, alpha included, in place of the existing pixels instead of
        // blending over them.
        this.canvas.drawColor(color, PorterDuff.Mode.SRC);
    }

    private void drawTextWithPaint(String text, float x, float y, PaintState paint) {
        // A null paint falls back to this renderer's own PaintState.
        if (paint == null) {
            paint = getPaint();
        }
        this.canvas.drawText(text, x, y, paint.getPaint());
    }
}
