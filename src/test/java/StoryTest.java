import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * A story, job after job, in one run of the Midlet on a record store in files: each test goes on
 * from where the last ended, and the last one exits and starts the Midlet again in a new JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
	private static Emulator emulator;
	private static File home;

	@BeforeClass
	public static void toTheMainMenu() throws Exception {
		home = Files.createTempDirectory("story").toFile();
		System.setProperty("user.home", home.getPath()); // where MicroEmulator keeps the record store
		emulator = Emulator.startToTheMainMenu("file");
		assertEquals(10000, GameCanvas.highScoreValues[0][0]); // a new store: the default tables
	}

	@AfterClass
	public static void nothingDied() {
		assertNull(Emulator.died);
	}

	private int[] storySnapshot() throws Exception {
		return (int[]) emulator.get("storySnapshot");
	}

	@Test
	public void a_storyStartsAgainstTheFirstOpponentWithTheCpuRangesLoaded() throws Exception {
		emulator.pressUntil(Emulator.FIRE, 20);
		emulator.press(Emulator.DOWN);
		emulator.pressUntil(Emulator.FIRE, 12); // no tutorial: the mode menu, without Continue
		emulator.pressUntil(Emulator.FIRE, 17); // story
		emulator.pressUntil(Emulator.FIRE, 7); // easy; with the roster locked the player is fighter 0
		assertEquals(0, GameCanvas.cpuDifficulty);
		emulator.pressUntil(Emulator.FIRE, 8);
		emulator.pressUntil(Emulator.FIRE, 18);
		emulator.pressUntil(Emulator.FIRE, 33);
		emulator.waitForState(30);
		assertEquals(0, GameCanvas.gameMode);
		assertEquals(0, GameCanvas.characterIds[0]);
		assertEquals(1, GameCanvas.characterIds[1]);
		for (int reach : GameCanvas.attackReach) {
			assertTrue(reach > 0); // every CPU attack has a reach from the loaded frames
		}
	}

	@Test
	public void b_pauseFromTheKeyOrTheDeviceAndResume() throws Exception {
		emulator.pressUntil(Emulator.SOFT_RIGHT, 32);
		emulator.pressUntil(Emulator.FIRE, 30); // resume
		((Midlet) emulator.midlet).pauseApp(); // the device takes the game to the background
		emulator.waitForState(32);
		emulator.pressUntil(Emulator.FIRE, 30);
	}

	@Test
	public void c_aRoundWonGivesTheHeartAndTheBonuses() throws Exception {
		emulator.fight(true);
		emulator.waitForState(31);
		assertTrue(GameCanvas.fighters[0][7] > GameCanvas.fighters[1][7]);
		assertEquals(1, emulator.canvas.heartCounts[0]);
		assertEquals(0, emulator.canvas.heartCounts[1]);
		assertEquals(GameCanvas.fighters[0][7], emulator.canvas.healthBonus);
		assertEquals(3, emulator.canvas.hintState); // the special-move hint was shown once
		emulator.pressUntil(Emulator.FIRE, 33);
		assertEquals(2, emulator.canvas.attemptCount);
	}

	@Test
	public void d_theMatchWonTalliesTheScoreAndBringsTheNextOpponent() throws Exception {
		emulator.waitForState(30);
		emulator.fight(true);
		emulator.waitForState(35); // the second heart ends the match
		emulator.pressUntil(Emulator.FIRE, 26);
		int bonuses = emulator.canvas.healthBonus * 10 + emulator.canvas.timeBonus * 10
				+ emulator.canvas.perfectRounds * 500 + emulator.canvas.matchesWon * 1000;
		assertEquals(1, emulator.canvas.matchesWon);
		assertEquals(bonuses, emulator.canvas.score);
		emulator.pressUntil(Emulator.FIRE, 18);
		assertEquals((byte) 1, emulator.get("stageIndex"));
		assertEquals(2, GameCanvas.characterIds[1]);
	}

	@Test
	public void e_continueResumesTheSavedStory() throws Exception {
		emulator.pressUntil(Emulator.FIRE, 33);
		emulator.waitForState(30);
		emulator.quitTheFight();
		int score = emulator.canvas.score;
		emulator.pressUntil(Emulator.FIRE, 12);
		emulator.pressUntil(Emulator.FIRE, 33); // Continue, first on the menu now
		assertEquals(0, GameCanvas.gameMode);
		assertEquals(2, GameCanvas.characterIds[1]);
		assertEquals((byte) 1, emulator.get("stageIndex"));
		assertEquals(score, emulator.canvas.score);
	}

	@Test
	public void f_theSecondOpponentBeaten() throws Exception {
		emulator.waitForState(30);
		emulator.fight(true);
		emulator.waitForState(33);
		emulator.waitForState(30);
		emulator.fight(true);
		emulator.waitForState(35);
		emulator.pressUntil(Emulator.FIRE, 26);
		emulator.pressUntil(Emulator.FIRE, 18);
		assertEquals((byte) 2, emulator.get("stageIndex"));
		assertEquals(3, GameCanvas.characterIds[1]);
	}

	private void loseTheMatch() throws Exception {
		emulator.pressUntil(Emulator.FIRE, 33);
		emulator.waitForState(30);
		emulator.fight(false);
		emulator.waitForState(31);
		assertEquals(32, GameCanvas.resultMessageId); // the round is lost
		emulator.pressUntil(Emulator.FIRE, 33);
		emulator.waitForState(30);
		emulator.fight(false);
		emulator.waitForState(35);
		emulator.pressUntil(Emulator.FIRE, 37);
		emulator.pressUntil(Emulator.FIRE, 38);
	}

	@Test
	public void g_aLostMatchOffersToContinueAndThenTheScoreIsEntered() throws Exception {
		loseTheMatch();
		int savedScore = storySnapshot()[9];
		emulator.pressUntil(Emulator.FIRE, 18); // yes: the same opponent again
		assertEquals(savedScore, emulator.canvas.score);
		assertEquals(3, GameCanvas.characterIds[1]);
		assertEquals(0, emulator.canvas.heartCounts[1]);
		loseTheMatch();
		emulator.press(Emulator.DOWN);
		emulator.pressUntil(Emulator.FIRE, 26); // no
		emulator.pressUntil(Emulator.FIRE, 15); // two opponents beaten: a high score
		int place = (Integer) emulator.get("editIndex");
		emulator.press(Emulator.FIRE); // A
		emulator.press(Emulator.RIGHT);
		emulator.press(Emulator.FIRE); // B
		emulator.pressUntil(Emulator.SOFT_LEFT, 3);
		assertEquals("AB", GameCanvas.highScoreNames[0][place]);
		assertEquals(savedScore, GameCanvas.highScoreValues[0][place]);
		emulator.pressUntil(Emulator.SOFT_RIGHT, 0);
	}

	@Test
	public void h_exitSavesWhatARestartFindsAgain() throws Exception {
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.press(Emulator.DOWN);
		emulator.pressUntil(Emulator.FIRE, 4); // options
		emulator.press(Emulator.UP); // the volume
		emulator.press(Emulator.LEFT);
		assertEquals(80, SoundManager.volume);
		emulator.pressUntil(Emulator.SOFT_RIGHT, 0);
		emulator.press(Emulator.UP); // exit
		emulator.pressUntil(Emulator.FIRE, 6);
		emulator.press(Emulator.UP);
		emulator.press(Emulator.FIRE); // yes: the Midlet saves and ends
		Emulator.waitFor("the Midlet ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet));
		assertTrue(GameCanvas.exiting);

		List<String> command = new ArrayList<String>();
		command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
		command.addAll(ManagementFactory.getRuntimeMXBean().getInputArguments());
		command.add("-Duser.home=" + home.getPath());
		command.add("-cp");
		command.add(System.getProperty("java.class.path"));
		command.add(StoryRestart.class.getName());
		Process restart = new ProcessBuilder(command).redirectErrorStream(true).start();
		String output = new String(restart.getInputStream().readAllBytes());
		assertEquals(output, 0, restart.waitFor());
	}
}
