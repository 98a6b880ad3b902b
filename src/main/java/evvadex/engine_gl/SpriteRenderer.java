/*
 * Keeps up to 4096 sprites as parallel static arrays indexed by sprite id and draws each one as a
 * textured unit quad. createSprite takes a free scene node and resets its slots. configureSprite
 * reads a sub-rectangle of a texture as a grid of animation frames, and setFrame or setClipRect
 * then recompute that frame's texture rectangle in vertexPositions. Drawing builds a model matrix
 * from the node's world matrix, the sprite's offset and its frame or clip size, then either draws
 * at once or, in renderMode 1, gathers up to 16 quads sharing texture, type, mode and flip into
 * one call. In batched mode endFrame must run after the last sprite so the final partial batch is
 * drawn.
 */
package evvadex.engine_gl;

import app.graphics.Log;

/**
 * Node slots, parents, world matrices and transforms come from SceneNodes; a sprite id is the
 * index of its scene node.
 */
public class SpriteRenderer extends SceneNodes
{
    // 0 draws every sprite on its own, 1 collects up to 16 sprites per draw call
    public static int renderMode;

    /**
     * Number of live sprites: raised by createSprite and lowered by freeSprite only when the id
     * was allocated.
     */
    private static int spriteCount;

    /**
     * Public per-sprite arrays indexed by sprite id; widths and heights hold the pixel size of one
     * frame, and offsetX and offsetY the pivot inside it, which updateMatrix and intersectsRect
     * subtract.
     */
    public static float[] offsetX = new float[4096];
    public static float[] offsetY = new float[4096];
    public static float[] widths = new float[4096];
    public static float[] heights = new float[4096];
    public static float[] colorRed = new float[4096];
    public static float[] colorGreen = new float[4096];
    public static float[] colorBlue = new float[4096];
    public static float[] colorAlpha = new float[4096];
    /**
     * Texture coordinates handed to the shader only for sprites in draw mode 7.
     */
    public static float[] texLeft = new float[4096];
    public static float[] texTop = new float[4096];
    public static float[] texRight = new float[4096];
    public static float[] texBottom = new float[4096];
    public static boolean[] visible = new boolean[4096];
    public static int[] spriteType = new int[4096];
    public static int[] drawMode = new int[4096];
    public static int[] frameCount = new int[4096];
    public static boolean[] dirty2 = new boolean[4096];
    public static boolean[] wasFlipped = new boolean[4096];
    public static boolean[] flipped = new boolean[4096];
    public static int[] layer = new int[4096];
    // 4 floats per sprite: u, v, width and height of the current frame in texture space
    private static float[] vertexPositions = new float[16384];
    /**
     * Current frame of each sprite; setFrame wraps it below the frame count and configureSprite
     * resets it to 0.
     */
    private static int[] frameIndex = new int[4096];
    /**
     * One SlotPool slot per sprite, taken in createSprite and returned in freeSprite.
     */
    protected static int[] bufferIds = new int[4096];
    // 4 floats per sprite: x, y, width and height of the clip rectangle
    private static float[] clipRects = new float[16384];
    private static boolean[] clipped = new boolean[4096];
    // 8 ints per sprite: texture, x, y, width, height, frames, columns
    private static int[] spriteData = new int[32768];
    // 6 floats per sprite: u, v, frame u step, frame v step, frame width, frame height
    private static float[] spriteLayout = new float[24576];
    /**
     * Scratch model matrix shared by every sprite: each updateMatrix overwrites it, so it must be
     * uploaded or copied by addToBatch before the next sprite's update.
     */
    private static float[] modelMatrix = new float[16];
    private static int[] refCount = new int[4096];
    private static float[] speed = new float[4096];
    /**
     * Unit quad shared by every directly drawn sprite; createSprite builds it on first use.
     */
    static VertexBatch quadMesh;
    /**
     * State of the batch being gathered; addToBatch flushes when the next sprite differs from any
     * of it, and the -1 start values match no real texture or type.
     */
    private static int lastKind = -1;
    private static int lastTexture = -1;
    private static VertexBatch batchMesh;
    private static int batchCount;
    private static int lastMode;
    private static boolean lastFlipped;
    private static int[] batchData = new int[20480];
    private static int[] batchSlots = new int[4096];
    /**
     * Five ints per sprite: resetState sets the first to -1 and freeSprite sets the third to 0.
     */
    private static int[] batchState = new int[20480];
    /**
     * Scratch inverse matrix and transformed point for intersectsRect.
     */
    private static float[] tempMatrix = new float[16];
    private static float[] tempPoint = new float[3];
    private static float[] color = new float[4];
    /**
     * Sixteen floats per quad and four per colour give room for exactly 16 quads, the batch limit
     * in addToBatch.
     */
    private static float[] batchMatrices = new float[256];
    private static float[] batchColors = new float[64];

    /**
     * Binds a sprite to a sub-rectangle of a texture laid out as a grid of frames with cols
     * columns. A zero width or height means the whole texture dimension; all source values are
     * multiplied by scale and truncated, with width and height kept at least 1. cols must be
     * nonzero, since integer division by it would throw.
     */
    public static void configureSprite(int spriteId, int textureId, int srcX, int srcY, int srcWidth,
                                       int srcHeight, int frames, int cols, float scale)
    {
        if (srcWidth == 0)
            srcWidth = TextureManager.getWidth(textureId);

        if (srcHeight == 0)
            srcHeight = TextureManager.getHeight(textureId);

        int scaledX = (int)(srcX * scale);
        int scaledY = (int)(srcY * scale);
        int scaledW = (int)(srcWidth * scale);
        int scaledH = (int)(srcHeight * scale);

        if (scaledW == 0)
            scaledW = 1;

        if (scaledH == 0)
            scaledH = 1;

        frameIndex[spriteId] = 0;
        int oldTex = spriteData[spriteId * 8 + 0];
        spriteData[spriteId * 8 + 0] = textureId;
        spriteData[spriteId * 8 + 1] = scaledX;
        spriteData[spriteId * 8 + 2] = scaledY;
        spriteData[spriteId * 8 + 3] = scaledW;
        spriteData[spriteId * 8 + 4] = scaledH;
        spriteData[spriteId * 8 + 5] = frames;
        spriteData[spriteId * 8 + 6] = cols;

        // Rows are the frame count divided by the columns, rounded up: 10 frames in 4 columns give
        // (10 - 1) / 4 + 1 = 3 rows.
        int frameRows = (spriteData[spriteId * 8 + 5] - 1) / spriteData[spriteId * 8 + 6] + 1;

        // Fraction of the texture the whole grid spans; dividing by columns and rows below gives
        // the u and v step of one frame. A 128-pixel grid in a 256-pixel texture with 4 columns
        // gives 0.5 / 4 = 0.125.
        float stepX = (float)scaledW / (float)TextureManager.getWidth(textureId);
        float stepY = (float)scaledH / (float)TextureManager.getHeight(textureId);
        spriteLayout[spriteId * 6 + 2] = stepX / (float)spriteData[spriteId * 8 + 6];
        spriteLayout[spriteId * 6 + 3] = stepY / (float)frameRows;
        spriteLayout[spriteId * 6 + 0] = (float)scaledX / (float)TextureManager.getWidth(textureId);
        spriteLayout[spriteId * 6 + 1] = (float)scaledY / (float)TextureManager.getHeight(textureId);
        // widths and heights become the pixel size of one frame, which updateMatrix uses as the
        // quad scale, and are copied into layout slots 4 and 5.
        widths[spriteId] = (float)scaledW / (float)cols;
        heights[spriteId] = (float)scaledH / (float)frameRows;
        spriteLayout[spriteId * 6 + 4] = widths[spriteId];
        spriteLayout[spriteId * 6 + 5] = heights[spriteId];
        // after the new frame size, which a clip rect is measured against
        refreshVertices(spriteId);

        // The new texture is retained before the old one is released, so when both ids are the
        // same the release never runs ahead of the retain. A fresh sprite's old id is the -1
        // stored by createSprite.
        TextureManager.retain(textureId);
        TextureManager.release(oldTex);
    }

    /**
     * Takes a free node below 4096, resets every per-sprite slot to defaults (white, opaque,
     * visible, unclipped, size 0) and returns its id, or logs and returns -1 when none is free.
     * Until configureSprite gives it a texture and size it has nothing to show.
     */
    public static int createSprite()
    {
        if (quadMesh == null)
            initQuadMesh();

        int index = findFreeNode(0, 4096);

        if (index >= 4096)
        {
            Log.error("Not enough space for sprites");
            return -1;
        }

        spriteCount++;
        widths[index] = 0F;
        heights[index] = 0F;
        offsetX[index] = 0F;
        offsetY[index] = 0F;
        colorRed[index] = 1F;
        colorGreen[index] = 1F;
        colorBlue[index] = 1F;
        colorAlpha[index] = 1F;
        texLeft[index] = 0F;
        texTop[index] = 0F;
        texRight[index] = 0F;
        texBottom[index] = 0F;
        clipped[index] = false;
        visible[index] = true;
        frameCount[index] = 0;
        wasFlipped[index] = false;
        flipped[index] = false;
        layer[index] = 0;
        dirty2[index] = false;
        spriteType[index] = 0;
        drawMode[index] = 0;
        // -1 marks no texture yet, so a later configureSprite or freeSprite releases -1 rather
        // than a real texture.
        spriteData[index * 8 + 0] = -1;
        bufferIds[index] = SlotPool.allocate();
        refCount[index] = 1;
        speed[index] = 30F;
        setType(index, 2);
        return index;
    }

    /**
     * Builds one quad with corners (0,0), (1,0), (0,1) and (1,1) and matching texture coordinates;
     * drawn as two triangles, it is scaled to the frame size by updateMatrix and mapped to the
     * frame's texture rectangle through vertexPositions.
     */
    public static void initQuadMesh()
    {
        quadMesh = new VertexBatch();
        quadMesh.allocate(4, 35, -1);

        float vertices[] =
            {
                0F, 0F, 0F, 1.0F, 0F, 0F, 0F, 1.0F, 0F, 1.0F, 1.0F, 0F
            };
        float tex[] =
            {
                0F, 0F, 1.0F, 0F, 0F, 1.0F, 1.0F, 1.0F
            };

        quadMesh.putVertices(vertices, 0, 0, 4);
        quadMesh.putTexCoords(tex, 0, 0, 4);
        quadMesh.updateSubData(0, 0);
    }

    /**
     * Splits a packed ARGB int into channels in 0..1. The mask after each shift matters because >>
     * keeps the sign: for 0x80FF0000, argb >> 24 is 0xFFFFFF80, masked to 0x80, so alpha is 128 /
     * 255, about 0.502, red 1, green and blue 0.
     */
    public static void setColor(int spriteId, int argb)
    {
        colorAlpha[spriteId] = (float)((argb >> 24) & 0xff) / 255F;
        colorRed[spriteId]   = (float)((argb >> 16) & 0xff) / 255F;
        colorGreen[spriteId] = (float)((argb >> 8) & 0xff) / 255F;
        colorBlue[spriteId]  = (float)(argb & 0xff) / 255F;
    }

    /**
     * Wraps the frame into range, so with 10 frames setFrame(23) stores 3, then recomputes the
     * texture rectangle. The early return compares the unwrapped value, so 23 still recomputes
     * when 3 is stored. The frame count must be nonzero and the frame non-negative, since % keeps
     * the sign of its left operand.
     */
    public static void setFrame(int spriteId, int frame)
    {
        if (frameIndex[spriteId] == frame)
            return;

        frameIndex[spriteId] = frame % spriteData[spriteId * 8 + 5];
        refreshVertices(spriteId);
    }

    /**
     * Marks all 4096 nodes free with no parent and clears the batch bookkeeping; other per-sprite
     * arrays keep their values until createSprite overwrites them.
     */
    public static void resetState()
    {
        for (int i = 0; i < 4096; i++)
        {
            allocated[i] = false;
            parent[i] = -1;
        }

        for (int i = 0; i < 4096; i++)
        {
            batchSlots[i] = -1;
            batchState[i * 5 + 0] = -1;
        }
    }

    /**
     * Draws the gathered quads in one call with the state recorded by addToBatch, then empties the
     * batch. Draw mode 5 maps to 8, 2 to 9 and every other mode to 7.
     */
    private static void flushBatch()
    {

        if (batchCount <= 0)
            return;

        int glMode = 7;

        switch (lastMode)
        {
            case 5:
                glMode = 8;
                break;

            case 2:
                glMode = 9;
                break;
        }

        Display.gl.setMode(glMode);
        Display.gl.setTexture(lastTexture, 0, lastFlipped);
        Display.gl.setDraw(lastKind, 1, TextureManager.getFormat(lastTexture) == 1, false);
        // The identity matrix is loaded since the per-quad model matrices go up separately in slot
        // 9, with the colours in slot 10.
        Display.gl.loadMatrix(MatrixMath.identity, 0);
        Display.gl.setFloats(9, batchMatrices, batchCount, 0);
        Display.gl.setFloats(10, batchColors, batchCount, 0);
        // Two triangles per quad; zeroing the count makes the next addToBatch start a fresh batch.
        batchMesh.draw(0, batchCount * 2);
        batchCount = 0;
    }

    public static int getFrame(int spriteId)
    {
        return frameIndex[spriteId];
    }

    public static int getFrameCount(int spriteId)
    {
        return spriteData[spriteId * 8 + 5];
    }

    /**
     * Ignores negative ids and ids whose node is not allocated; otherwise frees the node, its
     * SlotPool slot and its hold on the texture.
     */
    public static void freeSprite(int spriteId)
    {
        if (spriteId < 0 || !allocated[spriteId])
            return;

        deleteNode(spriteId);
        spriteCount--;
        batchState[spriteId * 5 + 2] = 0;
        SlotPool.free(bufferIds[spriteId]);
        TextureManager.release(spriteData[spriteId * 8 + 0]);
    }

    public static void refreshVertices(int spriteId)
    {
        computeVertices(spriteId);
    }

    /**
     * Writes the current frame's texture rectangle as u, v, width, height. The column is the frame
     * index modulo cols and the row the index divided by cols: with 4 columns frame 6 is column 2,
     * row 1, so u is the base u plus 2 times the u step.
     */
    public static void computeVertices(int spriteId)
    {
        int frame = frameIndex[spriteId];

        float frameX = frame % spriteData[spriteId * 8 + 6];
        float frameY = frameIndex[spriteId] / spriteData[spriteId * 8 + 6];
        float uvX = spriteLayout[spriteId * 6 + 4];
        float uvY = spriteLayout[spriteId * 6 + 5];
        float uvW = spriteLayout[spriteId * 6 + 2];
        float uvH = spriteLayout[spriteId * 6 + 3];
        int idx = spriteId * 4;

        vertexPositions[idx + 0] = spriteLayout[spriteId * 6 + 0] + frameX * uvW;
        vertexPositions[idx + 1] = spriteLayout[spriteId * 6 + 1] + frameY * uvH;

        // A clip rectangle in frame pixels moves the origin and shrinks the size by the same
        // fraction of the frame: for a 32-pixel frame with a 0.125 u step, clip x 8 and width 16
        // give u + 0.03125 and width 0.0625.
        if (clipped[spriteId])
        {
            float clipU = clipRects[idx + 0];
            float clipV = clipRects[idx + 1];
            float clipW = clipRects[idx + 2];
            float clipH = clipRects[idx + 3];
            vertexPositions[idx + 0] += (clipU / widths[spriteId]) * uvW;
            vertexPositions[idx + 1] += (clipV / heights[spriteId]) * uvH;
            vertexPositions[idx + 2] = (clipW / widths[spriteId]) * uvW;
            vertexPositions[idx + 3] = (clipH / heights[spriteId]) * uvH;
        }
        else
        {
            vertexPositions[idx + 2] = spriteLayout[spriteId * 6 + 2];
            vertexPositions[idx + 3] = spriteLayout[spriteId * 6 + 3];
        }
    }

    /**
     * Any renderMode other than 0 or 1 draws nothing.
     */
    public static void drawSprite(int spriteId)
    {
        switch (renderMode)
        {
            case 0:
                drawDirect(spriteId);
                break;

            case 1:
                drawBatched(spriteId);
                break;
        }
    }

    /**
     * In batched mode, quads still waiting after the last drawSprite are drawn only here.
     */
    public static void endFrame()
    {
        if (renderMode == 1)
            flushBatch();
    }

    /**
     * Sets texture, colour and matrix for one sprite and draws the shared unit quad straight away.
     */
    public static void drawDirect(int spriteId)
    {
        if (!visible[spriteId])
            return;

        int tex = spriteData[spriteId * 8 + 0];
        int fmt = TextureManager.getFormat(tex);
        int kind = spriteType[spriteId];
        float a = colorAlpha[spriteId];

        // Type 5 always uses draw mode 2 and is treated as format 2, so it never takes the
        // alpha-format colour path and never passes true for format 1 to setDraw.
        if (kind != 5)
        {
            Display.gl.setDrawMode(drawMode[spriteId]);
        }
        else
        {
            // type 5 sprites are drawn only while the display flag is set
            if (!Display.enabled)
                return;

            Display.gl.setDrawMode(2);
            fmt = 2;
        }

        // Draw mode 7 binds two more textures, found by following the texture's parent and then
        // that one's parent, to units 1 and 2.
        if (drawMode[spriteId] == 7)
        {
            int fogTex = TextureManager.getParent(tex);
            int noiseTex = TextureManager.getParent(fogTex);
            Display.gl.setTexture(fogTex,   1, false);
            Display.gl.setTexture(noiseTex, 2, false);
            Display.gl.setTexCoords(5, texLeft[spriteId], texTop[spriteId], texRight[spriteId], texBottom[spriteId]);
        }

        Display.gl.setTexture(tex, 0, flipped[spriteId]);

        // With any texture format but 1 and types other than 1 and 2, type 4 gets the lifted
        // colour and others the plain one; otherwise colour is multiplied by alpha, except in draw
        // mode 8. Type 4 at alpha 0.5 adds (1 - 0.5) * 0.5 = 0.25, so red 1 becomes 0.75.
        if (fmt != 1
            &&
            kind != 1
            &&
            kind != 2)
        {
            if (spriteType[spriteId] == 4)
            {
                float am = (1F - a) * 0.5F;
                Display.gl.setColor(colorRed[spriteId] * a + am, colorGreen[spriteId] * a + am, colorBlue[spriteId] * a + am, a);
            }
            else
                Display.gl.setColor(colorRed[spriteId], colorGreen[spriteId], colorBlue[spriteId], colorAlpha[spriteId]);
        }

        else if (drawMode[spriteId] != 8)
            Display.gl.setColor(colorRed[spriteId] * a, colorGreen[spriteId] * a, colorBlue[spriteId] * a, a);

        else
            Display.gl.setColor(colorRed[spriteId], colorGreen[spriteId], colorBlue[spriteId], colorAlpha[spriteId]);

        Display.gl.setDepthWrite(false);
        Display.gl.setColorWrite(false);
        // The last argument is true only when alpha exceeds 0.995.
        Display.gl.setDraw(kind, frameCount[spriteId], fmt == 1, colorAlpha[spriteId] > 0.995F);
        updateMatrix(spriteId, true);
        // The sprite's four texture-rectangle floats start at spriteId * 4.
        Display.gl.setVertices(vertexPositions, spriteId * 4);
        quadMesh.draw(0, 2);
    }

    /**
     * Point test with no margin on any side.
     */
    public static boolean containsPoint(int spriteId, float x, float y)
    {
        return intersectsRect(spriteId, x, y, 0F, 0F, 0F, 0F);
    }

    /**
     * Builds 16 copies of the unit quad in one 64-vertex mesh, one per batch slot, so a full batch
     * of 16 sprites is a single draw.
     */
    private static void initBatchMesh()
    {
        batchMesh = new VertexBatch();
        batchMesh.allocate(64, 35, -1);

        float vertices[] =
            {
                0F, 0F, 0F, 1.0F, 0F, 0F, 0F, 1.0F, 0F, 1.0F, 1.0F, 0F
            };
        float tex[] =
            {
                0F, 0F, 1.0F, 0F, 0F, 1.0F, 1.0F, 1.0F
            };

        // the z coordinate holds the index of the quad inside the batch
        for (int i = 0; i < 16; i++)
        {
            vertices[2] = i;
            vertices[5] = i;
            vertices[8] = i;
            vertices[11] = i;
            batchMesh.putVertices(vertices, 0, i * 4, 4);
            batchMesh.putTexCoords(tex, 0, i * 4, 4);
        }

        batchMesh.updateSubData(0, 0);
    }

    /**
     * Overrides the frame size set by configureSprite without touching the texture rectangle; the
     * new size drives the quad scale, hit tests and later clip rectangles.
     */
    public static void setSize(int spriteId, float width, float height)
    {
        widths[spriteId] = width;
        heights[spriteId] = height;
    }

    /**
     * Appends one quad to the current batch using the modelMatrix and color that drawBatched has
     * just filled, so both must be set before this call.
     */
    private static void addToBatch(int spriteId, int tex)
    {
        boolean flushNeeded = false;
        int kind = spriteType[spriteId];
        int mode = drawMode[spriteId];

        if (kind == 5)
        {
            if (!Display.enabled)
                return;

            mode = 2;
        }

        // A change of texture, type, mode or flip, a full batch of 16, or an empty batch flushes
        // and records the new state; the empty case sets the state for the first quad of a batch.
        if (tex != lastTexture)
            flushNeeded = true;
        else if (kind != lastKind)
            flushNeeded = true;
        else if (mode != lastMode)
            flushNeeded = true;
        else if (batchCount == 0)
            flushNeeded = true;
        else if (batchCount == 16)
            flushNeeded = true;
        else if (lastFlipped != flipped[spriteId])
            flushNeeded = true;

        if (flushNeeded)
        {
            flushBatch();
            lastMode = mode;
            lastKind = kind;
            lastTexture = tex;
            lastFlipped = flipped[spriteId];
        }

        // transposed matrix rows followed by the frame's texture rectangle
        int idx = batchCount * 16;
        // Each quad takes 16 floats: the x, y and translation columns of modelMatrix fill three
        // rows, the z column (entries 8 to 10) is not copied, and the last four floats hold the
        // frame's texture rectangle.
        batchMatrices[idx + 0] = modelMatrix[0];
        batchMatrices[idx + 4] = modelMatrix[1];
        batchMatrices[idx + 8] = modelMatrix[2];
        batchMatrices[idx + 1] = modelMatrix[4];
        batchMatrices[idx + 5] = modelMatrix[5];
        batchMatrices[idx + 9] = modelMatrix[6];
        batchMatrices[idx + 3] = modelMatrix[12];
        batchMatrices[idx + 7] = modelMatrix[13];
        batchMatrices[idx + 11] = modelMatrix[14];
        batchMatrices[idx + 12 + 0] = vertexPositions[spriteId * 4 + 0];
        batchMatrices[idx + 12 + 1] = vertexPositions[spriteId * 4 + 1];
        batchMatrices[idx + 12 + 2] = vertexPositions[spriteId * 4 + 2];
        batchMatrices[idx + 12 + 3] = vertexPositions[spriteId * 4 + 3];
        batchColors[batchCount * 4 + 0] = color[0];
        batchColors[batchCount * 4 + 1] = color[1];
        batchColors[batchCount * 4 + 2] = color[2];
        batchColors[batchCount * 4 + 3] = color[3];

        batchCount++;
    }

    /**
     * Works the sprite's colour into the shared color array and its matrix into modelMatrix
     * without uploading, then hands both to addToBatch.
     */
    public static void drawBatched(int spriteId)
    {
        if (!visible[spriteId])
            return;

        if (batchMesh == null)
            initBatchMesh();

        int tex = spriteData[spriteId * 8 + 0];
        boolean alphaTex = TextureManager.getFormat(tex) == 1;
        float a = colorAlpha[spriteId];
        // Types 1 and 2 always multiply colour by alpha, type 3 only for alpha-format textures,
        // type 4 adds the same (1 - a) * 0.5 lift as drawDirect, and all other types use the plain
        // colour.
        switch (spriteType[spriteId])
        {
            case 1:
            case 2:
                setBlendColor(colorRed[spriteId] * a, colorGreen[spriteId] * a, colorBlue[spriteId] * a, a);
                break;

            case 3:
                if (alphaTex)
                    setBlendColor(colorRed[spriteId] * a, colorGreen[spriteId] * a, colorBlue[spriteId] * a, a);
                else
                    setBlendColor(colorRed[spriteId], colorGreen[spriteId], colorBlue[spriteId], colorAlpha[spriteId]);

                break;

            case 4:
                float am = (1F - a) * 0.5F;
                setBlendColor(colorRed[spriteId] * a + am, colorGreen[spriteId] * a + am, colorBlue[spriteId] * a + am, a);
                break;

            default:
                setBlendColor(colorRed[spriteId], colorGreen[spriteId], colorBlue[spriteId], colorAlpha[spriteId]);
                break;
        }

        updateMatrix(spriteId, false);
        addToBatch(spriteId, tex);
    }

    /**
     * Clamps the rectangle to the frame size current at the call, then recomputes the texture
     * rectangle. With a 32-pixel frame, x -4 and width 10 become x 0 and width 6, x 30 and width
     * 10 become width 2, and x 40 ends with width 0.
     */
    public static void setClipRect(int spriteId, float x, float y, float width, float height)
    {
        clipped[spriteId] = true;

        if (x < 0F)
        {
            width += x;
            x = 0F;
        }

        if (x + width > widths[spriteId])
            width = widths[spriteId] - x;

        if (y < 0F)
        {
            height += y;
            y = 0F;
        }

        if (y + height > heights[spriteId])
            height = heights[spriteId] - y;

        if (width < 0F)
            width = 0F;

        if (height < 0F)
            height = 0F;

        clipRects[spriteId * 4 + 0] = x;
        clipRects[spriteId * 4 + 1] = y;
        clipRects[spriteId * 4 + 2] = width;
        clipRects[spriteId * 4 + 3] = height;
        refreshVertices(spriteId);
    }

    /**
     * Sets the pivot in frame pixels: with a 32-pixel frame, offset 16 centres the quad on the
     * node's origin.
     */
    public static void setOffset(int spriteId, float x, float y)
    {
        offsetX[spriteId] = x;
        offsetY[spriteId] = y;
    }

    /**
     * Builds modelMatrix as the node's world matrix times a move by the negated offset times a
     * scale by the frame size, so the unit quad spans -offset to size - offset in node space:
     * width 32 and offset 16 give -16 to 16.
     */
    public static void updateMatrix(int spriteId, boolean upload)
    {
        // Read before updateNode runs, so the upload choice uses the value from before this
        // update.
        boolean hadFlip = wasFlipped[spriteId];
        updateNode(spriteId);
        float ox = -offsetX[spriteId];
        float oy = -offsetY[spriteId];
        float sx = widths[spriteId];
        float sy = heights[spriteId];
        int idx = spriteId * 16;

        // With a clip, the quad starts at the clip origin and takes the clip size, covering only
        // the visible part.
        if (clipped[spriteId])
        {
            ox += clipRects[spriteId * 4 + 0];
            oy += clipRects[spriteId * 4 + 1];
            sx = clipRects[spriteId * 4 + 2];
            sy = clipRects[spriteId * 4 + 3];
        }

        modelMatrix[12] = matrices[idx + 12];
        modelMatrix[13] = matrices[idx + 13];
        modelMatrix[14] = matrices[idx + 14];
        modelMatrix[0]  = matrices[idx + 0] * sx;
        modelMatrix[1]  = matrices[idx + 1] * sx;
        modelMatrix[4]  = matrices[idx + 4] * sy;
        modelMatrix[5]  = matrices[idx + 5] * sy;
        modelMatrix[10] = matrices[idx + 10];
        modelMatrix[2]  = matrices[idx + 2] * sx;
        modelMatrix[6]  = matrices[idx + 6] * sy;
        modelMatrix[8]  = matrices[idx + 8];
        modelMatrix[9]  = matrices[idx + 9];
        // The offset goes through the unscaled matrix columns, as it is already in frame pixels.
        modelMatrix[12] += matrices[idx + 0] * ox + matrices[idx + 4] * oy;
        modelMatrix[13] += matrices[idx + 1] * ox + matrices[idx + 5] * oy;
        modelMatrix[14] += matrices[idx + 2] * ox + matrices[idx + 6] * oy;
        modelMatrix[15] = 1F;

        // Only drawDirect uploads; drawBatched copies the matrix into the batch instead.
        if (upload)
        {
            if (hadFlip)
                Display.gl.setMatrix(modelMatrix, 0);

            else
                Display.gl.loadMatrix(modelMatrix, 0);
        }
    }

    /**
     * Tests whether a point lies in the sprite's frame box widened by the four margins; left and
     * bottom edges are inclusive, right and top exclusive.
     */
    public static boolean intersectsRect(int spriteId, float px, float py,
                                         float rectLeft, float rectBottom, float rectRight, float rectTop)
    {
        float x = transX[spriteId];
        float y = transY[spriteId];

        // Without a parent or z rotation the box comes straight from translation, offset and
        // scale; min and max keep it right for negative scale. For x 100, offset 16, width 32 and
        // scale 1 it runs from 84 to 116, and px 116 is outside.
        if (parent[spriteId] == -1 && rotZ[spriteId] == 0F)
        {
            float left    = x - offsetX[spriteId] * scaleX[spriteId];
            float right   = x + (widths[spriteId] - offsetX[spriteId]) * scaleX[spriteId];
            float bottom = y - offsetY[spriteId] * scaleY[spriteId];
            float top    = y + (heights[spriteId] - offsetY[spriteId]) * scaleY[spriteId];

            return Math.min(left, right) - rectLeft <= px &&
                   Math.max(left, right) + rectRight > px &&
                   Math.min(bottom, top) - rectBottom <= py &&
                   Math.max(bottom, top) + rectTop > py;
        }
        else
        {
            // bring the point into the sprite's local space
            updateNode(spriteId);
            // The inverse is taken after updateNode refreshes the world matrix; since scale lives
            // in that matrix, the local box below uses the bare frame size and offset.
            MatrixMath.invert(matrices, spriteId * 16, tempMatrix, 0);
            MatrixMath.transformPoint(tempMatrix, 0, px, py, 0F, tempPoint);

            float tx = tempPoint[0];
            float ty = tempPoint[1];
            float left    = -offsetX[spriteId];
            float right   = widths[spriteId] - offsetX[spriteId];
            float bottom  = -offsetY[spriteId];
            float top     = heights[spriteId] - offsetY[spriteId];

            return Math.min(left, right) - rectLeft <= tx &&
                   Math.max(left, right) + rectRight > tx &&
                   Math.min(bottom, top) - rectBottom <= ty &&
                   Math.max(bottom, top) + rectTop > ty;
        }
    }

    /**
     * Stores the colour in the shared array that addToBatch copies for the next quad.
     */
    private static void setBlendColor(float r, float g, float b, float a)
    {
        color[0] = r;
        color[1] = g;
        color[2] = b;
        color[3] = a;
    }
}
