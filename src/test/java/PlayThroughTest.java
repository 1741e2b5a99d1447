import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** From the logo to a whole round and back to the main menu, as a player would go. */
public class PlayThroughTest {
	@Test
	public void fromTheLogoThroughARoundBackToTheMenu() throws Exception {
		Emulator emulator = Emulator.start("memory");
		emulator.waitForState(-7);
		emulator.pressUntil(Emulator.FIRE, -3); // sound prompt: yes
		assertEquals(0, GameCanvas.soundMode);
		emulator.pressUntil(Emulator.FIRE, 0); // title
		emulator.pressUntil(Emulator.FIRE, 20); // Play: the first time offers the tutorial
		emulator.press(Emulator.DOWN);
		emulator.pressUntil(Emulator.FIRE, 12); // no tutorial: the mode menu
		emulator.pressUntil(Emulator.FIRE, 17); // story
		emulator.pressUntil(Emulator.FIRE, 7); // difficulty; the roster is locked, so the story intro
		emulator.pressUntil(Emulator.FIRE, 8);
		emulator.pressUntil(Emulator.FIRE, 18);
		emulator.pressUntil(Emulator.FIRE, 33); // next opponent: loading, then the round intro
		emulator.waitForState(30);
		// The player stands still; the round ends when the CPU wins it or the clock runs out.
		emulator.waitFor("the round ends", () -> GameCanvas.screenState == 31 || GameCanvas.screenState == 34);
		emulator.pressUntil(Emulator.FIRE, 33);
		emulator.waitForState(30);
		emulator.quitTheFight();
		emulator.pressUntil(Emulator.FIRE, 12); // Play again: the mode menu this time
		assertNull(Emulator.died);
	}
}
