/*
 * Drives the front-end screens by key presses in one emulator that the whole class shares.
 * toTheMainMenu moves the sound prompt's cursor to index 1, then passes the title until screen
 * state 0. Each navigating test opens a main-menu item, checks GameCanvas fields read directly or
 * by reflection, and returns to state 0 for the next test. Tests that change the shared score
 * tables or editIndex put them back before they end. nothingDied runs after all tests and fails if
 * any thread died with an uncaught throwable.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Method;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The front-end jobs, each from the main menu and back to it, in one run of the Midlet. */
public class FrontEndTest {
	private static Emulator emulator;

	@BeforeClass
	public static void toTheMainMenu() throws Exception {
		emulator = Emulator.start("memory");
		emulator.waitForState(-7);
		// Allows at most ten presses and rereads selectedIndex before each one, so it stops as
		// soon as the cursor is on index 1 and cannot loop forever if it never gets there.
		for (int i = 0; i < 10 && (Integer) emulator.get("selectedIndex") != 1; i++) {
			emulator.press(Emulator.LEFT); // the sound prompt's cursor to "No"
		}
		emulator.pressUntil(Emulator.FIRE, -3);
		emulator.pressUntil(Emulator.FIRE, 0);
	}

	@AfterClass
	public static void nothingDied() {
		assertNull(Emulator.died);
	}

	/**
	 * Waits for state 0 first. The DOWN presses count from wherever the cursor stands, which the
	 * callers expect to be item 0. FIRE is then repeated until the screen changes and the given
	 * state appears.
	 */
	private void openMenuItem(int item, int state) throws Exception {
		emulator.waitForState(0);
		for (int i = 0; i < item; i++) {
			emulator.press(Emulator.DOWN);
		}
		emulator.pressUntil(Emulator.FIRE, state);
	}

	private int selected() throws Exception {
		return (Integer) emulator.get("selectedIndex");
	}

	@Test
	public void soundPromptNoIsSilentAndTheMainMenuWraps() throws Exception {
		// Mode 2 is what the "No" answer in toTheMainMenu leaves behind.
		assertEquals(2, GameCanvas.soundMode);
		emulator.waitForState(0);
		// UP from 0 lands on 5 and DOWN from 5 lands on 0, so the six items wrap both ways.
		emulator.press(Emulator.UP);
		assertEquals(5, selected());
		emulator.press(Emulator.DOWN);
		assertEquals(0, selected());
	}

	@Test
	public void optionsCycleTheSoundModeAndMoveTheVolumeInSteps() throws Exception {
		openMenuItem(3, 4);
		emulator.press(Emulator.FIRE);
		assertEquals(0, GameCanvas.soundMode); // 2 wraps to 0
		emulator.press(Emulator.FIRE);
		assertEquals(1, GameCanvas.soundMode);
		emulator.press(Emulator.UP); // wraps to the volume slider
		emulator.press(Emulator.LEFT);
		// The volume results fit steps of 20. From 80, four LEFT presses reach 0 and the fifth
		// tests the floor. From 0, five RIGHT presses reach 100 and the sixth tests the ceiling.
		assertEquals(80, SoundManager.volume);
		for (int i = 0; i < 5; i++) {
			emulator.press(Emulator.LEFT);
		}
		assertEquals(0, SoundManager.volume); // never below 0
		for (int i = 0; i < 6; i++) {
			emulator.press(Emulator.RIGHT);
		}
		assertEquals(100, SoundManager.volume); // never above 100
		emulator.pressUntil(Emulator.SOFT_RIGHT, 0);
	}

	@Test
	public void keySetupBindsADigitAndRefusesAKeyAlreadyBound() throws Exception {
		openMenuItem(3, 4);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.pressUntil(Emulator.FIRE, 19);
		emulator.press('1'); // up/jump on 1
		short[] keys = keyCodes();
		assertEquals('1', keys[0]);
		emulator.press(Emulator.DOWN); // to "left"
		emulator.press('1'); // already bound to up: refused
		assertEquals('4', keyCodes()[1]);
		assertEquals(132, emulator.get("messageId"));
		emulator.press(Emulator.SOFT_RIGHT); // back to the defaults
		// SOFT_RIGHT restores all twelve defaults, which puts slot 0 back from '1' to '2'.
		assertArrayEquals(new short[] { '2', '4', '6', '8', '5', '7', '9', '0', '1', '3', '*', '#' }, keyCodes());
		for (int i = 0; i < 11; i++) {
			emulator.press(Emulator.DOWN);
		}
		emulator.pressUntil(Emulator.FIRE, 2); // all twelve distinct: the controls list
		emulator.pressUntil(Emulator.SOFT_RIGHT, 0);
	}

	private short[] keyCodes() throws Exception {
		return (short[]) emulator.get("keyCodes");
	}

	@Test
	public void resetScoresRestoresTheChosenTable() throws Exception {
		// The entry is set to 99 first, so the assertion below passes only if the reset really
		// rewrote table 1.
		GameCanvas.highScoreValues[1][0] = 99;
		openMenuItem(3, 4);
		emulator.press(Emulator.DOWN);
		emulator.pressUntil(Emulator.FIRE, 23);
		emulator.press(Emulator.DOWN); // the second table
		emulator.pressUntil(Emulator.FIRE, 14);
		emulator.press(Emulator.UP); // "No" is selected first
		emulator.pressUntil(Emulator.FIRE, 3);
		assertArrayEquals(new int[] { 6, 5, 4, 3, 2 }, GameCanvas.highScoreValues[1]);
		emulator.pressUntil(Emulator.SOFT_RIGHT, 0);
	}

	@Test
	public void highScoresControlsAndHelpScreensOpenAndGoBack() throws Exception {
		openMenuItem(2, 3);
		emulator.press(Emulator.RIGHT);
		assertEquals(1, GameCanvas.screenCounter); // the second table
		emulator.pressUntil(Emulator.SOFT_RIGHT, 0);
		openMenuItem(1, 2);
		for (int i = 0; i < 14; i++) {
			emulator.press(Emulator.DOWN);
		}
		// Fourteen presses go past the end, so 60 shows that scrolling is clamped.
		assertEquals(60, GameCanvas.screenCounter); // the list scrolls to its end and stops
		emulator.pressUntil(Emulator.SOFT_RIGHT, 0);
		openMenuItem(4, 5);
		emulator.pressUntil(Emulator.FIRE, 21);
		emulator.pressUntil(Emulator.SOFT_RIGHT, 5);
		emulator.press(Emulator.DOWN);
		emulator.pressUntil(Emulator.FIRE, 22);
		emulator.pressUntil(Emulator.SOFT_RIGHT, 5);
		emulator.pressUntil(Emulator.SOFT_RIGHT, 0);
	}

	@Test
	public void exitConfirmNoStays() throws Exception {
		openMenuItem(5, 6);
		emulator.pressUntil(Emulator.FIRE, 0); // "No" is selected first
	}

	@Test
	public void highScoresInsertInOrderAndDropTheLast() throws Exception {
		// The method is private, so it is fetched by reflection.
		Method insert = GameCanvas.class.getDeclaredMethod("insertHighScore", int.class, int.class);
		insert.setAccessible(true);
		GameCanvas.initDefaultScores();
		insert.invoke(emulator.canvas, 8000, 0);
		// 8000 goes in at index 2, ahead of the equal 8000 already there. The entries below it
		// shift down one place and the last one falls off.
		assertArrayEquals(new int[] { 10000, 9000, 8000, 8000, 7000 }, GameCanvas.highScoreValues[0]);
		assertEquals(2, emulator.get("editIndex"));
		insert.invoke(emulator.canvas, 5, 0);
		assertEquals(2, emulator.get("editIndex")); // below every entry: nothing changes
		// Restores the defaults and editIndex -1 so that later tests see the shared state
		// unchanged.
		GameCanvas.initDefaultScores();
		emulator.set("editIndex", -1);
	}
}
