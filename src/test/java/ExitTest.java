import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
	@Test
	public void exitConfirmedSavesAndEndsTheMidlet() throws Exception {
		Emulator emulator = Emulator.start("memory");
		emulator.waitForState(-7);
		emulator.pressUntil(Emulator.FIRE, -3);
		emulator.pressUntil(Emulator.FIRE, 0);
		for (int i = 0; i < 5; i++) {
			emulator.press(Emulator.DOWN);
		}
		emulator.pressUntil(Emulator.FIRE, 6);
		emulator.press(Emulator.UP); // "Yes"
		emulator.press(Emulator.FIRE);
		Emulator.waitFor("the Midlet ends", () -> !(MIDletBridge.getCurrentMIDlet() instanceof Midlet));
		assertTrue(GameCanvas.exiting);
		// The exit saved the settings: the record starts with the sound mode.
		RecordStore store = RecordStore.openRecordStore("sexy", false);
		assertEquals(0, store.getRecord(1)[0]);
		assertNull(Emulator.died);
	}
}
