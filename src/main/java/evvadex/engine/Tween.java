package evvadex.engine;

/**
 * Frame counter behind AnimatedSprite: counts forward from one frame to another at a rate given
 * in frames per second. A target not above the start frame is reached after wrapping once over
 * the frame count (the renderer takes frames modulo the count), so start(1, 1) plays one full
 * cycle and ends on frame 1.
 */
public class Tween
{
  private int frames;
  private int min = 0;
  private int max = Integer.MAX_VALUE;
  private float framesPerSecond = 1;
  private float position = 0;
  private int target = 0;
  private boolean finished = true;

  public Tween(int frames) {
    this.frames = frames;
  }

  /**
   * getValue is clamped to min..max.
   */
  public void setRange(int min, int max) {
    this.min = min;
    this.max = max;
  }

  public void setFramesPerSecond(float framesPerSecond) {
    this.framesPerSecond = framesPerSecond;
  }

  public void start(int from, int to) {
    position = from;
    target = to > from ? to : to + frames;
    finished = false;
  }

  public void update(float dt) {
    position += dt * framesPerSecond;
    if (position >= target) {
      position = target;
      finished = true;
    }
  }

  public boolean isFinished() {
    return finished;
  }

  public int getValue() {
    return Math.max(min, Math.min(max, (int) position));
  }
}
