package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResizeAtStartTest {
	/**
	 * MainCanvas hands its size to HG.onResize on every show, which may come while stage 0 is
	 * loading: after the texts are in (HG.loaded) and before the image table is built. The scene's
	 * layout then asks for image sizes, and must get them rather than throw on the display thread.
	 */
	@Test
	public void sizeArrivingBeforeTheImageTableIsBuilt() throws Exception {
		Layout.initLayout();
		HG.loaded = true;
		HG.onResize(240, 320);
		assertEquals(240, Layout.screenWidth);
		assertTrue(Layout.imageHeight(13) > 0);
	}
}
