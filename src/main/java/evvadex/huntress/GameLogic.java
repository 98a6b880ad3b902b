/*
 * Runs a 7x7 match-three board held in a KrHolder. Per-level tables set the number of gem kinds,
 * the mosaic pieces, the time limit and the bonus options; setLevel must run before startLevel
 * because those tables are read at level - 1. The scans share the static cellOrder table, which
 * initBoard must fill before any scan, swap test or group search. scanMoves records swappable
 * cells in cellMoveMasks and moveCount, and chooseNextPiece uses that count and the column
 * contents to pick spawn ids. collectGroups turns the runs that findGroups finds into negated
 * values and link bits, while bonus and mosaic progress lives in SaveData.
 */
package evvadex.huntress;

import java.io.Serializable;

/**
 * Core gameplay logic: move generation, match detection, gem chain evaluation,
 * spawn selection and bonus system for the Kr board.
 */
public class GameLogic {
	// level generation parameters
	private static int[] pieceOrder  = {1, 3, 4, 5, 6, 2, 7};//piece ids in spawn order
	//piece id - 1 -> index in pieceOrder
	private static int[] pieceRemap  = {0, 5, 1, 2, 3, 4, 6};
	
	/**
	 * Bonus ids 8..16 in draw order; only the first bonusOptionCount[level - 1] entries are
	 * eligible.
	 */
	public static final int[] bonusCycle = {10, 15, 8, 9, 11, 12, 16, 13, 14};
	/**
	 * Indexed by bonus id - 8, it gives that id's position in bonusCycle; bonus 8 is at index 2,
	 * so bonusStep[0] is 2.
	 */
	public static final int[] bonusStep  = {2,3,0,4,5,7,8,1,6};
	/**
	 * This and the next tables are indexed by level - 1; this one holds the mosaic pieces to
	 * deliver.
	 */
	private static int[] piecesPerLevel =  {4, 8, 14, 12, 15, 12, 14, 16,7, 10, 14, 16,6, 12, 17, 18,12, 13, 13, 18, 8, 16, 13, 14,10, 13, 11, 13, 16, 15, 18,13, 14, 16, 20, 16, 18, 18, 20, 21};
	/**
	 * Maximum number of mosaic pieces allowed on the board at once.
	 */
	private static int[] gfCapacity =      {1,  1,  2,  2,  2,  2,  2,  2,1,  1,  2,  2,1,  2,  2,  2,2,  2,  2,  2, 1,  2,  2,  2,2,  2,  1,  2,  2,  2,2,  2,  1,  2,  2,  2,2,  2,  2,  2};
	private static int[] levelModifiers   = { 4,4,4,-1,2,1, 1, 1, 1, 1,  1,1, 0,1, 1,-1,-1,-1, 0,-1,-2,-1,-1,-1,-1, 0,1,-1,-2,-2,-2, 0,-1,-1,-2,-1,-1,-2,-1,-2};
	private static int[] bonusOptionCount = {0, 1, 1, 2, 2, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 9, 9, 9, 9, 9, 9, 9};
	/**
	 * Read into pieceKinds by setLevel, and also the base of the time-limit formula.
	 */
	private static int[] levelDifficulty  = {4, 4, 4, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 5, 6, 6, 5, 5, 5, 6, 6, 6, 6, 6, 6, 6, 7, 7, 7, 7, 7, 6, 6, 7, 7, 7, 7, 7, 7};
	private static int[] levelSpread      = {0, 2, 3, 3, 4, 3, 3, 4, 1, 2, 3, 3, 2, 4, 5, 5, 4, 5, 4, 5, 3, 4, 4, 5, 3, 4, 4, 5, 4, 4, 5, 5, 6, 7, 8, 8, 9, 9, 9, 10};
	// board-scan helpers: row-major cell indices followed by column-major ones
	private static int[] cellOrder = new int[7*7*2];
	// tutorial level modifiers, indexed by piece kinds - 4
	private static final int tutorialModifiers[] = {2, 1, -1, -2};
	// surround-match patterns: row/col offset pairs
	private static final int[][] krPatterns = {
		{ 1,  1,  2,  0},
		{ 1, -1,  2,  0},
		{-1,  1,  1,  1},
		{-1, -1,  1, -1},
		{-2,  0, -1,  1},
		{-2,  0, -1, -1},
		{-2,  1, -1,  1},
		{ 2,  1,  1,  1},
		{-2, -1, -1, -1},
		{ 2, -1,  1, -1},
		
		{ 1, -1,  1,  1},
		{-1, -1, -1,  1},
		{ 1, -1,  0,  1},
		{-1, -1,  0,  1},
		{ 0, -1, -1,  1},
		{ 0, -1,  1,  1},
			
		{ 2,  0,  3,  0},
		{ 1,  0,  3,  0},
		{ 0,  2,  0,  3},
		{ 0, -3,  0, -2},
		{ 0,  1,  0,  3},
		{ 0, -3,  0, -1},
		{ 0, -2,  0,  1},
		{ 0, -1,  0,  2},
	};
	// adjacency-check patterns: row/col offset pairs
	private static final int[][] adjacencyPatterns = {
		{ 0, -1,  0,  1},
		{ 0,  1,  0,  2},
		{ 0, -1,  0, -2},
		{ 1,  0,  2,  0},
	};
	
	private int pieceKinds = 4;
	private int campTier = 0;
	private int slackSeconds = 0;

	/**
	 * Serializable progress data.
	 */
	public static class SaveData implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * 0 means no bonus; otherwise it holds one of the bonusCycle ids.
		 */
		int nextBonus = 0;
		boolean bonusChangeable = false;
		int mosaicPiecesLeft = 0;
		/**
		 * Countdown of spawn attempts before the next mosaic piece may appear.
		 */
		int krUntilNextPiece = 0;
		/**
		 * Raised by spawnMosaicPiece and lowered only through decrementMosaicOnGf.
		 */
		int mosaicOnGf = 0;
	}
	
	private class KrGrp implements Serializable {
		private static final long serialVersionUID = 1L;
		/**
		 * id is the group colour 1..7, startIndex is a cellOrder position rather than a board
		 * cell, and cnt is the run length.
		 */
		int id = 0;
		int startIndex = 0;
		int cnt = 0;
	};
	

	private KrHolder board = null;
	/**
	 * cellOrder position where collectGroups prefers to place a bonus.
	 */
	private int hintCell = 0;
	private float timeLimit = 0;
	/**
	 * In tutorial mode rollNextBonus uses this in place of bonusOptionCount.
	 */
	private int forcedOptions = 0;

	private boolean tutorialMode = false;
	private int level = 0;
	SaveData saveData = new SaveData();
	KrGrp[] groups = new KrGrp[32];

	/**
	 * After collectGroups: 0 for empty cells and a negated colour for matched gems; a placed bonus
	 * subtracts a further bonus * 100, so gem 3 with bonus 10 becomes -1003.
	 */
	public int[] cellValues = new int[7*7];
	/**
	 * Bit 1 links a matched cell to its right neighbour in a row group, bit 2 to the cell below in
	 * a column group.
	 */
	public int[] cellFlags = new int[7*7];
	/**
	 * Bit 1 marks a move made by swapping with the right neighbour, bit 2 a move made by swapping
	 * with the cell below.
	 */
	private int[] cellMoveMasks = new int[7*7];
	/**
	 * Stays -1 until scanMoves runs; chooseNextPiece only uses it once it is 0 or more.
	 */
	public int moveCount = -1; 
	
	GameLogic() {}

	/**
	 * Scans at most two cells either side in the row, then in the column, using findGroups with no
	 * group array. Column positions start at 49, hence the (c + 7) * 7 offset: cell 10 (row 1, col
	 * 3) gives row range 8..12 and column range 70..73.
	 */
	private boolean hasMatchNear(int c) {
		int r = c / 7;
		c %= 7;
		int end = Math.min(c + 2, 7 - 1);
		int start = Math.max(c - 2, 0);
		start += r * 7;
		end += r * 7;
		if(findGroups(start, end, null, 0) == 0){//check row, then column
			end = Math.min(r + 2, 7 - 1);
			start = Math.max(r - 2, 0);
			start += (c + 7) * 7;
			end += (c + 7) * 7;
			if(findGroups(start, end, null, 0) > 0) return true;
		} else return true;
		return false;
	}

	/** Enables tutorial mode */
	public void setTutorialMode(boolean flag) {
		tutorialMode = flag;
	}

	/**
	 * Sets current level; computes number of piece kinds and slack.
	 */
	public void setLevel(int level) {
		this.level = level;
		// level is 1-based, so 0 or a level past the table end throws.
		pieceKinds = GameLogic.levelDifficulty[this.level - 1];
		// For example, level 12 gives 80 - 12 / 3 = 76.
		if(this.level < 8 && !tutorialMode) 
			slackSeconds = 0;
		else
			slackSeconds = 80 - this.level / 3;
	}

	/** Sets number of piece kinds available in spawning */
	public void setPieceKinds(int pieces) {
		pieceKinds = pieces;
	}

	/** Computes camp tier (0-3) based on total camp score */
	public int computeCampTier() {
		// Thresholds on the current profile's camp_score: 6500 gives tier 2.
		if(Game.saveData.getCurrentProfile().camp_score >= 9000) return 3;
		if(Game.saveData.getCurrentProfile().camp_score >= 6000) return 2;
		if(Game.saveData.getCurrentProfile().camp_score >= 3000) return 1;
		return 0;
	}
	/** Sets target hint cell for bonus generation */
	public void setHintCell(int hintCell) {
		this.hintCell = hintCell;
	}

	public int getCampTier() {
		return campTier;
	}

	public SaveData getSaveData() {
		return saveData;
	}

	public int getSlackSeconds() {
		return slackSeconds;
	}

	/** Returns the level modifier (tutorial: based on piece kinds) */
	public int getLevelModifier() {
		// Valid only while pieceKinds is 4..7, the length of tutorialModifiers.
		if(tutorialMode) return tutorialModifiers[pieceKinds - 4];
		else return levelModifiers[level - 1];
	}

	
	public int getLevel() {
		return level;
	}
	/** Returns color spread for spawning (tutorial: 7) */
	public int getLevelSpread() {
		if(tutorialMode) return 7;
		return levelSpread[level - 1];
	}

	public int getPieceKinds() {
		return pieceKinds;
	}

	public int getPiecesPerLevel() {
		if(tutorialMode) return 20;
		return piecesPerLevel[level - 1];
	}
	public int getNextBonus() {
		return saveData.nextBonus;
	}
	public int[] getCellMoveMasks() {
		return cellMoveMasks;
	}

	public float getTimeLimit() {
		return timeLimit;
	}
	
	public boolean isBonusChangeable() {
		return saveData.bonusChangeable;
	}
	public void decrementMosaicOnGf() {
		saveData.mosaicOnGf--;
	}
	
	/**
	 * Enables mosaic bonus change button
	 */
	public void enableBonusChange() {
		saveData.bonusChangeable = true;
	}
	
	/**
	 * Starts level:
	 * - initializes saveData
	 * - calculates time limit and camp tier
	 */
	public void startLevel() {
		saveData.mosaicPiecesLeft = getPiecesPerLevel();
		// The first mosaic piece waits 42..48 spawn attempts.
		saveData.krUntilNextPiece = (int)(Math.random() * 7) + 42;
		// In tutorial mode this reads forcedOptions, so setForcedOptions has to come first.
		rollNextBonus();
		saveData.mosaicOnGf = 0;
		float capacity = GameLogic.gfCapacity[this.level - 1];
		// Level 1 trace: difficulty 4 gives 1.2, and level^-0.07 is 1. That times 0.16 times 4
		// pieces over capacity 1 gives 0.768, then 0.768 * 2.45 + 2 = 3.88, and times 60 about
		// 233.
		float minMoves = (float) Math.pow(this.levelDifficulty[this.level - 1] - 3, 0.94) * 1.2f;
		timeLimit = minMoves * (float)Math.pow(this.level, -0.070) * 0.160f * saveData.mosaicPiecesLeft / (float)Math.pow(capacity, 0.75);
		if(slackSeconds > 0) timeLimit *= 0.85f;
		timeLimit = timeLimit * 2.45f + 2;
		timeLimit *= 60f;
		timeLimit *= 1;//difficulty coeff
		if(tutorialMode) {
			timeLimit = 600;
			// campTier is left as it was in tutorial mode.
			saveData.krUntilNextPiece = 8;
		}
		else campTier = computeCampTier();
	}
	/**
	 * Determines if new mosaic piece can spawn and returns its type
	 */
	private int spawnMosaicPiece(int column) {
		// Spawning needs pieces left, room under the cap, an expired countdown and an occupied
		// row-1 cell; while the countdown is positive each call only decrements it.
		int capacity = GameLogic.gfCapacity[this.level - 1];
		if(tutorialMode) capacity = 2;
		int id = 0;
		if(saveData.mosaicPiecesLeft != 0 && capacity > saveData.mosaicOnGf) {
			if(saveData.krUntilNextPiece > 0) {
				saveData.krUntilNextPiece--;
			} else {
				if(board.tiles[column + 7] != null) {
					// The id encodes the remaining count, so of 4 pieces the first is 104 and the
					// last is 101.
					id = 100 + saveData.mosaicPiecesLeft;
					saveData.mosaicPiecesLeft--;
					saveData.mosaicOnGf++;
					// Integer division: level 1 gives 30 / 5 = 6, so the next gap is 6..15
					// attempts.
					saveData.krUntilNextPiece = (int)(Math.random() * 10) + 30 / (level + 4);
				}
			}
		}
		return id;
	}
	public void setSaveData(SaveData saveData_) {
		saveData = saveData_;
	}
	
	/**
	 * Advances to next bonus in sequence
	 */
	public void advanceNextBonus() {
		if(level == 1)return;
	    // nextBonus must be a bonusCycle id (8..16). At level 10 (3 options), bonus 15 is at index
	    // 1, which steps to 2, 2 % 3 = 2, giving bonus 8.
	    int n = bonusStep[saveData.nextBonus - 8];
	    n++;
	    n %= bonusOptionCount[level - 1];
	    n %= 8;
	    n = bonusCycle[n];
	    saveData.nextBonus = n;
	}
	/**
	 * Selects random bonus for current level
	 */
	public void rollNextBonus() {
		int counter = bonusOptionCount[level - 1];
		if(tutorialMode) counter = forcedOptions;
		if(counter == 0 ) {
			saveData.nextBonus = 0;
			saveData.bonusChangeable = false;
			return;
		}
		
		int n = 0;
		// If the drawn index names the current bonus, the next index is used, so with more than
		// one option a repeat is avoided.
		n = (int)(counter * Math.random());
		n %= counter;
		if(bonusCycle[n] == saveData.nextBonus) {n++;n %= counter;}
		saveData.nextBonus = bonusCycle[n];
	        
    	if(!tutorialMode) {
	        if(level < 10) saveData.bonusChangeable = false;
	        else {
	            // Level 10 gets a change with probability 25/60 and level 40 with 55/60.
	            if(Math.random() < (level + 15) / 60f)
	                saveData.bonusChangeable = true;
	            else saveData.bonusChangeable = false;
	        }
    	}
	}

	public void initBoard() {
		for(int i=0; i< 7*7;i++) {
			cellOrder[i] = i;
			// Transposed index: position 49 + 10 holds cell 22, which is row 3 of column 1.
			cellOrder[i + 49] = (i % 7) * 7 + i / 7;
		}
		for(int i = 0; i < groups.length; i++) groups[i] = new KrGrp();
		moveCount = -1;
	}
	

	
	public void setForcedOptions(int options) {
		forcedOptions = options;
		rollNextBonus();
	}

	/**
	 * Checks if swapping cells c1 and c2 creates a valid match
	 */
	public boolean isSwapValid(int c1, int c2) {
		// Swaps in the shared tiles array, tests both cells, then swaps back, so the board is
		// unchanged afterward.
		boolean b = false;
		KrHolder.Kr[] t = board.tiles;
		KrHolder.Kr tmp = t[c1];
		t[c1] = t[c2];
		t[c2] = tmp;
		b = hasMatchNear(c1);
		if(!b) b = hasMatchNear(c2);
		tmp = t[c2];
		t[c2] = t[c1];
		t[c1] = tmp;
		return b;
	}
	public void setCampTier(int tier_) {
		campTier = tier_;
	}

	public void setBoard(KrHolder board) {
		this.board = board;
	}
	
	/**
	 * Scans the board and calculate the number of moves 
	 */
	public int scanMoves() {
		moveCount = 0;
		KrHolder.Kr[] t = board.tiles;
		for(int i = 0; i < cellMoveMasks.length; i++) cellMoveMasks[i] = 0;
		// r is the position along the line and c the line number, so the same steps serve rows
		// (first half) and columns (second half).
		for(int i = 0; i < cellOrder.length; i++){
			int r = i % 7;
			int c = i % 49 / 7;
			// The cell at i is the one swapped out, so it must be unlocked and not an id 8..16
			// other than the wildcard 11.
			if((t[cellOrder[i]].id < 8 || t[cellOrder[i]].id > 16 || t[cellOrder[i]].id == 11) && !t[cellOrder[i]].locked) {
				int bitH = 1, bitV = 2;
				// The bits are exchanged in the column pass so that bit 1 always means the right
				// neighbour and bit 2 the cell below.
				if(i >= 49) {
					bitH = 2;
					bitV = 1;
				}
				int id = 0;
				// The two previous cells match and the next cell carries that colour, so swapping
				// i with i+1 completes three; a wildcard at i-1 takes its colour from i-2.
				if(r >= 2 
				&& isSameOrWild(t[cellOrder[i - 2]].id, t[cellOrder[i - 1]].id)) {
					id = t[cellOrder[i - 1]].id == 11 ? t[cellOrder[i - 2]].id : t[cellOrder[i - 1]].id;
					if(r < 7 - 1) {
						if(isSameOrWild(t[cellOrder[i + 1]].id, id) && !t[cellOrder[i + 1]].locked) {
							cellMoveMasks[cellOrder[i]] |= bitH;
							moveCount++;
						}
					}
				}
				// Mirror case, recorded on the previous cell because its swap partner is i.
				if(r < 7 - 2 
				&& isSameOrWild(t[cellOrder[i + 1]].id, t[cellOrder[i + 2]].id)) {
					id = t[cellOrder[i + 1]].id == 11 ? t[cellOrder[i + 2]].id : t[cellOrder[i + 1]].id;
					if(r > 0) {
						if(isSameOrWild(t[cellOrder[i - 1]].id, id) && !t[cellOrder[i - 1]].locked) {
							cellMoveMasks[cellOrder[i - 1]] |= bitH;
							moveCount++;
						}
					}
				}
				// Perpendicular case: if a pair ends at i or flanks it, a matching gem in the
				// neighbouring line at the same position can be swapped into i. id stays set even
				// when no along-line move was found.
				if((id != 0) 
				|| (r >= 1 && r < 7 - 1
					&& isSameOrWild(t[cellOrder[i - 1]].id, t[cellOrder[i + 1]].id))) {
					if(id == 0) {
						id = t[cellOrder[i + 1]].id == 11 ? t[cellOrder[i - 1]].id : t[cellOrder[i + 1]].id;
					}
					if(c > 0
					&& isSameOrWild(t[cellOrder[i - 7]].id, id) && !t[cellOrder[i - 7]].locked) {
						cellMoveMasks[cellOrder[i - 7]] |= bitV;
						// Each detection increments moveCount, so a swap found by several cases
						// counts more than once.
						moveCount++;
					}
					if(c < 7 - 1
					&& isSameOrWild(t[cellOrder[i + 7]].id, id) && !t[cellOrder[i + 7]].locked) {
						cellMoveMasks[cellOrder[i]] |= bitV;
						moveCount++;
					}
				}
			}
		}
		return moveCount;
	}
		
	/** 
	 * Selects the next gem type to spawn at column c.
	 * Checks mosaic availability, applies pattern constraints and 
	 * avoids creating unintended matches with existing neighbors.
	 */
	public int chooseNextPiece(int c, int zone) {
		// Mosaic spawning is tried only when the bottom cell of the column is filled.
		int next = 0;
		if(board.tiles[c + 7 * 6] != null) next = spawnMosaicPiece(c);
		if(next > 0) return next;
		double r = Math.random();
		int nextPiece = (int)(pieceKinds * r);
		nextPiece %= pieceKinds;
		int t = pieceOrder[nextPiece];
		if(zone != 0) {
    		int zoneCnt = 0;
    		KrHolder.Kr zoneTop = null;
    		int row;
    		int i;
    		// Walks up from the bottom to the first empty cell: i becomes that landing cell,
    		// zoneCnt the stack height and zoneTop the top tile. The column must have an empty
    		// cell.
    		while(true) {
    			row = 7-zoneCnt-1;
    			i = row * 7;
    			i += c;
    			if(board.tiles[i] == null) break;
    			zoneTop = board.tiles[i];
    			zoneCnt++;
    		}
    		
    		// 80% of the time this rejects colours equal to the left or right neighbour, and with
    		// probability (zone - 2) * 0.3 also the cell below; the other 20% falls back to the
    		// zone 2 check.
    		if(zone >= 3) {
    			if(Math.random() < 0.80){
        			if(c >= 1 && c < 7 - 1) {
        				boolean b = Math.random() < (zone - 2) * 0.30 && row < 7 - 1;
        				while(board.tiles[i-1] != null && board.tiles[i-1].id == t 
        				   || board.tiles[i+1] != null && board.tiles[i+1].id == t 
        				   || b && board.tiles[i+7] != null && board.tiles[i+7].id == t){
        					nextPiece++;
        					nextPiece %= pieceKinds;
        					t = pieceOrder[nextPiece];
        				};
        			}
    			} else zone = 2;
    		}
    		
    		int rowPairId = 0;
    		if(zone == 2) {
    			// Two cells of colour t to the left would make a row of three; that colour is kept
    			// so the vertical check does not cycle back to it.
    			if(c >= 2 && board.tiles[i-1] != null && board.tiles[i-1].id == t) {
    				if(board.tiles[i-2] != null && board.tiles[i-2].id == t) {
    					rowPairId = board.tiles[i-1].id;//if two pieces matched in a row
    					nextPiece++;
    					nextPiece %= pieceKinds;
    					t = pieceOrder[nextPiece];
    				}
    			}
    		}
    		
    		// The cell two below the landing cell is the one under zoneTop; if it also equals t, a
    		// vertical three would form.
    		if(zone >= 1 && zoneCnt >= 2 && zoneTop != null && zoneTop.id == t) {
				int bt = 0;
				if(board.tiles[i+14] != null) bt = board.tiles[i+14].id;
				while(true){
					if(bt == t && t == zoneTop.id
					|| t == rowPairId){			//skip the color of the pair in the row
						nextPiece++;
						nextPiece %= pieceKinds;
						t = pieceOrder[nextPiece];
					}
					else break;
				}
    		}
    		
    		//try to avoid to create Z / L and C / T patterns
    		if(zone < 0 && r < -0.12 * zone
    		|| moveCount >= 0 && moveCount < 2) {
    			int p = matchPattern(krPatterns, i, t, zone);
    			if(p != 0) nextPiece = pieceRemap[p-1];
    		}
    		//end avoid patterns
		}
		
		next = pieceOrder[nextPiece];
		if(next >= 100) {//100+ - mosaic pieces
			next -= 100;
			if(next < 1) next = pieceOrder[0];
		}
		else if(next <= 0 || next > 16) next = pieceOrder[0];
		return next;
	}

	/**
	 * Scans the entire board and finds 3+ gem sequences.
	 * Places the next bonus on groups of 4 or more gems.
	 * @return number of gems in the found groups
	 */	
	public int collectGroups() {
	    // Works on a copy of the ids so matches can be marked without touching the tiles.
	    for(int i = 0; i< 7*7;i++) {
	    	KrHolder.Kr t = board.tiles[i];
	    	if(t != null) cellValues[i] = t.id;
	    	else cellValues[i] = 0;
	        cellFlags[i] = 0;//clear flags
	    }

	    int grpCnt = 0;
	    // Covers 14 lines, the 7 rows then the 7 columns; grpCnt accumulates across them.
	    for(int c = 0; c < 7 * 2; c++) {
	    	grpCnt = findGroups(7*c, 7*c+7-1, groups, grpCnt); 
	    }
	    
	    int destroyedCnt = 0;
	    for(int i = 0; i < grpCnt; i++) {
	    	KrGrp g = groups[i];
	    	int cnt = g.cnt;
	    	for(int t = 0; t < cnt; t++) {
	    		int cellIndex = cellOrder[g.startIndex + t];
	    		if(t < cnt-1){
		    		if(g.startIndex < 49)
		    			cellFlags[cellIndex] |= 1;    		
		    		else
		    			cellFlags[cellIndex] |= 2;
	    		}
	    		// Wildcards take the group colour. A cell shared by a row and a column group is
	    		// negated only once but counted twice in destroyedCnt.
	    		if(cellValues[cellIndex] == 11) cellValues[cellIndex] = g.id;
	    		if(cellValues[cellIndex] >= 1 && cellValues[cellIndex] <= 7)  {
	    			cellValues[cellIndex] = -cellValues[cellIndex];
	    		}
	    		destroyedCnt++;
	    	}
    		if(cnt >= 4) {
	        	if(saveData.nextBonus == 0) continue;
    			int hintCol = 0;
    			int shift = 0;
    			if(g.startIndex > 7 * 7) {
    	    		hintCol = hintCell % 7;
    	    		shift = hintCell / 7;
    			}
    			int cell = hintCell;
	    		// hintCell is compared with cellOrder positions; when it lies outside the group,
	    		// the second or third cell is chosen at random.
	    		if(cell < g.startIndex || cell >= g.startIndex + g.cnt){
	    			cell = g.startIndex + 1 + ((int)(Math.random() * 2) % 2);
	    		}
	    		// Skips a cell already carrying a bonus (-100 or lower), so a cell never gets two.
	    		if(cellValues[cellOrder[cell]] > -100)
	    			cellValues[cellOrder[cell]] -= saveData.nextBonus * 100;

	    		rollNextBonus();
    		}
	    } 
	    return destroyedCnt;
	}

	/** 
	 * Looks for surround-match patterns near cell c.
	 * @return id of new gem (or 0 if pattern not found)
	 */
	public int matchPattern(int[][] patterns, int c, int filterId, int zone) {
	    // The zone parameter is not read.
	    int r = c / 7;
	    c %= 7;
	    boolean bPattern = true;
	    int newId = filterId;
	    // The first pass accepts only pairs holding filterId; if none matches, filterId becomes 0
	    // and the second pass accepts any colour below 7. A true bPattern means the search
	    // continues.
	    for(int t = 0; t < 2 && bPattern; t++) {
		    for(int i = 0; i < patterns.length && bPattern; i++) {
		        int[] pattern = patterns[i];
		        bPattern = false;
		        newId = filterId;
		        for(int pair = 0; pair < pattern.length / 2 && !bPattern; pair++) {
		            int r1 = r+pattern[pair*2+0];
		            int c1 = c+pattern[pair*2+1];
		            if(r1 < 0 || r1 >= 7 || c1 < 0 || c1 >= 7) {
		                bPattern = true;
		                continue;
		            }
		            KrHolder.Kr tile = board.tiles[r1*7+c1]; 
		            if(tile == null) {
		                bPattern = true;
		            } else {
		            	if(newId == 0) {
		                	if(tile.id < 7) newId = tile.id;
		                	else bPattern = true;
		                } else bPattern = newId != tile.id;
		            }
		        }
		        // In the any-colour pass a match is dropped when placing newId would already
		        // complete a line under adjacencyPatterns.
		        if(!bPattern && patterns != adjacencyPatterns
		        && filterId == 0) {//reject the match if an adjacency pattern also matches
		            bPattern = false;
		            for(int adj = 0; adj < adjacencyPatterns.length && !bPattern; adj++) {
		            	int[] pattern2 = adjacencyPatterns[adj];
		            	bPattern = true;
		                for(int pair = 0; pair < pattern2.length / 2 && bPattern; pair++) {
		                    int r1 = r+pattern2[pair*2+0];
		                    int c1 = c+pattern2[pair*2+1];
		                    if(r1 < 0 || r1 >= 7 || c1 < 0 || c1 >= 7) {
		                        bPattern = false;
		                        continue;
		                    }
		                    KrHolder.Kr tile = board.tiles[r1*7+c1]; 
		                    bPattern = tile != null && tile.id == newId;
		                }
		            }
		        }
		    }
		    if(bPattern) filterId = 0;
	    }
		// Returns filterId (equal to newId) after a first-pass match, the found colour after a
		// second-pass match, or 0 when neither pass matched.
		return bPattern ? filterId : newId;
	}

	/** Finds 3+ gem sequences in the given range of cellOrder */
	private int findGroups(int startIdx, int endIdx, KrGrp[] grps, int grpCntIn) {
	    // cnt is the current run length, id is its colour or -1 right after a wildcard, and prevId
	    // is the last non-wildcard id.
	    int cnt = 0;
	    int id = 0;
	    int prevId = 0;
	    boolean deselect = false;
	    
	    for(int i = startIdx; i <= endIdx; i++) {
	    	KrHolder.Kr t = board.tiles[cellOrder[i]];
	    	// Empty cells, tiles with |vbias| above 5 and tiles with a non-zero mode break the
	    	// run.
	    	if(t == null || (t.vbias > 5) || (t.vbias < -5) || t.mode != 0) {
	    		cnt = 0;
	    		continue;
	    	}
	    	// After a wildcard, a short run meeting a new colour restarts with just the wildcard
	    	// counted, and a run of 3+ closes with prevId's colour. Ids 8..16 and 100+ also close
	    	// it.
	    	if(id == -1) {//previous piece was a wildcard
	    		if(t.id != 11) {
        			if(cnt < 3 && prevId <= 7 && prevId != t.id) cnt = 1;
		    		if(prevId != t.id && cnt >= 3) {
		    			id = prevId;
		    			deselect = true;
		    		} else {
		    			id = t.id;
		    			deselect = false;
		    		}
		    		if(t.id >= 100 || t.id >= 8 && t.id <= 16) {
		    			id = prevId <= 7 ? prevId : 1;
		    			prevId = 0;
	    				deselect = true;
	    			}
        		} else deselect = false;
	    	} else deselect = false;
	    	// At the last position, a matching or wild cell is included by advancing i, so
	    	// startIndex = i - cnt still names the run's first position.
	    	if(deselect || t.id != id && t.id != 11 || i == endIdx) {
	    		if(i == endIdx && (t.id ==id || t.id == 11)) {
	    			i++;
	    			cnt++;
	    		}
	    		if(cnt >= 3)  {
					if(grps == null) return 1;
					// A run made only of wildcards has colour -1 and is recorded as colour 1.
					if(id < 1 || id > 7) id = 1;
					grps[grpCntIn].id = id;
					grps[grpCntIn].startIndex = i - cnt;
					grps[grpCntIn].cnt = cnt;
					grpCntIn++;
	    		}
	    		cnt = 0;
	    		id = t.id;
	    	}
	    	if(t.id == 11) {
	    		id = -1;
	    	} else {
	    		// Non-wild ids 8..16 and ids above 100 restart the count, so earlier gems never
	    		// join them.
	    		if(t.id >= 8 && t.id <= 16 || t.id > 100) cnt = 0;
	    		prevId = t.id;
	    	}
	    	
	    	if(t.id < 100) cnt++;
	    	else prevId = 0;
	    }

	    // With no group array, reaching here means no run was found, so hasMatchNear reads the 0
	    // as false.
	    if(grps != null) return grpCntIn;
	    else return 0;
	}

	/** Returns true if both ids match or either is a wildcard gem (any color) */
	private boolean isSameOrWild(int a, int b) {
		return a == b || a == 11 || b == 11; 
	}

}
