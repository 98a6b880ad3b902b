/*
 * Wraps one renderer sprite slot, created from a texture in init, and forwards size, pivot, frame,
 * color, clip and draw calls to SpriteRenderer through the handle it stores. Geometry goes to the
 * renderer in texture pixels, scaled up by Game.graphicsQuality, and the resulting width and
 * height are scaled back down, so callers work in logical units.
 */
package evvadex.engine;

import evvadex.engine_gl.SpriteRenderer;
import evvadex.engine_gl.TextureManager;
import evvadex.huntress.Game;

import android.graphics.Canvas;

public class GlSprite extends Sprite {

    /**
     * Index into SpriteRenderer's per-sprite arrays. It is -1 until init assigns it, and every
     * other method here reads it.
     */
    protected int handle = -1;

    public GlSprite(String name, String texture) {
        super(name);
        init(texture, 1, 1, 0, 0, -1, -1);
    }

    public GlSprite(String name, String texture, boolean flag) {
        super(name);
        init(texture, 1, 1, 0, 0, -1, -1);
    }

    /**
     * cols and frames swap order on their way into init.
     */
    public GlSprite(String name, String texture, int cols, int frames, boolean opaque, boolean multi) {
        super(name);
        init(texture, frames, cols, 0, 0, -1, -1);
    }

    public GlSprite(String name, String texture, int srcX, int srcY, int srcWidth, int srcHeight, boolean flag) {
        super(name);
        init(texture, 1, 1, srcX, srcY, srcWidth, srcHeight);
    }

    /**
     * Source rectangle values are in logical pixels and are multiplied by Game.graphicsQuality
     * before configureSprite. The renderer's stored width and height are then multiplied by the
     * reciprocal, so at quality 2 a stored width of 128 becomes 64.
     */
    private void init(String texture, int frames, int cols, int srcX, int srcY, int srcWidth, int srcHeight) {
        int textureId = TextureManager.load(texture, false, 1, 1.0F);
        int spriteId = SpriteRenderer.createSprite();
        // -1 means the full texture size
        if (srcWidth == -1)
            srcWidth = TextureManager.getScaledWidth(textureId);
        else
            srcWidth *= Game.graphicsQuality;
        if (srcHeight == -1)
            srcHeight = TextureManager.getScaledHeight(textureId);
        else {
            srcHeight *= Game.graphicsQuality;
        }
        SpriteRenderer.configureSprite(spriteId, textureId, srcX * Game.graphicsQuality, srcY * Game.graphicsQuality, srcWidth, srcHeight, frames, cols, 1.0F);
        SpriteRenderer.widths[spriteId] *= 1.0F / Game.graphicsQuality;
        SpriteRenderer.heights[spriteId] *= 1.0F / Game.graphicsQuality;

        // handle must be assigned here, before setGlId, setSize and setBlendMode, because each of
        // them indexes renderer arrays with it.
        handle = spriteId;
        setGlId(handle);

        setSize(SpriteRenderer.widths[spriteId], SpriteRenderer.heights[spriteId]);

        setBlendMode(16);
        SpriteRenderer.frameCount[spriteId] = 1;
    }

    @Override
    public void setBlendMode(int mode) {
        // The mode is reduced to its group by Sprite.getModeGroup before it is stored as this
        // sprite's type.
        SpriteRenderer.spriteType[handle] = Sprite.getModeGroup(mode);
    }

    @Override
    public void free() {
        SpriteRenderer.freeSprite(handle);
    }

    @Override
    public void render() {
        draw(null);
    }

    @Override
    public void setPivot(float x, float y) {
        // The renderer offset is updated first, and then the base class records the pivot.
        SpriteRenderer.setOffset(handle, x, y);
        super.setPivot(x, y);
    }

    public void setSize(float w, float h) {
        // The int fields truncate, so 10.7 becomes 10, while the renderer receives the exact
        // floats.
        width = (int) w;
        height = (int) h;
        SpriteRenderer.setSize(handle, w, h);
    }

    /**
     * Returns the current frame.
     */
    public int getFrame() {
        return SpriteRenderer.getFrame(handle);
    }

    /**
     * Returns the frame count.
     */
    public int getFrameCount() {
        return SpriteRenderer.getFrameCount(handle);
    }

    @Override
    public void applyColor() {
        super.applyColor();
        SpriteRenderer.setColor(handle, paint.getColor());
    }

    @Override
    public void draw(Canvas canvas){
        // The canvas argument is ignored. An invisible sprite submits nothing to the renderer.
        if (!isVisible()) {
            return;
        }
        SpriteRenderer.drawSprite(handle);
    }

    public void setFrame(int frame) {
        SpriteRenderer.setFrame(handle, frame);
    }

    public void setBounds(float left, float top, float right, float bottom) {
        SpriteRenderer.setClipRect(handle, left, top, right, bottom);
    }
}
