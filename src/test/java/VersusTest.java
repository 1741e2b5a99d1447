import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The modes that open once the story is finished, in one run of the Midlet. */
public class VersusTest {
	private static Emulator emulator;

	@BeforeClass
	public static void toTheMainMenuWithTheRosterUnlocked() throws Exception {
		emulator = Emulator.startToTheMainMenu("memory");
		// As after the story's last opponent: every fighter and mode unlocked, the tutorial seen.
		emulator.set("maxCharacterIndex", (byte) 4);
		emulator.canvas.hintState = 3;
	}

	@AfterClass
	public static void nothingDied() {
		assertNull(Emulator.died);
	}

	@Test
	public void timedRoundBetweenTwoPickedFighters() throws Exception {
		emulator.waitForState(0);
		emulator.pressUntil(Emulator.FIRE, 12);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.pressUntil(Emulator.FIRE, 16); // versus
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.pressUntil(Emulator.FIRE, 24); // the timed mode
		assertEquals(6, GameCanvas.gameMode);
		emulator.press(Emulator.UP);
		assertEquals(65, emulator.canvas.sliderValue);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		assertEquals(60, emulator.canvas.sliderValue); // a minute at the least
		emulator.pressUntil(Emulator.FIRE, 17);
		emulator.pressUntil(Emulator.FIRE, 13);
		emulator.press(Emulator.RIGHT);
		emulator.press(Emulator.RIGHT);
		emulator.press(Emulator.FIRE); // the player: fighter 2
		assertEquals(2, GameCanvas.characterIds[0]);
		emulator.press(Emulator.LEFT); // the cursor skips the first pick
		emulator.press(Emulator.FIRE);
		assertEquals(1, GameCanvas.characterIds[1]);
		emulator.waitForState(33); // not the 30 that only ends the menu's loop
		emulator.waitForState(30);
		assertEquals(60000, GameCanvas.roundTimeLimitMs);
		emulator.fight(true);
		emulator.waitForState(35); // one round decides
		int[][] fighters = GameCanvas.fighters;
		boolean knockedOut = fighters[0][7] <= -100 || fighters[1][7] <= -100;
		// A knockout shows who won; the clock running out shows "time up".
		assertEquals(knockedOut ? fighters[0][7] > fighters[1][7] ? 33 : 32 : 117, emulator.canvas.messageId);
		emulator.pressUntil(Emulator.FIRE, 0);
	}

	@Test
	public void survivalCarriesTheHealthAndCountsTheWins() throws Exception {
		emulator.waitForState(0);
		emulator.pressUntil(Emulator.FIRE, 12);
		emulator.press(Emulator.DOWN);
		emulator.pressUntil(Emulator.FIRE, 17); // survival
		emulator.pressUntil(Emulator.FIRE, 13);
		emulator.pressUntil(Emulator.FIRE, 33); // one pick: fighter 0
		emulator.waitForState(30);
		emulator.fight(true);
		emulator.waitForState(35);
		int health = GameCanvas.fighters[0][7];
		emulator.pressUntil(Emulator.FIRE, 33); // the next opponent
		assertEquals(1, emulator.canvas.score);
		emulator.waitForState(30);
		assertEquals(health, GameCanvas.fighters[0][7]);
		emulator.fight(false);
		emulator.waitForState(35);
		emulator.pressUntil(Emulator.FIRE, 37);
		assertEquals(139, emulator.canvas.messageId); // the run is over: "game over"
		emulator.pressUntil(Emulator.FIRE, 26);
		emulator.pressUntil(Emulator.FIRE, 0); // one win is not enough for the table
	}
}
