/*
 * Builds a clickable sprite whose text label is a child scene node. onTouch starts a 0.3 second
 * press when an event of type 4 hits it, and onUpdate counts that down and then raises clicked,
 * which consumeClicked reports once. render picks the frame and dims the label when untouchable.
 * The label text renders at GameState.graphicsQuality resolution but keeps its layout size.
 */
package evvadex.engine;

import evvadex.engine_gl.SceneNodes;
import evvadex.engine_gl.SpriteRenderer;
import evvadex.engine_gl.TextLayer;
import evvadex.huntress.GameState;
import android.graphics.Point;

public class Button extends TouchableSprite
{
  private boolean pressed = false;
  private String text = null;

  private Point labelPosition = new Point(0, 0);
  private float pressTimer;
  public boolean clicked;
  public boolean autoState;

  private TextLayer label;

  public Button(String name, String texture, String font, int cols, int frames, String caption)
  {
    super(name, texture, cols, frames);
    new Point(0, 1);
    this.pressTimer = 0.0F;
    this.clicked = false;
    this.autoState = true;
    // label is cleared before setupLabel creates it, and text is set before setupLabel reads it,
    // so these lines must stay in this order.
    this.label = null;
    this.text = caption;
    setupLabel(font);
    setLabelColor(1.0F, 1.0F, 1.0F, 1.0F);
    // Parenting the label to the button's node makes it follow the button's transform.
    SceneNodes.setParent(label.getId(), glId);
  }

  private void createLabel(String font)
  {
    label = new TextLayer();
    label.setFont(font);
    label.visible = false;
  }

  private void updateLabel(String s)
  {
    label.visible = true;
    label.setText(s);

    int labelId = label.getId();
    if (labelId != -1) {
      // setLabelScale multiplies text size by graphicsQuality, so the measured box is divided
      // back; with quality 2 a label 200 wide is sized 100.
      SpriteRenderer.widths[labelId] /= GameState.graphicsQuality;
      SpriteRenderer.heights[labelId] /= GameState.graphicsQuality;
      SpriteRenderer.offsetX[labelId] /= GameState.graphicsQuality;
      SpriteRenderer.offsetY[labelId] /= GameState.graphicsQuality;
    }
  }

  @Override
  public boolean onTouch(GameView.InputEvent event)
  {
    if (!isVisible()) return false;
    // The point is event.code and event.modifiers; touchable is not checked here.
    if (!SpriteRenderer.containsPoint(handle, event.code, event.modifiers)) return false;
    if (event.type == 4) {
      this.pressed = true;
      // A new press restarts the countdown, so repeated taps delay the click.
      this.pressTimer = 0.3F;
      return true;
    }
    return false;
  }

  @Override
  public void render()
  {
    if (!isVisible()) return;
    // With autoState off, the caller chooses the frame. Otherwise frame 1 shows while pressed,
    // frame 2 when untouchable and getFrameCount() exceeds 2, and frame 0 in every other case.
    if (this.autoState) {
      if (!this.pressed) {
        if ((!isTouchable()) && (getFrameCount() > 2))
          setFrame(2);
        else
          setFrame(0);
      }
      else {
        setFrame(1);
      }
    }
    super.render();
    // An untouchable button still draws its label, at half opacity.
    if (isTouchable()) label.setOpacity(1.0F); else
      label.setOpacity(0.5F);
    label.show();
  }

  public void setLabelAlign(int align) {
    label.setAlignment(align);
  }
  public void setLabelColor(int color) {
    label.setColor(color);
  }
  public boolean consumeClicked() {
    if (this.clicked) {
      this.clicked = false;
      return true;
    }
    return false;
  }
  public void setLabelScale(float scale) {
    label.setTextSize(scale * GameState.graphicsQuality);
  }

  public void setText(String s) {
    this.text = s;
    updateLabel(s);
  }

  public void setLabelPosition(int x, int y) {
    this.labelPosition.x = x;
    this.labelPosition.y = y;
    label.setPosition(x, y);
  }

  public void setLabelColor(float r, float g, float b, float a) {
    // Channels come in r, g, b, a order, unlike Sprite.setColor's a, r, g, b; (1, 0.5, 0, 1) packs
    // as alpha 255, red 255, green 127, blue 0.
    int red = (int)(r * 255.0F);
    if (red > 255) red = 255;
    if (red < 0) red = 0;

    int green = (int)(g * 255.0F);
    if (green > 255) green = 255;
    if (green < 0) green = 0;

    int blue = (int)(b * 255.0F);
    if (blue > 255) blue = 255;
    if (blue < 0) blue = 0;

    int alpha = (int)(a * 255.0F);
    if (alpha > 255) alpha = 255;
    if (alpha < 0) alpha = 0;

    label.setColor(alpha << 24 | red << 16 | green << 8 | blue << 0);
  }

  @Override
  public void onUpdate(float t)
  {
    super.onUpdate(t);
    // With t of 0.25 the timer goes 0.3, 0.05, then below zero, so the click is raised on the
    // second update and the timer rests at 0.
    if (this.pressTimer != 0.0F) {
      this.pressTimer -= t;
      if (this.pressTimer <= 0.0F) {
        this.pressTimer = 0.0F;
        this.pressed = false;
        this.clicked = true;
      }
    }
  }

  private void setupLabel(String font)
  {
    createLabel(font);
    // the caption from the layout, shown and scaled like any later setText
    updateLabel(this.text);
  }
}
