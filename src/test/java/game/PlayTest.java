package game;

import static org.junit.Assert.*;

import java.io.DataInputStream;

import org.junit.Test;

public class PlayTest extends Harness {
	/**
	 * Closes the ads that come up and answers the screens that wait for fire before a turn (258,
	 * 260); fire on an ad would open its link.
	 */
	static void playUntil(String what, int screen) {
		long end = System.currentTimeMillis() + 20000;
		while (HG.getScreen() != screen || HG.currentScreen() != null) {
			assertTrue("timed out waiting until " + what + " on screen " + HG.getScreen() + ", page " + page() + ", ad " + AdScreen.state, System.currentTimeMillis() < end);
			closeAd();
			if ((HG.getScreen() == 258 || HG.getScreen() == 260) && HG.currentScreen() == null) {
				key(FIRE);
			}
			sleep(20);
		}
	}

	/**
	 * A higher-or-lower game to 3 points with 2 dice each: '0' pauses and resumes it, the pause
	 * menu's continue returns to it. Once the human's turn has ended on the target score, the game
	 * ends on page 42, which saves the records; its "play again" starts a new game with the same
	 * settings, and the pause menu's "main menu", confirmed, leads to the main menu.
	 */
	@Test
	public void pauseGameOverPlayAgainAndMainMenu() throws Exception {
		toMainMenu();
		choose(0x4002);
		for (int page : new int[] { 2, 6, 8, 11, 9 }) {
			waitUntil("page " + page + " opens", () -> page() == page);
			key(FIRE);
		}
		playUntil("the human's call", 259);
		key(48);
		assertTrue(HG.paused);
		key(48);
		assertFalse(HG.paused);
		key(RIGHT_SOFT);
		assertEquals(17, page());
		key(FIRE);
		assertNull(HG.currentScreen());
		assertEquals(259, HG.getScreen());

		onFrame(() -> {
			RoundScreen.activePlayer.count = HG.targetScore;
			HG.record1 = HG.targetScore;
			HG.record1Text = RoundScreen.activePlayer.label;
			HG.changeScreen(268);
		});
		for (int i = 0; i < 100 && page() != 42; i++) {
			key(FIRE);
		}
		assertEquals(42, page());
		DataInputStream saved = Layout.openInput(2);
		assertEquals(3, saved.readInt());
		assertEquals(HG.record1Text, saved.readUTF());

		choose(10);
		playUntil("the new game's first call", 259);
		assertArrayEquals(new int[] { 1, 3, 2, 0 }, new int[] { HG.gameMode, HG.targetScore, HG.diceCount,
				RoundScreen.activePlayer.count });
		key(RIGHT_SOFT);
		choose(12);
		assertEquals(40, page());
		key(FIRE);
		waitUntil("the main menu opens", () -> page() == 0);
	}
}
