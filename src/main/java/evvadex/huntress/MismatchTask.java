/*
 * Second step of a failed pick, run 0.4 s into CardRevealTask's fallback. The picked card and the
 * card locked in the chosen slot both fly back to their board spots while growing. The locked
 * card's red face fades out and a reject sound plays. That card drops from state 2 to 1, so it is
 * neither pickable nor counted as complete until ResetPairTask sets both cards to 0.
 */
package evvadex.huntress;

import evvadex.huntress_lite.R;

class MismatchTask implements Runnable {
	final CardRevealTask task;
	final int picked;
	
	MismatchTask(CardRevealTask task, int picked) {
		this.task = task;
		this.picked = picked;
	}
	
	@Override
	public void run() {
		task.board.getElementByName(task.board.blueCardNames[task.index]).moveTo(
				task.board.cardPositions[task.index].x,
				task.board.cardPositions[task.index].y,
				0.7f, 1);
		
		task.board.getElementByName(task.board.blueCardNames[task.index]).scaleTo(
				2.0f, 2.0f, 0.7f, 4);

		// Raised to the front so the returning locked card draws over the other cards.
		task.board.bringToFront(task.board.blueCardNames[task.board.slotPair[picked]]);
		task.board.bringToFront(task.board.redCardNames[task.board.slotPair[picked]]);

		task.board.getElementByName(task.board.blueCardNames[task.board.slotPair[picked]]).moveTo(
				task.board.cardPositions[task.board.slotPair[picked]].x,
				task.board.cardPositions[task.board.slotPair[picked]].y,
				0.7f, 1);

		task.board.getElementByName(task.board.blueCardNames[task.board.slotPair[picked]]).scaleTo(
				2.0f, 2.0f, 0.7f, 4);

		task.board.getElementByName(task.board.redCardNames[task.board.slotPair[picked]]).moveTo(
				task.board.cardPositions[task.board.slotPair[picked]].x,
				task.board.cardPositions[task.board.slotPair[picked]].y,
				0.7f, 1);
		task.board.getElementByName(task.board.redCardNames[task.board.slotPair[picked]]).scaleTo(
				2.0f, 2.0f, 0.7f, 4);
		
		task.board.getElementByName(task.board.redCardNames[task.board.slotPair[picked]]).colorTo(
				0.0f, 1.0f, 1.0f, 1.0f, 0.7f);

		task.board.cardStates[task.board.slotPair[picked]] = 1;
		
		GameState.uiScreen.play(R.raw.b2_reject);
	}
}
