import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class TutorialTest {
	@Test
	public void firstPlayOffersTheTutorialWhoseLessonsStepOnTheLeftSoftKey() throws Exception {
		Emulator emulator = Emulator.startToTheMainMenu("memory");
		emulator.pressUntil(Emulator.FIRE, 20); // the first Play offers the tutorial
		emulator.pressUntil(Emulator.FIRE, 30); // yes
		// Past the 30 that only ends the menu's loop: the round is set up and the clock is set.
		Emulator.waitFor("the lesson", () -> GameCanvas.screenState == 30 && GameCanvas.roundTimeLimitMs > 0);
		assertEquals(1, GameCanvas.gameMode);
		assertEquals(0, GameCanvas.characterIds[0]);
		assertEquals(1, GameCanvas.characterIds[1]);
		int dummyX = GameCanvas.fighters[1][0];
		emulator.press(Emulator.SOFT_LEFT);
		emulator.press(Emulator.SOFT_LEFT);
		assertEquals(2, emulator.get("tutorialLesson")); // the third lesson
		emulator.press('5'); // an attack on the dummy, whose health is held
		emulator.press('1');
		Thread.sleep(1000);
		assertEquals(100, GameCanvas.fighters[1][7]);
		assertEquals(100, GameCanvas.fighters[0][7]);
		assertEquals(dummyX, GameCanvas.fighters[1][0]); // the dummy gets no input
		emulator.pressUntil(Emulator.SOFT_RIGHT, 36); // the tutorial asks to quit at once
		emulator.press(Emulator.UP);
		emulator.pressUntil(Emulator.FIRE, 12); // yes: the mode menu
		assertNull(Emulator.died);
	}
}
