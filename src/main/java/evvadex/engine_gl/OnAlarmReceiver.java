/*
 * Restarts the game after GmSurfaceView schedules this receiver through AlarmManager and shuts
 * down following repeated lost GL contexts.
 */
package evvadex.engine_gl;

import app.graphics.Log;
import evvadex.huntress.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
* Upon receiving this, restart Main activity
*
*/
public class OnAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.write("OnAlarmReceiver is restarting the app...");
        Intent launchIntent = new Intent(context, main.class);
        launchIntent.addFlags(Intent.FLAG_FROM_BACKGROUND);
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // A receiver has no activity task, so the main activity must be started in a new task.
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(launchIntent);
    }
}
