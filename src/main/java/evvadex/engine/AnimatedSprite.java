package evvadex.engine;

public class AnimatedSprite extends GlSprite {
  public AnimatedSprite(String name, String texture, int cols, int frames, boolean opaque, boolean multi) {
    super(name, texture, cols, frames, opaque, multi);
  }

  /**
   * Field initialisers run after the super constructor, so handle is already set when getFrameCount()
   * is called here.
   */
  public Tween tween = new Tween(getFrameCount());

  @Override
  public void onUpdate(float delta)
  {
    if (!isVisible()) {
      return;
    }
    if (!this.tween.isFinished()) {
      this.tween.update(delta);
      setFrame(this.tween.getValue());
    }
  }

  /**
   * Each update while visible, the frame follows the tween from "from" to "to".
   */
  public void restart(float framesPerSecond, int from, int to)
  {
    this.tween.setRange(0, 16777215);
    this.tween.setFramesPerSecond(framesPerSecond);
    this.tween.start(from, to);
  }
}
