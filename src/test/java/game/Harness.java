package game;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Starts the game once per test run as the phone would: the ad stand-in of stubs/ on the port of
 * the JAD's hg-ad-server-url, then the MIDlet game.HG in MicroEmulator's headless host with the
 * JAD's properties. Keys go in through HG.onKey, as MainCanvas hands them on.
 */
public abstract class Harness {
	static final int FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

	static Process adServer;

	static boolean started;

	/**
	 * The URLs the game has asked the phone to open (MIDlet.platformRequest), which headless
	 * MicroEmulator reports as a message.
	 */
	static final Vector<String> openedUrls = new Vector<>();

	static synchronized void startGame() throws Exception {
		if (!started) {
			started = true;
			System.setProperty("java.awt.headless", "true");
			startAdServer();
			Message.addListener((level, title, text, e) -> {
				if (text.startsWith("MIDlet requests that the device handle the following URL: ")) {
					openedUrls.add(text.substring(text.indexOf(": ") + 2));
				}
			});
			Headless.main(new String[] { "--appclassloader", "system", "--propertiesjad", "target/dice.jad", "game.HG" });
		}
	}

	/**
	 * Starts the game and takes it the way a new player goes: the ad intro, the first ad, which
	 * the right key closes, and yes to the sound question, up to the main menu.
	 */
	static void mainMenu() throws Exception {
		mainMenu(true);
	}

	/**
	 * The same, with this answer to the sound question.
	 */
	static void mainMenu(boolean sound) throws Exception {
		startGame();
		waitUntil("the ad intro opens", () -> HG.currentScreen() instanceof AdScreen);
		// A key in the frame that ends the splash goes to the splash, which ends it once more.
		int shown = HG.elapsedTime;
		waitUntil("the splash's last frame has passed", () -> HG.elapsedTime > shown);
		key(FIRE);
		waitUntil("the first ad shows", () -> AdScreen.state == 3);
		key(RIGHT_SOFT);
		waitUntil("the sound question opens", () -> page() == 18);
		if (!sound) {
			key(DOWN);
		}
		key(FIRE);
		waitUntil("the main menu opens", () -> page() == 0);
	}

	/**
	 * The main menu: the new player's way the first time, then the pause menu's "main menu"
	 * action (8), which reloads and opens page 0.
	 */
	static void toMainMenu() throws Exception {
		if (!started) {
			mainMenu();
			return;
		}
		onFrame(() -> HG.handleCommand(8, 0));
		waitUntil("the main menu opens", () -> page() == 0 && HG.currentScreen().itemCount > 0);
	}

	/**
	 * The focused row of the top page.
	 */
	static int[] focused() throws Exception {
		Field selected = MenuScreen.class.getDeclaredField("selected");
		selected.setAccessible(true);
		MenuScreen top = HG.currentScreen();
		return top.getItem(selected.getInt(top));
	}

	/**
	 * Moves the focus down to the row whose field 4 (a command row's command) is command, and
	 * presses fire on it.
	 */
	static void choose(int command) throws Exception {
		for (int i = 0; focused()[4] != command; i++) {
			if (i > 20) {
				throw new AssertionError("no row with command " + command + " on page " + page());
			}
			key(DOWN);
		}
		key(FIRE);
	}

	/**
	 * From the main menu: Play, the player types (0 human, 1 to 3 computer level, -1 off) from the
	 * first seat down, their names as they are, up to the game choice (page 8).
	 */
	static void toGameChoice(int... types) {
		pick(0, 2);
		for (int i = 0; i < 4; i++) {
			key(DOWN);
			while (HG.playerTypes[i] != types[i]) {
				key(RIGHT);
			}
		}
		for (int i = 0; i < 4; i++) {
			key(UP);
		}
		pick(0, 6);
		pick(0, 8);
	}

	/**
	 * Moves the focus down by downs rows, presses FIRE and, unless page is -1, waits for that page.
	 */
	static void pick(int downs, int page) {
		for (int i = 0; i < downs; i++) {
			key(DOWN);
		}
		key(FIRE);
		if (page != -1) {
			waitUntil("page " + page + " opens", () -> page() == page);
		}
	}

	/**
	 * Closes an ad that shows in play (its right soft key) and says whether one showed. A key sent
	 * just as an ad opens reaches the ad, which opens its URL and pauses the game: '0' resumes it.
	 */
	static boolean closeAd() {
		if (HG.paused) {
			key(48);
			return true;
		}
		if (HG.currentScreen() instanceof AdScreen && AdScreen.state == 3) {
			key(RIGHT_SOFT);
			return true;
		}
		return false;
	}

	interface Step {
		void run() throws Exception;
	}

	/**
	 * Runs step on the display thread between two passes of the game's frame loop, and waits for it.
	 */
	static void onFrame(Step step) throws Exception {
		FutureTask<Object> task = new FutureTask<>(() -> {
			step.run();
			return null;
		});
		Display.getDisplay(HG.instance).callSerially(task);
		task.get(20, TimeUnit.SECONDS);
	}

	/**
	 * Reads, or with a value writes, a private static field of a class.
	 */
	static Object field(Class<?> owner, String name) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static void field(Class<?> owner, String name, Object value) {
		try {
			Field f = owner.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Waits until the game shows screen id and no transition runs (a transition swallows keys),
	 * closing the ads that show in play on the way.
	 */
	static void waitForScreen(int id) {
		waitUntil("screen " + id + " shows", () -> settled() && HG.getScreen() == id);
	}

	/**
	 * Closes an ad that shows in play and says whether the scene is free for keys: no ad and no
	 * transition.
	 */
	static boolean settled() {
		return !closeAd() && (byte) field(HG.class, "transitionMode") == 0;
	}

	/**
	 * Whether a game of modes 1 or 4 has ended by its own rules: a seat at the target, one seat
	 * left, or no human left.
	 */
	static boolean endedByTheRules(int target) {
		boolean won = false;
		for (int i = 0; i < SidePanel.panels.size(); i++) {
			won |= seat(i).count >= target;
		}
		return won || SidePanel.panels.size() == 1 || SidePanel.noHumans();
	}

	static SidePanel seat(int i) {
		return (SidePanel) SidePanel.panels.elementAt(i);
	}

	/**
	 * Dice showing these faces.
	 */
	static Puck[] dice(int... faces) {
		Puck[] dice = new Puck[faces.length];
		for (int i = 0; i < faces.length; i++) {
			dice[i] = new Puck(6);
			dice[i].frame = faces[i] - 1;
		}
		return dice;
	}

	/**
	 * The eight best results as record 2 holds them (an int each, then its name when not 0).
	 */
	static int[] storedRecords() throws Exception {
		DataInputStream in = Layout.openInput(2);
		int[] values = new int[8];
		for (int i = 0; i < 8; i++) {
			if ((values[i] = in.readInt()) != 0) {
				in.readUTF();
				if (i == 3) {
					in.readUTF();
				}
			}
		}
		return values;
	}

	static int page() {
		MenuScreen top = HG.currentScreen();
		return top == null ? -1 : top.pageId;
	}

	static int adPort() throws Exception {
		Properties jad = new Properties();
		jad.load(new FileInputStream("target/dice.jad"));
		String url = jad.getProperty("hg-ad-server-url");
		return Integer.parseInt(url.substring(url.lastIndexOf(':') + 1, url.length() - 1));
	}

	static void startAdServer() throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		adServer = new ProcessBuilder(java, "stubs/AdServer.java", String.valueOf(adPort())).inheritIO().start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stopAdServer();
			} catch (Exception e) {
			}
		}));
		waitUntil("the ad stand-in answers", () -> {
			try (Socket s = new Socket("localhost", adPort())) {
				return true;
			} catch (Exception e) {
				return false;
			}
		});
	}

	static void stopAdServer() throws Exception {
		adServer.destroy();
		adServer.waitFor();
	}

	static void waitUntil(String what, BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			sleep(20);
		}
	}

	static void sleep(int ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Presses and releases a key, a few frames apart, through the display's event queue, which
	 * hands them to MainCanvas and HG.onKey on the thread that runs the frames, as on the phone.
	 */
	static void key(int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		sleep(60);
		display.keyReleased(code);
		sleep(60);
	}
}
