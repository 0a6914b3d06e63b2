package game;

import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

public class ResizeTest extends Harness {
	/**
	 * A new display size, handed to the game as MicroEmulator's resizable device does it, lays out
	 * the scene and the menu pages over it again: in a game of higher or lower with the help page
	 * open from the pause menu, the two players' panels move to the new quarters of the width and
	 * the help rows are wrapped to the new width.
	 */
	@Test
	public void newSizeLaysOutSceneAndMenus() throws Exception {
		mainMenu();
		for (int next : new int[] { 2, 6, 8, 11, 9 }) {
			key(FIRE);
			waitUntil("page " + next + " opens", () -> page() == next);
		}
		key(FIRE);
		waitUntil("the game's ad shows", () -> HG.currentScreen() instanceof AdScreen);
		key(RIGHT_SOFT);
		waitUntil("the game starts", () -> HG.getScreen() == 258 && HG.elapsedTime - HG.lastInputTime > 300);
		key(RIGHT_SOFT);
		waitUntil("the pause menu opens", () -> page() == 17);
		key(DOWN);
		key(DOWN);
		key(DOWN);
		key(FIRE);
		waitUntil("the help page opens", () -> page() == 47);
		int height = rowsHeight();

		((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, 320, 240));
		MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
		assertEquals(240, Layout.screenHeight);
		assertEquals(240, RoundScreen.activePlayer.curX);
		assertEquals(80, RoundScreen.opponent.curX);
		assertEquals(120, RoundScreen.opponent.curY);
		assertTrue(rowsHeight() < height);
	}

	static int rowsHeight() {
		MenuScreen menu = HG.currentScreen();
		int height = 0;
		for (int i = 0; i < menu.itemCount; i++) {
			height += menu.getItem(i)[1];
		}
		return height;
	}
}
