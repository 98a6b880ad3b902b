/*
 * Shows text as a sprite through a TextLayer, whose renderer id becomes this sprite's GL id.
 * setFont creates the layer and must run before the other text methods, because text is null until
 * then. Sizes and offsets read back from the layer are divided by Game.graphicsQuality, while the
 * font size is multiplied by it, so callers work in logical units.
 */
package evvadex.engine;

import evvadex.engine_gl.SpriteRenderer;
import evvadex.engine_gl.TextLayer;
import evvadex.engine_gl.TextLayout;
import evvadex.huntress.Game;

import android.graphics.Canvas;
import android.graphics.Point;

public class TextSprite extends Sprite {
    private TextLayer text;
    private String content;

    public TextSprite(String name) {
        super(name);
        text = null;
        content = null;
    }

    /**
     * A new layer is made on every call, and it receives placeholder text before its id is passed
     * to setGlId.
     */
    private void createText(String font) {
        text = new TextLayer();
        text.setFont(font);
        updateText("undef");
        setGlId(text.getId());
    }

    private void applyText(String value) {
        text.setText(value);
        int layoutId = text.getId();
        // With an id of -1 the renderer arrays are left alone. Otherwise, at quality 2, a width of
        // 200 becomes 100.
        if (layoutId != -1) {
            int scale = Game.graphicsQuality;
            SpriteRenderer.widths[layoutId] /= scale;
            SpriteRenderer.heights[layoutId] /= scale;
            SpriteRenderer.offsetX[layoutId] /= scale;
            SpriteRenderer.offsetY[layoutId] /= scale;
        }
    }

    public void setFont(String font) {
        createText(font);
        applyText(content);
    }

    public void updateText(String value) {
        content = value;
        applyText(value);
    }

    public void setTextNumber(int value) {
        updateText(String.valueOf(value));
    }

    public void setFontScale(float scale) {
        text.setTextSize(scale * Game.graphicsQuality);
    }

    public void getSize(Point point) {
        if (point == null) {
            return;
        }
        TextLayout.TextMetrics tl = text.getMetrics();
        if (tl == null) {
            return;
        }
        int scale = Game.graphicsQuality;
        // This is integer division, so a width of 201 at quality 2 is reported as 100.
        point.x = (tl.width / scale);
        point.y = (tl.height / scale);
    }

    @Override
    public void applyColor() {
        super.applyColor();
        text.setColor(paint.getColor());
    }

    @Override
    public void draw(Canvas canvas) {
        if (!isVisible()) {
            return;
        }
        // The canvas argument is ignored. Drawing only tells the layer to show itself while the
        // sprite is visible.
        text.show();
    }

    public void setAlign(int align) {
        text.setAlignment(align);
    }

    @Override
    public void free() {
    }

    @Override
    public void render() {
        draw(null);
    }
}
