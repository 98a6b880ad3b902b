/*
 * Resolves a card once it has flown to the board center. It checks the card against the pair
 * layout in MemoryBoardScene. A card that owns a slot flies there with its red face fading in, and
 * MatchCheckTask later locks it. Any other card is sent to a random completed slot, then
 * MismatchTask and ResetPairTask send both cards home and reopen them. If no slot is completed
 * yet, the card simply returns and HideCardTask reopens it.
 */
package evvadex.huntress;

import evvadex.engine.ByteUtil;

class CardRevealTask implements Runnable {
	final MemoryBoardScene board;
	final int index;
	
	CardRevealTask(MemoryBoardScene board, int index) {
		this.board = board;
		this.index = index;
	}
	
	@Override
	public void run() {
		// pairSlot is -1 for the ten cards that setUpBoard leaves without a slot.
		if(board.pairSlot[index] != -1) {
			board.getElementByName(board.blueCardNames[index]).moveTo(
					board.pairSlots[board.pairSlot[index]].x,
					board.pairSlots[board.pairSlot[index]].y, 0.5f, 1);
			board.getElementByName(board.redCardNames[index]).setPosition(
					board.center.x, board.center.y);
			board.getElementByName(board.redCardNames[index]).moveTo(
					board.pairSlots[board.pairSlot[index]].x,
					board.pairSlots[board.pairSlot[index]].y, 0.5f, 1);
			board.getElementByName(board.redCardNames[index]).setVisible(true);
			board.getElementByName(board.redCardNames[index]).setColor(
					0.0f, 1.0f, 1.0f, 1.0f);
			board.getElementByName(board.redCardNames[index]).colorTo(
					1.0f, 1.0f, 1.0f, 1.0f, 0.5f);

			// The 0.5 s delay equals the moveTo and colorTo durations above, so the lock runs as
			// the card reaches its slot.
			GameState.timerService.schedule(this, new MatchCheckTask(this), 0.5f);
		} else {
			/* choose one of the completed pairs at random */
			int j = 0;
			
			for(int i = 0; i < 30; i++) {
				if(board.cardStates[i] == 2 && board.pairSlot[i] != -1) {
					board.candidates[j] = board.pairSlot[i];
					j++;
				}
			}
			
			// Only cards in state 2 are gathered, so j is at most 20, the size of candidates.
			if(j > 0) {
				int slot = board.candidates[ByteUtil.randomBelow(j)];

				board.getElementByName(board.blueCardNames[index]).moveTo(
						board.pairSlots[slot].x, board.pairSlots[slot].y, 0.5f, 1);

				GameState.timerService.schedule(this, new MismatchTask(this, slot), 0.4f);
				GameState.timerService.schedule(this, new ResetPairTask(this, slot), 1.1f);
			} else {
				board.getElementByName(board.blueCardNames[index]).moveTo(
						board.cardPositions[index].x,
						board.cardPositions[index].y,
						0.7f, 1);
				board.getElementByName(board.blueCardNames[index]).scaleTo(
						2.0f, 2.0f, 0.7f, 4);
				GameState.timerService.schedule(this, new HideCardTask(this), 0.7f);
			}
		}
	}
}
