package game;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The free dice roller (counters on page 10, GameScreen, screens 3329-3331).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreeRollerTest extends Harness {
	/**
	 * From the main menu: free dice, a twenty-sided die added to the two six-sided ones, roll;
	 * the shake settles on a result, FIRE rolls again; the pause menu leads back to the main menu.
	 */
	@Test
	public void aRollFromTheMainMenuAndBack() throws Exception {
		mainMenu();
		pick(2, 1);
		pick(0, 10);
		for (int i = 0; i < 6; i++) {
			key(DOWN);
		}
		key(RIGHT);
		assertEquals(3, HG.diceCount);
		for (int i = 0; i < 6; i++) {
			key(UP);
		}
		roll(6, 6, 20);
		for (int roll = 0; roll < 2; roll++) {
			key(FIRE);
			waitForScreen(3331);
			waitUntil("a second passes", () -> HG.elapsedTime - HG.lastInputTime > 1000);
			key(FIRE);
			waitForScreen(3330);
		}
		key(RIGHT_SOFT);
		waitUntil("the pause menu opens", () -> page() == 17);
		pick(5, 40);
		pick(0, -1);
		waitUntil("the main menu opens", () -> page() == 0);
	}

	/**
	 * The counters hold at most ten dice in all and none below zero, also when a resize lays the
	 * page out again; with none the roll is off.
	 * The roll throws the dice counted, also when the pause menu opens the counters again.
	 */
	@Test
	public void bTheCountersHoldAtMostTenDiceAndTheRollThrowsThem() throws Exception {
		pick(2, 1);
		pick(0, 10);
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
		assertEquals(3, HG.diceCount);
		key(DOWN);
		for (int i = 0; i < 12; i++) {
			key(RIGHT);
		}
		assertEquals(10, HG.diceCount);
		assertEquals(7, HG.settings.get(4));
		for (int i = 0; i < 12; i++) {
			key(LEFT);
		}
		assertEquals(0, HG.settings.get(4));
		key(DOWN);
		key(LEFT);
		key(LEFT);
		for (int i = 0; i < 4; i++) {
			key(DOWN);
		}
		key(LEFT);
		assertEquals(0, HG.diceCount);
		assertEquals(1, HG.currentScreen().getItem(1)[2] & 1);
		key(DOWN);
		key(DOWN);
		key(RIGHT);
		assertEquals(0, HG.currentScreen().getItem(1)[2] & 1);
		roll(100);

		key(RIGHT_SOFT);
		waitUntil("the pause menu opens", () -> page() == 17);
		pick(2, 10);
		assertEquals(1, HG.diceCount);
		roll(100);
	}

	/**
	 * FIRE rolls; waits for the new dice to show, and checks their kinds.
	 */
	static void roll(int... kinds) throws Exception {
		Object before = field(GameScreen.class, "sprites");
		key(FIRE);
		waitUntil("the dice are built", () -> field(GameScreen.class, "sprites") != before);
		waitForScreen(3330);
		Field kind = Puck.class.getDeclaredField("kind");
		kind.setAccessible(true);
		Puck[] dice = (Puck[]) field(GameScreen.class, "sprites");
		int[] shown = new int[dice.length];
		for (int i = 0; i < dice.length; i++) {
			shown[i] = kind.getInt(dice[i]);
		}
		Arrays.sort(shown);
		assertArrayEquals(kinds, shown);
	}
}
