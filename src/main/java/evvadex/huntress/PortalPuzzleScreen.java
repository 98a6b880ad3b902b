/*
 * Runs a five-button sequence puzzle: touches are mapped to buttons by fixed screen rectangles,
 * and each lit button is checked against a cyclic order chosen from the profile's portals_passed.
 * Five correct presses in a row open the portal. Each check runs after a 0.3 delay matching the
 * button's fade-in, and a wrong press fades out the other lit buttons. openPortal shows the
 * portal, then schedules the plt zoom and finally the navigator's advancePortal.
 */
package evvadex.huntress;

import evvadex.engine.ElementScreen;
import evvadex.engine.GameView;
import evvadex.engine.Sprite;

import evvadex.huntress_lite.R;

import android.graphics.Canvas;
import android.graphics.Rect;

public class PortalPuzzleScreen extends ElementScreen {

	/**
	 * Entry i is the touch area of button i+1, tested with input.code as x and input.modifiers as
	 * y; the first containing rectangle wins.
	 */
	private static final Rect[] buttonBounds=new Rect[]{
		new Rect(4,270,57,320),
		new Rect(37,322,93,379),
		new Rect(131,345,189,407),
		new Rect(233,316,290,372),
		new Rect(259,263,310,314)	
	};
	
	/**
	 * Each row is a cycle of button ids; the player may start anywhere and must continue
	 * rightwards, wrapping from the last entry to the first.
	 */
	private static final int[][] buttonOrders=new int[][]{
		new int[]{5,4,2,3,1},
		new int[]{5,4,3,2,1},
		new int[]{1,2,3,4,5},
		new int[]{1,3,2,5,4}
	};
	
	private static int[] currentOrder=null;
	
	private static float[] pulseColor=new float[]{0,0,0,0};
	private static float pulseTime=0;	
	public static Sprite.ColorGenerator pulseEffect=new Sprite.ColorGenerator(){
		@Override
		public float[] generate(float seconds, float a, float r, float g, float b) {
			pulseColor[0]=a;
			pulseColor[1]=r;
			pulseColor[2]=g;
			pulseColor[3]=b;
			pulseTime+=seconds;
			// Alpha becomes 0.8 plus 0.2 times |sin(4t)|, swinging between 0.8 and 1.0; colour
			// channels pass through, and the static array and clock are shared by every sprite
			// using this generator.
			pulseColor[0]=(float)(0.8+Math.abs(Math.sin(pulseTime*4))*0.2);
			return pulseColor;
		}			
	};
	
	private void resetPuzzle(){
		for(int i=0; i<5; i++)getElementByName("but"+(i+1)).setVisible(false);
		getElementByName("portal").setVisible(false);
		getElementByName("portal").setColorGen(pulseEffect);
		getElementByName("plt").setVisible(false);
		getElementByName("plt").setPivot(getElementByName("plt").getWidth()/2, getElementByName("plt").getHeight()/2);
		getElementByName("plt").setScale(2, 2);
		getElementByName("plt").setPosition(161, 218);
		pressStep=-1;
		orderPosition=0;
		// portals_passed 0 to 3 picks that row; any other value uses the last row.
		if(GameState.saveData.getCurrentProfile().portals_passed>=0 && GameState.saveData.getCurrentProfile().portals_passed<=3){
			currentOrder=buttonOrders[GameState.saveData.getCurrentProfile().portals_passed];
		}else currentOrder=buttonOrders[3];
	}
	
	private int pressStep=-1;
	private int orderPosition=0;
	
	//returns true on a proper press, returns false and resets puzzle if order was bad
	public boolean matchPress(int id){
		// The first press only locates the start: with order {5,4,2,3,1}, pressing 2 sets
		// orderPosition 2, then the expected ids are 3, 1, 5, 4, and pressStep reaches 4 on the
		// fifth correct press.
		if(pressStep==-1){
			for(int i=0; i<5; i++)if(id==currentOrder[i]){
				orderPosition=i;
			}
			pressStep++;
			return true;
		}else{
			int index=(orderPosition+pressStep+1)%5;
			if(currentOrder[index]==id){
				pressStep++;
				return true;
			}else{
				// A wrong press becomes the start of a new sequence, with pressStep back to 0.
				pressStep=-1;
				for(int i=0; i<5; i++)if(id==currentOrder[i]){
					orderPosition=i;
				}
				pressStep++;
				return false;
			}
		}
	}
	
	@Override
	public void onEnter(){
		GameState.uiScreen.play(R.raw.otb_gamestart);
		resetPuzzle();
	}
	
	public void openPortal(){
		getElementByName("portal").setVisible(true);
		getElementByName("portal").setColor(0,1,1,1);
		getElementByName("portal").colorTo(1, 1, 1, 1, 0.4f);	
		GameState.uiScreen.play(R.raw.b1_win);
		GameState.timerService.schedule(this, new Runnable(){
			@Override
			public void run() {
				getElementByName("plt").setVisible(true);
				getElementByName("plt").setColor(0,1,1,1);
				getElementByName("plt").colorTo(1, 1, 1, 1, 0.4f);
				getElementByName("plt").scaleTo(15, 15, 1, 2);
				GameState.uiScreen.play(R.raw.b1_portal);
			}}, 3);
		GameState.timerService.schedule(this, new Runnable(){
			@Override
			public void run() {
				GameState.navigator.advancePortal();
			}}, 4);
	}
	
	@Override
	public void onDraw(Canvas g) {
		drawElements(g);
	}

	@Override
	public void onLayoutReady() {
		
	}
	
	@Override
	public boolean onInput(GameView.InputEvent input) {
		
		if(GameState.soundOn && input.type==2 && input.code==9){
			openPortal();
		}
		
		if(input.type==4){
			int down_button=0;
			for(int i=0; i<buttonBounds.length; i++){
				if(buttonBounds[i].contains(input.code, input.modifiers)){
					down_button=i+1;
					break;
				}
			}
			if(down_button==0)return false;
			// A lit button ignores further taps, so each counts at most once until hidden again.
			if(getElementByName("but"+(down_button)).isVisible())return false;		
			
			
			Sprite sprite=getElementByName("but"+down_button);
			sprite.setVisible(true);
			sprite.setColor(0,1,1,1);
			sprite.colorTo(1, 1, 1, 1, 0.3f);	
			
			final int button=down_button;
			GameState.uiScreen.play(R.raw.b1_press);
			// Needed because this inside the Runnable would name the Runnable, not the screen that
			// owns the nested timer.
			final PortalPuzzleScreen puzzle=this;
			GameState.timerService.schedule(this, new Runnable(){
				@Override
				public void run() {
					if(!matchPress(button)){
						for(int i=0; i<5; i++){
							final Sprite buttonSprite=getElementByName("but"+(i+1));
							// The wrongly pressed button stays lit since it now starts the new
							// sequence.
							if(buttonSprite.isVisible() && i+1!=button){
								buttonSprite.setColor(1,1,1,1);
								buttonSprite.colorTo(0, 1, 1, 1, 0.3f);	
								GameState.timerService.schedule(puzzle, new Runnable(){
									@Override
									public void run() {
										buttonSprite.setVisible(false);
									}}, 0.3f);
							}
						}
					}else{
						if(pressStep==4){
							openPortal();
						}
					}
				}}, 0.3f);
			
			
		}
		
		return false;
	}

	@Override
	public void onUpdate(float seconds) {
		
	}

}
