/*
 * Runs the whole game as a MIDlet. startApp builds the canvas by class name and starts the first
 * load, then run() ticks in 20 ms steps: it picks a top-level state (dialog, pause, loading,
 * splash, transition, menu stack or game), turns key bits into action bits, and hands each tick to
 * the logic of the current screen. After each step run re-queues itself through callSerially and
 * repaints, and paintGame draws from the same state value. Screen ids carry their owning module in
 * bits 0xf00 and command ids carry their group in bits 0xf000, so handleCommand, changeScreen,
 * handleInput, layoutScreen and paintScreen all branch on those masks. Menu pages live on a
 * growable MenuScreen stack that is drawn from visibleBase upward, and option bytes, player names
 * and eight score records are kept in Layout record stores 0, 1 and 2.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class HG extends MIDlet implements Runnable {
	/**
	 * Set by the constructor; command 4100 uses it to reach destroyApp from static code.
	 */
	public static HG instance = null;

	/**
	 * Game clock in milliseconds, advanced by 20 on each unpaused tick of run; delays compare it
	 * with lastInputTime and animations derive their phase from it.
	 */
	public static int elapsedTime;

	/**
	 * Created reflectively in startApp; run asks it to repaint after every pass.
	 */
	private static Canvas canvas;

	/**
	 * Background loading task; while it is non-null run stays in state 5, and once the thread has
	 * finished run passes the task's result and mode to handleCommand and clears this field.
	 */
	private static LoadTask loader;

	/**
	 * Makes startApp do its setup only once; destroyApp clears it, which makes run return.
	 */
	private static boolean running;

	/**
	 * Changed only through setPaused, so audio and state 2 stay in step with it.
	 */
	public static boolean paused;

	// 0 game, 1 menu, 2 paused, 3 transition, 5 loading, 8 splash, 9 dialog
	private static int state;

	/**
	 * Current screen id: bits 0xf00 pick the module that owns it, low byte 1 marks a banner
	 * screen, and -1 means none. During the splash sequence it also serves as the index n of the
	 * image /s<n>.png being shown.
	 */
	private static int screen;

	private static Image splashImage;

	/**
	 * Milliseconds left for the current splash image (3000 each); in game state a non-zero value
	 * instead counts down to firing pendingEvent.
	 */
	private static int splashTimer;

	/**
	 * Command fired when splashTimer runs out in game state; -1 does nothing because handleCommand
	 * ignores -1.
	 */
	private static int pendingEvent;

	/**
	 * 0 when no transition is running, 1 while counting up to transitionDuration, and -1 while
	 * counting back down; run adds it to transitionElapsed on each transition tick.
	 */
	private static byte transitionMode;

	/**
	 * Command run at the turning point of a transition, then reset to -1.
	 */
	private static int transitionArg;

	/**
	 * Selects the overlay paintWorld draws over the fade (334, 667, 778 or the default).
	 */
	private static int transitionKind;

	/**
	 * Progress in ticks, not milliseconds: forward it counts up from 0, backward it counts down
	 * from 10.
	 */
	private static int transitionElapsed;

	/**
	 * Tick count for the current phase, set from transitionDelay: 0 going forward, 10 coming back.
	 */
	private static int transitionDuration;

	/**
	 * Starts with two slots and grows by one slot whenever pushScreen finds it full.
	 */
	private static MenuScreen[] screenStack;

	/**
	 * Lowest stack index that is drawn; findVisibleBase sets it, and -1 means the stack is empty.
	 */
	private static byte visibleBase;

	/**
	 * Index of the top page, -1 when empty; each push increments it and each pop decrements it.
	 */
	private static byte stackTop;

	/**
	 * Gates the pause screen, the splash image during load kind 0, and the Puck.resetField call in
	 * layoutScreen.
	 */
	public static boolean loaded = false;

	/**
	 * Digits typed while paused, packed four bits each: keys 1 then 9 give 0x1, then 0x19. Pausing
	 * resets it to 0.
	 */
	private static long numberInput;

	/**
	 * Wrapped text of the open dialog, rebuilt by onResize at the current width.
	 */
	private static String[] dialogLines = null;

	/**
	 * Text id of the open dialog; any value other than -1 makes run force state 9 on every tick.
	 */
	private static int dialogId = -1;

	/**
	 * When set, action 0 in the dialog state ends the app instead of closing the dialog.
	 */
	private static boolean quitRequested = false;

	private static boolean dialogOpen = false;

	/**
	 * Option bytes, loaded on first access and at least 12 long, since command 4098 always writes
	 * exactly 12 bytes back.
	 */
	private static byte[] saveData = null;

	/**
	 * Copy taken by backupSaveData so that command 4099 can undo edits to the options.
	 */
	private static byte[] saveBackup = null;

	/**
	 * Time the previous frame started; run sleeps so frames begin at least 20 ms apart.
	 */
	private long lastFrameTime = System.currentTimeMillis();

	private long now = System.currentTimeMillis();

	// pairs of (key code, text id of the key's label)
	private static int[] keyMap = new int[] { -6, 176, -7, 177, -1, 163, -3, 161, -4, 162, -2, 160, -5, 159, 48, 164,
			49, 165, 50, 166, 51, 167, 52, 168, 53, 169, 54, 170, 55, 171, 56, 172, 57, 173, 42, 175, 35, 174 };

	// each row: action id, flags, last press time, then the bound keys
	private static int[][] actionBindings = new int[][] { { 0, 1, 0, -5, -6, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35 },
			{ 1, 1, 0, 48 }, { 2, 3, 0, -1, 50 }, { 3, 3, 0, -3, 52 }, { 4, 3, 0, -4, 54 }, { 5, 3, 0, -2, 56 },
			{ 6, 3, 0, -5, 53 }, { 7, 1, 0, -6 }, { 8, 1, 0, -7 }, { 9, 1, 0, 49 }, { 10, 1, 0, 50 },
			{ 11, 1, 0, 55 }, { 12, 1, 0, 57 }, { 13, 1, 0, 48 }, { 14, 1, 0, 49 }, { 15, 1, 0, 50 },
			{ 16, 1, 0, 51 }, { 17, 1, 0, 52 }, { 18, 1, 0, 53 }, { 19, 1, 0, 54 }, { 20, 1, 0, 55 },
			{ 21, 1, 0, 56 }, { 22, 1, 0, 57 }, { 23, 1, 0, 42 }, { 24, 1, 0, 35 }, { 25, 1, 0, -1 },
			{ 28, 1, 0, -2 }, { 26, 1, 0, -3 }, { 27, 1, 0, -7 } };

	/**
	 * Rows of text ids for describeBinding, chosen by its labelSet argument; each id becomes one
	 * label, joined with " / ".
	 */
	private static int[][] actionLabels = new int[][] { { 5 }, { 10 }, { 10 }, { 5 }, { 4 }, { 4 }, { 1 }, { 11 }, { 6 },
			{ 7 }, { 4 }, { 4 }, { 8 }, { 11 }, { 22 }, { 9 }, { 9 }, { 22 }, { 4 }, { 4 }, { 8 }, { 11 }, { 9 },
			{ 9 }, { 4 }, { 4 }, { 8 }, { 11 }, { 4 }, { 4 }, { 8 }, { 11 }, { 0 }, { 23 }, { 23 }, { 0 }, { 12 },
			{ 12 }, { 8 }, { 11 }, { 16 }, { 19 }, { 13 }, { 18 }, { 20 }, { 14 }, { 21 }, { 15 }, { 17 }, { 3 },
			{ 8 }, { 11 } };

	/**
	 * storeNames and storeFlags are parallel three-entry arrays; neither is read in this class.
	 */
	public static String[] storeNames = new String[] { "MAIN", "MAIN_DEMO", "Z_HG_ADDITIONAL" };

	public static int[] storeFlags = new int[] { 1, 0, 1 };

	/**
	 * Bit i set means the key in keyMap pair i is held; 19 pairs fit easily in an int.
	 */
	private static int heldKeys = 0;

	/**
	 * Presses that arrived since the last tick; updateInput merges them into heldKeys and clears
	 * this.
	 */
	private static int newKeys = 0;

	/**
	 * Keys to drop on the next tick. flushInput fills it with every held key, so a press handled
	 * now cannot keep firing on the next page.
	 */
	private static int releasedKeys = 0;

	/**
	 * Bit i set when a key bound in actionBindings row i is held on this tick.
	 */
	private static int activeActions = 0;

	/**
	 * activeActions from the previous tick, used to tell a fresh press from a held repeat.
	 */
	private static int previousActions = 0;

	/**
	 * mapKeys rewrites key codes as keyMap indices in place, so this flag keeps it from running
	 * twice and remapping indices as if they were codes.
	 */
	private static boolean keysMapped = false;

	/**
	 * Stamped by every changeScreen, so elapsedTime minus this is the time spent on the current
	 * screen; input guards use 500 ms and animations use 1200 or 1500 ms.
	 */
	public static int lastInputTime = 0;

	/**
	 * Layout.periodicUpdate runs once this is more than 5000 ms old during game state.
	 */
	private static int lastBacklightTime = 0;

	/**
	 * Lines drawn above the loading bar; titleLines, pauseLines and pauseFooterLines are all built
	 * by loadMenuAssets.
	 */
	private static String[] titleLines = null;

	private static String[] pauseLines = null;

	private static String[] pauseFooterLines = null;

	/**
	 * Set from the value of menu action 17 before the game load starts.
	 */
	public static int diceCount;

	// image id of the die shadow that Puck draws under each die
	public static int shadowImage;

	/**
	 * Reset to 0 when screen 0 is entered; menu action 23 sets 1 to 4, which picks the follow-up
	 * page, the load kind and the transition target.
	 */
	public static int gameMode;

	/**
	 * Set by menu action 19, which also starts load kind 4 when gameMode is 2.
	 */
	public static int opponentChoice;

	/**
	 * Set by menu action 18; on screen 268 an active player whose count reaches it wins the match.
	 */
	public static int targetScore;

	public static int roundChoice;

	public static boolean extraOption = false;

	public static boolean firstMenuOpen = true;

	public static int nameCursor;

	/**
	 * Index into playerNames that menu action 16 replaces.
	 */
	public static int editedPlayer;

	/**
	 * Six indices into letters, one per name position; joined and trimmed, they give names of at
	 * most six characters.
	 */
	public static int[] nameIndices = new int[6];

	public static String[] letters;

	/**
	 * Built in initGame as a space followed by text 259 trimmed, so index 0 is a space that
	 * trimming later removes from unused name positions.
	 */
	public static String alphabet;

	public static int letterCursor;

	/**
	 * Values for Layout.formatText placeholders; loadMenuAssets stores the pause key's label under
	 * "pause_key".
	 */
	public static Hashtable settings = new Hashtable();

	/**
	 * Defaults are replaced by load kind 0 with the names from record store 1, or with texts 276
	 * to 279 if that read fails.
	 */
	public static String[] playerNames = { "Hugh", "Eve", "Hardy", "Madd" };

	public static int[] playerIds = { 0, 1, 2, 3 };

	/**
	 * Stored after each name in record store 1; the fallback sets entry i to i.
	 */
	public static int[] playerTypes = { 0, 1, -1, 2 };

	/**
	 * Eight score records kept in record store 2. Each is an int, followed by its text only when
	 * the int is non-zero, and record 4 carries a second string the same way.
	 */
	public static int record1 = 0;
	public static String record1Text = null;
	public static int record2 = 0;
	public static String record2Text = null;
	public static int record3 = 0;
	public static String record3Text = null;
	public static int record4 = 0;
	public static String record4Text = null;
	public static String record4Extra = null;
	public static int record5 = 0;
	public static String record5Text = null;
	public static int record6 = 0;
	public static String record6Text = null;
	public static int record7 = 0;
	public static String record7Text = null;
	public static int record8 = 0;
	public static String record8Text = null;

	/**
	 * Fills saveData on the first call: a length byte and then that many bytes from record store
	 * 0, in a buffer of at least 12 bytes. If the store is absent or the read throws, it uses
	 * MenuScreen.defaultSaveData. A stored length of 8 gives a 12-byte array whose bytes 8 to 11
	 * are zero.
	 */
	public static byte loadSaveByte(int i) {
		if (saveData == null) {
			if (Layout.hasRecord(0)) {
				try {
					DataInputStream in = Layout.openInput(0);
					byte length = in.readByte();
					saveData = new byte[length < 12 ? 12 : length];
					in.read(saveData, 0, length);
				} catch (Throwable e) {
					// A partial read is discarded so the defaults below are used in its place.
					saveData = null;
				}
			}
			if (saveData == null) {
				saveData = MenuScreen.defaultSaveData();
			}
		}
		return saveData[i];
	}

	/**
	 * Loads the stored bytes first, so that a write made before any read does not replace saved
	 * data with an empty buffer.
	 */
	public static void storeSaveByte(int i, int v) {
		if (saveData == null) {
			loadSaveByte(i);
		}
		saveData[i] = (byte) v;
	}

	/**
	 * Must follow a load of saveData, since it copies from that array; called before options are
	 * edited so command 4099 can restore them.
	 */
	public static void backupSaveData() {
		if (saveBackup == null) {
			saveBackup = new byte[12];
		}
		System.arraycopy(saveData, 0, saveBackup, 0, saveData.length);
	}

	public HG() {
		instance = this;
	}

	/**
	 * Resets every static field, because they outlive a single start, then creates game.MainCanvas
	 * by name and takes its size. It starts load kind 0, which also opens the splash, and calls
	 * run once directly; run then keeps itself going through callSerially.
	 */
	protected final void startApp() {
		if (!running) {
			running = true;
			loaded = false;
			elapsedTime = 0;
			canvas = null;
			new Vector();
			loader = null;
			paused = false;
			state = -1;
			screen = -1;
			splashImage = null;
			splashTimer = 0;
			pendingEvent = -1;
			transitionMode = 0;
			transitionArg = -1;
			transitionKind = 0;
			transitionElapsed = 0;
			transitionDuration = 0;
			screenStack = new MenuScreen[2];
			visibleBase = -1;
			stackTop = -1;
			numberInput = 0L;
			try {
				canvas = (Canvas) Class.forName("game.MainCanvas").newInstance();
				Display.getDisplay(this).setCurrent(canvas);
				Layout.screenWidth = canvas.getWidth();
				Layout.screenHeight = canvas.getHeight();
				Layout.screenHeight = canvas.getHeight();
				Layout.screenWidth = canvas.getWidth();
			} catch (Exception e) {
				// Without a canvas the app shuts down, although the code below still runs once.
				this.destroyApp(true);
			}
			startLoading(0, 0, -1);
			run();
		}
	}

	protected final void destroyApp(boolean unconditional) {
		running = false;
		notifyDestroyed();
	}

	public final void pauseApp() {
		setPaused(true);
	}

	public static void resume() {
		setPaused(false);
	}

	/**
	 * Acts only on a real change. Pausing sets state 2 at once, pauses audio and clears digit
	 * input; unpausing only resumes audio and leaves the next run tick to choose the state.
	 */
	private static void setPaused(boolean value) {
		if (HG.paused != value) {
			HG.paused = value;
			if (value) {
				state = 2;
				Layout.pauseAudio();
				numberInput = 0L;
				return;
			}
			Layout.resumeAudio();
		}
	}

	/**
	 * Runs the old screen's exit hook, chosen by old & 0xf00, then clears the page stack and
	 * stamps lastInputTime. It stops music unless the target is screen 0, runs the new screen's
	 * entry hook, and sets state to -1 so run picks the state again at once.
	 */
	public static void changeScreen(int id) {
		int old = screen;
		screen = id;
		switch (old & 0xf00) {
		case 256:
			switch (old) {
			case 261:
				SidePanel.clearLabels();
				break;
			case 270:
				// Leaving 270 passes the turn on: with panels [A, B, C] and B active, B becomes
				// the opponent and C the active player; with C active the index wraps and A
				// follows.
				RoundScreen.opponent = RoundScreen.activePlayer;
				RoundScreen.activePlayer = (SidePanel) SidePanel.panels
						.elementAt((SidePanel.panels.indexOf(RoundScreen.opponent) + 1) % SidePanel.panels.size());
				break;
			default:
				break;
			}
			break;
		case 512:
			GameFlow.exitState(old);
			break;
		case 768:
			GameScene.releaseState(old);
			break;
		case 1024:
			TableScene.exitState(old);
			break;
		default:
			break;
		}
		int n = screenStack.length;
		while (--n >= 0) {
			screenStack[n] = null;
		}
		visibleBase = -1;
		stackTop = -1;
		lastInputTime = elapsedTime;
		if (id != 0) {
			Layout.setMusic(-1);
		}
		switch (id) {
		case 0:
			gameMode = 0;
			break;
		default:
			break;
		}
		// Group 256 screens are prepared by RoundScreen.handleState; the other modules get the
		// previous id as well, except GameScreen.
		switch (id & 0xf00) {
		case 256:
			RoundScreen.handleState(id);
			break;
		case 512:
			GameFlow.enterState(id);
			break;
		case 768:
			GameScene.enterState(id, old);
			break;
		case 1024:
			TableScene.enterState(id, old);
			break;
		case 3328:
			GameScreen.onEvent(id);
			break;
		default:
			break;
		}
		state = -1;
	}

	public static int getScreen() {
		return screen;
	}

	/**
	 * Opens page command in place on the top page, or as a new page when the stack is empty.
	 */
	public static final void postCommand(int command) {
		dispatchEvent(command, -1);
	}

	/**
	 * With a page open, the new page replaces it through openPageWithParamAndPush and held keys
	 * are flushed so the press that opened it does not act on it; otherwise a new MenuScreen
	 * holding the event is pushed.
	 */
	private static void dispatchEvent(int event, int data) {
		if (stackTop != -1) {
			screenStack[stackTop].openPageWithParamAndPush(event, data, true);
			flushInput();
			return;
		}
		pushScreen(new MenuScreen(event));
	}

	/**
	 * Grows the stack by one slot when full (a full two-slot stack becomes three), then recomputes
	 * the drawn range, lays the page out, flushes keys and lets run pick the state again.
	 */
	public static final void pushScreen(MenuScreen page) {
		if (stackTop + 1 == screenStack.length) {
			MenuScreen[] newStack = new MenuScreen[screenStack.length + 1];
			System.arraycopy(screenStack, 0, newStack, 0, screenStack.length);
			screenStack = newStack;
		}
		screenStack[++stackTop] = page;
		findVisibleBase();
		page.layout(false);
		flushInput();
		state = -1;
	}

	/**
	 * Called by pushScreen and popScreen, and by MenuScreen whenever a page opens, since a page
	 * that opens in place of another sets fillBackground anew.
	 */
	static void findVisibleBase() {
		// Walks down from the top to the nearest page that fills the background, stopping at index
		// 0; with pages [A fills, B, C] the base is 0, and if B also fills it is 1, so A is not
		// drawn.
		visibleBase = stackTop;
		while (visibleBase > 0 && !screenStack[visibleBase].fillBackground) {
			visibleBase--;
		}
	}

	private static boolean hasScreen() {
		if (stackTop >= 0) {
			return true;
		}
		return false;
	}

	public static final MenuScreen currentScreen() {
		if (stackTop >= 0) {
			return screenStack[stackTop];
		}
		return null;
	}

	/**
	 * Unlike changeScreen, this leaves visibleBase as it was.
	 */
	private static void clearStack() {
		stackTop = -1;
		for (int i = 0; i < screenStack.length; i++) {
			screenStack[i] = null;
		}
	}

	/**
	 * Tells MenuScreen which page is leaving, drops it, recomputes the drawn range and reloads the
	 * newly exposed top page; on an empty stack only the recompute, key flush and state reset take
	 * place.
	 */
	public static final void popScreen() {
		if (stackTop >= 0) {
			MenuScreen.onPageLeft(screenStack[stackTop].pageId);
			screenStack[stackTop] = null;
			stackTop--;
		}
		findVisibleBase();
		if (stackTop >= 0) {
			screenStack[stackTop].reload(false);
		}
		flushInput();
		state = -1;
	}

	/**
	 * Kind 0 also opens the first splash image with a 3000 ms timer and sets screen 0 as the
	 * splash index. The task then runs on its own thread while run shows state 5 until the thread
	 * has finished.
	 */
	public static void startLoading(int kind, int mode, int result) {
		if (kind == 0) {
			try {
				splashImage = Image.createImage("/s0.png");
				splashTimer = 3000;
				screen = 0;
			} catch (Exception ex) {
			}
		}
		Layout.prepareLoading();
		(loader = new LoadTask(kind, mode, result)).start();
		state = -1;
	}

	/**
	 * Progress is a percentage of the bar width (50 fills half); yielding gives the drawing thread
	 * a chance to show it.
	 */
	public static void setLoadProgress(int value) {
		if (loader != null) {
			loader.progress = value;
			Thread.yield();
		}
	}

	/**
	 * Ignores -1. Otherwise bits 0xf000 choose the group and the low 12 bits the id: 0x1000 system
	 * commands matched on the whole value, 0x2000 loads kind id with arg as mode, 0x3000 changes
	 * screen, 0x4000 opens page id, 0x5000 pushes a new page. Anything else goes to
	 * handleMenuAction. For example 12557 is 0x310D, which changes to screen 269. Any Throwable is
	 * swallowed.
	 */
	public static void handleCommand(int event, int arg) {
		if (event != -1) {
			int group = event & 0xf000;
			int id = event & 0xfff;
			try {
				switch (group) {
				case 4096:
					switch (event) {
					case 4098: {
						// store the edited options and write them out
						MenuScreen page = currentScreen();
						// Copies each item with item[0] == 203 and a slot item[5] other than -1
						// into save byte item[5], using value item[6].
						int i = page.itemCount;
						while (--i >= 0) {
							int[] item = page.getItem(i);
							if (item[0] == 203 && item[5] != -1) {
								storeSaveByte(item[5], item[6]);
							}
						}
						Layout.applySettings();
						Layout.applySound();
						try {
							// Writes the length byte 12 and then 12 bytes, the layout loadSaveByte
							// reads back.
							DataOutputStream out = Layout.openOutput(0);
							out.write(12);
							out.write(saveData, 0, 12);
							Layout.commitOutput();
						} catch (Throwable e) {
						}
						page.goBack();
						return;
					}
					case 4099:
						// restore the options saved before editing
						System.arraycopy(saveBackup, 0, saveData, 0, saveBackup.length);
						saveBackup = null;
						Layout.applySettings();
						Layout.applySound();
						currentScreen().goBack();
						return;
					case 4100:
						instance.destroyApp(false);
						return;
					case 4101:
						if (stackTop != -1) {
							screenStack[stackTop].goBack();
							return;
						}
						break;
					case 4103:
						return;
					case 4104:
						return;
					// 6145 is 0x1801, so it falls in group 0x1000; it ends the splash sequence and
					// resets AdScreen.
					case 6145:
						splashImage = null;
						AdScreen.reset();
						break;
					default:
						break;
					}
					return;
				case 8192:
					startLoading(id, arg, -1);
					return;
				case 12288:
					changeScreen(id);
					return;
				case 16384:
					dispatchEvent(id, arg);
					return;
				case 20480: {
					MenuScreen page = new MenuScreen();
					page.openPageWithParam(id, arg);
					pushScreen(page);
					return;
				}
				default:
					// A top page whose layout is 3 is closed before the menu action runs.
					if (hasScreen() && currentScreen().layout == 3) {
						popScreen();
					}
					handleMenuAction(event, arg);
					break;
				}
				return;
			} catch (Throwable e) {
				return;
			}
		}
	}

	/**
	 * Routes one action by the current state and returns true when it was used, which makes
	 * updateInput flush all keys and stop scanning the remaining bindings on that tick. Any
	 * Throwable counts as not consumed.
	 */
	private static boolean handleInput(int action, boolean doubleTap, boolean repeat) {
		boolean consumed = false;
		try {
			switch (state) {
			case 0: {
				// Action 1, bound to key code 48, pauses from game state.
				if (action == 1) {
					setPaused(true);
					consumed = true;
					break;
				}
				boolean processed = false;
				switch (screen & 0xf00) {
				case 256: {
					boolean handled = false;
					switch (screen) {
					case 258:
						switch (action) {
						case 6:
						case 7:
							handled = true;
							// 12557 changes screen to 269 once the transition reaches its turning
							// point.
							startTransition(333, 12557);
							break;
						default:
							break;
						}
						break;
					case 259:
						if (RoundScreen.activePlayer.isHuman()) {
							switch (action) {
							case 2:
								// Action 2 guesses +1 and action 5 guesses -1; a later confirm on
								// this screen needs guess to be non-zero.
								RoundScreen.guess = 1;
								RoundScreen.showResult();
								RoundScreen.animate(259, Integer.MIN_VALUE);
								handled = true;
								break;
							case 5:
								RoundScreen.guess = -1;
								RoundScreen.showResult();
								RoundScreen.animate(259, Integer.MIN_VALUE);
								handled = true;
								break;
							case 6:
							case 7:
								if (RoundScreen.guess != 0) {
									handled = true;
									changeScreen(261);
								}
								break;
							default:
								break;
							}
						}
						break;
					case 260:
						switch (action) {
						case 6:
						case 7:
							handled = true;
							changeScreen(259);
							break;
						default:
							break;
						}
						break;
					case 261:
						// The 500 ms guard after entering the screen stops a confirm that is still
						// held from skipping it.
						if (elapsedTime - lastInputTime > 500) {
							switch (action) {
							case 6:
							case 7:
								if (RoundScreen.guess != 0) {
									handled = true;
									if (RoundScreen.activePlayer.isHuman()) {
										// A human player goes on to screen 262 (12550), a computer
										// player to screen 265 (12553).
										startTransition(333, 12550);
										break;
									}
									startTransition(333, 12553);
								}
								break;
							case 8:
								if (RoundScreen.activePlayer.isHuman()) {
									handled = true;
									startTransition(333, 12557);
								}
								break;
							default:
								break;
							}
						}
						break;
					case 262:
						handled = Shake.trigger(action);
						break;
					case 267:
						if (elapsedTime - lastInputTime > 500) {
							switch (action) {
							case 6:
							case 7:
								handled = true;
								changeScreen(268);
								break;
							default:
								break;
							}
						}
						break;
					case 268:
						if (elapsedTime - lastInputTime > 500) {
							switch (action) {
							case 6:
							case 7:
								handled = true;
								RoundScreen.guess = 0;
								// Reaching targetScore goes straight to the winner screen 271
								// through 12559.
								if (RoundScreen.activePlayer.count >= targetScore) {
									RoundScreen.extraPlayer = RoundScreen.activePlayer;
									startTransition(333, 12559);
									break;
								}
								// An opponent with level 0 or less is moved to the centre, taken
								// out of panels, and the active player slides off the right; the
								// next branch does the same with the roles swapped.
								if (RoundScreen.opponent.level <= 0) {
									RoundScreen.spectator = RoundScreen.opponent;
									RoundScreen.opponent.setTarget(Layout.screenWidth / 2, Layout.screenHeight / 2);
									RoundScreen.opponent.setDelay(300, 1000);
									RoundScreen.opponent.setPhase(4);
									SidePanel.panels.removeElement(RoundScreen.opponent);
									RoundScreen.activePlayer.setTarget(Layout.screenWidth + RoundScreen.slideDistance,
											Layout.screenHeight / 2);
									RoundScreen.activePlayer.setDelay(0, 500);
									Layout.playSound(22);
									changeScreen(273);
									break;
								}
								if (RoundScreen.activePlayer.level <= 0) {
									RoundScreen.spectator = RoundScreen.activePlayer;
									RoundScreen.activePlayer.setTarget(Layout.screenWidth / 2, Layout.screenHeight / 2);
									RoundScreen.activePlayer.setDelay(300, 2000);
									RoundScreen.activePlayer.setPhase(4);
									SidePanel.panels.removeElement(RoundScreen.activePlayer);
									RoundScreen.opponent.setTarget(-RoundScreen.slideDistance, Layout.screenHeight / 2);
									RoundScreen.opponent.setDelay(0, 500);
									changeScreen(273);
									break;
								}
								// With one panel left, that player becomes extraPlayer and the
								// winner screen follows.
								if (SidePanel.panels.size() == 1) {
									RoundScreen.extraPlayer = (SidePanel) SidePanel.panels.firstElement();
									startTransition(333, 12559);
									break;
								}
								// A turn that starts from index 0 begins a new round.
								if (SidePanel.panels.indexOf(RoundScreen.activePlayer) == 0) {
									RoundScreen.roundCounter++;
								}
								changeScreen(270);
								// changeScreen(270) has not rotated the players yet, since
								// rotation happens when leaving 270, so this checks whether the
								// active player is the last panel.
								if (SidePanel.panels.indexOf(RoundScreen.activePlayer) + 1 == SidePanel.panels.size()) {
									AdScreen.showAd();
								}
								break;
							default:
								break;
							}
						}
						break;
					case 271:
						if (elapsedTime - lastInputTime > 500) {
							switch (action) {
							case 6:
							case 7:
								handled = true;
								changeScreen(272);
								break;
							default:
								break;
							}
						}
						break;
					case 272:
						switch (action) {
						case 6:
						case 7:
							handled = true;
							dispatchEvent(42, -1);
							break;
						default:
							break;
						}
						break;
					case 273:
						switch (action) {
						case 6:
						case 7:
							handled = true;
							if (SidePanel.panels.size() == 1) {
								RoundScreen.extraPlayer = (SidePanel) SidePanel.panels.firstElement();
								startTransition(333, 12559);
								break;
							}
							// When no human panels remain, page 42 opens instead of continuing.
							if (SidePanel.noHumans()) {
								dispatchEvent(42, -1);
								break;
							}
							if (RoundScreen.spectator == RoundScreen.activePlayer) {
								// The removed player sat just after the opponent, so the panel now
								// at its index is the one after the opponent.
								RoundScreen.activePlayer = (SidePanel) SidePanel.panels.elementAt(
										(SidePanel.panels.indexOf(RoundScreen.opponent) + 1) % SidePanel.panels.size());
							} else {
								// The removed player was the opponent, so the turn passes from the
								// current player to the one after it.
								RoundScreen.opponent = RoundScreen.activePlayer;
								RoundScreen.activePlayer = (SidePanel) SidePanel.panels.elementAt(
										(SidePanel.panels.indexOf(RoundScreen.activePlayer) + 1) % SidePanel.panels.size());
							}
							// The new active player starts beyond the right edge at one third of
							// the height.
							RoundScreen.activePlayer.setPosition(Layout.screenWidth + RoundScreen.slideDistance,
									Layout.screenHeight / 3);
							RoundScreen.selectNextPlayer();
							startTransition(333, 12557);
							break;
						default:
							break;
						}
						break;
					default:
						break;
					}
					processed = handled;
					break;
				}
				case 512:
					processed = GameFlow.handleAction(action);
					break;
				case 768:
					processed = GameScene.handleKey(action);
					break;
				case 1024:
					processed = TableScene.handleKey(action);
					break;
				case 3328:
					processed = GameScreen.handleKey(action);
					break;
				default:
					break;
				}
				// An unused action 8 in game state opens page 17.
				if (!processed && action == 8) {
					processed = true;
					dispatchEvent(17, -1);
				}
				// On banner screens the banner handler's result replaces the screen's own.
				switch (screen & 0xff) {
				case 1:
					processed = MenuScreen.handleBannerKey(action, repeat);
					break;
				default:
					break;
				}
				consumed = processed;
				break;
			}
			case 1:
				if (action == 1) {
					setPaused(true);
					consumed = true;
					break;
				}
				consumed = screenStack[stackTop].handleKey(action, doubleTap, repeat);
				break;
			case 2:
				if (action == 1) {
					setPaused(false);
					consumed = true;
					break;
				}
				if (action >= 13 && action <= 22) {
					// Actions 13 to 22 are digits 0 to 9, shifted in four bits at a time.
					numberInput = (numberInput << 4) | action - 13;
					break;
				}
				// Action 8 resumes, and opens page 17 when no page is open.
				if (action == 8) {
					setPaused(false);
					consumed = true;
					if (!hasScreen()) {
						dispatchEvent(17, -1);
					}
				}
				break;
			case 3:
				// Every action is swallowed while a transition runs.
				consumed = true;
				break;
			case 8:
				// Action 0 is bound to many keys, so nearly any key skips the splash.
				if (action == 0) {
					handleCommand(6145, 0);
					splashImage = null;
				}
				break;
			case 9:
				if (action == 0) {
					if (quitRequested) {
						handleCommand(4100, 0);
						break;
					}
					if (dialogOpen) {
						dialogLines = null;
						dialogId = -1;
						dialogOpen = false;
					}
				}
				break;
			default:
				break;
			}
		} catch (Throwable e) {
		}
		return consumed;
	}

	/**
	 * Stores the new size and lays out the current screen again. In menu or pause state, or in the
	 * dialog state with a page open, it also reloads every drawn page from visibleBase upward. In
	 * the dialog state the text is wrapped again to the width minus 5 and the app stays paused.
	 */
	public static void onResize(int w, int h) {
		System.gc();
		Layout.screenWidth = w;
		Layout.screenHeight = h;
		// An unpause happens here when AdScreen is loading and its state is 2, matching the same
		// check in run.
		if (AdScreen.isLoading() && AdScreen.state == 2) {
			setPaused(false);
		}
		if (state != 1 && (stackTop == -1 || state != 9) && state != 2) {
			layoutScreen();
		} else {
			layoutScreen();
			for (int i = visibleBase; i <= stackTop; i++) {
				screenStack[i].reload(true);
			}
		}
		if (state == 9 && dialogId != -1) {
			int savedDialogId = dialogId;
			boolean savedQuitRequested = quitRequested, savedDialogOpen = dialogOpen;
			if (quitRequested && !savedQuitRequested) {
				savedDialogId = dialogId;
				savedQuitRequested = quitRequested;
				savedDialogOpen = dialogOpen;
			}
			quitRequested = savedQuitRequested;
			dialogId = savedDialogId;
			dialogOpen = savedDialogOpen;
			dialogLines = Layout.wrapText(Layout.getText(savedDialogId), Font.getDefaultFont(), Layout.screenWidth - 5);
			setPaused(true);
			state = 9;
		}
	}

	public static void sleepBriefly() {
		try {
			Thread.sleep(200L);
		} catch (Exception e) {
		}
	}

	/**
	 * Starts the forward phase. transitionDelay(1) returns 0 and plays sound 3, so the command
	 * fires on the first transition tick, when transitionElapsed reaches 1.
	 */
	public static void startTransition(int kind, int result) {
		transitionKind = kind;
		transitionArg = result;
		transitionMode = 1;
		transitionDuration = transitionDelay(1);
		transitionElapsed = 0;
		state = -1;
	}

	/**
	 * One frame: pace to 20 ms, choose the state, poll input, update the chosen state, then yield.
	 * The body repeats while a handler has set state to -1, so screen changes settle within one
	 * frame. It then queues itself again with callSerially and asks the canvas to repaint.
	 */
	public final void run() {
		do {
			try {
				now = System.currentTimeMillis();
				long sinceLastFrame;
				// If 8 ms passed since the last frame, it sleeps the remaining 12.
				if ((sinceLastFrame = now - lastFrameTime) < 20L) {
					long remaining = 20L - sinceLastFrame;
					try {
						Thread.sleep(remaining);
					} catch (Exception e) {
					}
				}
				lastFrameTime = System.currentTimeMillis();
				chooseState: {
					// A dialog outranks pause, and neither lets the clock advance.
					if (dialogId != -1) {
						state = 9;
					} else if (paused) {
						state = 2;
					} else {
						elapsedTime += 20;
						// States 0, 6 and 7 keep themselves; they change only after a call such as
						// changeScreen, pushScreen, popScreen, startTransition or startLoading
						// sets state to -1, or when a dialog or pause takes over.
						if (state != 0 && state != 6 && state != 7) {
							if (loader != null) {
								state = 5;
							} else if (splashImage != null) {
								// Each splash image shows for 3000 ms before /s<n+1>.png is tried;
								// a missing image ends the sequence through 6145.
								if ((splashTimer -= 20) <= 0) {
									splashTimer = 3000;
									try {
										splashImage = Image.createImage("/s" + (++screen) + ".png");
									} catch (Exception e) {
										splashImage = null;
										screen = -1;
										handleCommand(6145, 0);
										break chooseState;
									}
								}
								state = 8;
							} else {
								if (paused) {
									if (!AdScreen.isLoading() || AdScreen.state != 2) {
										state = 2;
										break chooseState;
									}
									setPaused(false);
								}
								// Precedence is transition, then menu stack, then game.
								if (transitionMode != 0) {
									state = 3;
								} else if (stackTop != -1) {
									state = 1;
								} else {
									state = 0;
								}
							}
						}
					}
				}
				updateInput();
				switch (state) {
				case 0: {
					// Fires pendingEvent once its countdown passes zero, then the timer stays at
					// 0.
					if (splashTimer != 0 && (splashTimer -= 20) <= 0) {
						splashTimer = 0;
						handleCommand(pendingEvent, 0);
					}
					if (elapsedTime - lastBacklightTime > 5000) {
						Layout.periodicUpdate();
						lastBacklightTime = elapsedTime;
					}
					int current = screen;
					switch (current & 0xf00) {
					case 256:
						switch (current) {
						case 257:
							// Screen 257 fades straight on to screen 258 (12546).
							startTransition(1, 12546);
							break;
						case 259:
							RoundScreen.activePlayer.updatePosition();
							RoundScreen.opponent.updatePosition();
							RoundScreen.leftBat.updatePosition();
							RoundScreen.rightBat.updatePosition();
							RoundScreen.leftPanel.updatePosition();
							RoundScreen.effects.updatePosition();
							if (!RoundScreen.activePlayer.isHuman()) {
								// A computer player re-evaluates its guess only during the first
								// 1200 ms on this screen.
								if (elapsedTime - lastInputTime < 1200) {
									RoundScreen.guess = RoundScreen.activePlayer
											.evaluate(RoundScreen.opponent.cards);
								}
								RoundScreen.timedEvent(261, 1500);
							}
							break;
						case 260:
							RoundScreen.activePlayer.updatePosition();
							RoundScreen.opponent.updatePosition();
							RoundScreen.leftBat.updatePosition();
							RoundScreen.rightBat.updatePosition();
							RoundScreen.leftPanel.updatePosition();
							RoundScreen.effects.updatePosition();
							break;
						case 261:
							RoundScreen.activePlayer.updatePosition();
							RoundScreen.opponent.updatePosition();
							RoundScreen.leftPanel.updatePosition();
							RoundScreen.leftBat.updatePosition();
							RoundScreen.rightBat.updatePosition();
							RoundScreen.stars.updatePosition();
							RoundScreen.effects.updatePosition();
							break;
						case 262:
							// Screen 262 runs dice collisions and moves to 263 once
							// advanceWhenSettled finds them at rest.
							Puck.resolveCollisions(RoundScreen.activePlayer.cards);
							advanceWhenSettled(RoundScreen.activePlayer.cards, 263);
							break;
						case 263:
							Puck.resolveCollisions(RoundScreen.activePlayer.cards);
							if (Puck.allSettled(RoundScreen.activePlayer.cards)) {
								changeScreen(264);
							}
							break;
						case 264:
							RoundScreen.rightPanel.updatePosition();
							// After 1500 ms a fade of kind 334 leads to screen 266 (12554).
							if (elapsedTime - lastInputTime > 1500) {
								startTransition(334, 12554);
							}
							break;
						case 265:
							RoundScreen.rightPanel.updatePosition();
							if (elapsedTime - lastInputTime > 1500) {
								startTransition(334, 12554);
							}
							break;
						case 266:
							RoundScreen.activePlayer.updatePosition();
							RoundScreen.opponent.updatePosition();
							RoundScreen.leftPanel.updatePosition();
							RoundScreen.rightPanel.updatePosition();
							RoundScreen.leftBat.updatePosition();
							RoundScreen.rightBat.updatePosition();
							RoundScreen.timedEvent(267, 1500);
							break;
						case 267:
							RoundScreen.activePlayer.updatePosition();
							RoundScreen.opponent.updatePosition();
							RoundScreen.leftPanel.updatePosition();
							RoundScreen.rightPanel.updatePosition();
							RoundScreen.leftBat.updatePosition();
							RoundScreen.rightBat.updatePosition();
							break;
						case 268:
							RoundScreen.activePlayer.updatePosition();
							RoundScreen.opponent.updatePosition();
							RoundScreen.leftPanel.updatePosition();
							RoundScreen.rightPanel.updatePosition();
							RoundScreen.leftBat.updatePosition();
							RoundScreen.rightBat.updatePosition();
							break;
						case 269:
							RoundScreen.activePlayer.updatePosition();
							RoundScreen.opponent.updatePosition();
							RoundScreen.effects.updatePosition();
							RoundScreen.leftBat.updatePosition();
							RoundScreen.rightBat.updatePosition();
							RoundScreen.leftPanel.updatePosition();
							RoundScreen.timedEvent(260, 1200);
							break;
						case 270:
							RoundScreen.activePlayer.updatePosition();
							RoundScreen.opponent.updatePosition();
							RoundScreen.timedEvent(269, 1500);
							break;
						case 271:
						case 272:
							RoundScreen.extraPlayer.updatePosition();
							RoundScreen.effects.updatePosition();
							break;
						case 273:
							RoundScreen.activePlayer.updatePosition();
							RoundScreen.opponent.updatePosition();
							break;
						default:
							break;
						}
						break;
					case 512:
						GameFlow.updateState(current);
						break;
					case 768:
						GameScene.updateState(current);
						break;
					case 1024:
						TableScene.tickState(current);
						break;
					case 3328:
						GameScreen.refreshSprites(current);
						break;
					default:
						break;
					}
					// Shake offsets are cleared after each game tick's updates.
					Shake.clearOffsets();
					switch (current & 0xff) {
					case 1:
						MenuScreen.updateBanner();
						break;
					default:
						break;
					}
					break;
				}
				case 3:
					// Forward phase example: duration 0, so after one tick elapsed is 1 and the
					// command fires; the backward phase then counts 10, 9 and so on down to -1,
					// eleven ticks in all, before transitionMode returns to 0.
					transitionElapsed += transitionMode;
					if (transitionMode == 1) {
						if (transitionElapsed > transitionDuration) {
							handleCommand(transitionArg, 0);
							transitionArg = -1;
							transitionMode = -1;
							transitionElapsed = transitionDuration = transitionDelay(-1);
						}
						break;
					}
					if (transitionElapsed < 0) {
						transitionMode = 0;
					}
					break;
				case 5:
					// The loaded command runs only after the loader thread has ended, so resources
					// are complete before the next screen starts.
					if (loader != null && !loader.isAlive()) {
						handleCommand(loader.result, loader.mode);
						setPaused(false);
						loader = null;
					}
					break;
				default:
					break;
				}
				Thread.yield();
			} catch (Throwable e) {
			}
			if (!running) {
				return;
			}
		} while (state == -1);
		// Queues run on the display's event thread, so the next frame runs after the current paint
		// request.
		Display.getDisplay(this).callSerially(this);
		canvas.repaint();
	}

	/**
	 * Draws according to the state chosen by run; any Throwable is swallowed, so an error costs
	 * only that frame.
	 */
	public static void paintGame(Graphics g) {
		try {
			switch (state) {
			case 0:
			case 1:
			case 3:
			case 7:
				paintWorld(g);
				return;
			case 2:
				// Before loading completes the pause state draws nothing; afterwards it shows the
				// dimmed scene with pauseLines above the centre and the footer below.
				if (loaded) {
					paintWorld(g);
					Layout.dimScreen(g, Layout.screenWidth, Layout.screenHeight);
					if (pauseLines != null) {
						// The block ends at the centre: two 14 px lines on a 320 px screen start
						// at 160 - 28 = 132.
						int lineY = -(Layout.fontHeight(5) * pauseLines.length) + Layout.screenHeight / 2;
						for (int i = 0; i < pauseLines.length; i++) {
							Layout.drawString(g, Layout.screenWidth / 2, lineY, pauseLines[i], 5, 17, 1, 16777215, 0);
							lineY += Layout.fontHeight(5);
						}
					}
					if (pauseFooterLines != null) {
						int lineY = Layout.screenHeight / 2;
						for (int i = 0; i < pauseFooterLines.length; i++) {
							Layout.drawString(g, Layout.screenWidth / 2, lineY, pauseFooterLines[i], 1, 17, 1, 16777215, 0);
							lineY += Layout.fontHeight(1);
						}
					}
				}
				return;
			case 4:
				return;
			case 5:
				if (loader != null) {
					int kind = loader.stage;
					int progress = loader.progress;
					// The bar is two thirds of the width and centred: width 240 gives a 160 px bar
					// at x 40, and 50 percent fills 80 px.
					int barWidth = (Layout.screenWidth << 1) / 3;
					int barX = (Layout.screenWidth - barWidth) / 2;
					int lineY = (Layout.screenHeight << 1) / 3 - 8;
					int filled = barWidth * progress / 100;
					switch (kind) {
					case 0:
						Layout.fillScreen(g, 16777215);
						// Stage 0 shows white with the splash image and bar only once loaded is
						// set; before that only the white fill is drawn.
						if (loaded) {
							g.drawImage(splashImage, Layout.screenWidth / 2, Layout.screenHeight / 2, 3);
							g.setColor(Layout.progressColor(progress));
							if (titleLines != null) {
								for (int i = 0; i < titleLines.length; i++) {
									Layout.drawString(g, Layout.screenWidth / 2, lineY, titleLines[i], 0, 17, 0,
											g.getColor(), g.getColor());
									lineY += Layout.fontHeight(0);
								}
							}
							lineY += 8;
							g.drawRect(barX - 2, lineY - 2, barWidth + 3, 11);
							g.fillRect(barX, lineY, filled, 8);
							return;
						}
						break;
					case 2:
						MenuScreen.drawBannerWait(g);
						break;
					default:
						g.setColor(0);
						g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
						g.setColor(Layout.progressColor(progress));
						if (titleLines != null) {
							for (int i = 0; i < titleLines.length; i++) {
								Layout.drawString(g, Layout.screenWidth / 2, lineY, titleLines[i], 0, 17, 0,
										g.getColor(), g.getColor());
								lineY += Layout.fontHeight(0);
							}
						}
						lineY += 8;
						g.drawRect(barX - 2, lineY - 2, barWidth + 3, 11);
						g.fillRect(barX, lineY, filled, 8);
						return;
					}
					return;
				}
				break;
			case 6:
				return;
			case 8:
				// During the splash the background colour comes from the splash index held in
				// screen.
				Layout.fillScreen(g, Layout.getColor(screen));
				g.drawImage(splashImage, Layout.screenWidth / 2, Layout.screenHeight / 2, 3);
				return;
			case 9:
				Layout.fillScreen(g, 0);
				if (dialogLines != null) {
					int lineHeight = Font.getDefaultFont().getHeight();
					// Centres the dialog text vertically using the default font height.
					int lineY = (-(lineHeight * dialogLines.length) + Layout.screenHeight) / 2;
					for (int i = 0; i < dialogLines.length; i++) {
						Layout.drawString(g, Layout.screenWidth / 2, lineY, dialogLines[i], -1, 17, 1, 16777215, 0);
						lineY += lineHeight;
					}
				}
				break;
			default:
				break;
			}
			return;
		} catch (Throwable e) {
			return;
		}
	}

	/**
	 * With no pages it draws the current screen. Otherwise the base page's fill or the screen
	 * beneath comes first, then each drawn page bottom-up, then the top page's overlay. Any
	 * running transition is drawn on top last.
	 */
	private static void paintWorld(Graphics g) {
		if (stackTop == -1) {
			paintScreen(g);
		} else {
			if (screenStack[visibleBase].fillBackground) {
				MenuScreen.drawBackground(g);
			} else {
				paintScreen(g);
			}
			for (int i = visibleBase; i <= stackTop; i++) {
				MenuScreen.drawScreen(g, screenStack[i]);
			}
			MenuScreen.drawOverlay(g, screenStack[stackTop]);
		}
		if (transitionMode != 0) {
			int kind = transitionKind;
			int progress = transitionElapsed;
			byte mode = transitionMode;
			// A transition seen while paused is covered with black and nothing else.
			if (paused) {
				g.setColor(0);
				g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
				return;
			}
			switch (kind) {
			case 334:
				// Going forward the screen is plain black. Coming back, two bars shrink toward the
				// edges: progress 5 gives grey 127 and, at 320 px height, bars of 80 px top and
				// bottom.
				if (mode > 0) {
					g.setColor(0);
					g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
				} else {
					int color = progress * 255 / 10;
					g.setColor((color << 16) + (color << 8) + color);
					if (progress > 0) {
						int bar = progress == 0 ? 0 : Layout.screenHeight / 2 * progress / 10;
						g.fillRect(0, 0, Layout.screenWidth, bar);
						g.fillRect(0, Layout.screenHeight - bar, Layout.screenWidth, bar);
					}
				}
				Layout.resetClip(g);
				paintBackdrop(g);
				RoundScreen.rightPanel.drawAll(g);
				return;
			case 667:
				if (mode > 0) {
					g.setColor(0);
					g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
				} else {
					int color = progress * 255 / 10;
					g.setColor((color << 16) + (color << 8) + color);
					if (progress > 0) {
						int bar = progress == 0 ? 0 : Layout.screenHeight / 2 * progress / 10;
						g.fillRect(0, 0, Layout.screenWidth, bar);
						g.fillRect(0, Layout.screenHeight - bar, Layout.screenWidth, bar);
					}
				}
				Layout.resetClip(g);
				paintBackdrop(g);
				GameScene.drawOverlay(g);
				return;
			case 778:
				if (mode > 0) {
					g.setColor(0);
					g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
				} else {
					int color = progress * 255 / 10;
					g.setColor((color << 16) + (color << 8) + color);
					if (progress > 0) {
						int bar = progress == 0 ? 0 : Layout.screenHeight / 2 * progress / 10;
						g.fillRect(0, 0, Layout.screenWidth, bar);
						g.fillRect(0, Layout.screenHeight - bar, Layout.screenWidth, bar);
					}
				}
				Layout.resetClip(g);
				paintBackdrop(g);
				TableScene.drawBackdrop(g);
				return;
			default:
				if (mode > 0) {
					g.setColor(0);
					g.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
				} else {
					int color = progress * 255 / 10;
					g.setColor((color << 16) + (color << 8) + color);
					if (progress > 0) {
						int bar = progress == 0 ? 0 : Layout.screenHeight / 2 * progress / 10;
						g.fillRect(0, 0, Layout.screenWidth, bar);
						g.fillRect(0, Layout.screenHeight - bar, Layout.screenWidth, bar);
					}
				}
				Layout.resetClip(g);
				paintBackdrop(g);
				break;
			}
		}
	}

	/**
	 * Must run before input is polled: it turns the key codes at index 3 and above of every
	 * binding into keyMap pair indices, so row {2,3,0,-1,50} becomes {2,3,0,2,9}. A code missing
	 * from keyMap becomes -1.
	 */
	public static void mapKeys() {
		if (!keysMapped) {
			keysMapped = true;
			int i = actionBindings.length;
			while (--i >= 0) {
				int[] binding = actionBindings[i];
				int k = binding.length;
				while (--k >= 3) {
					binding[k] = keyIndex(binding[k]);
				}
			}
		}
	}

	/**
	 * Folds new presses into heldKeys and drops released keys, then scans the bindings from last
	 * to first. A fresh press fires when flag 1 is set, or on a double tap within 500 ms when flag
	 * 4 is set; a held action fires again on every tick when flag 2 is set. A consumed action
	 * flushes keys and ends the scan. Rows here use flags 1 or 3.
	 */
	private static void updateInput() {
		previousActions = activeActions;
		activeActions = 0;
		heldKeys |= newKeys;
		if (releasedKeys != 0) {
			// Only released keys that are still held and were not pressed again this tick are
			// cleared; release bits of re-pressed keys wait for the next tick.
			int cleared = (releasedKeys &= heldKeys) & ~newKeys;
			releasedKeys &= ~cleared;
			heldKeys &= ~cleared;
		}
		newKeys = 0;
		int held = heldKeys;
		int index = actionBindings.length;
		while (--index >= 0) {
			boolean consumed = false;
			boolean matched = false;
			// A repeat means the action was already active on the previous tick and bit index of
			// releasedKeys is clear.
			boolean repeat = (previousActions & 1 << index) != 0 && (releasedKeys & 1 << index) == 0;
			int[] binding = actionBindings[index];
			int flags = binding[1];
			int k = binding.length;
			while (--k >= 3) {
				if ((held & 1 << binding[k]) != 0) {
					matched = true;
					break;
				}
			}
			if (matched) {
				activeActions |= 1 << index;
				if (repeat) {
					if ((flags & 2) != 0) {
						consumed = handleInput(binding[0], false, true);
					}
				} else {
					boolean doubleTap = false;
					int time = elapsedTime;
					if ((flags & 4) != 0) {
						doubleTap = time - binding[2] <= 500;
					}
					// Each new press stores its time, which the next press compares against for a
					// double tap.
					binding[2] = time;
					if ((flags & 1) != 0 || doubleTap) {
						consumed = handleInput(binding[0], doubleTap, false);
					}
				}
			} else if (repeat) {
				consumed = false;
			}
			if (consumed) {
				flushInput();
				return;
			}
		}
	}

	/**
	 * Scans the pairs from the end and returns the pair index, or -1: key code -5 sits at keyMap
	 * index 12, giving 6.
	 */
	private static int keyIndex(int keyCode) {
		int i = keyMap.length;
		do {
			i -= 2;
			if (i < 0) {
				return -1;
			}
		} while (keyMap[i] != keyCode);
		return i >> 1;
	}

	/**
	 * A press first flushes every held key, so only the newest key stays held after the next tick;
	 * a release just marks its bit.
	 */
	public static void onKey(int keyCode, boolean pressed) {
		int index = keyIndex(keyCode);
		if (pressed) {
			flushInput();
			newKeys |= 1 << index;
			return;
		}
		releasedKeys |= 1 << index;
	}

	private static void flushInput() {
		releasedKeys |= heldKeys | newKeys;
	}

	/**
	 * Builds one help line such as "K1, K2: L1 / L2 \n" from the bound keys' label texts and the
	 * chosen labels; it reads keyMap through the indices, so mapKeys must have run first.
	 */
	public static String describeBinding(int action, int labelSet) {
		StringBuffer buffer = null;
		int[] binding = actionBindings[action];
		int[] labels = actionLabels[labelSet];
		for (int i = 3; i < binding.length; i++) {
			if (buffer == null) {
				buffer = new StringBuffer();
			} else {
				buffer.append(',').append(' ');
			}
			buffer.append(Layout.getText(keyMap[(binding[i] << 1) + 1]));
		}
		buffer.append(':').append(' ');
		int count = labels.length;
		for (int i = 0; i < count; i++) {
			buffer.append(Layout.getText(labels[i])).append(' ');
			if (i + 1 < count) {
				buffer.append('/').append(' ');
			}
		}
		return buffer.append('\n').toString();
	}

	/**
	 * Prepares Shake, splits alphabet into one-character strings for name editing, enters screen
	 * 0, opens page 18 and shows an ad.
	 */
	public static void initGame() {
		try {
			Shake.ensureInstance();
		} catch (Exception e) {
			e.getMessage();
		}
		alphabet = " " + Layout.getText(259).trim();
		letters = new String[alphabet.length()];
		for (int i = 0; i < letters.length; i++) {
			letters[i] = alphabet.substring(i, i + 1);
		}
		changeScreen(0);
		postCommand(18);
		AdScreen.showAd();
	}

	/**
	 * Clears every load flag, sets flags 1 and 16, then loads the image sets for the given kind.
	 * Kinds 3 to 7 return the screen command to enter afterwards, such as 12545 (screen 257) or
	 * 15617 (screen 3329); other kinds return -1. Kind 0 also reads player names and records.
	 */
	public static int loadResources(int kind) {
		Layout.setLoadFlag(16777215, false);
		Layout.setLoadFlag(1, true);
		Layout.setLoadFlag(16, true);
		switch (kind) {
		case 0: {
			Layout.releaseImages();
			Layout.loadImageSet(2);
			DataInputStream in = Layout.openInput(1);
			try {
				for (int i = 0; i < playerNames.length; i++) {
					playerNames[i] = in.readUTF();
					playerTypes[i] = in.readInt();
				}
				in.close();
			} catch (Exception e) {
				// An unreadable store resets every name to texts 276 to 279 and every type to its
				// own index.
				for (int i = 0; i < playerNames.length; i++) {
					playerNames[i] = Layout.getText(i + 276);
					playerTypes[i] = i;
				}
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
						e.getMessage();
					}
				}
			}
			DataInputStream recordsIn = Layout.openInput(2);
			try {
				if ((record1 = recordsIn.readInt()) != 0) {
					record1Text = recordsIn.readUTF();
				}
				if ((record2 = recordsIn.readInt()) != 0) {
					record2Text = recordsIn.readUTF();
				}
				if ((record3 = recordsIn.readInt()) != 0) {
					record3Text = recordsIn.readUTF();
				}
				if ((record4 = recordsIn.readInt()) != 0) {
					record4Text = recordsIn.readUTF();
					record4Extra = recordsIn.readUTF();
				}
				if ((record5 = recordsIn.readInt()) != 0) {
					record5Text = recordsIn.readUTF();
				}
				if ((record6 = recordsIn.readInt()) != 0) {
					record6Text = recordsIn.readUTF();
				}
				if ((record7 = recordsIn.readInt()) != 0) {
					record7Text = recordsIn.readUTF();
				}
				if ((record8 = recordsIn.readInt()) != 0) {
					record8Text = recordsIn.readUTF();
				}
				recordsIn.close();
			} catch (Exception e) {
				// Any read error clears all eight records, so a partial set is never kept.
				clearRecords();
			} finally {
				if (recordsIn != null) {
					try {
						recordsIn.close();
					} catch (Exception e) {
						e.getMessage();
					}
				}
			}
			break;
		}
		case 2:
			MenuScreen.openBannerPage();
			break;
		case 3:
			Layout.releaseImages();
			Layout.loadImageSet(2);
			Layout.loadImageSet(11);
			Layout.loadImageSet(3);
			Layout.loadImageSet(7);
			Layout.setLoadFlag(32, true);
			Layout.setLoadFlag(2, true);
			Layout.setLoadFlag(4, true);
			return 12545;
		case 4:
			Layout.releaseImages();
			Layout.loadImageSet(2);
			Layout.loadImageSet(11);
			Layout.loadImageSet(4);
			Layout.loadImageSet(8);
			Layout.setLoadFlag(64, true);
			Layout.setLoadFlag(2, true);
			Layout.setLoadFlag(4, true);
			return 12801;
		case 5:
			Layout.releaseImages();
			Layout.loadImageSet(2);
			Layout.loadImageSet(12);
			Layout.loadImageSet(5);
			Layout.loadImageSet(9);
			Layout.setLoadFlag(128, true);
			Layout.setLoadFlag(2, true);
			Layout.setLoadFlag(4, true);
			return 13057;
		case 6:
			Layout.releaseImages();
			Layout.loadImageSet(2);
			Layout.loadImageSet(12);
			Layout.loadImageSet(6);
			Layout.loadImageSet(10);
			Layout.setLoadFlag(256, true);
			Layout.setLoadFlag(2, true);
			Layout.setLoadFlag(4, true);
			return 13313;
		case 7:
			Layout.releaseImages();
			Layout.loadImageSet(2);
			Layout.loadImageSet(11);
			Layout.setLoadFlag(512, true);
			Layout.setLoadFlag(4, true);
			Layout.setLoadFlag(8, true);
			Layout.setLoadFlag(2, true);
			return 15617;
		default:
			break;
		}
		return -1;
	}

	/**
	 * Replaces record store 1 with each name followed by its type, the layout load kind 0 reads,
	 * and commits even after a write error.
	 */
	private static void savePlayerNames() {
		Layout.clearRecord(1);
		DataOutputStream out = Layout.openOutput(1);
		try {
			for (int i = 0; i < playerNames.length; i++) {
				out.writeUTF(playerNames[i]);
				out.writeInt(playerTypes[i]);
			}
		} catch (Exception e) {
		} finally {
			if (out != null) {
				Layout.commitOutput();
				try {
					out.close();
				} catch (Exception e) {
					e.getMessage();
				}
			}
		}
	}

	private static void clearRecords() {
		record1 = 0;
		record1Text = null;
		record2 = 0;
		record2Text = null;
		record3 = 0;
		record3Text = null;
		record4 = 0;
		record4Text = null;
		record4Extra = null;
		record5 = 0;
		record5Text = null;
		record6 = 0;
		record6Text = null;
		record7 = 0;
		record7Text = null;
		record8 = 0;
		record8Text = null;
	}

	/**
	 * Writes the records in the order load kind 0 reads them, a string only after a non-zero int,
	 * and commits whether or not writing fails.
	 */
	public static void saveRecords() {
		Layout.clearRecord(2);
		DataOutputStream out = Layout.openOutput(2);
		try {
			out.writeInt(record1);
			if (record1 != 0) {
				out.writeUTF(record1Text);
			}
			out.writeInt(record2);
			if (record2 != 0) {
				out.writeUTF(record2Text);
			}
			out.writeInt(record3);
			if (record3 != 0) {
				out.writeUTF(record3Text);
			}
			out.writeInt(record4);
			if (record4 != 0) {
				out.writeUTF(record4Text);
				out.writeUTF(record4Extra);
			}
			out.writeInt(record5);
			if (record5 != 0) {
				out.writeUTF(record5Text);
			}
			out.writeInt(record6);
			if (record6 != 0) {
				out.writeUTF(record6Text);
			}
			out.writeInt(record7);
			if (record7 != 0) {
				out.writeUTF(record7Text);
			}
			out.writeInt(record8);
			if (record8 != 0) {
				out.writeUTF(record8Text);
			}
			Layout.commitOutput();
		} catch (Exception e) {
			Layout.commitOutput();
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (Exception e) {
					e.getMessage();
				}
			}
		}
	}

	/**
	 * Lets the banner see every action first, then acts on known numbers: loads (6, 8, 9, 17, 19),
	 * transitions (10), page changes, records, name editing, betting calls and option bytes. For
	 * gameMode 1 to 4, action 10 starts a transition to 8195 to 8198, which load kinds 3 to 6.
	 */
	public static void handleMenuAction(int action, int value) {
		MenuScreen.onBannerCommand(action, value);
		switch (action) {
		case 3:
			return;
		case 6:
			startLoading(7, 0, 15617);
			return;
		case 8:
		case 9:
			clearStack();
			startLoading(1, 0, 16384);
			return;
		case 10:
			switch (gameMode) {
			case 1:
				startTransition(1, 8195);
				return;
			case 2:
				startTransition(1, 8196);
				return;
			case 3:
				startTransition(1, 8197);
				return;
			case 4:
				startTransition(1, 8198);
				break;
			default:
				break;
			}
			return;
		case 12:
			pushScreen(new MenuScreen(40));
			return;
		case 13:
			clearRecords();
			saveRecords();
			currentScreen().reload(false);
			return;
		case 14:
			savePlayerNames();
			dispatchEvent(6, -1);
			return;
		case 15:
			savePlayerNames();
			dispatchEvent(8, -1);
			return;
		case 16: {
			// build the edited player name from the chosen letters
			StringBuffer buffer = new StringBuffer();
			for (int i = 0; i < nameIndices.length; i++) {
				buffer.append(letters[nameIndices[i]]);
			}
			// Trimming removes padding spaces; an empty result falls back to the player's default
			// name text.
			playerNames[editedPlayer] = buffer.toString().trim();
			if (playerNames[editedPlayer].length() == 0) {
				playerNames[editedPlayer] = Layout.getText(276 + editedPlayer);
			}
			savePlayerNames();
			currentScreen().goBack();
			return;
		}
		case 17:
			HG.diceCount = value;
			switch (gameMode) {
			case 1:
				startLoading(3, 0, 12545);
				return;
			case 3:
				startLoading(5, 0, 13057);
				return;
			case 4:
				startLoading(6, 0, 13313);
				break;
			default:
				break;
			}
			return;
		case 18:
			switch (gameMode) {
			case 1:
				targetScore = value;
				postCommand(9);
				return;
			case 3:
				targetScore = value;
				postCommand(15);
				break;
			case 4:
				targetScore = value;
				postCommand(9);
				return;
			default:
				break;
			}
			return;
		case 19:
			opponentChoice = value;
			switch (gameMode) {
			case 2:
				startLoading(4, 0, 12801);
				break;
			default:
				break;
			}
			return;
		case 20:
			roundChoice = value;
			postCommand(14);
			return;
		case 21:
			extraOption = true;
			postCommand(9);
			return;
		case 22:
			extraOption = false;
			postCommand(9);
			return;
		case 23:
			gameMode = value;
			switch (value) {
			case 1:
				postCommand(11);
				return;
			case 2:
				postCommand(16);
				return;
			case 3:
				postCommand(13);
				return;
			case 4:
				postCommand(12);
				break;
			default:
				break;
			}
			return;
		case 24:
			dispatchEvent(10, -1);
			return;
		case 25:
			GameFlow.callBet();
			popScreen();
			return;
		case 26:
			GameFlow.raiseBet();
			return;
		case 27:
			GameFlow.passTurn();
			popScreen();
			return;
		case 28:
			GameFlow.toggleMenu();
			return;
		case 29:
			GameScene.resumePlay();
			return;
		case 30:
			GameScene.startExitTransition();
			return;
		case 31:
			storeSaveByte(0, 0);
			// When bytes 4 and 5 are both zero, it sets bytes 1 and 2 to 1 and bytes 4 and 5 to
			// 100; otherwise bytes 1 and 2 follow whether 4 and 5 are non-zero. Byte 0 is set to 0
			// either way.
			if (loadSaveByte(4) == 0 && loadSaveByte(5) == 0) {
				storeSaveByte(1, 1);
				storeSaveByte(2, 1);
				storeSaveByte(4, 100);
				storeSaveByte(5, 100);
			} else {
				if (loadSaveByte(4) != 0) {
					storeSaveByte(1, 1);
				} else {
					storeSaveByte(1, 0);
				}
				if (loadSaveByte(5) != 0) {
					storeSaveByte(2, 1);
				} else {
					storeSaveByte(2, 0);
				}
			}
			if (currentScreen() != null) {
				currentScreen().openPage(0, false);
				return;
			}
			break;
		case 32:
			// Sets byte 0 to 1 and zeroes bytes 1, 2, 4 and 5, then reopens page 0 on the current
			// page.
			storeSaveByte(0, 1);
			storeSaveByte(1, 0);
			storeSaveByte(2, 0);
			storeSaveByte(4, 0);
			storeSaveByte(5, 0);
			if (currentScreen() != null) {
				currentScreen().openPage(0, false);
				return;
			}
			break;
		case 35:
			if (currentScreen() != null) {
				currentScreen().openPage(8, true);
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Called from onResize. It resets the field once loading is done, then lays out the current
	 * screen again: for group 256 it swaps each die's x and y, resolves collisions and places the
	 * players at one quarter and three quarters of the width. Other groups use their module's
	 * layout hook.
	 */
	private static void layoutScreen() {
		if (loaded) {
			Puck.resetField();
		}
		int current = screen;
		switch (current & 0xf00) {
		case 256:
			if (RoundScreen.activePlayer.cards.length > 0) {
				for (int i = 0; i < RoundScreen.activePlayer.cards.length; i++) {
					int tmp = RoundScreen.activePlayer.cards[i].posX;
					RoundScreen.activePlayer.cards[i].posX = RoundScreen.activePlayer.cards[i].posY;
					RoundScreen.activePlayer.cards[i].posY = tmp;
				}
				Puck.resolveCollisions(RoundScreen.activePlayer.cards);
			}
			if (RoundScreen.opponent != null) {
				RoundScreen.opponent.setPosition(Layout.screenWidth / 4, Layout.screenHeight / 2);
			}
			if (RoundScreen.activePlayer != null) {
				RoundScreen.activePlayer.setPosition(Layout.screenWidth * 3 / 4, Layout.screenHeight / 2);
			}
			switch (current) {
			case 257:
				Puck.resetField();
				return;
			case 258:
				RoundScreen.alertMessage = Layout.wrapText(Layout.getText(222), Layout.getFont(5), Layout.screenWidth);
				return;
			case 259:
				RoundScreen.leftPanel.setPosition(Layout.screenWidth / 2, Layout.screenHeight / 2);
				RoundScreen.leftBat.setPosition(Layout.screenWidth / 2, Layout.screenHeight / 2 + RoundScreen.topOffset);
				RoundScreen.rightBat.setPosition(Layout.screenWidth / 2, Layout.screenHeight / 2 + RoundScreen.bottomOffset);
				RoundScreen.opponent.setLabel(null, 0, 0);
				RoundScreen.activePlayer.setLabel(null, 0, 0);
				RoundScreen.activePlayer.setPhase(1);
				RoundScreen.effects.setPosition(RoundScreen.effects.curX + Layout.imageWidth(60),
						Layout.screenHeight + Layout.imageHeight(60));
				return;
			case 260:
				RoundScreen.opponent.setLabel(null, 0, 0);
				RoundScreen.activePlayer.setLabel(null, 0, 0);
				RoundScreen.effects.setPosition(RoundScreen.effects.curX + Layout.imageWidth(60),
						Layout.screenHeight + Layout.imageHeight(60));
				return;
			case 261:
				RoundScreen.leftBat.setPosition(Layout.screenWidth / 2, 0);
				RoundScreen.rightBat.setPosition(Layout.screenWidth / 2, Layout.screenHeight);
				RoundScreen.leftPanel.setPosition(-RoundScreen.slideDistance, Layout.screenHeight / 2);
				RoundScreen.stars.setPosition(Layout.screenWidth / 2, Layout.screenHeight / 2);
				RoundScreen.opponent.setPosition(-RoundScreen.slideDistance, Layout.screenHeight / 2);
				RoundScreen.activePlayer.setPosition(Layout.screenWidth / 4, Layout.screenHeight / 2);
				RoundScreen.activePlayer.state = 1;
				RoundScreen.activePlayer.setPhase(0);
				RoundScreen.activePlayer.setStyle(1, 0);
				RoundScreen.effects.setPosition(Layout.screenWidth + Layout.imageWidth(60) / 4, Layout.screenHeight);
				return;
			case 262:
				RoundScreen.resetAll();
				return;
			case 264:
				RoundScreen.layoutHand(RoundScreen.rightPanel, RoundScreen.activePlayer);
				RoundScreen.rightPanel.setPosition(Layout.screenWidth / 2, (Layout.screenHeight << 1) / 3);
				return;
			case 265:
				Puck.launchAll(RoundScreen.activePlayer.cards);
				RoundScreen.layoutHand(RoundScreen.rightPanel, RoundScreen.activePlayer);
				RoundScreen.rightPanel.setPosition(Layout.screenWidth / 2, (Layout.screenHeight << 1) / 3);
				return;
			case 266:
				RoundScreen.activePlayer.setPosition(Layout.screenWidth * 3 / 4, Layout.screenHeight / 2);
				RoundScreen.activePlayer.state = 0;
				RoundScreen.activePlayer.setStyle(0, 0);
				RoundScreen.opponent.setPosition(Layout.screenWidth / 4, Layout.screenHeight / 2);
				RoundScreen.rightPanel.setPosition(Layout.screenWidth / 2 + Layout.imageWidth(65),
						(Layout.screenHeight << 1) / 3);
				RoundScreen.leftPanel.setPosition(Layout.screenWidth / 2 - Layout.imageWidth(65),
						(Layout.screenHeight << 1) / 3);
				RoundScreen.leftBat.setPosition(Layout.screenWidth / 2, Layout.screenHeight / 2 + RoundScreen.topOffset);
				RoundScreen.rightBat.setPosition(Layout.screenWidth / 2, Layout.screenHeight / 2 + RoundScreen.bottomOffset);
				return;
			case 267:
				RoundScreen.leftBat.setPosition(Layout.screenWidth / 2,
						(Layout.screenHeight << 1) / 3 - Layout.imageWidth(65) / 2);
				RoundScreen.rightBat.setPosition(Layout.screenWidth / 2, (Layout.screenHeight << 1) / 3);
				// cardDifference of -1, 0 or 1 tilts the two panels half an image-65 width up or
				// down, or leaves them level.
				switch (RoundScreen.cardDifference()) {
				case -1:
					RoundScreen.rightPanel.setPosition(Layout.screenWidth / 2 + Layout.imageWidth(65),
							(Layout.screenHeight << 1) / 3 + Layout.imageWidth(65) / 2);
					RoundScreen.leftPanel.setPosition(Layout.screenWidth / 2 - Layout.imageWidth(65),
							(Layout.screenHeight << 1) / 3 - Layout.imageWidth(65) / 2);
					break;
				case 0:
					RoundScreen.rightPanel.setPosition(Layout.screenWidth / 2 + Layout.imageWidth(65) / 2,
							(Layout.screenHeight << 1) / 3);
					RoundScreen.leftPanel.setPosition(Layout.screenWidth / 2 - Layout.imageWidth(65) / 2,
							(Layout.screenHeight << 1) / 3);
					break;
				case 1:
					RoundScreen.rightPanel.setPosition(Layout.screenWidth / 2 + Layout.imageWidth(65),
							(Layout.screenHeight << 1) / 3 - Layout.imageWidth(65) / 2);
					RoundScreen.leftPanel.setPosition(Layout.screenWidth / 2 - Layout.imageWidth(65),
							(Layout.screenHeight << 1) / 3 + Layout.imageWidth(65) / 2);
					break;
				default:
					break;
				}
				// A correct guess gives the active player phase 2; a tie gives active 2 and
				// opponent 3; a wrong guess gives the active player phase 4.
				if (RoundScreen.guess == RoundScreen.cardDifference()) {
					RoundScreen.activePlayer.setPhase(2);
				} else if (RoundScreen.cardDifference() == 0) {
					RoundScreen.activePlayer.setPhase(2);
					RoundScreen.opponent.setPhase(3);
				} else {
					RoundScreen.activePlayer.setPhase(4);
				}
				if (RoundScreen.guess == RoundScreen.cardDifference()) {
					switch (RoundScreen.guess) {
					case -1:
						RoundScreen.rightBat.clearItems();
						RoundScreen.rightBat.addAt(62, -80);
						break;
					case 1:
						RoundScreen.leftBat.clearItems();
						RoundScreen.leftBat.addAt(63, -80);
						return;
					default:
						break;
					}
					return;
				}
				if (RoundScreen.cardDifference() == 0) {
					RoundScreen.rightBat.clearItems();
					RoundScreen.rightBat.addAt(62, -80);
					RoundScreen.leftBat.clearItems();
					RoundScreen.leftBat.addAt(63, -80);
					return;
				}
				switch (RoundScreen.guess) {
				case -1:
					RoundScreen.rightBat.addItem(34, -200, 0, Layout.imageHeight(62) / 2);
					break;
				case 1:
					RoundScreen.leftBat.addItem(34, -200, 0, -Layout.imageHeight(63) / 2);
					return;
				default:
					break;
				}
				return;
			case 268:
				RoundScreen.leftBat.setPosition(Layout.screenWidth / 2, 0);
				RoundScreen.rightBat.setPosition(Layout.screenWidth / 2, Layout.screenHeight);
				RoundScreen.leftPanel.setPosition(-RoundScreen.slideDistance, RoundScreen.leftPanel.curY);
				RoundScreen.rightPanel.setPosition(Layout.screenWidth + RoundScreen.slideDistance,
						RoundScreen.rightPanel.curY);
				return;
			case 269:
				RoundScreen.activePlayer.setPosition(Layout.screenWidth * 3 / 4, Layout.screenHeight / 2);
				RoundScreen.activePlayer.state = 0;
				RoundScreen.opponent.setPosition(Layout.screenWidth / 4, Layout.screenHeight / 2);
				RoundScreen.opponent.state = 1;
				RoundScreen.opponent.setPhase(0);
				RoundScreen.effects.setPosition((Layout.screenWidth << 1) / 3 + Layout.imageWidth(60), Layout.screenHeight);
				return;
			case 270:
				RoundScreen.activePlayer.setPosition(Layout.screenWidth / 4, Layout.screenHeight / 2);
				RoundScreen.activePlayer.setPhase(0);
				RoundScreen.activePlayer.state = 0;
				RoundScreen.opponent.setPosition(-RoundScreen.slideDistance, Layout.screenHeight / 2);
				RoundScreen.opponent.state = 1;
				RoundScreen.opponent.setPhase(0);
				RoundScreen.opponent.setLabel(null, 0, 0);
				RoundScreen.activePlayer.setLabel(null, 0, 0);
				return;
			case 271:
				RoundScreen.extraPlayer.setPosition(Layout.screenWidth / 2, Layout.screenHeight / 2);
				RoundScreen.extraPlayer.setPhase(2);
				RoundScreen.effects.setPosition(Layout.screenWidth + Layout.imageWidth(60) / 4, Layout.screenHeight);
				return;
			case 272:
				RoundScreen.extraPlayer.setLabel(null, 0, 0);
				break;
			default:
				break;
			}
			return;
		case 512:
			GameFlow.layoutForState(current);
			break;
		case 768:
			GameScene.leaveState(current);
			return;
		case 1024:
			TableScene.layoutForState(current);
			return;
		case 3328:
			GameScreen.flipSides(current);
			return;
		default:
			break;
		}
	}

	/**
	 * Draws the banner page for screen 1, then the scene for the current screen; the 256 group is
	 * drawn here, and every other module draws itself.
	 */
	private static void paintScreen(Graphics g) {
		switch (screen) {
		case 1:
			MenuScreen.drawBannerPage(g);
			break;
		default:
			break;
		}
		switch (screen & 0xf00) {
		case 256: {
			switch (screen) {
			case 258: {
				RoundScreen.paint(g);
				// The offset is (w<<6)*sin(elapsed/2)/elapsed/65536, so it shrinks the longer the
				// screen is shown: w 240, elapsed 1000 and a sine value of 65536 give
				// 15360*65536/1000/65536 = 15 px.
				int radius = Layout.screenWidth << 6;
				int elapsed = elapsedTime - lastInputTime;
				int dx = radius * Layout.sin(elapsed / 2) / elapsed / 65536;
				int dy = radius * Layout.cos(elapsed / 2) / elapsed / 65536;
				Layout.drawImage(g, dx + Layout.screenWidth / 2, dy + Layout.screenHeight / 2, 56);
				break;
			}
			case 259:
				RoundScreen.paint(g);
				RoundScreen.activePlayer.drawAll(g);
				RoundScreen.opponent.drawAll(g);
				RoundScreen.leftPanel.drawAll(g);
				RoundScreen.leftBat.drawAll(g);
				RoundScreen.rightBat.drawAll(g);
				RoundScreen.effects.drawAll(g);
				RoundScreen.paintForeground(g);
				RoundScreen.activePlayer.drawLabel(g, 0);
				break;
			case 260:
				RoundScreen.paint(g);
				RoundScreen.activePlayer.drawAll(g);
				RoundScreen.opponent.drawAll(g);
				RoundScreen.leftPanel.drawAll(g);
				RoundScreen.leftBat.drawAll(g);
				RoundScreen.rightBat.drawAll(g);
				RoundScreen.effects.drawAll(g);
				RoundScreen.paintForeground(g);
				RoundScreen.activePlayer.drawLabel(g, 0);
				break;
			case 261:
				if (screen == 261) {
					RoundScreen.paint(g);
					RoundScreen.activePlayer.drawAll(g);
					RoundScreen.opponent.drawAll(g);
					RoundScreen.leftPanel.drawAll(g);
					RoundScreen.leftBat.drawAll(g);
					RoundScreen.rightBat.drawAll(g);
					RoundScreen.stars.drawAll(g);
					RoundScreen.effects.drawAll(g);
					RoundScreen.paintForeground(g);
					RoundScreen.activePlayer.drawLabel(g, 0);
				}
				break;
			case 262:
				RoundScreen.paintBackground(g);
				for (int i = 0; i < RoundScreen.activePlayer.cards.length; i++) {
					RoundScreen.activePlayer.cards[i].drawIcon(g);
				}
				for (int i = 0; i < RoundScreen.activePlayer.cards.length; i++) {
					RoundScreen.activePlayer.cards[i].drawPuck(g);
				}
				for (int i = 0; i < RoundScreen.activePlayer.cards.length; i++) {
					RoundScreen.activePlayer.cards[i].drawFlash(g);
				}
				if (!Shake.active) {
					paintOverlay(g);
				}
				break;
			case 263:
				RoundScreen.paintBackground(g);
				RoundScreen.paintSprites(g);
				break;
			case 264:
				RoundScreen.paintBackground(g);
				RoundScreen.paintSprites(g);
				RoundScreen.rightPanel.drawAll(g);
				break;
			case 265:
				RoundScreen.paintBackground(g);
				RoundScreen.rightPanel.drawAll(g);
				break;
			case 266:
				RoundScreen.paint(g);
				RoundScreen.activePlayer.drawAll(g);
				RoundScreen.opponent.drawAll(g);
				RoundScreen.rightPanel.drawAll(g);
				RoundScreen.leftPanel.drawAll(g);
				RoundScreen.leftBat.drawAll(g);
				RoundScreen.rightBat.drawAll(g);
				RoundScreen.paintForeground(g);
				break;
			case 267:
				RoundScreen.paint(g);
				RoundScreen.activePlayer.drawAll(g);
				RoundScreen.opponent.drawAll(g);
				RoundScreen.paintForeground(g);
				RoundScreen.rightPanel.drawAll(g);
				RoundScreen.leftPanel.drawAll(g);
				RoundScreen.leftBat.drawAll(g);
				RoundScreen.rightBat.drawAll(g);
				RoundScreen.activePlayer.drawLabel(g, 0);
				break;
			case 268:
				RoundScreen.paint(g);
				RoundScreen.activePlayer.drawAll(g);
				RoundScreen.opponent.drawAll(g);
				RoundScreen.rightPanel.drawAll(g);
				RoundScreen.leftPanel.drawAll(g);
				RoundScreen.leftBat.drawAll(g);
				RoundScreen.rightBat.drawAll(g);
				RoundScreen.paintForeground(g);
				break;
			case 269:
				RoundScreen.paint(g);
				RoundScreen.activePlayer.drawAll(g);
				RoundScreen.opponent.drawAll(g);
				RoundScreen.effects.drawAll(g);
				RoundScreen.paintForeground(g);
				break;
			case 270:
				RoundScreen.paint(g);
				RoundScreen.activePlayer.drawAll(g);
				RoundScreen.opponent.drawAll(g);
				RoundScreen.paintForeground(g);
				break;
			case 271:
				RoundScreen.paint(g);
				RoundScreen.extraPlayer.drawAll(g);
				RoundScreen.effects.drawAll(g);
				RoundScreen.paintForeground(g);
				if (elapsedTime - lastInputTime > 1500 && currentScreen() == null) {
					RoundScreen.extraPlayer.drawLabel(g, 0);
				}
				break;
			case 272:
				RoundScreen.paint(g);
				RoundScreen.extraPlayer.drawAll(g);
				RoundScreen.effects.drawAll(g);
				RoundScreen.paintForeground(g);
				break;
			case 273:
				RoundScreen.paint(g);
				RoundScreen.activePlayer.drawAll(g);
				RoundScreen.opponent.drawAll(g);
				RoundScreen.paintForeground(g);
				break;
			default:
				break;
			}
			if (currentScreen() == null) {
				// soft key positions depend on the screen orientation
				int leftX;
				int leftY;
				int rightX;
				int rightY;
				// In landscape both soft key frames sit at the right edge, one at the bottom and
				// one at the top; in portrait they sit in the two bottom corners.
				if (Layout.screenWidth > Layout.screenHeight) {
					leftX = Layout.screenWidth - Layout.imageWidth(8);
					leftY = Layout.screenHeight;
					rightX = Layout.screenWidth - Layout.imageWidth(8);
					rightY = Layout.imageHeight(8);
				} else {
					leftX = 0;
					leftY = Layout.screenHeight;
					rightX = Layout.screenWidth - Layout.imageWidth(8);
					rightY = Layout.screenHeight;
				}
				switch (screen) {
				case 257:
				case 262:
				case 263:
				case 264:
				case 266:
				case 269:
				case 270:
					Layout.drawFrame(g, rightX, rightY, 8, 4);
					break;
				case 259:
					if (RoundScreen.guess != 0 && RoundScreen.activePlayer.isHuman()) {
						Layout.drawFrame(g, leftX, leftY, 8, 0);
						// Frame 53 alternates between frames 0 and 1 every 400 ms.
						Layout.drawFrame(g, Layout.screenWidth / 2, Layout.screenHeight, 53, elapsedTime / 400 % 2);
					}
					Layout.drawFrame(g, rightX, rightY, 8, 4);
					break;
				case 261:
					Layout.drawFrame(g, leftX, leftY, 8, 0);
					if (RoundScreen.activePlayer.isHuman()) {
						Layout.drawFrame(g, rightX, rightY, 8, 2);
						break;
					}
					Layout.drawFrame(g, rightX, rightY, 8, 4);
					break;
				default:
					Layout.drawFrame(g, leftX, leftY, 8, 0);
					Layout.drawFrame(g, rightX, rightY, 8, 4);
					break;
				}
			}
			if (screen == 258) {
				if (RoundScreen.alertMessage != null) {
					// Centres the alert block on three quarters of the height: with 2 lines of 14
					// px on a 320 px screen it starts at 240 - 14 = 226.
					int lineY = Layout.fontHeight(5) * RoundScreen.alertMessage.length / -2 + Layout.screenHeight * 3 / 4;
					for (int i = 0; i < RoundScreen.alertMessage.length; i++) {
						Layout.drawString(g, Layout.screenWidth / 2, lineY, RoundScreen.alertMessage[i], 5, 17, 1,
								Layout.getColor(23), Layout.getColor(24));
						lineY += Layout.fontHeight(5);
					}
				}
				return;
			}
			if (RoundScreen.message != null) {
				// The message block is centred on one quarter of the height in the same way.
				int lineY = Layout.fontHeight(5) * RoundScreen.message.length / -2 + Layout.screenHeight / 4;
				for (int i = 0; i < RoundScreen.message.length; i++) {
					Layout.drawString(g, Layout.screenWidth / 2, lineY, RoundScreen.message[i], 5, 17, 1,
							Layout.getColor(25), Layout.getColor(26));
					lineY += Layout.fontHeight(5);
				}
			}
			if (RoundScreen.alertMessage != null) {
				int lineY = Layout.fontHeight(5) * RoundScreen.alertMessage.length / -2 + Layout.screenHeight * 3 / 4;
				for (int i = 0; i < RoundScreen.alertMessage.length; i++) {
					Layout.drawString(g, Layout.screenWidth / 2, lineY, RoundScreen.alertMessage[i], 5, 17, 1,
							Layout.getColor(27), Layout.getColor(28));
					lineY += Layout.fontHeight(5);
				}
			}
			return;
		}
		case 512:
			GameFlow.paint(g);
			return;
		case 768:
			GameScene.paintState(g);
			return;
		case 1024:
			TableScene.paintScreen(g);
			return;
		case 3328:
			GameScreen.paint(g);
			break;
		default:
			break;
		}
	}

	/**
	 * Gives the starting value of transitionElapsed for a phase: 0 going forward, which also plays
	 * sound 3, and 10 coming back, the fade length in ticks.
	 */
	private static int transitionDelay(int direction) {
		int value;
		if (direction > 0) {
			value = 0;
			Layout.playSound(3);
		} else {
			value = 10;
		}
		return value;
	}

	public static void loadMenuAssets() {
		pauseLines = Layout.wrapText(Layout.getText(273), Layout.getFont(5), Layout.screenWidth);
		int[] binding = actionBindings[1];
		// Once mapKeys has run, binding[3] is a pair index, so keyMap[(index << 1) + 1] is the
		// text id of the first key bound to action 1.
		HG.settings.put("pause_key", Layout.getText(3 < binding.length ? keyMap[(binding[3] << 1) + 1] : 0));
		pauseFooterLines = Layout.wrapText(Layout.formatText(Layout.getText(274), HG.settings), Layout.getFont(1),
				Layout.screenWidth);
		titleLines = Layout.wrapText(Layout.getText(267), Layout.getFont(0), Layout.screenWidth);
	}

	/**
	 * The seed changes every 100 ms, so the pattern stays fixed within that time and jumps after
	 * it. Random horizontal bands are clipped in turn and tiled with image 33 at random offsets,
	 * and the gap to the next band comes from Layout.randomRange(bandHeight + h/10, h/4).
	 */
	private static void paintBackdrop(Graphics g) {
		Layout.setSeed(System.currentTimeMillis() / 100L);
		int bandHeight;
		for (int y = Layout.random(Layout.screenHeight / 4); y < Layout.screenHeight; y += Layout.randomRange(
				bandHeight + Layout.screenHeight / 10, Layout.screenHeight / 4)) {
			bandHeight = Layout.randomRange(1, Layout.imageHeight(33) << 1);
			int startX = -Layout.random(Layout.imageWidth(33));
			int startY = -Layout.random(Layout.imageHeight(33));
			g.setClip(0, y, Layout.screenWidth, bandHeight);
			for (int x = startX; x < Layout.screenWidth; x += Layout.imageWidth(33)) {
				for (int tileY = startY; tileY < y + bandHeight; tileY += Layout.imageHeight(33)) {
					Layout.drawImage(g, x, tileY, 33);
				}
			}
		}
		Layout.resetClip(g);
	}

	public static void advanceWhenSettled(Puck[] pucks, int next) {
		// Once Shake is active and the dice have been mostly still for 120 ms, Shake is turned off and
		// the screen moves to next.
		if (Shake.active && elapsedTime - Puck.lastMotionTime > 120) {
			Shake.enabled = false;
			changeScreen(next);
			return;
		}
		// lastMotionTime is refreshed on each tick Puck.hasMajorityFree reports true, which
		// restarts the 120 ms count.
		if (Puck.hasMajorityFree(pucks)) {
			Puck.lastMotionTime = elapsedTime;
		}
	}

	/**
	 * Save byte 9 set to 1 draws images 46 and 47 at the centre, and byte 8 set to 1 draws the
	 * three-frame image 45 there. Otherwise both appear, at one quarter and three quarters of the
	 * width. All bob with sine offsets, and image 45 changes frame every 100 ms, cycling every 300
	 * ms.
	 */
	public static void paintOverlay(Graphics g) {
		if (loadSaveByte(9) == 1) {
			Layout.drawImage(g, Layout.screenWidth / 2,
					Layout.screenHeight / 2 + Layout.sin(elapsedTime / 2) * Layout.imageHeight(46) / 8 / 65536, 46);
			Layout.drawImage(g,
					Layout.screenWidth / 2 + Layout.sin((elapsedTime << 1) / 3) * Layout.imageHeight(47) / 3 / 65536,
					Layout.screenHeight / 2 + Layout.sin(elapsedTime * 5 / 4) * Layout.imageHeight(47) / 3 / 65536, 47);
			return;
		}
		if (loadSaveByte(8) == 1) {
			Layout.drawFrame(g, Layout.screenWidth / 2,
					Layout.screenHeight / 2 + Layout.sin(elapsedTime / 3) * Layout.imageHeight(45) / 2 / 65536, 45,
					elapsedTime / 100 % 3);
			return;
		}
		Layout.drawImage(g, Layout.screenWidth / 4,
				Layout.screenHeight / 2 + Layout.sin(elapsedTime / 2) * Layout.imageHeight(46) / 8 / 65536, 46);
		Layout.drawImage(g,
				Layout.screenWidth / 4 + Layout.sin((elapsedTime << 1) / 3) * Layout.imageHeight(47) / 3 / 65536,
				Layout.screenHeight / 2 + Layout.sin(elapsedTime * 5 / 4) * Layout.imageHeight(47) / 3 / 65536, 47);
		Layout.drawFrame(g, Layout.screenWidth * 3 / 4,
				Layout.screenHeight / 2 + Layout.sin(elapsedTime / 3) * Layout.imageHeight(45) / 2 / 65536, 45,
				elapsedTime / 100 % 3);
	}
}
