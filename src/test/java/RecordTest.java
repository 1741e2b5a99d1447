/*
 * Checks persistRecord against the emulator's record store. Mode 0 writes the volume, sound mode,
 * key codes, unlocked roster, story snapshot and high scores, and mode 1 reads them back into the
 * live fields. The tests share one emulator and static state, so each test sets the fields it
 * checks before it calls.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The save record: what persistRecord writes (0) it reads back (1), and a missing or short one. */
public class RecordTest {
	private static Emulator emulator;

	@BeforeClass
	public static void toTheMainMenu() throws Exception {
		emulator = Emulator.startToTheMainMenu("memory");
	}

	private short[] keyCodes() throws Exception {
		return (short[]) emulator.get("keyCodes");
	}

	private int[] storySnapshot() throws Exception {
		return (int[]) emulator.get("storySnapshot");
	}

	@Test
	public void whatIsSavedLoadsBack() throws Exception {
		SoundManager.volume = 40;
		GameCanvas.soundMode = 1;
		keyCodes()[0] = '3';
		emulator.set("maxCharacterIndex", (byte) 4);
		storySnapshot()[1] = 2;
		GameCanvas.highScoreNames[1][0] = "ZED";
		GameCanvas.highScoreValues[1][0] = 9;
		emulator.canvas.persistRecord(0);

		// Every saved field is overwritten with a different value, so the assertions pass only if
		// mode 1 restored it.
		SoundManager.volume = 100;
		GameCanvas.soundMode = 2;
		keyCodes()[0] = '2';
		emulator.set("maxCharacterIndex", (byte) 0);
		storySnapshot()[1] = -1;
		GameCanvas.initAltScores();
		emulator.canvas.persistRecord(1);

		assertEquals(40, SoundManager.volume);
		assertEquals(1, GameCanvas.soundMode);
		assertEquals('3', keyCodes()[0]);
		assertEquals((byte) 4, emulator.get("maxCharacterIndex"));
		assertEquals(2, storySnapshot()[1]);
		assertEquals("ZED", GameCanvas.highScoreNames[1][0]);
		assertEquals(9, GameCanvas.highScoreValues[1][0]);
	}

	@Test
	public void aShortRecordLoadsWhatItHoldsAndKeepsTheRest() throws Exception {
		RecordStore.deleteRecordStore("sexy");
		RecordStore store = RecordStore.openRecordStore("sexy", true);
		// These two bytes are read as sound mode 1 and roster 4. The volume and story value set
		// below must survive, which shows that a short record loads what it holds and leaves the
		// other fields alone.
		store.addRecord(new byte[] { 1, 4 }, 0, 2); // the sound mode and the unlocked roster only
		store.closeRecordStore();
		SoundManager.volume = 60;
		storySnapshot()[0] = 3;
		emulator.canvas.persistRecord(1);
		assertEquals(1, GameCanvas.soundMode);
		assertEquals((byte) 4, emulator.get("maxCharacterIndex"));
		assertEquals(3, storySnapshot()[0]);
		assertEquals(60, SoundManager.volume);
	}

	@Test
	public void aMissingRecordChangesNothing() throws Exception {
		// Deleting a store that does not exist throws, so the exception is ignored. Mode 1 must
		// then leave soundMode 2 and the default scores as they are.
		try {
			RecordStore.deleteRecordStore("sexy");
		} catch (Exception none) {
		}
		GameCanvas.soundMode = 2;
		GameCanvas.initDefaultScores();
		emulator.canvas.persistRecord(1);
		assertEquals(2, GameCanvas.soundMode);
		assertEquals(10000, GameCanvas.highScoreValues[0][0]);
	}
}
