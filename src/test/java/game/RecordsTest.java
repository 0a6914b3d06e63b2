package game;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Vector;

import org.junit.Test;

public class RecordsTest extends Harness {
	static void setRecords(int value) {
		HG.record1 = value;
		HG.record1Text = "ANNA";
		HG.record2 = value + 1;
		HG.record2Text = "BEN";
		HG.record3 = value + 2;
		HG.record3Text = "CLARA";
		HG.record4 = value + 3;
		HG.record4Text = "DAN";
		HG.record4Extra = "6, 6, 6";
		HG.record5 = value + 4;
		HG.record5Text = "EVE";
		HG.record6 = value + 5;
		HG.record6Text = "FAY";
		HG.record7 = value + 6;
		HG.record7Text = "GUS";
		HG.record8 = value + 7;
		HG.record8Text = "HAL";
	}

	static Vector texts() {
		Vector texts = new Vector();
		MenuScreen page = HG.currentScreen();
		for (int i = 0; i < page.itemCount; i++) {
			if (page.getItem(i)[0] == 101) {
				texts.addElement(Layout.getText(page.getItem(i)[3]));
			}
		}
		return texts;
	}

	/**
	 * The records page lists the eight records under their names, each holder with the value
	 * ("DAN (6, 6, 6)" for the best hand); reset clears them, saves record 2 empty, and the page
	 * then shows "no records yet" for each game and no reset key.
	 */
	@Test
	public void recordsShowWithTheirNamesAndResetClearsAndSavesThem() throws Exception {
		toMainMenu();
		onFrame(() -> setRecords(3));
		choose(0x4014);
		waitUntil("the records open", () -> page() == 20);
		Vector texts = texts();
		String[] holders = { "ANNA (3)", "BEN (4)", "CLARA (5)", "DAN (6, 6, 6)", "EVE (7)", "FAY (8)", "GUS (9)", "HAL (10)" };
		int[] names = { 158, 157, 156, 155, 151, 152, 153, 154 };
		for (int i = 0; i < 8; i++) {
			assertEquals(holders[i], texts.elementAt(texts.indexOf(Layout.getText(names[i])) + 1));
		}
		assertEquals(13, HG.currentScreen().leftKeyId);
		key(LEFT_SOFT);
		waitUntil("the records are cleared", () -> HG.record1 == 0 && page() == 20);
		texts = texts();
		texts.retainAll(java.util.Collections.singleton(Layout.getText(271)));
		assertEquals(4, texts.size());
		assertEquals(-1, HG.currentScreen().leftKeyId);
		DataInputStream saved = Layout.openInput(2);
		for (int i = 0; i < 8; i++) {
			assertEquals(0, saved.readInt());
		}
		assertEquals(-1, saved.read());
	}

	/**
	 * Record 2 holds each value, followed by its holder (and the best hand's faces) only when the
	 * value is not zero; the next start reads it back, and a record cut short clears them all.
	 */
	@Test
	public void recordTwoLayoutReadAtTheNextStart() throws Exception {
		toMainMenu();
		onFrame(() -> {
			setRecords(3);
			HG.record2 = 0;
			HG.saveRecords();
		});
		DataInputStream saved = Layout.openInput(2);
		assertEquals(3, saved.readInt());
		assertEquals("ANNA", saved.readUTF());
		assertEquals(0, saved.readInt());
		assertEquals(5, saved.readInt());
		assertEquals("CLARA", saved.readUTF());
		assertEquals(6, saved.readInt());
		assertEquals("DAN", saved.readUTF());
		assertEquals("6, 6, 6", saved.readUTF());
		onFrame(() -> {
			setRecords(50);
			HG.loadResources(0);
		});
		assertArrayEquals(new int[] { 3, 0, 5, 6, 7, 8, 9, 10 }, new int[] { HG.record1, HG.record2, HG.record3, HG.record4,
				HG.record5, HG.record6, HG.record7, HG.record8 });
		assertEquals("HAL", HG.record8Text);
		onFrame(() -> {
			try {
				Layout.openOutput(2).writeInt(3);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			Layout.commitOutput();
			HG.loadResources(0);
		});
		assertEquals(0, HG.record1);
		assertNull(HG.record1Text);
	}
}
