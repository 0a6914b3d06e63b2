package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class AdTest extends Harness {
	/**
	 * Rolling in the free dice roller brings an ad over the play: the right key closes it and the
	 * dice roll on; on the next ad the left key opens its URL and pauses the game for the browser.
	 */
	@Test
	public void adInPlayClosesOrOpensItsUrl() throws Exception {
		mainMenu();
		key(DOWN);
		key(DOWN);
		key(FIRE);
		key(FIRE);
		waitUntil("the dice counters open", () -> page() == 10);
		key(FIRE);
		waitUntil("an ad shows over the roller", () -> HG.currentScreen() instanceof AdScreen && HG.getScreen() == 3329);
		assertEquals(3, AdScreen.state);
		key(RIGHT_SOFT);
		waitUntil("the dice roll on", () -> HG.currentScreen() == null && HG.getScreen() == 3330
				&& HG.elapsedTime - HG.lastInputTime > 300);
		assertFalse(HG.paused);
		assertTrue(openedUrls.isEmpty());

		key(RIGHT_SOFT);
		waitUntil("the pause menu opens", () -> page() == 17);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		waitUntil("the dice counters open", () -> page() == 10);
		key(FIRE);
		waitUntil("the next ad shows", () -> HG.currentScreen() instanceof AdScreen);
		String url = ((AdEntry) AdScreen.getAds().elementAt(0)).url;
		key(LEFT_SOFT);
		waitUntil("the ad's URL is opened", () -> openedUrls.contains(url));
		assertTrue(HG.paused);
		assertNull(HG.currentScreen());
	}
}
