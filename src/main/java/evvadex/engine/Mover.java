package evvadex.engine;

/**
 * Tween of a float array, animated in place from its current values to a target over a time.
 * Easing: 0 linear, 1 ease-in, 2 ease-out, 3 ease-in-out (quadratic), 4 ease-out cubic.
 */
public class Mover
{
  public float[] values;
  private float[] start;
  private float[] target;
  private float duration = 0;
  private float elapsed = 0;
  private int easing = 0;
  private boolean active = false;

  public Mover() {
    this(new float[4]);
  }

  public Mover(float[] values) {
    this.values = values;
    start = new float[values.length];
    target = new float[values.length];
  }

  public void setEasing(int easing) {
    this.easing = easing;
  }

  public boolean isActive() {
    return active;
  }

  /**
   * Moves the first target.length values to target within time seconds; time 0 jumps there.
   */
  public void goTo(float time, float[] target) {
    System.arraycopy(values, 0, start, 0, values.length);
    System.arraycopy(values, 0, this.target, 0, values.length);
    System.arraycopy(target, 0, this.target, 0, target.length);
    duration = time;
    elapsed = 0;
    active = true;
    if (time <= 0) update(0);
  }

  public void update(float dt) {
    if (!active) return;
    elapsed += dt;
    float t = duration <= 0 ? 1 : elapsed / duration;
    if (t >= 1) {
      active = false;
      System.arraycopy(target, 0, values, 0, values.length);
      return;
    }
    switch (easing) {
      case 1: t = t * t; break;
      case 2: t = t * (2 - t); break;
      case 3: t = t < 0.5F ? 2 * t * t : 1 - 2 * (1 - t) * (1 - t); break;
      case 4: t = 1 - (1 - t) * (1 - t) * (1 - t); break;
    }
    for (int i = 0; i < values.length; i++) values[i] = start[i] + (target[i] - start[i]) * t;
  }

  /**
   * Sets the values at once and stops any animation.
   */
  public void setValues(float[] v) {
    System.arraycopy(v, 0, values, 0, v.length);
    active = false;
  }

  public void animateX(float time, float x) {
    goTo(time, new float[] { x });
  }

  public void animateXY(float time, float x, float y) {
    goTo(time, new float[] { x, y });
  }

  public void animateXYZ(float time, float x, float y, float z) {
    goTo(time, new float[] { x, y, z });
  }
}
