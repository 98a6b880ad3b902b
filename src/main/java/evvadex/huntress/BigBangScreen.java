/*
 * Shows the current profile's campaign score as a label, a pair of indicator meters and one of
 * three bang animations. The layout is filtered down to the animation that matches the profile's
 * bang value. Entering the screen calls showMeter, and so does each score change, rereading the
 * score and redrawing all three. While a profile name entry is pending, input is consumed before
 * any other handling, and each update step ticks the save data.
 */
package evvadex.huntress;

import evvadex.engine.AnimatedSprite;
import evvadex.engine.ElementScreen;
import evvadex.engine.GameView;
import evvadex.engine.GlSprite;
import evvadex.engine.TextSprite;

import android.graphics.Canvas;

import org.xmlpull.v1.XmlPullParserException;

public class BigBangScreen extends ElementScreen{
	//updates the score label, the meter and the bang animation
	private void showMeter(){
		((TextSprite)getElementByName("label")).updateText(GameState.saveData.getCurrentProfile().camp_score+"");
		// Piecewise linear mapping of score to meter height, continuous at the joins: 2000 gives
		// 70, 3000 gives 105, 4500 gives 105+1500*0.04567≈173.5, 6000 gives about 242 and the
		// 15000 cap about 650.
		float meter=0;
		if(GameState.saveData.getCurrentProfile().camp_score<3000){
			meter+=GameState.saveData.getCurrentProfile().camp_score*0.035f;
		}
		if(GameState.saveData.getCurrentProfile().camp_score>=3000 && GameState.saveData.getCurrentProfile().camp_score<6000){
			meter+=105+(GameState.saveData.getCurrentProfile().camp_score-3000)*0.0456666666f;
		}
		if(GameState.saveData.getCurrentProfile().camp_score>=6000){
			meter+=242+(GameState.saveData.getCurrentProfile().camp_score-6000)*0.0453333333f;
		}
		
		((GlSprite)getElementByName("indicator1")).setBounds(0,
				getElementByName("indicator1").getHeight()-(int)meter, 
				getElementByName("indicator1").getWidth(), 
				getElementByName("indicator1").getHeight());
		
		((GlSprite)getElementByName("indicator2")).setBounds(0, 
				getElementByName("indicator2").getHeight()-(int)meter, 
				getElementByName("indicator2").getWidth(), 
				getElementByName("indicator2").getHeight());
		// Only bang values 0 to 2 restart an animation; any other value leaves all three
		// untouched.
		switch(GameState.saveData.getCurrentProfile().bang){
		case 0:
			((AnimatedSprite)getElementByName("big_bang")).restart(15, 1, 0);
			break;
		case 1:
			((AnimatedSprite)getElementByName("big_bang_extra")).restart(15, 1, 0);
			break;
		case 2:
			((AnimatedSprite)getElementByName("big_bang_super")).restart(15, 1, 0);
			break;
		}
	}
	
	@Override
	public void onDraw(Canvas g) {
		for(int i=0; i<getSortedElements().length; i++){
			sortedElements[i].render();
		}
	}

	@Override
	public void onLayoutReady() {
	}

	@Override
	public void loadLayout(String layout) throws XmlPullParserException{
		String[] load_list=null;
		// Bang values outside 0 to 2 leave load_list null, so no filtered load happens.
		switch(GameState.saveData.getCurrentProfile().bang){
		case 0:
			load_list=new String[]{"bg",
					"big_bang",
					"indicator1", "indicator2", 
					"label"};
			break;
		case 1:
			load_list=new String[]{"bg",
					"big_bang_extra",
					"indicator1", "indicator2", 
					"label"};
			break;
		case 2:
			load_list=new String[]{"bg",
					"big_bang_super",
					"indicator1", "indicator2", 
					"label"};
			break;
		}
		if(load_list!=null)loadLayoutFiltered(layout, load_list);
	}
	
	@Override
	public void onEnter(){		
		showMeter();
	}

	@Override
	public boolean onInput(GameView.InputEvent input) {
		
		if(input.type==7){
			GameState.saveData.confirmProfileName(input.code);
		}
		
		// Returning true consumes every event while a name is still pending, so tap and score-key
		// handling wait until the name is settled.
		if(GameState.saveData.isNameEntryPending())return true;
		
		if(input.type==4){
			GameState.navigator.updateBangLevel();
		}
		
		// Key code 9 raises and code 8 lowers the score by 1000, clamped to 0..15000, then the
		// meter is redrawn.
		if(input.type==2 && input.code==9){
			GameState.saveData.getCurrentProfile().camp_score+=1000;
			if(GameState.saveData.getCurrentProfile().camp_score>15000)GameState.saveData.getCurrentProfile().camp_score=15000;
			GameState.logInfo("BIGBANGVAL: "+GameState.saveData.getCurrentProfile().camp_score);
			showMeter();
		}
		if(input.type==2 && input.code==8){
			GameState.saveData.getCurrentProfile().camp_score-=1000;
			if(GameState.saveData.getCurrentProfile().camp_score<0)GameState.saveData.getCurrentProfile().camp_score=0;
			GameState.logInfo("BIGBANGVAL: "+GameState.saveData.getCurrentProfile().camp_score);
			showMeter();
		}
		return false;
	}
	
	@Override
	public void onUpdate(float seconds) {
		GameState.saveData.update();		
	}
	
}
