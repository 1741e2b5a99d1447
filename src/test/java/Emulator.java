import java.lang.reflect.Field;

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
