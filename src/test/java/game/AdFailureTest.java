package game;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Hashtable;

import org.junit.Test;

public class AdFailureTest extends Harness {
	/**
	 * With the ad server down, 5 on the ad intro shows the network error page; with the server
	 * back, 5 again fetches the ad. The client id the server hands out is written to record 20 and
	 * sent back with the next request, whose ad the stand-in builds for that id.
	 */
	@Test
	public void failedAdShowsErrorPageRetryGetsItAndClientIdIsSentBack() throws Exception {
		startGame();
		waitUntil("the ad intro opens", () -> HG.currentScreen() instanceof AdScreen);
		assertFalse(Layout.hasRecord(20));
		stopAdServer();
		key(FIRE);
		waitUntil("the error page opens", () -> AdScreen.state == 1);
		assertEquals(131076, HG.currentScreen().getItem(0)[3]);
		startAdServer();
		key(FIRE);
		waitUntil("the ad shows", () -> AdScreen.state == 3);

		DataInputStream in = Layout.openInput(20);
		char[] id = new char[in.readInt()];
		for (int i = 0; i < id.length; i++) {
			id[i] = in.readChar();
		}
		assertTrue(id.length > 0);
		String first = ((AdEntry) AdScreen.getAds().elementAt(0)).url;
		key(RIGHT_SOFT);
		waitUntil("the next ad arrives", () -> AdScreen.getAds().elementAt(0) != null
				&& !((AdEntry) AdScreen.getAds().elementAt(0)).url.equals(first));
		assertTrue(((AdEntry) AdScreen.getAds().elementAt(0)).url.contains("cid=" + new String(id) + "&"));
	}

	/**
	 * The server's tags are read in both their forms, and a tag that is missing stays missing even
	 * when a self-closing element follows.
	 */
	@Test
	public void missingTagIsNotReadFromAnotherElement() {
		Hashtable tags = HttpClient.parseTags(new String[] { "tns:Text", "tns:URL", "tns:Image" },
				new StringBuffer("<tns:Ad><tns:URL>http://u/</tns:URL><tns:Image=\"i\"/><tns:Note x=\"1\"/></tns:Ad>"));
		assertEquals("http://u/", tags.get("tns:URL"));
		assertEquals("i", tags.get("tns:Image"));
		assertNull(tags.get("tns:Text"));
	}
}
