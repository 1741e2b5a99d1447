import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class FightRulesTest {
	@Test
	public void theMoveSetsTheFactorOfTheDamageAndOfHalfTheDefence() {
		// Moves 9 and 10 have a factor of 1, 8, 11 and 13 of 2, 14 of 3, 12 and 15 of 4.
		assertEquals(5, GameCanvas.computeDamage(10, 0, 4));
		assertEquals(8, GameCanvas.computeDamage(8, 0, 2)); // 2 * 5 - 2
		assertEquals(12, GameCanvas.computeDamage(14, 3, 1)); // 3 * 5 - 3
		assertEquals(6, GameCanvas.computeDamage(15, 1, 0)); // 4 * 3 - 2 * 3
	}

	@Test
	public void theCpuPicksTheAttackWhoseReachJustExceedsTheDistance() throws Exception {
		Emulator emulator = Emulator.start("memory");
		GameCanvas.attackReach = new int[] { 30, 50, 50, 90, 0, 0, 0, 0 };
		assertEquals(8, emulator.canvas.attackForDistance(25)); // reach 30: 5 beyond
		int slot = emulator.canvas.attackForDistance(45); // reaches 50 twice: either move
		assertTrue(slot == 9 || slot == 10);
		assertEquals(-1, emulator.canvas.attackForDistance(60)); // 90 is too far beyond, 50 too short
		assertEquals(-1, emulator.canvas.attackForDistance(95)); // nothing reaches
	}
}
