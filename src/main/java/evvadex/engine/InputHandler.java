package evvadex.engine;

import java.util.ArrayList;

/**
 * The timer service: runs each scheduled task once, after its delay, on the thread that calls
 * update. Tasks may schedule and cancel from inside their run.
 */
public class InputHandler
{
  private static class Task {
    Object owner;
    Runnable runnable;
    double due;
  }

  private ArrayList<Task> tasks = new ArrayList<Task>();
  private double clock = 0;

  public synchronized void schedule(Object owner, Runnable r, float delaySeconds) {
    Task task = new Task();
    task.owner = owner;
    task.runnable = r;
    task.due = clock + delaySeconds;
    tasks.add(task);
  }

  public synchronized void cancelAll() {
    tasks.clear();
  }

  /**
   * Called when a screen clears its elements: that screen's pending tasks are dropped.
   */
  public synchronized void cancelTasksOf(ElementScreen screen) {
    for (int i = tasks.size() - 1; i >= 0; i--) {
      if (tasks.get(i).owner == screen) tasks.remove(i);
    }
  }

  /**
   * Due tasks are taken one at a time and run outside the lock, so one that cancels stops the
   * others that were due in the same frame.
   */
  public void update(float dt) {
    synchronized (this) {
      clock += dt;
    }
    Task next;
    while ((next = takeDue()) != null) {
      next.runnable.run();
    }
  }

  private synchronized Task takeDue() {
    for (int i = 0; i < tasks.size(); i++) {
      if (tasks.get(i).due <= clock) return tasks.remove(i);
    }
    return null;
  }
}
