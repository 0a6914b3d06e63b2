/*
 * Builds, lays out, navigates and draws list menus from a compiled script that is read once into
 * static storage. Each script page holds a layout code followed by rows, and each row becomes
 * either a softkey definition or an item row made of type, height, flags and type-specific fields.
 * Opening a page resets the instance, copies the page's rows in, lets onPageOpened add or remove
 * rows for special pages, then runs layout to measure every row, place the list and pick a
 * selection. handleKey edits the selected row or moves the selection, while drawScreen eases
 * scrollPos toward scrollTarget each frame and draws the visible rows through static render
 * globals that drawFrame and drawItem shift per row. Opened pages can be pushed on a history stack
 * that goBack pops, and a group of static methods creates an optional Banner handler by reflection
 * and drives its own game detail page.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Scrollable menu screen built from the compiled menu script.
 *
 * Each page is a list of items ({@code int[]} rows); the optional
 * {@link Banner} handler adds a banner to the menus when it is present.
 */
public class MenuScreen {

    /**
     * Script page shown, or -1 when the rows were added by hand; reload uses it to choose between
     * reopening the page and re-running layout, and layout and onPageOpened special-case several
     * values.
     */
    public int pageId = -1;

    /**
     * Layout code taken from slot 0 of the script page; it selects the margins in layout, the
     * background in drawScreen and the overlay in drawOverlay. reset sets it to 1.
     */
    public int layout = -1;

    /**
     * Parameter the page was opened with; it is stored in history entries and handed back when
     * goBack reopens the page.
     */
    private int pageArg = -1;

    /**
     * Opaque value stored with each history entry and restored by goBack.
     */
    private Object savedState = null;

    /**
     * Set per layout code by layout; layout code 6 leaves it unchanged.
     */
    public boolean fillBackground = true;

    /**
     * Sum of all row heights, recomputed by computeOffsets; compared with listHeight to decide
     * scrolling and to clamp scrollTarget.
     */
    private int contentHeight;

    /**
     * Screen margins around the list, chosen per layout code in layout; the list rectangle below
     * is derived from them.
     */
    private int topPad;

    private int leftPad;

    private int rightPad;

    public int bottomPad;

    /**
     * List rectangle in screen pixels: top = topPad + 4, left = leftPad + 2, right = screen width
     * - rightPad - 2, bottom = screen height - bottomPad. Layouts 3 and 7 recompute it after
     * measuring so the list sits just above the bottom margin.
     */
    private int listTop;

    private int listLeft;

    private int listRight;

    private int listBottom;

    private int listWidth;

    /**
     * Height of the visible list; layouts 4 and 5 shrink it to the content when the content is
     * shorter. Half of it is the content y kept at the list centre by the scroll clamps.
     */
    private int listHeight;

    /**
     * True on each frame where scrollPos has not yet reached scrollTarget; while set, drawTitle
     * draws focused labels directly and the shared prepared label is marked stale.
     */
    private boolean isScrolling;

    /**
     * Whether the down and up arrows are shown; drawScreen recomputes both every frame from
     * scrollPos.
     */
    private boolean canScrollDown;

    private boolean canScrollUp;

    /**
     * Left softkey: icon frame, command id and parameter, read from script rows of type 1. An id
     * of -1 means no key; 4102 is the id selectItem installs by itself so that the key activates
     * the selected row.
     */
    public int leftKeyIcon;

    public int leftKeyId;

    private int leftKeyParam;

    /**
     * Right softkey, read from script rows of type 2; when none is given and history is not empty,
     * layout installs command 4101 with icon 2.
     */
    public int rightKeyIcon;

    public int rightKeyId;

    private int rightKeyParam;

    /**
     * Command the fire key sends instead of activating the row whenever it is not -1; reset sets
     * it to -1.
     */
    private int cancelKeyId;

    /**
     * Index of the selected row, -1 until layout picks one.
     */
    private int selected;

    /**
     * Content y that should sit at the vertical centre of the list; selectItem and key scrolling
     * set it, and selectItem keeps it within listHeight/2 and contentHeight - listHeight/2.
     */
    private int scrollTarget;

    /**
     * Content y currently at the list centre; drawScreen moves it toward scrollTarget each frame.
     */
    private int scrollPos;

    public int itemCount;

    /**
     * Row arrays, starting with 8 slots and grown by 4; index 0 is the type, 1 the height filled
     * in by layout, 2 the flags whose bit 0 disables the row, and later slots depend on the type.
     */
    private int[][] items;

    /**
     * Top offset of each row in content pixels plus one closing slot holding the total, so
     * itemOffsets[i + 1] is the bottom of row i.
     */
    private int[] itemOffsets;

    /**
     * Per-row data built during layout: Object[]{source text, wrapped lines} for text rows, the
     * formatted label String for counter rows (type 208), and null for the rest.
     */
    private Object[] itemData;

    /**
     * Set at the end of layout; layout returns at once while it is set, and only reset or reload
     * clears it.
     */
    private boolean laidOut;

    /**
     * Created on the first push; each entry is Object[]{page, param, selected row, savedState}.
     */
    private Stack history = null;

    // menu render globals

    private static int originX;

    /**
     * Render globals for the row being drawn: origin and size of its area and the y of its text
     * centre. drawScreen sets them per row, and drawFrame and drawItem move them inward as they
     * draw borders, icons and boxes.
     */
    private static int originY;

    private static int textY;

    private static int drawWidth;

    private static int drawHeight;

    // compiled menu script, one array of rows per page

    private static int[][][] script;

    /**
     * Prepared text layout for the focused label, shared by every MenuScreen; textBufferReady says
     * whether it still matches the current label and position.
     */
    private static int[] textBuffer;

    private static boolean textBufferReady;

    /**
     * Banner instance created by loadBanner; while it is null every banner method does nothing.
     */
    private static Banner handler = null;

    static {
        script = null;
        textBuffer = null;
        textBufferReady = false;
    }

    private static boolean isSelectableType(int type) {
        // Types above 200 are focusable rows; types 100 to 200 are display-only, and script rows
        // below 100 never become items.
        return (type > 200) ? true : false;
    }

    /**
     * Loads the compiled menu script once.
     */
    public static void loadScript() {
        // Stream format: a page count byte, then per page a layout byte and a row count byte, and
        // per row a field count byte, a type byte and fieldCount - 3 ints. Each page becomes an
        // array whose slot 0 is {layout} and whose later slots are its rows. A read failure is
        // printed; if it happens after the page array exists, the pages not yet read stay null,
        // which openPageWithParamAndPush skips.
        if (script == null) {
            DataInputStream stream = null;
            try {
                stream = new DataInputStream(Layout.openResource("/mt"));
                byte pageCount = stream.readByte();
                script = new int[pageCount][][];
                for (int page = 0; page < pageCount; page++) {
                    byte layoutType = stream.readByte();
                    byte rowCount = stream.readByte();
                    // One slot more than the row count because slot 0 holds the layout code.
                    script[page] = new int[rowCount + 1][];
                    script[page][0] = new int[]{layoutType};
                    for (int row = 1; row <= rowCount; row++) {
                        byte fieldCount = stream.readByte();
                        script[page][row] = new int[fieldCount];
                        // The type byte is read unsigned so types up to 255 fit, which covers the
                        // 200-range item types.
                        script[page][row][0] = stream.readByte() & 0xff;
                        // fields 1 and 2 are runtime values (height, flags)
                        for (int field = 3; field < fieldCount; field++) {
                            script[page][row][field] = stream.readInt();
                        }
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                try {
                    // stream is null when opening the resource failed; the exception this raises
                    // is swallowed here.
                    stream.close();
                } catch (Throwable e) {
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Construction
    // ---------------------------------------------------------------------

    public MenuScreen() {
        // Starts with no page (pageId -1) and default state; rows are then added with addItem and
        // measured with layout.
        reset();
    }

    public MenuScreen(int pageId) {
        // Opens the page without pushing history, which is empty anyway for a new instance.
        openPage(pageId, false);
    }

    /**
     * Resets all menu state to defaults.
     */
    private void reset() {
        // Leaves pageId, pageArg, history, savedState, fillBackground and the softkey parameters
        // alone, so history survives page changes. Clearing the static textBufferReady forces the
        // shared label to be rebuilt.
        topPad = 0;
        leftPad = 0;
        rightPad = 0;
        bottomPad = 0;
        listWidth = 0;
        listHeight = 0;
        canScrollDown = false;
        canScrollUp = false;
        leftKeyIcon = 0;
        leftKeyId = -1;
        rightKeyIcon = 0;
        rightKeyId = -1;
        cancelKeyId = -1;
        selected = -1;
        scrollTarget = 0;
        scrollPos = 0;
        layout = 1;
        laidOut = false;
        itemCount = 0;
        items = new int[8][];
        textBufferReady = false;
    }

    // ---------------------------------------------------------------------
    // Layout / page building
    // ---------------------------------------------------------------------

    /**
     * Lays out (or re-lays out) all menu items, computing pixel positions.
     */
    public final void layout(boolean keepItemData) {
        // layout already performed
        if (laidOut) {
            return;
        }
        // Without keepItemData the cached text is dropped and rebuilt from the script; with it the
        // existing itemData is reused and also fixes itemCount, so cached source text is only
        // rewrapped at the current width.
        if (!keepItemData) {
            itemData = new Object[itemCount];
        } else {
            itemCount = itemData.length;
        }
        // One slot per row plus the closing total; it is sized before page 6 removes rows, so it
        // can have spare slots.
        itemOffsets = new int[itemCount + 1];
        contentHeight = 0;
        // Margins per layout code: 3 and 7 reserve twice the image 8 height below, 4 reserves both
        // image heights plus 40, and the rest the taller of images 8 and 5. Example: on a
        // 240-pixel-wide screen, code 3 gives side margins of 24 and every other code 20.
        switch (this.layout) {
            case 3:
                bottomPad = Layout.imageHeight(8) << 1;
                leftPad = (rightPad = Layout.screenWidth / 10);
                topPad = 0;
                fillBackground = false;
                break;
            case 4:
                leftPad = (rightPad = Layout.screenWidth / 12);
                topPad = Layout.screenHeight / 8;
                bottomPad = (Layout.imageHeight(8) + Layout.imageHeight(92)) + 40;
                fillBackground = false;
                break;
            case 5:
                bottomPad = Math.max(Layout.imageHeight(8), Layout.imageHeight(5));
                leftPad = (rightPad = Layout.screenWidth / 12);
                topPad = Layout.screenHeight / 4;
                fillBackground = false;
                break;
            case 6:
                bottomPad = Math.max(Layout.imageHeight(8), Layout.imageHeight(5));
                leftPad = (rightPad = Layout.screenWidth / 12);
                topPad = Layout.imageHeight(0);
                break;
            case 7:
                bottomPad = Layout.imageHeight(8) << 1;
                leftPad = (rightPad = Layout.screenWidth / 12);
                topPad = 0;
                fillBackground = true;
                break;
            default:
                bottomPad = Math.max(Layout.imageHeight(8), Layout.imageHeight(5));
                leftPad = (rightPad = Layout.screenWidth / 12);
                topPad = Layout.imageHeight(0);
                fillBackground = true;
                break;
        }
        if (this.pageId == 6) {
            // drop the rows of players that are switched off
            int shift = 0;
            for (int player = 0; player < HG.playerTypes.length; player++) {
                if (HG.playerTypes[player] == -1) {
                    // Player rows start at item index 2, and shift counts the rows already removed as
                    // a negative number so later indexes follow the shift. With scores
                    // {0,-1,-1,2}, player=1 removes index 3, then player=2 removes 2+2-1 = 3 again, which is
                    // where player 2's row has moved.
                    removeItem(player + 2 + shift--);
                }
            }
        }
        // The list is inset 4 pixels below topPad and 2 pixels inside each side margin.
        listTop = topPad + 4;
        listLeft = leftPad + 2;
        listRight = Layout.screenWidth - rightPad - 2;
        listBottom = Layout.screenHeight - bottomPad;
        listWidth = listRight - listLeft;
        listHeight = listBottom - listTop;
        if (this.pageId == 10) {
            // the counter rows below add their counts up afresh at every layout
            HG.diceCount = 0;
        }
        // Measures each row: the height goes into item[1] and any wrapped or formatted text into
        // itemData. Most focusable types add 6 pixels to their font or image height.
        for (int ix = 0; ix < itemCount; ix++) {
            int[] item = items[ix];
            Object data = null;
            switch (item[0]) {
                case 201:
                case 202:
                    item[1] = Layout.fontHeight(3) + 3;
                    item[1] += 6;
                    break;
                case 203:
                    item[1] = Layout.fontHeight(3) + 3;
                    item[1] += 6;
                    if (item[5] != -1) {
                        // A check box row with a save slot in item[5] loads its on/off state from
                        // that slot into item[6].
                        item[6] = HG.loadSaveByte(item[5]);
                    }
                    break;
                case 204:
                    item[1] = Layout.fontHeight(3) + 3;
                    item[1] += 6;
                    item[1] += 10;
                    item[1]++;
                    // Slider rows read their value from save slot item[6] into item[5]. When
                    // item[8] is 0 the step count is derived from step item[7], otherwise the step
                    // is derived from the count: with min 0 and max 100, a step of 10 gives 10
                    // steps, and 4 steps give a step of 25.
                    item[5] = HG.loadSaveByte(item[6]);
                    if (item[8] == 0) {
                        item[8] = (item[4] - item[3]) / item[7];
                    } else {
                        item[7] = (item[4] - item[3]) / item[8];
                    }
                    break;
                case 101:
                    // Text rows wrap 10 pixels narrower because drawItem indents them by 5;
                    // outside layout 2 the extra 10 pixels of height give the 5-pixel margins of
                    // the box drawItem draws.
                    data = buildItemText(ix, Layout.getText(item[3]), item[5], listWidth - 10);
                    item[1] = textLines(data).length * Layout.fontHeight(item[5]);
                    if (this.layout != 2) {
                        item[1] += 10;
                    }
                    break;
                case 103:
                    // Binding text comes from HG.describeBinding, uses font 0 and gets no extra
                    // padding.
                    data = buildItemText(ix, HG.describeBinding(item[5], item[3]),
                            0, listWidth - 10);
                    item[1] = textLines(data).length * Layout.fontHeight(0);
                    break;
                case 209:
                    // Link rows take the font height or, when item[5] > 0, the height of icon
                    // item[4] if that is taller.
                    item[1] = Math.max(Layout.fontHeight(3), item[5] > 0
                            ? MenuItems.getIcon(item[4]).getHeight()
                            : 0);
                    item[1] += 6;
                    break;
                case 210:
                    item[1] = AdScreen.getAdImage(item[3]).getHeight();
                    item[1] += 6;
                    break;
                case 102:
                    data = buildItemText(ix, Layout.getText(item[3]), 3, listWidth);
                    item[1] = textLines(data).length * Layout.fontHeight(3);
                    break;
                case 104:
                    item[1] = Layout.imageHeight(item[3]);
                    break;
                case 105:
                    item[1] = item[3];
                    break;
                case 208:
                    item[1] = Layout.fontHeight(3);
                    item[1] += 6;
                    // Each counter row publishes its count under its key item[4] and adds it to
                    // HG.diceCount while it is laid out.
                    HG.settings.put(new Integer(item[4]), new Integer(item[6]));
                    HG.diceCount += item[6];
                    HG.settings.put("count", String.valueOf(item[6]));
                    data = Layout.formatText(Layout.getText(item[3]), HG.settings);
                    break;
                case 205:
                case 206:
                    // Player rows take the height of image 36 + player index, the same image
                    // drawItem draws beside them.
                    item[1] = Layout.imageHeight(36 + item[3]);
                    item[1] += 6;
                    break;
                case 207:
                    item[1] = Layout.fontHeight(5) + 3;
                    item[1] += 6;
                    break;
                default:
                    break;
            }
            itemData[ix] = data;
        }
        if (rightKeyId == -1) {
            // The automatic back key is added only when no script row defined a right key.
            boolean addBack = (history != null && history.size() > 0) ? true : false;
            if (addBack) {
                rightKeyId = 4101;
                rightKeyIcon = 2;
            }
        }
        // Offsets must exist before scrolling is judged and before the layouts below resize the
        // list.
        computeOffsets();
        // Initial arrow state only; drawScreen recomputes both flags every frame.
        if (contentHeight > listHeight) {
            canScrollDown = true;
            canScrollUp = false;
        }
        switch (this.layout) {
            case 4:
                listHeight = Math.min(contentHeight, listHeight);
                break;
            case 3:
            case 7:
                // Layouts 3 and 7 anchor the list just above the bottom margin, but never closer
                // than 5 pixels to the top. Example: screen height 320, bottomPad 40, content 100:
                // topPad = 176, listTop 180, listBottom 280, listHeight 100 + 5 = 105.
                topPad = Math.max(5, Layout.screenHeight - contentHeight - bottomPad - 4);
                listTop = topPad + 4;
                listLeft = leftPad + 2;
                listRight = Layout.screenWidth - rightPad - 2;
                listBottom = Layout.screenHeight - bottomPad;
                listWidth = listRight - listLeft;
                listHeight = (listBottom - listTop) + 5;
                break;
            case 5:
                listHeight = Math.min(contentHeight, listHeight);
                break;
            default:
                break;
        }
        switch (this.pageId) {
            case 10:
                // This runs after the item loop because counter rows add to HG.diceCount there.
                refreshCounter(this);
                break;
            default:
                break;
        }
        // Keeps a selection that survives when reload re-runs layout on a hand-built page; after
        // reset it is -1 and the row returned by findTopFocus is chosen.
        if (selected == -1) {
            selected = findTopFocus();
        }
        selectItem(selected);
        // Jumps the view to the target so a new page does not ease in from an old scroll position.
        scrollPos = scrollTarget;
        laidOut = true;
    }

    /**
     * Rebuilds layout from the current menu definition.
     */
    public final void reload(boolean keepItemData) {
        // Selection and scroll are saved first because reopening the page resets both.
        int sel = selected;
        int scroll = scrollPos;
        if (pageId == -1) {
            laidOut = false;
            layout(keepItemData);
        } else {
            // Reopens with param -1 and no history push, so onPageOpened applies its changes to
            // the page again.
            openPageWithParamAndPush(pageId, -1, false);
        }
        selectItem(sel);
        // Setting scrollPos directly keeps the view still instead of easing back from the reset
        // position.
        scrollPos = scroll;
    }

    /**
     * Opens menu page {@code page}, optionally pushing the current page onto
     * the history stack.
     */
    public final void openPage(int page, boolean background) {
        // The flag is passed on as the push argument.
        openPageWithParamAndPush(page, -1, background);
    }

    public final void openPageWithParam(int page, int param) {
        // Always pushes the current page so goBack can return to it.
        openPageWithParamAndPush(page, param, true);
    }

    /**
     * Opens menu page {@code page} with a parameter, optionally pushing the
     * current page onto the history stack.
     */
    public final void openPageWithParamAndPush(int page, int param, boolean push) {
        try {
            int oldPage = pageId;
            // push current page onto history stack
            if (push && oldPage != -1) {
                if (history == null) {
                    history = new Stack();
                }
                history.push(new Object[]{new Integer(pageId), new Integer(pageArg),
                        new Integer(selected), savedState});
            }
            // onPageLeft sees the old page id before reset clears this screen.
            onPageLeft(oldPage);
            reset();
            pageId = page;
            pageArg = param;
            if (page != -1) {
                // Rows with a type of 100 or more become items; types 1 and 2 define the left and
                // right softkey as {type, -, -, command, icon, param}, and other small types are
                // ignored.
                int[][] pages = script[page];
                if (pages != null) {
                    layout = pages[0][0];
                    for (int row = 1; row < pages.length; row++) {
                        int[] fields = pages[row];
                        if (fields[0] >= 100) {
                            addItem(fields);
                        } else {
                            switch (fields[0]) {
                                case 1:
                                    leftKeyId = fields[3];
                                    leftKeyIcon = fields[4];
                                    leftKeyParam = fields[5];
                                    break;
                                case 2:
                                    rightKeyId = fields[3];
                                    rightKeyIcon = fields[4];
                                    rightKeyParam = fields[5];
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }
            }
            // onPageOpened runs before layout so the rows and keys it adds or removes are measured
            // and shown.
            onPageOpened(this, page);
            layout(false);
            HG.findVisibleBase();
        } catch (Exception ex) {
            new StringBuffer();
        }
    }

    /**
     * Returns to the previous menu page, or leaves the menu when there is none.
     */
    public final void goBack() {
        if (history != null && history.size() > 0) {
            Object[] entry = (Object[]) history.pop();
            // Reopens without pushing, so going back never grows the stack.
            openPageWithParamAndPush(((Integer) entry[0]).intValue(), ((Integer) entry[1]).intValue(),
                    false);
            // selectItem clamps the restored index into the reopened page's focus range, and
            // scrollPos is then snapped to the resulting target.
            selectItem(((Integer) entry[2]).intValue());
            savedState = entry[3];
            scrollPos = scrollTarget;
        } else {
            // With no history left, the whole menu screen is closed.
            HG.popScreen();
        }
    }

    // ---------------------------------------------------------------------
    // Item management
    // ---------------------------------------------------------------------

    public final void addLogoItem() {
        // Row {210, height, flags, ad image 0, anchor 17}; drawItem draws ad image item[3] at the
        // list's horizontal centre with item[4] as its MIDP anchor, and 17 is TOP | HCENTER.
        addItem(new int[]{210, 0, 0, 0, 17});
    }

    public final void addTextItem(int textId, int align) {
        // Text row {101, height, flags, text id, align, font 0}.
        addItem(new int[]{101, 0, 0, textId, align, 0});
    }

    public final void addItem(int[] item) {
        // The row array grows by 4 slots when full; rows are kept by reference, so later changes
        // to the passed array show in the menu.
        if (itemCount >= items.length) {
            int[][] grown = new int[items.length + 4][];
            System.arraycopy(items, 0, grown, 0, items.length);
            items = grown;
        }
        items[itemCount] = item;
        itemCount++;
    }

    public final void insertItem(int[] item, int index) {
        if (itemCount >= items.length) {
            int[][] grown = new int[items.length + 4][];
            System.arraycopy(items, 0, grown, 0, items.length);
            items = grown;
        }
        // Moves rows from index upward by one, last first, so nothing is overwritten; index must
        // lie within 0..itemCount.
        int ix = itemCount++;
        while (ix > index) {
            items[ix] = items[ix - 1];
            ix--;
        }
        items[index] = item;
    }

    private void removeItem(int index) {
        // Only the rows move, not itemData or itemOffsets; the callers shown remove rows before
        // layout measures them.
        itemCount--;
        while (index < itemCount) {
            items[index] = items[index + 1];
            index++;
        }
    }

    public final int[] getItem(int index) {
        return items[index];
    }

    private Object getItemData(int index) {
        return itemData[index];
    }

    /**
     * Builds wrapped lines for an item's text.
     */
    private Object buildItemText(int ix, String text, int font, int maxWidth) {
        // Reuses the row's cached pair when present. Once a source text sits in data[0] it wins
        // over the text argument and is only rewrapped. With no text and nothing cached the row
        // gets no lines, so layout gives it height 0.
        Object[] data = (Object[]) itemData[ix];
        if (data == null) {
            data = new Object[2];
        }
        if (text == null && data[0] == null) {
            data[0] = null;
            data[1] = new String[0];
            return data;
        }
        if (data[0] != null) {
            data[1] = Layout.wrapText((String) data[0], Layout.getFont(font), maxWidth);
        } else {
            data[0] = text;
            data[1] = Layout.wrapText(text, Layout.getFont(font), maxWidth);
        }
        return data;
    }

    private String[] getItemLines(int ix) {
        // Rows without cached data yield null.
        if (itemData[ix] == null) {
            return null;
        }
        return (String[]) ((Object[]) itemData[ix])[1];
    }

    private static String[] textLines(Object data) {
        if (data == null) {
            return null;
        }
        return (String[]) ((Object[]) data)[1];
    }

    /**
     * Enables or disables an item.
     */
    private void setItemFlag(int index, boolean enabled) {
        if (enabled) {
            // Bit 0 of item[2] is the disabled flag read by activateItem and drawScreen.
            items[index][2] &= ~1;
        } else {
            items[index][2] |= 1;
        }
    }

    private boolean isItemFocusable(int index) {
        return isSelectableType(items[index][0]) ? true : false;
    }

    /**
     * Returns index of the first focusable item starting from the bottom area.
     */
    public final int findBottomFocus() {
        // Walks upward from the last row adding heights and stops at the first focusable row or at
        // the row where the sum passes a third of the list. Example: listHeight 90 and
        // display-only rows 20 tall at the bottom give sums 20 then 40, so the second row from the
        // bottom is returned. selectItem treats the result as the lowest selectable index, so the
        // selection can rest on text that still needs scrolling.
        int y = 0;
        for (int i = itemCount - 1; i >= 0; i--) {
            y += items[i][1];
            if (isItemFocusable(i) || y > (listHeight / 3)) {
                return i;
            }
        }
        return itemCount - 1;
    }

    /**
     * Returns index of the first focusable item from the top area.
     */
    private int findTopFocus() {
        // Same walk from the top, but the height limit applies only when the content is taller
        // than the list; a page with no focusable row that fits yields 0.
        int y = 0;
        for (int i = 0; i < itemCount; i++) {
            y += items[i][1];
            if (isItemFocusable(i) || y > (listHeight / 3) && contentHeight > listHeight) {
                return i;
            }
        }
        return 0;
    }

    private int findFirstFocusable() {
        // Yields 0 also when no row is focusable; the page hooks use the result as the row to
        // enable, disable or remove.
        for (int i = 0; i < itemCount; i++) {
            if (isItemFocusable(i)) {
                return i;
            }
        }
        return 0;
    }

    private int findNextFocusable(int index) {
        // Searches forward from index inclusive; index comes back unchanged when no focusable row
        // follows.
        for (int i = index; i < itemCount; i++) {
            if (isItemFocusable(i)) {
                return i;
            }
        }
        return index;
    }

    private int findPrevFocusable(int index) {
        // Searches backward from index inclusive but stops before row 0; index comes back
        // unchanged when nothing is found.
        for (int i = index; i > 0; i--) {
            if (isItemFocusable(i)) {
                return i;
            }
        }
        return index;
    }

    // ---------------------------------------------------------------------
    // Selection & activation
    // ---------------------------------------------------------------------

    /**
     * Selects menu item {@code index}.
     */
    private void selectItem(int index) {
        // Out-of-range indexes are ignored; the others are clamped between findTopFocus and
        // findBottomFocus.
        if (itemCount <= 0 || index >= itemCount) {
            return;
        }
        int topFocus = findTopFocus();
        int bottomFocus = findBottomFocus();
        if (index < topFocus) {
            index = topFocus;
        }
        if (index >= bottomFocus) {
            index = bottomFocus;
        }
        int[] oldItem = items[selected];
        int[] newItem = items[index];
        int oldType = oldItem[0];
        int newType = newItem[0];
        int oldSelected = selected;
        selected = index;
        // The left softkey becomes the automatic activate key 4102 on focusable rows and is
        // removed again on display-only rows; a left key from the script is left alone.
        if (leftKeyId == -1 && isSelectableType(newType)) {
            leftKeyId = 4102;
            leftKeyIcon = 0;
        } else if (leftKeyId == 4102 && !isSelectableType(newType)) {
            leftKeyId = -1;
        }
        // Offsets are recomputed because callers may have added, removed or resized rows since the
        // last pass.
        computeOffsets();
        // A focusable row is centred. A display-only row entered from a focusable one puts its top
        // at the centre, or its bottom when entered from the row below, so scrolling through it
        // continues in the direction of travel. Moving between display-only rows keeps the current
        // target.
        if (isSelectableType(newType)) {
            scrollTarget = itemOffsets[index] + newItem[1] / 2;
        } else if (isSelectableType(oldType)) {
            scrollTarget = itemOffsets[index];
            if (oldSelected == index + 1) {
                scrollTarget += newItem[1];
            }
        }
        // Clamp example: contentHeight 300 and listHeight 200 allow 100..200. With shorter
        // content, say 100, the first clamp gives 0 and the second raises it to 100, which puts
        // row 0 at listTop.
        if (scrollTarget > contentHeight - listHeight / 2) {
            scrollTarget = contentHeight - listHeight / 2;
        }
        if (scrollTarget < listHeight / 2) {
            scrollTarget = listHeight / 2;
        }
        // The shared prepared label must be rebuilt for the new focus.
        textBufferReady = false;
    }

    /**
     * Activates item {@code index}: runs its command or action, or opens its link.
     */
    private boolean activateItem(int index) {
        int[] item = items[index];
        // Disabled rows report the key as handled without acting.
        if ((item[2] & 1) != 0) {
            // item disabled
            return true;
        }
        switch (item[0]) {
            case 201:
            case 202:
                HG.handleCommand(item[4], item[5]);
                break;
            case 203:
                // Group 0 check boxes toggle. A non-zero group works as a radio set: choosing an
                // unset box clears every other type 203 row of that group, and choosing a set box
                // does nothing. runAction is called for each changed row, and for type 203 it does
                // nothing and returns false.
                int group = item[4];
                if (group == 0) {
                    item[6] = 1 - item[6];
                    runAction(this, item[0], item);
                } else if (item[6] == 0) {
                    // radio group: clear the others, then set this one
                    for (int j = 0; j < itemCount; j++) {
                        int[] other = items[j];
                        if (j != index && other[0] == 203 && other[4] == group) {
                            other[6] = 0;
                            runAction(this, item[0], other);
                        }
                    }
                    item[6] = 1;
                    runAction(this, item[0], item);
                }
                break;
            case 209:
                // Link rows open the URL MenuItems returns for item[4].
                Layout.openLink(MenuItems.getLink(item[4]));
                break;
            default:
                // Other types report whatever runAction returns, so types it does not know leave
                // the key unhandled.
                return runAction(this, item[0], item);
        }
        return true;
    }

    /**
     * Computes the y-offset of each item in the scrolled list.
     */
    private void computeOffsets() {
        // Null rows are skipped and keep their previous offset.
        contentHeight = 0;
        for (int i = 0; i < itemCount; i++) {
            int[] item;
            if ((item = items[i]) != null) {
                itemOffsets[i] = contentHeight;
                contentHeight += item[1];
            }
        }
        itemOffsets[itemCount] = contentHeight;
    }

    /**
     * Draws the optional icon/emblem of an item.
     */
    private static int drawItemImage(Graphics g, int[] item) {
        // Only rows with item[5] > 0 have an icon. It is anchored at 10 (MIDP RIGHT | VCENTER), so
        // offset is its right edge; when label and icon fit, offset is (drawWidth - textWidth +
        // imgWidth) >> 1, since >> binds after + and -. Example: drawWidth 200, text 100, icon 20
        // give 60, so the icon spans 40..60. The result, offset + 4, is how far the caller moves
        // originX before drawing the label.
        if (item[5] > 0) {
            int textWidth = Layout.textWidth(Layout.getText(item[3]), Layout.getFont(3));
            int height = item[1];
            int imgWidth = MenuItems.getIcon(item[4]).getWidth();
            int offset = textWidth + imgWidth + 4 > drawWidth ? imgWidth
                    : drawWidth - textWidth + imgWidth >> 1;
            g.drawImage(MenuItems.getIcon(item[4]), originX + offset, originY + (height >> 1), 10);
            offset += 4;
            return offset;
        }
        return 0;
    }

    // ---------------------------------------------------------------------
    // Input handling
    // ---------------------------------------------------------------------

    /**
     * Handles key input; returns true if the key was consumed.
     */
    public boolean handleKey(int key, boolean pressed, boolean repeat) {
        // The selected row's type gets the key first, so type 204, 205, 207 and 208 rows can take
        // keys that would otherwise move the selection; only keys they leave unhandled reach the
        // navigation below.
        int sel = selected;
        int selType = items[selected][0];
        int[] selItem = items[selected];
        boolean handled = false;
        switch (selType) {
            case 204:
                switch (key) {
                    case 3:
                        handled = true;
                        // The value is read back from save slot item[6] and lowered by step
                        // item[7], not below item[3]. Example: value 30, step 25, min 0 gives 5,
                        // and a second press gives -20, raised to 0. A stored value of 0 is left
                        // as it is.
                        int value = HG.loadSaveByte(selItem[6]);
                        if (value > 0) {
                            value -= selItem[7];
                            if (value < selItem[3]) {
                                value = selItem[3];
                            }
                            selItem[5] = value;
                            HG.storeSaveByte(selItem[6], value);
                            setSliderValue(selItem, value);
                        }
                        break;
                    case 4:
                        handled = true;
                        // Example: value 90, step 25, max 100 gives 115, lowered to 100.
                        int raised = HG.loadSaveByte(selItem[6]);
                        raised += selItem[7];
                        if (raised > selItem[4]) {
                            raised = selItem[4];
                        }
                        selItem[5] = raised;
                        HG.storeSaveByte(selItem[6], raised);
                        setSliderValue(selItem, raised);
                        break;
                    default:
                        break;
                }
                break;
            case 205:
                if (key == 4) {
                    // Cycles the player's type through -1..3 with wraparound; refreshSwitch then
                    // updates whether the first focusable row is enabled.
                    if (++HG.playerTypes[selItem[3]] > 3) {
                        HG.playerTypes[selItem[3]] = -1;
                    }
                    refreshSwitch(this);
                    handled = true;
                } else if (key == 3) {
                    if (--HG.playerTypes[selItem[3]] < -1) {
                        HG.playerTypes[selItem[3]] = 3;
                    }
                    refreshSwitch(this);
                    handled = true;
                }
                break;
            case 207:
                if (key == 4) {
                    // Keys 3 and 4 move the letter cursor around the name with wraparound and keys
                    // 5 and 2 change the letter under it; each edit resets lastInputTime so
                    // drawItem shows the letter at once instead of the blink underscore. Because
                    // keys 2 and 5 are consumed here, they cannot move the selection off this row.
                    HG.lastInputTime = HG.elapsedTime;
                    HG.letterCursor++;
                    if (HG.letterCursor >= HG.nameIndices.length) {
                        HG.letterCursor = 0;
                    }
                    handled = true;
                } else if (key == 3) {
                    HG.lastInputTime = HG.elapsedTime;
                    HG.letterCursor--;
                    if (HG.letterCursor < 0) {
                        HG.letterCursor = HG.nameIndices.length - 1;
                    }
                    handled = true;
                }
                if (key == 5) {
                    HG.lastInputTime = HG.elapsedTime;
                    HG.nameIndices[HG.letterCursor]++;
                    if (HG.nameIndices[HG.letterCursor] >= HG.letters.length) {
                        HG.nameIndices[HG.letterCursor] = 0;
                    }
                    handled = true;
                } else if (key == 2) {
                    HG.lastInputTime = HG.elapsedTime;
                    HG.nameIndices[HG.letterCursor]--;
                    if (HG.nameIndices[HG.letterCursor] < 0) {
                        HG.nameIndices[HG.letterCursor] = HG.letters.length - 1;
                    }
                    handled = true;
                }
                break;
            case 208:
                if (key == 4) {
                    // The counts of all counter rows add up in HG.diceCount, which is capped at
                    // 10. A count goes down only while both the total and its own count are above
                    // 0.
                    if (HG.diceCount < 10) {
                        selItem[6]++;
                        HG.diceCount++;
                        HG.settings.put("count", String.valueOf(selItem[6]));
                        itemData[sel] = Layout.formatText(Layout.getText(selItem[3]), HG.settings);
                        HG.settings.put(new Integer(selItem[4]), new Integer(selItem[6]));
                    }
                    refreshCounter(this);
                    handled = true;
                } else if (key == 3) {
                    if (HG.diceCount > 0 && selItem[6] > 0) {
                        selItem[6]--;
                        HG.diceCount--;
                        HG.settings.put("count", String.valueOf(selItem[6]));
                        itemData[sel] = Layout.formatText(Layout.getText(selItem[3]), HG.settings);
                        HG.settings.put(new Integer(selItem[4]), new Integer(selItem[6]));
                    }
                    refreshCounter(this);
                    handled = true;
                }
                break;
            default:
                break;
        }
        if (!handled) {
            switch (key) {
                case 2:
                    textBufferReady = false;
                    if (itemCount != 0) {
                        // On a display-only row, key 2 scrolls up 16 pixels per press, repeats
                        // included; once the target passes the row's top or the upper clamp, the
                        // selection moves to the previous row, or wraps to the last row at the top
                        // focus.
                        if (!isSelectableType(items[selected][0])) {
                            scrollTarget -= 16;
                            if (scrollTarget < itemOffsets[selected] || scrollTarget < listHeight / 2) {
                                if (selected > 0 && selected > findTopFocus()) {
                                    selectItem(selected - 1);
                                    break;
                                } else {
                                    selectItem(itemCount - 1);
                                    break;
                                }
                            }
                        } else if (!repeat) {
                            // Focusable rows jump to the previous focusable row on fresh presses
                            // only; landing above the top focus wraps to the last row, which
                            // selectItem lowers to findBottomFocus.
                            int newSel = selected - 1;
                            if (newSel >= 0) {
                                newSel = findPrevFocusable(newSel);
                            }
                            if (newSel < 0 || newSel < findTopFocus()) {
                                newSel = itemCount - 1;
                            }
                            selectItem(newSel);
                        }
                    }
                    break;
                case 5:
                    textBufferReady = false;
                    if (itemCount != 0) {
                        if (!isSelectableType(items[selected][0])) {
                            // Mirror of key 2: scrolls down 16 pixels until the row's bottom,
                            // itemOffsets[selected + 1], or the lower clamp is reached, then steps
                            // to the next row or wraps to row 0.
                            scrollTarget += 16;
                            if (scrollTarget >= itemOffsets[selected + 1] || scrollTarget > contentHeight
                                    - listHeight / 2) {
                                if (selected < itemCount - 1) {
                                    selectItem(selected + 1);
                                    break;
                                } else {
                                    selectItem(0);
                                    break;
                                }
                            }
                        } else if (!repeat) {
                            int newSel = selected + 1;
                            if (newSel < itemCount) {
                                newSel = findNextFocusable(newSel);
                            }
                            if (newSel >= itemCount) {
                                newSel = 0;
                            }
                            // A wrap to row 0 is raised to findTopFocus by selectItem.
                            selectItem(newSel);
                        }
                    }
                    break;
                case 6:
                    // A set cancel command takes the fire key instead of the row; otherwise the
                    // row is activated and its result decides whether the key counts as handled.
                    if (cancelKeyId != -1 && !repeat) {
                        HG.handleCommand(cancelKeyId, -1);
                        handled = true;
                    } else if (itemCount != 0 && !repeat) {
                        handled = activateItem(selected);
                    }
                    break;
                case 7:
                    // 4102 is the automatic key selectItem installs, so it activates the row as
                    // the fire key does; any other id is sent as a command with its script
                    // parameter. Key 7 is reported handled even when no left key exists.
                    if (leftKeyId == 4102) {
                        if (!repeat) {
                            activateItem(selected);
                        }
                    } else if (leftKeyId != -1) {
                        HG.handleCommand(leftKeyId, leftKeyParam);
                    }
                    handled = true;
                    break;
                case 8:
                    // Sends the right key's command with its parameter, including the back command
                    // 4101 that layout may install.
                    HG.handleCommand(rightKeyId, rightKeyParam);
                    handled = true;
                    break;
                default:
                    break;
            }
        }
        return handled;
    }

    // ---------------------------------------------------------------------
    // Drawing
    // ---------------------------------------------------------------------

    /**
     * Draws an item label; the focused label of the current screen is drawn
     * through a prepared text layout, scrolling horizontally if it is too wide.
     */
    private void drawTitle(Graphics g, String title, int align, int style, int fg, int shadow,
                           boolean focused) {
        // Unfocused labels, labels during a scroll and labels of a screen not on top are drawn
        // directly, clipped to the row's width and the list's height. A label narrower than the
        // row uses the caller's alignment, centred when bit 0 of align is set; a wider one is
        // drawn from the left edge with alignment 6.
        if (!focused || isScrolling || HG.currentScreen() != this) {
            g.setClip(originX, listTop, drawWidth, listHeight);
            if (Layout.textWidth(title, Layout.getFont(3)) < drawWidth) {
                Layout.drawString(g, originX + ((align & 1) != 0 ? drawWidth / 2 : 0), textY, title, 3,
                        align, style, fg, shadow);
            } else {
                Layout.drawString(g, originX, textY, title, 3, 6, style, fg, shadow);
            }
        } else {
            // textBufferReady is static, so only one prepared text layout exists across all menu screens. It
            // is rebuilt the first time a focused label is drawn after anything clears textBufferReady: a
            // selection change, a scroll in progress, or a move key.
            if (!textBufferReady) {
                textBufferReady = true;
                textBuffer = Layout.buildLayout(textBuffer, title, originX, textY,
                        drawWidth, drawHeight, align, style, fg, shadow);
            }
            Layout.drawLayout(g, textBuffer, title);
            Layout.resetClip(g);
        }
    }

    private void drawItemText(Graphics g, String text, int color, int shadow, int y) {
        // Draws text as one line centred on the middle of the list at y, in font 3.
        String[] lines = {text};
        Layout.fontHeight(3);
        int x = (listLeft + listRight) / 2;
        for (int i = 0; i < lines.length; i++) {
            Layout.drawString(g, x, y + i * Layout.fontHeight(3), lines[i], 3, 17, 2, color, shadow);
        }
    }

    /**
     * Draws a block of text lines inside the item area.
     */
    private void drawLines(Graphics g, String[] lines, int font, int align, int style, int color,
                           int shadow) {
        // Lines start at originY and step by the font's line height. Bit 0 of align centres them
        // on the list's midpoint, bit 3 (value 8) places them at listRight, otherwise at originX.
        // The clip keeps its x range but takes the list's rows, lines wholly above listTop are
        // skipped, and drawing stops once the next line would start below listBottom.
        int lineHeight = Layout.fontHeight(font);
        int x = originX;
        int y = originY;
        if ((align & 1) != 0) {
            x = (listLeft + listRight) / 2;
        } else if ((align & 8) != 0) {
            x = listRight;
        }
        g.setClip(g.getClipX(), listTop, g.getClipWidth(), listHeight);
        for (int i = 0; i < lines.length; i++) {
            if (y + lineHeight > listTop) {
                Layout.drawString(g, x, y, lines[i], font, align, style, color, shadow);
            }
            y += lineHeight;
            if (y > listBottom) {
                break;
            }
        }
    }

    // ---------------------------------------------------------------------
    // Page and item actions
    // ---------------------------------------------------------------------

    private static void onPageOpened(MenuScreen screen, int page) {
        // The banner handler sees every page first. The per-page cases run after the script rows
        // are copied in and before layout, so rows they add are measured.
        if (handler != null) {
            handler.applyTo(screen);
        }
        switch (page) {
            case 0:
                // Page 0 clears history, so goBack from it closes the menu.
                if (screen.history != null) {
                    screen.history.removeAllElements();
                }
                MenuItems.setListener(screen);
                // Music is started or stopped only on the first open, while HG.firstMenuOpen is set,
                // since the flag is cleared below.
                if (HG.loadSaveByte(2) != 0 && HG.firstMenuOpen) {
                    // Slot 2 is the switch byte setSliderValue writes for the slot 5 slider, and
                    // slot 1 the one for the slot 4 slider.
                    if (HG.loadSaveByte(1) != 0) {
                        Layout.playSound(0);
                    } else {
                        Layout.stopSound(0);
                    }
                } else {
                    Layout.stopSound(1);
                }
                HG.firstMenuOpen = false;
                return;
            case 9:
                // In game modes 1 and 3 the last focusable row is removed, or the last row when
                // none is focusable; in mode 4 the first focusable row goes, which is row 0 when
                // none is focusable.
                switch (HG.gameMode) {
                    case 1:
                    case 3: {
                        // remove the last focusable item
                        int last = screen.itemCount - 1;
                        while (last >= 0 && !screen.isItemFocusable(last)) {
                            last--;
                        }
                        if (last < 0) {
                            last = screen.itemCount - 1;
                        }
                        screen.removeItem(last);
                        return;
                    }
                    case 4:
                        screen.removeItem(screen.findFirstFocusable());
                        break;
                    default:
                        break;
                }
                return;
            case 10:
                // count 10 feeds the header text and equals the cap handleKey puts on
                // HG.diceCount.
                HG.settings.put("count", String.valueOf(10));
                // The formatted text is registered with Layout.addText, and the returned id is used as
                // the row's text id.
                screen.insertItem(new int[]{102, 0, 0, Layout.addText(Layout.formatText(Layout.getText(342), HG.settings)),
                        17, 0}, 0);
                return;
            case 17:
                // In game mode 0 the counters restart at zero and a type 201 row (text 206,
                // command 24, param 0, item[6] 0 so drawItem frames it) is inserted two rows below
                // the first focusable row.
                if (HG.gameMode == 0) {
                    HG.diceCount = 0;
                    screen.insertItem(new int[]{201, 0, 0, 206, 24, 0, 0}, screen.findFirstFocusable() + 2);
                }
                break;
            case 19:
                HG.backupSaveData();
                return;
            case 20: {
                // Builds four sections, each a heading row, a label row and a "text (value)" row
                // per non-zero record, a placeholder row (text 271) when both records of the
                // section are 0, and a type 105 spacer whose item[3] is its height in pixels.
                // Example: record text T with value 42 becomes the row text "T (42)".
                boolean hasRecords = false;
                screen.addItem(new int[]{101, 0, 0, 222, 17, 3});
                if (HG.record1 != 0) {
                    hasRecords = true;
                    screen.addItem(new int[]{101, 0, 0, 158, 20, 0});
                    screen.addItem(new int[]{101, 0, 0,
                            Layout.addText(new StringBuffer().append(HG.record1Text).append(' ').append('(')
                                    .append(HG.record1).append(')').toString()), 20, 1});
                }
                if (HG.record2 != 0) {
                    hasRecords = true;
                    screen.addItem(new int[]{101, 0, 0, 157, 20, 0});
                    screen.addItem(new int[]{101, 0, 0,
                            Layout.addText(new StringBuffer().append(HG.record2Text).append(' ').append('(')
                                    .append(HG.record2).append(')').toString()), 20, 1});
                }
                if (HG.record2 == 0 && HG.record1 == 0) {
                    screen.addItem(new int[]{101, 0, 0, 271, 17, 0});
                }
                screen.addItem(new int[]{105, 0, 0, 20});
                screen.addItem(new int[]{101, 0, 0, 219, 17, 3});
                if (HG.record3 != 0) {
                    hasRecords = true;
                    screen.addItem(new int[]{101, 0, 0, 156, 20, 0});
                    screen.addItem(new int[]{101, 0, 0,
                            Layout.addText(new StringBuffer().append(HG.record3Text).append(' ').append('(')
                                    .append(HG.record3).append(')').toString()), 20, 1});
                }
                if (HG.record4 != 0) {
                    hasRecords = true;
                    screen.addItem(new int[]{101, 0, 0, 155, 20, 0});
                    // The fourth record shows record4Extra in parentheses rather than record4.
                    screen.addItem(new int[]{101, 0, 0,
                            Layout.addText(new StringBuffer().append(HG.record4Text).append(' ').append('(')
                                    .append(HG.record4Extra).append(')').toString()), 20, 1});
                }
                if (HG.record4 == 0 && HG.record3 == 0) {
                    screen.addItem(new int[]{101, 0, 0, 271, 17, 0});
                }
                screen.addItem(new int[]{105, 0, 0, 20});
                screen.addItem(new int[]{101, 0, 0, 217, 17, 3});
                if (HG.record5 != 0) {
                    hasRecords = true;
                    screen.addItem(new int[]{101, 0, 0, 151, 20, 0});
                    screen.addItem(new int[]{101, 0, 0,
                            Layout.addText(new StringBuffer().append(HG.record5Text).append(' ').append('(')
                                    .append(HG.record5).append(')').toString()), 20, 1});
                }
                if (HG.record6 != 0) {
                    hasRecords = true;
                    screen.addItem(new int[]{101, 0, 0, 152, 20, 0});
                    screen.addItem(new int[]{101, 0, 0,
                            Layout.addText(new StringBuffer().append(HG.record6Text).append(' ').append('(')
                                    .append(HG.record6).append(')').toString()), 20, 1});
                }
                if (HG.record5 == 0 && HG.record6 == 0) {
                    screen.addItem(new int[]{101, 0, 0, 271, 17, 0});
                }
                screen.addItem(new int[]{105, 0, 0, 20});
                screen.addItem(new int[]{101, 0, 0, 218, 17, 3});
                if (HG.record7 != 0) {
                    hasRecords = true;
                    screen.addItem(new int[]{101, 0, 0, 153, 20, 0});
                    screen.addItem(new int[]{101, 0, 0,
                            Layout.addText(new StringBuffer().append(HG.record7Text).append(' ').append('(')
                                    .append(HG.record7).append(')').toString()), 20, 1});
                }
                if (HG.record8 != 0) {
                    hasRecords = true;
                    screen.addItem(new int[]{101, 0, 0, 154, 20, 0});
                    screen.addItem(new int[]{101, 0, 0,
                            Layout.addText(new StringBuffer().append(HG.record8Text).append(' ').append('(')
                                    .append(HG.record8).append(')').toString()), 20, 1});
                }
                if (HG.record7 == 0 && HG.record8 == 0) {
                    screen.addItem(new int[]{101, 0, 0, 271, 17, 0});
                }
                screen.addItem(new int[]{105, 0, 0, 5});
                // Without any record the left softkey is removed.
                if (!hasRecords) {
                    screen.leftKeyId = -1;
                    screen.leftKeyIcon = -1;
                    return;
                }
                break;
            }
            case 39: {
                // Shows "v" plus the MIDlet-Version property of the application descriptor,
                // followed by a 5-pixel spacer.
                String version = new StringBuffer().append('v')
                        .append(HG.instance.getAppProperty("MIDlet-Version")).toString();
                screen.addItem(new int[]{101, 0, 0, Layout.addText(version), 20, 0});
                screen.addItem(new int[]{105, 0, 0, 5});
                return;
            }
            case 41:
            case 42:
                HG.saveRecords();
                return;
            case 47:
                screen.fillBackground = true;
                return;
            default:
                break;
        }
    }

    public static void onPageLeft(int page) {
        // Leaving page 1 clears the shared counter total.
        if (page == 1) {
            HG.diceCount = 0;
        }
    }

    private static void refreshSwitch(MenuScreen screen) {
        // The first focusable row is enabled only when some player has type 0 and more than one
        // player is not -1. Example: types {0, -1, 2, -1} enable it and {1, 2, -1, -1} disable it.
        // Reselecting the current row afterwards refreshes the softkey and scroll target.
        boolean anyZero = false;
        int active = 0;
        for (int i = 0; i < HG.playerTypes.length; i++) {
            if (HG.playerTypes[i] == 0) {
                anyZero = true;
            }
            if (HG.playerTypes[i] != -1) {
                active++;
            }
        }
        screen.setItemFlag(screen.findFirstFocusable(), anyZero && active > 1);
        screen.selectItem(screen.selected);
    }

    private static void refreshCounter(MenuScreen screen) {
        // Enables the first focusable row only while the counters total more than 0.
        screen.setItemFlag(screen.findFirstFocusable(), HG.diceCount > 0);
    }

    private static boolean runAction(MenuScreen screen, int type, int[] item) {
        boolean handled = false;
        // The result says whether the key was consumed; type 203 and types without a case give
        // false.
        switch (type) {
            case 203:
                handled = false;
                break;
            case 205:
                // Same cycle as the right key in handleKey.
                if (++HG.playerTypes[item[3]] > 3) {
                    HG.playerTypes[item[3]] = -1;
                }
                refreshSwitch(screen);
                handled = true;
                break;
            case 206: {
                // edit the player's name: load its letters into the name editor
                HG.editedPlayer = item[3];
                // Each of the six editor slots gets the HG.alphabet index of the name's character,
                // 0 for characters the alphabet lacks (indexOf gives -1) and for slots past the
                // end of the name. The cursor starts on the last character, at most slot 5; a
                // 3-letter name puts it on slot 2.
                char[] chars = HG.playerNames[item[3]].toCharArray();
                for (int i = 0; i < 6; i++) {
                    if (i < chars.length) {
                        HG.nameIndices[i] = Math.max(0, HG.alphabet.indexOf(chars[i]));
                    } else {
                        HG.nameIndices[i] = 0;
                    }
                }
                HG.letterCursor = Math.min(chars.length - 1, 5);
                HG.postCommand(7);
                HG.currentScreen().selectItem(HG.currentScreen().findBottomFocus());
                handled = true;
                break;
            }
            case 208:
                // Counter rows run command item[5] only while some count is set; the key is
                // consumed either way.
                if (HG.diceCount > 0) {
                    HG.handleCommand(item[5], 0);
                }
                handled = true;
                break;
            default:
                break;
        }
        return handled;
    }

    /**
     * Draws the tiled menu background.
     */
    public static void drawBackground(Graphics g) {
        // When the banner codes are loaded, itemCodes[2] is passed to fillScreen before the tiles.
        if (handler != null && handler.itemCodes != null) {
            Layout.fillScreen(g, handler.itemCodes[2]);
        }
        // Tiles image 2 over the top half, then rows of image 3 while y stays within one image-3
        // height past the middle, then image 4 to the bottom; y carries over between the loops.
        // Example: 320-pixel screen, image 2 40 and image 3 20 pixels tall: image 2 fills 0..159,
        // image 3 one row at 160, and image 4 starts at 180.
        int y = 0;
        for (; y < Layout.screenHeight / 2; y += Layout.imageHeight(2)) {
            for (int x = 0; x < Layout.screenWidth; x += Layout.imageWidth(2)) {
                Layout.drawImage(g, x, y, 2);
            }
        }
        for (; y < Layout.screenHeight / 2 + Layout.imageHeight(3); y += Layout.imageHeight(3)) {
            for (int x = 0; x < Layout.screenWidth; x += Layout.imageWidth(3)) {
                Layout.drawImage(g, x, y, 3);
            }
        }
        for (; y < Layout.screenHeight; y += Layout.imageHeight(4)) {
            for (int x = 0; x < Layout.screenWidth; x += Layout.imageWidth(4)) {
                Layout.drawImage(g, x, y, 4);
            }
        }
        Layout.drawImage(g, Layout.screenWidth / 2, Layout.screenHeight, 5);
    }

    /**
     * Draws a menu screen and its visible items.
     */
    public static void drawScreen(Graphics g, MenuScreen screen) {
        // Backgrounds per layout: code 2 draws image 0 and a white box with a black border around
        // the list, 3 fills with colour 9, 4 and 5 dim an area 5 pixels larger than the list on
        // each side, and the rest draw image 0 at the top centre. Layout 5 also passes SCREEN_LOSE
        // to GameScene on every frame it is drawn.
        switch (screen.layout) {
            case 2:
                Layout.drawImage(g, Layout.screenWidth / 2, 0, 0);
                g.setColor(16777215);
                g.fillRect(screen.listLeft - 5, screen.listTop,
                        screen.listWidth + 10, screen.listHeight);
                g.setColor(0);
                g.drawRect(screen.listLeft - 5, screen.listTop,
                        screen.listWidth - 1 + 10, screen.listHeight - 1);
                break;
            case 3:
                g.setColor(Layout.getColor(9));
                Layout.fillArea(g, Layout.screenWidth, Layout.screenHeight);
                break;
            case 4:
                g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                Layout.drawDim(g, screen.listLeft - 5, screen.listTop - 5,
                        screen.listWidth + 10, screen.listHeight + 10, 80);
                break;
            case 5:
                GameScene.updateState(GameScene.SCREEN_LOSE);
                g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
                Layout.drawDim(g, screen.listLeft - 5,
                        screen.listTop - 5, screen.listWidth + 10, screen.listHeight + 10, 143);
                break;
            default:
                Layout.drawImage(g, Layout.screenWidth / 2, 0, 0);
                break;
        }
        // ease the scroll position towards its target
        if (screen.scrollPos - screen.scrollTarget == 1) {
            screen.scrollPos--;
        }
        if (screen.scrollPos - screen.scrollTarget == -1) {
            screen.scrollPos++;
        }
        // Halving the gap eases the motion; the ±1 cases above exist because a gap of 1 halves to
        // 0 and would never close. Example: from 0 to 100 the position runs 50, 75, 87, 93, 96,
        // 98, 99, 100.
        screen.scrollPos += (screen.scrollTarget - screen.scrollPos) / 2;
        // isScrolling stays set while still moving, which also invalidates the prepared label
        // every frame.
        if (screen.isScrolling = (screen.scrollPos != screen.scrollTarget)) {
            textBufferReady = false;
        }
        // Both arrows default on and are turned off at the clamp limits; a list taller than its
        // content never shows the down arrow.
        screen.canScrollUp = (screen.canScrollDown = true);
        if (screen.scrollPos <= screen.listHeight / 2) {
            screen.canScrollUp = false;
        }
        if (screen.scrollPos >= screen.contentHeight - screen.listHeight / 2 || screen.listHeight > screen.contentHeight) {
            screen.canScrollDown = false;
        }
        // lastY is the screen y of the current row's top, placing content y scrollPos at the list
        // centre. Rows whose bottom lies above topPad are skipped, and the loop stops after the
        // first row that ends below listBottom.
        int lastY = screen.listTop + screen.listHeight / 2 - screen.scrollPos;
        for (int i = 0; i < screen.itemCount; i++) {
            int[] item = screen.items[i];
            int type = item[0];
            int height = item[1];
            if (lastY + height > screen.topPad) {
                originX = screen.listLeft;
                originY = lastY;
                textY = lastY + height / 2;
                drawWidth = screen.listWidth;
                drawHeight = height;
                // The clip's top is raised to listTop for partly hidden rows; drawItem then
                // replaces the vertical range with the list's, so this clip mainly bounds the row
                // horizontally.
                g.setClip(originX, (lastY < screen.listTop)
                        ? screen.listTop : lastY, drawWidth, drawHeight);
                boolean enabled = ((item[2] & 1) == 0) ? true : false;
                boolean selected = (screen.selected == i) ? true : false;
                drawItem(g, screen, lastY, i, type, enabled, selected, item);
            }
            lastY += height;
            if (lastY > screen.listBottom) {
                break;
            }
        }
        g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
    }

    /**
     * Draws corner decorations, scroll arrows and softkey icons.
     */
    public static void drawOverlay(Graphics g, MenuScreen screen) {
        Layout.resetClip(g);
        // When the screen is wider than it is tall, both softkeys go to the right edge: the left
        // one at the bottom and the right one at imageHeight(8).
        int softkeyLeftX = Layout.screenWidth > Layout.screenHeight ? Layout.screenWidth - Layout.imageWidth(8) : 0;
        int softkeyLeftY = Layout.screenHeight;
        int softkeyRightX = Layout.screenWidth - Layout.imageWidth(8);
        int softkeyRightY = Layout.screenWidth > Layout.screenHeight ? Layout.imageHeight(8) : Layout.screenHeight;
        // Banner decorations need the splash image, which loadBanner loads only for style 2 with
        // link entries; the two middle banners show only when the selection is not the first or
        // last row respectively.
        if (handler != null && Banner.splashImage != null) {
            g.drawImage(Banner.splashImage, (Layout.screenWidth - Banner.splashWidth) / 2, 0, 20);
            Banner.drawBanner(g, 5, 0, (Layout.screenHeight - Banner.bannerHeight) / 2);
            Banner.drawBanner(g, 4, Layout.screenWidth - Banner.bannerWidth, (Layout.screenHeight - Banner.bannerHeight) / 2);
            Banner.drawBanner(g, 0, 0, Layout.screenHeight - Banner.bannerHeight);
            Banner.drawBanner(g, 1, Layout.screenWidth - Banner.bannerWidth, Layout.screenHeight - Banner.bannerHeight);
            int selected;
            if ((selected = screen.selected) > 0) {
                Banner.drawBanner(g, 2, Layout.screenWidth / 2 - Banner.bannerWidth, Layout.screenHeight - Banner.bannerHeight);
            }
            if (selected < screen.itemCount - 1) {
                Banner.drawBanner(g, 3, Layout.screenWidth / 2, Layout.screenHeight - Banner.bannerHeight);
            }
        }
        // Layouts 3 and 7 and the default draw four corner frames, scroll arrows, hints for the
        // selected row and both softkeys, while 4 and 5 draw no corners and always show frame 4 as
        // the right key. The row hints mirror handleKey: type 207 shows all four arrows, 205 left
        // and right, and 208 right only below the cap of 10 and left only while its own count is
        // above 0.
        switch (screen.layout) {
            case 3:
            case 7:
                int cornerWidth = Layout.imageWidth(35);
                int cornerHeight = Layout.imageHeight(35);
                Layout.drawFrame(g, 0, 0, 35, 0);
                Layout.drawFrame(g, Layout.screenWidth - cornerWidth, 0, 35, 1);
                Layout.drawFrame(g, 0, Layout.screenHeight - cornerHeight, 35, 16);
                Layout.drawFrame(g, Layout.screenWidth - cornerWidth, Layout.screenHeight - cornerHeight, 35, 17);
                if (screen.canScrollDown) {
                    Layout.drawFrame(g, Layout.screenWidth / 2 + 1, Layout.screenHeight, 8, 6);
                }
                if (screen.canScrollUp) {
                    Layout.drawFrame(g, Layout.screenWidth / 2 - 1 - Layout.imageWidth(8), Layout.screenHeight, 8, 5);
                }
                int selectedType = screen.items[screen.selected][0];
                switch (selectedType) {
                    case 207:
                        Layout.drawFrame(g, Layout.screenWidth / 2 + 1, Layout.screenHeight, 8, 6);
                        Layout.drawFrame(g, Layout.screenWidth / 2 - 1 - Layout.imageWidth(8), Layout.screenHeight, 8, 5);
                        Layout.drawFrame(g, Layout.screenWidth / 2 + 2 + Layout.imageWidth(8), Layout.screenHeight, 8, 8);
                        Layout.drawFrame(g, Layout.screenWidth / 2 - 2 - Layout.imageWidth(8) - Layout.imageWidth(8), Layout.screenHeight, 8, 7);
                        break;
                    case 205:
                        Layout.drawFrame(g, Layout.screenWidth / 2 + 2 + Layout.imageWidth(8), Layout.screenHeight, 8, 8);
                        Layout.drawFrame(g, Layout.screenWidth / 2 - 2 - Layout.imageWidth(8) - Layout.imageWidth(8), Layout.screenHeight, 8, 7);
                        break;
                    case 208:
                        if (HG.diceCount < 10) {
                            Layout.drawFrame(g, Layout.screenWidth / 2 + 2 + Layout.imageWidth(8), Layout.screenHeight, 8, 8);
                        }
                        if (screen.items[screen.selected][6] > 0) {
                            Layout.drawFrame(g, Layout.screenWidth / 2 - 2 - Layout.imageWidth(8) - Layout.imageWidth(8), Layout.screenHeight, 8, 7);
                        }
                        break;
                    default:
                        break;
                }
                if (screen.leftKeyId != -1) {
                    Layout.drawFrame(g, softkeyLeftX, softkeyLeftY, 8, screen.leftKeyIcon);
                }
                if (screen.rightKeyId != -1) {
                    Layout.drawFrame(g, softkeyRightX, softkeyRightY, 8, screen.rightKeyIcon);
                }
                break;
            case 4:
            case 5:
                if (screen.canScrollDown) {
                    Layout.drawFrame(g, Layout.screenWidth / 2 + 1, Layout.screenHeight, 8, 6);
                }
                if (screen.canScrollUp) {
                    Layout.drawFrame(g, Layout.screenWidth / 2 - 1 - Layout.imageWidth(8), Layout.screenHeight, 8, 5);
                }
                if (screen.leftKeyId != -1) {
                    Layout.drawFrame(g, softkeyLeftX, softkeyLeftY, 8, screen.leftKeyIcon);
                }
                Layout.drawFrame(g, softkeyRightX, softkeyRightY, 8, 4);
                break;
            default:
                cornerWidth = Layout.imageWidth(35);
                cornerHeight = Layout.imageHeight(35);
                Layout.drawFrame(g, 0, 0, 35, 0);
                Layout.drawFrame(g, Layout.screenWidth - cornerWidth, 0, 35, 1);
                Layout.drawFrame(g, 0, Layout.screenHeight - cornerHeight, 35, 16);
                Layout.drawFrame(g, Layout.screenWidth - cornerWidth, Layout.screenHeight - cornerHeight, 35, 17);
                // The default layout also draws image 5 at the bottom centre, as drawBackground
                // does.
                Layout.drawImage(g, Layout.screenWidth / 2, Layout.screenHeight, 5);
                if (screen.canScrollDown) {
                    Layout.drawFrame(g, Layout.screenWidth / 2 + 1, Layout.screenHeight, 8, 6);
                }
                if (screen.canScrollUp) {
                    Layout.drawFrame(g, Layout.screenWidth / 2 - 1 - Layout.imageWidth(8), Layout.screenHeight, 8, 5);
                }
                selectedType = screen.items[screen.selected][0];
                switch (selectedType) {
                    case 207:
                        Layout.drawFrame(g, Layout.screenWidth / 2 + 1, Layout.screenHeight, 8, 6);
                        Layout.drawFrame(g, Layout.screenWidth / 2 - 1 - Layout.imageWidth(8), Layout.screenHeight, 8, 5);
                        Layout.drawFrame(g, Layout.screenWidth / 2 + 2 + Layout.imageWidth(8), Layout.screenHeight, 8, 8);
                        Layout.drawFrame(g, Layout.screenWidth / 2 - 2 - Layout.imageWidth(8) - Layout.imageWidth(8), Layout.screenHeight, 8, 7);
                        break;
                    case 205:
                        Layout.drawFrame(g, Layout.screenWidth / 2 + 2 + Layout.imageWidth(8), Layout.screenHeight, 8, 8);
                        Layout.drawFrame(g, Layout.screenWidth / 2 - 2 - Layout.imageWidth(8) - Layout.imageWidth(8), Layout.screenHeight, 8, 7);
                        break;
                    case 208:
                        if (HG.diceCount < 10) {
                            Layout.drawFrame(g, Layout.screenWidth / 2 + 2 + Layout.imageWidth(8), Layout.screenHeight, 8, 8);
                        }
                        if (screen.items[screen.selected][6] > 0) {
                            Layout.drawFrame(g, Layout.screenWidth / 2 - 2 - Layout.imageWidth(8) - Layout.imageWidth(8), Layout.screenHeight, 8, 7);
                        }
                        break;
                    default:
                        break;
                }
                if (screen.leftKeyId != -1) {
                    Layout.drawFrame(g, softkeyLeftX, softkeyLeftY, 8, screen.leftKeyIcon);
                }
                if (screen.rightKeyId != -1) {
                    Layout.drawFrame(g, softkeyRightX, softkeyRightY, 8, screen.rightKeyIcon);
                }
                break;
        }
    }

    // Draws the item frame.

    private static void drawFrame(Graphics g, MenuScreen screen, boolean focused, boolean enabled) {
        // Frame image 6 serves enabled rows and 7 disabled ones. The render globals are moved
        // inside the frame borders even for unfocused rows, so the label lands in the same place
        // either way; only focused rows actually draw the frame.
        int iconNr = (!enabled) ? 7 : 6;
        originX += Layout.partWidth(iconNr, 16387);
        originY += Layout.partHeight(iconNr, 16385);
        int x = originX;
        int y = originY;
        drawWidth -= Layout.partHeight(iconNr, 16387) + Layout.partWidth(iconNr, 16389);
        drawHeight -= Layout.partHeight(iconNr, 16385) + Layout.partHeight(iconNr, 16391);
        // Locals hold the inset size for the drawing passes below.
        int drawWidth = MenuScreen.drawWidth;
        int drawHeight = MenuScreen.drawHeight;
        if (!focused) {
            return;
        }
        g.setClip(screen.listLeft, screen.listTop, screen.listWidth,
                screen.listHeight);
        // The frame is drawn in four passes, each in its own clipPanel: interior tiles, left and
        // right edges, top and bottom edges, and last the four corners with a full-screen panel.
        Layout.beginFrame(g);
        Layout.clipPanel(g, x, y, drawWidth, drawHeight);
        for (int w = 0; w < drawWidth; w += Layout.partWidth(iconNr, 16388)) {
            for (int h = 0; h < drawHeight; h += Layout.partHeight(iconNr, 16388)) {
                Layout.drawFrame(g, x + w, y + h, iconNr, 16388);
            }
        }
        Layout.endFrame(g);
        Layout.clipPanel(g, 0, y, Layout.screenWidth, drawHeight);
        for (int h = 0; h < drawHeight; h += Layout.partHeight(iconNr, 16387)) {
            Layout.drawFrame(g, x, y + h, iconNr, 16387);
            Layout.drawFrame(g, x + drawWidth, y + h, iconNr, 16389);
        }
        Layout.endFrame(g);
        Layout.clipPanel(g, x, 0, drawWidth, Layout.screenHeight);
        for (int w = 0; w < drawWidth; w += Layout.partWidth(iconNr, 16385)) {
            Layout.drawFrame(g, x + w, y, iconNr, 16385);
            Layout.drawFrame(g, x + w, y + drawHeight, iconNr, 16391);
        }
        Layout.endFrame(g);
        Layout.clipPanel(g, 0, 0, Layout.screenWidth, Layout.screenHeight);
        Layout.drawFrame(g, x, y, iconNr, 16384);
        Layout.drawFrame(g, x + drawWidth, y, iconNr, 16386);
        Layout.drawFrame(g, x, y + drawHeight, iconNr, 16390);
        Layout.drawFrame(g, x + drawWidth, y + drawHeight, iconNr, 16392);
        Layout.endFrame(g);
    }

    private static void drawItem(Graphics g, MenuScreen screen, int lastY, int i, int type, boolean enabled,
                                 boolean focused, int[] item) {
        // Each row is clipped vertically to the list, keeping the horizontal clip drawScreen set.
        g.setClip(g.getClipX(), screen.listTop, g.getClipWidth(), screen.listHeight);
        switch (type) {
            case 104:
                Layout.drawFrame(g, screen.listLeft, lastY, item[3], item[4]);
                break;
            case 101:
                // Outside layout 2, text rows sit in a white box with a black 1-pixel border and
                // are indented 5 pixels, matching the 10 pixels layout added to their height and
                // removed from their wrap width.
                if (screen.layout != 2) {
                    g.setColor(16777215);
                    g.fillRect(originX, originY, drawWidth, drawHeight);
                    g.setColor(0);
                    g.drawRect(originX, originY, drawWidth - 1, drawHeight - 1);
                    originY += 5;
                }
                originX += 5;
                screen.drawLines(g, screen.getItemLines(i), item[5], item[4], 0, Layout.getColor(17), 0);
                break;
            case 103:
                originX += 5;
                screen.drawLines(g, screen.getItemLines(i), 0, item[4], 0, Layout.getColor(17), 0);
                break;
            case 102:
                screen.drawLines(g, screen.getItemLines(i), 3, item[4], 2, Layout.getColor(18), Layout.getColor(19));
                break;
            case 206:
                drawFrame(g, screen, focused, enabled);
                // The player's icon, image 36 + index, is drawn inside the row, and the label is
                // moved right by the icon's width.
                int playerIconNr = 36 + item[3];
                int iconX = Layout.imageWidth(playerIconNr) / 2;
                int iconY = Layout.imageHeight(playerIconNr) / 2 + 3;
                Layout.drawFrame(g, screen.listLeft + iconX, lastY + iconY,
                        playerIconNr, 16441);
                int style = 0;
                int color = 0;
                int shadow = 0;
                if (enabled) {
                    if (focused) {
                        if (type == 202) {
                            style = 1;
                            color = Layout.getColor(7);
                            shadow = Layout.getColor(8);
                        } else {
                            style = 1;
                            color = Layout.getColor(15);
                            shadow = Layout.getColor(16);
                        }
                    } else if (type == 202) {
                        style = 1;
                        color = Layout.getColor(5);
                        shadow = Layout.getColor(6);
                    } else {
                        style = 1;
                        color = Layout.getColor(11);
                        shadow = Layout.getColor(12);
                    }
                } else {
                    color = Layout.getColor(11);
                }
                String name = HG.playerNames[item[3]];
                originX += Layout.imageWidth(playerIconNr);
                drawWidth -= Layout.imageWidth(playerIconNr);
                screen.drawTitle(g, name, 3, style, color, shadow, focused);
                break;
            case 201:
                // Type 201 rows draw a frame only when item[6] is 0, 2 or 3.
                switch (item[6]) {
                    case 3:
                    case 2:
                    case 0:
                        drawFrame(g, screen, focused, enabled);
                        break;
                    default:
                        break;
                }
                // Label colours: disabled rows use colour 11 with no style or shadow; enabled rows
                // use 15/16 when focused and 11/12 otherwise, with 7/8 and 5/6 for type 202.
                int labelStyle = 0;
                int labelColor = 0;
                int labelShadow = 0;
                if (enabled) {
                    if (focused) {
                        if (type == 202) {
                            labelStyle = 1;
                            labelColor = Layout.getColor(7);
                            labelShadow = Layout.getColor(8);
                        } else {
                            labelStyle = 1;
                            labelColor = Layout.getColor(15);
                            labelShadow = Layout.getColor(16);
                        }
                    } else if (type == 202) {
                        labelStyle = 1;
                        labelColor = Layout.getColor(5);
                        labelShadow = Layout.getColor(6);
                    } else {
                        labelStyle = 1;
                        labelColor = Layout.getColor(11);
                        labelShadow = Layout.getColor(12);
                    }
                } else {
                    labelColor = Layout.getColor(11);
                }
                screen.drawTitle(g, Layout.getText(item[3]), 3, labelStyle, labelColor, labelShadow, focused);
                break;
            case 202:
            case 203:
                // Type 202 and 203 rows draw the frame only when focused.
                if (focused) {
                    drawFrame(g, screen, focused, enabled);
                }
                if (type == 203) {
                    // check box in front of the label
                    if (!focused) {
                        // An unfocused check box applies the same inset drawFrame would, so box
                        // and label do not shift when focus changes.
                        originX += Layout.partWidth(6, 16387);
                        drawWidth -= Layout.partHeight(6, 16387) + Layout.partWidth(6, 16389);
                    }
                    int boxWidth = Layout.imageWidth(8);
                    // The box is frame 1 of image 8 when item[6] is 0 and frame 0 otherwise,
                    // followed by 10 pixels before the label.
                    Layout.drawIconAligned(g, originX + 5 + boxWidth / 2, textY, 8, item[6] == 0 ? 1 : 0, 3);
                    originX += boxWidth + 10;
                    drawWidth -= boxWidth + 10;
                }
                labelStyle = 0;
                labelColor = 0;
                labelShadow = 0;
                if (enabled) {
                    if (focused) {
                        if (type == 202) {
                            labelStyle = 1;
                            labelColor = Layout.getColor(7);
                            labelShadow = Layout.getColor(8);
                        } else {
                            labelStyle = 1;
                            labelColor = Layout.getColor(15);
                            labelShadow = Layout.getColor(16);
                        }
                    } else if (type == 202) {
                        labelStyle = 1;
                        labelColor = Layout.getColor(5);
                        labelShadow = Layout.getColor(6);
                    } else {
                        labelStyle = 1;
                        labelColor = Layout.getColor(11);
                        labelShadow = Layout.getColor(12);
                    }
                } else {
                    labelColor = Layout.getColor(11);
                }
                screen.drawTitle(g, Layout.getText(item[3]), 3, labelStyle, labelColor, labelShadow, focused);
                break;
            case 209:
                drawFrame(g, screen, focused, enabled);
                if (focused) {
                    // A focused link gives up one image-8 width on the right.
                    drawWidth -= Layout.imageWidth(8);
                }
                int linkColor = 0;
                int linkShadow = 0;
                if (!enabled) {
                    linkColor = Layout.getColor(11);
                    linkShadow = Layout.getColor(12);
                } else if (focused) {
                    linkColor = Layout.getColor(15);
                    linkShadow = Layout.getColor(16);
                } else {
                    linkColor = Layout.getColor(11);
                    linkShadow = Layout.getColor(12);
                }
                // Link text is raised by a third of the font height; an icon moves the label right
                // by the offset drawItemImage returns, and such labels use alignment 6.
                originY -= Layout.fontHeight(3) / 3;
                originX += drawItemImage(g, item);
                screen.drawTitle(g, Layout.getText(item[3]), (item[5] > 0) ? 6 : 3, 1,
                        linkColor, linkShadow, focused);
                break;
            case 210:
                // Ad images are drawn with the clip reset, so they are not held to the list area.
                Layout.resetClip(g);
                int bannerImageIdx = item[3];
                int bannerAlign = item[4];
                if (AdScreen.getAdImage(bannerImageIdx) != null) {
                    g.drawImage(AdScreen.getAdImage(bannerImageIdx), screen.listLeft + (screen.listWidth >> 1), lastY, bannerAlign);
                }
                break;
            case 205:
                drawFrame(g, screen, focused, enabled && HG.playerTypes[item[3]] != -1);
                int iconNr = 36 + item[3];
                iconX = Layout.imageWidth(iconNr) / 2;
                iconY = Layout.imageHeight(iconNr) / 2 + 3;
                Layout.drawFrame(g, screen.listLeft + iconX, lastY + iconY,
                        iconNr, 16441);
                style = 0;
                color = 0;
                shadow = 0;
                // An off player (type -1) or a disabled row is drawn in colour 11 with image 34
                // over the icon; the label names the player's type, with text 264 for -1 and any
                // value outside 0..3.
                if (!enabled || HG.playerTypes[item[3]] == -1) {
                    color = Layout.getColor(11);
                    Layout.drawImage(g, screen.listLeft + iconX, lastY + iconY, 34);
                } else if (focused) {
                    style = 1;
                    color = Layout.getColor(15);
                    shadow = Layout.getColor(16);
                } else {
                    style = 1;
                    color = Layout.getColor(11);
                    shadow = Layout.getColor(12);
                }
                String text;
                switch (HG.playerTypes[item[3]]) {
                    default:
                        text = Layout.getText(264);
                        break;
                    case 3:
                        text = Layout.getText(261);
                        break;
                    case 2:
                        text = Layout.getText(262);
                        break;
                    case 1:
                        text = Layout.getText(260);
                        break;
                    case 0:
                        text = Layout.getText(263);
                        break;
                }
                originX += Layout.imageWidth(iconNr);
                drawWidth -= Layout.imageWidth(iconNr);
                screen.drawTitle(g, text, 3, style, color, shadow, focused);
                break;
            case 207:
                drawFrame(g, screen, focused, enabled);
                lastY += 3;
                for (int j = 0; j < HG.nameIndices.length; j++) {
                    // Letter slot j sits at (j + 1)/7 of the list width.
                    int x = screen.listLeft + (j + 1) * screen.listWidth / 7;
                    if (j != HG.letterCursor || !focused) {
                        Layout.drawString(g, x, lastY, HG.letters[HG.nameIndices[j]],
                                5, 17, 1, Layout.getColor(15), Layout.getColor(16));
                    } else if ((HG.elapsedTime - HG.lastInputTime)
                            / (Math.max(5, 1) * 20) % 3 != 0) {
                        Layout.drawString(g, x, lastY, "_", 5, 17, 1,
                                16776960, Layout.getColor(16)); // 0xffff00
                    } else {
                        Layout.drawString(g, x, lastY, HG.letters[HG.nameIndices[j]],
                                5, 17, 1, 16776960, Layout.getColor(16));
                    }
                }
                break;
            case 208:
                drawFrame(g, screen, focused, enabled);
                int counterStyle = 0;
                int counterColor = 0;
                int counterShadow = 0;
                if (!enabled) {
                    counterColor = Layout.getColor(11);
                } else if (focused) {
                    counterStyle = 1;
                    counterColor = Layout.getColor(15);
                    counterShadow = Layout.getColor(16);
                } else {
                    counterStyle = 1;
                    counterColor = Layout.getColor(11);
                    counterShadow = Layout.getColor(12);
                }
                // The label is the formatted String that layout and handleKey store in itemData.
                screen.drawTitle(g, String.valueOf(screen.getItemData(i)), 3, counterStyle, counterColor, counterShadow,
                        focused);
                break;
            case 204:
                drawFrame(g, screen, focused, enabled);
                textY = lastY;
                // Shows value item[5] as a percentage of max item[4] above a track over the middle
                // 8/10 of the list, with end ticks and a knob shadowed 2 pixels right and down.
                // Example: listWidth 200, value 50, max 100: the track starts 20 pixels in and is
                // 161 wide, and barPosition = 160 * 50 / 100 + 20 + 1 = 101, so the knob covers
                // 98..103.
                int valuePercent = item[5] * 100 / item[4];
                screen.drawItemText(g, new StringBuffer().append(String.valueOf(valuePercent)).append("%").toString(),
                        (focused) ? Layout.getColor(15) : Layout.getColor(11), Layout.getColor(12), textY + 2);
                lastY += Layout.fontHeight(3);
                originY = lastY + 1;
                g.setColor(Layout.getColor(21));
                g.fillRect(screen.listLeft + screen.listWidth / 10, originY + 5 - 1,
                        (screen.listWidth << 3) / 10 + 1, 2);
                g.setColor(Layout.getColor(20));
                g.fillRect(screen.listLeft + screen.listWidth / 10, originY, 1, 10);
                g.setColor(Layout.getColor(20));
                g.fillRect(screen.listRight - screen.listWidth / 10 - 1, originY, 1, 10);
                int barPosition = (screen.listWidth << 3) / 10 * valuePercent / 100
                        + screen.listWidth / 10 + 1;
                g.setColor(Layout.getColor(12));
                g.fillRect(screen.listLeft + barPosition - 1, originY + 2, 6, 10);
                g.setColor(Layout.getColor(22));
                g.fillRect(screen.listLeft + barPosition - 3, originY, 6, 10);
                break;
            default:
                break;
        }
    }

    // ---------------------------------------------------------------------
    // Settings
    // ---------------------------------------------------------------------

    public static byte[] defaultSaveData() {
        // Default 12-byte save: slots 4 and 5, the slider slots setSliderValue handles, start at
        // 100, slots 7 and 9 at 1, slot 11 at 10, and the rest at 0.
        byte[] data = new byte[12];
        data[6] = 0;
        data[7] = 1;
        data[7] = 1;
        data[8] = 0;
        data[9] = 1;
        data[10] = 0;
        data[11] = 10;
        data[4] = 100;
        data[5] = 100;
        return data;
    }

    /**
     * Applies a slider value: the sliders in slots 4 and 5 also switch
     * settings 1 and 2 and set the matching volume.
     */
    private static void setSliderValue(int[] item, int value) {
        // At the slider's minimum item[3] the matching switch byte (slot 1 for the slot 4 slider,
        // slot 2 for the slot 5 slider) is stored as 0, otherwise as 1. Then slot 4 calls
        // Layout.setVolume with a value picked by HG.gameMode and slot 5 with 3; other slots stop
        // after the switch step.
        if (value == item[3]) {
            if (item[6] == 4) {
                HG.storeSaveByte(1, 0);
            }
            if (item[6] == 5) {
                HG.storeSaveByte(2, 0);
            }
        } else {
            if (item[6] == 4) {
                HG.storeSaveByte(1, 1);
            }
            if (item[6] == 5) {
                HG.storeSaveByte(2, 1);
            }
        }
        if (item[6] == 4 || item[6] == 5) {
            if (item[6] == 4) {
                switch (HG.gameMode) {
                    case 1:
                        Layout.setVolume(item[6], 4);
                        return;
                    case 2:
                        Layout.setVolume(item[6], 8);
                        return;
                    case 3:
                        Layout.setVolume(item[6], 13);
                        return;
                    case 4:
                        Layout.setVolume(item[6], 18);
                        return;
                    default:
                        Layout.setVolume(item[6], 2);
                        return;
                }
            }
            Layout.setVolume(item[6], 3);
        }
    }

    // ---------------------------------------------------------------------
    // Banner handler
    // ---------------------------------------------------------------------

    private static String readString(DataInputStream stream) throws IOException {
        // Reads a big-endian short length and then that many bytes, decoded with the platform's
        // default charset.
        byte[] bytes = new byte[stream.readShort()];
        stream.read(bytes);
        return new String(bytes);
    }

    public static void onBannerCommand(int command, int arg) {
        if (handler != null) {
            // Command 11 opens the banner URL; for style 2 it is first replaced by linkUrls[arg].
            switch (command) {
                case 11:
                    if (handler.style == 2) {
                        handler.url = Banner.linkUrls[arg];
                    }
                    Layout.openLink(handler.url);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Creates the optional banner handler and loads its settings.
     */
    public static void loadBanner() {
        try {
            // The class is created by reflection, and any Throwable is swallowed, leaving handler
            // as it was.
            if ((handler = (Banner) Class.forName("game.Banner").newInstance()) != null) {
                Banner banner = handler;
                DataInputStream stream = null;
                try {
                    stream = new DataInputStream(Layout.openResource("/mi"));
                    // Resource /mi starts with a length-prefixed code string, replaced by text 243
                    // when empty, then a style byte read as an ASCII digit (read() - 48).
                    String code = readString(stream);
                    if (code.length() == 0) {
                        code = Layout.getText(243);
                    }
                    banner.itemId = Layout.parseNumber(code, false);
                    banner.style = stream.read() - 48;
                    // Style 0 reads a URL, style 1 the name of an application property holding it,
                    // and style 2 a game list of name, link and description strings followed by
                    // optional link entries; any other style or any read error sets style -1.
                    switch (banner.style) {
                        case 0:
                            banner.url = readString(stream);
                            break;
                        case 1: {
                            String property = readString(stream);
                            banner.url = HG.instance.getAppProperty(property);
                            break;
                        }
                        case 2:
                            banner.gameCount = stream.read();
                            banner.gameNames = new String[banner.gameCount];
                            banner.gameDescriptions = new String[banner.gameCount];
                            banner.gameLinks = new String[banner.gameCount];
                            Banner.fontId = 1;
                            for (int i = 0; i < banner.gameCount; i++) {
                                banner.gameNames[i] = readString(stream);
                                banner.gameLinks[i] = readString(stream);
                                banner.gameDescriptions[i] = readString(stream);
                            }
                            // Only when link entries exist are the softkey strip and splash image
                            // loaded; the strip holds six frames side by side, so one banner is a
                            // sixth of its width.
                            if ((Banner.linkCount = stream.read()) > 0) {
                                Banner.linkCodes = new int[Banner.linkCount];
                                Banner.linkUrls = new String[Banner.linkCount];
                                for (int i = 0; i < Banner.linkCount; i++) {
                                    Banner.linkCodes[i] = Layout.parseNumber(readString(stream), false);
                                    Banner.linkUrls[i] = readString(stream);
                                }
                                Banner.bannerWidth = (Banner.bannerImage = Image.createImage("/mg/softkeyicons.png")).getWidth() / 6;
                                Banner.bannerHeight = Banner.bannerImage.getHeight();
                                Banner.splashWidth = (Banner.splashImage = Image.createImage("/mg/mgsplash.png")).getWidth();
                                Banner.splashImage.getHeight();
                            }
                            // Six int codes follow; drawBackground and drawBannerPage pass them to
                            // fillScreen and setColor.
                            banner.itemCodes = new int[6];
                            for (int i = 0; i < 6; i++) {
                                banner.itemCodes[i] = stream.readInt();
                            }
                            break;
                        default:
                            banner.style = -1;
                            break;
                    }
                } catch (Exception e) {
                    banner.style = -1;
                } finally {
                    try {
                        stream.close();
                    } catch (Exception e) {
                    }
                }
            }
        } catch (Throwable e) {
        }
    }

    private static Image loadImage(String name) {
        Image image;
        try {
            new StringBuffer();
            // Loads /mg/ + name and gives null when the image cannot be created.
            image = Image.createImage(new StringBuffer().append("/mg/").append(name).toString());
        } catch (Exception e) {
            new StringBuffer();
            image = null;
        }
        return image;
    }

    public static void updateBanner() {
        if (handler != null) {
            // Called per tick: the delay counts down by 20 until it reaches 0, after which a
            // description taller than the detail area scrolls one pixel per call. Example: the
            // 1500 set by openBannerPage lasts 75 calls.
            if (Banner.detailLines != null && Banner.scrollDelay <= 0) {
                if (Banner.detailLines.length * Layout.fontHeight(Banner.fontId) > Banner.detailHeight) {
                    Banner.scrollOffset++;
                }
            } else {
                Banner.scrollDelay -= 20;
            }
        }
    }

    /**
     * Prepares the detail page of the selected banner game.
     */
    public static void openBannerPage() {
        if (handler != null) {
            Banner banner = handler;
            // The softkey strip is loaded here when loadBanner did not load it.
            if (Banner.bannerImage == null) {
                Banner.bannerWidth = (Banner.bannerImage = loadImage("softkeyicons.png")).getWidth() / 6;
                Banner.bannerHeight = Banner.bannerImage.getHeight();
            }
            // Game images are numbered from 1: selection 0 loads /mg/game1.png.
            Banner.gameImage = loadImage(new StringBuffer().append("game").append(banner.selectedIndex + 1).append(".png").toString());
            // The description is wrapped to the width between the left and right side banners and
            // shown from just below the game image down to the bottom banners; scrolling waits for
            // the delay.
            Banner.detailWidth = Layout.screenWidth - (Banner.bannerWidth << 1);
            Banner.detailLines = Layout.wrapText(banner.gameDescriptions[banner.selectedIndex], Layout.getFont(Banner.fontId), Banner.detailWidth);
            Banner.scrollOffset = 0;
            Banner.scrollDelay = 1500;
            Banner.imageWidth = Banner.gameImage.getWidth();
            Banner.imageHeight = Banner.gameImage.getHeight();
            Banner.imageX = (Layout.screenWidth - Banner.imageWidth) / 2;
            Banner.imageY = 4;
            Banner.detailTop = 8 + Banner.imageHeight;
            Banner.detailLeft = Banner.bannerWidth;
            Banner.detailHeight = Layout.screenHeight - (Banner.detailTop + Banner.bannerHeight);
            HG.changeScreen(1);
        }
    }

    public static void drawBannerPage(Graphics g) {
        if (handler != null) {
            Banner banner = handler;
            if (banner.itemCodes != null) {
                Layout.fillScreen(g, banner.itemCodes[0]);
                Layout.resetClip(g);
                if (Banner.gameImage != null) {
                    g.drawImage(Banner.gameImage, Banner.imageX, Banner.imageY, 20);
                    g.setClip(Banner.detailLeft, Banner.detailTop, Banner.detailWidth, Banner.detailHeight);
                    g.setColor(banner.itemCodes[1]);
                    Layout.setFont(g, Banner.fontId);
                    int lineHeight = Layout.fontHeight(Banner.fontId);
                    // long descriptions scroll in a loop with two blank lines
                    int rows = lineHeight * Banner.detailLines.length > Banner.detailHeight
                            ? Banner.detailLines.length + 2 : Banner.detailLines.length;
                    int y = Banner.detailTop - Banner.scrollOffset % lineHeight;
                    int line = Banner.scrollOffset / lineHeight % rows;
                    for (int row = 0; row < rows; row++) {
                        if (line < Banner.detailLines.length) {
                            g.drawString(Banner.detailLines[line],
                                    (Layout.screenWidth - Layout.textWidth(Banner.detailLines[line], Layout.getFont(Banner.fontId))) / 2, y, 20);
                        }
                        y += lineHeight;
                        if (++line >= rows) {
                            line = 0;
                        }
                    }
                    Banner.drawBanner(g, 5, 0, (Layout.screenHeight - Banner.bannerHeight) / 2);
                    Banner.drawBanner(g, 4, Layout.screenWidth - Banner.bannerWidth, (Layout.screenHeight - Banner.bannerHeight) / 2);
                    // The open banner is drawn only when the game has a non-empty link.
                    if (banner.gameLinks[banner.selectedIndex] != null && banner.gameLinks[banner.selectedIndex].length() > 0) {
                        Banner.drawBanner(g, 0, 0, Layout.screenHeight - Banner.bannerHeight);
                    }
                    Banner.drawBanner(g, 1, Layout.screenWidth - Banner.bannerWidth, Layout.screenHeight - Banner.bannerHeight);
                }
            }
        }
    }

    public static void drawBannerWait(Graphics g) {
        if (handler != null) {
            // Fills with 0 and centres text 267 in font 1.
            Layout.fillScreen(g, 0);
            g.setColor(-1);
            Layout.drawString(g, Layout.screenWidth / 2, Layout.screenHeight / 2, Layout.getText(267), 1, 3, 0, -1, -1);
        }
    }

    public static boolean handleBannerKey(int key, boolean repeat) {
        if (handler == null) {
            return false;
        }
        Banner banner = handler;
        boolean handled = true;
        // Repeats are consumed without action. Keys 3 and 4 step through the games with wraparound
        // and start loading the new one, 6 and 7 open its link when non-empty, 8 returns to screen
        // 0 and posts command 0, and other keys stay unhandled.
        if (!repeat) {
            switch (key) {
                case 3:
                    if (banner.selectedIndex > 0) {
                        banner.selectedIndex--;
                    } else {
                        banner.selectedIndex = banner.gameCount - 1;
                    }
                    HG.startLoading(2, banner.selectedIndex, -1);
                    break;
                case 4:
                    if (banner.selectedIndex < banner.gameCount - 1) {
                        banner.selectedIndex++;
                    } else {
                        banner.selectedIndex = 0;
                    }
                    HG.startLoading(2, banner.selectedIndex, -1);
                    break;
                // the left key, whose "open" icon the page shows, opens the link as 5 does
                case 7:
                case 6:
                    if (banner.gameLinks[banner.selectedIndex] != null && banner.gameLinks[banner.selectedIndex].length() > 0) {
                        Layout.openLink(banner.gameLinks[banner.selectedIndex]);
                    }
                    break;
                case 8:
                    HG.changeScreen(0);
                    HG.postCommand(0);
                    break;
                default:
                    handled = false;
                    break;
            }
        }
        return handled;
    }
}
