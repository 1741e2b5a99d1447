import static org.junit.Assert.assertSame;

import org.junit.Test;

public class StartTest {
	@Test
	public void midletShowsTheCanvasAndRunsTheLogo() throws Exception {
		Emulator emulator = Emulator.start("memory");
		assertSame(emulator.canvas, javax.microedition.lcdui.Display.getDisplay(emulator.midlet).getCurrent());
		// The game thread paints the logo (-6), then moves on to the splash (-5).
		emulator.waitFor("the logo", () -> GameCanvas.screenState == -6 || GameCanvas.screenState == -5);
		emulator.waitForState(-5);
	}
}
