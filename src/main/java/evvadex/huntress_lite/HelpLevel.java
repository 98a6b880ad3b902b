/*
 * Shows the help and story pages between levels. A page number taken from the profile level picks
 * which named elements load. setPageNo then fills the score label, title and body texts and
 * places, shows or hides that page's sprites. On message 4, handle steps from INTRO1 to INTRO2 to
 * MAIN and from BONUS4 to BONUS6, and from any other page calls Hub.Game.proceedWithHelp. The
 * rules pages start runDemo, which keeps rescheduling itself through Hub.CallManager to loop a
 * short chip-matching animation.
 */
package evvadex.huntress_lite;

import evvadex.engine.BaseGameLevel;
import evvadex.engine.GameProcessor;
import evvadex.engine.Sprite;
import evvadex.engine.SpriteAnimation;
import evvadex.engine.Text;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Page constants double as indexes into LABELS and TEXTS, so their values 0 to 15 must stay in
 * step with the order of both arrays; NONE is only a result of generatePageNo meaning no page.
 */
public class HelpLevel extends BaseGameLevel {
	public static final int NONE = -1;
	public static final int MAIN = 0;
	public static final int BONUS1 = 1;
	public static final int BONUS2 = 2;
	public static final int BONUS3 = 3;
	public static final int BONUS4 = 4;
	public static final int BONUS5 = 5;
	public static final int BONUS6 = 6;
	public static final int BONUS7 = 7;
	public static final int BONUS8 = 8;
	public static final int BONUS9 = 9;
	public static final int GAME1 = 10;
	public static final int GAME2 = 11;
	public static final int SURV_HELP1 = 12;
	public static final int SURV_MAIN = 13;
	public static final int INTRO1 = 14;
	public static final int INTRO2 = 15;

	/**
	 * Offset from a chip's position to its flame sprite; for k11 at (94, 291), fire1 goes to (70,
	 * 281).
	 */
	private static final Point FIRE_OFF = new Point(-24, -10);

	/**
	 * Title for each page, indexed by the page constants; both this array and TEXTS hold 16
	 * entries, one per constant from MAIN to INTRO2.
	 */
	private static final String[] LABELS = {
		"Main Rules",
		"Horizontal Stake",
		"Vertical Stake",
		"Holy Water",
		"Mercury",
		"Iron",
		"Magnesium",
		"Silver",
		"Silver Bullet",
		"Fireball",
		"Portal",
		"Earl's Sanctuary",
		"Survival Mode",
		"Survival Rules",
		"Foreword",
		"Foreword"
	};

	/**
	 * Body text for each page, indexed like LABELS; the embedded newlines do the line breaking, so
	 * long lines must be split by hand.
	 */
	private static final String[] TEXTS = {
		"Exchange signs with each other\n" +
		"in order to destroy a combination \n" +
		"of 3 or more signs of one kind.\n" +
		"To fight against evil you\u2019ll use \n" +
		"flasks with vampire blood. You\n" +
		"must collect all the letters before\n" +
		"the \u201cblack blood\u201d" +
		"runs out \nin order to get a table.",

		"When it is activated,\n" +
		"the whole line of signs\n" +
		"will be destroyed.\n\n" +
		"(Destroy group of 4 or more\n" +
		"signs to get a bonus)",

		"When it is activated,\n" +
		"the whole column of signs\n" +
		"will be destroyed.\n\n" +
		"(Destroy group of 4 or more\n" +
		"signs to get a bonus)",

		"Destroys cross of signs\n" +
		"around it.\n\n" +
		"(Destroy group of 4 or more\n" +
		"signs to get a bonus),",

		"If it is surrounded by 2 or\n" +
		"more signs of one kind,\n" +
		"it turns into a sign\n" +
		"of that kind.\n" +
		"After its destruction, \n" +
		"time will be increased.\n\n" +
		"(Destroy group of 4 or more\n" +
		"signs to get a bonus)",

		"Turns sign into paralyzer. When\n" +
		"it is destroyed, screen will be\n" +
		"inactive. During several seconds\n" +
		"you can freely exchange\n" +
		"signs of any kind.\n\n" +
		"(Destroy group of 4 or more\n" +
		"signs to get a bonus)",

		"Causes chain reaction:\n" +
		"when this sign is destroyed,\n" +
		"all signs of this kind will be\n" +
		"destroyed as well.\n\n" +
		"(Destroy group of 4 or more\n" +
		"signs to get a bonus)",

		"If it is activated,\n" +
		"three random bonuses appear.\n\n" +
		"(Destroy group of 4 or more\n" +
		"signs to get a bonus),",

		"Kills 8 creatures\n" +
		"on the battlefield.\n\n" +
		"(Destroy group of 4 or more\n" +
		"signs to get a bonus)",

		"Finds a letter on the\n" +
		"battlefield and kills two\n" +
		"creatures just below it.\n\n" +
		"(Destroy group of 4 or more\n" +
		"signs to get a bonus)",

		"You see a locked portal which \n" +
		"will lead you to the next county.\n" +
		"To unlock it you must light up \n" +
		"columns in the correct order, \n" +
		"wrong column turns of \n" +
		"all the rest.",

		"At last you are in the heart of\n" +
		"the Earl\u2019s sanctuary. You have\n" +
		"all the magic tables with spells.\n" +
		"Now you have to put them\n" +
		"together to seal up an infernal\n" +
		"gateway from which the Earl\n" +
		"gets his power over the dead.\n" +
		"You need only 20 of 30\n" +
		"existing spells. Drag them into\n" +
		"the magic circle - one by one.\n" +
		"Wrong table will throw away one\n" +
		"spell from the circle and you will\n" +
		"have to try again and again.\n" +
		"Don\u2019t give up, future of Five\n" +
		"Counties depends on you!",

		"Each destroyed sign increases\n" +
		"remained game time by 1/2 sec.\n" +
		"If all blood flasks are gathered,\n" +
		"time increases by 3 minutes.\n" +
		"Cross is available. Time rewards\n" +
		"decreases gradually and the game\n" +
		"becomes harder. After each\n" +
		"500 points a new bonus\n" +
		"is available. Each 300\n" +
		"points gives a new level of\n" +
		"the Pentagram (up to 3). You can\n" +
		"use the Pentagram or wait until\n" +
		"the next level.\n" +
		"Good Luck!",

		"Exchange signs with each other\n" +
		"to destroy a combination of 3\n" +
		"or more creatures of one kind.\n" +
		"To fight against evil you have\n" +
		"flasks of vampire blood. You\n" +
		"must kill creatures as quickly\n" +
		"as possible. Collect small\n" +
		"blood flasks to get more time.",

		"In the history of Five Counties \n" +
		"came the Dark times. People fled \n" +
		"from their settlements, lands\n" +
		"became infested with evil spirits\n" +
		"and immortals. Many exorcists\n" +
		"and vampire hunters vanished\n" +
		"in the struggle against the evil.\n" +
		"Dark Earl was the root\n" +
		"of the evil, lord of\n" +
		"the Central county,\n" +
		"who opened \n" +
		"internal gates \n" +
		"and became \n" +
		"the master of\n" +
		"immortals.",

		"A young devilry huntress has \n" +
		"been sent to put an end to the\n" +
		" Earl\u2019s power. An old cleric\n" +
		"revealed to her the secret about\n" +
		"the immortals: every \u201cdark nest\u201d \n" +
		"holds the magic tables with \n" +
		"spells. Once created, the Dark\n" +
		"Earl can\u2019t destroy them and \n" +
		"scatter them over the Five \n" +
		"Counties. \u201cDark nests\u201d exist only\n" +
		"due to tables. Collected  tables\n" +
		"can cut off Earl\u2019s power.\n" +
		"Armed by knowledge, devilry\n" +
		"huntress goes to the Counties\n" +
		"to clear lands with sacred fire."
	};

	/**
	 * Translucent black overlay sprite built in code rather than loaded with the other elements.
	 */
	private Sprite mBlack = null;

	/**
	 * Page currently shown; handle reads it to choose the next page.
	 */
	private int mPageNo = MAIN;

	/**
	 * Name of the mosaic element runDemo animates; setPageNo switches it between "mosaic" and
	 * "mosaic_surv" before starting the demo.
	 */
	private String mMosaicName = "mosaic";

	/**
	 * Runs once the elements are loaded: builds the overlay and tunes the text paints, which is
	 * why it may assume "help", "text0", "text1" and "label" exist.
	 */
	@Override
	public void afterContLoad() {
		// A 1x1 bitmap filled with argb(80, 0, 0, 0), which is black at alpha 80 of 255; filtering
		// and antialiasing are off so the single pixel keeps a flat colour wherever it is drawn.
		mBlack = new Sprite("black", 1, 1, Bitmap.Config.ARGB_8888);
		mBlack.getPaint().setAntiAlias(false);
		mBlack.getPaint().setDither(false);
		mBlack.getPaint().setFilterBitmap(false);
		mBlack.getBitmap().eraseColor(Color.argb(80, 0, 0, 0));
		addElement(mBlack);
		// Z order 0.1 above the "help" element; resortArray must follow so the element array is
		// re-sorted after the Z change.
		getElement("black").setZOrder(getElement("help").getZOrder() + 0.1f);
		// Pivot at the top-left corner, so the sprite's position is its corner.
		getElement("black").setPivot(0.0f, 0.0f);
		resortArray();

		// Title and body text are drawn fake-bold; the score label below gets the same smoothing
		// but no bold.
		getElement("text0").getPaint().setFakeBoldText(true);
		getElement("text0").getPaint().setSubpixelText(true);
		getElement("text0").getPaint().setAntiAlias(true);
		getElement("text0").getPaint().setDither(true);

		getElement("text1").getPaint().setFakeBoldText(true);
		getElement("text1").getPaint().setSubpixelText(true);
		getElement("text1").getPaint().setAntiAlias(true);
		getElement("text1").getPaint().setDither(true);

		getElement("label").getPaint().setSubpixelText(true);
		getElement("label").getPaint().setAntiAlias(true);
		getElement("label").getPaint().setDither(true);
	}

	@Override
	public void draw(Canvas canvas) {
		drawAll(canvas);
	}

	/**
	 * Returns true only while a dialog is active, so the message goes on to the dialog; otherwise
	 * the message is consumed here and false is returned.
	 */
	@Override
	public boolean handle(GameProcessor.ControlMessage msg) {
		boolean isPassed = false;
		// Message 7 is forwarded to processQueries before the dialog check, so it is handled even
		// while a dialog is open.
		if (7 == msg.message)
		{
			Hub.Data.processQueries(msg.val1);
		}

		if (Hub.Data.isDlgActive())
		{
			isPassed = true;
		}
		else
		{
			// a click advances to the next help page
			if (4 == msg.message)
			{
				// Page flow: INTRO1 to INTRO2 to MAIN, and BONUS4 to BONUS6; the MAIN and BONUS4
				// load lists already include the elements the next page needs.
				if (mPageNo == INTRO1)
				{
					setPageNo(INTRO2);
				}
				else
				if (mPageNo == INTRO2)
				{
					setPageNo(MAIN);
				}
				else
				if (mPageNo == BONUS4)
					setPageNo(BONUS6);
				else
				{
					//last help screen
					//launch game

					Hub.Game.proceedWithHelp();
				}
			}
		}

		return isPassed;
	}

	/**
	 * Shows the page that generatePageNo picks from the current profile level.
	 */
	private void openAfterResume() {
		setPageNo(generatePageNo());
	}

	@Override
	public void process(float timeQuant) {
		Hub.Data.processOnlineRequest();
	}

	/**
	 * Maps the profile level minus one to a page. Level 0 gives INTRO1; levels 1, 2 and 18 give
	 * BONUS4; level 4 gives GAME1 (case 3); level 41 gives GAME2. Levels not listed give NONE, for
	 * which both load methods load nothing.
	 */
	public int generatePageNo() {
		int res_no = NONE;
		switch (Hub.Data.getProfileData().level - 1)
		{
		case 3:
		case 16:
		case 24:
		case 32:
			res_no = HelpLevel.GAME1;
			break;

		case 40:
			res_no = HelpLevel.GAME2;
			break;

		case 29:
			res_no = HelpLevel.BONUS6;
			break;
		case 33:
			res_no = HelpLevel.BONUS7;
			break;

		case 25:
			res_no = HelpLevel.BONUS9;
			break;

		case 21:
			res_no = HelpLevel.BONUS5;
			break;

		case 17:
		case 0:
		case 1:
			res_no = HelpLevel.BONUS4;
			break;

		case 12:
			res_no = HelpLevel.BONUS2;
			break;

		case 7:
			res_no = HelpLevel.BONUS1;
			break;

		case 2:
			res_no = HelpLevel.BONUS8;
			break;

		case -1:
			res_no = HelpLevel.INTRO1;
			break;
		}

		return res_no;
	}

	@Override
	public void init() {
		openAfterResume();
	}

	@Override
	public void load(String file_name) throws XmlPullParserException {
		String[] arr = null;
		int pg = generatePageNo();
		switch (pg)
		{
		// "bkr_" + pg names the bonus sprite for the page, so BONUS1 loads "bkr_1".
		case BONUS1:
			arr = new String[] {
					//splashes
					"help", "help1",
					//format
					"label", "bonus_place",
					//text
					"text0", "text1",
					//bonuses
					"bkr_" + pg, "k12", "k22"};
			break;

		case BONUS2:
		case BONUS3:
		case BONUS5:
		case BONUS7:
		case BONUS9:
			arr = new String[] {
					//splashes
					"help", "help1",
					//format
					"label", "bonus_place",
					//text
					"text0", "text1",
					//bonuses
					"bkr_" + pg, "k12", "k22"};
			break;

		// BONUS4, BONUS6 and BONUS8 load all three bonus sprites, so when handle moves from BONUS4
		// to BONUS6, "bkr_6" is already there.
		case BONUS4:
		case BONUS6:
		case BONUS8:
			arr = new String[] {
					//splashes
					"help1",
					//format
					"help",
					"label", "bonus_place",
					//text
					"text0", "text1",
					//bonuses
					"bkr_4", "bkr_6", "bkr_8", "k12", "k22"};
			break;

		case GAME1:
			arr = new String[] {
					//splashes
					"help1",
					//game field
					"portal",
					//format
					"help", "label",
					//text
					"text0", "text1"
					};
			break;

		case GAME2:
			arr = new String[] {
					//splashes
					"help1",
					//game field
					"magic_circle",
					//format
					"help", "label",
					//text
					"text0", "text1"
					};
			break;

		// The rules, survival and intro pages share one list, which covers the chips, mosaics and
		// flames the MAIN demo uses after INTRO2.
		case MAIN:
		case SURV_HELP1:
		case SURV_MAIN:
		case INTRO1:
		case INTRO2:
			arr = new String[] {
			//dark_tower
			"dark_tower",
			//splashes
			"help1", "flag",
			//format
			"help", "label",
			//text
			"text0", "text1",
			//chips
			"k11", "k12", "k13", "k21", "k22", "k23",
			//mosaic
			"mosaic", "mosaic_surv",
			//flame
			"fire1", "fire2", "fire3", "fire4", "fire5", "fire6"
			};
			break;
		}

		if (null != arr)
			load(file_name, arr);
	}

	/**
	 * Same selection as load(String), but keyed on an explicit page number instead of the profile
	 * level.
	 */
	public void load(String file_name, int page_no) throws XmlPullParserException {
		String[] arr = null;

		switch (page_no)
		{
		case BONUS1:
			arr = new String[] {
					//splashes
					"help1",
					//format
					"help",
					"label", "bonus_place",
					//text
					"text0", "text1",
					//bonuses
					"bkr_" + page_no, "k12", "k22"};
			break;

		case BONUS2:
		case BONUS3:
		case BONUS5:
		case BONUS7:
		case BONUS9:
			arr = new String[] {
					//splashes
					"help1",
					//format
					"help",
					"label", "bonus_place",
					//text
					"text0", "text1",
					//bonuses
					"bkr_" + page_no, "k12", "k22"};
			break;

		case BONUS4:
		case BONUS6:
		case BONUS8:
			// Here only the page's own sprite is named, so BONUS8 loads "bkr_8" alone.
			arr = new String[] {
					//splashes
					"help1",
					//format
					"help",
					"label", "bonus_place",
					//text
					"text0", "text1",
					//bonuses
					"bkr_" + page_no, "k12", "k22"};
			break;

		case GAME1:
			arr = new String[] {
					//splashes
					"help1",
					//game field
					"portal",
					//format
					"help", "label",
					//text
					"text0", "text1"
					};
			break;

		case GAME2:
			arr = new String[] {
					//splashes
					"help1",
					//game field
					"magic_circle",
					//format
					"help", "label",
					//text
					"text0", "text1"
					};
			break;

		case MAIN:
		case SURV_HELP1:
		case SURV_MAIN:
		case INTRO1:
		case INTRO2:
			arr = new String[] {
			//dark_tower
			"dark_tower",
			//splashes
			"help1", "flag",
			//format
			"help", "label",
			//text
			"text0", "text1",
			//chips
			"k11", "k12", "k13", "k21", "k22", "k23",
			//mosaic
			"mosaic", "mosaic_surv",
			//flame
			"fire1", "fire2", "fire3", "fire4", "fire5", "fire6"
			};
			break;
		}

		if (null != arr)
			load(file_name, arr);
	}

	/**
	 * Precondition: page must be 0 to 15, because it indexes LABELS and TEXTS. The score label and
	 * both texts are refreshed, then each case sets alignment, visibility and positions for its
	 * page. text1 is first placed at y 386, and each case then gives it a target position with a
	 * time argument of tm or tm * 2.
	 */
	public void setPageNo(int page) {
		// Returns before anything changes, mPageNo included, until the level content is loaded,
		// because every line below looks up loaded elements.
		if (!isContLoaded()) return;
		mPageNo = page;
		float tm = 1.0f;
		// In game mode 1 the label shows the local score of the "cardinal" level; in any other
		// mode it shows the profile's camp_score.
		if (Hub.Data.getMainData().gameMode == 1)
			((Text)getElement("label")).setText(((CardinalGame)Hub.Levels.get("cardinal")).getLocalScore() + "");
		else
			((Text)getElement("label")).setText(Hub.Data.getProfileData().camp_score + "");
		((Text)getElement("text0")).setText(LABELS[page]);
		((Text)getElement("text1")).setText(TEXTS[page]);
		getElement("text1").setPos(160.0f, 386.0f);

		switch (page) {
		case MAIN:
		case SURV_MAIN:
			{
			getElement("text1").getPaint().setTextAlign(Paint.Align.CENTER);
			getElement("flag").setVisible(true);
			getElement("dark_tower").setVisible(false);
			int i, j;
			// Both loops reach the same elements: flames fire1 to fire6 and chips k11 to k13 and
			// k21 to k23.
			for (i = 1; i < 7; i++) getElement("fire" + i).setVisible(true);
			for (i = 1; i < 3; i++)
				for (j = 1; j < 4; j++)
					getElement("k" + i + j).setVisible(true);
			// Only SURV_MAIN uses "mosaic_surv"; mMosaicName records the choice so runDemo moves
			// the right element.
			if (SURV_MAIN != page)
			{
				mMosaicName = "mosaic";
				getElement("mosaic").setVisible(true);
				getElement("mosaic_surv").setVisible(false);
			}
			else
			{
				getElement("mosaic").setVisible(false);
				getElement("mosaic_surv").setVisible(true);
				mMosaicName = "mosaic_surv";

			}
			getElement("flag").setScale(2.0f, 2.0f);
			getElement("flag").setColor(0.15f, 1.0f, 1.0f, 1.0f);
			getElement("text1").setPos(160.0f, 98.0f, tm);
			getElement("k11").setPos(94.0f, 291.0f);
			getElement("k12").setPos(138.0f, 335.0f);
			getElement("k13").setPos(182.0f, 291.0f);
			getElement("k21").setPos(94.0f, 335.0f);
			getElement("k22").setPos(138.0f, 291.0f);
			getElement("k23").setPos(182.0f, 335.0f);
			// The mosaic sits at (138, 245), just above the chip rows at y 291 and 335.
			getElement(mMosaicName).setPos(138.0f, 245.0f);
			// Each flame follows its chip by FIRE_OFF; these positions are set again on every call
			// because runDemo shows the flames later without placing them.
			getElement("fire1").setPos(getElement("k11").getX() + FIRE_OFF.x, getElement("k11").getY() + FIRE_OFF.y);
			getElement("fire2").setPos(getElement("k12").getX() + FIRE_OFF.x, getElement("k12").getY() + FIRE_OFF.y);
			getElement("fire3").setPos(getElement("k13").getX() + FIRE_OFF.x, getElement("k13").getY() + FIRE_OFF.y);
			getElement("fire4").setPos(getElement("k21").getX() + FIRE_OFF.x, getElement("k21").getY() + FIRE_OFF.y);
			getElement("fire5").setPos(getElement("k22").getX() + FIRE_OFF.x, getElement("k22").getY() + FIRE_OFF.y);
			getElement("fire6").setPos(getElement("k23").getX() + FIRE_OFF.x, getElement("k23").getY() + FIRE_OFF.y);
			// Starts the looping demo; it assumes the chips, flames and the mosaic named by
			// mMosaicName are loaded, which the MAIN load list ensures.
			runDemo();
			break;
			}

		case INTRO1:
			{
			getElement("text1").getPaint().setTextAlign(Paint.Align.LEFT);
			getElement("dark_tower").setColor(0.7f, 1.0f, 1.0f, 1.0f);
			// The left-aligned intro text starts at x 45 instead of the centre, x 160, used by the
			// other pages.
			getElement("text1").setPos(45.0f, 386.0f);
			getElement("text1").setPos(45.0f, 98.0f, tm * 2);
			getElement("dark_tower").setVisible(true);
			getElement("flag").setVisible(false);
			int i, j;
			// The intro pages hide every demo element that MAIN may have shown, because they share
			// one loaded element set.
			for (i = 1; i < 7; i++) getElement("fire" + i).setVisible(false);
			for (i = 1; i < 3; i++)
				for (j = 1; j < 4; j++)
					getElement("k" + i + j).setVisible(false);
			getElement("mosaic").setVisible(false);
			getElement("mosaic_surv").setVisible(false);
			break;
			}

		case INTRO2:
			{
			getElement("text1").getPaint().setTextAlign(Paint.Align.CENTER);
			getElement("flag").setScale(2.0f, 2.0f);
			getElement("flag").setColor(0.15f, 1.0f, 1.0f, 1.0f);
			getElement("text1").setPos(160.0f, 98.0f, tm * 2);
			getElement("flag").setVisible(true);
			getElement("dark_tower").setVisible(false);
			int i, j;
			for (i = 1; i < 7; i++) getElement("fire" + i).setVisible(false);
			for (i = 1; i < 3; i++)
				for (j = 1; j < 4; j++)
					getElement("k" + i + j).setVisible(false);
			getElement("mosaic").setVisible(false);
			getElement("mosaic_surv").setVisible(false);
			break;
			}

		case BONUS1:
		case BONUS2:
		case BONUS3:
		case BONUS4:
		case BONUS5:
		case BONUS6:
		case BONUS7:
		case BONUS8:
		case BONUS9:
			{
			getElement("text1").getPaint().setTextAlign(Paint.Align.CENTER);
			// Both chips are hidden first, so at most one of them is shown, and only on BONUS6 or
			// BONUS5.
			getElement("k12").setVisible(false);
			getElement("k22").setVisible(false);
			// The chip of BONUS6 or BONUS5 is shown above the text at (140, 117).
			if (BONUS6 == page)
			{
				getElement("k12").setVisible(true);
				getElement("k12").setPos(140.0f, 117.0f);
			}
			if (BONUS5 == page)
			{
				getElement("k22").setVisible(true);
				getElement("k22").setPos(140.0f, 117.0f);
			}
			getElement("text1").setPos(160.0f, 219.0f, tm);
			// Null checks let these lines run on pages whose load list lacks some of bkr_4, bkr_6
			// and bkr_8.
			if (BONUS4 == page)
			{
				if (null != getElement("bkr_6")) getElement("bkr_6").setVisible(false);
				if (null != getElement("bkr_4")) getElement("bkr_4").setVisible(true);
				if (null != getElement("bkr_8")) getElement("bkr_8").setVisible(false);
				((SpriteAnimation)getElement("bkr_" + page)).play(20.0f, 1, 0);
			}
			else
			if (BONUS6 == page)
			{
				if (null != getElement("bkr_4")) getElement("bkr_4").setVisible(false);
				if (null != getElement("bkr_6")) getElement("bkr_6").setVisible(true);
				if (null != getElement("bkr_8")) getElement("bkr_8").setVisible(false);
			}
			else
			{
				if (null != getElement("bkr_4")) getElement("bkr_4").setVisible(false);
				if (null != getElement("bkr_6")) getElement("bkr_6").setVisible(false);
				if (null != getElement("bkr_8")) getElement("bkr_8").setVisible(true);
				((SpriteAnimation)getElement("bkr_" + page)).play(20.0f, 3, 0);
			}
			break;
			}

		case GAME1:
			getElement("text1").getPaint().setTextAlign(Paint.Align.CENTER);
			getElement("text1").setPos(160.0f, 114.0f, tm);
			break;

		case GAME2:
			getElement("text1").getPaint().setTextAlign(Paint.Align.CENTER);
			getElement("text1").setPos(160.0f, 98.0f, tm * 2);
			break;

		case SURV_HELP1:
			{
			// killAll runs on the same CallManager that runDemo schedules into, before this page
			// hides the demo elements.
			Hub.CallManager.killAll();
			getElement("flag").setVisible(true);
			getElement("dark_tower").setVisible(false);
			int i, j;
			for (i = 1; i < 7; i++) getElement("fire" + i).setVisible(false);
			for (i = 1; i < 3; i++)
				for (j = 1; j < 4; j++)
					getElement("k" + i + j).setVisible(false);
			getElement("mosaic").setVisible(false);
			getElement("mosaic_surv").setVisible(false);
			getElement("text1").getPaint().setTextAlign(Paint.Align.CENTER);
			getElement("flag").setScale(2.0f, 2.0f);
			getElement("flag").setColor(0.15f, 1.0f, 1.0f, 1.0f);
			getElement("text1").setPos(160.0f, 98.0f, tm * 2);
			break;
			}
		}
	}

	/**
	 * One cycle of the rules demo. Chips k12 and k22 start with swapped spots, and all chips and
	 * the mosaic are set to all-zero colour and then to (1, 0, 0, 0) with time 0.2. At 1.7 s the
	 * two chips swap back, moving over 0.5. At 2.2 s the flames play, the chips return to all-zero
	 * colour and the mosaic drops to y 369 over 1.5. The flames hide at 2.52 s, the mosaic colour
	 * returns to zero over 0.3 at 3.6 s, and at 6.7 s the cycle schedules itself again.
	 */
	public void runDemo() {
		int i;
		for (i = 1; i <= 6; i++) getElement("fire" + i).setVisible(false);
		// k12 starts at y 335 and k22 at y 291, the reverse of where the first task moves them.
		getElement("k12").setPos(138.0f, 335.0f);
		getElement("k22").setPos(138.0f, 291.0f);
		for (i = 1; i <= 3; i++)
		{
			getElement("k1" + i).setColor(0.0f, 0.0f, 0.0f, 0.0f);
			getElement("k2" + i).setColor(0.0f, 0.0f, 0.0f, 0.0f);
			getElement("k1" + i).setColor(1.0f, 0.0f, 0.0f, 0.0f, 0.2f);
			getElement("k2" + i).setColor(1.0f, 0.0f, 0.0f, 0.0f, 0.2f);
		}
		getElement(mMosaicName).setPos(138.0f, 245.0f);
		getElement(mMosaicName).setColor(0.0f, 0.0f, 0.0f, 0.0f);
		getElement(mMosaicName).setColor(1.0f, 0.0f, 0.0f, 0.0f, 0.2f);
		Hub.CallManager.addInlineTask(this, new Runnable(){
				@Override
				public void run() {
					getElement("k12").setPos(138.0f, 291.0f, 0.5f);
					getElement("k22").setPos(138.0f, 335.0f, 0.5f);
				}
			}, 1.7f);
		Hub.CallManager.addInlineTask(this, new Runnable(){
				@Override
				public void run() {
					int i;
					for (i = 1; i <= 6; i++) {
						getElement("fire" + i).setVisible(true);
						((SpriteAnimation)getElement("fire" + i)).play(25.0f, 1, 1);
					}
					for (i = 1; i <= 3; i++)
					{
						getElement("k1" + i).setColor(0.0f, 0.0f, 0.0f, 0.0f);
						getElement("k2" + i).setColor(0.0f, 0.0f, 0.0f, 0.0f);
					}
					// The mosaic drop uses mMosaicName as read when this task runs, so the rules
					// and survival pages each move their own mosaic.
					getElement(mMosaicName).setPos(138.0f, 369.0f, 1.5f);
				}
			}, 2.2f);
		Hub.CallManager.addInlineTask(this, new Runnable(){
				@Override
				public void run() {
					for (int i = 1; i <= 6; i++) {
						getElement("fire" + i).setVisible(false);
					}
				}
			}, 2.52f);
		Hub.CallManager.addInlineTask(this, new Runnable(){
				@Override
				public void run() {
					getElement(mMosaicName).setColor(0.0f, 0.0f, 0.0f, 0.0f, 0.3f);
				}
			}, 3.6f);
		Hub.CallManager.addInlineTask(this, new Runnable(){
				@Override
				public void run() {
					// Rescheduling from the last task makes the demo repeat every 6.7 s for as
					// long as the scheduled tasks keep running.
					runDemo();
				}
			}, 6.7f);
	}
}
