package game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mode 4, match the previous hand (TableScene, screens 1025-1037). The first test plays a game
 * from the main menu; the others score chosen throws in that game's scene.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MatchTheDiceTest extends Harness {
	/**
	 * A human against computers 1 and 2: target 10, five dice. The human shakes each turn and every
	 * key goes on, until a seat reaches the target or one is left; page 42 then stores the best
	 * results.
	 */
	@Test
	public void aGameFromTheMainMenuPlaysToGameOver() throws Exception {
		mainMenu();
		toGameChoice(0, 1, 2, -1);
		pick(3, 12);
		pick(0, 9);
		pick(2, -1);
		waitUntil("the scene loads", () -> HG.getScreen() == 1025);
		onFrame(() -> {
			assertEquals(10, HG.targetScore);
			assertEquals(3, SidePanel.panels.size());
			assertEquals(5, seat(0).cards.length);
		});
		long end = System.currentTimeMillis() + 180000;
		while (page() != 42) {
			assertTrue("the game ends in time", System.currentTimeMillis() < end);
			if (!closeAd() && (HG.getScreen() != 1030 || !Shake.active)) {
				key(FIRE);
			}
			sleep(100);
		}
		assertTrue(endedByTheRules(10));
		int[] stored = storedRecords();
		assertEquals(HG.record7, stored[6]);
		assertEquals(HG.record8, stored[7]);
	}

	/**
	 * Each die that shows a face of the previous hand scores a point and the hand is kept; a throw
	 * that matches nothing loses its middle die. Records 7 and 8 count a human's scoring turns with one die
	 * and with the whole hand.
	 */
	@Test
	public void bMatchesScoreAndAMissLosesADie() throws Exception {
		SidePanel human = seat(0), computer = seat(1);
		human.count = 0;
		human.fullHandScores = human.singleDieScores = HG.record7 = HG.record8 = 0;
		throwFaces(human, computer, new int[] { 3, 2, 6, 5, 4 }, 1, 2, 3, 1, 1);
		assertEquals(1027, HG.getScreen());
		assertEquals(2, human.count);
		assertEquals(5, human.cards.length);
		assertEquals(1, HG.record8);
		throwFaces(human, computer, new int[] { 4, 4, 6, 4, 4 }, 1, 2, 3, 1, 1);
		assertEquals(2, human.count);
		assertEquals(4, human.cards.length);
		for (int i = 0; i < 4; i++) {
			assertEquals("the middle die, the one marked, is lost", 3, human.cards[i].frame);
		}
		throwFaces(human, computer, new int[] { 2 }, 2, 5);
		assertEquals(3, human.count);
		assertEquals(1, HG.record7);
		assertEquals(1, HG.record8);
	}

	/**
	 * Reaching the target wins; out with the last die, a seat leaves the table, and the last one
	 * left wins; with no human left the game ends at once. Page 42's play again starts each new
	 * game.
	 */
	@Test
	public void cTheTargetOrTheLastOneLeftWinsAndNoHumanLeftEndsTheGame() throws Exception {
		SidePanel human = seat(0);
		human.count = 9;
		throwFaces(human, seat(1), new int[] { 6 }, 6);
		waitForScreen(1036);
		assertSame(human, field(TableScene.class, "winner"));
		key(FIRE);
		key(FIRE);
		waitUntil("page 42 opens", () -> page() == 42);
		assertEquals(HG.record8, storedRecords()[7]);

		playAgain();
		human = seat(0);
		while (SidePanel.panels.size() > 1) {
			SidePanel out = seat(1);
			throwFaces(out, human, new int[] { 4 }, 1);
			assertEquals(1035, HG.getScreen());
			key(FIRE);
			waitUntil("the seat leaves", () -> !SidePanel.panels.contains(out));
		}
		waitForScreen(1036);
		assertSame(human, field(TableScene.class, "winner"));
		key(FIRE);
		key(FIRE);
		waitUntil("page 42 opens", () -> page() == 42);

		playAgain();
		throwFaces(seat(0), seat(1), new int[] { 4 }, 1);
		key(FIRE);
		waitUntil("page 42 opens", () -> page() == 42);
		assertTrue(SidePanel.noHumans());
	}

	/**
	 * Play again on page 42, up to the intro of a new game.
	 */
	static void playAgain() {
		pick(0, -1);
		waitForScreen(1026);
	}

	/**
	 * Seat p's dice settle on these faces against the previous seat's hand (screens 1033, 1034),
	 * and the key on 1034 goes on.
	 */
	static void throwFaces(SidePanel p, SidePanel previous, int[] faces, int... previousFaces) throws Exception {
		onFrame(() -> {
			field(TableScene.class, "currentPlayer", p);
			field(TableScene.class, "previousPlayer", previous);
			p.cards = dice(faces);
			previous.cards = dice(previousFaces);
			HG.changeScreen(1033);
			HG.changeScreen(1034);
		});
		key(FIRE);
		waitUntil("the throw is scored", () -> HG.getScreen() != 1034);
	}
}
