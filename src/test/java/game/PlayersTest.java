package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class PlayersTest extends Harness {
	static boolean continueEnabled() {
		return (HG.currentScreen().getItem(1)[2] & 1) == 0;
	}

	static void reloadAsAtStart() throws Exception {
		onFrame(() -> HG.loadResources(0));
	}

	/**
	 * Player 1 becomes a computer of level 2 and player 2 stops playing; player 0's name gets its
	 * fourth letter changed in the name editor. Both are saved in record 1, from which the next
	 * start reads them back.
	 */
	@Test
	public void typesAndNamesAreSavedAndReadAtTheNextStart() throws Exception {
		toMainMenu();
		onFrame(() -> HG.playerTypes = new int[] { 0, 1, 2, 3 });
		choose(0x4002);
		waitUntil("the player setup opens", () -> page() == 2);
		key(DOWN);
		key(DOWN);
		key(RIGHT);
		key(DOWN);
		key(LEFT);
		key(LEFT);
		key(LEFT);
		assertArrayEquals(new int[] { 0, 2, -1, 3 }, HG.playerTypes);
		key(UP);
		key(UP);
		key(UP);
		key(FIRE);
		waitUntil("the names open", () -> page() == 6);
		assertEquals("the row of the player who is off is left out", 5, HG.currentScreen().itemCount);
		String name = HG.playerNames[0];
		key(DOWN);
		key(FIRE);
		waitUntil("the name editor opens", () -> page() == 7);
		key(DOWN);
		key(LEFT_SOFT);
		waitUntil("the names show again", () -> page() == 6);
		String edited = name.substring(0, 3) + HG.letters[HG.alphabet.indexOf(name.charAt(3)) + 1];
		assertEquals(edited, HG.playerNames[0]);

		onFrame(() -> {
			HG.playerNames[0] = "X";
			HG.playerTypes = new int[4];
		});
		reloadAsAtStart();
		assertEquals(edited, HG.playerNames[0]);
		assertArrayEquals(new int[] { 0, 2, -1, 3 }, HG.playerTypes);
	}

	/**
	 * The setup's continue needs a human and at least two players; the type switch wraps from the
	 * last computer level to "off" and back.
	 */
	@Test
	public void continueNeedsAHumanAndTwoPlayers() throws Exception {
		toMainMenu();
		onFrame(() -> HG.playerTypes = new int[] { 1, -1, -1, -1 });
		choose(0x4002);
		waitUntil("the player setup opens", () -> page() == 2);
		key(DOWN);
		key(LEFT);
		assertFalse("a human alone", continueEnabled());
		key(DOWN);
		key(RIGHT);
		key(RIGHT);
		assertTrue("a human and a computer", continueEnabled());
		key(UP);
		key(RIGHT);
		assertFalse("two computers", continueEnabled());
		key(UP);
		key(FIRE);
		assertEquals(2, page());
		key(DOWN);
		key(RIGHT);
		key(RIGHT);
		key(RIGHT);
		assertEquals(-1, HG.playerTypes[0]);
		key(LEFT);
		assertEquals(3, HG.playerTypes[0]);
		key(LEFT);
		key(LEFT);
		key(LEFT);
		assertTrue("a human again", continueEnabled());
	}

	/**
	 * Letters and the cursor wrap round in the name editor; blanks at the ends are trimmed, and an
	 * empty name falls back to the player's default. Without record 1 the next start takes the
	 * default names and types.
	 */
	@Test
	public void nameEditorRulesAndDefaultsWithoutRecord() throws Exception {
		toMainMenu();
		onFrame(() -> HG.playerTypes = new int[] { 0, 1, 2, 3 });
		choose(0x4002);
		waitUntil("the player setup opens", () -> page() == 2);
		key(FIRE);
		waitUntil("the names open", () -> page() == 6);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		waitUntil("the name editor opens", () -> page() == 7);
		onFrame(() -> {
			HG.nameIndices = new int[] { 0, 1, 0, 0, 0, 0 };
			HG.letterCursor = 0;
		});
		key(LEFT);
		key(UP);
		key(RIGHT);
		key(RIGHT);
		key(RIGHT);
		key(DOWN);
		String last = HG.letters[HG.letters.length - 1];
		assertArrayEquals(new int[] { 0, 1, 1, 0, 0, HG.letters.length - 1 }, HG.nameIndices);
		key(LEFT_SOFT);
		waitUntil("the names show again", () -> page() == 6);
		assertEquals("AA  " + last, HG.playerNames[1]);
		key(FIRE);
		waitUntil("the name editor opens", () -> page() == 7);
		onFrame(() -> HG.nameIndices = new int[6]);
		key(LEFT_SOFT);
		waitUntil("the names show again", () -> page() == 6);
		assertEquals(Layout.getText(277), HG.playerNames[1]);

		onFrame(() -> Layout.clearRecord(1));
		reloadAsAtStart();
		for (int i = 0; i < 4; i++) {
			assertEquals(Layout.getText(276 + i), HG.playerNames[i]);
			assertEquals(i, HG.playerTypes[i]);
		}
	}
}
