package game;

import static org.junit.Assert.*;

import java.lang.reflect.Method;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Mode 3, push your luck (GameScene, screens 769-780). The first test plays a game from the main
 * menu; the others resolve chosen throws in that game's scene.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PushYourLuckTest extends Harness {
	/**
	 * A human against computer 3: target 30, bust face 1, no exact finish, two dice. Each turn the
	 * human shakes, throws again once and stops, until a seat reaches the target; page 42 then
	 * stores the best results.
	 */
	@Test
	public void aGameFromTheMainMenuPlaysToGameOver() throws Exception {
		mainMenu();
		toGameChoice(0, 3, -1, -1);
		pick(2, 13);
		pick(0, 15);
		pick(0, 14);
		pick(1, 9);
		pick(0, -1);
		waitUntil("the scene loads", () -> HG.getScreen() == GameScene.SCREEN_BOOT);
		onFrame(() -> {
			assertEquals(30, HG.targetScore);
			assertEquals(0, HG.roundChoice);
			assertFalse(HG.extraOption);
			assertEquals(2, seat(0).cards.length);
		});
		long end = System.currentTimeMillis() + 180000;
		int dialogs = 0;
		while (page() != 42) {
			assertTrue("the game ends in time", System.currentTimeMillis() < end);
			MenuScreen top = HG.currentScreen();
			if (HG.getScreen() == GameScene.SCREEN_PLAYER_SELECT) {
				dialogs = 0;
			}
			if (closeAd()) {
				continue;
			} else if (top != null && top.layout == 5) {
				pick(dialogs++ == 0 ? 0 : 1, -1);
			} else if (HG.getScreen() != GameScene.SCREEN_PLAY || !Shake.active) {
				key(FIRE);
			}
			sleep(100);
		}
		assertTrue(seat(0).count >= 30 || seat(1).count >= 30);
		assertTrue(HG.record5 > 0 || HG.record6 > 0);
		int[] stored = storedRecords();
		assertEquals(HG.record5, stored[4]);
		assertEquals(HG.record6, stored[5]);
	}

	/**
	 * After a throw the human's score dialog throws again, keeping the turn's points, or stops and
	 * banks them (record 5); a bust face takes back every point of the turn (record 6 counts it).
	 */
	@Test
	public void bTheScoreDialogThrowsAgainOrStopsAndABustLosesTheTurn() throws Exception {
		HG.targetScore = 30;
		HG.roundChoice = 0;
		HG.extraOption = false;
		HG.record5 = HG.record6 = 0;
		SidePanel human = seat(0);
		human.bustCount = 0;
		throwFaces(human, 0, 0, 3, 4);
		assertEquals(7, human.count);
		assertEquals(GameScene.SCREEN_LOSE, HG.getScreen());
		assertEquals(5, HG.currentScreen().layout);
		key(FIRE);
		waitUntil("the dice are thrown again", () -> HG.getScreen() == GameScene.SCREEN_PLAY);
		assertEquals(7, field(GameScene.class, "roundScore"));
		throwFaces(human, 7, 7, 6, 6);
		assertEquals(19, human.count);
		pick(1, -1);
		waitForScreen(GameScene.SCREEN_DONE);
		assertEquals(19, HG.record5);
		assertEquals(human.label, HG.record5Text);

		throwFaces(human, 19, 0, 2, 2);
		key(FIRE);
		waitUntil("the dice are thrown again", () -> HG.getScreen() == GameScene.SCREEN_PLAY);
		throwFaces(human, 25, 6, 1, 5);
		assertEquals(19, human.count);
		assertNull(HG.currentScreen());
		waitForScreen(GameScene.SCREEN_DONE);
		assertEquals(1, HG.record6);
	}

	/**
	 * With exact finish a throw past the target, or so close to it that the dice left can't make
	 * it, busts; computer 3 throws again below 21 points in the turn, computer 2 below 27,
	 * computer 1 at random; reaching the target wins, and the game ends on page 42.
	 */
	@Test
	public void cExactFinishComputerLevelsAndTheWinner() throws Exception {
		HG.targetScore = 30;
		HG.roundChoice = 0;
		HG.extraOption = true;
		SidePanel human = seat(0), computer = seat(1);
		int[][] busts = { { 6, 6 }, { 4, 5 }, { 3, 4 } };
		for (int[] faces : busts) {
			throwFaces(computer, 20, 0, faces);
			assertEquals(20, computer.count);
		}
		HG.roundChoice = 1;
		throwFaces(computer, 20, 0, 3, 4);
		assertEquals(20, computer.count);
		HG.roundChoice = 0;
		throwFaces(computer, 20, 0, 2, 3);
		assertEquals(25, computer.count);

		HG.extraOption = false;
		int[][] levels = { { 3, 10, GameScene.SCREEN_PRE_AD }, { 3, 11, GameScene.SCREEN_DONE },
				{ 2, 16, GameScene.SCREEN_PRE_AD }, { 2, 17, GameScene.SCREEN_DONE } };
		for (int[] level : levels) {
			computer.mode = level[0];
			throwFaces(computer, 0, level[1], 5, 5);
			assertEquals(level[2], HG.getScreen());
		}
		computer.mode = 1;
		boolean again = false, stop = false;
		for (int i = 0; i < 40; i++) {
			throwFaces(computer, 0, 0, 2, 2);
			again |= HG.getScreen() == GameScene.SCREEN_PRE_AD;
			stop |= HG.getScreen() == GameScene.SCREEN_DONE;
		}
		assertTrue(again && stop);
		computer.mode = 3;

		HG.extraOption = true;
		throwFaces(computer, 20, 0, 5, 5);
		assertEquals(GameScene.SCREEN_WIN_ALL, HG.getScreen());
		HG.extraOption = false;
		HG.record5 = 0;
		throwFaces(human, 25, 0, 6, 6);
		assertEquals(37, human.count);
		waitForScreen(GameScene.SCREEN_WIN_ALL);
		assertEquals(12, HG.record5);
		key(FIRE);
		key(FIRE);
		waitUntil("page 42 opens", () -> page() == 42);
		assertEquals(12, storedRecords()[4]);
	}

	/**
	 * Seat p, with count points and round points of this turn so far, throws: its dice settle on
	 * these faces (screen 774), and the scene resolves the throw.
	 */
	static void throwFaces(SidePanel p, int count, int round, int... faces) throws Exception {
		onFrame(() -> {
			HG.changeScreen(GameScene.SCREEN_END_ROUND);
			field(GameScene.class, "currentPlayer", p);
			field(GameScene.class, "roundScore", round);
			p.count = count;
			for (int i = 0; i < faces.length; i++) {
				p.cards[i].frame = faces[i] - 1;
			}
			Method resolve = GameScene.class.getDeclaredMethod("resolveTurn");
			resolve.setAccessible(true);
			resolve.invoke(null);
		});
	}
}
