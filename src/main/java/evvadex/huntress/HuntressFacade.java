package evvadex.huntress;

import android.content.Context;

import evvadex.engine.GameScreen;
import evvadex.engine.GameView;
import evvadex.engine.InputHandler;
import evvadex.engine.SoundPoolPlayer;

/**
 * Static wiring into GameState. The bind and set methods store objects there, and the other
 * methods act on GameState.saveData, gameEngine, gameActivity and loaderThread, so those must be
 * set first.
 */
public class HuntressFacade {
    public static DataHolder newDataHolder() {
        return new DataHolder();
    }

    public static void registerEngine(GameScreen gamescreen) {
        GameState.setUiScreen(gamescreen);
    }

    public static void setDataHolder(DataHolder dataholder) {
        GameState.setSaveData(dataholder);
    }

    public static void resetGame() {
        // Dereferences GameState.saveData, so setDataHolder must have run.
        GameState.saveData.loadMain();
    }

    public static void startGameThread() {
        GameState.loaderThread.start();
    }

    public static InputHandler newEngineCore() {
        return new InputHandler();
    }

    public static void bindState(Navigator navigator) {
        GameState.setNavigator(navigator);
    }

    public static GameScreen currentEngine() {
        return SoundPoolPlayer.create();
    }

    public static Navigator newState() {
        return new Navigator();
    }

    public static void bindCore(InputHandler timerThread) {
        GameState.setTimerService(timerThread);
    }

    public static void flushPool() {
        // Dereferences GameState.gameEngine, so bindEngine must have run.
        GameState.gameEngine.notifyRenderer();
    }

    public static GameView newEngine(Context context) {
        return new GameView(context);
    }

    public static void releaseAssets() {
        GameState.gameActivity.releaseAssets();
    }

    public static Context getContext() {
        return GameState.gameActivity;
    }

    public static void bindEngine(GameView gameview) {
        GameState.setGameEngine(gameview);
    }
}
