package game;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.util.Properties;

import org.junit.Test;

public class HelpAboutTest extends Harness {
	/**
	 * Help lists a row per key binding, its keys' names then what they do ("Select, 5: Roll"),
	 * and back leads to About, whose last line is "v" and the JAD's MIDlet-Version.
	 */
	@Test
	public void keyHelpRowsAndVersionLine() throws Exception {
		toMainMenu();
		choose(0x402F);
		waitUntil("help opens", () -> page() == 47);
		MenuScreen help = HG.currentScreen();
		StringBuffer rows = new StringBuffer();
		for (int i = 0; i < help.itemCount; i++) {
			int[] row = help.getItem(i);
			if (row[0] == 103) {
				rows.append(HG.describeBinding(row[5], row[3]));
			}
		}
		assertTrue(rows.toString(), rows.toString().startsWith("Select, 5: Roll \nUp, 2: Higher \n"));
		assertTrue(rows.toString(), rows.indexOf("\n0: Pause \n") > 0);
		assertTrue(rows.toString(), rows.indexOf("\nRight key: Menu \n") > 0);
		assertTrue(rows.toString(), rows.toString().endsWith("\n5: Toss \n6: Shake right \n7: Shake down-left \n8: Shake down \n9: Shake down-right \n"));
		key(RIGHT_SOFT);
		waitUntil("back on the main menu", () -> page() == 0);
		choose(0x4027);
		waitUntil("about opens", () -> page() == 39);
		MenuScreen about = HG.currentScreen();
		Properties jad = new Properties();
		jad.load(new FileInputStream("target/dice.jad"));
		assertEquals("v" + jad.getProperty("MIDlet-Version"), Layout.getText(about.getItem(about.itemCount - 2)[3]));
	}

	/**
	 * Menu navigation: up from the first row wraps to the last and down from there back to the
	 * first; back returns to the page before with the row that opened the page still focused.
	 */
	@Test
	public void upAndDownWrapAndBackReturnsToTheFocusedRow() throws Exception {
		toMainMenu();
		MenuScreen menu = HG.currentScreen();
		key(UP);
		assertSame(menu.getItem(menu.itemCount - 1), focused());
		key(DOWN);
		assertEquals(0x4002, focused()[4]);
		choose(0x4014);
		waitUntil("the records open", () -> page() == 20);
		key(RIGHT_SOFT);
		waitUntil("back on the main menu", () -> page() == 0);
		assertEquals(0x4014, focused()[4]);
	}
}
