package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Harness {
	/**
	 * Exit on the main menu ends the MIDlet: MicroEmulator takes the phone back and the game's
	 * frames stop.
	 */
	@Test
	public void exitEndsTheMidlet() throws Exception {
		mainMenu();
		assertSame(HG.instance, MIDletBridge.getCurrentMIDlet());
		key(UP);
		key(UP);
		key(FIRE);
		waitUntil("the MIDlet is destroyed", () -> MIDletBridge.getCurrentMIDlet() != HG.instance);
		int time = HG.elapsedTime;
		sleep(200);
		assertEquals(time, HG.elapsedTime);
	}
}
