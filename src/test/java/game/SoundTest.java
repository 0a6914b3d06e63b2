package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundTest extends Harness {
	/**
	 * With the sound on, the title music plays on the main menu; '0' pauses the game and the music
	 * with it, '0' again resumes both; the music slider down to 0 and save stop the music.
	 */
	@Test
	public void musicFollowsPauseAndOptions() throws Exception {
		mainMenu();
		waitUntil("the title music plays", () -> Layout.soundTable[0] == 0);
		key('0');
		waitUntil("the music pauses with the game", () -> HG.paused && Layout.soundTable[0] == 3);
		key('0');
		waitUntil("the music plays again", () -> !HG.paused && Layout.soundTable[0] == 0);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		waitUntil("the options open", () -> page() == 19);
		for (int i = 0; i < 10; i++) {
			key(LEFT);
		}
		assertEquals(0, HG.loadSaveByte(1));
		key(LEFT_SOFT);
		waitUntil("saving stops the music", () -> page() == 0 && Layout.soundTable[0] == 1);
	}

	/**
	 * In dice poker, a move of the music slider in the pause menu's options starts the game's
	 * music; back to the main menu, whose load drops that music's player, the music no longer
	 * counts as playing and Save on the options still closes them.
	 */
	@Test
	public void optionsSaveAfterTheGameMusicIsDropped() throws Exception {
		toMainMenu();
		// the sound question's "no", then "yes": all sound on at 100
		onFrame(() -> {
			HG.handleCommand(32, 0);
			HG.handleCommand(31, 0);
		});
		toGameChoice(0, 3, -1, -1);
		pick(1, 16);
		pick(0, -1);
		waitUntil("the game runs", () -> settled() && HG.getScreen() > 513 && HG.currentScreen() == null);
		key(RIGHT_SOFT);
		waitUntil("the pause menu opens", () -> page() == 17);
		choose(0x4013);
		waitUntil("the options open", () -> page() == 19);
		key(LEFT);
		waitUntil("the game music plays", () -> Layout.soundTable[8 * 11] == 0);
		key(LEFT_SOFT);
		waitUntil("the pause menu is back", () -> page() == 17);
		toMainMenu();
		choose(0x4013);
		waitUntil("the options open", () -> page() == 19);
		key(LEFT_SOFT);
		waitUntil("saving closes the options", () -> page() == 0);
		assertEquals(1, Layout.soundTable[8 * 11]);
	}
}
