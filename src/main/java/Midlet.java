/*
 * Boots the game: the MIDlet shows GameCanvas on start, forwards pauses to the canvas's
 * hideNotify, and passes vibration through the canvas's sound mode.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class Midlet extends MIDlet {
	private Display display;
	private GameCanvas gameCanvas = new GameCanvas(this);

	public Midlet() {
		display = Display.getDisplay(this);
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		gameCanvas.persistRecord(0);
		gameCanvas.exiting = true;
		gameCanvas.gameThread = null;
		notifyDestroyed();
	}

	/**
	 * Only soundMode 1 vibrates; any other mode skips the call.
	 */
	public void vibrate(int timeout) {
		if (gameCanvas.soundMode == 1) {
			display.vibrate(timeout);
		}
	}

	public void startApp() {
		// The SA and P markers pile up in eventLog as a trace of lifecycle calls.
		gameCanvas.eventLog += "SA ";
		display.setCurrent(gameCanvas);
	}

	public void pauseApp() {
		gameCanvas.eventLog += "P ";
		gameCanvas.hideNotify();
	}
}
