/*
 * Locks a revealed card into its slot as state 2 and shows its red face fully. It starts the win
 * sequence once 20 cards are locked, one per slot.
 */
package evvadex.huntress;

class MatchCheckTask implements Runnable {
	final CardRevealTask task;
	
	MatchCheckTask(CardRevealTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		int count = 0;
		
		task.board.cardStates[task.index] = 2;
		
		task.board.getElementByName(task.board.redCardNames[task.index]).setVisible(true);
		task.board.getElementByName(task.board.redCardNames[task.index]).setColor(
				1.0f, 1.0f, 1.0f, 1.0f);
		
		for(int i = 0; i < 30; i++) {
			if(task.board.cardStates[i] == 2) {
				count++;
			}
		}
		
		if(count == 20) {
			task.board.playWinSequence();
		}
	}
}
