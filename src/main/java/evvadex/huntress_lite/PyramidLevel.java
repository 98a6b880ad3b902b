/*
 * Draws a scrolling map screen and animates progress along its route. It shows two background
 * halves, four buildings, flags for reached nests and a chevron-dashed route line.
 * openAfterResume, run from init, places buildings from COORDS, computes mCenters, sets mNest and
 * mCounty, and queues timed tasks. Those tasks scroll the view, extend the route to the next
 * building, play a sound and call proceedWithPyramid. process advances mScroll and mLineEnd each
 * frame, and draw reads them together with the state openAfterResume filled in.
 */
package evvadex.huntress_lite;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.DynValue;
import evvadex.engine.GameProcessor;
import evvadex.engine.GraphicElement;
import evvadex.engine.Sprite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ComposePathEffect;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.PathEffect;
import android.graphics.Point;

public class PyramidLevel extends BaseGameLevel {

	
	static final int IND_BG1 = 0;
	static final int IND_BG2 = 1;
	static final int IND_BUILDING1 = 2;
	static final int IND_BUILDING2 = 3;
	static final int IND_BUILDING3 = 4;
	static final int IND_BUILDING4 = 5;
	static final int IND_FLAG1 = 6;
	static final int IND_FLAG2 = 7;
	static final int IND_FLAG3 = 8;
	static final int IND_FRAME1 = 9;
	
	/**
	 * One row per county holding the top-left positions of the four buildings; getCountyNum always
	 * returns 1, so only row 0 is read.
	 */
	static final Point[][] COORDS = new Point [][] {
		new Point [] { new Point(18,373), new Point(249,303), new Point(76,78), new Point(326,30) }
		};
	
	static final int[][] XSCALE = new int [][] {
		new int[] { 1,1,1,1 }
		};
	
	/**
	 * Shared static buffer that each generate call overwrites and returns, so callers must not
	 * keep the array between calls.
	 */
	private static float[] pulseColor = new float[]{0,0,0,0};
	private static float pulseTime = 0;
	
	/**
	 * The incoming alpha is stored and then replaced, while r, g and b pass through unchanged.
	 */
	public static GraphicElement.CallBack4Param colorGen = new GraphicElement.CallBack4Param() {
		
		@Override
		public float[] generate(float quant, float a, float r, float g, float b) {
			pulseColor[0] = a;
			pulseColor[1] = r;
			pulseColor[2] = g;
			pulseColor[3] = b;
			pulseTime+=quant;
			// Alpha equals 0.1 + 0.9·|sin(8t)|, so it stays between 0.1 and 1 and repeats every
			// π/8 (about 0.39) time units of accumulated quant.
			pulseColor[0] = (float) (0.1 + 0.9*Math.abs(Math.sin(8*pulseTime)));
			return pulseColor;
		}
	};
	
	
	/**
	 * V[0] and V[1] hold the animated end point of the last route segment, and mScroll.V[0] holds
	 * the horizontal scroll offset.
	 */
	private DynValue mLineEnd = new DynValue();
	private DynValue mScroll = new DynValue();
    /**
     * Hidden 1x1 sprites used only to carry the Paint objects for the route strokes.
     */
    private Sprite stable_color=new Sprite("aux1",1,1,Bitmap.Config.RGB_565);
    private Sprite dyn_color=new Sprite("aux2",1,1,Bitmap.Config.RGB_565);
	
    private int x_offset=0;
    
	@Override
	public void afterContLoad() {
		this.addElement(stable_color);
		this.addElement(dyn_color);
	}

	public PyramidLevel(){
		super();
		PathEffect corners = new CornerPathEffect(10);
		
	    final float phase = 0;
	    Path chevron = new Path();
	    chevron.moveTo(0,0);
	    chevron.lineTo(6,0);
	    chevron.lineTo(9,3);
	    chevron.lineTo(6,6);
	    chevron.lineTo(0,6);
	    chevron.lineTo(3,3);
	    chevron.lineTo(0,0);
	    
	    // Stamps the chevron every 12 px, rotated to follow the line; inside the composition
	    // below, the corner rounding is applied first.
	    PathEffect chevrons=new PathDashPathEffect(chevron, 12, phase,PathDashPathEffect.Style.ROTATE);
	    
        stable_color.setVisible(false);
        stable_color.getPaint().setStyle(Paint.Style.STROKE);
        stable_color.getPaint().setStrokeWidth(5);
        stable_color.getPaint().setPathEffect(new ComposePathEffect(chevrons, corners));
        stable_color.getPaint().setAntiAlias(true);
        stable_color.getPaint().setDither(true);
        
        dyn_color.setVisible(false);
        dyn_color.getPaint().setStyle(Paint.Style.STROKE);
        dyn_color.getPaint().setStrokeWidth(5);
        dyn_color.getPaint().setPathEffect(new ComposePathEffect(chevrons, corners));
        dyn_color.getPaint().setAntiAlias(true);
        dyn_color.getPaint().setDither(true);
        
        dyn_color.setColor(1, 1, 0, 0);
        stable_color.setColor(1, 1, 0, 0);
	}
	
	
	@Override
	public void draw(Canvas canvas) {
		getElement(IND_BG1).setPos(mScroll.V[0],0);
		getElement(IND_BG1).draw(canvas);
		// The second background sits 320 px to the right of the first, and both move with the
		// scroll.
		getElement(IND_BG2).setPos((mScroll.V[0]+320),0);
		getElement(IND_BG2).draw(canvas);
		
		// Draws fixed segments between consecutive centers of the buildings already reached.
		for(int i=0;i<mNest-1;i++){
			canvas.drawLine(mCenters[i].x+mScroll.V[0], mCenters[i].y, mCenters[i+1].x+mScroll.V[0], mCenters[i+1].y, stable_color.getPaint());
		}
		// The last segment runs to the animated point in mLineEnd, not to a fixed center.
		canvas.drawLine(mCenters[mNest-1].x+mScroll.V[0], mCenters[mNest-1].y, mLineEnd.V[0]+mScroll.V[0], mLineEnd.V[1], dyn_color.getPaint());			
		for(int i=0;i<4;i++){
			getElement(IND_BUILDING1+i).setPos(COORDS[mCounty-1][i].x+mScroll.V[0], COORDS[mCounty-1][i].y);
			getElement(IND_BUILDING1+i).draw(canvas);
		}
		for(int i=0;i<3;i++){
			// Centers a flag over its building using the f1 flag width and sets its top 75 px
			// above the building's bottom edge.
			getElement(IND_FLAG1+i).setPos(COORDS[mCounty-1][i].x+(getElement(IND_BUILDING1+i).getWidth()-getElement(IND_FLAG1).getWidth())/2+mScroll.V[0],COORDS[mCounty-1][i].y+getElement(IND_BUILDING1+i).getHeight()-75);
			getElement(IND_FLAG1+i).draw(canvas);
		}
		for(int i=0;i<4;i++){
			getElement(IND_FRAME1+i).draw(canvas);
		}
	}

	@Override
	public boolean handle(GameProcessor.ControlMessage msg) {
		// Message 7 forwards val1 to the query handler; the return value reports whether a dialog
		// is active.
		if (msg.message==7){
			Hub.Data.processQueries(msg.val1);
		}
		return Hub.Data.isDlgActive();
	}

	
	private int getCountyNum(){
		return 1;
	}
	
	private int getNestNum(){
		return Hub.Data.getProfileData().level-1;
	}

	private Point[] mCenters=new Point[]{
			new Point(0,0),
			new Point(0,0),
			new Point(0,0),
			new Point(0,0)
	};
	
	private int mNest=0;
	private int mCounty=0;
	
	
	private void openAfterResume() {
		int county=getCountyNum();
		int nest=getNestNum();
		mNest=nest;
		mCounty=county;
		int min_val=0;
		try{
			// Right edge of the current or next building, whichever is farther, minus the 320 px
			// width. For example, 249 + 100 − 320 = 29 px of scroll. A nest outside 1..3 indexes
			// out of range and leaves 0.
			min_val=Math.max(COORDS[county-1][nest-1].x+getElement(IND_BUILDING1+nest-1).getWidth(),COORDS[county-1][nest].x+getElement(IND_BUILDING1+nest).getWidth())-320;
		}catch(Exception ex){
			// out-of-range nest: keep no scroll offset
		}
		
		x_offset=min_val;
		
		if (x_offset<0)x_offset=0;
		if (x_offset>320)x_offset=320;
		// After clamping to 0..320 the value is negated, so the scene moves left.
		x_offset=-x_offset;
		// Offset/100, so 29 px gives 0.29. It is passed to mScroll.set and also delays the later
		// tasks.
		final float tm_scroll= -(float)x_offset/100;
		mScroll.set(0, 0);
		Hub.CallManager.addInlineTask(this, new Runnable() {

			@Override
			public void run() {
				mScroll.set(tm_scroll, x_offset);
			}
		}, 1f);
		
		for(int i=0;i<4;i++){
			// Element names are the county digit followed by the building index, for example "11"
			// to "14".
			getElement(""+county+(i+1)).setPos(COORDS[county-1][i].x, COORDS[county-1][i].y);
			getElement(""+county+(i+1)).setScale(XSCALE[county-1][i], 1);
			mCenters[i].x=COORDS[county-1][i].x+getElement(""+county+(i+1)).getWidth()/2;
			mCenters[i].y=COORDS[county-1][i].y+getElement(""+county+(i+1)).getHeight()/2;
		}
		// Hides all three flags, then shows only the first nest of them.
		for(int i=0;i<3;i++){
			getElement("f"+(i+1)).setVisible(false);
		}
		
		for(int i=0;i<nest;i++){
			getElement("f"+(i+1)).setVisible(true);
			getElement("f"+(i+1)).setPos(COORDS[county-1][i].x+(getElement(""+county+(i+1)).getWidth()-getElement("f1").getWidth())/2,COORDS[county-1][i].y+getElement(""+county+(i+1)).getHeight()-75);
		}
		
		getElement("f"+nest).setColor(0,0,0,0);
		// The last segment starts with zero length at the current center; the task at 1+tm_scroll
		// moves it toward mCenters[mNest].
		mLineEnd.set(0, mCenters[mNest-1].x, mCenters[mNest-1].y);
		
		
		Hub.CallManager.addInlineTask(this, new Runnable() {

			@Override
			public void run() {
				getElement("f"+nest).setColor(1,0,0,0,0.7f);
				mLineEnd.set(4.2f, mCenters[mNest].x, mCenters[mNest].y);
			}
		}, 1+tm_scroll);
		
		Hub.CallManager.addInlineTask(this, new Runnable() {

			@Override
			public void run() {
				Hub.Sound.playSound(R.raw.otb_pyr);
			}
		}, 1.5f+tm_scroll);

		
		Hub.CallManager.addInlineTask(this, new Runnable() {

			@Override
			public void run() {
				// Hands control back to the game after the animation and sound, at 5.2+tm_scroll.
				Hub.Game.proceedWithPyramid();
			}
		}, 5.2f+tm_scroll);
		
	}
	
	@Override
	public void process(float timeQuant) {
		mLineEnd.update(timeQuant);
		mScroll.update(timeQuant);
		Hub.Data.processOnlineRequest();
	}
	
	@Override
	public void init() {
		openAfterResume();		
	}
	
}
