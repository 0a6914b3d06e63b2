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
}
