import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FightRulesTest {
	@Test
	public void everyHitDoesTheDefendersDamageWhateverTheMove() {
		// The move switch falls through to a factor of 1, and the damage is looked up by the id
		// passed first; the defence term is then multiplied by 0.
		assertEquals(5, GameCanvas.computeScoreDelta(10, 0, 4));
		assertEquals(3, GameCanvas.computeScoreDelta(15, 1, 0));
		assertEquals(2, GameCanvas.computeScoreDelta(8, 2, 2));
	}

	@Test
	public void theCpuPicksTheAttackWhoseReachJustExceedsTheDistance() throws Exception {
		Emulator emulator = Emulator.start("memory");
		GameCanvas.cellValues = new int[] { 30, 50, 50, 90, 0, 0, 0, 0 };
		assertEquals(8, emulator.canvas.pickSlot(25)); // reach 30: 5 beyond
		assertEquals(10, emulator.canvas.pickSlot(45)); // reaches 50 twice: the later move
		assertEquals(-1, emulator.canvas.pickSlot(60)); // 90 is too far beyond, 50 too short
		assertEquals(-1, emulator.canvas.pickSlot(95)); // nothing reaches
	}
}
