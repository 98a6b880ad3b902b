/*
 * Draws many textured quads, or tiles, cut from one atlas texture in a single batched call.
 * Per-tile state lives in parallel arrays that resize creates, and updateBuffers counts visible
 * tiles and rewrites vertex, color and texture-coordinate data into the VertexBatch in drawOrder,
 * skipping hidden tiles. draw then sets blend mode, color, texture, wrap and filter params and the
 * node's model matrix, and issues the call. Each batch owns a SceneNodes node allocated in the
 * constructor and deleted in finalize. Cell sizes stay 0 until setAtlas runs.
 */
package evvadex.engine_gl;

public class TileBatch {
    public boolean enabled;
    public float[] posX;
    public float[] posY;
    /**
     * Per-tile value multiplied by rotation and subtracted from the tile's y in updateVertices.
     */
    public float[] sizes;
    public float[] scaleX;
    public float[] scaleY;
    public float[] angles;
    public float[] colors;
    public boolean[] visible;
    /**
     * Tile indices in draw order; resize fills it with 0 to count - 1.
     */
    public int[] drawOrder;
    /**
     * Atlas cell per tile, numbered row by row across columns.
     */
    public int[] cellIndex;
    protected int frameCount;
    private int columns;
    protected float cellWidth;
    protected float cellHeight;
    protected float offsetX;
    protected float offsetY;
    protected float colorRed;
    protected float colorGreen;
    protected float colorBlue;
    protected float colorAlpha;
    protected int count;
    protected int textureId;
    protected int wrapMode;
    protected int blendMode;
    protected int filterMode;
    protected float uScale;
    protected float vScale;
    /**
     * Scratch buffer of 8 floats per tile reused for both vertex positions and texture
     * coordinates; each stream is uploaded before the next one overwrites it.
     */
    private float[] texCoords;
    /**
     * Holds 4 color floats per visible tile when some tiles are hidden.
     */
    private float[] colorBuffer;
    private int visibleCount;
    protected VertexBatch renderer;
    private boolean dirty;
    private int capacity;
    private float rotation;
    private int handleId;
    SceneNodes.NodeHandle handle;

    TileBatch() {
        this.enabled = true;
        this.posX = null;
        this.posY = null;
        this.sizes = null;
        this.scaleX = null;
        this.scaleY = null;
        this.angles = null;
        this.colors = null;
        this.visible = null;
        this.drawOrder = null;
        this.cellIndex = null;
        this.frameCount = 1;
        this.columns = 1;
        this.cellWidth = 0.0f;
        this.cellHeight = 0.0f;
        this.offsetX = 0.0f;
        this.offsetY = 0.0f;
        this.colorRed = 1.0f;
        this.colorGreen = 1.0f;
        this.colorBlue = 1.0f;
        this.colorAlpha = 1.0f;
        this.count = 0;
        this.textureId = 0;
        this.wrapMode = 3;
        this.blendMode = 1;
        this.filterMode = 1;
        this.uScale = 1.0f;
        this.vScale = 1.0f;
        this.texCoords = null;
        this.colorBuffer = null;
        this.visibleCount = 0;
        this.renderer = new VertexBatch();
        this.dirty = true;
        this.capacity = 8;
        this.rotation = 0.0f;
        this.handleId = -1;
        this.handle = null;
        this.handleId = SceneNodes.allocNode();
        this.handle = new SceneNodes.NodeHandle(this.handleId);
        SceneNodes.setType(this.handleId, 2);
    }

    /**
     * Packs 4 color floats per visible tile into colorBuffer in drawOrder. When every tile is
     * visible, colors is uploaded as it stands.
     */
    private void copyColors() {
        if (this.visibleCount == this.count) {
            // Uploads colors straight from index 0, so drawOrder is not applied on this path.
            this.renderer.putColors(this.colors, 0, 0, this.visibleCount);
        } else {
            int i = 0;
            for (int i2 = 0; i2 < this.count; i2++) {
                int i3 = this.drawOrder[i2];
                if (this.visible[i3]) {
                    float[] fArr = this.colorBuffer;
                    int i4 = i * 4;
                    float[] fArr2 = this.colors;
                    int i5 = i3 * 4;
                    fArr[i4 + 0] = fArr2[i5 + 0];
                    fArr[i4 + 1] = fArr2[i5 + 1];
                    fArr[i4 + 2] = fArr2[i5 + 2];
                    fArr[i4 + 3] = fArr2[i5 + 3];
                    i++;
                }
            }
            this.renderer.putColors(this.colorBuffer, 0, 0, this.visibleCount);
        }
    }

    /**
     * The U step is 1/columns of the used image width and the V step 1/rows, rows being
     * frameCount/columns rounded up. Example: 10 frames in 4 columns give 3 rows; cell 6 sits at
     * column 2, row 1, so with full-texture scales u runs 0.5 to 0.75 and v 0.333 to 0.667.
     */
    private void updateTexCoords() {
        float f = (1.0f / this.columns) * this.uScale;
        float f2 = (1.0f / (((this.frameCount - 1) / this.columns) + 1)) * this.vScale;
        int i = 0;
        for (int i2 = 0; i2 < this.count; i2++) {
            int i3 = this.drawOrder[i2];
            if (this.visible[i3]) {
                float f3 = this.cellIndex[i3] % this.columns;
                float f4 = this.cellIndex[i3] / this.columns;
                float[] fArr = this.texCoords;
                int i4 = i * 8;
                // Corners go min u and v, then max u with min v, then min u with max v, then max u
                // and v, the same order updateVertices uses.
                fArr[i4 + 0] = f3 * f;
                fArr[i4 + 1] = f4 * f2;
                fArr[i4 + 6] = fArr[i4 + 0] + f;
                fArr[i4 + 7] = fArr[i4 + 1] + f2;
                fArr[i4 + 2] = fArr[i4 + 6];
                fArr[i4 + 3] = fArr[i4 + 1];
                fArr[i4 + 4] = fArr[i4 + 0];
                fArr[i4 + 5] = fArr[i4 + 7];
                i++;
            }
        }
        this.renderer.putTexCoords(this.texCoords, 0, 0, this.visibleCount * 4);
    }

    // Builds the four rotated corners of every visible quad.
    private void updateVertices() {
        int i = 0;
        for (int i2 = 0; i2 < this.count; i2++) {
            int i3 = this.drawOrder[i2];
            if (this.visible[i3]) {
                float sin = MathUtil.sin(this.angles[i3] * 0.017453292f);
                float cos = MathUtil.cos(this.angles[i3] * 0.017453292f);
                // Each corner is taken relative to the offset anchor, scaled per tile, rotated by
                // the tile's angle and added to posX and to posY less sizes times rotation.
                float f = (-this.offsetX) * this.scaleX[i3];
                float f2 = (-this.offsetY) * this.scaleY[i3];
                float[] fArr = this.posY;
                float f3 = fArr[i3] - (this.sizes[i3] * this.rotation);
                float[] fArr2 = this.texCoords;
                int i4 = i * 8;
                fArr2[i4 + 0] = this.posX[i3] + (f * cos) + (f2 * sin);
                fArr2[i4 + 1] = (f2 * cos) + (f3 - (f * sin));
                float f4 = (this.cellWidth - this.offsetX) * this.scaleX[i3];
                fArr2[i4 + 2] = this.posX[i3] + (f4 * cos) + (f2 * sin);
                fArr2[i4 + 3] = (f2 * cos) + (f3 - (f4 * sin));
                float f5 = (this.cellHeight - this.offsetY) * this.scaleY[i3];
                fArr2[i4 + 6] = this.posX[i3] + (f4 * cos) + (f5 * sin);
                fArr2[i4 + 7] = (f5 * cos) + (f3 - (f4 * sin));
                fArr2[i4 + 4] = (f5 * sin) + (this.posX[i3] + (f * cos));
                fArr2[i4 + 5] = (f5 * cos) + (f3 - (f * sin));
                i++;
            }
        }
        this.renderer.putVertices(this.texCoords, 0, 0, this.visibleCount * 4);
    }

    /**
     * Sizes the vertex batch for four vertices per tile, using at least capacity tiles.
     */
    private void ensureCapacity() {
        int max = MathUtil.max(this.capacity, this.count);
        if (this.dirty || max > this.capacity) {
            this.renderer.allocate(max * 4, 50, -1);
        }
    }

    private void flush() {
        SpriteRenderer.endFrame();
        bind();
        Display.device.setBlendMode(this.blendMode);
        Display.device.setColor(this.colorRed, this.colorGreen, this.colorBlue, this.colorAlpha);
        Display.device.bindTexture(this.textureId, 0, false);
        Display.device.setTextureParams(this.wrapMode, this.filterMode, false, true);
        // The model matrix is this node's 16-float slot in SceneNodes.matrices, refreshed by bind
        // just above.
        Display.device.setModelMatrix(SceneNodes.matrices, this.handleId * 16);
        Display.device.setColorArray(null, 0);
        this.renderer.draw(0, this.visibleCount * 2);
    }

    /**
     * Replaces every per-tile array and drops the old tile data. Tiles start at the origin,
     * unscaled, in index order; visible, cellIndex and colors start at false, 0 and 0, so every
     * tile is hidden until set.
     */
    protected void resize(int newCapacity) {
        this.count = newCapacity;
        this.posX = new float[this.count];
        this.posY = new float[this.count];
        this.sizes = new float[this.count];
        this.scaleX = new float[this.count];
        this.scaleY = new float[this.count];
        this.angles = new float[this.count];
        this.colors = new float[this.count * 4];
        this.cellIndex = new int[this.count];
        this.visible = new boolean[this.count];
        this.drawOrder = new int[this.count];
        for (int i = 0; i < this.count; i++) {
            this.posX[i] = 0.0f;
            this.posY[i] = 0.0f;
            this.sizes[i] = 0.0f;
            this.angles[i] = 0.0f;
            this.scaleX[i] = 1.0f;
            this.scaleY[i] = 1.0f;
            this.drawOrder[i] = i;
        }
        this.texCoords = new float[this.count * 4 * 2];
        this.colorBuffer = new float[this.count * 4 * 4];
        ensureCapacity();
    }

    public void draw() {
        // Only draws after updateBuffers has found at least one visible tile.
        if (this.enabled && this.visibleCount != 0) {
            flush();
        }
    }

    public SceneNodes.NodeHandle getHandle() {
        return this.handle;
    }

    /**
     * Deletes the scene node when the batch is garbage collected.
     */
    @Override
    protected void finalize() {
        SceneNodes.deleteNode(this.handleId);
    }

    /**
     * A width or height of 0 means the whole texture. uScale and vScale are the used part over the
     * texture size, and cells split that part into columns and rows. Example: a 96x64 image in a
     * 128x64 texture, 6 frames in 3 columns, gives uScale 0.75, vScale 1 and 32x32 cells.
     */
    public void setAtlas(int textureId, int frameCount, int columns, int imageWidth, int imageHeight) {
        this.textureId = textureId;
        this.frameCount = frameCount;
        this.columns = columns;
        if (imageWidth == 0) {
            imageWidth = TextureManager.getWidth(textureId);
        }
        if (imageHeight == 0) {
            imageHeight = TextureManager.getHeight(textureId);
        }
        this.uScale = ((float) imageWidth) / TextureManager.getWidth(textureId);
        this.vScale = ((float) imageHeight) / TextureManager.getHeight(textureId);
        this.cellWidth = ((float) imageWidth) / this.columns;
        this.cellHeight = ((float) imageHeight) / (((this.frameCount - 1) / this.columns) + 1);
    }

    public void bind() {
        SceneNodes.updateNode(this.handleId);
    }

    /**
     * Recounts visible tiles on every call so all three streams use the same count, and the flags
     * choose which streams are rebuilt. With no visible tile nothing is uploaded and draw skips
     * the batch.
     */
    public void updateBuffers(boolean updateVertices, boolean updateColors, boolean updateTexCoords) {
        this.visibleCount = 0;
        for (int i = 0; i < this.count; i++) {
            if (this.visible[i]) {
                this.visibleCount++;
            }
        }
        if (this.visibleCount != 0) {
            if (updateVertices) {
                updateVertices();
            }
            if (updateColors) {
                copyColors();
            }
            if (updateTexCoords) {
                updateTexCoords();
            }
            this.renderer.updateSubData(0, 0);
        }
    }
}
