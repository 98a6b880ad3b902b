/*
 * Static entry points that create engine objects and store them in the shared static fields of
 * GameState, then drive the game through those fields. Each new method only constructs an object,
 * and the matching bind or set method hands it to GameState. Later calls depend on that wiring:
 * resetGame reads the save data set by setDataHolder, and releaseAssets and getContext read
 * GameState.gameActivity.
 */
package evvadex.huntress;

import android.content.Context;

import evvadex.engine.GameScreen;
import evvadex.engine.GameView;
import evvadex.engine.InputHandler;
import evvadex.engine.SoundPoolPlayer;

public class HuntressFacade {
    public static DataHolder newDataHolder() {
        return new DataHolder();
    }

    public static void bindUiScreen(GameScreen gamescreen) {
        GameState.setUiScreen(gamescreen);
    }

    public static void setDataHolder(DataHolder dataholder) {
        GameState.setSaveData(dataholder);
    }

    public static void resetGame() {
        // Calls through GameState.saveData, so setDataHolder must have run first.
        GameState.saveData.loadMain();
    }

    public static void startGameThread() {
        GameState.loaderThread.start();
    }

    public static InputHandler newTimerService() {
        return new InputHandler();
    }

    public static void bindNavigator(Navigator navigator) {
        GameState.setNavigator(navigator);
    }

    public static GameScreen newUiScreen() {
        // Returns the result of SoundPoolPlayer.create, typed as a GameScreen, ready for
        // bindUiScreen.
        return SoundPoolPlayer.create();
    }

    public static Navigator newNavigator() {
        return new Navigator();
    }

    public static void bindTimerService(InputHandler timerService) {
        GameState.setTimerService(timerService);
    }

    public static void stopRenderThread() {
        // Dereferences GameState.gameEngine, so bindGameView must have run.
        GameState.gameEngine.stopRenderThread();
    }

    public static GameView newGameView(Context context) {
        return new GameView(context);
    }

    public static void releaseAssets() {
        // GameState.gameActivity is never set in this class, so it must be assigned elsewhere
        // before this call.
        GameState.gameActivity.releaseAssets();
    }

    public static Context getContext() {
        return GameState.gameActivity;
    }

    public static void bindGameView(GameView gameview) {
        GameState.setGameEngine(gameview);
    }
}
