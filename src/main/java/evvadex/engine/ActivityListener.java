/*
 * Declares the callbacks an engine component receives: each activity lifecycle stage with its
 * Activity, low memory, key events carrying one int (onKeyDown and onKeyLongPress return a
 * boolean), back presses, and an isReady query.
 */
package evvadex.engine;

import android.app.Activity;

interface ActivityListener
{
  public abstract void onCreate(Activity paramActivity);

  public abstract void onStart(Activity paramActivity);

  public abstract void onRestart(Activity paramActivity);

  public abstract void onResume(Activity paramActivity);

  public abstract void onPause(Activity paramActivity);

  public abstract void onStop(Activity paramActivity);

  public abstract void onDestroy(Activity paramActivity);

  public abstract void onLowMemory();

  public abstract void onKeyMultiple(int paramInt);

  public abstract boolean onKeyLongPress(int paramInt);

  public abstract void onKeyUp(int paramInt);

  public abstract boolean onKeyDown(int paramInt);

  public abstract void onBackPressed();

  public abstract boolean isReady();
}
