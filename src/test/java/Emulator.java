import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the Midlet in MicroEmulator's headless host, in this JVM (surefire gives each test class
 * its own), and drives its canvas with keys as the device would.
 */
public class Emulator {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -21, SOFT_RIGHT = -22;

	public final MIDlet midlet;
	public final GameCanvas canvas;

	private Emulator(MIDlet midlet, GameCanvas canvas) {
		this.midlet = midlet;
		this.canvas = canvas;
	}

	/** What ended a thread of the program, such as the game thread, if anything did. */
	public static volatile Throwable died;

	public static Emulator start(String rms) throws Exception {
		System.setProperty("java.awt.headless", "true");
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died = e);
		Headless.main(new String[] { "--device", "device/device.xml", "--rms", rms, "--appclassloader", "system", "Midlet" });
		waitFor("the canvas is shown", () -> MIDletBridge.getCurrentMIDlet() instanceof Midlet
				&& Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent() instanceof GameCanvas);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		return new Emulator(midlet, (GameCanvas) Display.getDisplay(midlet).getCurrent());
	}

	/** Starts the Midlet and answers "yes" to sound, then leaves the title for the main menu. */
	public static Emulator startToTheMainMenu(String rms) throws Exception {
		Emulator emulator = start(rms);
		emulator.waitForState(-7);
		emulator.pressUntil(FIRE, -3);
		emulator.pressUntil(FIRE, 0);
		return emulator;
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public static void waitFor(String what, Condition condition) throws Exception {
		long end = System.currentTimeMillis() + 240000;
		while (!condition.holds()) {
			if (died != null) {
				throw new AssertionError("a thread died waiting until " + what, died);
			}
			if (System.currentTimeMillis() > end) {
				for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
					System.out.println(thread.getKey() + ": " + Arrays.toString(thread.getValue()));
				}
				throw new AssertionError("timed out waiting until " + what + " (state " + GameCanvas.screenState + ")");
			}
			Thread.sleep(10);
		}
	}

	public void waitForState(int state) throws Exception {
		waitFor("state " + state, () -> GameCanvas.screenState == state);
	}

	/** Holds the key long enough for a 65 ms game tick to read it, then lets it go. */
	public void press(int keyCode) throws Exception {
		canvas.keyPressed(keyCode);
		Thread.sleep(200);
		canvas.keyReleased(keyCode);
		Thread.sleep(100);
	}

	/** Presses the key until the screen changes, then waits for the given one. */
	public void pressUntil(int keyCode, int state) throws Exception {
		byte from = GameCanvas.screenState;
		for (int i = 0; i < 100 && GameCanvas.screenState == from; i++) {
			press(keyCode);
		}
		waitForState(state);
	}

	/**
	 * Plays the fight until the round ends: with attack, walks up to the CPU and mixes the six
	 * attacks, firing the special when the energy is full; without, stands still. Either way it
	 * answers the one-time special-move hint with the left soft key. An attacking player is kept at
	 * half health or more: the CPU's hits weigh more than its own, and a round it should win may
	 * not rest on luck.
	 */
	public void fight(boolean attack) throws Exception {
		int[] attacks = { '5', '1', '3', '7', '*', '#' };
		int[][] fighters = GameCanvas.fighters;
		long end = System.currentTimeMillis() + 240000;
		for (int i = 0; GameCanvas.screenState == 30; i++) {
			if (died != null || System.currentTimeMillis() > end) {
				throw new AssertionError("the round did not end", died);
			}
			if (canvas.hintState == 2) {
				press(SOFT_LEFT);
			} else if (!attack) {
				Thread.sleep(100);
			} else {
				if (fighters[0][7] < 50) {
					fighters[0][7] = 50;
				}
				if (Math.abs(fighters[0][0] - fighters[1][0]) > 60) {
					int walk = fighters[1][0] > fighters[0][0] ? '6' : '4';
					canvas.keyPressed(walk);
					Thread.sleep(150);
					canvas.keyReleased(walk);
				}
				press(fighters[0][17] >= 100 ? '0' : attacks[i % attacks.length]);
			}
		}
	}

	/** Pauses the fight and quits it for the main menu. */
	public void quitTheFight() throws Exception {
		pressUntil(SOFT_RIGHT, 32);
		press(DOWN);
		press(DOWN);
		pressUntil(FIRE, 36); // quit
		press(UP); // "No" is selected first
		pressUntil(FIRE, 0);
	}

	public Object get(String field) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(field);
		f.setAccessible(true);
		return f.get(canvas);
	}

	public void set(String field, Object value) throws Exception {
		Field f = GameCanvas.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(canvas, value);
	}
}
