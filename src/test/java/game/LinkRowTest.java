package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class LinkRowTest extends Harness {
	/**
	 * The JAD's menu-item-0 row stands last on the main menu, labelled by its text id, and opens
	 * its link; the About page's row opens the banner data's first link (menu action 11).
	 */
	@Test
	public void linkRowsOpenTheirUrls() throws Exception {
		mainMenu();
		MenuScreen menu = HG.currentScreen();
		int[] last = menu.getItem(menu.itemCount - 1);
		assertEquals(209, last[0]);
		assertEquals(471, last[3]);
		key(UP);
		key(FIRE);
		waitUntil("the JAD's link opens", () -> openedUrls.contains("http://example.com/news"));
		assertEquals(0, page());

		key(UP);
		key(UP);
		key(FIRE);
		waitUntil("the About page opens", () -> page() == 39);
		key(FIRE);
		waitUntil("the banner's link opens", () -> openedUrls.contains("http://example.com/"));
	}
}
