package game;

import java.io.File;
import java.io.FileInputStream;
import java.net.Socket;
import java.util.Properties;
import java.util.Vector;
import java.util.function.BooleanSupplier;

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
		startGame();
		waitUntil("the ad intro opens", () -> HG.currentScreen() instanceof AdScreen);
		key(FIRE);
		waitUntil("the first ad shows", () -> AdScreen.state == 3);
		key(RIGHT_SOFT);
		waitUntil("the sound question opens", () -> page() == 18);
		key(FIRE);
		waitUntil("the main menu opens", () -> page() == 0);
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
