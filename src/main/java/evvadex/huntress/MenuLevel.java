/*
 * Runs a game menu screen whose current page is kept in a local page field: 0 is the entry state,
 * 1 is the main menu, 2 is the seven-slot profile list and 4 is credits. onEnter and refreshPage
 * pick the page's layout and animations. Those animations are timed callbacks on
 * GameState.timerService, and touch is switched off while they run. Button taps (event type 8) act
 * directly or open a ByteUtil dialog, passing the answer codes. The chosen answer comes back
 * through onInput as event type 7 with one of those codes, which is handled lower in the same
 * method. Slot rows are named with a suffix 1 to 7 that maps to save slot suffix minus one, and
 * onUpdate drives a hold-to-restore timer on the profile page.
 */
package evvadex.huntress;

import evvadex.engine.Button;
import evvadex.engine.ByteUtil;
import evvadex.engine.ElementScreen;
import evvadex.engine.GameView.InputEvent;
import evvadex.engine.Sprite;
import evvadex.engine.VideoAdManager;
import evvadex.huntress_lite.R;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import java.io.Serializable;

public class MenuLevel extends ElementScreen
{
	/**
	 * Menu-local state that holds only the current page number; it is separate from the game-wide
	 * GameState.saveData used for profiles and settings.
	 */
	private SaveData saveData = new SaveData();
	public MenuLevel()
	{
		new Canvas();
	}
    /**
     * Serializable holder for the menu page; every page decision in this class reads or writes its
     * single field.
     */
    private static class SaveData implements Serializable
    {
        private static final long serialVersionUID = 1L;
        /**
         * Pages used by the code are 0, 1, 2 and 4; applyPageButtons has no case for 0, so only
         * the shared "main" and "free" elements are shown for it.
         */
        public int page = 0;
    }
    //-----------------------------------
    
	@Override
	public void onEnter()
	{
        // Entering the menu clears any ad selection, then after one second either reconnects, when
        // offline with pending actions, or pauses the ad providers otherwise. The else belongs to
        // the if because each branch is a single schedule call.
        VideoAdManager.getInstance().resetSelection();
        if (GameState.gameActivity.isConnected() == false && GameState.gameActivity.hasPendingActions())
            GameState.timerService.schedule(this, new Runnable()
            {
                public void run()
                {
        				GameState.gameActivity.connect();
                }
            }, 1.0f);
         else
        	GameState.timerService.schedule(this, new Runnable()
            {
                public void run()
                {
                    VideoAdManager.getInstance().pauseProviders();
                }
            }, 1.0f);
        // The page layout and its animations are started before input is unlocked and before the
        // profile is committed.
        refreshPage();
        GameState.saveData.setInputLocked(false);

        GameState.saveData.commitProfile();
        // Resets the game mode to 0 each time the menu is entered, after the current profile has
        // been committed.
        GameState.saveData.getSaveData().gameMode = 0;

	}
	//-----------------------------------
    private void refreshProfileSlots()
    {
    	// For each of the 7 rows, first hides all three row elements, then shows either the name
    	// field with its delete button or the empty field. Which one depends on whether the
    	// zero-based slot i - 1 exists and its profile loads.
    	for (int i = 1; i <= 7; i++)
        {
            getElementByName("text_field"+i).setVisible(false);
            getElementByName("but_del"+i).setVisible(false);
            getElementByName("empty_field"+i).setVisible(false);

            DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
            // The && short-circuits, so the profile is only loaded when hasSaveSlot reports the
            // slot exists; a failed load also shows the row as empty.
            if (GameState.saveData.hasSaveSlot(i - 1) && GameState.saveData.loadSlotProfile(i - 1, profile))
            {
                    getElementByName("text_field"+i).setVisible(true);
                    String profile_str = profile.name;
                    // The label is the name plus a suffix: "/-" at level 0, the localized
                    // "complete" text when level is over 40 and portals_passed over 4, else "/"
                    // and the level. For example, name Ann at level 12 gives "Ann/12".
                    if (profile.level == 0) profile_str += "/-"; else 
                       if (profile.level > 40 && profile.portals_passed>4)
                       profile_str += LocaleStrings.getString("complete");  else        	
                        profile_str += "/"+profile.level;                 
                    ((Button)getElementByName("text_field"+i)).setText(profile_str);
                // The current slot's name is drawn red and the others black; this replaces the
                // near-black label color set in onLayoutReady.
                if ((i - 1) == GameState.saveData.getSaveData().currentSlot)
                    ((Button)getElementByName("text_field"+i)).setLabelColor(Color.rgb(255, 32, 32));
                 else
                    ((Button)getElementByName("text_field"+i)).setLabelColor(Color.rgb(0, 0, 0));
                getElementByName("but_del"+i).setVisible(true);
            }
             else
            {
                 getElementByName("empty_field"+i).setVisible(true);
                ((Button)getElementByName("empty_field"+i)).setText("empty");
            }
        }
    }

    /**
     * Resets every row off screen at x -320 (delete button at -345, 5 lower) with row y =
     * (i-1)*41+79. For example, row 3 sits at y 161. It then refreshes visibility and flies each
     * visible row in with an overshoot-then-settle pair of moves.
     */
    private void arrangeProfileSlots()
    {
        for (int i = 1; i <= 7; i++)
        {
            getElementByName("text_field"+i).setPosition(-320, (i-1)*41+79);
            getElementByName("but_del"+i).setPosition(-345, (i-1)*41+79+5);
            getElementByName("empty_field"+i).setPosition(-320, (i-1)*41+79);
        }

        // Must run before the loop below, which chooses the empty or filled animation from the
        // visibility set here.
        refreshProfileSlots();

        // The back button starts tinted with red at 0 and fades to full white over one second.
        getElementByName("but_main_menu").setColor(0.0f, 1.0f, 1.0f, 1.0f);
        getElementByName("but_main_menu").colorTo(1.0f, 1.0f, 1.0f, 1.0f, 1.0f, 2);
        for (int i = 1; i <= 7; i++)
            if ((getElementByName("empty_field"+i).isVisible()))
            {
                // Copies the loop index into a final local so the delayed Runnable can use it.
                final int idx = i;
                // Empty fields fly past their resting x to 176 and then settle at -320+396 = 76,
                // which is the x set in onLayoutReady. Row i starts at 0.1*i+0.3 s, so row 7
                // starts at 1.0 s and settles from 1.3 s.
                GameState.timerService.schedule(this, new Runnable()
                {
                    public void run()
                    {
                    	GameState.uiScreen.play(R.raw.menu_short_fly);
                        getElementByName("empty_field"+idx).moveTo(176, (idx-1)*41+79, 0.3f, 2);
                    }
                }, i * 0.1f + 0.3f);
                GameState.timerService.schedule(this, new Runnable()
                {
                    public void run()
                    {
                        getElementByName("empty_field"+idx).moveTo(-320+396, (idx-1)*41+79, 0.3f, 3);
                    }
                }, i * 0.1f + 0.3f + 0.3f);
            }
             else
            {
                final int idx = i;
            	// Filled rows overshoot to 132 (delete button 107) and settle at 32 (delete button
            	// 7), with the same per-row timing as empty fields.
            	GameState.timerService.schedule(this, new Runnable()
                {
                    public void run()
                    {
                    	GameState.uiScreen.play(R.raw.menu_short_fly);
                    	getElementByName("text_field"+idx).moveTo(-320+452, (idx-1)*41+79, 0.3f, 2);
                    	getElementByName("but_del"+idx).moveTo(-320+427, (idx-1)*41+79+5, 0.3f, 2);
                    }
                }, i * 0.1f + 0.3f);
            	GameState.timerService.schedule(this, new Runnable()
                {
                    public void run()
                    {
                    	getElementByName("text_field"+idx).moveTo(-320+352, (idx-1)*41+79, 0.3f, 3);
                    	getElementByName("but_del"+idx).moveTo(-320+327, (idx-1)*41+79+5, 0.3f, 3);
                    }
                }, i * 0.1f + 0.3f + 0.3f);
            }
		// Touch comes back at 1.3 s, the moment the last row (row 7) begins its settling move.
		GameState.timerService.schedule(this, new Runnable()
        {
            public void run()
            {
            	setTouchable(true);
            }
        }, 1.3f);

    }
    /**
     * Works only on page 1 and relies on showMainMenu having filled mainButtonIds. The sound, HD
     * and language toggles are hidden at once. The menu buttons then leave in reverse order: the
     * last id goes at 0 s and the first at (6-0-1)*0.1 = 0.5 s.
     */
    public void flyOutMainButtons()
    {
    	if (saveData.page != 1) return;
    	
    	 getElementByName("snd_button_on").setVisible(false);
         getElementByName("snd_button_off").setVisible(false);
         getElementByName("btn_hd_on").setVisible(false);
         getElementByName("btn_hd_off").setVisible(false);
         getElementByName("but_en").setVisible(false);
         getElementByName("but_ru").setVisible(false);
         
    	for (int i = mainButtonIds.length-1; i >= 0; i--) {
            	
                final int idx = i;
                
                GameState.timerService.schedule(this,new Runnable()
                {
                    public void run()
                    {
    					GameState.uiScreen.play(R.raw.menu_fly);                    	
                        // Each button moves to y 525 over half a second and, 0.3 s after it
                        // starts, fades to fully transparent over 0.2 s.
                        getElementByName(mainButtonIds[idx]).moveTo(67, 300+225, 0.5f, 3); 
                    }
                }, (mainButtonIds.length-i-1)*0.1f);
                GameState.timerService.schedule(this,new Runnable()
                {
                    public void run()
                    {
                        getElementByName(mainButtonIds[idx]).colorTo(0, 0, 0, 0, 0.2f, 2);  
                    }
                }, (mainButtonIds.length-i-1)*0.1f+0.3f);
                
            }
    }
    //-----------------------------------
    private int selectedSlot = 0;

    /**
     * Takes a zero-based slot index and hands it to the navigator to load and play.
     */
    private void playProfile(int profile)
    {
       GameState.logInfo(LocaleStrings.getString("profile")+profile+LocaleStrings.getString("about.to.be.played"));

       GameState.navigator.loadSlot(profile);

    }
    //-----------------------------------
    
    private boolean createProfile(int profile, String name)
    {
        GameState.logInfo(LocaleStrings.getString("profile")+profile+LocaleStrings.getString("about.to.be.created"));
        if (GameState.saveData.createUniqueProfile(profile, name))
            return true;
         else
        {
     		setTouchable(false);
            ByteUtil.showMessage(LocaleStrings.getString("profile.with.this.name.already.exists"), 9);
            return false;
        }
    }
    //-----------------------------------

    private void deleteProfile(int profile)
    {
        GameState.logInfo(LocaleStrings.getString("profile")+profile+LocaleStrings.getString("about.to.be.deleted"));
        GameState.saveData.deleteSlot(profile);
        arrangeProfileSlots();
    }
    //-----------------------------------
    
    @Override
    public void onDraw(Canvas canvas)
	{
		// Renders every element in sorted order; getSortedElements is called again on each loop
		// test while the elements are read from sortedElements.
		for (int i = 0; i < getSortedElements().length; i++)
			{sortedElements[i].render(); }
	}
    
    @Override
    public void onLayoutReady()
    {
        // Sets label scale, offset and a near-black color for all 7 rows. It also places the rows
        // at their resting x (delete 7, name 32, empty 76) with row y = 41*(i-1)+119.
        for (int i = 1; i <= 7; i++)
        {
        	((Button)getElementByName("text_field"+i)).setLabelScale(17.0f);
        	((Button)getElementByName("text_field"+i)).setLabelPosition(27, 25+2);
        	((Button)getElementByName("empty_field"+i)).setLabelScale(17.0f);
        	((Button)getElementByName("empty_field"+i)).setLabelPosition(27, 24+2);
        	((Button)getElementByName("empty_field"+i)).setLabelColor(Color.argb(255, 4, 0, 0));
        	((Button)getElementByName("text_field"+i)).setLabelColor(Color.argb(255, 4, 0, 0));

        	getElementByName("but_del"+i).setPosition(7, 41*(i-1)+124);
        	getElementByName("text_field"+i).setPosition(32, 41*(i-1)+119);
        	getElementByName("empty_field"+i).setPosition(76, 41*(i-1)+119);
        }
    }

    //-----------------------------------
    @Override public boolean onInput(InputEvent event)
    {
        // Every dialog answer (type 7) is passed to confirmProfileName first. While a name entry
        // is still pending, all input is consumed by returning true, so no button or dialog
        // handling below runs.
        if (event.type == 7)
        {
            GameState.saveData.confirmProfileName(event.code);
        }

        if (GameState.saveData.isNameEntryPending())
            return true;

        // Type 8 is a tap on a named element; event.extra identifies it, and every tap plays the
        // button sound first.
        if (event.type == 8)
        {
        	GameState.uiScreen.play(R.raw.menu_btn);

            if (elementNameEquals(event.extra, "text_credits"))
            {
                // Opens the publisher page in an external viewer through an ACTION_VIEW intent.
                Intent freegameintent = new Intent(Intent.ACTION_VIEW);
                freegameintent.setData(Uri.parse("http://publisher.example/index_ad.php"));
                GameState.gameActivity.startActivity(freegameintent);
            }

            // The HD buttons act only when pickTextureScale returns 4, the same test showMainMenu
            // uses to show them. Answer 17 flips HDOn and answer 18 just unlocks touch.
            if (elementNameEquals(event.extra, "btn_hd_off") && GameState.pickTextureScale(GameState.screenWidthRaw) == 4 && GameState.saveData != null)
            {
            	setTouchable(false);
            	ByteUtil.showMessage(LocaleStrings.getString("please.restart.application.to.apply.settings.hd"), 17, 18);                
            }
            if (elementNameEquals(event.extra, "btn_hd_on") && GameState.pickTextureScale(GameState.screenWidthRaw) == 4 && GameState.saveData != null)
            {
           	setTouchable(false);
           	ByteUtil.showMessage(LocaleStrings.getString("please.restart.application.to.apply.settings.nohd"), 17, 18);                
            }
            // The language buttons ask for a restart; answer 15 swaps Lang between 1 and 2, answer
            // 16 only unlocks touch.
            if (elementNameEquals(event.extra, "but_ru") && GameState.saveData != null)
            {
           	setTouchable(false);
           	ByteUtil.showMessage(LocaleStrings.getString("please.restart.application.to.apply.settings.lang.eng"), 15, 16);
            }
            if (elementNameEquals(event.extra, "but_en") && GameState.saveData != null)
            {
           	setTouchable(false);
           	ByteUtil.showMessage(LocaleStrings.getString("please.restart.application.to.apply.settings.lang.rus"), 15, 16);
            }
            // Mutes sound, shows the opposite toggle so exactly one of the pair is visible, and
            // saves the main settings.
            if (elementNameEquals(event.extra, "snd_button_on"))
            {
                if ( (GameState.uiScreen!=null))
                	GameState.uiScreen.setMuted(true);
                getElementByName("snd_button_on").setVisible(!GameState.uiScreen.isMuted());
                getElementByName("snd_button_off").setVisible(GameState.uiScreen.isMuted());
                if (GameState.saveData!=null) GameState.saveData.saveMain();
            }
            if (elementNameEquals(event.extra, "snd_button_off"))
            {
                if ( (GameState.uiScreen!=null))
                	GameState.uiScreen.setMuted(false);
                getElementByName("snd_button_on").setVisible(!GameState.uiScreen.isMuted());
                getElementByName("snd_button_off").setVisible(GameState.uiScreen.isMuted());
                if (GameState.saveData!=null)GameState.saveData.saveMain();
            }
            // Exit asks for confirmation; answer 1 dismisses the dialog and answer 2 unlocks
            // touch.
            if(elementNameEquals(event.extra, "but_exit"))
            {

            	ByteUtil.showMessage(LocaleStrings.getString("exit.game"), 1, 2);                
    			setTouchable(false);
    			
            }
            if (elementNameEquals(event.extra, "but_play"))
            {
                // Resumes the current slot only when it is in 0..6, its profile loads, and it is
                // unfinished: level at most 40 or portals at most 4, the complement of the
                // "complete" label test. For example, level 41 with 5 portals counts as finished,
                // so the current slot becomes -1 and the profile list opens in normal mode.
                boolean loaded = false;
                if (
                		GameState.saveData.getSaveData().currentSlot >= 0 &&
                		GameState.saveData.getSaveData().currentSlot < 7)
                {
                	DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
                	if (
                		GameState.saveData.loadSlotProfile(GameState.saveData.getSaveData().currentSlot, profile) &&
                        (profile.level <= 40 || profile.portals_passed<=4))
                	{
                		GameState.navigator.loadCurrentSlot();
                		loaded = true;
                	}
                	if (!loaded)
                		GameState.saveData.getSaveData().currentSlot = -1;
                }

                if (loaded==false)
                {
            		survivalMode = false;
                	showProfileSelection();
                }
            }
            if (elementNameEquals(event.extra, "but_play_surv"))
            {
                // Survival play resumes any loadable current slot, finished or not. If there is
                // none it clears the current slot and opens the profile list with survivalMode
                // set, so that answer 5 later starts survival.
                boolean loaded = false;
        		if (GameState.saveData.getSaveData().currentSlot >= 0 &&
                		GameState.saveData.getSaveData().currentSlot < 7)
                {
        			DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
        			if (GameState.saveData.loadSlotProfile(GameState.saveData.getSaveData().currentSlot, profile))
                	{
                		GameState.navigator.loadCurrentSlotSurvival();
                		loaded = true;
                	}
        			if (!loaded)
        				GameState.saveData.getSaveData().currentSlot = -1;
                }
                if (loaded==false)
                {
                    survivalMode = true;
                	showProfileSelection();
                }
            }
            //в случае нажатия кнопки "Профиль", переходим в меню выбора профиля игрока
            if (elementNameEquals(event.extra, "but_profile"))
            {
            	survivalMode = false;
                showProfileSelection();
            }
            if (elementNameEquals(event.extra, "but_restore_from_server"))
            {
            		// Setting the timer to 5 makes onUpdate fire the restore dialog on its first
            		// tick on page 2, because 5 already exceeds the 3-second threshold.
            		this.restoreTimer = 5.0f;
            	    restoringProfiles = true;
            }
            if(elementNameEquals(event.extra, "but_credits"))
            {
                Intent freegameintent = new Intent(Intent.ACTION_VIEW);
                freegameintent.setData(Uri.parse("http://publisher.example/index_ad.php"));
                GameState.gameActivity.startActivity(freegameintent);
            }
            if(elementNameEquals(event.extra, "but_scores"))
            {
                Intent freegameintent = new Intent(Intent.ACTION_VIEW);
                freegameintent.setData(Uri.parse("http://publisher.example/_huntress/?n="+""));
                GameState.gameActivity.startActivity(freegameintent);
            }
            if(elementNameEquals(event.extra, "but_full_ver"))
            {
                GameState.pendingSave.queue(StringDecoder.decode(64));
            }
            
            // Returns to the main menu from the profile or credits page.
            if (elementNameEquals(event.extra, "but_main_menu"))
            {
                enterPage();
            }

            Sprite s = null;
            int num = 0;
            // The slot digit follows the 7-character "but_del" prefix, so "but_del3" gives slot 3.
            // Names with any other character there give 0, which later becomes slot -1.
            if (elementNameStartsWith(event.extra, "but_del"))
            {
                s = getElementAt(event.extra);
                num = slotFromChar((s.getName()).charAt(7));

                selectedSlot = num;
                setTouchable(false);
                // Answer 3 deletes the selected slot, and answer 4 only unlocks touch.
                ByteUtil.showMessage(LocaleStrings.getString("delete.profile"), 3, 4);                   
            }
            if (elementNameStartsWith(event.extra, "text_field"))
            {
                s = getElementAt(event.extra);
                // The digit follows the 10-character "text_field" prefix; answer 5 plays the slot
                // and answer 6 only unlocks touch.
                num = slotFromChar(s.getName().charAt(10));

                selectedSlot = num;
                setTouchable(false);
                ByteUtil.showMessage(LocaleStrings.getString("play.with.this.profile"), 5, 6);                     
            }
            if (elementNameStartsWith(event.extra, "empty_field"))
            {
                s = getElementAt(event.extra);
                // The digit follows the 11-character "empty_field" prefix. The dialog starts with
                // an empty text value, and answer 7 tries to create a profile with the entered
                // text.
                num = slotFromChar(s.getName().charAt(11));
                selectedSlot = num;
                setTouchable(false);
				ByteUtil.showMessage(LocaleStrings.getString("enter.profile.name"), "", 7, 8);                                                                                   
            }
        }
        // Dialog answers: every answer resets the game timers before its code is handled. Most
        // codes re-enable the touch that was disabled when the dialog opened.
        if (event.type == 7)
        {
            GameState.resetTimers();
            if (event.code == 1)
            {
                ByteUtil.dismiss();
            }
            if (event.code == 2)
            {
           	 	setTouchable(true);
            }
            if (event.code == 3)
            {
           	 	setTouchable(true);
                // selectedSlot is one-based from the element name, so one is subtracted to get the
                // save slot index.
                deleteProfile(selectedSlot - 1);
            }
            if (event.code == 4)
            {
        	 	setTouchable(true);

            }
            if (event.code == 5)
            {
           	 	setTouchable(true);
           	 	// In survival mode the selected slot becomes current and is played in survival, and
           	 	// the flag is cleared so later picks play normally.
           	 	if (survivalMode)
           	 	{
        	   		survivalMode = false;
        	   		GameState.saveData.getSaveData().currentSlot = selectedSlot - 1;
        	   		GameState.navigator.loadCurrentSlotSurvival();
           	 	}
           	 	else
           		 playProfile(selectedSlot - 1);
           	 	
            }
            if (event.code == 6)
            {
                setTouchable(true);
           	   
            }

            if (event.code == 9)
            {
           	 	setTouchable(true);
            }
            if (event.code == 12)
            {
           	 	setTouchable(true);
              // Creates the profile from the last entered text and, when that succeeds, plays it
              // at once.
              if (createProfile(selectedSlot - 1, GameState.gameEngine.registerCallbacks().getLastText()))
                {
                	playProfile(selectedSlot - 1);
                }
            }
            if (event.code == 7)
            {
           	 	setTouchable(true);
                // An empty name is refused with a message whose answer 8 only unlocks touch.
                if (GameState.gameEngine.registerCallbacks().getLastText().length() == 0)
                {
                    setTouchable(false);
                    ByteUtil.showMessage(LocaleStrings.getString("you.can.t.use.profile.with.empty.name"), 8);
                }
                else
                {
                    // refuse a name that another slot already uses
                    DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
                    // Scans all 7 slots for the same name; the one profile object is reused, and
                    // only slots that load are compared.
                    boolean nameTaken = false;
                    for (int i = 0; i < 7; i++)
                    {
                        if (GameState.saveData.loadSlotProfile(i, profile) && profile.name.equals(GameState.gameEngine.registerCallbacks().getLastText()))
                            nameTaken = true;
                    }
                    if (nameTaken)
                    {
                        setTouchable(false);
                        ByteUtil.showMessage(LocaleStrings.getString("profile.with.name") + GameState.gameEngine.registerCallbacks().getLastText() + LocaleStrings.getString("already.exists"), 8);
                    }
                    else if (createProfile(selectedSlot - 1, GameState.gameEngine.registerCallbacks().getLastText()))
                    {
                        // A new profile becomes the current slot; its data is committed only when
                        // loadSlot succeeds. The slot list is then rebuilt, so the new name
                        // appears highlighted red.
                        GameState.saveData.getSaveData().currentSlot = selectedSlot - 1;
                        if (GameState.saveData.loadSlot(GameState.saveData.getSaveData().currentSlot, false))
                            GameState.saveData.commitProfile();
                        arrangeProfileSlots();
                    }
                }
            }
            
            if (event.code == 8)
            {
           	 	setTouchable(true);                       
            }
            if (event.code == 13)
            {
               	 	setTouchable(true);
                    // Answer 13 queues the profile restore on the loader thread; both 13 and 14
                    // clear the restore state.
                    GameState.loaderThread.queueProfileLoad();
                    resetRestoreState();
            }

            if (event.code == 14)
            {
           	 	setTouchable(true);
                resetRestoreState();
            }
            if (event.code == 18)
            {
           	 	setTouchable(true);                       
            }
            if (event.code == 17)
            {
            	//when switching to HD
            	GameState.saveData.getSaveData().HDOn = !(GameState.saveData.getSaveData().HDOn);		

                GameState.saveData.saveMain();
   
                ByteUtil.dismiss();
            }            
            if (event.code == 16)
            {
           	 	setTouchable(true);                       
            }
            if (event.code == 15)
            {
           	 	// Lang alternates between 2 and 1; any value other than 2 becomes 2.
           	 	GameState.saveData.getSaveData().Lang = (GameState.saveData.getSaveData().Lang == 2 ? 1 : 2);		
                GameState.saveData.saveMain();
                ByteUtil.dismiss();            	
            }
            if (event.code == 20)
            {
           	 	setTouchable(true);                       
            }
            if (event.code == 19)
            {
            	setTouchable(true);
            	// Queues a fixed product id on pendingSave.
            	GameState.pendingSave.queue("evvadex.huntress_lite_hd_w");                      
            }

        }
        // Key 23 pressed (type 2) starts the restore hold, and its release (type 1) stops it and
        // sets the timer to 0. resetRestoreState leaves the timer at -10000000, so after a dialog
        // a new hold only counts once a release has put it back to 0.
        if (event.type == 2 && event.code == 23 && restoringProfiles == false)
        {
        	restoringProfiles = true;
        }
        if (event.type == 1 && event.code == 23)
        {
        	restoringProfiles = false;
        	restoreTimer = 0.0f;
        }
        // With sound on, key-down codes 29 and 30 trigger ads and codes 8 to 13 adjust the current
        // profile within fixed ranges. Level stays in 0..41 and portals in 0..5, and camp_score
        // moves in steps of 1000 within 0..44000.
        if (GameState.soundOn && event.type == 2)
        {
            if (event.code == 29)
                VideoAdManager.getInstance().showAd(1);
            if (event.code == 30)
                VideoAdManager.getInstance().showIfReady(true);

            boolean needSave = false;
            if (event.code == 8 && GameState.saveData.getCurrentProfile().level < 41)
            {
                GameState.saveData.getCurrentProfile().level++;
                needSave = true;
            }
            if (event.code == 9 && GameState.saveData.getCurrentProfile().level > 0)
            {
                GameState.saveData.getCurrentProfile().level--;
                needSave = true;
            }            
      	    if (event.code == 10 && GameState.saveData.getCurrentProfile().portals_passed < 5)
            {
                GameState.saveData.getCurrentProfile().portals_passed++;
                needSave = true;
            }
            if (event.code == 11 && GameState.saveData.getCurrentProfile().portals_passed > 0)
            {
                GameState.saveData.getCurrentProfile().portals_passed--;
                needSave = true;
            }
            //-1000
            if (event.code == 13 && GameState.saveData.getCurrentProfile().camp_score > 0)
            {
                // Clamps at zero, for example 500 minus 1000 gives -500, stored as 0.
                GameState.saveData.getCurrentProfile().camp_score-=1000;
                if (GameState.saveData.getCurrentProfile().camp_score < 0)
                    GameState.saveData.getCurrentProfile().camp_score = 0;
            
                needSave = true;
            }
            //+1000
            if (event.code == 12 && GameState.saveData.getCurrentProfile().camp_score < 44000)
            {
                // Clamps at the ceiling, for example 43500 plus 1000 gives 44500, stored as 44000.
                GameState.saveData.getCurrentProfile().camp_score+=1000;
                if (GameState.saveData.getCurrentProfile().camp_score > 44000)
                    GameState.saveData.getCurrentProfile().camp_score = 44000;
                needSave = true;
            }

            if (needSave)
            {
                // Writes the current slot once, however many of the values above changed in this
                // event.
                GameState.saveData.saveSlot(GameState.saveData.getSaveData().currentSlot);
            }

        }
        // Input is not consumed here, so other handlers still see it.
        return false;
    }

    @Override
	public void onUpdate(float dt)
	{
        // Save data is updated every frame, before the restore timer is checked.
        GameState.saveData.update();

        // The restore timer only advances while restoring and on page 2. Past 3 seconds it shows
        // one dialog, then clears the restore state and locks touch until an answer comes back.
        if ((restoringProfiles) && (saveData.page==2))
        {
                restoreTimer += dt;
                if (restoreTimer > 3.0f)
                {
            		// An IMEI of all sixes offers only the error dialog with answer 14;
            		// otherwise the yes/no restore dialog answers 13 or 14, and both answers reset
            		// the restore state.
            		if (GameState.deviceImei.equals("666666666666666"))
                       ByteUtil.showMessage(LocaleStrings.getString("unable.to.restore.profiles.the.device.has.returned.empty.imei.try.to.restart.your.phone"),
                                                    14);
            		else
	                    ByteUtil.showMessage(LocaleStrings.getString("do.you.want.to.restore.profiles.from.server.press.yes.and.wait.3.10.seconds"), 
	                    		13, 14);
                    resetRestoreState();
                    setTouchable(false);
                }
        }
	}
    //-----------------------------------

    public void showPageThen(int page, Runnable action, float delay)
    {
        // Applies the page's buttons and then runs the action at once on the same call.
        applyPageButtons(page);

        if (action != null) action.run();
    }

    private void playCreditsAnimation()
    {
    	// Credits text starts at y 480, slides up to 120 in one second, squashes to 0.9 height at
    	// 0.8 s, then at 1.0 s settles down to y 160 at full scale.
    	getElementByName("text_credits").setPosition(42, 480);
    	getElementByName("text_credits").moveTo(42, 120, 1.0f, 2);
    	
        GameState.uiScreen.play(R.raw.menu_roll);
        GameState.timerService.schedule(this,
                new Runnable()
                {
                    public void run()
                    {
                    	getElementByName("text_credits").scaleTo(1.0f, 0.9f, 0.2f, 2);
                    }
                }, 0.8f);
        GameState.timerService.schedule(this,
                new Runnable()
                {
                    public void run()
                    {
                    	getElementByName("text_credits").moveTo(42, 160, 0.3f, 3);
                    	getElementByName("text_credits").scaleTo(1.0f, 1.0f, 0.3f, 2); 
                    }
                }, 1.0f);

    }

    public void enterPage()
    {
		// Touch is locked here and is re-enabled by showMainMenu's callback at 1.1 s.
		setTouchable(false);
        if (saveData.page == 0)
        {
            // From the entry page the main menu appears after a one-second pause.
            GameState.timerService.schedule(this,
                    new Runnable()
                    {
                        public void run()
                        {
                            showMainMenu();
                        }
                    }, 1.0f);
        }
         else
        {
             float length = 1.2f;
             
            // Leaving the profile page first schedules the slot rows to drop away; leaving credits
            // sets the length to 0.
            if (saveData.page == 2) flyOutProfileFields();
            if (saveData.page == 4)
            {
                leaveCredits();
                length = 0.0f;
            }

            // For pages other than 1, switches to page 1 and builds the main menu through
            // showPageThen, whose action runs immediately. On page 1 the menu is rebuilt directly.
            if (saveData.page != 1)
            	
                showPageThen(1, new Runnable()
                {
                    public void run()
                    {
                        showMainMenu();
                    }
                }, length);
             else
                 showMainMenu();
        }
    }

    public void leaveCredits()
    {
 
    }

    public void goToMainPage()
    {
        // Only changes the stored page number; no buttons or animations are updated.
        saveData.page = 1;
    }

    public void refreshPage()
    {
    	// Shows the stored page's buttons first, then starts that page's entry animation; pages 0
    	// and 1 both go through enterPage.
    	applyPageButtons(saveData.page);
    
        if (saveData.page == 0) enterPage();
        if (saveData.page == 1) 
        {
        	enterPage();
        }
        if (saveData.page == 2) arrangeProfileSlots();
        if (saveData.page == 4) playCreditsAnimation();
    }

    private void applyPageButtons(int page)
    {
        // Stores the page, deactivates the screen and shows the shared "main" and "free" elements.
        // Only elements for the new page are made visible; nothing from other pages is hidden
        // here.
        saveData.page = page;
        setActive(false);
        getElementByName("main").setVisible(true);
        getElementByName("free").setVisible(true);

        switch (saveData.page)
        {
            case 1: //MAIN_MENU
            {
                getElementByName("but_play").setVisible(true);
                getElementByName("but_profile").setVisible(true);
                getElementByName("but_scores").setVisible(true);
                getElementByName("but_credits").setVisible(true);
                getElementByName("but_exit").setVisible(true);
                break;
            }
            case 2: //PROFILES
            {
                getElementByName("profile").setVisible(false);
                for (int i = 1; i <= 7; i++)
                {
                	// All three elements of every row are shown here; refreshProfileSlots later
                	// hides the ones that do not apply.
                	getElementByName("but_del"+i).setVisible(true);
                    getElementByName("empty_field"+i).setVisible(true);
                    getElementByName("text_field"+i).setVisible(true);
                }

                getElementByName("but_main_menu").setVisible(true);
                getElementByName("but_restore_from_server").setVisible(false);
                break;
            }
            case 4: //CREDITS
            {
                getElementByName("credits").setVisible(true);
                
                getElementByName("text_credits").setVisible(true);
                getElementByName("but_main_menu").setVisible(true);
                break;
            }
        }
    }

    public void resetRestoreState()
    {
    	// The large negative timer keeps onUpdate far below its 3-second threshold until a key
    	// release sets the timer back to 0.
    	restoringProfiles = false;
    	restoreTimer = -10000000;
    }

    public void showMainMenu()
    {
        // Sets page 1 and lists the six menu buttons that the fly-in here and flyOutMainButtons
        // both walk.
        applyPageButtons(1); //MAIN_MENU;
        mainButtonIds = null;
        mainButtonIds = new String[] { "but_play","but_profile",
            "but_full_ver","but_scores", "but_credits", "but_exit" };
        
        for (int i = 0; i < mainButtonIds.length; i++)
        {
            getElementByName(mainButtonIds[i]).setVisible(false);
        }

        // After 0.2 s every button is shown, reset to full scale, tinted with red at 0 and stacked
        // at (67, 485). Each then flies to y = idx*60+100 while fading to white. For example,
        // but_exit at index 5 lands at y 400, starting 1.2 s after this call.
        GameState.timerService.schedule(this, new Runnable()
        {
            public void run()
            {
            	
                for (int i = 0; i < mainButtonIds.length; i++)
                {
                    getElementByName(mainButtonIds[i]).setVisible(true);
                }
                for (int i = 0; i < mainButtonIds.length; i++)
                {
                    getElementByName(mainButtonIds[i]).setScale(1.0f, 1.0f);
                    getElementByName(mainButtonIds[i]).setColor(0.0f, 1.0f, 1.0f, 1.0f);
                    getElementByName(mainButtonIds[i]).setPosition(67, 485);

                    final int idx = i;

                    // Inside the anonymous Runnable, this names that Runnable, so these timers are
                    // scheduled under it rather than under the screen.
                    GameState.timerService.schedule(this,new Runnable()
                    {
                        public void run()
                        {
        					GameState.uiScreen.play(R.raw.menu_fly);                    	
                            getElementByName(mainButtonIds[idx]).moveTo(67, idx * 60 + 100, 0.6f, 3); 
                            getElementByName(mainButtonIds[idx]).colorTo(1.0f, 1.0f, 1.0f, 1.0f, 0.3f, 2);
                        }
                    }, i * 0.2f);
                }
            }
        }, 0.2f);
        // Touch returns at 1.1 s, while the last button is still waiting to start its move.
        GameState.timerService.schedule(this, new Runnable()
        {
            public void run()
            {
            	setTouchable(true);
            }
        }, 1.1f);


        // The sound toggle pair is placed instantly (duration 0) at (10, 100) and exactly one of
        // the two is visible, matching the mute state.
        getElementByName("snd_button_off").setVisible(GameState.uiScreen.isMuted());
        getElementByName("snd_button_on").setVisible(!GameState.uiScreen.isMuted());

        getElementByName("snd_button_on").moveTo(10, 100, 0.0f, 3);
        getElementByName("snd_button_off").moveTo(10, 100, 0.0f, 3);

        // HD toggles appear only when pickTextureScale returns 4, placed at (10, 155), one visible
        // per HDOn; otherwise both are hidden.
        if (GameState.pickTextureScale(GameState.screenWidthRaw) == 4)
    			{
        		  getElementByName("btn_hd_off").setVisible(!GameState.saveData.getSaveData().HDOn);
                  getElementByName("btn_hd_off").moveTo(10, 100+55, 0.0f, 3);
                  getElementByName("btn_hd_on").setVisible(GameState.saveData.getSaveData().HDOn);
                  getElementByName("btn_hd_on").moveTo(10, 100+55, 0.0f, 3);
    			}
     else
    			{
    		  getElementByName("btn_hd_on").setVisible(false);
              getElementByName("btn_hd_off").setVisible(false);
    			}

                // but_en shows for any Lang other than 2 and but_ru only for 2, both placed at
                // (17, 215).
                getElementByName("but_en").setVisible(GameState.saveData.getSaveData().Lang != 2);
                getElementByName("but_ru").setVisible(GameState.saveData.getSaveData().Lang == 2);

                getElementByName("but_en").moveTo(17, 215, 0.0f, 3);
                getElementByName("but_ru").moveTo(17, 215, 0.0f, 3);
    }

    /**
     * Flies the main buttons away while still on page 1, because flyOutMainButtons only acts
     * there, and then switches to page 2 and lays out the slots.
     */
    public void showProfileSelection()
    {
       setTouchable(false);

       flyOutMainButtons();

       showPageThen(2, new Runnable()
       {
            public void run()
            {
               arrangeProfileSlots();
            }
        }, 1);
    }
 
    /**
     * Maps the characters '1' to '7' to slots 1 to 7, and returns 0 for anything else.
     */
    private int slotFromChar(char v)
    {
        switch (v)
        {
            case '1':
                return 1;
            case '2':
                return 2;
            case '3':
                return 3;
            case '4':
                return 4;
            case '5':
                return 5;
            case '6':
                return 6;
            case '7':
                return 7;
        }
        return 0;
    }

    /**
     * Drops each visible row 480 pixels below its current render position over 0.4 s. Rows start
     * in reverse order, row 7 at about 0 s and row 1 at 0.6 s.
     */
    public void flyOutProfileFields()
    {
        for (int i = 1; i <= 7; i++)
        {
            if (getElementByName("empty_field"+i).isVisible())
            {

              final int idx = i;
              GameState.timerService.schedule(this,
                      new Runnable()
                      {
                          public void run()
                          {
                        	  GameState.uiScreen.play(R.raw.menu_short_fly);
                          	  getElementByName("empty_field"+idx).moveTo(getElementByName("empty_field"+idx).getRenderX(), getElementByName("empty_field"+idx).getRenderY()+480, 0.4f, 2);
                          }
                      }, 0.7f - i * 0.1f);
             }
             else
             {

                final int idx = i;
                GameState.timerService.schedule(this,
                        new Runnable()
                        {
                            public void run()
                            {
                            	GameState.uiScreen.play(R.raw.menu_short_fly);
                            	getElementByName("text_field"+idx).moveTo(getElementByName("text_field"+idx).getRenderX(), getElementByName("text_field"+idx).getRenderY()+480, 0.4f, 2);
                            	getElementByName("but_del"+idx).moveTo(getElementByName("but_del"+idx).getRenderX(), getElementByName("but_del"+idx).getRenderY()+480, 0.4f, 2);
                            }
                        }, 0.7f - i * 0.1f);
               }
       }


    }

    //-----------------------------------    
    private boolean restoringProfiles = false;
    /**
     * Seconds the restore key has been held on page 2. resetRestoreState sets it far negative, and
     * a key release sets it to 0.
     */
    private float restoreTimer = 0.0f;    
    /**
     * Set when the profile list was opened from survival play, so that answer 5 plays the picked
     * slot in survival; it is cleared after that use.
     */
    private boolean survivalMode = false;

	/**
	 * Ids of the main menu buttons, filled by showMainMenu; flyOutMainButtons reads it.
	 */
	private String[] mainButtonIds = null;
  
 }
