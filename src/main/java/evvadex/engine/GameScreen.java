package evvadex.engine;

/**
 * A screen the engine enters, exits, pauses, disposes and feeds input to.
 */
public abstract interface GameScreen
{
  public abstract void onEnter();

  public abstract void onExit();

  public abstract void onDispose();

  public abstract boolean isFinished();

  public abstract int handleInput(int paramInt1, float paramFloat1, float paramFloat2, int paramInt2);

  public abstract void onEvent(int paramInt);

  public abstract void setPaused(boolean paramBoolean);
}
