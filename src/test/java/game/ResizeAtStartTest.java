package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class ResizeAtStartTest {
	/**
	 * MainCanvas hands its size to HG.onResize on every show, which may come while stage 0 is
	 * loading: once /f is read, HG.loaded is set before buildTables. The scene's layout then asks
	 * for image sizes, and must get them rather than throw on the display thread.
	 */
	@Test
	public void sizeArrivingBeforeTheTablesAreBuilt() throws Exception {
		Layout.initLayout();
		Layout.loadData("/gt");
		Layout.loadData("/c");
		Layout.loadData("/f");
		HG.loaded = true;
		HG.onResize(240, 320);
		assertEquals(240, Layout.screenWidth);
		assertTrue(Layout.imageHeight(13) > 1);
	}
}
