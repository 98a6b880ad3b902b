package evvadex.engine;

/**
 * A sound player: plays R.raw sounds, pauses and resumes them, stops its loops, and mutes.
 */
public abstract interface GameScreen
{
  public abstract void stopLoops();

  public abstract void pause();

  public abstract void resume();

  public abstract boolean isMuted();

  public abstract int play(int id, float volume, float pan, int loop);

  public abstract void play(int id);

  public abstract void setMuted(boolean muted);
}
