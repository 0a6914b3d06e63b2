package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class SoundOptionsTest extends Harness {
	/**
	 * After "no" to the sound question nothing plays, but the options still turn the sound on:
	 * the music slider raised plays the menu music, the effects slider an effect.
	 */
	@Test
	public void optionsTurnTheSoundOnAfterNo() throws Exception {
		mainMenu(false);
		assertEquals(1, Layout.soundTable[0]);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		waitUntil("the options open", () -> page() == 19);
		key(RIGHT);
		waitUntil("the menu music plays", () -> Layout.soundTable[2 * 11] == 0);
		key(DOWN);
		key(RIGHT);
		waitUntil("an effect plays", () -> Layout.soundTable[3 * 11] == 0);
	}
}
