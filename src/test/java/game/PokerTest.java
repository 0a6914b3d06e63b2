package game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Stack;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mode 2, dice poker (GameFlow, screens 513-532). The first test plays a game from the main menu;
 * the others set up dice and bets in that game's scene.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PokerTest extends Harness {
	/**
	 * A human against computer 3 with 20 chips. The human keeps one die of each roll and raises
	 * whenever the bet menu offers it, else takes its first row, until one seat or no human is
	 * left; page 42 then stores the best results.
	 */
	@Test
	public void aGameFromTheMainMenuPlaysToGameOver() throws Exception {
		mainMenu();
		toGameChoice(0, 3, -1, -1);
		pick(1, 16);
		pick(0, -1);
		waitUntil("the scene loads", () -> HG.getScreen() == 513);
		onFrame(() -> {
			assertEquals(2, SidePanel.panels.size());
			assertEquals(20, seat(1).count);
			assertEquals(5, seat(0).cards.length);
		});
		long end = System.currentTimeMillis() + 180000;
		while (page() != 42) {
			assertTrue("the game ends in time", System.currentTimeMillis() < end);
			MenuScreen top = HG.currentScreen();
			if (closeAd()) {
				continue;
			} else if (top != null && top.layout == 4) {
				boolean raise = false;
				for (int i = 0; i < top.itemCount; i++) {
					raise |= top.getItem(i)[4] == 26;
				}
				if (raise) {
					choose(26);
				} else {
					key(FIRE);
				}
			} else if (HG.getScreen() == 525) {
				key(Puck.countDone(((SidePanel) field(GameFlow.class, "active")).cards) == 0 ? FIRE : LEFT_SOFT);
			} else if (HG.getScreen() != 523 || !Shake.active) {
				key(FIRE);
			}
			sleep(100);
		}
		assertTrue(SidePanel.panels.size() == 1 || SidePanel.noHumans());
		assertTrue(HG.record3 > 0 || HG.record4 > 0);
		int[] stored = storedRecords();
		assertEquals(HG.record3, stored[2]);
		assertEquals(HG.record4, stored[3]);
	}

	/**
	 * Five of a kind, four of a kind, the straight 2-6, the straight 1-5, full house, three of a
	 * kind, two pairs, a pair, nothing; within a class the sets' faces, then the odd dice decide,
	 * and the order of the dice does not matter.
	 */
	@Test
	public void bHandsRankFromFiveOfAKindDown() throws Exception {
		int[][] hands = { { 6, 6, 6, 6, 6 }, { 2, 2, 2, 2, 2 }, { 6, 6, 6, 6, 1 }, { 5, 5, 5, 5, 6 },
				{ 5, 5, 5, 5, 2 }, { 2, 3, 4, 5, 6 }, { 1, 2, 3, 4, 5 }, { 6, 6, 6, 5, 5 }, { 3, 3, 3, 1, 1 },
				{ 2, 2, 2, 6, 6 }, { 6, 6, 6, 2, 1 }, { 5, 5, 5, 6, 4 }, { 5, 5, 5, 6, 3 }, { 1, 1, 1, 6, 5 },
				{ 6, 6, 5, 5, 4 }, { 6, 6, 1, 1, 5 }, { 5, 5, 4, 4, 6 }, { 5, 5, 4, 4, 3 }, { 6, 6, 5, 4, 3 },
				{ 6, 6, 5, 4, 2 }, { 5, 5, 6, 4, 3 }, { 1, 1, 6, 5, 4 }, { 1, 3, 4, 5, 6 }, { 1, 2, 4, 5, 6 },
				{ 1, 2, 3, 5, 6 }, { 1, 2, 3, 4, 6 } };
		onFrame(() -> {
			for (int i = 1; i < hands.length; i++) {
				assertTrue(i + " ranks below " + (i - 1), score(hands[i]) < score(hands[i - 1]));
			}
			assertEquals(score(2, 2, 5, 5, 3), score(5, 3, 2, 5, 2));
		});
	}

	/**
	 * After a roll fire marks the selected die and moves on (on every frame it is held), the right
	 * key clears the marks and the left key keeps the marked dice; after the third roll the left
	 * key keeps them all.
	 */
	@Test
	public void cTheHumanMarksClearsAndKeepsDice() throws Exception {
		table(0, 3, -1, -1);
		SidePanel human = seat(0);
		inScene(() -> {
			turn(human, 0, 10, 1, 1, 2, 2, 4, 5, 6);
			HG.changeScreen(523);
			HG.changeScreen(525);
		});
		Puck first = (Puck) field(GameFlow.class, "selectedTile");
		key(FIRE);
		waitUntil("the die is marked", () -> first.scored);
		key(RIGHT_SOFT);
		waitUntil("the marks are cleared", () -> Puck.countDone(human.cards) == 0);
		key(FIRE);
		waitUntil("the die is marked", () -> first.scored);
		int marked = Puck.countDone(human.cards);
		key(LEFT_SOFT);
		waitUntil("the turn ends", () -> HG.getScreen() != 525);
		assertTrue(first.removed);
		assertEquals(marked, Puck.countOut(human.cards));
		assertEquals(1, GameFlow.attempts);

		inScene(() -> {
			turn(human, 2, 10, 1, 1);
			HG.changeScreen(523);
			HG.changeScreen(525);
		});
		key(LEFT_SOFT);
		waitUntil("the turn ends", () -> HG.getScreen() != 525);
		assertEquals(5, Puck.countOut(human.cards));
		assertEquals(3, GameFlow.attempts);
	}

	/**
	 * The bet menu checks or calls, raises by one while the bet is below the round's limit (10
	 * here) and another seat can answer, goes all in when the call takes every chip, folds, and
	 * names the kept dice's hand in place of its show hand row.
	 */
	@Test
	public void dTheBetMenuCallsRaisesGoesAllInFoldsAndShowsTheHand() throws Exception {
		table(0, 3, -1, -1);
		SidePanel human = seat(0);
		// count, counter, bet, the computer's count, then the rows
		int[][] menus = { { 10, 2, 2, 20, 294, 292, 296, 312 }, { 10, 1, 2, 20, 293, 316, 296, 312 },
				{ 2, 1, 2, 20, 293, 291, 296, 312 }, { 10, 10, 10, 20, 294, 296, 312 }, { 10, 2, 2, 0, 294, 296, 312 },
				{ 1, 1, 3, 20, 291, 296, 312 } };
		for (int[] m : menus) {
			betMenu(m[0], m[1], m[2], m[3]);
			MenuScreen top = HG.currentScreen();
			assertEquals(m.length - 3, top.itemCount);
			for (int i = 4; i < m.length; i++) {
				assertEquals(m[i], top.getItem(i - 3)[3]);
			}
		}
		// count, counter, bet, the row's action, then count, counter and bet after it
		int[][] choices = { { 10, 2, 2, 26, 9, 3, 3 }, { 10, 1, 2, 25, 9, 2, 2 }, { 1, 1, 3, 25, 0, 2, 3 } };
		for (int[] c : choices) {
			betMenu(c[0], c[1], c[2], 20);
			choose(c[3]);
			waitUntil("the bet is made", () -> HG.currentScreen() == null);
			assertArrayEquals(new int[] { c[4], c[5], c[6], 2 + c[5] }, new int[] { human.count, human.counter,
					(Integer) field(GameFlow.class, "currentBet"), (Integer) field(GameFlow.class, "cash") });
		}
		betMenu(10, 2, 2, 20, 3, 3, 3, 5, 5);
		onFrame(() -> {
			for (Puck d : human.cards) {
				d.removed = true;
			}
		});
		MenuScreen menu = HG.currentScreen();
		int[] show = menu.getItem(menu.findBottomFocus());
		choose(28);
		waitUntil("the row names a full house", () -> show[3] == 302);
		key(FIRE);
		waitUntil("the row reads show hand", () -> show[3] == 312);
		key(UP);
		choose(27);
		waitUntil("the seat folds", () -> human.paused);
	}

	/**
	 * Computer 1 keeps every die of a hand above two pairs, computers 2 and 3 keep their sets, and
	 * the third roll keeps all. Computer 2 raises above three of a kind, calls two pairs before the
	 * last roll, checks or folds a weak hand; computer 3 raises a full house below a bet of 8 and
	 * calls it above, raises a straight, folds a weak hand that owes after the last roll; computer
	 * 1 calls what it can't cover with all it has.
	 */
	@Test
	public void eComputersKeepDiceAndBetByTheirLevel() throws Exception {
		table(0, 3, -1, -1);
		SidePanel human = seat(0), computer = seat(1);
		// level, attempts, faces, then which dice it keeps
		int[][] keeps = { { 2, 0, 3, 3, 3, 1, 5, 1, 1, 1, 0, 0 }, { 3, 0, 4, 4, 4, 4, 2, 1, 1, 1, 1, 0 },
				{ 1, 0, 2, 2, 5, 5, 5, 1, 1, 1, 1, 1 }, { 3, 2, 1, 2, 4, 5, 6, 1, 1, 1, 1, 1 } };
		for (int[] k : keeps) {
			inScene(() -> {
				turn(computer, k[1], 10, 1, 1);
				HG.changeScreen(526);
				deal(computer, k[2], k[3], k[4], k[5], k[6]);
				computer.mode = k[0];
				GameFlow.updateState(526);
				for (int i = 0; i < 5; i++) {
					assertEquals(k[7 + i] == 1, computer.cards[i].removed);
				}
			});
		}
		// level, attempts, count, counter, bet, faces, then 'R'aise, 'C'all or check, 'F'old
		int[][] bets = { { 2, 1, 10, 2, 2, 6, 6, 6, 6, 1, 'R' }, { 2, 1, 10, 2, 3, 2, 2, 5, 5, 3, 'C' },
				{ 2, 3, 10, 2, 2, 1, 2, 3, 4, 6, 'C' }, { 2, 3, 10, 2, 3, 1, 2, 3, 4, 6, 'F' },
				{ 3, 1, 10, 4, 4, 3, 3, 3, 5, 5, 'R' }, { 3, 1, 10, 6, 8, 3, 3, 3, 5, 5, 'C' },
				{ 3, 3, 10, 2, 3, 2, 3, 4, 5, 6, 'R' }, { 3, 3, 10, 2, 3, 1, 2, 3, 4, 6, 'F' },
				{ 1, 3, 1, 2, 4, 1, 2, 3, 4, 6, 'C' } };
		for (int[] b : bets) {
			inScene(() -> {
				human.paused = false;
				human.count = 10;
				turn(computer, b[1], b[2], b[3], b[4], b[5], b[6], b[7], b[8], b[9]);
				computer.mode = b[0];
				HG.changeScreen(519);
				GameFlow.updateState(519);
				int bet = (Integer) field(GameFlow.class, "currentBet");
				assertEquals((char) b[10], computer.paused ? 'F' : bet > b[4] ? 'R' : 'C');
				assertTrue(computer.paused || computer.counter == bet || computer.count == 0);
			});
		}
	}

	/**
	 * The showdown ranks the hands of the seats still in: a tie splits the pot and the odd chip
	 * goes to the first winner after the dealer; an all-in seat wins only what each seat matched
	 * of its bet, the next best hand the rest. The human's best win is record 3. Fire pays out and
	 * deals again: the dealer moves on and each seat antes one chip.
	 */
	@Test
	public void fTheShowdownSplitsTiesAndSidePots() throws Exception {
		table(0, 3, 3, -1);
		SidePanel human = seat(0), b = seat(1), c = seat(2);
		HG.record3 = HG.record4 = 0;
		showdown(11, 4, 0, new int[] { 5, 3, 6, 6, 6, 6, 6 }, new int[] { 10, 4, 3, 3, 2, 2, 1 },
				new int[] { 10, 4, 2, 1, 3, 3, 2 });
		assertArrayEquals(new int[] { 0, 6, 5 }, new int[] { human.stage, b.stage, c.stage });
		assertEquals(0, HG.record4);
		showdown(24, 10, -1, new int[] { 0, 4, 6, 6, 6, 6, 1 }, new int[] { 10, 10, 2, 2, 5, 5, 3 },
				new int[] { 10, 10, 6, 6, 1, 2, 3 });
		assertArrayEquals(new int[] { 12, 12, 0 }, new int[] { human.stage, b.stage, c.stage });
		assertEquals(12, HG.record3);
		key(FIRE);
		waitForScreen(529);
		key(FIRE);
		waitForScreen(515);
		assertSame(b, field(GameFlow.class, "first"));
		assertArrayEquals(new int[] { 11, 21, 9, 3 },
				new int[] { human.count, b.count, c.count, (Integer) field(GameFlow.class, "cash") });
	}

	/**
	 * A broke seat leaves the table; with no human left the game ends on page 42 at once, and with
	 * one seat left that seat wins and page 42 follows. The human's best hand without a win is
	 * record 4.
	 */
	@Test
	public void gABrokeSeatLeavesAndTheLastOneWins() throws Exception {
		table(0, 3, 3, -1);
		SidePanel human = seat(0);
		HG.record4 = 0;
		showdown(6, 2, -1, new int[] { 0, 2, 4, 4, 1, 2, 3 }, new int[] { 5, 2, 6, 6, 6, 6, 1 },
				new int[] { 5, 2, 1, 2, 3, 4, 6 });
		assertEquals(score(4, 4, 1, 2, 3), HG.record4);
		assertEquals(human.label, HG.record4Text);
		key(FIRE);
		waitForScreen(529);
		key(FIRE);
		waitForScreen(532);
		assertFalse(SidePanel.panels.contains(human));
		key(FIRE);
		waitUntil("page 42 opens", () -> page() == 42);
		assertEquals(HG.record4, storedRecords()[3]);

		pick(0, -1);
		waitForScreen(514);
		SidePanel winner = seat(0);
		showdown(9, 3, -1, new int[] { 0, 3, 5, 5, 5, 1, 2 }, new int[] { 0, 3, 4, 4, 1, 2, 3 },
				new int[] { 0, 3, 1, 2, 3, 4, 6 });
		key(FIRE);
		waitForScreen(529);
		while (SidePanel.panels.size() > 1) {
			int seats = SidePanel.panels.size();
			key(FIRE);
			waitUntil("a broke seat leaves", () -> SidePanel.panels.size() < seats);
			waitForScreen(532);
		}
		key(FIRE);
		waitForScreen(530);
		assertEquals(9, winner.count + winner.stage);
		key(FIRE);
		waitUntil("page 42 opens", () -> page() == 42);
		assertEquals(HG.record3, storedRecords()[2]);
	}

	/**
	 * Runs step on the frame thread once no transition or ad shows.
	 */
	static void inScene(Step step) throws Exception {
		waitUntil("no transition runs", Harness::settled);
		onFrame(step);
	}

	/**
	 * A new deal with these player types, waiting on its intro (514) for a key.
	 */
	static void table(int... types) throws Exception {
		inScene(() -> {
			System.arraycopy(types, 0, HG.playerTypes, 0, 4);
			HG.changeScreen(513);
		});
		waitForScreen(514);
	}

	static Object call(String name, Object... args) throws Exception {
		for (Method m : GameFlow.class.getDeclaredMethods()) {
			if (m.getName().equals(name)) {
				m.setAccessible(true);
				return m.invoke(null, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static int score(int... faces) throws Exception {
		return (Integer) call("scoreHand", dice(faces), true);
	}

	static void deal(SidePanel p, int... faces) {
		for (int i = 0; i < faces.length; i++) {
			p.cards[i].frame = faces[i] - 1;
			p.cards[i].removed = p.cards[i].scored = false;
		}
	}

	/**
	 * p, the last seat to act in the rolling or betting round counted by attempts, holds count
	 * chips and has put counter in; the bet is budget, the round's limit 10, the pot counter + 2.
	 */
	static void turn(SidePanel p, int attempts, int count, int counter, int budget, int... faces) {
		field(GameFlow.class, "active", p);
		((Stack<?>) field(GameFlow.class, "turns")).removeAllElements();
		GameFlow.attempts = attempts;
		p.paused = false;
		p.count = count;
		p.counter = counter;
		field(GameFlow.class, "currentBet", budget);
		field(GameFlow.class, "limit", 10);
		field(GameFlow.class, "cash", counter + 2);
		deal(p, faces);
	}

	/**
	 * The human's bet menu (518) after the first roll, the computer still in with its chips.
	 */
	static void betMenu(int count, int counter, int budget, int chips, int... faces) throws Exception {
		inScene(() -> {
			seat(1).paused = false;
			seat(1).count = chips;
			turn(seat(0), 1, count, counter, budget, faces);
			HG.changeScreen(518);
			call("showScoreMenu");
		});
	}

	/**
	 * The last betting round ends with cash in the pot at bet budget, seat folded out (-1: none)
	 * and each seat's count, chips put in and faces; seat 0 deals and the showdown (527) runs.
	 */
	static void showdown(int cash, int budget, int folded, int[]... seats) throws Exception {
		inScene(() -> {
			for (int i = 0; i < seats.length; i++) {
				turn(seat(i), 3, seats[i][0], seats[i][1], budget, Arrays.copyOfRange(seats[i], 2, 7));
				seat(i).stage = seat(i).handScore = 0;
				seat(i).paused = i == folded;
			}
			field(GameFlow.class, "first", seat(0));
			field(GameFlow.class, "cash", cash);
			HG.changeScreen(527);
		});
	}
}
