package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine: screen size, resources, drawing helpers, fixed-point maths, random numbers, numbered
 * records and the sound player pool. Everything is static.
 *
 * Its data comes in three plain UTF-8 text resources, one entry a line, '#' starting a comment:
 * <ul>
 * <li>/gt texts: "id=text"; the two characters \n in a text are a line break, {key} a placeholder
 * for formatText.</li>
 * <li>/c colours: "id=RRGGBB".</li>
 * <li>/f fonts, images, parts and sounds, fields split by blanks:
 * "font id face style size" (MIDP Font constants);
 * "image id set file frameWidth frameHeight frames anchor" (frames side by side in one row of the
 * file, anchor TL TC TR CL C CR BL BC BR);
 * "part n image x y w h anchor" (frame code 0x4000 + n: that rectangle of whatever image is drawn,
 * with its own anchor; image names the image it is cut for);
 * "sound id file type flags volumeByte loadMask" (type 1 midi, 7 mpeg; flags -1 no player, 0x02
 * keep the player, 0x10 music; volumeByte the option byte of its volume or -1; loadMask the load
 * kinds that keep its player).</li>
 * </ul>
 */
public final class Layout {
	public static int screenWidth;

	public static int screenHeight;

	/**
	 * 11 ints a sound: [0] state (0 playing, 1 stopped, 3 paused), [1] flags, [2] type, [3] file
	 * index, [4] load mask, [7] volume option byte, [9] load directive.
	 */
	public static int[] soundTable;

	public static int soundCount;

	// addText hands out ids from here on, above every id of /gt
	private static final int RUNTIME_TEXTS = 0x40000;

	private static final String[] ANCHORS = { "TL", "TC", "TR", "CL", "C", "CR", "BL", "BC", "BR" };

	private static final int[] ANCHOR_VALUES = { 20, 17, 24, 6, 3, 10, 36, 33, 40 };

	private static Hashtable texts;

	private static Vector runtimeTexts;

	private static Hashtable colors;

	private static Hashtable fonts;

	// lines of /f that buildTables and buildOffsets turn into tables
	private static Vector pendingLines;

	// per image id: set, frame width, frame height, frames, anchor, file index
	private static int[][] imageTable;

	private static Vector files;

	private static Image[] images;

	// per part: x, y, w, h, anchor
	private static int[][] partTable;

	private static int[] sineTable;

	private static SoundPool soundPool;

	private static int loadMask;

	private static int imagesLoaded;

	private static Random random;

	private static int clipX, clipY, clipWidth, clipHeight;

	private static RecordStore store;

	private static int outputRecord;

	private static ByteArrayOutputStream outputBuffer;

	/**
	 * The image table starts empty: HG.loaded is set, and a show or new size of the canvas may ask
	 * for image sizes, before buildTables fills it.
	 */
	public static void initLayout() {
		texts = new Hashtable();
		runtimeTexts = new Vector();
		colors = new Hashtable();
		fonts = new Hashtable();
		pendingLines = new Vector();
		files = new Vector();
		random = new Random();
	}

	/**
	 * Reads one data resource. Texts, colours, fonts and image sizes are usable at once (the
	 * loading screen needs them, and once HG.loaded is set a resize lays the screen out, before the
	 * other tables exist); the other lines wait for buildTables.
	 */
	public static void loadData(String path) throws Exception {
		InputStream in = openResource(path);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) {
			bytes.write(b);
		}
		in.close();
		String data = new String(bytes.toByteArray(), "UTF-8");
		int start = 0;
		while (start < data.length()) {
			int end = data.indexOf('\n', start);
			if (end == -1) {
				end = data.length();
			}
			String line = data.substring(start, end).trim();
			start = end + 1;
			if (line.length() == 0 || line.charAt(0) == '#') {
				continue;
			}
			int eq = line.indexOf('=');
			if (path.equals("/gt")) {
				texts.put(Integer.valueOf(line.substring(0, eq)), replace(line.substring(eq + 1), "\\n", "\n"));
			} else if (path.equals("/c")) {
				colors.put(Integer.valueOf(line.substring(0, eq)), Integer.valueOf(line.substring(eq + 1), 16));
			} else if (line.startsWith("font ")) {
				String[] f = words(line);
				fonts.put(Integer.valueOf(f[1]), Font.getFont(Integer.parseInt(f[2]), Integer.parseInt(f[3]),
						Integer.parseInt(f[4])));
			} else {
				pendingLines.addElement(line);
			}
		}
		if (path.equals("/f")) {
			String[][] lines = linesById("image");
			imageTable = new int[lines.length][];
			images = new Image[lines.length];
			for (int id = 0; id < lines.length; id++) {
				String[] f = lines[id];
				if (f != null) {
					imageTable[id] = new int[] { Integer.parseInt(f[2]), Integer.parseInt(f[4]), Integer.parseInt(f[5]),
							Integer.parseInt(f[6]), anchor(f[7]), fileIndex(f[3]) };
				}
			}
		}
	}

	/**
	 * Builds the sound table from the lines of /f, and the sound pool over it.
	 */
	public static void buildTables() {
		String[][] lines = linesById("sound");
		soundCount = lines.length;
		soundTable = new int[soundCount * 11];
		for (int id = 0; id < soundCount; id++) {
			String[] f = lines[id];
			int base = id * 11;
			soundTable[base] = 1;
			soundTable[base + 1] = Integer.parseInt(f[4]);
			soundTable[base + 2] = Integer.parseInt(f[3]);
			soundTable[base + 3] = fileIndex(f[2]);
			soundTable[base + 4] = Integer.parseInt(f[6]);
			soundTable[base + 7] = Integer.parseInt(f[5]);
		}
		soundPool = new SoundPool();
	}

	/**
	 * Builds the part table (offsets into the images) and the sine table.
	 */
	public static void buildOffsets() {
		String[][] lines = linesById("part");
		partTable = new int[lines.length][];
		for (int n = 0; n < lines.length; n++) {
			String[] f = lines[n];
			partTable[n] = new int[] { Integer.parseInt(f[3]), Integer.parseInt(f[4]), Integer.parseInt(f[5]),
					Integer.parseInt(f[6]), anchor(f[7]) };
		}
		sineTable = new int[256];
		for (int i = 0; i < 256; i++) {
			sineTable[i] = (int) (Math.sin(i * Math.PI / 128) * 65536);
		}
	}

	/**
	 * Drops the lines that loadData kept once the tables are built.
	 */
	public static void releaseData() {
		pendingLines.removeAllElements();
	}

	/**
	 * Forgets the run-time texts: the pages that used their ids are gone after a load.
	 */
	public static void clearCache() {
		runtimeTexts.removeAllElements();
	}

	/**
	 * Marks each sound to be loaded or dropped by the load mask, and lets the pool act on it.
	 */
	public static void finishLayout() {
		for (int i = 0; i < soundCount; i++) {
			soundTable[i * 11 + 9] = (soundTable[i * 11 + 4] & loadMask) != 0 ? 1 : 0;
		}
		soundPool.loadPlayers();
	}

	public static void prepareLoading() {
		imagesLoaded = 0;
	}

	public static void setLoadFlag(int mask, boolean on) {
		if (on) {
			loadMask |= mask;
		} else {
			loadMask &= ~mask;
		}
	}

	/**
	 * Loads every image of set n; the images of one load report progress 0 to 65.
	 */
	public static void loadImageSet(int n) {
		for (int id = 0; id < imageTable.length; id++) {
			if (imageTable[id] != null && imageTable[id][0] == n) {
				try {
					images[id] = Image.createImage((String) files.elementAt(imageTable[id][5]));
				} catch (Exception e) {
					// a missing file leaves the image undrawn
				}
				imagesLoaded++;
				HG.setLoadProgress(Math.min(65, imagesLoaded * 65 / imageTable.length));
			}
		}
	}

	public static void releaseImages() {
		for (int id = 0; id < images.length; id++) {
			images[id] = null;
		}
	}

	/**
	 * Runs every 5 s of play: keeps the backlight on while the game is played without keys.
	 */
	public static void periodicUpdate() {
		Display.getDisplay(HG.instance).flashBacklight(6000);
	}

	/**
	 * The end of the splash: the screen id leaves the splash counter for the given screen.
	 */
	public static void setMode(int screen) {
		HG.changeScreen(screen);
	}

	// ------------------------------------------------------------------ images

	public static int imageWidth(int id) {
		return imageField(id, 1);
	}

	public static int imageHeight(int id) {
		return imageField(id, 2);
	}

	public static int frameCount(int id) {
		return imageField(id, 3);
	}

	// field of image id's row, 1 for an id with no image
	private static int imageField(int id, int field) {
		return id >= 0 && id < imageTable.length && imageTable[id] != null ? imageTable[id][field] : 1;
	}

	public static int partWidth(int id, int part) {
		return partTable[part - 0x4000][2];
	}

	public static int partHeight(int id, int part) {
		return partTable[part - 0x4000][3];
	}

	public static void drawImage(Graphics g, int x, int y, int id) {
		drawFrame(g, x, y, id, 0);
	}

	public static void drawFrame(Graphics g, int x, int y, int id, int frame) {
		drawIconAligned(g, x, y, id, frame, -1);
	}

	/**
	 * A frame below 0x4000 is a frame of the image, anything else a part of the part table. An
	 * anchor of -1 takes the image's or the part's own.
	 */
	public static void drawIconAligned(Graphics g, int x, int y, int id, int frame, int anchor) {
		if (id < 0 || id >= images.length || images[id] == null) {
			return;
		}
		int[] image = imageTable[id];
		if (frame >= 0x4000) {
			int[] part = partTable[frame - 0x4000];
			g.drawRegion(images[id], part[0], part[1], part[2], part[3], 0, x, y, anchor == -1 ? part[4] : anchor);
		} else if (frame >= 0 && frame < image[3]) {
			g.drawRegion(images[id], frame * image[1], 0, image[1], image[2], 0, x, y, anchor == -1 ? image[4] : anchor);
		}
	}

	/**
	 * The decimal digits of value, one frame of image 52 each, centred on x.
	 */
	public static void drawNumber(Graphics g, int x, int y, int value) {
		String digits = String.valueOf(value);
		int w = imageWidth(52);
		x -= (digits.length() - 1) * w / 2;
		for (int i = 0; i < digits.length(); i++) {
			drawFrame(g, x + i * w, y, 52, digits.charAt(i) - '0');
		}
	}

	public static void resetClip(Graphics g) {
		g.setClip(-g.getTranslateX(), -g.getTranslateY(), screenWidth, screenHeight);
	}

	public static void beginFrame(Graphics g) {
		clipX = g.getClipX();
		clipY = g.getClipY();
		clipWidth = g.getClipWidth();
		clipHeight = g.getClipHeight();
	}

	public static void clipPanel(Graphics g, int x, int y, int w, int h) {
		g.clipRect(x, y, w, h);
	}

	public static void endFrame(Graphics g) {
		g.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public static void fillScreen(Graphics g, int rgb) {
		g.setColor(rgb);
		g.fillRect(-g.getTranslateX(), -g.getTranslateY(), screenWidth, screenHeight);
	}

	public static void dimScreen(Graphics g, int w, int h) {
		blend(g, 0, 0, w, h, 0x80000000);
	}

	public static void fillArea(Graphics g, int w, int h) {
		blend(g, 0, 0, w, h, 0x80000000 | g.getColor());
	}

	public static void drawDim(Graphics g, int x, int y, int w, int h, int alpha) {
		blend(g, x, y, w, h, alpha << 24);
	}

	// one row of argb pixels, drawn h times as an image: MicroEmulator's drawRGB replaces the
	// pixels instead of blending them and ignores translate and clip
	private static void blend(Graphics g, int x, int y, int w, int h, int argb) {
		int[] row = new int[Math.max(w, 1)];
		for (int i = 0; i < row.length; i++) {
			row[i] = argb;
		}
		Image line = Image.createRGBImage(row, row.length, 1, true);
		for (int i = 0; i < h; i++) {
			g.drawImage(line, x, y + i, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Red at 0 through yellow to green at 100; it reads on the white and the black loading screen.
	 */
	public static int progressColor(int progress) {
		return rgb(Math.min(255, (100 - progress) * 255 / 50), Math.min(200, progress * 4), 0);
	}

	// ------------------------------------------------------------------ text

	public static String getText(int id) {
		Object text = id >= RUNTIME_TEXTS ? (id - RUNTIME_TEXTS < runtimeTexts.size()
				? runtimeTexts.elementAt(id - RUNTIME_TEXTS) : null) : texts.get(new Integer(id));
		return text == null ? "" : (String) text;
	}

	public static int addText(String s) {
		runtimeTexts.addElement(s);
		return RUNTIME_TEXTS + runtimeTexts.size() - 1;
	}

	/**
	 * Replaces each {key} of the template by the table's String value for key.
	 */
	public static String formatText(String template, Hashtable table) {
		for (Enumeration keys = table.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			Object value = table.get(key);
			if (key instanceof String && value instanceof String) {
				template = replace(template, "{" + key + "}", (String) value);
			}
		}
		return template;
	}

	private static String replace(String s, String from, String to) {
		StringBuffer out = new StringBuffer();
		int start = 0;
		int i;
		while ((i = s.indexOf(from, start)) != -1) {
			out.append(s.substring(start, i)).append(to);
			start = i + from.length();
		}
		return out.append(s.substring(start)).toString();
	}

	public static Font getFont(int id) {
		Font font = (Font) fonts.get(new Integer(id));
		return font == null ? Font.getDefaultFont() : font;
	}

	public static int fontHeight(int id) {
		return getFont(id).getHeight();
	}

	public static int textWidth(String s, Font font) {
		return font.stringWidth(s);
	}

	public static void setFont(Graphics g, int id) {
		g.setFont(getFont(id));
	}

	public static int defaultFontStyle() {
		return Font.FONT_STATIC_TEXT;
	}

	/**
	 * Breaks at blanks and at '\n' into lines no wider than width; a longer word stands alone.
	 */
	public static String[] wrapText(String text, Font font, int width) {
		Vector lines = new Vector();
		int start = 0;
		while (start <= text.length()) {
			int end = text.indexOf('\n', start);
			if (end == -1) {
				end = text.length();
			}
			String line = "";
			String paragraph = text.substring(start, end);
			int from = 0;
			while (from < paragraph.length()) {
				int blank = paragraph.indexOf(' ', from);
				String word = paragraph.substring(from, blank == -1 ? paragraph.length() : blank);
				from = blank == -1 ? paragraph.length() : blank + 1;
				String joined = line.length() == 0 ? word : line + " " + word;
				if (line.length() > 0 && font.stringWidth(joined) > width) {
					lines.addElement(line);
					line = word;
				} else {
					line = joined;
				}
			}
			lines.addElement(line);
			start = end + 1;
		}
		String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	public static int getColor(int id) {
		Integer color = (Integer) colors.get(new Integer(id));
		return color == null ? 0 : color.intValue();
	}

	/**
	 * Style 0 is plain, 1 outlined in edgeColor, 2 shadowed in edgeColor. VCENTER is done here, since
	 * MIDP refuses it for text.
	 */
	public static void drawString(Graphics g, int x, int y, String s, int fontId, int anchor, int style, int color,
			int edgeColor) {
		Font font = getFont(fontId);
		g.setFont(font);
		if ((anchor & Graphics.VCENTER) != 0) {
			y -= font.getHeight() / 2;
			anchor &= ~Graphics.VCENTER;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		if ((anchor & (Graphics.LEFT | Graphics.RIGHT | Graphics.HCENTER)) == 0) {
			anchor |= Graphics.LEFT;
		}
		g.setColor(edgeColor);
		if (style == 1) {
			g.drawString(s, x - 1, y, anchor);
			g.drawString(s, x + 1, y, anchor);
			g.drawString(s, x, y - 1, anchor);
			g.drawString(s, x, y + 1, anchor);
		} else if (style == 2) {
			g.drawString(s, x + 1, y + 1, anchor);
		}
		g.setColor(color);
		g.drawString(s, x, y, anchor);
	}

	/**
	 * The focused row's label: box, anchor, style, colours, the time it was built and its width.
	 */
	public static int[] buildLayout(int[] reuse, String text, int x, int y, int w, int h, int anchor, int style,
			int color, int edgeColor) {
		int[] layout = reuse == null ? new int[10] : reuse;
		layout[0] = x;
		layout[1] = y;
		layout[2] = w;
		layout[3] = h;
		layout[4] = anchor;
		layout[5] = style;
		layout[6] = color;
		layout[7] = edgeColor;
		layout[8] = HG.elapsedTime;
		layout[9] = textWidth(text, getFont(3));
		return layout;
	}

	/**
	 * Centred when the label fits; a wider one waits a second, then scrolls left 1 px per 20 ms
	 * and comes round again.
	 */
	public static void drawLayout(Graphics g, int[] layout, String text) {
		int x = layout[0];
		int w = layout[2];
		int anchor = layout[4];
		if (layout[9] < w) {
			drawString(g, x + ((anchor & Graphics.HCENTER) != 0 ? w / 2 : 0), layout[1], text, 3, anchor, layout[5],
					layout[6], layout[7]);
			return;
		}
		g.clipRect(x, g.getClipY(), w, g.getClipHeight());
		int loop = layout[9] + w / 2;
		int offset = Math.max(0, HG.elapsedTime - layout[8] - 1000) / 20 % loop;
		anchor &= ~(Graphics.HCENTER | Graphics.RIGHT);
		drawString(g, x - offset, layout[1], text, 3, anchor, layout[5], layout[6], layout[7]);
		drawString(g, x - offset + loop, layout[1], text, 3, anchor, layout[5], layout[6], layout[7]);
	}

	// ------------------------------------------------------------------ numbers

	public static void setSeed(long seed) {
		random.setSeed(seed);
	}

	public static int random(int n) {
		return n <= 0 ? 0 : random.nextInt(n);
	}

	public static int randomRange(int a, int b) {
		return Math.min(a, b) + random(Math.abs(b - a) + 1);
	}

	public static boolean randomBool() {
		return random(2) == 0;
	}

	/**
	 * 16.16 fixed point, 256 steps to a turn.
	 */
	public static int sin(int a) {
		return sineTable[a & 255];
	}

	public static int cos(int a) {
		return sineTable[(a + 64) & 255];
	}

	public static int mulFixed(int a, int b) {
		return (int) (((long) a * b) >> 16);
	}

	/**
	 * Returns the length of the 16.16 vector v and leaves v scaled to length one.
	 */
	public static int vectorLength(int[] v) {
		int length = (int) Math.sqrt((double) v[0] * v[0] + (double) v[1] * v[1]);
		if (length != 0) {
			v[0] = (int) (((long) v[0] << 16) / length);
			v[1] = (int) (((long) v[1] << 16) / length);
		}
		return length;
	}

	public static void setVectorLength(int length, int[] v) {
		v[0] = mulFixed(v[0], length);
		v[1] = mulFixed(v[1], length);
	}

	public static int dotProduct(int[] a, int[] b) {
		return (int) (((long) a[0] * b[0] + (long) a[1] * b[1]) >> 16);
	}

	public static int sign(int x) {
		return x > 0 ? 1 : x < 0 ? -1 : 0;
	}

	/**
	 * From from at t = 0 to to at t = duration, in a straight line (mode 1, the only mode the
	 * callers use).
	 */
	public static int interpolate(int mode, int from, int to, int t, int duration) {
		if (t <= 0) {
			return from;
		}
		if (t >= duration) {
			return to;
		}
		return from + (int) ((long) (to - from) * t / duration);
	}

	public static int rgb(int r, int g, int b) {
		return (r << 16) | (g << 8) | b;
	}

	public static int parseNumber(String s, boolean hex) {
		return Integer.parseInt(s.trim(), hex ? 16 : 10);
	}

	// ------------------------------------------------------------------ platform

	public static String appProperty(String name) {
		return HG.instance.getAppProperty(name);
	}

	/**
	 * Asks the platform to open url; when the platform can only do that after the MIDlet has
	 * ended and exit is set, the game ends.
	 */
	public static void openUrl(String url, boolean exit) {
		try {
			if (HG.instance.platformRequest(url) && exit) {
				HG.handleCommand(4100, 0);
			}
		} catch (Exception e) {
		}
	}

	public static void openLink(String url) {
		openUrl(url, false);
	}

	public static InputStream openResource(String path) {
		return HG.class.getResourceAsStream(path);
	}

	// ------------------------------------------------------------------ records

	/**
	 * Record n of the store is its record id n + 1; the ids below it are kept as empty records.
	 */
	private static RecordStore store() throws Exception {
		if (store == null) {
			store = RecordStore.openRecordStore(HG.storeNames[0], true);
		}
		return store;
	}

	public static boolean hasRecord(int n) {
		try {
			return n < store().getNextRecordID() - 1 && store().getRecordSize(n + 1) > 0;
		} catch (Exception e) {
			return false;
		}
	}

	public static DataInputStream openInput(int n) {
		try {
			if (hasRecord(n)) {
				return new DataInputStream(new ByteArrayInputStream(store().getRecord(n + 1)));
			}
		} catch (Exception e) {
		}
		return null;
	}

	public static DataOutputStream openOutput(int n) {
		outputRecord = n;
		outputBuffer = new ByteArrayOutputStream();
		return new DataOutputStream(outputBuffer);
	}

	public static void commitOutput() {
		writeRecord(outputRecord, outputBuffer.toByteArray());
	}

	public static void clearRecord(int n) {
		writeRecord(n, new byte[0]);
	}

	private static void writeRecord(int n, byte[] data) {
		try {
			while (store().getNextRecordID() <= n + 1) {
				store().addRecord(new byte[0], 0, 0);
			}
			store().setRecord(n + 1, data, 0, data.length);
		} catch (Exception e) {
		}
	}

	// ------------------------------------------------------------------ sound

	public static InputStream openSoundStream(int i) {
		InputStream in = openResource((String) files.elementAt(soundTable[i * 11 + 3]));
		return in == null ? new ByteArrayInputStream(new byte[0]) : in;
	}

	private static boolean isMusic(int i) {
		return (soundTable[i * 11 + 1] & 0x10) != 0;
	}

	/**
	 * Music needs option bytes 1 and 4, effects bytes 2 and 5.
	 */
	private static boolean allowed(int i) {
		boolean music = isMusic(i);
		return HG.loadSaveByte(music ? 1 : 2) != 0 && HG.loadSaveByte(music ? 4 : 5) > 0;
	}

	public static void startSound(int i) {
		if (!allowed(i)) {
			return;
		}
		if (isMusic(i)) {
			setMusic(i);
		}
		soundPool.create(i);
		soundPool.start(i);
	}

	public static void pauseSound(int i) {
		soundPool.release(i);
	}

	/**
	 * A finished music track starts again.
	 */
	public static void onSoundEnded(int i) {
		soundTable[i * 11] = 1;
		if (isMusic(i)) {
			startSound(i);
		}
	}

	/**
	 * Plays sound id unless it is playing already.
	 */
	public static void playSound(int id) {
		if (soundTable[id * 11] != 0) {
			startSound(id);
		}
	}

	/**
	 * Stops sound id, so that the next playSound starts it from the beginning.
	 */
	public static void stopSound(int id) {
		soundPool.release(id);
	}

	/**
	 * Stops every playing music track but id; -1 stops them all.
	 */
	public static void setMusic(int id) {
		for (int i = 0; i < soundCount; i++) {
			if (i != id && soundTable[i * 11] == 0 && isMusic(i)) {
				soundPool.release(i);
			}
		}
	}

	public static void reset() {
		setMusic(-1);
	}

	public static void setVolume(int slot, int id) {
		SoundPool.play(slot, id);
	}

	public static void applySound() {
		SoundPool.resumeVolume();
	}

	/**
	 * After the options change: stops what they no longer allow.
	 */
	public static void applySettings() {
		for (int i = 0; i < soundCount; i++) {
			if (soundTable[i * 11] == 0 && !allowed(i)) {
				soundPool.release(i);
			}
		}
	}

	public static void pauseAudio() {
		SoundPool.pauseAll();
	}

	public static void resumeAudio() {
		SoundPool.playQueued();
	}

	// ------------------------------------------------------------------ parsing

	private static int fileIndex(String file) {
		int i = files.indexOf(file);
		if (i == -1) {
			files.addElement(file);
			i = files.size() - 1;
		}
		return i;
	}

	private static int anchor(String code) {
		int i = ANCHORS.length;
		while (!ANCHORS[--i].equals(code)) {
		}
		return ANCHOR_VALUES[i];
	}

	/**
	 * The lines of /f of this kind, split into fields, each at the index of its id (field 1).
	 */
	private static String[][] linesById(String kind) {
		Vector found = new Vector();
		int count = 0;
		for (int i = 0; i < pendingLines.size(); i++) {
			String[] f = words((String) pendingLines.elementAt(i));
			if (f[0].equals(kind)) {
				found.addElement(f);
				count = Math.max(count, Integer.parseInt(f[1]) + 1);
			}
		}
		String[][] lines = new String[count][];
		for (int i = 0; i < found.size(); i++) {
			String[] f = (String[]) found.elementAt(i);
			lines[Integer.parseInt(f[1])] = f;
		}
		return lines;
	}

	private static String[] words(String line) {
		Vector words = new Vector();
		int start = 0;
		while (start < line.length()) {
			int end = line.indexOf(' ', start);
			if (end == -1) {
				end = line.length();
			}
			if (end > start) {
				words.addElement(line.substring(start, end));
			}
			start = end + 1;
		}
		String[] result = new String[words.size()];
		words.copyInto(result);
		return result;
	}

}
