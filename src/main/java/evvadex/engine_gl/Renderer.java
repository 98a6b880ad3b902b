package evvadex.engine_gl;

/**
 * Frame hooks the GL thread calls on the display's renderer: the surface size, one frame of the
 * game loop, and the end of the GL context.
 */
public abstract class Renderer {
    // the loop given to the render thread (GmSurfaceView.setRenderer)
    GmSurfaceView.FrameCallback frame;

    public void onSurfaceChanged(int width, int height) {
        Display.width = width;
        Display.height = height;
        ViewProjector.reset();
    }

    public void onDrawFrame() {
        this.frame.drawFrame(null);
        // draws what the last sprites of the frame left in the batch
        SpriteRenderer.endFrame();
    }

    // the textures and buffers die with the EGL context, which the render thread tears down
    public void release() {
    }
}
