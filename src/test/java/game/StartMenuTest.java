package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartMenuTest extends Harness {
	/**
	 * A first start as a new player goes: the splash and stage 0's loading, the ad intro, the
	 * first ad, "no" to the sound question, which turns music and effects off, then the main menu
	 * with its exit row.
	 */
	@Test
	public void firstStartAnsweringNoToSound() throws Exception {
		startGame();
		waitUntil("the ad intro opens after loading", () -> HG.loaded && HG.currentScreen() instanceof AdScreen);
		assertEquals(0, AdScreen.state);
		key(FIRE);
		waitUntil("the first ad shows", () -> AdScreen.state == 3);
		key(RIGHT_SOFT);
		waitUntil("the sound question opens", () -> page() == 18);
		key(DOWN);
		key(FIRE);
		waitUntil("the main menu opens", () -> page() == 0);
		assertEquals(1, HG.loadSaveByte(0));
		for (int i : new int[] { 1, 2, 4, 5 }) {
			assertEquals("option byte " + i, 0, HG.loadSaveByte(i));
		}
		MenuScreen menu = HG.currentScreen();
		boolean exit = false;
		for (int i = 0; i < menu.itemCount; i++) {
			exit |= menu.getItem(i)[0] == 201 && menu.getItem(i)[4] == 4100;
		}
		assertTrue(exit);
	}
}
