/*
 * Adds a touchable flag and a rectangle hit test: onTouch accepts only touchable, visible sprites
 * on event type 4 whose point falls inside the box at getX, getY sized getWidth by getHeight.
 */
package evvadex.engine;

import android.graphics.Rect;

public abstract class TouchableSprite extends GlSprite
{
  private boolean touchable = true;
  private Rect bounds = new Rect();

  public TouchableSprite(String name, String texture, int cols, int frames) {
    super(name, texture, cols, frames, false, false);
  }

  public boolean onTouch(GameView.InputEvent event) {
    if (!isTouchable()) return false;
    if (!isVisible()) return false;
    if (event.type != 4) return false;
    bounds.left = (int)(getX());
    bounds.top = (int)(getY());
    bounds.right = ((int)(getX()) + getWidth());
    bounds.bottom = ((int)(getY()) + getHeight());
    // Rect.contains excludes the right and bottom edges: with x 10 and width 20, 29 hits and 30
    // misses.
    if (bounds.contains(event.code, event.modifiers)) {
      return true;
    }
    return false;
  }

  public boolean isTouchable() {
    return this.touchable;
  }
  public void setTouchable(boolean touchable) {
    this.touchable = touchable;
  }
}
