package game;

import static org.junit.Assert.*;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mode 1, higher or lower (RoundScreen and HG, screens 257-273). The first test plays a game from
 * the main menu; the others resolve chosen calls in that game's scene.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HigherOrLowerTest extends Harness {
	/**
	 * A human against computer 3: target 3, two dice. The human calls higher each turn and shakes,
	 * every other key goes on, until a seat reaches the target or one is left; page 42 then stores
	 * the best results.
	 */
	@Test
	public void aGameFromTheMainMenuPlaysToGameOver() throws Exception {
		mainMenu();
		toGameChoice(0, 3, -1, -1);
		pick(0, 11);
		pick(0, 9);
		pick(0, -1);
		waitForScreen(258);
		onFrame(() -> {
			assertEquals(3, HG.targetScore);
			assertEquals(2, SidePanel.panels.size());
			assertEquals(2, seat(0).cards.length);
		});
		long end = System.currentTimeMillis() + 180000;
		while (page() != 42) {
			assertTrue("the game ends in time", System.currentTimeMillis() < end);
			if (closeAd() || HG.getScreen() == 262 && Shake.active) {
				// the dice are in the air
			} else if (HG.getScreen() == 259 && RoundScreen.activePlayer.isHuman() && RoundScreen.guess == 0) {
				key(UP);
			} else {
				key(FIRE);
			}
			sleep(100);
		}
		assertTrue(endedByTheRules(3));
		int[] stored = storedRecords();
		assertEquals(HG.record1, stored[0]);
		assertEquals(HG.record2, stored[1]);
	}

	/**
	 * Against the opponent's hand, a right call scores a point, a tie scores a point and takes a
	 * life off the opponent (a human's right calls and ties count for record 1), a wrong call takes
	 * a life off the caller; the turn then passes to the next seat.
	 */
	@Test
	public void bARightCallATieAndAWrongCall() throws Exception {
		playAgain(0, 3, 3, -1);
		SidePanel human = seat(0), computer = seat(1);
		HG.record1 = 0;
		call(human, computer, 1, new int[] { 5, 6 }, 1, 2);
		assertEquals(1, human.count);
		assertEquals(3, human.level);
		assertEquals(1, HG.record1);
		call(human, computer, -1, new int[] { 2, 3 }, 4, 1);
		assertEquals(2, human.count);
		assertEquals(2, computer.level);
		assertEquals(2, HG.record1);
		call(human, computer, 1, new int[] { 1, 1 }, 6, 6);
		assertEquals(2, human.count);
		assertEquals(2, human.level);
		assertEquals(2, HG.record1);
		next(260);
		assertSame(human, RoundScreen.opponent);
		assertSame(computer, RoundScreen.activePlayer);
	}

	/**
	 * A computer calls by its level against the average face of the opponent's hand (times ten):
	 * computer 1 higher below 25 and lower above 45, computer 2 below 31 and above 39, computer 3
	 * either side of 35; in between it tosses a coin.
	 */
	@Test
	public void cComputersCallByTheirLevel() throws Exception {
		SidePanel computer = seat(1);
		int[][] calls = { { 1, 2, 2, 1 }, { 1, 5, 5, -1 }, { 2, 3, 3, 1 }, { 2, 4, 4, -1 }, { 3, 3, 3, 1 }, { 3, 4, 4, -1 } };
		for (int[] call : calls) {
			computer.mode = call[0];
			assertEquals(call[3], computer.evaluate(dice(call[1], call[2])));
		}
		boolean higher = false, lower = false;
		computer.mode = 1;
		for (int i = 0; i < 40; i++) {
			int side = computer.evaluate(dice(3, 4));
			higher |= side == 1;
			lower |= side == -1;
		}
		assertTrue(higher && lower);
	}

	/**
	 * At no lives a seat leaves the table: the opponent, or the caller, after whom the turn goes
	 * to the seat after the opponent. A human out counts its rounds for record 2. The last one
	 * left or the first at the target wins (271, 272), and page 42 follows; with no human left the
	 * game ends at once.
	 */
	@Test
	public void dOutAtNoLivesAndTheWinner() throws Exception {
		playAgain(0, 1, 2, -1);
		SidePanel human = seat(0), first = seat(1), second = seat(2);
		call(first, human, 1, new int[] { 1, 1 }, 6, 6);
		first.level = 0;
		next(273);
		assertFalse(SidePanel.panels.contains(first));
		next(260);
		assertSame(second, RoundScreen.activePlayer);
		assertSame(human, RoundScreen.opponent);

		call(human, second, 1, new int[] { 4, 4 }, 4, 4);
		second.level = 0;
		next(273);
		next(271);
		assertSame(human, RoundScreen.extraPlayer);
		next(272);
		next(-1);
		waitUntil("page 42 opens", () -> page() == 42);

		playAgain(0, 3, -1, -1);
		human = seat(0);
		human.count = 2;
		call(human, seat(1), 1, new int[] { 6, 6 }, 1, 1);
		next(271);
		next(272);
		next(-1);
		waitUntil("page 42 opens", () -> page() == 42);

		playAgain(0, 3, 3, -1);
		HG.record2 = 0;
		RoundScreen.roundCounter = 4;
		human = seat(0);
		human.level = 1;
		call(human, seat(1), 1, new int[] { 1, 1 }, 6, 6);
		next(273);
		assertEquals(4, HG.record2);
		next(-1);
		waitUntil("page 42 opens", () -> page() == 42);
		assertEquals(4, storedRecords()[1]);
	}

	/**
	 * From page 42 or the scene, the main menu and a new game of these seats, target 3 and two
	 * dice, up to its intro (258), with the human first.
	 */
	static void playAgain(int... types) throws Exception {
		toMainMenu();
		toGameChoice(types);
		pick(0, 11);
		pick(0, 9);
		pick(0, -1);
		waitForScreen(258);
		onFrame(() -> {
			SidePanel human = null;
			for (int i = 0; i < SidePanel.panels.size(); i++) {
				if (seat(i).isHuman()) {
					human = seat(i);
				}
			}
			SidePanel.panels.removeElement(human);
			SidePanel.panels.insertElementAt(human, 0);
		});
	}

	/**
	 * Seat p calls side (1 higher, -1 lower) and its dice settle on faces against the opponent's
	 * hand: the result shows (267) and is scored (268).
	 */
	static void call(SidePanel p, SidePanel opponent, int side, int[] faces, int... opponentFaces) throws Exception {
		onFrame(() -> {
			RoundScreen.activePlayer = p;
			RoundScreen.opponent = opponent;
			RoundScreen.guess = side;
			p.cards = dice(faces);
			opponent.cards = dice(opponentFaces);
			HG.changeScreen(266);
			HG.changeScreen(267);
		});
		next(268);
	}

	/**
	 * Presses fire once the scene takes input again (half a second after its screen opened) and,
	 * unless id is -1, waits for screen id.
	 */
	static void next(int id) {
		waitUntil("the scene takes input", () -> settled() && HG.elapsedTime - HG.lastInputTime > 600);
		key(FIRE);
		if (id != -1) {
			waitForScreen(id);
		}
	}
}
