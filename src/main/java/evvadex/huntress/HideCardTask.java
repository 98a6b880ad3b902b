/*
 * Finishes a no-match return: both faces go back to normal scale and the card is pickable again
 * (state 0).
 */
package evvadex.huntress;

class HideCardTask implements Runnable {
	final CardRevealTask task;
	
	HideCardTask(CardRevealTask task) {
		this.task = task;
	}
	
	@Override
	public void run() {
		task.board.getElementByName(task.board.redCardNames[task.index]).setScale(1.0f, 1.0f);
		task.board.getElementByName(task.board.blueCardNames[task.index]).setScale(1.0f, 1.0f);
		task.board.cardStates[task.index] = 0;
	}
}
