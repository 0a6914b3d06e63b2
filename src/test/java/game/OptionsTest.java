package game;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.lang.reflect.Field;

import org.junit.Test;

public class OptionsTest extends Harness {
	static byte[] options() {
		byte[] bytes = new byte[12];
		for (int i = 0; i < 12; i++) {
			bytes[i] = HG.loadSaveByte(i);
		}
		return bytes;
	}

	static void openOptions() throws Exception {
		toMainMenu();
		// the sound question's "no", then "yes": all sound on at 100
		onFrame(() -> {
			HG.handleCommand(32, 0);
			HG.handleCommand(31, 0);
		});
		choose(0x4013);
		waitUntil("the options open", () -> page() == 19);
	}

	/**
	 * Music down two steps, effects down to nothing, the first throwing choice, save: record 0
	 * holds the options, and the next start, which finds no options in memory, reads them from
	 * it. Changes that are then cancelled are undone.
	 */
	@Test
	public void savedOptionsAreReadAtTheNextStartAndCancelledOnesUndone() throws Exception {
		openOptions();
		byte[] expected = options();
		key(LEFT);
		key(LEFT);
		key(DOWN);
		for (int i = 0; i < 10; i++) {
			key(LEFT);
		}
		key(DOWN);
		key(DOWN);
		key(FIRE);
		key(LEFT_SOFT);
		waitUntil("the options close", () -> page() == 0);
		expected[4] = 80;
		expected[5] = 0;
		expected[2] = 0;
		expected[8] = 1;
		expected[9] = 0;
		expected[10] = 0;
		DataInputStream record = Layout.openInput(0);
		assertEquals(12, record.readByte());
		byte[] saved = new byte[12];
		record.readFully(saved);
		assertArrayEquals(expected, saved);
		onFrame(() -> {
			try {
				Field inMemory = HG.class.getDeclaredField("saveData");
				inMemory.setAccessible(true);
				inMemory.set(null, null);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertArrayEquals(expected, options());

		choose(0x4013);
		waitUntil("the options open again", () -> page() == 19);
		key(RIGHT);
		key(DOWN);
		key(RIGHT);
		assertEquals(90, HG.loadSaveByte(4));
		assertEquals(1, HG.loadSaveByte(2));
		key(RIGHT_SOFT);
		waitUntil("the options close", () -> page() == 0);
		assertArrayEquals(expected, options());
	}

	/**
	 * A slider stops at both ends and switches its sound off at its minimum; a throwing choice is
	 * one of a radio group, which fire does not switch off again.
	 */
	@Test
	public void slidersStopAtTheirEndsAndThrowingChoicesExcludeEachOther() throws Exception {
		openOptions();
		for (int i = 0; i < 11; i++) {
			key(RIGHT);
		}
		assertEquals(100, HG.loadSaveByte(4));
		for (int i = 0; i < 11; i++) {
			key(LEFT);
		}
		assertEquals(0, HG.loadSaveByte(4));
		assertEquals(0, HG.loadSaveByte(1));
		key(RIGHT);
		assertEquals(10, HG.loadSaveByte(4));
		assertEquals(1, HG.loadSaveByte(1));
		for (int i = 0; i < 5; i++) {
			key(DOWN);
		}
		key(FIRE);
		key(FIRE);
		MenuScreen options = HG.currentScreen();
		int on = 0;
		for (int i = 0; i < options.itemCount; i++) {
			if (options.getItem(i)[0] == 203) {
				on += options.getItem(i)[6];
			}
		}
		assertEquals(1, on);
		assertEquals(1, focused()[6]);
		assertEquals(10, focused()[5]);
	}

	/**
	 * Options opened from the pause menu over dice poker's bet menu are painted from a page that
	 * fills the background, so neither the game nor the bet menu shows through; saving returns to
	 * the pause menu with the bet menu drawn under it again.
	 */
	@Test
	public void optionsOverTheBetMenuHideTheGame() throws Exception {
		toMainMenu();
		// keys shake the dice, whatever throwing choice another test saved
		onFrame(() -> HG.storeSaveByte(8, 0));
		toGameChoice(0, 3, -1, -1);
		pick(1, 16);
		pick(0, -1);
		long end = System.currentTimeMillis() + 60000;
		MenuScreen top;
		while ((top = HG.currentScreen()) == null || top.layout != 4) {
			assertTrue("the bet menu opens in time", System.currentTimeMillis() < end);
			if (!closeAd() && (HG.getScreen() != 523 || !Shake.active)) {
				key(HG.getScreen() == 525 ? LEFT_SOFT : FIRE);
			}
			sleep(100);
		}
		key(RIGHT_SOFT);
		waitUntil("the pause menu opens", () -> page() == 17);
		choose(0x4013);
		waitUntil("the options open", () -> page() == 19);
		assertTrue(paintedFrom().fillBackground);
		key(LEFT_SOFT);
		waitUntil("the pause menu is back", () -> page() == 17);
		assertEquals(4, paintedFrom().layout);
	}

	/**
	 * The lowest page HG paints.
	 */
	static MenuScreen paintedFrom() {
		return ((MenuScreen[]) field(HG.class, "screenStack"))[(byte) field(HG.class, "visibleBase")];
	}

	/**
	 * "Yes" to the sound question turns music and effects on as far as their volumes are above
	 * zero, and both on at full volume when both are zero; "no" turns everything off.
	 */
	@Test
	public void soundQuestionFollowsTheVolumes() throws Exception {
		toMainMenu();
		onFrame(() -> {
			HG.storeSaveByte(4, 50);
			HG.storeSaveByte(5, 0);
			HG.handleCommand(31, 0);
		});
		assertArrayEquals(new byte[] { 0, 1, 0 }, new byte[] { HG.loadSaveByte(0), HG.loadSaveByte(1), HG.loadSaveByte(2) });
		assertEquals(50, HG.loadSaveByte(4));
		onFrame(() -> HG.handleCommand(32, 0));
		assertArrayEquals(new byte[] { 1, 0, 0, 0, 0 }, new byte[] { HG.loadSaveByte(0), HG.loadSaveByte(1),
				HG.loadSaveByte(2), HG.loadSaveByte(4), HG.loadSaveByte(5) });
		onFrame(() -> HG.handleCommand(31, 0));
		assertArrayEquals(new byte[] { 0, 1, 1, 100, 100 }, new byte[] { HG.loadSaveByte(0), HG.loadSaveByte(1),
				HG.loadSaveByte(2), HG.loadSaveByte(4), HG.loadSaveByte(5) });
		assertEquals(0, page());
	}
}
