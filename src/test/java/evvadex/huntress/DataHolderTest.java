/*
 * Checks the save store: main.dat, the slot files, their .bk0 copies and their checks. Each test
 * saves through DataHolder, then reads back through a new DataHolder, so only what reached the
 * files counts. Some tests change the files directly to see the fallback to the backup, the reset
 * of a profile that fails its checks, and the refusal of a foreign object. setUp gives each test
 * an activity for its file directory and a fixed device id, and makes the holder under test the
 * game's own.
 */
package evvadex.huntress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Saves: main.dat and the slot files with their .bk0 backups and checksums. */
@RunWith(RobolectricTestRunner.class)
public class DataHolderTest {
	private DataHolder data;

	@Before
	public void setUp() {
		Game.gameActivity = Robolectric.buildActivity(main.class).get();
		Game.deviceImei = "0123456789abcdef";
		Game.uiScreen = null;
		Game.saveData = data = new DataHolder();
	}

	/** Creates slot 0 and saves it at each of the levels given, as the game does. */
	private void saveLevels(int... levels) {
		// The levels are saved one after another; after two saves the backup holds the earlier
		// one, which the damaged-file test relies on.
		assertTrue(data.createUniqueProfile(0, "Ann"));
		assertTrue(data.loadSlot(0, false));
		for (int level : levels) {
			data.getCurrentProfile().level = level;
			// saveSlot returns 0 on success.
			assertEquals(0, data.saveSlot(0));
		}
	}

	private DataHolder.SaveDataProfile reread() {
		DataHolder.SaveDataProfile profile = new DataHolder.SaveDataProfile();
		// A new holder reads from the files rather than from the memory of data.
		assertTrue(new DataHolder().loadSlotProfile(0, profile));
		return profile;
	}

	private File file(String name) {
		return Game.gameActivity.getFileStreamPath(name);
	}

	@Test
	public void mainAndSlotFilesAreWrittenWithBackupsAndReadBackByANewHolder() {
		data.getSaveData().Lang = 2;
		data.getSaveData().currentSlot = 0;
		saveLevels(3, 7);
		data.getSaveData().HDOn = false;
		data.saveMain();
		assertTrue(Arrays.asList(Game.gameActivity.fileList()).containsAll(Arrays.asList("main.dat", "main.bk0", "0.dat", "0.bk0")));

		DataHolder next = new DataHolder();
		assertTrue(next.loadMain());
		assertEquals(2, next.getSaveData().Lang);
		assertEquals(0, next.getSaveData().currentSlot);
		assertEquals(false, next.getSaveData().HDOn);
		DataHolder.SaveDataProfile profile = reread();
		assertEquals("Ann", profile.name);
		assertEquals(7, profile.level);
	}

	@Test
	public void aDamagedSlotFileFallsBackToItsBackup() throws IOException {
		saveLevels(3, 7);
		try (RandomAccessFile f = new RandomAccessFile(file("0.dat"), "rw")) {
			// Writing over the first four bytes spoils 0.dat, so the profile comes from 0.bk0,
			// which holds the save at level 3.
			f.write(new byte[] { 1, 2, 3, 4 });
		}
		DataHolder.SaveDataProfile profile = reread();
		assertEquals("Ann", profile.name);
		assertEquals(3, profile.level);
	}

	@Test
	public void aProfileWhoseChecksumOrScoresFailIsReset() throws IOException {
		saveLevels(7);
		try (RandomAccessFile f = new RandomAccessFile(file("0.dat"), "rw")) {
			// Flipping the lowest bit of the last byte leaves a readable file whose check fails,
			// so the profile comes back with its name but at level 0.
			f.seek(f.length() - 1);
			int last = f.read();
			f.seek(f.length() - 1);
			f.write(last ^ 1);
		}
		DataHolder.SaveDataProfile profile = reread();
		assertEquals("Ann", profile.name);
		assertEquals(0, profile.level);

		data.getCurrentProfile().level = 7;
		// A score of 300000 at level 7 fails the score check, so both values read back as 0.
		data.getCurrentProfile().camp_score = 300000;
		data.saveSlot(0);
		profile = reread();
		assertEquals(0, profile.level);
		assertEquals(0, profile.camp_score);
	}

	@Test
	public void aProfileKeepsItsOwnDeviceBytesAndSavesWithMainsShortStandInId() {
		Game.deviceImei = "666666666666666"; // main's stand-in for an all-zero IMEI
		saveLevels(3);
		Game.deviceImei = "0123456789abcdef";
		// After the device id changes, saving still succeeds, and the profile still reads back at
		// level 3 with byte 15 of its stored id at 0.
		assertEquals(0, data.saveSlot(0));
		assertEquals(3, reread().level);
		assertEquals(0, reread().imei[15]);
	}

	@Test
	public void aSaveFileHoldingAnotherClassIsNotDeserialized() throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file("main.dat")))) {
			// An ArrayList is a valid serialized object of the wrong class, and readSaveObject
			// returns null for it.
			out.writeObject(new java.util.ArrayList<String>());
		}
		assertNull(data.readSaveObject("main.dat", false));
	}
}
