/*
 * Saves the game's settings and up to seven player profiles to app-private files, with a second
 * copy on external storage, and merges local profiles with those the loader thread fetched.
 * Settings are written as a serialized SaveData followed by a first-run flag. Each slot profile is
 * written as a length, a hand-packed byte record and a checksum seeded by the profile's timestamp.
 * Loading settings or a slot tries the internal file, then the external one, then the internal
 * .bk0 backup taken before each save, and only a fixed list of classes may be deserialized. A
 * per-frame update() polls the loader state to drive merging, delayed commits and the rename
 * dialog, whose answer arrives through confirmProfileName().
 */
package evvadex.huntress;

import evvadex.engine.ByteUtil;
import evvadex.engine.ElementScreen;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.Serializable;
import java.util.Arrays;

/**
 * Holds the loaded settings, the active profile and the flags that update(), commitProfile() and
 * confirmProfileName() share; the slot and backup methods rebuild saveFileNames, so its contents
 * are only valid until the next such call.
 */
public class DataHolder
{
	/**
	 * Written by saveMain() and filled by loadMain(); a currentSlot of -1 means no profile slot is
	 * selected.
	 */
	private SaveData saveData = new SaveData();
	
	/**
	 * Profile that saveSlot() writes and loadSlot() fills; mergeOnlineProfiles() swaps it out
	 * briefly.
	 */
	private SaveDataProfile currentProfile = new SaveDataProfile();
	
	/**
	 * Scratch list of candidate file names: index 0 is prefix.dat, index 1 is prefix.bk0, and the
	 * remaining entries stay empty.
	 */
	private String[] saveFileNames = { "", "", "", "", "", "", "", "", "", "" };
	
	/**
	 * True while the loader thread reports state 1; refreshed on each update() that is not blocked
	 * by a pending name entry.
	 */
	private boolean syncActive = false;

	/**
	 * Set while the text-input dialog for a profile name is open; until confirmProfileName()
	 * clears it, update() does nothing and commitProfile() arms no retry.
	 */
	private boolean nameEntryPending = false;
	
	/**
	 * Slot recorded by commitProfile(); the rename dialog in update() opens only if the current
	 * slot still equals it.
	 */
	private int pendingSlot = -1;
	
	/**
	 * Asks update() to call commitProfile() once countdown has run out and input is unlocked.
	 */
	private boolean saveRequested = false;
	
	/**
	 * Makes update() inspect the loader state even when the loader's request type is not 3;
	 * cleared after a merge or a rename prompt.
	 */
	private boolean retrySave = false;
	
	/**
	 * Text pre-filled in each repeat of the rename dialog, taken from the loader's serial value.
	 */
	private String lastProfileName = "";

	private boolean inputLocked = false;

	/**
	 * Reduced by Globals.frameDelta in update(); the 10 set on loader state 2 holds back the
	 * queued commit until the summed frame deltas reach 10.
	 */
	private float countdown = 0.0f;

	/**
	 * Takes each online profile whose name matches no named local profile and writes it into the
	 * first slot 0..6 that fails to load, stopping once no slot is free. Example: local slots 0
	 * and 1 hold "A" and "B", slots 2 to 6 are empty, and online has "B" and "C"; "B" is skipped
	 * and "C" goes to slot 2. saveSlot() also sets the imported profile's view to the current
	 * level name unless userExit is set.
	 */
	private void mergeOnlineProfiles()
	{
		SaveDataProfile onlineProfile = new SaveDataProfile();
		// Seven entries, matching the seven save slots; copyProfiles reports how many it filled.
		SaveDataProfile[] onlineProfiles = new SaveDataProfile[7];
		
		for(int i = 0; i < onlineProfiles.length; i++)
			onlineProfiles[i] = new SaveDataProfile();
		
		int onlineProfileCount = Globals.loaderThread.copyProfiles(onlineProfiles);
		SaveDataProfile offlineProfile = new SaveDataProfile();
		String[] offlineProfileNames = { "", "", "", "", "", "", "" };
		int offlineProfileCount = 0;
		
		// Collects the names of local slots that load with a nonempty name, packed at the front of
		// offlineProfileNames.
		for(int i = 1; i <= 7; i++)
		{
			if(Globals.saveData.hasSaveSlot(i - 1) && Globals.saveData.loadSlotProfile(i - 1, offlineProfile) && offlineProfile.name.length() > 0)
			{
				offlineProfileNames[offlineProfileCount] = offlineProfile.name;
				offlineProfileCount++;
			}
		}

		for(int i = 0; i < onlineProfileCount; i++)
		{	
			boolean isAlreadyThere = false;
			
			for(int j = 0; j < offlineProfileCount; j++)
				if(offlineProfileNames[j].equals(onlineProfiles[i].name))
				{
					isAlreadyThere = true;
					break;
				}			
			if(!isAlreadyThere)
		  	{
				int freeSlot = -1;
				
				// A slot counts as free when loadSlotProfile fails, which covers both a missing
				// file and a profile with an empty name.
				for(int j = 0; j < 7; j++)
					if(!loadSlotProfile(j, onlineProfile))
					{
						freeSlot = j;
						break;
					}
				
			    if(freeSlot == -1)
			    	break;

			    // the imported profile is saved through the current one's place, which is then put back
			    SaveDataProfile activeProfile = currentProfile;
			    int activeSlot = saveData.currentSlot;
			    currentProfile = onlineProfiles[i];
			    saveData.currentSlot = freeSlot;
			    saveSlot(freeSlot);
			    currentProfile = activeProfile;
			    saveData.currentSlot = activeSlot;
		  	}
		}
		((MenuLevel)Globals.screenManager.getLevel("menu")).showProfileSelection(); 
	}

	// checksum of the data, byte-swapped and mixed with the seed
	public int checksumBytes(byte[] data, int checksumSeed)
	{
		// writeSaveFile() stores this value after each profile record, seeded by the timestamp,
		// and profileChecksum() repeats the same steps on a reparsed profile so the two values can
		// be compared.
		byte[] result = new byte[4];
		byte[] checksumSeedBuffer = new byte[4];
		ByteUtil.writeInt(checksumSeed, checksumSeedBuffer, 0);
		ByteUtil.writeInt(ByteUtil.calcChecksum(data, 0, data.length), result, 0);
		byte b = result[0];
		result[0] = result[3];
		result[3] = b;
		ByteUtil.mixBytes(result, checksumSeedBuffer);
		return ByteUtil.readInt(result, 0);
	}

	/**
	 * Gives the byte length of the writeProfile() record: 18 fixed bytes (two length bytes,
	 * timestamp, level, portals_passed, both scores, bang, old_bang), two per char of name and
	 * view, and 16 imei bytes. Example: name "Ann" and view "menu" give 18 + 6 + 8 + 16 = 48; a
	 * null profile gives 0.
	 */
	public int serializedSize(SaveDataProfile saveDataProfile)
	{
		int i = 1 + 1 + 4 + 1 + 1 + 4 + 4 + 1 + 1;
		
		if(saveDataProfile == null)
			return 0;

		i += saveDataProfile.name.length() * 2 + saveDataProfile.view.length() * 2 + 16;
		return i;
	}

	/**
	 * Reserializes a loaded profile and seeds with its timestamp, the same inputs writeSaveFile()
	 * passes to checksumBytes(), so an unchanged record reproduces the stored value.
	 */
	public int profileChecksum(SaveDataProfile saveDataProfile)
	{
		byte[] saveDataProfileBytes = serializeProfile(saveDataProfile);
		byte[] result = new byte[4];
		byte[] checksumSeedBuffer = new byte[4];
		ByteUtil.writeInt(saveDataProfile.timestamp, checksumSeedBuffer, 0);
		ByteUtil.writeInt(ByteUtil.calcChecksum(saveDataProfileBytes, 0, saveDataProfileBytes.length), result, 0);
		byte b = result[0];
		result[0] = result[3];
		result[3] = b;
		ByteUtil.mixBytes(result, checksumSeedBuffer);
		return ByteUtil.readInt(result, 0);
	}

	/**
	 * Both bounds are inclusive: camp_score must be in 0..200000 and surv_score in 0..25000, so
	 * 200000 passes while 200001 or -1 fails.
	 */
	public boolean scoresValid(SaveDataProfile saveDataProfile)
	{
		boolean outOfRange = false;
		if(saveDataProfile.camp_score > 200000 || saveDataProfile.camp_score < 0)
			outOfRange = true;
		if(saveDataProfile.surv_score > 25000 || saveDataProfile.surv_score < 0)
			outOfRange = true;
		return !outOfRange;
	}

	/**
	 * The buffer is sized exactly by serializedSize(), so for a non-null profile writeProfile()
	 * never returns false here.
	 */
	public byte[] serializeProfile(SaveDataProfile saveDataProfile)
	{
		byte[] saveDataProfileBytes = new byte[serializedSize(saveDataProfile)];
		writeProfile(saveDataProfile, saveDataProfileBytes, 0);
		return saveDataProfileBytes;
	}

	/**
	 * Called each frame and skipped while the rename dialog is open. When the loader is not in
	 * state 1 and either a retry is armed or its request type is 3, state 12 merges online
	 * profiles, state 2 queues a commit behind a countdown of 10, and state 13 opens the rename
	 * dialog with request code 100, which confirmProfileName() answers.
	 */
	public void update()
	{
		if(nameEntryPending)
			return;
		countdown -= Globals.frameDelta;
		Globals.loaderThread.getStatus();
		syncActive = Globals.loaderThread.getStateCode() == 1;
		if((!syncActive) && (retrySave || Globals.loaderThread.getRequestType() == 3))
		{
			switch(Globals.loaderThread.getStateCode())
			{
			case 12:
				mergeOnlineProfiles();
				retrySave = false;
				break;
			case 2:
				saveRequested = true;
				countdown = 10.0f;
				break;
			case 13:
				// The dialog belongs to the slot that commitProfile() armed; if the player has
				// switched slots since, no dialog opens and retrySave stays set.
				if(saveData.currentSlot == pendingSlot)
				{
					String profileName = Globals.loaderThread.getSerial();
					ElementScreen currentLevel = Globals.screenManager.getLevel(Globals.screenManager.getCurrentLevelName());
					// Touch is switched off while the dialog is up; confirmProfileName() switches
					// it back on after accepting a name.
					if(currentLevel != null)
						currentLevel.setTouchable(false);
					lastProfileName = profileName;
					ByteUtil.showTextInput(LocaleStrings.getString("profile.named") + currentProfile.name + LocaleStrings.getString("is.already.exists.in.online.profiles.please.type.different.unique.name"), profileName, 100);
					nameEntryPending = true;
					retrySave = false;
				}
			}
			// Only reached in the idle-loader branch, so a queued commit also waits for the loader
			// to leave state 1, not just for the countdown and the input lock.
			if(saveRequested && !inputLocked && countdown <= 0.0f)
				commitProfile();
		}
	}

	/**
	 * Does nothing while the screen manager is missing or the "loading" level is showing.
	 * Otherwise it saves settings first, then the current profile if its slot is 0..6, and then
	 * resets the timers.
	 */
	public void saveOnExit()
	{
		if(Globals.screenManager != null && !Globals.screenManager.getCurrentLevelName().equals("loading"))
		{
			saveMain();
			if(saveData.currentSlot >= 0 && saveData.currentSlot < 7)
				saveSlot(saveData.currentSlot);
			Globals.resetTimers();
		}
	}

	public boolean saveMain()
	{
		// Copies the old main.dat to main.bk0 before overwriting it; that copy is the backup
		// loadMain() falls back to.
		backupFile("main");
		if(Globals.uiScreen != null)
		{
			// The saved volume is always 1.0 and only the mute state comes from the UI, so a
			// volume clamped by loadMain() is not kept by the next save.
			saveData.AudioVolume = 1.0f;
			saveData.AudioOn = Globals.uiScreen.isMuted() ? false : true;
		}
		return writeSaveObject("main.dat", saveData);
	}

	/**
	 * Packs the profile at startPos in this order: view length and chars, name length and chars,
	 * timestamp, level, portals_passed, camp_score, surv_score, bang, old_bang and 16 imei bytes;
	 * the one-byte fields keep only their low 8 bits. Returns false without writing if the buffer
	 * is null or shorter than startPos plus serializedSize().
	 */
	public boolean writeProfile(SaveDataProfile saveDataProfile, byte[] b, int startPos)
	{
		if(b == null)
			return false;

		int i = serializedSize(saveDataProfile);
		if(b.length < i + startPos)
			return false;

		int j = startPos;
		byte viewLength = (byte) saveDataProfile.view.length();
		b[j++] = viewLength;
		for(int k = 0; k < viewLength; k++)
			j += ByteUtil.writeChar(saveDataProfile.view.charAt(k), b, j);

		byte nameLength = (byte) saveDataProfile.name.length();
		b[j++] = nameLength;
		for(int k = 0; k < nameLength; k++)
			j += ByteUtil.writeChar(saveDataProfile.name.charAt(k), b, j);

		j += ByteUtil.writeInt(saveDataProfile.timestamp, b, j);
		b[j++] = (byte) saveDataProfile.level;
		b[j++] = (byte) saveDataProfile.portals_passed;
		j += ByteUtil.writeInt(saveDataProfile.camp_score, b, j);
		j += ByteUtil.writeInt(saveDataProfile.surv_score, b, j);
		b[j++] = (byte) saveDataProfile.bang;
		b[j++] = (byte) saveDataProfile.old_bang;
		for(int k = 0; k < 16; k++)
			b[j++] = saveDataProfile.imei[k];

		return true;
	}

	public boolean isNameEntryPending()
	{
		return nameEntryPending;
	}

	/**
	 * Returns 0 on success, 1 for a slot outside 0..6 or an unnamed profile, and 2 if neither the
	 * internal nor the external write succeeded. When userExit is false, the profile's view
	 * becomes the current level name and that level's data goes to game.dat, which loadSlot(slot,
	 * true) later gives back to the same level.
	 */
	public int saveSlot(int slot)
	{
		if(slot < 0 || slot >= 7)
			return 1;
		if(currentProfile.name.length() == 0)
			return 1;
		
		if(!saveData.userExit)
			currentProfile.view = Globals.screenManager.getCurrentLevelName();
		else
			currentProfile.view = "";
		
		// Copies slot.dat to slot.bk0 before it is replaced.
		backupFile((new StringBuilder()).append(slot).toString());
		if(writeSaveFile((new StringBuilder()).append(slot).append(".dat").toString(), currentProfile))
		{
			if(!saveData.userExit)
			{
				// game.dat is written only after the slot file succeeds, and its outcome does not
				// change the return code.
				Object obj = Globals.screenManager.getLevelData(currentProfile.view);
				if(obj != null)
					writeSaveFile("game.dat", obj);
			}
			return 0;
		} else
		{
			return 2;
		}
	}

	/**
	 * Fills settings from the first readable SaveData, trying main.dat internally, then the same
	 * name on external storage, then main.bk0 internally; the loop ends on success or once the
	 * index passes 2. If nothing loads, saveMain() writes the defaults. Returns whether a stored
	 * copy was read.
	 */
	public boolean loadMain()
	{
		for(int i = 0; i < saveFileNames.length; i++)
			saveFileNames[i] = "";
		saveFileNames[0] = (new StringBuilder()).append("main").append(".dat").toString();
		for(int i = 1; i <= 1; i++)
			saveFileNames[i] = (new StringBuilder()).append("main").append(".bk").append(i - 1).toString();

		int i = 0;
		boolean loaded = false;
		boolean tryExternal = false;
		do
		{
			if(i > 0)
				Globals.logInfo((new StringBuilder()).append(LocaleStrings.getString("trying.to.load")).append(saveFileNames[i]).append(LocaleStrings.getString("after.read.error")).toString());
			Object obj;
			// tryExternal is set only after the internal read at index 0, so the next pass repeats
			// index 0 from external storage before moving on.
			if(tryExternal)
			{
				tryExternal = false;
				obj = readSaveObject(saveFileNames[i], true);
			} else
			{
				obj = readSaveObject(saveFileNames[i], false);
				if(i == 0)
					tryExternal = true;
			}
			if(obj != null && (obj instanceof SaveData))
			{
				SaveData saveData = (SaveData) obj;
				// Copies field by field into the existing SaveData instead of replacing the
				// reference, so callers holding getSaveData() keep seeing the current values.
				copySaveData(this.saveData, saveData);
				// Clamps the volume to 0.05..1.0; a stored 0.0, for example, becomes 0.05.
				if(this.saveData.AudioVolume < 0.05F)
					this.saveData.AudioVolume = 0.05F;
				if(this.saveData.AudioVolume > 1.0F)
					this.saveData.AudioVolume = 1.0F;
				if(Globals.uiScreen != null)
					Globals.uiScreen.setMuted(!this.saveData.AudioOn);
				loaded = true;
			}
			if(loaded && i > 0)
				Globals.logInfo((new StringBuilder()).append("Load from ").append(saveFileNames[i]).append(" succeed!").toString());
			// The index moves on only after the external retry has been used.
			if(!loaded && !tryExternal)
				i++;
		} while(!loaded && i <= 2);
		if(i > 2 && i <= 2)
			restoreBackup("main", i - 1);
		if(!loaded)
			saveMain();
		Globals.resetTimers();

		return loaded;
	}

	/**
	 * Clears view, progress and scores but keeps name, timestamp and imei, so a profile reset
	 * after a failed check stays in its slot under the same name.
	 */
	public void resetProfile(SaveDataProfile saveDataProfile)
	{
		saveDataProfile.view = "";
		saveDataProfile.level = 0;
		saveDataProfile.portals_passed = 0;
		saveDataProfile.camp_score = 0;
		saveDataProfile.surv_score = 0;
		saveDataProfile.bang = 0;
		saveDataProfile.old_bang = 0;
	}

	/**
	 * Handles the rename dialog's answer, acting only on request code 100 and only while a name
	 * entry is pending. If the text is empty, or matches the name of a profile in slots 0..6, the
	 * dialog reopens with lastProfileName pre-filled.
	 */
	public void confirmProfileName(int type)
	{
		if(!nameEntryPending)
			return;
		if(type == 100)
		{	
			ElementScreen currentLevel = Globals.screenManager.getLevel(Globals.screenManager.getCurrentLevelName());
			if(Globals.gameEngine.registerCallbacks().getLastText().length() == 0)
			{
				if(currentLevel != null)
					currentLevel.setTouchable(false);
				ByteUtil.showTextInput(LocaleStrings.getString("profile.name.cannot.be.empty.please.type.different.unique.name"), lastProfileName, 100);
			}
			else
			{
				boolean nameExists = false;
				SaveDataProfile saveDataProfile = new SaveDataProfile();
				for(int slot = 0; slot < 7; slot++)
					if(Globals.saveData.loadSlotProfile(slot, saveDataProfile) && saveDataProfile.name.equals(Globals.gameEngine.registerCallbacks().getLastText()))
						nameExists = true;
				
				if(nameExists)
				{
					if(currentLevel != null)
						currentLevel.setTouchable(false);
					ByteUtil.showTextInput(LocaleStrings.getString("profile.named") + Globals.gameEngine.registerCallbacks().getLastText() + LocaleStrings.getString("is.already.exists.please.type.different.unique.name"), lastProfileName, 100);
				}
				else
				{
					// The accepted name is stored first, and saveOnExit() then writes the settings
					// and the current slot under it.
					currentProfile.name = Globals.gameEngine.registerCallbacks().getLastText();
					Globals.saveData.saveOnExit();
					// Must be cleared before commitProfile(), which arms nothing while a name
					// entry is pending.
					nameEntryPending = false;
					if(currentLevel != null)
						currentLevel.setTouchable(true);
					commitProfile();
					if(currentLevel == Globals.screenManager.getLevel("menu"))
						((MenuLevel)currentLevel).showProfileSelection();
				}
			}
		}
	}

	/**
	 * Copies namePrefix.dat byte for byte to namePrefix.bk0 in internal storage, sizing the buffer
	 * from available(). Returns true only if that copy was written; when there is no .dat file,
	 * any existing backup is left as it is.
	 */
	private boolean backupFile(String namePrefix)
	{
		boolean backupCreated = false;
		FileInputStream fis = null;
		int fileSize = 0;
		boolean bSuccess = true;

		for(int i = 0; i < saveFileNames.length; i++)
			saveFileNames[i] = "";
		
		saveFileNames[0] = (new StringBuilder()).append(namePrefix).append(".dat").toString();
		
		for(int i = 1; i <= 1; i++)
			saveFileNames[i] = (new StringBuilder()).append(namePrefix).append(".bk").append(i - 1).toString();

		try
		{
			fis = Globals.gameActivity.openFileInput(saveFileNames[0]);
			fileSize = fis.available();
		}
		catch(Exception ex)
		{
			bSuccess = false;
		}

		if(bSuccess)
		{
			bSuccess = false;
			
			byte[] b = new byte[fileSize];
			
			try
			{
				fis.read(b);
				fis.close();
				bSuccess = true;
			}
			catch(Exception ex)
			{
			}

			if(bSuccess)
				backupCreated = writeBytesFile(saveFileNames[1], b);
		}
		
		if(backupCreated == true)
			return true;
		else
			return false;
	}

	/**
	 * Writes no files itself: it sets retrySave and pendingSlot so that update() acts on the next
	 * loader state. While the loader is in state 1 it only sets saveRequested, for update() to
	 * retry later. Scores outside the scoresValid() bounds are reset first, and countdown is
	 * always set to zero.
	 */
	public void commitProfile()
	{
		if(Globals.loaderThread.getStateCode() == 1)
		{
			saveRequested = true;
			return;
		}
		if(saveData.currentSlot != -1 && !nameEntryPending)
		{
			if(!scoresValid(currentProfile))
				resetProfile(currentProfile);
			pendingSlot = saveData.currentSlot;
			retrySave = true;
			nameEntryPending = false;
			saveRequested = false;
		}
		countdown = 0.0f;
	}

	/**
	 * Writes the object twice, to the app-private file and to the same name in the external saves
	 * directory, and reports success if either write completed. A SaveDataProfile goes out as an
	 * int length, its writeProfile() bytes and checksumBytes() seeded by its timestamp; any other
	 * object is written with writeObject.
	 */
	private boolean writeSaveFile(String fileName, Object obj)
	{
		boolean bSuccess = false;
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		int checksumSeed = 0;

		try
		{
			fos = Globals.gameActivity.openFileOutput(fileName, Context.MODE_PRIVATE); 
		}
		catch(Exception ex)
		{
		}

		byte[] saveDataProfileBytes = null;
		
		if((obj instanceof SaveDataProfile))
		{
			SaveDataProfile saveDataProfile = (SaveDataProfile) obj;
			// The timestamp is the seed, so profileChecksum() can rebuild the same value from the
			// loaded profile alone.
			checksumSeed = saveDataProfile.timestamp;
			saveDataProfileBytes = serializeProfile(saveDataProfile);
		}
		
		if(fos != null)
		{
			try
			{
				oos = new ObjectOutputStream(fos);
			}
			catch(Exception ex)
			{
			}
			
			if(oos != null)
			{
				try
				{
					if((obj instanceof SaveDataProfile))
					{
						oos.writeInt(saveDataProfileBytes.length);
						oos.write(saveDataProfileBytes);
						oos.writeInt(checksumBytes(saveDataProfileBytes, checksumSeed));
					}
					else
						oos.writeObject(obj);
					
					bSuccess = true;
				}
				catch(Exception ex)
				{
				}
				
				try
				{
					oos.flush();
					oos.close();
				}
				catch(Exception ex)
				{
				}
			}
				
			try
			{
				fos.flush();
				fos.close();
			}
			catch(Exception ex)
			{
			}
		}

		// The external copy is tried even if the internal write failed; openExternalOutput()
		// returns null when no media is mounted.
		fos = openExternalOutput((new StringBuilder()).append("/ExampleStudio/saves/DevilryHuntressFree/").append(fileName).toString());
		
		if(fos != null)
		{
			oos = null;

			try
			{
				oos = new ObjectOutputStream(fos);
			}
			catch(Exception ex)
			{
			}
			
			if(oos != null)
			{
				try
				{
					if((obj instanceof SaveDataProfile))
					{
						oos.writeInt(saveDataProfileBytes.length);
						oos.write(saveDataProfileBytes);
						oos.writeInt(checksumBytes(saveDataProfileBytes, checksumSeed));
					}
					else
						oos.writeObject(obj);
					
					bSuccess = true;
				}
				catch(Exception ex)
				{
				}
				
				try
				{
					oos.flush();
					oos.close();
				}
				catch(Exception ex)
				{
				}
			}
				
			try
			{
				fos.flush();
				fos.close();
			}
			catch(Exception ex)
			{
			}
		}

		return bSuccess;
	}

	/**
	 * While this is true, update() holds a queued commit even after the countdown has ended.
	 */
	public void setInputLocked(boolean inputLocked)
	{
		this.inputLocked = inputLocked;
	}

	/**
	 * Copies every field; imei is copied element by element into the destination's own array, so
	 * the two profiles never share it.
	 */
	public void copyProfile(SaveDataProfile saveDataProfileDst, SaveDataProfile saveDataProfileSrc)
	{
		saveDataProfileDst.view = saveDataProfileSrc.view;
		saveDataProfileDst.name = saveDataProfileSrc.name;
		saveDataProfileDst.timestamp = saveDataProfileSrc.timestamp;
		saveDataProfileDst.level = saveDataProfileSrc.level;
		saveDataProfileDst.portals_passed = saveDataProfileSrc.portals_passed;
		saveDataProfileDst.camp_score = saveDataProfileSrc.camp_score;
		saveDataProfileDst.surv_score = saveDataProfileSrc.surv_score;
		saveDataProfileDst.bang = saveDataProfileSrc.bang;
		saveDataProfileDst.old_bang = saveDataProfileSrc.old_bang;
		for(int i = 0; i < saveDataProfileDst.imei.length; i++)
			saveDataProfileDst.imei[i] = saveDataProfileSrc.imei[i];

	}

	public SaveDataProfile getCurrentProfile()
	{
		return currentProfile;
	}

	/**
	 * The path must contain a slash. The part after the last slash is looked up among the
	 * app-private files, and failing that, the whole path is resolved under external storage if
	 * media is mounted. Example: "/d/3.dat" checks "3.dat" internally, then "d/3.dat" under the
	 * external storage directory.
	 */
	public boolean fileExists(String fileName)
	{
		boolean bExists = false;

		int pos = fileName.lastIndexOf('/');
		
		if(pos == -1)
			return false;
		
		String dirStr = fileName.substring(0, pos);
		String fileNameStr = fileName.substring(pos + 1);
		String fileList[] = new String[0];
		
		try
		{
			fileList = Globals.gameActivity.fileList();
		}
		catch(Exception ex)
		{
		}

		for(int i1 = 0; i1 < fileList.length; i1++)
		{
			if(!fileList[i1].equals(fileNameStr))
				continue;
			
			bExists = true;
			break;
		}

		if(bExists)
			return bExists;
		
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return false;
		
		File externalStorageDir = Environment.getExternalStorageDirectory();
		String externalStoragePath = externalStorageDir.getPath();
		File dir = new File(externalStoragePath + dirStr);
		File file = new File(dir, fileNameStr);
		
		return file.exists();
	}

	public void copySaveData(SaveData saveDataDst, SaveData saveDataSrc)
	{
		saveDataDst.currentSlot = saveDataSrc.currentSlot;
		saveDataDst.gameMode = saveDataSrc.gameMode;
		saveDataDst.userExit = saveDataSrc.userExit;
		saveDataDst.AudioVolume = saveDataSrc.AudioVolume;
		saveDataDst.AudioOn = saveDataSrc.AudioOn;
		saveDataDst.HDOn = saveDataSrc.HDOn;
		saveDataDst.Lang = saveDataSrc.Lang;
	}

	/**
	 * Parses the writeProfile() layout from startPos and reads the expected length from the buffer
	 * itself. For a view length of 4 at startPos and a name length of 3 at startPos + 9, the
	 * length is 1 + 1 + 8 + 6 + 32 = 48, and a shorter buffer returns false before any field is
	 * set. Chars are read two bytes each.
	 */
	public boolean readProfile(SaveDataProfile saveDataProfile, byte[] b, int startPos)
	{
		if(b == null || saveDataProfile == null || b.length == 0)
			return false;
		
		int i = 1 + 1 + b[startPos] * 2 + b[startPos + 1 + b[startPos] * 2] * 2 + 4 + 1 + 1 + 4 + 4 + 1 + 1 + 16;
		if(b.length < i + startPos)
			return false;

		int j = startPos;
		char c[] = new char[b[j]];
		j++;
		for(int k = 0; k < c.length; k++)
		{
			c[k] = ByteUtil.readChar(b, j);
			j += 2;
		}

		saveDataProfile.view = new String(c);
		c = new char[b[j]];
		j++;
		for(int k = 0; k < c.length; k++)
		{
			c[k] = ByteUtil.readChar(b, j);
			j += 2;
		}

		saveDataProfile.name = new String(c);
		saveDataProfile.timestamp = ByteUtil.readInt(b, j);
		j += 4;
		// level, portals_passed, bang and old_bang come back as signed bytes.
		saveDataProfile.level = b[j];
		j++;
		saveDataProfile.portals_passed = b[j];
		j++;
		saveDataProfile.camp_score = ByteUtil.readInt(b, j);
		j += 4;
		saveDataProfile.surv_score = ByteUtil.readInt(b, j);
		j += 4;
		saveDataProfile.bang = b[j];
		j++;
		saveDataProfile.old_bang = b[j];
		j++;
		for(int k = 0; k < saveDataProfile.imei.length; k++)
		{
			saveDataProfile.imei[k] = b[j];
			j++;
		}

		return true;
	}

	/**
	 * Reads one file from internal or external storage through the class-restricted stream. A
	 * serialized object, such as the level data in game.dat, is returned as it is; otherwise the
	 * stream is parsed as a length, a profile record and a checksum. A returned profile has its
	 * progress reset if the checksum is missing after a raw record or differs from
	 * profileChecksum(), or if its scores are out of range.
	 */
	public Object readSaveProfileFile(String fileName, boolean bExternalStorage)
	{
		Object obj = null;
		boolean bChecksumFailed = false;

		FileInputStream fis = null;
		
		if(bExternalStorage)
			fis = openExternalInput((new StringBuilder()).append("/ExampleStudio/saves/DevilryHuntressFree/").append(fileName).toString());
		else
		{
			try
			{
				fis = Globals.gameActivity.openFileInput(fileName);
			}
			catch(Exception ex)
			{
			}
		}
		
		if(fis != null)
		{
			ObjectInputStream ois = null;
			
			try
			{
				ois = openSaveStream(fis);
			}
			catch(Exception ex)
			{
			}

			if(ois != null)
			{
				try
				{
					obj = ois.readObject();
				}
				catch(Exception ex)
				{
				}
				
				// profiles are stored as length, raw bytes and checksum
				if(obj == null)
				{
					int length = 0;
					try
					{
						length = ois.readInt();
					}
					catch(Exception ex)
					{
						length = 0;
					}
					
					// A length outside 1..999 is treated as no profile, so obj stays null.
					if(length > 0 && length < 1000)
					{
						byte[] b = new byte[length];
						
						try
						{
							ois.read(b, 0, length);
						}
						catch(Exception ex)
						{
							b = null;
						}
						
						if(b != null)
						{
							obj = new SaveDataProfile();
							// Marks that the record came from raw bytes, so a missing trailing
							// checksum below counts as a failure.
							bChecksumFailed = true;
							if(!readProfile((SaveDataProfile)obj, b, 0))
							{
								obj = null;
								bChecksumFailed = false;
							}
						}
					}
				}
				
				if(obj instanceof SaveDataProfile)
				{	
					boolean bCSReadSuccess = false;
					int storedChecksum = 0;
			
					try
					{
						storedChecksum = ois.readInt();
						bCSReadSuccess = true;
					} 
					catch (Exception ex)
					{
						bCSReadSuccess = false;
					}
					
					// A profile that came through readObject never has this flag set, so only a
					// checksum that differs, or bad scores, resets it.
					if(bChecksumFailed && !bCSReadSuccess)
						resetProfile((SaveDataProfile)obj);
					
					if(bCSReadSuccess && profileChecksum((SaveDataProfile)obj) != storedChecksum)
						resetProfile((SaveDataProfile)obj);

					if(!scoresValid((SaveDataProfile)obj))
						resetProfile((SaveDataProfile)obj);
				}
				
				try
				{
					ois.close();
				}
				catch(Exception ex)
				{
				}
			}
			
			try
			{
				fis.close();
			}
			catch(Exception ex)
			{
			}
		}

		return obj;
	}

	/**
	 * Writes a new profile to slot.dat without touching currentProfile or currentSlot, and makes
	 * no backup first. The profile starts on the "help" view, takes the current Unix time in
	 * seconds as its timestamp, and takes up to 16 chars of Globals.deviceImei converted by
	 * charToByte. Returns 0, 1 for a bad slot or an empty name, or 2 if neither copy was written.
	 */
	public int createProfile(int slot, String name)
	{
		if(slot < 0 || slot >= 7)
			return 1;
		if(name.length() == 0)
			return 1;

		SaveDataProfile saveDataProfile = new SaveDataProfile();
		saveDataProfile.view = "help";
		saveDataProfile.name = name;
		saveDataProfile.timestamp = (int) (System.currentTimeMillis() / 1000L);
		int len = Math.min(saveDataProfile.imei.length, Globals.deviceImei.length());
		for(int i = 0; i < len; i++)
			saveDataProfile.imei[i] = ByteUtil.charToByte(Globals.deviceImei.charAt(i));

		if(writeSaveFile((new StringBuilder()).append(slot).append(".dat").toString(), saveDataProfile))
			return 0;
		else
			return 2;
	}

	/**
	 * Writes the settings internally and externally; each copy is the object followed by
	 * Globals.firstRun as a boolean, which readSaveObject() reads past. Succeeds if either copy's
	 * object was written.
	 */
	private boolean writeSaveObject(String fileName, Object obj)
	{
		boolean bSuccess = false;
		ObjectOutputStream oos = null;
		FileOutputStream fos = null;
		
		try
		{
			fos = Globals.gameActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
		}
		catch(Exception ex)
		{
		}
		
		if(fos != null)
		{
			oos = null;

			try
			{
				oos = new ObjectOutputStream(fos);
			} 
			catch (Exception ex) 
			{
			}

			if(oos != null)
			{
				try
				{
					oos.writeObject(obj);
					bSuccess = true;
				}
				catch(Exception ex)
				{
				}

				try
				{
					oos.writeBoolean(Globals.firstRun);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}

				try
				{
					oos.flush();
					oos.close();
				}
				catch(Exception ex)
				{
				}
			}
						
			try
			{
				fos.flush();
				fos.close();
			}
			catch(Exception ex)
			{
			}
		}

		fos = openExternalOutput("/ExampleStudio/saves/DevilryHuntressFree/" + fileName);
		if(fos != null)
		{
			oos = null;

			try
			{
				oos = new ObjectOutputStream(fos);
			} 
			catch (Exception ex) 
			{
			}
				
			if(oos != null)
			{
				try
				{
					oos.writeObject(obj);
					bSuccess = true;
				}
				catch(Exception ex)
				{
				}

				try
				{
					oos.writeBoolean(Globals.firstRun);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}

				try
				{
					oos.flush();
					oos.close();
				}
				catch(Exception ex)
				{
				}
			}
			
			try
			{
				fos.flush();
				fos.close();
			}
			catch(Exception ex)
			{
			}
		}

		return bSuccess;
	}

	public SaveData getSaveData()
	{
		return saveData;
	}

	/**
	 * A slot counts as present if fileExists() finds slot.dat in either store, or if only its
	 * internal slot.bk0 remains, which loadSlot() can still fall back to.
	 */
	public boolean hasSaveSlot(int slot)
	{
		if(fileExists("/ExampleStudio/saves/DevilryHuntressFree/" + slot + ".dat"))
			return true;
		
		for(int i = 0; i < saveFileNames.length; i++)
			saveFileNames[i] = "";
		
		saveFileNames[0] = (new StringBuilder()).append(slot).append(".dat").toString();
		
		for(int i = 1; i <= 1; i++)
			saveFileNames[i] = (new StringBuilder()).append(slot).append(".bk").append(i - 1).toString();

		String fileList[] = new String[0]; 
		
		try
		{
			fileList = Globals.gameActivity.fileList();
		}
		catch(Exception ex)
		{
		}

		boolean bSlotExists = false;
		
		for(int i = 0; i < fileList.length; i++)
		{
			for(int j = 0; j < 2; j++)
				if(fileList[i].equals(saveFileNames[j]))
				{
					bSlotExists = true;
					break;
				}

			if(bSlotExists)
				break;
		}

		return bSlotExists;
	}

	/**
	 * Splits the path at its last slash, creates that directory under external storage and opens
	 * the file for overwriting; returns null if media is not mounted, the path has no slash, or
	 * the open fails.
	 */
	public FileOutputStream openExternalOutput(String fileName)
	{
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		
		int i_last_slash = fileName.lastIndexOf('/');
		
		if(i_last_slash == -1)
			return null;
		
		String dirStr = fileName.substring(0, i_last_slash);
		String fileNameStr = fileName.substring(i_last_slash + 1);
		File esd = Environment.getExternalStorageDirectory();
		String epath = esd.getPath();
		
		File dir = new File(epath + dirStr);
		File currentFile = new File(dir, fileNameStr);

		FileOutputStream fos = null;

		try
		{
			dir.mkdirs();
			fos = new FileOutputStream(currentFile);
		}
		catch(Exception ex)
		{
		}

		return fos;
	}

	// the classes the save files hold: main.dat, the slot files and game.dat (a board's Object[])
	private static final String[] SAVE_CLASSES = { SaveData.class.getName(), SaveDataProfile.class.getName(), "[B",
		"[Ljava.lang.Object;", "[L" + KrHolder.Kr.class.getName() + ";", KrHolder.Kr.class.getName(),
		GameLogic.SaveData.class.getName(), "java.lang.Integer", "java.lang.Float", "java.lang.Number" };

	/**
	 * Rejects any class whose name is not in SAVE_CLASSES with an InvalidClassException. Both
	 * readObject callers catch it and treat the file as unreadable, so only the listed types can
	 * be created from a file.
	 */
	private ObjectInputStream openSaveStream(FileInputStream fis) throws IOException
	{
		return new ObjectInputStream(fis)
		{
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				if(!Arrays.asList(SAVE_CLASSES).contains(desc.getName()))
					throw new InvalidClassException(desc.getName(), "not a save class");
				return super.resolveClass(desc);
			}
		};
	}

	/**
	 * Reads one serialized object, then reads and discards the boolean that writeSaveObject()
	 * appends; returns null if the file is missing, a class is rejected, or reading fails.
	 */
	public Object readSaveObject(String fileName, boolean bExternalStorage)
	{
		Object obj = null;

		FileInputStream fis = null;
		
		if(bExternalStorage)
			fis = openExternalInput("/ExampleStudio/saves/DevilryHuntressFree/" + fileName);
		else
		{
			try
			{
				fis = Globals.gameActivity.openFileInput(fileName);
			}
			catch(Exception ex)
			{
			}
		}
	
		if(fis != null)
		{
			ObjectInputStream ois = null;
			
			try
			{
				ois = openSaveStream(fis);
			}
			catch(Exception ex)
			{
			}

			if(ois != null)
			{
				try
				{
					obj = ois.readObject();
				}
				catch(Exception ex)
				{
				}

				try
				{
					ois.readBoolean();
				}
				catch(Exception ex)
				{
					Globals.logException(ex);
				}

				try
				{
					ois.close();
				}
				catch(Exception ex)
				{
				}
			}
			
			try
			{
				fis.close();
			}
			catch(Exception ex)
			{
			}
		}

		return obj;
	}

	public boolean writeBytesFile(String fileName, byte[] dataB)
	{
		return writeBytes(fileName, dataB, -1);
	}

	/**
	 * A dataSize of -1 writes the whole array; any other value writes that many leading bytes.
	 * Writes to internal storage only.
	 */
	public boolean writeBytes(String fileName, byte[] dataB, int dataSize)
	{
		boolean bSuccess = false;

		int size = 0;
		
		if(dataB != null)
		{
			size = dataSize;
			if(dataSize == -1)
				size = dataB.length;
		}
		
		FileOutputStream fos = null;
		
		try
		{ 
			fos = Globals.gameActivity.openFileOutput(fileName, Context.MODE_PRIVATE);
		}
		catch(Exception ex)
		{
		}

		if(fos != null)
		{
			try
			{
				fos.write(dataB, 0, size);
				bSuccess = true;
			}
			catch(Exception ex) 
			{
			} 

			try
			{
				fos.flush();
				fos.close();
			}
			catch(Exception ex)
			{
			}
		}
		return bSuccess;
	}

	public boolean loadSlot(int slot, boolean loadLevel)
	{
		return loadSlotInto(slot, loadLevel, currentProfile);
	}

	/**
	 * Reads a slot into the caller's profile without restoring level data; used for name checks
	 * and free-slot searches.
	 */
	public boolean loadSlotProfile(int slot, SaveDataProfile saveDataProfile)
	{
		return loadSlotInto(slot, false, saveDataProfile);
	}

	/**
	 * Uses the same fallback order as loadMain(): slot.dat internally, slot.dat externally, then
	 * slot.bk0 internally. A profile counts as loaded only if its name is nonempty; one with an
	 * empty name is logged and the next file is tried.
	 */
	private boolean loadSlotInto(int slot, boolean loadLevel, SaveDataProfile saveDataProfile)
	{
		for(int i = 0; i < saveFileNames.length; i++)
			saveFileNames[i] = "";
		
		saveFileNames[0] = (new StringBuilder()).append(slot).append(".dat").toString();
		for(int i = 1; i <= 1; i++)
			saveFileNames[i] = (new StringBuilder()).append(slot).append(".bk").append(i - 1).toString();

		int i = 0;
		boolean bSuccess = false;
		boolean bFileTryExternal = false;

		do
		{
			if(i > 0)
				Globals.logInfo((new StringBuilder()).append("Trying to load ").append(saveFileNames[i]).append(" after read error").toString());
			
			Object obj;
			
			if(bFileTryExternal)
			{
				bFileTryExternal = false;
				obj = readSaveProfileFile(saveFileNames[i], true);
			}
			else
			{
				obj = readSaveProfileFile(saveFileNames[i], false);
				
				if(i == 0)
					bFileTryExternal = true;
			}
			
			if(obj != null && (obj instanceof SaveDataProfile))
			{
				SaveDataProfile loaded = (SaveDataProfile) obj;
				
				if(loaded.name.length() > 0)
				{
					copyProfile(saveDataProfile, loaded);
					if(loadLevel)
					{
						// game.dat is read through readSaveProfileFile(), whose readObject path
						// returns the stored level data unchanged; the internal copy is preferred.
						obj = readSaveProfileFile("game.dat", false);
						if(obj == null)
							obj = readSaveProfileFile("game.dat", true);
						try
						{
							// Level data is given back only when the player did not exit
							// explicitly and the profile was saved on a level other than "menu".
							if(obj != null && !this.getSaveData().userExit && saveDataProfile.view.length() > 0 && !(saveDataProfile.view).equals("menu"))
								Globals.screenManager.setLevelData(saveDataProfile.view, obj);
						}
						catch(Exception ex)
						{
						}
							
					}
					bSuccess = true;
				}
				else
					Globals.logInfo((new StringBuilder()).append(LocaleStrings.getString("error.load.slot")).append(slot).append(LocaleStrings.getString("has.profile.with.empty.name")).toString());
			}
			
			if(bSuccess && i > 0)
				Globals.logInfo((new StringBuilder()).append("Load from ").append(saveFileNames[i]).append(" succeed!").toString());
			
			if(!bSuccess && !bFileTryExternal)
				i++;
		} 
		while(!bSuccess && i <= 2);
		
		if(i > 2 && i <= 2)
			restoreBackup((new StringBuilder()).append(slot).toString(), i - 1);

		return bSuccess;
	}

	/**
	 * Copies saveFileNames[startFileNumberIndex] to the following index, repeating until the
	 * source index passes 1. A start of 0 copies slot.dat to slot.bk0, and a start of 1 returns at
	 * once.
	 */
	private void restoreBackup(String namePrefix, int startFileNumberIndex)
	{
		if(startFileNumberIndex == 1)
			return;
		
		FileInputStream fis = null;
		int fileSize = 0;

		for(int i = 0; i < saveFileNames.length; i++)
			saveFileNames[i] = "";
		
		saveFileNames[0] = (new StringBuilder()).append(namePrefix).append(".dat").toString();
		
		for(int i = 1; i <= 1; i++)
			saveFileNames[i] = (new StringBuilder()).append(namePrefix).append(".bk").append(i - 1).toString();

		boolean bSrcFileCorrect = true;
		int dstFileNumberIndex = 1;
		
		do
		{
			bSrcFileCorrect = true;
			
			try
			{
				fis = Globals.gameActivity.openFileInput(saveFileNames[startFileNumberIndex]);
				fileSize = fis.available();
			}
			catch(Exception ex)
			{
				bSrcFileCorrect = false;
			}

			if(bSrcFileCorrect)
			{
				bSrcFileCorrect = false;
				
				byte[] b = new byte[fileSize];
				
				try
				{
					fis.read(b);
					fis.close();
					bSrcFileCorrect = true;
				}
				catch(Exception ex)
				{
				}
				
				if(bSrcFileCorrect)
					writeBytesFile(saveFileNames[dstFileNumberIndex], b);
			}
			
			startFileNumberIndex++;
			dstFileNumberIndex++;
		} 
		while(startFileNumberIndex <= 1);
	}

	/**
	 * Clears currentSlot first if it is the slot being deleted, then removes slot.dat and slot.bk0
	 * internally and slot.dat externally, and saves main so the cleared slot is stored. Delete
	 * failures are ignored.
	 */
	public void deleteSlot(int slot)
	{
		if(this.getSaveData().currentSlot == slot)
			this.getSaveData().currentSlot = -1;
		
		try
		{
			Globals.gameActivity.deleteFile(slot + ".dat");
		}
		catch(Exception ex)
		{
		}

		for(int i = 0; i < 1; i++)
		{
			try
			{
				Globals.gameActivity.deleteFile(slot + ".bk" + i);
			}
			catch(Exception ex)
			{
			}
		}
		
		if(Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
		{
			File externalStorageDir = Environment.getExternalStorageDirectory();
			String externalStoragePath = externalStorageDir.getPath();
			// substring(0, 40) keeps the directory path without its trailing slash.
			File dir = new File(externalStoragePath + "/ExampleStudio/saves/DevilryHuntressFree/".substring(0, 40));
			File file = new File(dir, slot + ".dat");
			try
			{
				file.delete();
			}
			catch(Exception ex)
			{
			}
		}

		this.saveMain();
	}

	/**
	 * Returns true only if the name is nonempty, no slot 0..6 holds a profile with exactly that
	 * name, and createProfile() succeeds; settings are then saved with saveMain().
	 */
	public boolean createUniqueProfile(int slot, String name)
	{
		if(name.length() > 0)
		{	
			boolean nameExists = false;
			SaveDataProfile saveDataProfile = new SaveDataProfile();
			
			{
				try
				{
					Globals.gameActivity.fileList();
				}
				catch(Exception e)
				{
				}
			}
			
			for(int i1 = 0; i1 < 7; i1++)
				if(Globals.saveData.loadSlotProfile(i1, saveDataProfile) && saveDataProfile.name.equals(name))
					nameExists = true;
			
			if(nameExists)
				return false;

			if(createProfile(slot, name) != 0)
				return false;
			this.saveMain();
			return true;
		}
		else
			return false;
	}

	/**
	 * Does the same as openExternalOutput() but for reading and without creating directories;
	 * returns null if media is not mounted, the path has no slash, or the file cannot be opened.
	 */
	public FileInputStream openExternalInput(String fileName)
	{
		if(!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
			return null;
		
		int last_slash = fileName.lastIndexOf('/');
		
		if(last_slash == -1)
			return null;
		
		String dirStr = fileName.substring(0, last_slash);
		String fileNameStr = fileName.substring(last_slash + 1);
		File esd = Environment.getExternalStorageDirectory();
		String epath = esd.getPath();
		
		File dir = new File(epath + dirStr);
		File currentFile = new File(dir, fileNameStr);

		FileInputStream fis = null;

		try
		{
			fis = new FileInputStream(currentFile);
		}
		catch(Exception ex)
		{
		}
		
		return fis;
	}

	/**
	 * One slot's profile; slot files store it through writeProfile() and readProfile() rather than
	 * default serialization, and mergeOnlineProfiles() also fills it from the loader thread.
	 */
	public static class SaveDataProfile implements Serializable
	{
		private static final long serialVersionUID = 1L;

		public String view;
		public String name;
		public int timestamp;
		public int level;
		public int portals_passed;
		public int camp_score;
		public int surv_score;
		public int bang;
		public int old_bang;
		/**
		 * Always 16 bytes: writeProfile() and readProfile() move exactly 16, and copyProfile()
		 * copies by the destination's length.
		 */
		public byte imei[];

		public SaveDataProfile()
		{
			view = "";
			name = "";
			timestamp = 0;
			level = 0;
			portals_passed = 0;
			camp_score = 0;
			surv_score = 0;
			bang = 0;
			old_bang = 0;
			imei = (new byte[]{ 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 });
		}
	}

	/**
	 * Settings written whole by writeSaveObject(); the defaults leave no slot selected, mark an
	 * explicit exit, and turn sound and HD on.
	 */
	public static class SaveData implements Serializable
	{
		private static final long serialVersionUID = 1L;
		public int currentSlot;
		public int gameMode;
		public boolean userExit;
		public boolean HDOn;
		public float AudioVolume;
		public boolean AudioOn;
		public int Lang;

		public SaveData()
		{
			currentSlot = -1;
			gameMode = 0;
			// Starting as true means saveSlot() clears the view and writes no game.dat until the
			// flag is set to false.
			userExit = true;
			HDOn = true;
			AudioVolume = 0.0f;
			AudioOn = true;
			Lang = 0;
		}
	}
}
