package evvadex.engine_gl;

/**
 * A sprite slot showing a blank texture that text is drawn into: create() takes the slot,
 * allocate() gives it a fresh mutable texture of the text's size, and beginDraw/endDraw bracket
 * the drawing, which endDraw uploads.
 */
public class TextureSource {
    private int id = -1;
    private int texture = -1;

    public void create() {
        this.id = SpriteRenderer.createSprite();
    }

    public int getId() {
        return this.id;
    }

    // the texture slot to draw into (CanvasRenderer.selectTarget); -1 before allocate
    public int getTarget() {
        return this.texture;
    }

    /**
     * A transparent ARGB texture, kept as a bitmap and uploaded to GL (mode 3). The sprite holds
     * the only reference, so the previous texture is freed when the sprite moves to the new one.
     */
    public void allocate(int width, int height, boolean mutable, float scale) {
        int blank = TextureManager.createBlank(width, height, 1, mutable, 3);
        if (blank == -1) {
            return;
        }
        SpriteRenderer.configureSprite(this.id, blank, 0, 0, width, height, 1, 1, scale);
        TextureManager.release(blank);
        this.texture = blank;
    }

    public void beginDraw() {
        Display.renderer.selectTarget(this.texture);
        Display.renderer.clearColor(0);
    }

    public void endDraw() {
        TextureManager.reload(this.texture);
    }

    // blanks the texture, if there is one
    public void clear() {
        if (this.texture != -1) {
            beginDraw();
            endDraw();
        }
    }
}
