import static org.junit.Assert.assertEquals;

/**
 * The second start of StoryTest's Midlet, in a JVM of its own as on a phone, on the record store
 * the first one left: the volume, the high score and the story are there again, and a new story
 * clears the saved one. Exits 0 when all holds.
 */
public class StoryRestart {
	public static void main(String[] args) {
		try {
			Emulator emulator = Emulator.startToTheMainMenu("file");
			assertEquals(80, SoundManager.volume);
			findHighScore();
			emulator.pressUntil(Emulator.FIRE, 12);
			emulator.pressUntil(Emulator.FIRE, 33); // continue
			assertEquals((byte) 2, emulator.get("stageIndex"));
			assertEquals(3, GameCanvas.characterIds[1]);
			emulator.waitForState(30);
			emulator.quitTheFight();
			emulator.pressUntil(Emulator.FIRE, 12);
			emulator.press(Emulator.DOWN);
			emulator.pressUntil(Emulator.FIRE, 25); // a new story: the overwrite prompt
			emulator.press(Emulator.UP);
			emulator.pressUntil(Emulator.FIRE, 17);
			assertEquals(-1, ((int[]) emulator.get("storySnapshot"))[0]);
			System.exit(0);
		} catch (Throwable failure) {
			failure.printStackTrace();
			System.exit(1);
		}
	}

	private static void findHighScore() {
		for (String name : GameCanvas.highScoreNames[0]) {
			if ("AB".equals(name)) {
				return;
			}
		}
		throw new AssertionError("no high score for AB");
	}
}
