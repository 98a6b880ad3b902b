/*
 * Keeps a singleton registry of named level screens and drives the current one: update, draw,
 * touch dispatch and command flushing reach it only once it is loaded. Levels change at once
 * through switchLevel, or through loadLevelAsync, which fades a black loading overlay in, swaps
 * levels on a timer, then fades it out. prepareLevel loads a level's XML layout on first use and
 * resets a start flag that draw sets after ten drawn frames. A pending save takes over update and
 * touch input. initLoadingScreen must run before draw, update or any level change, since they all
 * use the loading sprite.
 */
package evvadex.engine;

import evvadex.huntress.GameState;
import evvadex.huntress.NewsPanel;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.xmlpull.v1.XmlPullParserException;

public class LevelManager
{
  private static LevelManager instance;
  private Map<String, ElementScreen> levels;
  private ElementScreen currentLevel = null;
  private GlSprite loadingScreen = null;
  private GlSprite loadingText = null;
  private NewsPanel transition = new NewsPanel();
  private int frameCount;
  private boolean running = true;

  private LevelManager() {
    new Paint();
    this.frameCount = 0;
    this.levels = new TreeMap();
    ByteUtil.allocate(40);
  }

  public static LevelManager getInstance() {
    if (instance == null) instance = new LevelManager();
    return instance;
  }

  /**
   * Returns the first byte read under the key fcastart; the buffer holds 0 before ByteUtil.read is
   * called.
   */
  private int readStartFlag() {
    byte[] flag = { 0 };
    ByteUtil.read("fcastart", flag);
    return flag[0];
  }

  public void loadLevelAsync(final String name)
  {
    final ElementScreen next = this.levels.get(name);
    // An unknown name returns before anything changes.
    if (next == null) return;

    loadingScreen.setVisible(true);
    // Colour order is a, r, g, b, so this fades the overlay's alpha from 0 to 1 over 0.5 seconds.
    loadingScreen.setColor(0.0F, 1.0F, 1.0F, 1.0F);
    loadingScreen.colorTo(1.0F, 1.0F, 1.0F, 1.0F, 0.5F);

    GameState.isVictory = true;

    // The swap runs after 0.5 seconds, when the fade-in has finished; the hide below is scheduled
    // after cancelAll and resetTimers, so those calls do not remove it.
    GameState.timerService.schedule(this, new Runnable() {
      public void run() {
        long __start = System.currentTimeMillis();
        GameState.timerService.cancelAll();

        if (currentLevel != null) currentLevel.clearElements();
        GameState.collectGarbage();

        currentLevel = next;
        prepareLevel(name);
        currentLevel.onEnter();

        if (name.equals("menu")) transition.reset();

        long __time = System.currentTimeMillis() - __start;
        GameState.logInfo(name + " is loaded in " + __time + "ms");
        GameState.navigator.navigate(name);

        GameState.resetTimers();
        loadingScreen.setColor(1.0F, 1.0F, 1.0F, 1.0F);
        loadingScreen.colorTo(0.0F, 1.0F, 1.0F, 1.0F, 0.5F);
        GameState.gameEngine.registerCallbacks().resetInputs();
        GameState.isVictory = false;

        GameState.timerService.schedule(this, new Runnable() {
          public void run() {
            loadingScreen.setVisible(false);
          }
        }
        , 0.5F);
      }
    }
    , 0.5F);
  }

  public String getCurrentLevelName() {
    Iterator iterator = this.levels.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry pairs = (Map.Entry)iterator.next();
      // Matches by identity in key order, so an instance registered under two names reports the
      // alphabetically first; no match gives an empty string.
      if (pairs.getValue() == this.currentLevel) return (String)pairs.getKey(); 
    }
    return "";
  }

  public void initLoadingScreen()
  {
    this.loadingScreen = new GlSprite("screen1", "img/loading/black.jpg");
    this.loadingScreen.setSize(GameView.screenWidth, GameView.screenHeight);

    GlSprite text = new GlSprite("_tmp", "img/loading/text.png"); 
    // Centres the text horizontally at height / 2.46; on an 800 by 480 screen with an image 200
    // wide that is (300, about 195).
    text.setPosition(GameView.screenWidth / 2 - text.getWidth()/2, GameView.screenHeight / 2.46F);

    this.loadingText = text;
  }

  public void draw(Canvas canvas)
  {
    if ((this.running) && (this.currentLevel != null) && (this.currentLevel.isLoaded()))
    {
      this.currentLevel.onDraw(canvas);
      this.frameCount += 1;
      // Equality means the flag is written once per prepareLevel, on the tenth drawn frame.
      if (this.frameCount == 10)
        writeStartFlag((byte)1);
    }
    if (this.loadingScreen.isVisible()) {
      this.loadingScreen.draw(canvas);
      // The text takes the overlay's current alpha, so both fade together.
      this.loadingText.setColor(this.loadingScreen.colorTween.values[0], 1.0F, 1.0F, 1.0F);
      this.loadingText.render();
    }
    this.transition.draw(canvas);
    GameState.pendingSave.draw(canvas);
  }

  public void onFrame(float delta)
  {
  }

  public void switchLevel(String name)
  {
    GameState.timerService.cancelAll();
    if (this.currentLevel != null) {
      this.currentLevel.clearElements();
      GameState.collectGarbage();
    }

    ElementScreen next = this.levels.get(name);
    // An unknown name returns here after the old level was already cleared and timers cancelled.
    if (next == null) return;

    prepareLevel(name);
    next.onEnter();

    if (name.equals("menu")) transition.reset();

    GameState.resetTimers();
    GameState.gameEngine.registerCallbacks().resetInputs();
    // Unlike loadLevelAsync, currentLevel changes only after onEnter, and the overlay is hidden at
    // once.
    this.currentLevel = next;
    this.loadingScreen.setVisible(false);
  }

  public Object getLevelData(String id) {
    ElementScreen current = this.levels.get(id);
    if (current == null) return null;
    return current.getData();
  }

  public void prepareLevel(String name)
  {
    this.frameCount = 0;
    // The frame count and flag reset even when the name is unknown.
    writeStartFlag((byte)0);
    ElementScreen next = this.levels.get(name);
    if (next == null) return;

    if (!next.isLoaded()) {
      try {
        // For menu this reads xml/levels/menu.xml; a parse error is printed and swallowed, and
        // both callers still call onEnter.
        next.loadLayout("xml/levels/" + name + ".xml");
      } catch (XmlPullParserException e) {
        System.out.println("Problem while loading level: " + name);
        System.out.println(e.getMessage());
      }
    }
  }

  public boolean isStartFlagSet() {
    return readStartFlag() == 1;
  }

  public void update(float delta)
  {
    if (!this.running) return;

    // While a save is pending only it advances; level, overlay and transition freeze.
    if (GameState.pendingSave.isPending()) {
      GameState.pendingSave.tick(delta);
      return;
    }

    if ((this.currentLevel != null) && (this.currentLevel.isLoaded())) {
      this.currentLevel.advanceElements(delta);
    }
    this.loadingScreen.update(delta);
    transition.update(delta);
  }

  public void dispatchTouch(GameView.InputEvent event) {
    if (GameState.pendingSave.isPending()) { 
      GameState.pendingSave.onEvent(event);
      return;
    }

    // Touches go to the pending save first, then to a showing transition, and only otherwise to a
    // loaded, visible level.
    if (transition.isShowing())
    {
      this.transition.handleTouch(event);
    }
    else if ((this.currentLevel != null) && (this.currentLevel.isLoaded()) && 
      (this.currentLevel.visible))
      this.currentLevel.dispatchInput(event);
  }

  public void flushCommands()
  {
    if ((this.currentLevel != null) && (this.currentLevel.isLoaded()))
      this.currentLevel.flushCommands();
  }

  public void registerLevel(String name, ElementScreen instance) {
    // Empty names, null instances and names already registered are ignored, so the first
    // registration wins.
    if ((name.length() == 0) || (instance == null)) return;
    if (this.levels.get(name) != null) {
      return;
    }
    this.levels.put(name, instance);
  }

  public ElementScreen getLevel(String name)
  {
    return this.levels.get(name);
  }

  public void setLevelData(String id, Object data)
  {
    if (id == null) return;
    ElementScreen current = getLevel(id);
    if (current != null)
      current.setData(data);
  }

  private void writeStartFlag(byte value)
  {
    byte[] flag = { value };
    ByteUtil.write("fcastart", flag, 1);
  }
}
