/*
 * Gives each drawn object five animated properties, rotation, position, scale, offset and ARGB
 * colour, each driven by a Mover tween and optionally by a generator callback queried every
 * update. The set methods jump at once and push to the GL scene node glId, while the To methods
 * only start a tween that update(delta) advances. update pushes the transform through updateGl
 * only when some change passes its threshold, repaints the Paint colour when a channel moves
 * enough, and calls the onUpdate hook last. Subclasses supply free, render and draw, and assign
 * the node with setGlId.
 */
package evvadex.engine;

import evvadex.engine_gl.SceneNodes;
import evvadex.huntress.GameState;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Xfermode;

public abstract class Sprite
{
  
  /**
   * Indexed by blend mode 0 to 15 in the order of BLEND_MODE_NAMES.
   */
  private static final Xfermode[] XFERMODES = {
    new PorterDuffXfermode(PorterDuff.Mode.CLEAR),
    new PorterDuffXfermode(PorterDuff.Mode.SRC),
    new PorterDuffXfermode(PorterDuff.Mode.DST),
    new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER),
    new PorterDuffXfermode(PorterDuff.Mode.DST_OVER),
    new PorterDuffXfermode(PorterDuff.Mode.SRC_IN),
    new PorterDuffXfermode(PorterDuff.Mode.DST_IN),
    new PorterDuffXfermode(PorterDuff.Mode.SRC_OUT),
    new PorterDuffXfermode(PorterDuff.Mode.DST_OUT),
    new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP),
    new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP),
    new PorterDuffXfermode(PorterDuff.Mode.XOR),
    new PorterDuffXfermode(PorterDuff.Mode.DARKEN),
    new PorterDuffXfermode(PorterDuff.Mode.LIGHTEN),
    new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY),
    new PorterDuffXfermode(PorterDuff.Mode.SCREEN)
  };

  /**
   * Parallel to XFERMODES, with None at index 16 meaning no transfer mode.
   */
  public static final String[] BLEND_MODE_NAMES =
  {
    "Clear", "Src", "Dst", "SrcOver", "DstOver", "SrcIn", "DstIn", "SrcOut", "DstOut", "SrcATop", "DstATop", "Xor", "Darken", "Lighten",
    "Multiply", "Screen", "None"
  };
  
  /**
   * For positionGen the result is a displacement for one update; scaleGen and offsetGen use the
   * same interface, but their result replaces the value.
   */
  public interface PositionGenerator {
    public float[] generate(float time, float x, float y);
  }
  public interface RotationGenerator {
    public float[] generate(float time, float angle);
  }
  public interface ColorGenerator {
    /**
     * Arguments and result are in a, r, g, b order, and the result replaces the colour.
     */
    public float[] generate(float time, float a, float r, float g, float b);
  }

  /**
   * Scene node id that updateGl writes to; setGlId pushes the current transform as soon as it is
   * assigned.
   */
  protected int glId = -1;

  private String name;
  private boolean visible = true;
  
  protected Mover rotationTween;
  protected Mover positionTween;
  protected Mover scaleTween;
  protected Mover offsetTween;
  protected Mover colorTween;

  private Sprite.PositionGenerator  positionGen = null;
  private Sprite.RotationGenerator  rotationGen = null;
  private Sprite.PositionGenerator  scaleGen = null;
  private Sprite.PositionGenerator  offsetGen = null;
  private Sprite.ColorGenerator  colorGen = null;

  private float depth = -1.0F;
  /**
   * Each array is handed to its Mover in the constructor; color holds a, r, g, b as applyColor
   * reads it.
   */
  private float[] rotation = { 0.0F };
  private float[] position = { 0.0F, 0.0F };
  private float[] scale = { 1.0F, 1.0F };
  private float[] offset = { 0.0F, 0.0F };
  private float[] color = { 1.0F, 1.0F, 1.0F, 1.0F };
  private float[] pivot = { 0.0F, 0.0F };

  // width and height
  protected int width = 0;
  protected int height = 0;

  private Matrix matrix = new Matrix();
  protected Paint paint = new Paint();

  // variables used for changing sprite properties only when necessary, supresses unnecessary rendering calls
  private float lastX = 0.0F;
  private float lastY = 0.0F;
  private float deltaX = 0.0F;
  private float deltaY = 0.0F;
  private float deltaR = 0.0F;
  private float deltaG = 0.0F;
  private float deltaB = 0.0F;
  private float deltaA = 0.0F;
  /**
   * The last generator displacement, added by getRenderX and getRenderY and cleared at the start
   * of each update.
   */
  private float bounceX = 0.0F;
  private float bounceY = 0.0F;
  /**
   * changed requests one updateGl in update; positionChanged requests the position be restored
   * afterwards.
   */
  private boolean changed = false;
  private boolean positionChanged = false;


  public Sprite(String name)
  {
    this.name = name;
    matrix.reset();

    rotationTween = new Mover(rotation);
    positionTween = new Mover(position);
    scaleTween = new Mover(scale);
    offsetTween = new Mover(offset);
    colorTween = new Mover(color);
  }

  public abstract void free();

  public abstract void render();

  public abstract void draw(Canvas paramCanvas);

  protected void setGlId(int id) {
    glId = id;
    updateGl();
  }
  public void setPivot(float x, float y) {
    pivot[0] = x;
    pivot[1] = y;
    updateGl();
  }
  /**
   * An unchanged position skips the GL update; otherwise a zero-time tween sets it and the node is
   * updated at once.
   */
  public void setPosition(float x, float y) {
    float[] curr = positionTween.values;
    if (curr[0] == x && curr[1] == y) return;
    positionTween.goTo(0.0F, new float[]{x, y});
    updateGl();
  }
  public void setColor(float a, float r, float g, float b) {
    // Otherwise the paint is recoloured at once, without waiting for update.
    if ((this.color[0] == a) && (this.color[1] == r) && (this.color[2] == g) && (this.color[3] == b)) {
      return;
    }
    this.colorTween.goTo(0.0F, new float[] { a, r, g, b });
    applyColor();
  }
  /**
   * Starts a tween only; update applies it, with easing 0 by default.
   */
  public void colorTo(float a, float r, float g, float b, float time) {
    colorTo(a, r, g, b, time, 0);
  }
  public void colorTo(float a, float r, float g, float b, float time, int easing) {
    colorTween.setEasing(easing);
    colorTween.goTo(time, new float[] { a, r, g, b });
  }
  public void setColorGen(Object g) {
    // null clears the generator; any other type is logged and the previous generator stays.
    if ((g == null) || ((g instanceof ColorGenerator))) {
      this.colorGen = ((ColorGenerator)g);
    } else {
      GameState.logNote(g.getClass().getName() + " is not allowed here as colorGen!");
    }
  }
  public void setRotation(float angle) {
    float[] curr = rotationTween.values;
    if (curr[0] == angle) return;
    rotationTween.goTo(0.0F, new float[] { angle });
    updateGl();
  }
  public void rotateTo(float angle, float time) {
    rotateTo(angle, time, 0);
  }
  public void rotateTo(float angle, float time, int easing) {
    rotationTween.setEasing(easing);
    rotationTween.goTo(time, new float[] { angle });
  }
  public void setRotationGen(Object g) {
    if ((g == null) || ((g instanceof RotationGenerator))) {
      this.rotationGen = ((RotationGenerator)g);
    } else {
      GameState.logNote(g.getClass().getName() + " is not allowed here as rotGen!");
    }
  }
  public void setScale(float sx, float sy) {
    float[] vec = scaleTween.values;
    if ((vec[0] == sx) && (vec[1] == sy)) {
      return;
    }
    scaleTween.goTo(0.0F, new float[] { sx, sy });
    updateGl();
  }
  public void scaleTo(float sx, float sy, float time, int easing) {
    scaleTween.setEasing(easing);
    scaleTween.goTo(time, new float[] { sx, sy });
  }

  public String getName()
  {
    return this.name;
  }

  public float getX() {
    return this.position[0];
  }

  public float getY() {
    return this.position[1];
  }

  public float getRenderX() {
    return this.position[0] + this.bounceX;
  }

  public float getRenderY() {
    return this.position[1] + this.bounceY;
  }

  public int getWidth() {
    return this.width;
  }

  public int getHeight() {
    return this.height;
  }

  public final float getDepth() {
    return this.depth;
  }
  public final void setDepth(float depth) {
    this.depth = depth;
  }

  public void moveTo(float x, float y, float time) {
    moveTo(x, y, time, 0);
  }
  public void moveTo(float x, float y, float time, int easing) {
    // A non-positive time takes effect at once through setPosition; rotateTo and scaleTo always go
    // through their tween.
    if (time <= 0.0F) {
      setPosition(x, y);
    } else {
      positionTween.setEasing(easing);
      positionTween.goTo(time, new float[] { x, y });
    }
  }

  public void onUpdate(float paramFloat) {
  }

  public boolean isVisible() {
    return this.visible;
  }

  public void setVisible(boolean visible) {
    this.visible = visible;
  }
  public void setBlendMode(int m) {
    // 0 to 15 index XFERMODES; other values besides 16 throw ArrayIndexOutOfBoundsException.
    if (m == 16) this.paint.setXfermode(null); else
      this.paint.setXfermode(XFERMODES[m]); 
  }
  public void applyColor() {
    // Clamps after truncation: 0.5 gives 127, 1.2 gives 306 then 255, and -0.1 gives 0.
    int alpha = (int)(this.color[0] * 255.0F);
    if (alpha > 255) alpha = 255;
    if (alpha < 0) alpha = 0;

    int red = (int)(this.color[1] * 255.0F);
    if (red > 255) red = 255;
    if (red < 0) red = 0;

    int green = (int)(this.color[2] * 255.0F);
    if (green > 255) green = 255;
    if (green < 0) green = 0;

    int blue = (int)(this.color[3] * 255.0F);
    if (blue > 255) blue = 255;
    if (blue < 0) blue = 0;

    this.paint.setARGB(alpha, red, green, blue);
  }

  /**
   * Src maps to 0, Lighten and Screen to 1, Darken and Multiply to 2, and every other mode to 3.
   */
  public static int getModeGroup(int mode) {
    switch (mode)
    {
      case 1:
        return 0;
      case 14:
      case 12:
        return 2;
      case 15:
      case 13:
        return 1;
    }
    return 3;
  }

  public void update(float delta) {
    this.bounceX = 0.0F;
    this.bounceY = 0.0F;

    // a tween marks the sprite as changed only when its step passes a threshold, so the GL node is updated only when needed
    if (rotationTween.isActive()) {
      // Once changed is set, later tweens skip the threshold test, since the node will be updated
      // anyway.
      if (!changed) {
        lastX = rotationTween.values[0];
        rotationTween.update(delta);
        deltaX = (lastX - rotationTween.values[0]);
        // Rotation needs a step of at least 0.05 in either direction.
        if ((deltaX >= 0.05D) || (deltaX <= -0.05D)) changed = true; 
      } else {
        rotationTween.update(delta);
      }
    }

    if (positionTween.isActive()) {
      if (!changed) {
        lastX = positionTween.values[0];
        lastY = positionTween.values[1];
        positionTween.update(delta);
        deltaX = (lastX - positionTween.values[0]);
        deltaY = (this.lastY - positionTween.values[1]);
        // The position threshold is one unit on either axis. A slower move is not flagged, so at
        // that speed the node follows only when some other property triggers a GL update, or
        // when the move ends.
        if ((this.deltaX >= 1.0F) || (this.deltaX <= -1.0F)) changed = true;
        else if ((this.deltaY >= 1.0F) || (this.deltaY <= -1.0F) || !positionTween.isActive()) changed = true; 
      }
      else {
        positionTween.update(delta);
      }
    }
    if (this.scaleTween.isActive()) {
      if (!this.changed) {
        this.lastX = this.scaleTween.values[0];
        this.lastY = this.scaleTween.values[1];
        this.scaleTween.update(delta);
        this.deltaX = (this.lastX - this.scaleTween.values[0]);
        this.deltaY = (this.lastY - this.scaleTween.values[1]);
        // Scale and offset need a step of at least 0.0001 on either axis.
        if ((this.deltaX >= 0.0001D) || (this.deltaX <= -0.0001D)) changed = true;
        else if ((this.deltaY >= 0.0001D) || (this.deltaY <= -0.0001D)) changed = true; 
      }
      else {
        this.scaleTween.update(delta);
      }
    }
    if (this.offsetTween.isActive()) {
      if (!this.changed) {
        this.lastX = this.offsetTween.values[0];
        this.lastY = this.offsetTween.values[1];
        this.offsetTween.update(delta);
        this.deltaX = (this.lastX - this.offsetTween.values[0]);
        this.deltaY = (this.lastY - this.offsetTween.values[1]);
        if ((this.deltaX >= 0.0001D) || (this.deltaX <= -0.0001D)) changed = true;
        else if ((this.deltaY >= 0.0001D) || (this.deltaY <= -0.0001D)) changed = true; 
      }
      else {
        this.offsetTween.update(delta);
      }
    }
    if (this.colorTween.isActive()) {
      // The scratch fields hold the four old channels here, and the four differences are taken
      // after the step.
      this.lastX = this.colorTween.values[0];
      this.lastY = this.colorTween.values[1];
      this.deltaX = this.colorTween.values[2];
      this.deltaY = this.colorTween.values[3];
      this.colorTween.update(delta);
      this.deltaR = (this.lastX - this.colorTween.values[0]);
      this.deltaG = (this.lastY - this.colorTween.values[1]);
      this.deltaB = (this.deltaX - this.colorTween.values[2]);
      this.deltaA = (this.deltaY - this.colorTween.values[3]);
      // 0.003 is below one 8-bit level (1/255 ≈ 0.0039), so a step too small to alter any channel
      // skips the repaint; the last step of the tween always repaints.
      if ((this.deltaR >= 0.003D) || (this.deltaR <= -0.003D)) applyColor();
      else if ((this.deltaG >= 0.003D) || (this.deltaG <= -0.003D)) applyColor();
      else if ((this.deltaB >= 0.003D) || (this.deltaB <= -0.003D)) applyColor();
      else if ((this.deltaA >= 0.003D) || (this.deltaA <= -0.003D) || !this.colorTween.isActive()) { applyColor();
      }
    }
    if (this.positionGen != null)
    {
      try {
        // The generator sees the base position and returns a displacement: with position (100, 50)
        // and a result of (0, 3) the node goes to (100, 53), the stored position is restored to
        // (100, 50), and getRenderY reports 53 until the next update.
        float[] aux = this.positionGen.generate(delta, this.position[0], this.position[1]);
        // A zero result, or fewer than two values, changes nothing.
        if ((aux.length >= 2) && ((aux[0] != 0.0F) || (aux[1] != 0.0F))) {
          this.lastX = this.position[0];
          this.lastY = this.position[1];
          this.position[0] += aux[0];
          this.position[1] += aux[1];
          this.bounceX = aux[0];
          this.bounceY = aux[1];
          this.positionChanged = true;
          this.changed = true;
        }
      } catch (Exception e) {
        // A generator that throws, including on a null result, is logged and dropped, so it is not
        // called again unless set anew.
        GameState.logException(e);
        this.positionGen = null;
      }
    }
    if (this.rotationGen != null) {
      try {
        float[] aux = this.rotationGen.generate(delta, this.rotation[0]);
        // Rotation, scale and offset generators return absolute values, applied when they differ
        // from the current ones.
        if ((aux.length >= 1) && (aux[0] != this.rotation[0])) {
          this.rotation[0] = aux[0];
          this.changed = true;
        }
      } catch (Exception e) {
        GameState.logException(e);
        this.rotationGen = null;
      }
    }
    if (this.scaleGen != null) {
      try {
        float[] aux = this.scaleGen.generate(delta, this.scale[0], this.scale[1]);
        if ((aux.length >= 2) && ((aux[0] != this.scale[0]) || (aux[1] != this.scale[1]))) {
          this.scale[0] = aux[0];
          this.scale[1] = aux[1];
          this.changed = true;
        }
      } catch (Exception e) {
        GameState.logException(e);
        this.scaleGen = null;
      }
    }
    if (this.offsetGen != null) {
      try {
        float[] aux = this.offsetGen.generate(delta, this.offset[0], this.offset[1]);
        if ((aux.length >= 2) && ((aux[0] != this.offset[0]) || (aux[1] != this.offset[1]))) {
          this.offset[0] = aux[0];
          this.offset[1] = aux[1];
          this.changed = true;
        }
      } catch (Exception e) {
        GameState.logException(e);
        this.offsetGen = null;
      }
    }
    if (this.colorGen != null) {
      try {
        float[] aux = this.colorGen.generate(delta, this.color[0], this.color[1], this.color[2], this.color[3]);
        // All four channels are copied together when any differs by at least 0.003; alpha 0.998
        // against 1.0 with nothing else changed is ignored. Colour needs no GL update, so changed
        // is not set.
        if (aux.length >= 4) {
          this.deltaR = (aux[0] - this.color[0]);
          this.deltaG = (aux[1] - this.color[1]);
          this.deltaB = (aux[2] - this.color[2]);
          this.deltaA = (aux[3] - this.color[3]);
          if ((this.deltaR >= 0.003D) || (this.deltaR <= -0.003D) || (this.deltaG >= 0.003D) || (this.deltaG <= -0.003D) || 
            (this.deltaB >= 0.003D) || (this.deltaB <= -0.003D) || (this.deltaA >= 0.003D) || (this.deltaA <= -0.003D)) {
            for (int i = 0; i < 4; i++)
              this.color[i] = aux[i];
            applyColor();
          }
        }
      } catch (Exception e) {
        GameState.logException(e);
        this.colorGen = null;
      }
    }
    if (this.changed)
    {
      updateGl();
      // Restoring from lastX and lastY keeps the displacement out of the stored position, so it
      // does not accumulate.
      if (this.positionChanged) {
        this.position[0] = this.lastX;
        this.position[1] = this.lastY;
      }
      this.changed = false;
      this.positionChanged = false;
    }
    // The subclass hook runs last and sees the final state of this update.
    onUpdate(delta);
  }

  public void updateGl() {
    SceneNodes.setScale(glId, scale[0], scale[1]);
    // offset is what the node receives as its pivot.
    SceneNodes.setPivot(glId, offset[0], offset[1], 1.0F);
    // Rotation is kept in degrees and converted to radians for the node.
    SceneNodes.setRotationZ(glId, rotation[0] * 0.017453292F);
    SceneNodes.setTranslation2D(glId, position[0], position[1]);
    SceneNodes.updateNode(glId);
  }
}
