/*
 * Keeps a 7-by-7 board of tiles in 49 row-major slots, row 0 at the top, and animates falls, swaps
 * and neighbour bumps as pixel offsets of 44 per cell, while GameLogic picks pieces, judges swaps,
 * collects groups and counts moves. update is the per-frame driver: it moves each tile under
 * gravity, runs its animation timer, steps any swap begun by trySwap, and asks logic to collect
 * groups after a tile settles or a swap completes. When the board is still and no moves remain,
 * update reshuffles it. setLogic and setTiles must come before fillBoard, spawnTile or update;
 * results reach the caller through update's return value and consumeEvent.
 */
package evvadex.huntress;

import java.io.Serializable;

public class KrHolder
{
  /**
   * Pairs of x and y bump offsets, one pair per entry of neighbourDeltas, each pointing from the
   * bumped cell's centre outward; diagonal pairs have roughly the same length as the straight
   * ones, since 1.4 times root 2 is about 2.
   */
  private static final float[] bumpDirections = {
        -1.4f, -1.4f,  0.0f, -2.0f,  1.4f, -1.4f, -2.0f,  0.0f,
         2.0f,  0.0f, -1.4f,  1.4f,  0.0f,  2.0f,  1.4f,  1.4f };
  /**
   * Index offsets of the eight neighbours on a board seven cells wide, ordered to match the pairs
   * in bumpDirections.
   */
  private static final int[] neighbourDeltas = { -8, -7, -6, -1, 1, 6, 7, 8 };

  /**
   * Must be set through setLogic before fillBoard, spawnTile, trySwap or update, all of which call
   * it.
   */
  private GameLogic logic;
  /**
   * Read and cleared by consumeEvent: 0 for none, 1 after groups were collected, 2 after a
   * reshuffle.
   */
  private int pendingEvent = 0;

  /**
   * Slot index is row*7+column; a null slot counts as unsettled in update and is filled by
   * spawnTile.
   */
  public Kr[] tiles = null;
  /**
   * Four floats per cell; bumpNeighbours and stepPhysics use only entries 2 and 3 of each cell,
   * its x and y bump offsets.
   */
  public float[] cellMotion = new float[196];
  /**
   * -1 means no swap is running; updateSwap and hasSelection test only this field, not
   * targetIndex.
   */
  public int selectedIndex;
  public int targetIndex;
  /**
   * Swap phase: the two tiles reach each other's slot at 0.5 and are back home at 1.0.
   */
  private double swapProgress;
  /**
   * Chooses whether updateSwap exchanges the slots at the halfway point or lets the tiles bounce
   * back.
   */
  private boolean swapValid;
  /**
   * Set by settling tiles, a finished swap or markDirty, and kept until an update with
   * allowMatches true runs a collection.
   */
  private boolean matchPending;

  /**
   * Starts with no swap selected; tiles and logic stay unset until setTiles and setLogic.
   */
  KrHolder()
  {
    selectedIndex = -1;
    targetIndex = -1;
    swapProgress = 0.0;
    swapValid = false;
    matchPending = false;

    for (int i = 0; i < cellMotion.length; i++) {
        cellMotion[i] = 0.0f;
    }
  }

  /**
   * vbias and hbias are pixel offsets from the tile's slot, negative vbias drawing it above the
   * slot while it falls; speedV is added to vbias each frame scaled by the frame delta, and mode 1
   * marks a tile in a swap, which blocks settling.
   */
  public static class Kr implements Serializable
  {
    private static final long serialVersionUID = 1L;
    public int id;
    public float vbias = 0.0f;
    public float hbias = 0.0f;
    public int mode = 0;
    public int dyingFlags = 0;
    public float dyingTime = 0.0f;
    public int afterDeathBkr = 0;
    public boolean marked = false;
    public int bonusOverlay = 0;
    public boolean locked = false;
    public float lockInvisible = 0.0f;
    public float frameIndex = 0.0f;
    public float animSpeed = 0.0f;
    public float animTime = 0.0f;
    public float direction = 1.0f;
    private float speedV = 0.0f;
  }

  /**
   * Ids above 100, 8 to 11 and 14 to 16 are saved; ids up to 7, 12, 13 and exactly 100 are
   * dropped. After the refill, a saved id goes back to its own slot if the new id there is below
   * 100, and a saved id above 100 whose slot drew a new id above 100 moves 13 slots on, wrapping
   * at 49, so slot 40 goes to 4. Restored ids sit on the fresh tiles, so they fall in with the
   * rest.
   */
  private void reshuffleBoard()
  {
    int[] saved = new int[49];
    for (int i = 0; i < tiles.length; i++) {
      if (tiles[i].id > 100 || (tiles[i].id >= 8 && tiles[i].id <= 11)) {
        saved[i] = tiles[i].id;
      } else if (tiles[i].id < 14 || tiles[i].id > 16) {
        saved[i] = 0;
      } else {
        saved[i] = tiles[i].id;
      }
    }

    fillBoard();
    for (int i = 0; i < tiles.length; i++) {
      if (saved[i] != 0 && tiles[i].id < 100) {
        tiles[i].id = saved[i];
      } else if (tiles[i].id > 100 && saved[i] > 100) {
        tiles[(i + 13) % tiles.length].id = saved[i];
      }
    }
    pendingEvent = 2;
  }

  /**
   * Returns true only on the frame a valid swap exchanges slots. The offset uses t = (1 - cos 2πp)
   * / 2, which runs 0, 1, 0 as p runs 0, 0.5, 1, so at p = 0.25 each tile is 22 pixels toward the
   * other; p advances only after the offset is set.
   */
  private boolean updateSwap()
  {
    boolean changed = false;
    if (selectedIndex == -1) {
      return false;
    }
    if (tiles[selectedIndex] == null || tiles[targetIndex] == null) {
      return false;
    }

    double t = (1.0 - Math.cos(swapProgress * 6.283185307179586)) * 0.5;

    // -7 means the target is one row below, 7 one row above, -1 one column right and 1 one column
    // left; any other difference moves nothing on screen.
    switch (selectedIndex - targetIndex) {
      case -7:
        tiles[selectedIndex].vbias = (float)(t * 44.0);
        tiles[targetIndex].vbias = -tiles[selectedIndex].vbias;
        break;
      case -1:
        tiles[selectedIndex].hbias = (float)(t * 44.0);
        tiles[targetIndex].hbias = -tiles[selectedIndex].hbias;
        break;
      case 1:
        tiles[selectedIndex].hbias = (float)(-t * 44.0);
        tiles[targetIndex].hbias = -tiles[selectedIndex].hbias;
        break;
      case 7:
        tiles[selectedIndex].vbias = (float)(-t * 44.0);
        tiles[targetIndex].vbias = -tiles[selectedIndex].vbias;
        break;
    }

    // p reaches 0.5 once the frame deltas add up to 0.25, and 1.0 once they add up to 0.5.
    swapProgress += Game.frameDelta * 2.0;

    // At the halfway point each tile is drawn a full cell over, so swapping the slots and zeroing
    // the offsets leaves both drawn in the same place.
    if (swapProgress >= 0.5 && swapValid) {
      changed = true;
      swapProgress = 0.0;
      Kr tmp = tiles[selectedIndex];
      tiles[selectedIndex] = tiles[targetIndex];
      tiles[targetIndex] = tmp;
      tiles[selectedIndex].hbias = 0.0f;
      tiles[selectedIndex].vbias = 0.0f;
      tiles[selectedIndex].speedV = 0.0f;
      tiles[targetIndex].hbias = 0.0f;
      tiles[targetIndex].vbias = 0.0f;
      tiles[targetIndex].speedV = 0.0f;
      tiles[selectedIndex].mode = 0;
      tiles[targetIndex].mode = 0;
      selectedIndex = -1;
      targetIndex = -1;
      return changed;
    }

    // An invalid swap runs on until t is back at 0, so both tiles end at rest in their own slots
    // without exchange.
    if (swapProgress >= 1.0) {
      tiles[selectedIndex].hbias = 0.0f;
      tiles[selectedIndex].vbias = 0.0f;
      tiles[selectedIndex].speedV = 0.0f;
      tiles[targetIndex].hbias = 0.0f;
      tiles[targetIndex].vbias = 0.0f;
      tiles[targetIndex].speedV = 0.0f;
      tiles[selectedIndex].mode = 0;
      tiles[targetIndex].mode = 0;
      selectedIndex = -1;
      targetIndex = -1;
      swapProgress = 0.0;
    }

    return changed;
  }

  /**
   * Pushes each existing neighbour of index, up to eight, away from it by adding three times its
   * direction pair into that neighbour's bump offsets; stepPhysics then decays them.
   */
  public void bumpNeighbours(int index)
  {
    for (int j = 0; j < 8; j++) {
      int target = neighbourDeltas[j] + index;
      if (target < 0 || target >= 49) {
        continue;
      }
      // A column gap above 1 means the step wrapped to the far edge: index 7 with delta -1 gives
      // 6, the last cell of the row above, gap 6, so it is skipped.
      if (Math.abs(target % 7 - index % 7) <= 1) {
        cellMotion[target * 4 + 2] += 3.0f * bumpDirections[j * 2];
        cellMotion[target * 4 + 3] += 3.0f * bumpDirections[j * 2 + 1];
      }
    }
  }

  /**
   * Pieces are chosen bottom row first, i 0 to 6 filling row 6. Each tile starts at -44 times (7 -
   * row), so row 6 starts one cell above its slot and row 0 seven cells above, keeping column
   * order while they fall; random speeds of 0 to 4 stagger them. The level modifier is raised to
   * at least 2.
   */
  public void fillBoard()
  {
    int levelMod = logic.getLevelModifier();

    if (levelMod < 2) {
        levelMod = 2;
    }
    logic.moveCount = -1;

    for (int i = 0; i < 49; i++) {
        tiles[i] = null;
    }

    for (int i = 0; i < 49; i++) {
      int x = i % 7;
      int id = logic.chooseNextPiece(x, levelMod);
      int index = (7 - i / 7 - 1) * 7 + x;
      tiles[index] = new Kr();
      tiles[index].id = id;
      tiles[index].vbias = ((7 - index / 7) * -44);
      tiles[index].speedV = ((float)(Math.random() * 4.0));
    }
  }

  public void clearBoard() {
    for (int i = 0; i < 49; i++) {
      tiles[i] = null;
    }
  }

  public boolean hasSelection() {
    return selectedIndex != -1;
  }

  /**
   * A later event overwrites an unread one, and reading resets it, so each event is reported at
   * most once.
   */
  public int consumeEvent() {
    int event = pendingEvent;
    pendingEvent = 0;
    return event;
  }

  public void markDirty() {
    matchPending = true;
  }

  /**
   * Divides each bump offset by 1 + 16 dt per step, so dt 0.02 divides by 1.32, and snaps values
   * strictly between -1 and 1 to zero so they stop instead of shrinking forever.
   */
  public void stepPhysics(float dt)
  {
    for (int i = 0; i < 49; i++) {
        cellMotion[i * 4 + 2] /= (16.0f * dt + 1.0f);
        cellMotion[i * 4 + 3] /= (16.0f * dt + 1.0f);
      if (cellMotion[i * 4 + 2] < 1.0f && cellMotion[i * 4 + 2] > -1.0f) {
        cellMotion[i * 4 + 2] = 0.0f;
      }
      if (cellMotion[i * 4 + 3] < 1.0f && cellMotion[i * 4 + 3] > -1.0f) {
        cellMotion[i * 4 + 3] = 0.0f;
      }
    }
  }

  public void spawnTile(int column, Kr newTile)
  {
    /**
     * Spawn a new tile at the given column, positioned directly above
     * the topmost existing tile in that column.
     */
    int levelMod = logic.getLevelModifier();
    int id = logic.chooseNextPiece(column, levelMod);

    int y;
    for (y = 0; y < 7; y++) {
      if (tiles[y * 7 + column] != null) break;
    }

    // The top slot is taken, so the column is full and gets nothing.
    if (y == 0) return;

    // Position of the topmost tile relative to the board top, row*44 plus vbias; it is negative
    // while that tile is still above the board.
    float offset = 0.0f;
    // An empty column gives y = 7. The y < 7 check keeps the read inside the 49 slots.
    if (y < 7) {
        offset = tiles[y * 7 + column].vbias + y * 44;
    }

    int index = (y - 1) * 7 + column;
    newTile.id = id;
    newTile.afterDeathBkr = 0;
    newTile.animSpeed = 25.0f;
    newTile.animTime = 0.6f;
    newTile.dyingFlags = 0;
    newTile.dyingTime = 0.0f;
    newTile.frameIndex = 0.0f;
    newTile.hbias = 0.0f;
    newTile.marked = false;
    newTile.mode = 0;
    newTile.bonusOverlay = 0;
    newTile.locked = false;
    newTile.lockInvisible = 0.0f;
    tiles[index] = newTile;

    // The new tile is drawn at (y-1)*44 - (y+1)*44 = -88, two cells above the board, and is pushed
    // higher by a negative offset to keep that gap: y 3 with vbias -200 gives offset -68 and vbias
    // -244.
    tiles[index].vbias = ((y + 1) * -44);
    if (offset < 0.0f) {
      tiles[index].vbias += offset;
    }
  }

  public void setLogic(GameLogic l) {
    logic = l;
  }

  /**
   * Returns false without starting while either tile still has a vertical offset. Without force,
   * an invalid swap still starts and then bounces back. Mode 1 keeps both tiles from settling and
   * keeps update from reporting a settled board until the swap ends.
   */
  public boolean trySwap(int src, int dst, boolean force)
  {
    if (tiles[src].vbias != 0.0f || tiles[dst].vbias != 0.0f) return false;
    swapValid = true;
    if (!logic.isSwapValid(src, dst) && !force) {
      swapValid = false;
    }
    selectedIndex = src;
    targetIndex = dst;
    tiles[src].mode = 1;
    tiles[dst].mode = 1;
    tiles[src].hbias = 0.0f;
    tiles[dst].hbias = 0.0f;
    swapProgress = 0.0;
    return swapValid;
  }

  /**
   * Returns true only when every slot holds a tile, none is falling or in a swap, and no groups
   * were collected this frame. With allowMatches false, matchPending is kept for a later frame.
   */
  public boolean update(boolean allowMatches)
  {
    float dt = Game.frameDelta;
    boolean allSettled = true;
    boolean noSpecialsAlive = true;

    for (int i = 0; i < 49; i++) {
      if (tiles[i] == null) {
        allSettled = false;
        continue;
      }

      // Gravity and fall animation
      if (tiles[i].vbias == 0.0f && tiles[i].speedV == 0.0f) {
        // Tile is settled
      } else {
        // Gravity adds 800 dt to the speed, capped at 600.
        tiles[i].speedV += 800.0f * dt;
        if (tiles[i].speedV > 600.0f) {
          tiles[i].speedV = 600.0f;
        }

        // Reaching the slot while moving down bounces the tile upward at 8% speed, so 600 becomes
        // -48.
        if (tiles[i].vbias >= 0.0f && tiles[i].speedV > 0.0f) {
          tiles[i].vbias = 0.0f;
          tiles[i].speedV *= -0.08f;
        }

        tiles[i].vbias += tiles[i].speedV * dt;

        // Check if tile above needs to fall in sync
        int aboveIndex = i - 7;
        // A same-id tile above that is still 3 or more pixels from its slot delays the match
        // check, so a group is not judged before it has landed.
        boolean syncWithAbove = false;
        if (aboveIndex >= 0 && tiles[aboveIndex] != null &&
            tiles[aboveIndex].id == tiles[i].id &&
            Math.abs(tiles[aboveIndex].vbias) >= 3.0f) {
          syncWithAbove = true;
        }

        // Settling check
        if (tiles[i].speedV < 4.0f && Math.abs(tiles[i].vbias) < 3.0f && tiles[i].mode == 0) {
          // Snapping needs speed under 4, an offset under 3 pixels and no swap, so a bounced tile
          // may take several frames.
          tiles[i].speedV = 0.0f;
          tiles[i].vbias = 0.0f;
          // Skip match check while a tile of the same id above
          // is still falling
          if (!syncWithAbove || i < 7) {
            matchPending = true;
          }
        }
        allSettled = false;
      }

      // Cascade: tile follows the speed of the tile below it
      int belowIndex = i + 7;
      // A tile copies 90% of the speed of the tile below once it is less than 80% as far up: below
      // at -100 gives -80, so a tile at -50 follows.
      if (belowIndex < 49 && tiles[belowIndex] != null &&
          tiles[belowIndex].vbias * 0.8f < tiles[i].vbias) {
        tiles[i].speedV = tiles[belowIndex].speedV * 0.9f;
      }

      // Animation timer
      if (tiles[i].animTime >= 0.0f || (tiles[i].id >= 8 && tiles[i].id <= 16)) {
        // Plain ids 1 to 7 stop at a timer and speed of zero; ids 8 to 16 keep their speed and
        // their timer runs on below zero.
        float animDur = 25.0f;
        switch (tiles[i].id) {
          case 1: case 2: case 5: case 6:
            animDur = 20.0f;
            break;
          case 3: case 4:
            animDur = 10.0f;
            break;
          case 7:
            animDur = 12.0f;
            break;
          case 8: case 9: case 10: case 11:
          case 12: case 13: case 14: case 15:
            animDur = 15.0f;
            break;
          case 16:
            animDur = 26.0f;
            break;
        }
        tiles[i].animSpeed = animDur;

        tiles[i].animTime -= dt;
        if (tiles[i].animTime <= 0.0f && tiles[i].id <= 7) {
          tiles[i].animTime = 0.0f;
          tiles[i].animSpeed = 0.0f;
        }
      }

      // Check if special tiles still alive
      if (tiles[i].id >= 8 && tiles[i].id <= 16 && tiles[i].id != 11) {
        // Id 11 does not count as a live special, so it does not block a reshuffle.
        noSpecialsAlive = false;
      }

      if (tiles[i].mode != 0) {
        allSettled = false;
      }
    }

    // The non-short-circuit |= always calls updateSwap, so the swap advances even when
    // matchPending is already set.
    matchPending |= updateSwap();

    // Match collection only when the caller allows it
    if (matchPending && allowMatches) {
      int collected = logic.collectGroups();
      matchPending = false;

      if (collected > 0) {
        pendingEvent = 1;
      }

      // A collection removes tiles that must then be refilled, so this frame is not reported as
      // settled.
      allSettled &= (collected == 0);
    }

    // Deadlock check: reshuffle only if no matches, no moves, AND
    // no active special tiles alive
    if (allSettled) {
      // scanMoves is only called on a settled frame.
      int movesRemaining = logic.scanMoves();
      if (movesRemaining == 0 && noSpecialsAlive) {
        reshuffleBoard();
      }
    }

    return allSettled;
  }

  public void cancelSwap() {
    if (selectedIndex == -1) {
      return;
    }
    // Marked invalid with progress at the end, updateSwap resets both tiles in one call, leaves
    // the slots unchanged and clears the selection.
    swapValid = false;
    swapProgress = 1.0;
    updateSwap();
  }

  /**
   * Stores the caller's array itself; the board methods assume it has 49 slots.
   */
  public void setTiles(Kr[] tiles) {
    this.tiles = tiles;
  }
}
