/*
 * Lays text out with a TextLayout and rasterizes it into a texture owned by a TextureSource. That
 * texture is then shown as a sprite and scene node whose position, parent and opacity live in the
 * SceneNodes and SpriteRenderer arrays at the source id. layoutText measures the text, pads it by
 * the shadow offset, applies fixed and maximum sizes and records the clip size and a scale factor.
 * render then allocates the texture at the clip size and draws the layout once, until the next
 * layout resets it. Empty text clears the source and show skips it.
 */
package evvadex.engine_gl;

/**
 * Renders text through a TextureSource created by the first setFont call; most methods use its
 * id, so setFont must come first.
 */
public class TextLayer {
    public boolean visible;
    /**
     * Measured text size plus twice the shadow offset, set by layoutText.
     */
    private int paddedWidth;
    private int paddedHeight;
    /**
     * When above 0, replaces the padded size in layoutText.
     */
    private int fixedWidth;
    private int fixedHeight;
    /**
     * Texture size actually allocated by render, never below 1.
     */
    private int clipWidth;
    private int clipHeight;
    /**
     * When above 0, caps the texture size, and the ratio of the cut becomes scaleX or scaleY.
     */
    private int maxWidth;
    private int maxHeight;
    /**
     * Wanted size over capped size; stays 1 when no cap applies.
     */
    private float scaleX;
    private float scaleY;
    private TextureSource batch;
    private TextLayout layout;
    private int gradientPreset;
    int[][] gradientPresets;
    /**
     * Baseline from the last layout, used as the vertical draw offset.
     */
    private int lineOffset;
    /**
     * True once render has drawn the current layout; layoutText clears it so the next render
     * redraws.
     */
    private boolean laidOut;
    /**
     * Scratch 16-float matrix handed to the layout when the text is scaled down.
     */
    private float[] matrix;

    public TextLayer() {
        this.visible = true;
        this.paddedWidth = 0;
        this.paddedHeight = 0;
        this.fixedWidth = 0;
        this.fixedHeight = 0;
        this.clipWidth = 0;
        this.clipHeight = 0;
        this.maxWidth = 0;
        this.maxHeight = 0;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        this.batch = null;
        this.layout = new TextLayout();
        this.gradientPreset = 0;
        // Each preset is pairs of stop percentage and color value, read by applyGradientPreset.
        this.gradientPresets = new int[][]{new int[]{0, -658474, 46, -1579852, 54, -1, 100, -1645093}, new int[]{0, -1052689, 48, -7500403, 53, -2039584, 100, -1}, new int[]{0, -3413, 38, -2838969, 50, -6729, 100, -529295}, new int[]{0, -13093337, 45, -13817081, 55, -9409712, 100, -12961752}};
        this.lineOffset = 0;
        this.laidOut = false;
        this.matrix = new float[16];
    }

    public static void init() {
    }

    /**
     * gradientPreset 0 leaves the gradient alone; n selects preset n - 1. Percentages become
     * fractions, so 46 becomes 0.46.
     */
    private void applyGradientPreset() {
        if (this.gradientPreset > 0) {
            int[] preset = this.gradientPresets[this.gradientPreset - 1];
            float[] stops = new float[preset.length / 2];
            int[] colors = new int[preset.length / 2];
            for (int i = 0; i < preset.length / 2; i++) {
                stops[i] = preset[(i * 2) + 0] * 0.01f;
                colors[i] = preset[(i * 2) + 1];
            }
            setGradient(colors, stops);
        }
    }

    /**
     * Opens the source for drawing before the layout draws into it; render closes it with endDraw
     * afterwards.
     */
    private void drawLayout() {
        this.batch.beginDraw();
        this.layout.draw();
    }

    /**
     * Does nothing while the source id is -1. Alignment 0 uses the shadow offset, 1 half the
     * scaled width and 2 the scaled width minus the shadow offset; any other value keeps the
     * previous offsetX. Example: clipWidth 100 and scaleX 1.5 give width 150, so alignment 1 sets
     * offsetX to 75. The offsets are then copied into SpriteRenderer for this sprite.
     */
    private void updateTransform() {
        int d = this.batch.getId();
        if (d != -1) {
            this.layout.offsetY = this.lineOffset + this.layout.shadowOffset;
            int width = (int) (this.clipWidth * this.scaleX);
            switch (this.layout.getAlignment()) {
                case 0:
                    this.layout.offsetX = this.layout.shadowOffset;
                    break;
                case 1:
                    this.layout.offsetX = width / 2;
                    break;
                case 2:
                    this.layout.offsetX = width - this.layout.shadowOffset;
                    break;
            }
            this.layout.redraw();
            SpriteRenderer.offsetX[d] = this.layout.offsetX;
            SpriteRenderer.offsetY[d] = this.layout.offsetY;
        }
    }

    /**
     * Creates the TextureSource on the first call only; later calls reuse it and change just the
     * font spec.
     */
    public void setFont(String fontSpec) {
        if (this.batch == null) {
            this.batch = new TextureSource();
            this.batch.create();
        }
        this.layout.setFontSpec(fontSpec);
        this.layout.setGlyphSource(this.batch);
    }

    public void setTextSize(float size) {
        this.layout.setTextSize(size);
    }

    public void setMaxTextWidth(int width) {
        this.layout.setMaxWidth(width);
    }

    public void setScale(float scale) {
        if (this.layout != null) {
            this.layout.setScale(scale);
        }
    }

    public float[] getGradientStops() {
        return this.layout.gradientStops;
    }

    public float getLineSpacing() {
        return this.layout.getLineSpacing();
    }

    public int getMaxTextWidth() {
        return this.layout.getMaxWidth();
    }

    public float getScale() {
        if (this.layout != null) {
            return this.layout.getScale();
        }
        return 1.0f;
    }

    public int getParent() {
        return SceneNodes.getParent(this.batch.getId());
    }

    public float getShadowRadius() {
        return this.layout.shadowRadius;
    }

    public int getShadowOffset() {
        return this.layout.shadowOffset;
    }

    public int getShadowColor() {
        return this.layout.shadowColor;
    }

    public int getId() {
        return this.batch.getId();
    }

    public String getText() {
        if (this.layout == null) {
            return null;
        }
        return this.layout.getText();
    }

    public TextLayout.TextMetrics getMetrics() {
        if (this.layout != null) {
            return this.layout.getMetrics();
        }
        return null;
    }

    public void setColor(int color) {
        this.layout.setDefaultColor(color);
    }

    public void setLineSpacing(float spacing) {
        this.layout.setLineSpacing(spacing);
    }

    /**
     * setFont runs first because the setters that follow use the source id; setText runs last
     * so the text is laid out with every copied setting.
     */
    @Override
    public TextLayer clone() {
        TextLayer textLayer = new TextLayer();
        textLayer.setFont(this.layout.getFontSpec());
        textLayer.setLayoutParams(this.layout.getTextSize(), this.layout.getDefaultColor(), this.layout.getAlignment());
        // Position is read from the SceneNodes translation arrays at this layer's id.
        textLayer.setPosition(SceneNodes.transX[getId()], SceneNodes.transY[getId()]);
        textLayer.setShadowAndGradient(getShadowColor(), getShadowOffset(), getShadowRadius(), getGradientColors(), getGradientStops());
        textLayer.setFixedSize(this.fixedWidth, this.fixedHeight);
        textLayer.setLineSpacing(getLineSpacing());
        textLayer.setMaxSize(this.maxWidth, this.maxHeight);
        textLayer.setMaxTextWidth(getMaxTextWidth());
        textLayer.setParent(getParent());
        textLayer.setScale(getScale());
        textLayer.setOpacity(getOpacity());
        if (getText() != null) {
            textLayer.setText(getText());
        }
        return textLayer;
    }

    public void setMaxSize(int width, int height) {
        this.maxWidth = width;
        this.maxHeight = height;
    }

    public float getOpacity() {
        return SpriteRenderer.colorAlpha[this.batch.getId()];
    }

    public int[] getGradientColors() {
        return this.layout.gradientColors;
    }

    public void setParent(int index) {
        SceneNodes.setParent(this.batch.getId(), index);
    }

    public void setText(String text) {
        layoutText(text, true);
    }

    public void setLayoutParams(float size, int color, int align) {
        this.layout.setAlignment(align);
        this.layout.setDefaultColor(color);
        this.layout.setTextSize(size);
    }

    public void show() {
        // Empty text draws nothing, and the sprite is also skipped while the id is -1 or visible
        // is false.
        if (this.layout.getText().length() == 0) {
            return;
        }
        int d = this.batch.getId();
        if (d != -1 && this.visible) {
            SpriteRenderer.drawSprite(d);
        }
    }

    public void setAlignment(int align) {
        this.layout.setAlignment(align);
    }

    /**
     * applyGradientPreset runs after setGradient, so an active preset replaces the gradient passed in.
     */
    public void setShadowAndGradient(int shadowColor, int shadowOffset, float shadowRadius, int[] gradientColors, float[] gradientStops) {
        this.layout.setShadow(shadowColor, shadowOffset, shadowRadius);
        this.layout.setGradient(gradientColors, gradientStops);
        applyGradientPreset();
    }

    public void setGradient(int[] gradientColors, float[] gradientStops) {
        this.layout.setGradient(gradientColors, gradientStops);
    }

    /**
     * The rasterize flag lets a caller defer render; until render runs, laidOut stays false and
     * the texture holds the old image.
     */
    public void layoutText(String text, boolean rasterize) {
        if (text == null) {
            text = "";
        }
        this.layout.setText(text);
        // Empty text clears the texture and returns before any size field changes, so those keep
        // the previous layout's values.
        if (text.length() == 0) {
            this.batch.clear();
            return;
        }
        TextLayout.TextMetrics metrics = this.layout.getMetrics();
        this.lineOffset = metrics.baseline;
        // The shadow offset pads both sides: a width of 80 with shadow offset 2 gives 84.
        this.paddedWidth = metrics.width + (this.layout.shadowOffset * 2);
        this.paddedHeight = metrics.height + (this.layout.shadowOffset * 2);
        this.laidOut = false;
        int width = this.paddedWidth;
        int height = this.paddedHeight;
        this.scaleX = 1.0f;
        this.scaleY = 1.0f;
        if (this.fixedWidth > 0) {
            width = this.fixedWidth;
        }
        if (this.fixedHeight > 0) {
            height = this.fixedHeight;
        }
        // scaleX becomes wanted width over capped width: width 300 with maxWidth 200 gives width
        // 200 and scaleX 1.5; a width that already fits leaves scaleX at 1.
        if (this.maxWidth > 0) {
            this.scaleX = width;
            width = MathUtil.min(width, this.maxWidth);
            this.scaleX /= width;
        }
        if (this.maxHeight > 0) {
            this.scaleY = height;
            height = MathUtil.min(height, this.maxHeight);
            this.scaleY /= height;
        }
        // Clamping to 1 keeps allocate from getting a zero or negative size.
        this.clipWidth = MathUtil.max(1, width);
        this.clipHeight = MathUtil.max(1, height);
        if (rasterize) {
            render();
        }
    }

    /**
     * Skips all work if the current layout has already been drawn.
     */
    public void render() {
        if (this.laidOut) {
            return;
        }
        this.batch.allocate(this.clipWidth, this.clipHeight, true, 1.0f);
        // When either scale is above 1, the sprite is sized to the full wanted area and the layout
        // draws through a 1/scale matrix so it fits the smaller texture; with scaleX 1.5, text
        // drawn at two thirds of its width is stretched back to clipWidth times 1.5 on screen.
        if (!(this.scaleX > 1.0f) && !(this.scaleY > 1.0f)) {
            MatrixMath.setIdentity(this.matrix, 0);
        } else {
            int d = this.batch.getId();
            SpriteRenderer.frameCount[d] = 2;
            SpriteRenderer.setSize(d, this.clipWidth * this.scaleX, this.clipHeight * this.scaleY);
            MatrixMath.setScale(this.matrix, 0, 1.0f / this.scaleX, 1.0f / this.scaleY, 1.0f);
            this.layout.setMatrix(this.matrix);
        }
        updateTransform();
        drawLayout();
        this.batch.endDraw();
        // Later render calls do nothing until layoutText clears this again.
        this.laidOut = true;
    }

    public void setFixedSize(int width, int height) {
        this.fixedWidth = width;
        this.fixedHeight = height;
    }

    /**
     * Moves the scene node, then recomputes the alignment offsets for the sprite.
     */
    public void setPosition(float x, float y) {
        SceneNodes.setTranslation2D(getId(), x, y);
        updateTransform();
    }

    public void setOpacity(float alpha) {
        SpriteRenderer.colorAlpha[this.batch.getId()] = alpha;
    }
}
