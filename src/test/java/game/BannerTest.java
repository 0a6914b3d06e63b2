package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class BannerTest extends Harness {
	/**
	 * The main menu's "More games" row opens the games page of /mi: 5 or the left key opens the
	 * shown game's link, the side keys browse the games round, the right key goes back to the main
	 * menu. The menus carry the banner's decorations, and what the menu draws after them is not
	 * clipped away.
	 */
	@Test
	public void moreGamesPageBrowsesOpensLinksAndGoesBack() throws Exception {
		mainMenu();
		key(DOWN);
		key(FIRE);
		waitUntil("the games page runs", () -> HG.getScreen() == 1 && Banner.scrollDelay < 1500);
		String[] first = Banner.detailLines;
		key(FIRE);
		waitUntil("the first game's link opens", () -> openedUrls.contains("http://example.com/game1"));
		key(LEFT);
		waitUntil("the last game's page runs", () -> Banner.detailLines != first && Banner.scrollDelay < 1500);
		key(LEFT_SOFT);
		waitUntil("the last game's link opens", () -> openedUrls.contains("http://example.com/game2"));
		String[] last = Banner.detailLines;
		key(RIGHT);
		waitUntil("the first game's page runs again", () -> Banner.detailLines != last && Banner.scrollDelay < 1500);
		assertArrayEquals(first, Banner.detailLines);
		key(RIGHT_SOFT);
		waitUntil("the main menu opens", () -> page() == 0 && HG.getScreen() == 0);

		Image frame = Image.createImage(Layout.screenWidth, Layout.screenHeight);
		HG.paintGame(frame.getGraphics());
		assertEquals(pixel(Image.createImage("/mg/mgsplash.png"), 0, 0), pixel(frame, Layout.screenWidth / 2, 1));
		assertEquals(pixel(Image.createImage("/mg/softkeyicons.png"), 5 * Banner.bannerWidth, 0), pixel(frame, 1, Layout.screenHeight / 2));
		assertEquals(pixel(Image.createImage("/i/35.png"), 0, 0), pixel(frame, 0, 0));
	}

	static int pixel(Image image, int x, int y) {
		int[] rgb = new int[1];
		image.getRGB(rgb, 0, 1, x, y, 1, 1);
		return rgb[0];
	}
}
