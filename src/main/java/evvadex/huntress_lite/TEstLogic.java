/*
 * A JUnit test that builds a GameLogic at level index 12, cross-links and fills a KrHolder, then
 * runs findReplacements followed by analyzeField. It asserts nothing, so it passes unless a call
 * throws.
 */
package evvadex.huntress_lite;

import android.util.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class TEstLogic {
	public GameLogic glogic;
	public KrHolder kh;
	
	@Before
	public void setUp() throws Exception {
		kh = new KrHolder();
		glogic = new GameLogic();
		glogic.Initialize();
		glogic.setSurvmode(false);
		glogic.setKrHolder(kh);
		glogic.setLevelIndex(12);
		kh.setGlogic(glogic);
		kh.initialFill();
	}

	@After
	public void tearDown() throws Exception {
		kh = null;
	}

	@Test
	public void testAnalyzeField() {
		glogic.findReplacements();
		glogic.analyzeField();
		Log.i("info", "analyzed");
	}

}
