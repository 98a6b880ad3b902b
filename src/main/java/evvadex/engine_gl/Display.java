package evvadex.engine_gl;

import android.opengl.GLES20;

import java.util.HashSet;

/**
 * Stand-in for the GPU renderer, which is not rebuilt: it records the draw state and binds
 * textures, but compiles no shader program and applies no colour, blend or uniform.
 *
 * The GL surface: its size, the renderer the GL thread calls, and the draw state the sprite,
 * tile and vertex batches set before each draw (gl, device and instance are the same state).
 */
public class Display {
    public static int width;
    public static int height;
    // type 5 sprites are drawn only while this is set (GlHelper.setEnabled)
    public static boolean enabled;
    public static CanvasRenderer renderer = new CanvasRenderer();
    public static final Display instance = new Display();
    public static final Display gl = instance;
    public static final Display device = instance;

    // texture slot bound on units 0..2, and whether unit 0 samples it flipped
    int[] textures = {-1, -1, -1};
    boolean flipped;
    int mode;
    int drawMode;
    int blendMode;
    int drawKind;
    int frames;
    boolean alphaFormat;
    boolean opaque;
    boolean depthWrite;
    boolean colorWrite;
    int wrapMode;
    int filterMode;
    float[] color = new float[4];
    float[] texCoords = new float[4];
    int texCoordsSlot;
    // arrays handed over for the next draw, with their offsets
    float[] matrix;
    int matrixOffset;
    float[] vertices;
    int verticesOffset;
    float[] colors;
    int colorsOffset;
    float[][] uniforms = new float[16][];
    int[] uniformCounts = new int[16];
    HashSet<VertexBatch> batches = new HashSet<VertexBatch>();

    // set-up for a new GL context, before the first frame
    public static void notifySurfaceCreated() {
        TextureManager.reset();
        TextLayer.init();
        SpriteRenderer.resetState();
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    public void setDrawMode(int drawMode) {
        this.drawMode = drawMode;
    }

    public void setBlendMode(int blendMode) {
        this.blendMode = blendMode;
    }

    public void setTexture(int texture, int unit, boolean flipped) {
        this.textures[unit] = texture;
        if (unit == 0) {
            this.flipped = flipped;
        }
    }

    public void bindTexture(int texture, int unit, boolean flipped) {
        setTexture(texture, unit, flipped);
    }

    public void setTextureParams(int wrapMode, int filterMode, boolean unused1, boolean unused2) {
        this.wrapMode = wrapMode;
        this.filterMode = filterMode;
    }

    public void setTexCoords(int slot, float left, float top, float right, float bottom) {
        this.texCoordsSlot = slot;
        this.texCoords[0] = left;
        this.texCoords[1] = top;
        this.texCoords[2] = right;
        this.texCoords[3] = bottom;
    }

    public void setDraw(int kind, int frames, boolean alphaFormat, boolean opaque) {
        this.drawKind = kind;
        this.frames = frames;
        this.alphaFormat = alphaFormat;
        this.opaque = opaque;
    }

    public void setColor(float r, float g, float b, float a) {
        this.color[0] = r;
        this.color[1] = g;
        this.color[2] = b;
        this.color[3] = a;
    }

    public void setDepthWrite(boolean depthWrite) {
        this.depthWrite = depthWrite;
    }

    public void setColorWrite(boolean colorWrite) {
        this.colorWrite = colorWrite;
    }

    public void loadMatrix(float[] matrix, int offset) {
        this.matrix = matrix;
        this.matrixOffset = offset;
    }

    public void setMatrix(float[] matrix, int offset) {
        loadMatrix(matrix, offset);
    }

    public void setModelMatrix(float[] matrix, int offset) {
        loadMatrix(matrix, offset);
    }

    public void setVertices(float[] vertices, int offset) {
        this.vertices = vertices;
        this.verticesOffset = offset;
    }

    public void setColorArray(float[] colors, int offset) {
        this.colors = colors;
        this.colorsOffset = offset;
    }

    // count blocks of values for uniform slot; the batch passes 16 floats (or 4 colours) per sprite
    public void setFloats(int slot, float[] values, int count, int offset) {
        this.uniforms[slot] = values;
        this.uniformCounts[slot] = count;
    }

    public void setViewport(int x, int y, int width, int height) {
        GLES20.glViewport(x, y, width, height);
    }

    // vertex batches allocated in this context
    public void registerBatch(VertexBatch batch) {
        this.batches.add(batch);
    }

    // binds the recorded textures before a batch draws
    public void applyState() {
        for (int unit = 0; unit < this.textures.length; unit++) {
            if (this.textures[unit] >= 0) {
                GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + unit);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, TextureManager.getGlId(this.textures[unit]));
            }
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}
