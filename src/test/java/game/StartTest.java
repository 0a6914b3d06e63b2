package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends Harness {
	/**
	 * The splash goes on to the ad intro only once the load thread of stage 0 has ended.
	 */
	@Test
	public void stageZeroLoadsTextsFontsAndColours() throws Exception {
		startGame();
		waitUntil("the ad intro opens", () -> HG.currentScreen() instanceof AdScreen);
		assertTrue(HG.loaded);
		assertTrue(Layout.getText(267).length() > 0);
		assertNotSame(Layout.getFont(-1), Layout.getFont(5));
		assertNotEquals(Layout.getColor(15), Layout.getColor(16));
	}
}
