/*
 * Final step of a failed pick, run 1.1 s in. It hides the unlocked card's red face, restores both
 * cards' scale and sets both to state 0 so they can be picked again.
 */
package evvadex.huntress;

class ResetPairTask implements Runnable {
	final CardRevealTask task;
	final int picked;
	
	ResetPairTask(CardRevealTask task, int picked) {
		this.task = task;
		this.picked = picked;
	}
	
	@Override
	public void run() {
		task.board.getElementByName(task.board.redCardNames[task.board.slotPair[picked]]).setVisible(false);

		task.board.getElementByName(task.board.redCardNames[task.board.slotPair[picked]]).setScale(1.0f, 1.0f);
		task.board.getElementByName(task.board.blueCardNames[task.board.slotPair[picked]]).setScale(1.0f, 1.0f);

		task.board.cardStates[task.board.slotPair[picked]] = 0;
		task.board.cardStates[task.index] = 0;
	}
}
