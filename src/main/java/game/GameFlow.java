/*
 * Runs one table of a betting game in which each seat rolls five pieces with faces 1 to 6 and
 * keeps some of them. The game moves through numbered screens: enterState sets up each screen,
 * updateState advances it every tick and makes the computer seats' choices, paint draws it,
 * handleAction reacts to keys, and exitState clears the text. All state is static and shared by
 * these methods, chiefly the seats in SidePanel.panels, the active and first seats, the pot in
 * cash, currentBet and limit, and the turns stack that queues the seats still to act. A deal runs
 * through antes, betting rounds and rolls, and then scoreHand ranks the kept faces and the pot is
 * split in layers. After that, seats with nothing left are removed one at a time until one seat
 * remains.
 */
package game;

import java.util.Stack;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameFlow {

	/**
	 * The seat whose turn it is. Most handlers read and change it, and several paint and update
	 * paths dereference it without a null check, so it must be set before the first deal screen.
	 */
	private static SidePanel active;
	/**
	 * The seat that opens each betting round and roll order. advanceOrEliminate moves it one seat
	 * on after each deal, and the pot remainder is handed out starting from the seat after it.
	 */
	private static SidePanel first;
	/**
	 * The seat whose pieces drawPieces draws. prepareRoll sets it from active when a roll begins.
	 */
	private static SidePanel roller;
	/**
	 * The seat just removed from panels. Screen 532 still draws and moves it after it has left the
	 * list, and beginTurn clears it.
	 */
	private static SidePanel eliminated;
	/**
	 * The sole winner of the last pot layer, or the last seat standing. It is null when a layer is
	 * tied, and beginTurn clears it.
	 */
	private static SidePanel winner;
	/**
	 * A row of piece icons for the active seat, shown under the score menu while menuOpen is true.
	 */
	private static SpriteQueue menuToken;
	/**
	 * The pot sprite. updatePotPile chooses its frame from cash, and several effect lists append
	 * it so it is drawn over the coins.
	 */
	private static SpriteQueue potPile = new SpriteQueue();
	/**
	 * The piece under the cursor on screen 525, moved with Puck.nextActive and Puck.prevActive. It
	 * is null when nothing is selectable.
	 */
	private static Puck selectedTile;
	/**
	 * The rolling seat's pieces in depth order, read by drawTopBar and by the hand text.
	 * prepareRoll writes one slot per card of the active seat into its five slots.
	 */
	private static Puck[] hand = new Puck[5];
	/**
	 * Seats still to act. Both fill loops insert at index 0, so pop hands them back in the order
	 * they were walked.
	 */
	private static Stack turns = new Stack(); // <SidePanel>

	/**
	 * Sprites that updateEffects moves and drawEffects draws. Each build method, and the ante
	 * setup, empties and refills it.
	 */
	private static Vector effects = new Vector(); // <SpriteQueue>
	/**
	 * Six table markers placed on an ellipse by layoutPlayers and drawn through drawMarkers.
	 */
	private static Vector tokens = new Vector(); // <SpriteQueue>

	/**
	 * The seats that did not pass at showdown, sorted by handScore with the best first.
	 */
	private static Vector chosen = new Vector(); // <SidePanel>
	/**
	 * The seats that win the current pot layer, which are the best and equal scores among seats
	 * with a contribution left.
	 */
	private static Vector pending = new Vector(); // <SidePanel>
    /**
     * The smoothed cursor position in pixels, moved a little toward the selected piece on each
     * frame.
     */
    private static int aimX, aimY;

	/**
	 * Incremented once per deal by beginTurn and reset by startRound.
	 */
	private static int dealCount;
    /**
     * Wrapped message lines that paint centres on screen. Every exitState clears them, and on
     * screen 525 any key press that acts clears them too.
     */
    private static String[] topLines;

	/**
	 * Wrapped lines drawn around three quarters of the way down the screen. They are set on screen
	 * 514 and cleared by exitState.
	 */
	private static String[] bottomLines;
    /**
     * Set by toggleMenu and cleared by checkTurnEnd and showScoreMenu. While it is set, paint
     * shows menuToken on screens 516 to 519.
     */
    private static boolean menuOpen;
	/**
	 * The total every seat must have put in this deal. A seat owes currentBet minus its counter,
	 * and pot splitting lowers it layer by layer.
	 */
	private static int currentBet;

	/**
	 * The cap on currentBet. beginTurn zeroes it and each entry to screen 516 raises it by step.
	 */
	private static int limit;
	/**
	 * The pot. Antes, calls and raises add to it, and the showdown split moves it into the seats'
	 * stage values until it is zero.
	 */
	private static int cash;
	public static int attempts;
	/**
	 * The amount limit grows by in each betting round. startRound sets it from HG.opponentChoice /
	 * 4.
	 */
	private static int step = 4;
	/**
	 * The text id of the hand description drawn in the top bar, taken from handMessageId.
	 */
	private static int handTextId;
	/**
	 * A System.currentTimeMillis time before which the reminder in screen 521 is not shown again.
	 */
	private static long nextAdAt = -1;
	/**
	 * Scratch face counts used only by scoreHand, where index 0 holds face 1 and index 5 holds
	 * face 6. A piece frame outside 0 to 5 would throw here.
	 */
	private static int[] tally = new int[6];
	/**
	 * The HG.elapsedTime of the last payOneCoin step.
	 */
	private static int lastTick;

	/**
	 * Starts a roll for active. It launches its pieces, copies them into hand and clears every
	 * scored flag, so that handTextId then describes only the pieces already removed in earlier
	 * rolls. selectedTile is reset because the old selection no longer applies.
	 */
	private static void prepareRoll() {
		roller = active;
		Shake.reset();
		Puck.launchAll(active.cards);
		for (int i = 0; i < active.cards.length; i++) {
			hand[i] = active.cards[i];
			active.cards[i].scored = false;
		}
		Puck.sortByDepth(hand);
		handTextId = handMessageId(scoreHand(hand, false));
		selectedTile = null;
	}

	/**
	 * Places the seats in equal columns across the board and picks each seat's state. cx is the
	 * centre of the first column: with width 240 and two seats, boardWidth is 216, cx is 12 + 54 =
	 * 66, and the second seat sits at 66 + 108 = 174.
	 */
	private static void layoutPlayers() {
		int cx = (Layout.screenWidth - boardWidth()) / 2 + boardWidth() / SidePanel.panels.size() / 2;
		for (int i = 0; i < SidePanel.panels.size(); i++) {
			SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
			int yOffset = 0;
			switch (SidePanel.panels.size()) {
			// With three seats the middle one is raised by a sixth of the ellipse's half height.
			// With four seats the two middle ones are raised by an eighth of it.
			case 3:
				switch (i) {
				case 1:
					yOffset = -Layout.screenHeight / 4 / 2 / 3;
					break;
				default:
					break;
				}
				break;
			case 4:
				switch (i) {
				case 1:
				case 2:
					yOffset = -Layout.screenHeight / 4 / 2 / 4;
					break;
				default:
					break;
				}
				break;
			default:
				break;
			}
			sp.setPosition(cx + (boardWidth() / SidePanel.panels.size()) * i, boardTop() + yOffset);
			// The first half of the seats, rounded down, gets state 1 and the rest get state 0.
			// With three seats only seat 0 gets state 1.
			if (i < SidePanel.panels.size() / 2) {
				sp.state = 1;
			} else {
				sp.state = 0;
			}
		}

		// Six marker sprites, images 110 to 115, are each inserted at a random index, so the order
		// is shuffled before they are placed.
		tokens.removeAllElements();
		for (int i = 0; i < 6; i++) {
			SpriteQueue q = new SpriteQueue();
			q.addBare(110 + i);
			tokens.insertElementAt(q, Layout.random(tokens.size() + 1));
		}
		for (int i = 0; i < 6; i++) {
			int sx = Layout.screenWidth / 2;
			int sy = boardTop() + Layout.screenHeight / 4 / 2 + Layout.screenHeight / 40;
			// The angles are spaced 42 apart from 64, with up to 20 added at random. The sin and
			// cos products are divided by 65536, the fixed-point scale of those results, and each
			// point gets up to 3 pixels of jitter.
			int angle = i * 42 + 64 + Layout.random(21);
			int rx = (boardWidth() - Layout.screenHeight / 40) / 4;
			int ry = (Layout.screenHeight / 4 - Layout.screenHeight / 40) / 4;
			int px = sx + ((Layout.cos(angle) * rx + Layout.sin(angle) * rx) / 65536 + Layout.random(4));
			int py = sy + ((Layout.sin(angle) * ry - Layout.cos(angle) * ry) / 65536 - Layout.random(4));
			SpriteQueue q = (SpriteQueue) tokens.elementAt(i);
			q.setPosition(px, py);
		}
		// Sorting by y afterwards lets markers lower on the table overlap the higher ones.
		sortSprites(tokens);
	}

	/**
	 * Starts a new game with two seats. It resets the pot and deal count, makes the first seat
	 * both active and first, and opens the first deal. enterState 513 calls layoutPlayers after it
	 * because SidePanel.setup replaces the seats.
	 */
	private static void startRound() {
		SidePanel.setup(2);
		menuToken = new SpriteQueue();
		dealCount = 0;
		cash = 0;
		step = HG.opponentChoice / 4;
		active = first = (SidePanel) SidePanel.panels.firstElement();
		Layout.playSound(8);
		beginTurn();
	}

	/**
	 * Resets the per-deal state of every seat. Whatever winnings payOneCoin has not yet moved from
	 * stage are folded into count here, so no winnings are lost. Clearing counter, paused and the
	 * piece flags readies each seat for the antes on screen 515.
	 */
	private static void beginTurn() {
		dealCount++;
		currentBet = 0;
		attempts = 0;
		limit = 0;
		eliminated = null;
		winner = null;
		for (int i = 0; i < SidePanel.panels.size(); i++) {
			SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
			sp.setPhase(0);
			sp.count += sp.stage;
			sp.counter = 0;
			sp.paused = false;
			sp.stage = 0;
			sp.handScore = 0;
			for (int c = 0; c < sp.cards.length; c++) {
				sp.cards[c].removed = false;
				sp.cards[c].scored = false;
			}
		}
	}

	private static void updatePotPile() {
		// The pile sits two thirds of the way down the board ellipse, less a fortieth of the
		// screen height.
		potPile.setPosition(Layout.screenWidth / 2, boardTop() + (Layout.screenHeight / 4 << 1) / 3 - Layout.screenHeight / 40);
		potPile.clearItems();
		// The potPile frame grows with the pot: 0, 1 to 4, 5 to 9, then 10 and more.
		if (cash == 0) {
			potPile.addAt(95, 0);
		} else if (cash < 5) {
			potPile.addAt(95, 1);
		} else if (cash < 10) {
			potPile.addAt(95, 2);
		} else {
			potPile.addAt(95, 3);
		}
	}

	/**
	 * Fills sq with a row for sp centred on sq's position. The row has a left cap (91), a slot and
	 * a face per card (92 and 94), and a right cap (93). A kept or removed card shows face frame +
	 * 1, and any other card shows frame 0. With withNameFx the row shifts right by half the
	 * portrait width, the portrait is put at topX, and sprite 109 with coin 106 is added when
	 * stage > 0, or sprite 108 when count is 0.
	 */
	private static void buildPieceRow(SpriteQueue sq, SidePanel sp, boolean withNameFx) {
		sq.clearItems();
		// For five cards 10 pixels wide, startX is -5 / 2 * 10 = -20, so the faces are centred at
		// -20, -10, 0, 10 and 20.
		int startX = -sp.cards.length / 2 * Layout.imageWidth(94);
		int topX = startX - Layout.imageWidth(94) / 2 - Layout.imageWidth(sp.playerSprite) / 2;
		if (withNameFx) {
			startX += Layout.imageWidth(sp.playerSprite) / 2;
		}
		sq.addItem(91, 0, startX - Layout.imageWidth(94) / 2, 0);
		for (int i = 0; i < sp.cards.length; i++) {
			sq.addItem(92, 0, startX, 0);
			if (sp.cards[i].removed || sp.cards[i].scored) {
				sq.addItem(94, sp.cards[i].frame + 1, startX, 0);
			} else {
				sq.addItem(94, 0, startX, 0);
			}
			startX += Layout.imageWidth(94);
		}
		sq.addItem(93, 0, startX - Layout.imageWidth(94) / 2, 0);
		if (withNameFx) {
			if (sp.stage > 0) {
				sq.addItem(109, 0, Layout.imageWidth(sp.playerSprite) / 2, -Layout.imageWidth(92));
				sq.addItem(106, 0, startX, 0);
			} else if (sp.count == 0) {
				sq.addItem(108, 0, Layout.imageWidth(sp.playerSprite) / 2, -Layout.imageWidth(92));
			}
			sq.addItem(sp.playerSprite, 0, topX, 0);
		}
	}

	/**
	 * Rebuilds turns from the seats that may still bet. It walks from index(active) + start,
	 * wrapping, and stops when it comes back to active, so start 0 includes active first and start
	 * 1 leaves active out. A seat qualifies if it has not passed, still has count, and its counter
	 * is not equal to limit.
	 */
	private static void selectNext(int start) {
		turns.removeAllElements();
		int i = SidePanel.panels.indexOf(active) + start;
		SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i % SidePanel.panels.size());
		for (;;) {
			if (!sp.paused && sp.counter != limit && sp.count != 0) {
				turns.insertElementAt(sp, 0);
			}
			i++;
			sp = (SidePanel) SidePanel.panels.elementAt(i % SidePanel.panels.size());
			if (sp != active) {
				continue;
			} else {
				break;
			}
		}
	}

	/**
	 * Builds one sliding row per ranked seat. Even rows come from two screen widths to the left
	 * and odd rows from two to the right, and all end at the centre. Row i lands at (i + 1) *
	 * height / (n + 1): with two seats and height 300, at 100 and 200.
	 */
	private static void buildWinnerRows() {
		effects.removeAllElements();
		for (int i = 0; i < chosen.size(); i++) {
			SidePanel sp = (SidePanel) chosen.elementAt(i);
			SpriteQueue sq = new SpriteQueue();
			buildPieceRow(sq, sp, true);
			int multiplier = i % 2 == 1?2:-2;
			sq.setAll(Layout.screenWidth *multiplier, (i + 1) * Layout.screenHeight / (chosen.size() + 1), Layout.screenWidth / 2, (i + 1) * Layout.screenHeight / (chosen.size() + 1));
			sq.setDelay(200, 1000);
			effects.addElement(sq);
		}
	}

	private static void buildRankEffects() {
		int delay = 0;
		effects.removeAllElements();
		for (int i = 0; i < SidePanel.panels.size(); i++) {
			SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
			// One coin per unit of stage flies from around the potPile to the seat, each starting
			// 200 ms after the previous one.
			for (int e = 0; e < sp.stage; e++) {
				delay += 200;
				SpriteQueue sq = new SpriteQueue();
				sq.addBare(106);
				int dstX = sp.cardX() + Layout.randomRange(-Layout.screenWidth / 20, Layout.screenWidth / 20);
				int dstY = sp.cardY() + Layout.randomRange(-Layout.screenWidth / 20, Layout.screenWidth / 20);
				sq.setAll(potPile.curX + Layout.randomRange(-Layout.screenWidth / 10,	Layout.screenWidth / 10),
						potPile.curY + Layout.randomRange(-Layout.screenHeight / 10,	Layout.screenHeight / 10), dstX, dstY);
				sq.setDelay(delay, Layout.randomRange(500, 1000));
				effects.addElement(sq);
			}
		}
		effects.addElement(potPile);
	}

	/**
	 * Builds the coin rain for the final champion.
	 */
	private static void buildCoinEffects() {
		int delay = 0;
		effects.removeAllElements();
		// winner must be set here. There is one falling coin per unit of winner's stage plus count,
		// each starting above the screen up to two widths to either side.
		for (int i = 0; i < winner.stage + winner.count; i++) {
			delay += 200;
			SpriteQueue sq = new SpriteQueue();
			sq.addBare(106);
			int srcX = Layout.screenWidth * Layout.randomRange(-2, 2);
			int srcY = -Layout.screenHeight;
			sq.setAll(srcX, srcY, Layout.screenWidth / 2 + Layout.randomRange(-Layout.screenWidth / 5, Layout.screenWidth / 5), boardTop() + Layout.randomRange((Layout.screenHeight / 40 << 1),	Layout.screenWidth / 10));
			// Each coin's start delay is random between a tenth of the running delay and the full
			// delay, so later coins may begin before earlier ones.
			sq.setDelay(Layout.randomRange(delay / 10, delay), Layout.randomRange(1000, 2000));
			effects.addElement(sq);
		}
	}

	// Orders the sprites by their y position so lower ones are drawn on top.
	private static void sortSprites(Vector items) {
		for (;;) {
			boolean swapped = false;
			for (int i = 1; i < items.size(); i++) {
				SpriteQueue sq1 = (SpriteQueue) items.elementAt(i);
				SpriteQueue sq2 = (SpriteQueue) items.elementAt(i - 1);
				if (sq1.curY < sq2.curY) {
					// Moving sq1 in front of sq2 swaps the two neighbours. Full passes repeat
					// until one makes no swap, and because the test is strict, sprites with equal
					// y keep their order.
					items.removeElement(sq1);
					items.insertElementAt(sq1, items.indexOf(sq2));
					swapped = true;
				}
			}
			if (!swapped) {
				break;
			}
		}
	}

	/**
	 * Returns true when at most one seat has not passed. With three seats and two passed, 2 >= 2
	 * gives true.
	 */
	private static boolean onlyOneLeft() {
		int count = 0;
		for (int i = 0; i < SidePanel.panels.size(); i++) {
			SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
			if (sp.paused) {
				count++;
			}
		}
		if (count >= SidePanel.panels.size() - 1) {
			return true;
		}
		return false;
	}

	/**
	 * Returns true when every seat except skip has either passed or has no count left, so no other
	 * seat could answer a raise.
	 */
	private static boolean othersFinished(SidePanel skip) {
		int count = 0;
		for (int i = 0; i < SidePanel.panels.size(); i++) {
			SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
			if (sp != skip && (sp.paused || sp.count == 0)) {
				count++;
			}
		}
		if (count >= SidePanel.panels.size() - 1) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs after a pot has been paid out. It removes the first seat with neither count nor pending
	 * stage and shows screen 532, and it returns after that single removal. Screen 532's key
	 * handler calls this method again, so several broke seats go one per key press. When one seat
	 * is left it becomes winner on screen 530; otherwise a new deal starts with first moved one
	 * seat on.
	 */
	private static void advanceOrEliminate() {
		for (int i = 0; i < SidePanel.panels.size(); i++) {
			SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
			if (sp.count == 0 && sp.stage == 0) {
				SidePanel.panels.removeElement(sp);
				eliminated = sp;
				HG.changeScreen(532);
				return;
			}
		}
		if (SidePanel.panels.size() <= 1) {
			winner = (SidePanel) SidePanel.panels.firstElement();
			HG.changeScreen(530);
			return;
		}
		// beginTurn must run before first moves and before screen 515, because it folds stage into
		// count and the antes on 515 take one unit from each count.
		beginTurn();
		int next = (SidePanel.panels.indexOf(first) + 1) % SidePanel.panels.size();
		first = (SidePanel) SidePanel.panels.elementAt(next);
		HG.changeScreen(515);
	}

	/**
	 * Ends the active seat's roll and picks the next screen. Except when it is called from screen
	 * 520, it first labels active from the count Puck.countOut gives: 0 gives text 310, 1 to 4
	 * gives text 311 with kept_count filled in, and 5 or more gives 309. A queued seat then rolls
	 * next, and an empty queue means the rolling round is over and attempts goes up.
	 */
	private static void finishTurn() {
		if (HG.getScreen() != 520) {
			int remaining = Puck.countOut(active.cards);
			String msg;
			if (remaining == 0) {
				msg = Layout.getText(310);
				Layout.playSound(11);
			} else if (remaining < 5) {
				HG.settings.put("kept_count", String.valueOf(remaining));
				msg = Layout.formatText(Layout.getText(311),	HG.settings);
				Layout.stopSound(23);
				Layout.playSound(23);
			} else {
				msg = Layout.getText(309);
				Layout.stopSound(23);
				Layout.playSound(23);
			}
			active.setLabel(msg, 1500, Layout.screenWidth / 2);
		}
		if (turns.size() > 0) {
			SidePanel cur = active;
			active = (SidePanel) turns.pop();
			// Coming from screen 520 or 526, or after a computer seat, the next seat goes straight
			// to 521. After a human seat a transition runs instead.
			if (HG.getScreen() == 520 || HG.getScreen() == 526 || !cur.isHuman()) {
				HG.changeScreen(521);
			} else {
				HG.startTransition(444, 12809);
				Layout.playSound(10);
			}
		} else {
			attempts++;
			// After the last roll the next betting round begins: a human active seat goes through
			// a transition, and a computer one goes straight to screen 516.
			if (active.isHuman()) {
				HG.startTransition(444, 12804);
				Layout.playSound(10);
			} else {
				HG.changeScreen(516);
			}
		}
	}

	/**
	 * Runs after each betting action, or when screen 516 times out. If a seat is queued, it is
	 * popped and marked with phase 1, and screen 517 asks it to act, unless all but one seat have
	 * passed. With nobody queued, the game rolls again on screen 520 while some seat still holds
	 * pieces and attempts is at most 2. Every other case goes through transition 12815.
	 */
	private static void checkTurnEnd() {
		menuOpen = false;
		for (int i = 0; i < SidePanel.panels.size(); i++) {
			SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
			sp.setPhase(0);
		}
		if (turns.size() > 0) {
			active = (SidePanel) turns.pop();
			active.setPhase(1);
			if (!onlyOneLeft()) {
				HG.changeScreen(517);
				return;
			}
			HG.startTransition(444, 12815);
			Layout.playSound(9);
			return;
		}
		if (!onlyOneLeft()) {
			boolean allRemoved = true;
			for (int i = 0; i < SidePanel.panels.size(); i++) {
				SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
				boolean allSelected = true;
				for (int c = 0; c < sp.cards.length; c++) {
					if (!sp.cards[c].removed) {
						allSelected = false;
						break;
					}
				}
				if (!allSelected) {
					allRemoved = false;
					break;
				}
			}
			if (!allRemoved) {
				if (attempts <= 2) {
					HG.changeScreen(520);
					return;
				}
				HG.startTransition(444, 12815);
				Layout.playSound(9);
				return;
			}
		}
		HG.startTransition(444, 12815);
		Layout.playSound(9);
	}

	// The hand class is kept in bits 16-19, tie-breakers in the lower bits.
	private static int scoreHand(Puck[] cards, boolean allCards) {
		// With allCards true every piece counts, as the computer choices use. With false only
		// removed or scored pieces count, which are the ones kept so far.
		int count = 0;
		for (int i = 0; i < tally.length; i++) {
			tally[i] = 0;
		}
		for (int i = 0; i < cards.length; i++) {
			if (allCards || cards[i].removed || cards[i].scored) {
				tally[cards[i].frame]++;
				count++;
			}
		}
		int topCount = -1;
		int secondCount = -1;
		int topFace = -1;
		int secondFace = -1;
		// Keeps the largest count in topCount with its face in topFace, and the second largest
		// count in secondCount with its face in secondFace. A tie fails the strict test, so the lower
		// face takes first place: for 2,2,5,5,3, topFace is 2 and secondFace is 5.
		for (int i = 0; i < tally.length; i++) {
			if (tally[i] > topCount) {
				secondCount = topCount;
				topCount = tally[i];
				secondFace = topFace;
				topFace = i + 1;
			} else if (tally[i] > secondCount) {
				secondCount = tally[i];
				secondFace = i + 1;
			}
		}
		// singleSum sums the faces that appear once, and singlePowers sums their fourth powers. Each face's fourth
		// power is larger than the sum for all lower faces (6^4 = 1296, against 1+16+81+256+625 =
		// 979), so comparing singlePowers compares the single faces from the highest down. singlePowers is at most
		// 2259, below 0x1000, so it never reaches the bits that hold the main faces.
		int singleSum = 0;
		int singlePowers = 0;
		for (int i = 0; i < tally.length; i++) {
			if (tally[i] == 1) {
				singleSum += i + 1;
				singlePowers += (i + 1) * (i + 1) * (i + 1) * (i + 1);
			}
		}
		// Five different faces: a straight without the one or without the six.
		if (count == 5 && topCount == 1 && secondCount == 1) {
			if (tally[0] == 0) {
				return 0x60000;
			}
			if (tally[5] == 0) {
				return 0x50000;
			}
		}
		// Five of a kind adds face * 5. For example, five 4s give 0x80000 + 20.
		if (topCount == 5) {
			return 0x80000 + topFace * topCount;
		}
		if (topCount == 4) {
			// Four of a kind puts the four's face in bits 12-15 and the odd face in bits 8-11. For
			// example, 2,2,2,2,6 gives 0x72600.
			return 0x70000 + (topFace << 12) + (secondFace << 8);
		}
		if (topCount == 3) {
			if (secondCount == 2) {
				return 0x40000 + (topFace << 12) + (secondFace << 8);
			}
			// Three of a kind adds the singlePowers of the two odd faces. For example, 3,3,3,5,6
			// gives 0x30000 + 0x3000 + 625 + 1296.
			return 0x30000 + (topFace << 12) + singlePowers;
		}
		if (topCount == 2) {
			if (secondCount == 2) {
				// Two pairs put the higher pair (secondFace, by the tie rule above) in bits 12-15,
				// the lower pair in bits 8-11 and the odd face in the low bits. For example,
				// 2,2,5,5,3 gives 0x20000 + 0x5000 + 0x200 + 3.
				return 0x20000 + (topFace << 8) + (secondFace << 12) + singleSum;
			}
			return 0x10000 + (topFace << 12) + singlePowers;
		}
		// With nothing repeated only the singlePowers tie-breaker is left, so an empty selection scores 0.
		return singlePowers;
	}

	/**
	 * Turns the hand class in bits 16-19 into a text id. A score with no class bits, including 0
	 * for an empty selection, falls to 306.
	 */
	private static int handMessageId(int score) {
		switch (score & 0xf0000) {
		case 0x10000:
			return 299;
		case 0x20000:
			return 300;
		case 0x30000:
			return 301;
		case 0x40000:
			return 302;
		case 0x50000:
			return 305;
		case 0x60000:
			return 304;
		case 0x70000:
			return 307;
		case 0x80000:
			return 303;
		default:
			return 306;
		}
	}

	public static void raiseBet() {
		Layout.stopSound(23);
		Layout.playSound(23);
		// A raise is possible only while currentBet is below limit and active can cover more than it
		// owes. Because count > currentBet - counter, a raise costing currentBet + 1 - counter never takes
		// count below zero, though it may reach zero.
		if (active.count > currentBet - active.counter && currentBet < limit) {
			// Counts the seats that have not passed and still hold count. If active is the only
			// one, the raise is turned into a call by falling through to callBet.
			int seatsIn = 0;
			for (int i = 0; i < SidePanel.panels.size(); i++) {
				SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
				if (!sp.paused && sp.count > 0) {
					seatsIn++;
				}
			}
			boolean autoCall = seatsIn <= 1;
			if (!autoCall) {
				currentBet++;
				// delta covers both what was owed and the one-unit raise. For example, currentBet 2
				// and counter 1 become currentBet 3, delta 2 and counter 3.
				int delta = currentBet - active.counter;
				active.count -= delta;
				cash += delta;
				active.counter += delta;
				// Text 292 is used for a raise of one with nothing owed, 316 for a raise that also
				// covers a debt, and 291 when the payment empties count.
				if (active.count > 0) {
					String msg;
					if (delta == 1) {
						msg = Layout.getText(292);
					} else {
						msg = Layout.getText(316);
					}
					active.setLabel(msg, 1500, Layout.screenWidth / 2);
				} else {
					active.setLabel(Layout.getText(291), 1500,
							Layout.screenWidth / 2);
				}
				// After a raise every other eligible seat must act again, so turns is rebuilt from
				// the seat after active all the way round. checkTurnEnd then pops the first of
				// them.
				selectNext(1);
				checkTurnEnd();
				return;
			}
		}
		callBet();
	}

	/**
	 * Pays what active owes, capped at its count so count never goes negative. For example,
	 * currentBet 5, counter 2 and count 1 give delta 1 and count 0, with text 291. A delta of 0
	 * means active only checks, shown as text 294.
	 */
	public static void callBet() {
		Layout.stopSound(23);
		Layout.playSound(23);
		int delta = Math.min(currentBet - active.counter, active.count);
		active.counter += delta;
		active.count -= delta;
		cash += delta;
		if (delta == 0) {
			active.setLabel(Layout.getText(294), 1500,
					Layout.screenWidth / 2);
		} else if (active.count > 0) {
			active.setLabel(Layout.getText(293), 1500,
					Layout.screenWidth / 2);
		} else {
			active.setLabel(Layout.getText(291), 1500,
					Layout.screenWidth / 2);
		}
		checkTurnEnd();
	}

	/**
	 * Marks active as passed. selectNext, the roll queue on screen 520 and the showdown ranking
	 * all skip passed seats, but what the seat already put in stays in its counter and still feeds
	 * the pot layers.
	 */
	public static void passTurn() {
		Layout.playSound(11);
		active.paused = true;
		active.setLabel(Layout.getText(296), 1500,
				Layout.screenWidth / 2);
		checkTurnEnd();
	}

	/**
	 * Switches the focused bottom menu item's text (item[3]) between the description of active's
	 * kept hand and text 312, then lays the menu out again so the new text fits.
	 */
	public static void toggleMenu() {
		menuOpen = !menuOpen;
		MenuScreen ms = HG.currentScreen();
		if (menuOpen) {
			int idx = ms.findBottomFocus();
			int[] item = ms.getItem(idx);
			item[3] = handMessageId(scoreHand(active.cards, false));
			ms.layout(false);
		} else {
			int idx = ms.findBottomFocus();
			int[] item = ms.getItem(idx);
			item[3] = 312;
			ms.layout(false);
		}
	}

	private static void clearPlayers() {
		for (int i = 0; i < SidePanel.panels.size(); i++) {
			SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
			sp.setLabel(null, 0, 0);
		}
	}

	/**
	 * No instances are made, since every member is static.
	 */
	private GameFlow() { }

	/**
	 * Builds and pushes the betting menu for a human active seat. Each item's fourth entry is a
	 * text id and its fifth is the action id that updateState 519 also passes to
	 * HG.handleMenuAction.
	 */
	private static void showScoreMenu() {
		clearPlayers();
		menuOpen = false;
		MenuScreen menu = new MenuScreen();
		menu.layout = 4;
		menu.rightKeyIcon = 4;
		HG.settings.put("player_name", active.label);
		String msg = Layout.formatText(Layout.getText(314), HG.settings);
		// The heading is text 314 with player_name filled in, registered through Layout.addText.
		menu.addItem(new int[] { 102, 0, 0, Layout.addText(msg), 1 });
		// With nothing owed, the menu offers 294, plus a raise when allowed. Owing less than
		// count, it offers 293 plus a raise. Owing count or more, only 291 is offered. A raise
		// needs currentBet below limit and another seat able to answer it.
		if (active.counter == currentBet) {
			menu.addItem(new int[] { 201, 0, 0, 294, 25, 0, 2 });
			if (currentBet < limit && active.count > 0 && !othersFinished(active)) {
				menu.addItem(new int[] { 201, 0, 0, 292, 26, 0, 2 });
			}
		} else if (currentBet - active.counter < active.count) {
			menu.addItem(new int[] { 201, 0, 0, 293, 25, 0, 2 });
			if (!othersFinished(active) && currentBet < limit) {
				// currentBet - counter + 1 is the cost of calling plus raising one. The raise shows as
				// 316 if count stays above zero afterwards, and as 291 if it takes everything.
				if (currentBet - active.counter + 1 < active.count) {
					menu.addItem(new int[] { 201, 0, 0, 316, 26, 0, 2 });
				} else {
					menu.addItem(new int[] { 201, 0, 0, 291, 26, 0, 2 });
				}
			}
		} else {
			menu.addItem(new int[] { 201, 0, 0, 291, 25, 0, 2 });
		}
		// Passing (27) and the 312 item (28) are always offered.
		menu.addItem(new int[] { 201, 0, 0, 296, 27, 0, 2 });
		menu.addItem(new int[] { 201, 0, 0, 312, 28, 0, 2 });
		menu.rightKeyId = 20497;

		HG.pushScreen(menu);
		// This runs after pushScreen because the row's position reads the bottom padding of the
		// menu now on top.
		buildPieceRow(menuToken, active, false);
		menuToken.setPosition(Layout.screenWidth / 2, Layout.screenHeight - HG.currentScreen().bottomPad + 20 + Layout.imageHeight(92) / 2);
	}

	/**
	 * Tiles image 81 over the whole screen, then draws a row of image 82 a fifth of the way down.
	 */
	private static void drawBackground(Graphics g) {
		int x, y;
		for (x = 0; x < Layout.screenWidth; x += Layout.imageWidth(81)) {
			for (y = 0; y < Layout.screenHeight; y += Layout.imageHeight(81)) {
				Layout.drawImage(g, x, y, 81);
			}
		}
		for (x = 0; x < Layout.screenWidth; x += Layout.imageWidth(82)) {
			Layout.drawImage(g, x, Layout.screenHeight / 5, 82);
		}
	}

	/**
	 * Tiles image 83 along the bottom edge and puts images 84 and 85 at the left and right ends.
	 */
	private static void drawGround(Graphics g) {
		int x;
		for (x = 0; x < Layout.screenWidth; x += Layout.imageWidth(83)) {
			Layout.drawImage(g, x, Layout.screenHeight, 83);
		}
		Layout.drawImage(g, 0, Layout.screenHeight, 84);
		Layout.drawImage(g, Layout.screenWidth, Layout.screenHeight, 85);
	}

	/**
	 * On a 240 by 320 screen these give boardTop 176, ringTop 224, boardWidth 216 and shadowWidth
	 * 192.
	 */
	private static final int boardTop() { return (Layout.screenHeight * 55 / 100); }
	private static final int ringTop() { return (Layout.screenHeight * 7 / 10); }
	private static final int boardWidth() { return (Layout.screenWidth * 9 / 10); }
	private static final int shadowWidth() { return (Layout.screenWidth << 3) / 10; }

	/**
	 * Draws the seats first so the table covers their lower parts. Then come the shadow ellipse,
	 * the rim and the inner felt, then the markers and the pot. The felt is a fortieth of the
	 * height smaller than the rim but moved down only a quarter of that: for height 320 the inset
	 * is 8, with 2 pixels above and 6 below.
	 */
	private static void drawTable(Graphics g) {
		int i;
		for (i = 0; i < SidePanel.panels.size(); i++) {
			SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
			sp.drawAll(g);
		}
		g.setColor(2236964);
		g.fillArc((Layout.screenWidth - shadowWidth()) / 2, ringTop(), shadowWidth(), Layout.screenHeight / 4, 0, 360);
		g.setColor(5451291);
		g.fillArc((Layout.screenWidth - boardWidth()) / 2, boardTop(), boardWidth(), Layout.screenHeight / 4, 0, 360);
		g.setColor(9981219);
		g.fillArc((Layout.screenWidth - boardWidth()) / 2 + (Layout.screenHeight / 40) / 2, boardTop() + (Layout.screenHeight / 40) / 4,
				boardWidth() - Layout.screenHeight / 40, Layout.screenHeight / 4 - Layout.screenHeight / 40, 0, 360);
		drawMarkers(g);
		potPile.drawAll(g);
		// While the menu is up on screen 518, the pot text shows the pot plus what active owes.
		// Cash 6 with 2 owed shows 6+2.
		if (HG.getScreen() == 518) {
			String potText;
			if (active.counter == currentBet) {
				potText = String.valueOf(cash);
			} else {
				potText = String.valueOf(cash) + '+'
						+ String.valueOf(currentBet - active.counter);
			}
			Layout
					.drawString(g, potPile.curX, potPile.curY, potText, 2, 17, 1, Layout.getColor(33), Layout.getColor(34));
		}
	}

	/**
	 * Draws each seat's label. On screens 517 and 521 a human active seat's label appears only
	 * after more than 1000 ms without input.
	 */
	private static void drawPlayers(Graphics g) {
		if (HG.getScreen() != 517 && HG.getScreen() != 521) {
			for (int i = 0; i < SidePanel.panels.size(); i++) {
				SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
				sp.drawLabel(g, 0);
			}
		} else {
			for (int i = 0; i < SidePanel.panels.size(); i++) {
				SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
				if (sp != active) {
					sp.drawLabel(g, 0);
				} else if (!active.isHuman() || HG.elapsedTime - HG.lastInputTime > 1000) {
					sp.drawLabel(g, 0);
				}
			}
		}
	}

	private static void drawEffects(Graphics g) {
		for (int i = 0; i < effects.size(); i++) {
			SpriteQueue sq = (SpriteQueue) effects.elementAt(i);
			sq.drawAll(g);
		}
	}

	private static void drawMarkers(Graphics g) {
		for (int i = 0; i < tokens.size(); i++) {
			SpriteQueue sq = (SpriteQueue) tokens.elementAt(i);
			sq.drawAll(g);
		}
	}

	/**
	 * Draws the soft-key frames only when no menu screen is on top. In landscape both buttons sit
	 * on the right edge, the left one at the bottom and the right one at the top; in portrait they
	 * sit in the bottom corners.
	 */
	private static void drawButtons(Graphics g) {
		if (HG.currentScreen() != null) {
			return;
		}
		int byLeft;
		int bxLeft;
		int byRight;
		int bxRight;
		if (Layout.screenWidth > Layout.screenHeight) {
			bxLeft = Layout.screenWidth - Layout.imageWidth(8);
			byLeft = Layout.screenHeight;
			bxRight = Layout.screenWidth - Layout.imageWidth(8);
			byRight = Layout.imageHeight(8);
		} else {
			bxLeft = 0;
			byLeft = Layout.screenHeight;
			bxRight = Layout.screenWidth
					- Layout.imageWidth(8);
			byRight = Layout.screenHeight;
		}
		switch (HG.getScreen()) {
		case 518:
			return;
		case 523:
		case 524:
			Layout.drawFrame(g, bxRight, byRight, 8, 4);
			return;
		case 525:
			Layout.drawFrame(g, bxLeft, byLeft, 8, 0);
			// On screen 525 the right key shows frame 2 while softKey 8 would clear a selection,
			// which is the same test handleAction uses.
			if (Puck.countDone(active.cards) > 0 && attempts < 2) {
				Layout.drawFrame(g, bxRight, byRight, 8, 2);
			} else {
				Layout.drawFrame(g, bxRight, byRight, 8, 4);
			}
			if (Puck.countOut(active.cards) < 5) {
				// Image 113 blinks, visible for 250 ms and hidden for the next 250 ms.
				if ((HG.elapsedTime / 250 % 2) == 0) {
					Layout.drawImage(g, Layout.screenWidth / 2, Layout
							.screenHeight
							- Layout.imageHeight(113) / 2, 113);
				}
			}
			break;
		default:
			Layout.drawFrame(g, bxLeft, byLeft, 8, 0);
			Layout.drawFrame(g, bxRight, byRight, 8, 4);
			break;
		}
	}
	/**
	 * Tiles image 86 over the left half and image 87 over the right half, in rows as tall as image
	 * 86, then draws a column of image 88 down the middle.
	 */
	private static void drawSky(Graphics g) {
		int y = 0;
		while (y < Layout.screenHeight) {
			int x;
			for (x = 0; x < Layout.screenWidth / 2; x = x
					+ Layout.imageWidth(86)) {
				Layout.drawImage(g, x, y, 86);
			}
			for (x = Layout.screenWidth / 2; x < Layout.screenWidth; x = x
					+ Layout.imageWidth(87)) {
				Layout.drawImage(g, x, y, 87);
			}
			y = y + Layout.imageHeight(86);
		}
		y = 0;
		while (y < Layout.screenHeight) {
			Layout.drawImage(g, Layout.screenWidth / 2, y, 88);
			y = y + Layout.imageHeight(88);
		}
	}

	/**
	 * Draws two bars at the top: one as tall as a piece image, and one holding the hand text 2
	 * pixels below it. The pieces are centred: with width 240, pieces 20 wide and five slots, the
	 * first is at 240 / 2 - 20 * 4 / 2 = 80 and the rest follow at 100 to 160.
	 */
	private static void drawTopBar(Graphics g) {
		int barY = 0;
		g.setColor(9981219);
		g.fillRect(0, barY, Layout.screenWidth, Layout.imageHeight(94));
		g.setColor(5451291);
		g.drawRect(0, barY, Layout.screenWidth, Layout.imageHeight(94));
		barY += Layout.imageHeight(94) + 2;
		g.setColor(9981219);
		g.fillRect(0, barY, Layout.screenWidth, Layout.fontHeight(1));
		g.setColor(5451291);
		g.drawRect(0, barY, Layout.screenWidth, Layout.fontHeight(1));
		Layout.drawString(g, Layout.screenWidth / 2, barY, Layout.getText(handTextId), 1, 17, 1, 16777215, 0);
		int cardX = Layout.screenWidth / 2 - Layout.imageWidth(94) * (hand.length - 1) / 2;
		for (int i = 0; i < hand.length; i++) {
			if (hand[i].removed || hand[i].scored) {
				Layout.drawFrame(g, cardX, Layout.imageHeight(94) / 2, 94, hand[i].frame + 1);
			} else {
				Layout.drawFrame(g, cardX, Layout.imageHeight(94) / 2, 94, 0);
			}
			cardX += Layout.imageWidth(94);
		}
	}

	/**
	 * Draws the rolling seat's pieces in three passes: bodies, then icons, then flashes. Each
	 * layer lies over every piece of the layer before. A scored piece is drawn as image 108 at its
	 * position, with posX and posY divided by 65536 to give pixels.
	 */
	private static void drawPieces(Graphics g) {
		int selectedIndex = -1;
		for (int i = 0; i < roller.cards.length; i++) {
			if (roller.cards[i].scored) {
				Layout.drawImage(g, roller.cards[i].posX / 65536, roller.cards[i].posY / 65536, 108);
			} else {
				roller.cards[i].drawPuck(g);
			}
		}
		for (int i = 0; i < roller.cards.length; i++) {
			if (!roller.cards[i].scored) {
				roller.cards[i].drawIcon(g);
			}
			if (roller.cards[i] == selectedTile) {
				selectedIndex = i;
			}
		}
		for (int i = 0; i < roller.cards.length; i++) {
			if (!roller.cards[i].scored) {
				roller.cards[i].drawFlash(g);
			}
		}
		if (selectedIndex != -1) {
			// The cursor wobbles by up to a quarter of Puck.radius, with speeds that vary with the
			// selected index so it does not move in step.
			int dx = Layout.mulFixed(Layout.sin(HG.elapsedTime * (2 + selectedIndex % 3) / 10), Puck.radius) / 4 / 65536;
			int dy = Layout.mulFixed(Layout.cos(HG.elapsedTime * (3 + selectedIndex % 4) / 10), Puck.radius) / 4 / 65536;
			if (!HG.paused) {
				// The cursor moves 20 percent of the way to the piece each frame. From 100 toward
				// 200 it goes 120, 136 and so on, and it stays still while HG.paused is set.
				aimX = (aimX * 80 + roller.cards[selectedIndex].posX / 65536 * 20) / 100;
				aimY = (aimY * 80 + roller.cards[selectedIndex].posY / 65536 * 20) / 100;
			}
			Layout.drawImage(g, aimX + dx, aimY + dy, 107);
		}
	}

	/**
	 * Draws the scene for the current screen, then the text lines, then the soft keys last so
	 * nothing covers them. Each block of lines is centred on a fixed height: three lines of font
	 * height 16 centred at 80 start at 56.
	 */
	public static void paint(Graphics g) {
		switch (HG.getScreen()) {
		case 514: {
			drawBackground(g);
			g.setColor(2236964);
			g.fillArc((Layout.screenWidth - shadowWidth()) / 2, ringTop(), shadowWidth(), Layout.screenHeight / 4, 0, 360);
			g.setColor(5451291);
			g.fillArc((Layout.screenWidth - boardWidth()) / 2, boardTop(), boardWidth(), Layout.screenHeight / 4, 0, 360);
			g.setColor(9981219);
			g.fillArc((Layout.screenWidth - boardWidth()) / 2 + (Layout.screenHeight / 40) / 2, boardTop() + (Layout.screenHeight / 40) / 4,
					boardWidth() - Layout.screenHeight / 40, Layout.screenHeight / 4 - Layout.screenHeight / 40, 0, 360);
			drawMarkers(g);
			potPile.drawAll(g);
			drawGround(g);
			// The logo drops from a third of the height above the top to a third of the way down
			// over 1000 ms after the last input. Its sideways swing shrinks from a full screen
			// width to nothing over 1500 ms.
			int logoY = Layout.interpolate(1, -Layout.screenHeight / 3,
					Layout.screenHeight / 3, HG.elapsedTime
							- HG.lastInputTime, 1000);
			Layout.drawImage(
					g,
					Layout.screenWidth
							/ 2
							+ Layout.sin(HG.elapsedTime / 2)
							* Layout.interpolate(1, Layout.screenWidth, 0,
									HG.elapsedTime
											- HG.lastInputTime, 1500)
							/ 65536,
					logoY, 90);
			break;
		}
		case 515:
			drawBackground(g);
			drawTable(g);
			drawGround(g);
			drawEffects(g);
			SidePanel.drawPanels(g, null);
			drawPlayers(g);
			break;
		case 516:
		case 517:
		case 518:
		case 519: {
			drawBackground(g);
			drawTable(g);
			drawGround(g);
			SidePanel.drawPanels(g, active);
			drawPlayers(g);
			if (menuOpen) {
				menuToken.drawAll(g);
			}
			break;
		}
		case 520:
		case 521: {
			drawBackground(g);
			drawTable(g);
			drawGround(g);
			SidePanel.drawPanels(g, active);
			drawPlayers(g);
			break;
		}
		case 523:
			drawSky(g);
			drawTopBar(g);
			drawPieces(g);
			if (!Shake.active) {
				// The overlay is drawn only once Shake reports it is no longer active.
				HG.paintOverlay(g);
			}
			break;
		case 524:
			drawSky(g);
			// On screen 524 the top bar is drawn after the pieces, so pieces moving up pass under
			// it.
			drawPieces(g);
			drawTopBar(g);
			break;
		case 525:
			drawSky(g);
			drawTopBar(g);
			drawPieces(g);
			drawButtons(g);
			break;
		case 527:
			drawSky(g);
			drawEffects(g);
			drawButtons(g);
			break;
		case 528:
			drawBackground(g);
			drawTable(g);
			drawGround(g);
			SidePanel.drawPanels(g, null);
			drawPlayers(g);
			potPile.drawAll(g);
			break;
		case 529:
			drawBackground(g);
			// Screen 529 draws the removed seat, if any, before the table so the table covers it.
			if (eliminated != null) {
				eliminated.drawAll(g);
			}
			drawTable(g);
			drawGround(g);
			SidePanel.drawPanels(g, null);
			drawEffects(g);
			drawPlayers(g);
			break;
		case 530:
		case 531:
			drawBackground(g);
			drawTable(g);
			drawGround(g);
			drawEffects(g);
			SidePanel.drawPanels(g, null);
			drawPlayers(g);
			break;
		case 532:
			drawBackground(g);
			// The removed seat is clipped to a height of screenHeight - boardTop() + screenHeight
			// / 4, which is 224 on a 320-high screen. The clip is reset before the table is drawn.
			g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight - boardTop()
					+ Layout.screenHeight / 4);
			eliminated.drawAll(g);
			g.setClip(0, 0, Layout.screenWidth, Layout.screenHeight);
			drawTable(g);
			drawGround(g);
			SidePanel.drawPanels(g, null);
			drawPlayers(g);
			break;
		default:
			break;
		}
		int textY;
		if (HG.getScreen() == 514) {
			if (bottomLines != null) {
				textY = Layout.screenHeight * 3 / 4 - bottomLines.length
						* Layout.fontHeight(5) / 2;
				for (int i = 0; i < bottomLines.length; i++) {
					Layout.drawString(g, Layout.screenWidth / 2, textY,
							bottomLines[i], 5, 17, 1, Layout
									.getColor(29), Layout.getColor(30));
					textY += Layout.fontHeight(5);
				}
			}
		} else if (HG.getScreen() == 525) {
			if (topLines != null) {
				textY = Layout.screenHeight / 2 - topLines.length
						* Layout.fontHeight(5) / 2;
				for (int i = 0; i < topLines.length; i++) {
					Layout.drawString(g, Layout.screenWidth / 2, textY, topLines[i],
							5, 17, 1, Layout.getColor(31), Layout
									.getColor(32));
					textY += Layout.fontHeight(5);
				}
			}
		} else {
			if (topLines != null) {
				textY = Layout.screenHeight / 4 - topLines.length
						* Layout.fontHeight(5) / 2;
				for (int i = 0; i < topLines.length; i++) {
					Layout.drawString(g, Layout.screenWidth / 2, textY, topLines[i],
							5, 17, 1, Layout.getColor(31), Layout
									.getColor(32));
					textY += Layout.fontHeight(5);
				}
			}
			if (bottomLines != null) {
				textY = Layout.screenHeight * 3 / 4 - bottomLines.length
						* Layout.fontHeight(5) / 2;
				for (int i = 0; i < bottomLines.length; i++) {
					Layout.drawString(g, Layout.screenWidth / 2, textY,
							bottomLines[i], 5, 17, 1, Layout
									.getColor(33), Layout.getColor(34));
					textY += Layout.fontHeight(5);
				}
			}
		}
		drawButtons(g);
	}

	/**
	 * Sets up a screen when it is entered. Most cases set labels, text and effects, and some
	 * prepare the next seat's turn.
	 */
	public static void enterState(int screenId) {
		switch (screenId) {
		case 513:
			Puck.resetField();
			HG.shadowImage = 89;
			// The + binds before <<, so the whole pixel sum is shifted into the 16.16 fixed-point
			// form the pieces' positions use. This keeps pieces below the two top bars.
			Puck.topLimit = Layout.imageHeight(94)
					+ Layout.fontHeight(1) + 4 << 16;
			startRound();
			layoutPlayers();
			updatePotPile();
			return;
		case 514:
			bottomLines = Layout.wrapText(Layout.getText(219),
					Layout.getFont(5), Layout.screenWidth);
			return;
		case 515: {
			clearPlayers();
			first.setLabel(Layout.getText(313), 2000, Layout.screenWidth / 2);
			updatePotPile();
			// Each seat moves one unit from count into the pot (cash), so every counter starts at
			// 1 and currentBet is set to 1 to match. When reached through advanceOrEliminate, seats
			// with count and stage both 0 are gone and stage has been folded into count, so count
			// is at least 1 here.
			for (int i = 0; i < SidePanel.panels.size(); i++) {
				SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
				cash++;
				sp.counter++;
				sp.count--;
			}
			currentBet = 1;
			int delay = 0;
			effects.removeAllElements();
			// One ante coin flies from each seat to the pot, each starting 200 ms after the
			// previous one.
			for (int i = 0; i < SidePanel.panels.size(); i++) {
				SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
				delay += 200;
				SpriteQueue sq = new SpriteQueue();
				sq.addBare(106);
				sq.setAll(sp.cardX() + Layout.randomRange(-Layout.screenWidth / 20,	Layout.screenWidth / 20), sp.cardY()
						+ Layout.randomRange(-Layout.screenWidth / 20,	Layout.screenWidth / 20), potPile.curX
						+ Layout.randomRange(-Layout.screenWidth / 20,	Layout.screenWidth / 20), potPile.curY
						+ Layout.randomRange(-Layout.screenWidth / 20,	Layout.screenWidth / 20));
				sq.setDelay(delay, Layout.randomRange(500, 1000));
				effects.addElement(sq);
			}
			// The potPile is added last so it is drawn above the flying coins.
			effects.addElement(potPile);
			return;
		}
		case 516:
			updatePotPile();
			// The betting round starts from first, and selectNext(0) queues first itself ahead of
			// the others.
			active = first;
			// Each betting round raises limit by step, which startRound sets to opponentChoice /
			// 4.
			limit += step;
			selectNext(0);
			return;
		case 517:
			updatePotPile();
			if (active.isHuman()) {
				HG.settings.put("player_name", active.label);
				// A human seat gets a random prompt from texts 281 to 285 for 5000 ms.
				String msg = Layout.formatText(Layout.getText(Layout.randomRange(281, 285)), HG.settings);
				active.setLabel(msg, 5000, (Layout.screenWidth << 1) / 3);
				return;
			}
			break;
		case 520: {
			updatePotPile();
			// Builds the roll order from first round the table. It holds each seat that has not
			// passed and still has a piece not removed, and pop returns them in seating order.
			active = first;
			turns.removeAllElements();
			int index = SidePanel.panels.indexOf(active);
			SidePanel sp = (SidePanel) SidePanel.panels.elementAt(index % SidePanel.panels.size());
			for (;;) {
				if (!sp.paused) {
					boolean allRemoved = true;
					for (int c = 0; c < sp.cards.length; c++) {
						allRemoved = sp.cards[c].removed ? allRemoved : false;
					}
					if (!allRemoved) {
						turns.insertElementAt(sp, 0);
					}
				}
				index++;
				sp = (SidePanel) SidePanel.panels.elementAt(index % SidePanel.panels.size());
				if (sp != active) {
					continue;
				} else {
					break;
				}
			}
			return;
		}
		case 521:
			if (active.isHuman()) {
				HG.settings.put("player_name", active.label);
				// A human seat gets a random prompt from texts 286 to 290.
				String msg = Layout.formatText(Layout.getText(Layout.randomRange(286, 290)), HG.settings);
				active.setLabel(msg, 5000, (Layout.screenWidth << 1) / 3);
				// nextAdAt starts at -1, so the first time shows the reminder. After that it
				// shows at most once every 90000 ms.
				if (nextAdAt < System.currentTimeMillis()) {
					nextAdAt = System.currentTimeMillis() + 90000;
					AdScreen.showAd();
				}
			}
			active.setStyle(1, 0);
			return;
		case 523:
			prepareRoll();
			Shake.reset();
			return;
		case 524:
			return;
		case 525:
			active.setStyle(0, 0);
			// On the third roll (attempts 2) every piece not yet removed is marked as kept, so the
			// whole roll counts and text 297 appears. Earlier rolls show text 295 instead.
			if (attempts == 2) {
				for (int i = 0; i < active.cards.length; i++) {
					if (!active.cards[i].removed) {
						active.cards[i].scored = true;
					}
				}
				Layout.stopSound(24);
				Layout.playSound(24);
				Puck.sortByDepth(hand);
				handTextId = handMessageId(scoreHand(hand, false));
				topLines = Layout.wrapText(Layout.getText(297), Layout.getFont(5), Layout.screenWidth * 9 / 10);
			} else {
				topLines = Layout.wrapText(Layout.getText(295), Layout.getFont(5), Layout.screenWidth * 9 / 10);
			}
			Puck.sortByDepth(active.cards);
			// The cursor starts on the first piece Puck.nextActive returns in depth order.
			selectedTile = Puck.nextActive(active.cards, null);
			break;
		case 526:
			prepareRoll();
			Shake.reset();
			return;
		case 527: {
			for (int i = 0; i < SidePanel.panels.size(); i++) {
				SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
				for (int c = 0; c < sp.cards.length; c++) {
					// Marking every piece removed makes scoreHand with allCards false count all
					// five.
					sp.cards[c].removed = true;
				}
			}
			// Rank the remaining players by hand score, best first.
			chosen.removeAllElements();
			for (int i = 0; i < SidePanel.panels.size(); i++) {
				SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
				if (!sp.paused) {
					Puck.sortByDepth(sp.cards);
					sp.handScore = scoreHand(sp.cards, false);
					int n;
					// The scan passes every seat with an equal or higher score, so a new seat goes
					// after its ties and tied seats keep seating order.
					for (n = 0; n < chosen.size() && ((SidePanel) chosen.elementAt(n)).handScore >= sp.handScore; n++) {
					}
					chosen.insertElementAt(sp, n);
				}
			}
			// Split the pot among the best hands, one betting level at a time.
			boolean complete = false;
			SidePanel sp;
			while ((cash > 0) && (!complete)) {
				int minStake = Integer.MAX_VALUE;
				pending.removeAllElements();
				int maxScore = -1;
				// chosen is sorted, so only the best score among seats that still have a
				// contribution (counter > 0) gets in, along with any seats that tie it. pending
				// holds the winners of this layer, and minStake holds their smallest contribution.
				for (int j = 0; j < chosen.size(); j++) {
					sp = (SidePanel) chosen.elementAt(j);
					if ((sp.counter > 0) && (maxScore <= sp.handScore)) {
						maxScore = sp.handScore;
						pending.addElement(sp);
						minStake = Math.min(minStake, sp.counter);
					}
				}
				// winner names the sole winner of the last pass, or is null on a tie. State 529
				// picks its message from it.
				if (pending.size() == 1) {
					winner = (SidePanel) pending.firstElement();
				} else {
					winner = null;
				}
				int profit = 0;
				// If a winner matched the full bet (currentBet), the winners split the whole remaining
				// pot. Integer division may leave a remainder in cash, which is handed out below.
				if (minStake == currentBet) {
					complete = true;
					int share = cash / pending.size();
					for (int j = 0; j < pending.size(); j++) {
						sp = (SidePanel) pending.elementAt(j);
						sp.stage += share;
						profit += share;
					}
				} else {
					// Otherwise the smallest winning contribution marks a side pot. Every seat
					// gives up to minStake, the sum is rounded down to a multiple of pending.size()
					// and split, and the odd remainder stays in cash for the next pass. Example:
					// currentBet 10, best seat A put in 4, B and C 10 each, cash 24. Pass one pays 12
					// to A and leaves currentBet 6, counters 0, 6, 6 and cash 12. Pass two finds B
					// with counter 6 equal to currentBet and gives it the 12.
					complete = false;
					currentBet -= minStake;
					for (int j = 0; j < SidePanel.panels.size(); j++) {
						sp = (SidePanel) SidePanel.panels.elementAt(j);
						int delta = Math.min(minStake, sp.counter);
						sp.counter -= delta;
						profit += delta;
					}
					profit = profit / pending.size() * pending.size();
					for (int j = 0; j < pending.size(); j++) {
						sp = (SidePanel) pending.elementAt(j);
						int share = profit / pending.size();
						sp.stage += share;
					}
				}
				cash -= profit;
			}
			// The remainder goes to the first winner after the dealer.
			if (cash > 0) {
				int j = (SidePanel.panels.indexOf(first) + 1) % SidePanel.panels.size();
				sp = (SidePanel) SidePanel.panels.elementAt(j);
				while ((sp != first) && (!pending.contains(sp))) {
					j = (j + 1) % SidePanel.panels.size();
					sp = (SidePanel) SidePanel.panels.elementAt(j);
				}
				sp.stage += cash;
				cash = 0;
			}
			for (int i = 0; i < SidePanel.panels.size(); i++) {
				sp = (SidePanel) SidePanel.panels.elementAt(i);
				// Seats that won something get phase 2, others with a score of at least 262144
				// (class 0x40000 or higher) get phase 3, and the rest get phase 4. Passed seats
				// stay at phase 0.
				sp.setPhase(0);
				if (!sp.paused) {
					if (sp.stage > 0) {
						sp.setPhase(2);
					} else if (sp.handScore >= 262144) {
						sp.setPhase(3);
					} else {
						sp.setPhase(4);
					}
				}
			}
			// updateRecords reads the stage and handScore values set just above, so it must run after
			// the split.
			updateRecords();
			buildWinnerRows();
			return;
		}
		case 529:
			if (winner != null) {
				HG.settings.put("player_name", winner.label);
				String msg = Layout.formatText(Layout.getText(71),	HG.settings);
				// A sole winner is named on first's label with text 71. A tie shows text 321
				// across the screen instead.
				first.setLabel(msg, 2000, Layout.screenWidth / 2);
			} else {
				topLines = Layout.wrapText(Layout.getText(321),	Layout.getFont(5), Layout.screenWidth);
			}
			updatePotPile();
			// Coins then fly from the pot to each seat that won, one per unit of stage.
			buildRankEffects();
			Layout.playSound(7);
			return;
		case 530:
			HG.settings.put("player_name", winner.label);
			topLines = Layout.wrapText(Layout.formatText(Layout.getText(70),
					HG.settings), Layout.getFont(5), Layout.screenWidth);
			buildCoinEffects();
			// The champion slides from its seat to the centre, above the board.
			winner.setAll(winner.curX, winner.curY, Layout.screenWidth / 2,
					boardTop() - Layout.screenHeight / 4 / 2 / 3);
			winner.setDelay(0, 1000);
			winner.setPhase(2);
			winner.setLabel(null, 0, 0);
			Layout.playSound(7);
			return;
		case 532:
			HG.settings.put("player_name", eliminated.label);
			topLines = Layout.wrapText(Layout.formatText(Layout.getText(68),	HG.settings), Layout.getFont(5), Layout.screenWidth);
			// The removed seat slides straight down to 56 pixels below the screen, while its coins
			// go back into the pile.
			eliminated.setAll(eliminated.curX, eliminated.curY,
					eliminated.curX, Layout.screenHeight + 56);
			eliminated.setDelay(1000, 4000);
			eliminated.setPhase(4);
			Layout.playSound(6);
			return;
		default:
			break;
		}
	}

	/**
	 * Redoes the layout for a new screen size while stateId is showing. It moves active's pieces
	 * and the markers, places the seats again and rebuilds effects, then repeats much of
	 * enterState for that screen but leaves out most labels, sounds and texts. For screen 513 this
	 * also starts a fresh round.
	 */
	public static void layoutForState(int stateId) {
        if (active.cards.length > 0) {
            for (int i = 0; i < active.cards.length; i++) {
                // Each piece's x and y are swapped, and then the pieces are pushed apart and kept
                // below the recalculated top limit.
                int ty = active.cards[i].posX;
                active.cards[i].posX = active.cards[i].posY;
                active.cards[i].posY = ty;
            }
            Puck.topLimit = Layout.imageHeight(94) + Layout.fontHeight(1) + 4 << 16;
            Puck.resolveCollisions(active.cards);
        }
        int i;
        if (tokens.size() > 0) {
        for (i = 0; i < 6; i++) {
            int tx = Layout.screenWidth / 2;
            int ty = boardTop() + Layout.screenHeight / 4 / 2 + Layout.screenHeight / 40;
            // The markers get new random angles and jitter, so they do not return to their old
            // spots.
            int angle = i * 42 + 64 + Layout.random(21);
            int rx = (boardWidth() - Layout.screenHeight / 40) / 4;
            int ry = (Layout.screenHeight / 4 - Layout.screenHeight / 40) / 4;
            int px = tx + ((Layout.cos(angle) * rx + Layout.sin(angle) * rx) / 65536 + Layout.random(4));
            int py = ty + ((Layout.sin(angle) * ry - Layout.cos(angle) * ry) / 65536 - Layout.random(4));
            SpriteQueue q = (SpriteQueue) tokens.elementAt(i);
            q.setPosition(px, py);
        }
        sortSprites(tokens);
        }
        layoutPlayers();
        // The winners' rows and the champion's falling coins are built again for the new size.
        if (stateId == 527) {
            buildWinnerRows();
        } else if (stateId == 530) {
            buildCoinEffects();
        } else {
            buildRankEffects();
        }
        updatePlayers();
        updateEffects();
		potPile.setPosition(Layout.screenWidth / 2, boardTop()
				+ (Layout.screenHeight / 4 << 1) / 3 - Layout.screenHeight / 40);
		switch (stateId) {
		case 513: {
			Puck.resetField();
			HG.shadowImage = 89;
			Puck.topLimit = Layout.imageHeight(94)
					+ Layout.fontHeight(1) + 4 << 16;
			startRound();
			layoutPlayers();
			return;
		}
		case 514: {
			bottomLines = Layout.wrapText(Layout.getText(219), Layout.getFont(5), Layout.screenWidth);
			return;
		}
		case 521: {
			active.setStyle(1, 0);
			return;
		}
		case 523: {
			prepareRoll();
			Shake.reset();
			return;
		}
		case 525: {
			active.setStyle(0, 0);
			if (attempts == 2) {
				for (int c = 0; c < active.cards.length; c++) {
					if (!active.cards[c].removed) {
						active.cards[c].scored = true;
					}
				}
				Puck.sortByDepth(hand);
				handTextId = handMessageId(scoreHand(hand, false));
			}
			Puck.sortByDepth(active.cards);
			break;
		}
		case 526: {
			prepareRoll();
			Shake.reset();
			return;
		}
		case 530: {
			// Here the champion and the removed seat jump to their end positions instead of
			// sliding there.
			winner.setPosition(Layout.screenWidth / 2, boardTop()
					- Layout.screenHeight / 4 / 2 / 3);
			winner.setPhase(2);
			winner.setLabel(null, 0, 0);
			return;
		}
		case 532: {
			eliminated.setPosition(eliminated.curX, Layout.screenHeight + 56);
			eliminated.setPhase(4);
			return;
		}
		default:
			break;
		}
	}

	/**
	 * Advances the current screen by one tick. Seat positions are updated first on every screen.
	 */
	public static void updateState(int screenId) {
		updatePlayers();
		switch (screenId) {
		case 513:
			HG.startTransition(1, 12802);
			return;
		case 514:
			return;
		case 515:
			updateEffects();
			return;
		case 516:
			// After more than a second without input, checkTurnEnd pops the first seat queued by
			// enterState 516.
			if (HG.elapsedTime - HG.lastInputTime > 1000) {
				checkTurnEnd();
				return;
			}
			updatePlayers();
			return;
		case 517:
			if (active.isHuman()) {
				// A human seat gets the score menu after 3000 ms, and a computer seat moves to
				// screen 519 after 1500 ms.
				if (timedTransition(518, 3000)) {
					showScoreMenu();
					return;
				}
				break;
			}
			timedTransition(519, 1500);
			return;
		case 519: {
			int handScore = scoreHand(active.cards, true);
			// Actions 25, 26 and 27 match the score menu. 25 goes with the texts callBet
			// sets, 26 with raiseBet's texts, and 27 with passTurn's text 296.
			int itemId;
			// In the first betting round (attempts 0) a computer seat that owes and has put in at
			// most 1 passes half the time and calls otherwise.
			if (!active.isHuman() && attempts == 0) {
				if ((currentBet > active.counter) && (active.counter <= 1)	&& Layout.randomBool()) {
					itemId = 27;
				} else {
					itemId = 25;
				}
			} else {
				switch (active.mode) {
				case 1:
					// Mode 1 calls when its counter exceeds its count. Otherwise it raises on a
					// coin flip or on a score above 131072, which any two-pair hand passes because
					// its face bits are not zero, and it sometimes passes when it owes.
					if (active.counter > active.count) {
						itemId = 25;
					} else {
						if (Layout.randomBool()) {
							itemId = 26;
						} else {
							if (handScore > 131072) {
								itemId = 26;
							} else {
								if ((Layout.random(3) == 0) && (active.counter != currentBet)) {
									itemId = 27;
								} else {
									itemId = 25;
								}
							}
						}
					}
					break;
				case 2:
					// Mode 2 raises above 196608, so on three of a kind or better. It calls above
					// 131072 while attempts is below 2, checks when it owes nothing, and otherwise
					// passes.
					if (handScore > 196608) {
						itemId = 26;
					} else {
						if ((handScore > 131072) && (attempts < 2)) {
							itemId = 25;
						} else {
							if (active.counter == currentBet) {
								itemId = 25;
							} else {
								itemId = 27;
							}
						}
					}
					break;
				case 3:
					// Mode 3 treats 327680 and up (a straight or better) as strong. It raises when
					// it owes and otherwise raises three times in four, or always on the third
					// roll. Weaker hands are judged by their class in bits 16-19.
					if (handScore >= 327680) {
						if (active.counter < currentBet) {
							itemId = 26;
						} else {
							if ((Layout.random(4) == 0) && (attempts != 2)) {
								itemId = 25;
							} else {
								itemId = 26;
							}
						}
					} else {
						switch (handScore & 0xf0000) {
						case 131072:
							if ((attempts <= 0) && (currentBet < 4)) {
								itemId = 26;
							} else {
								if (currentBet <= (active.counter + 1)) {
									if (active.counter < 3) {
										itemId = 26;
									} else {
										itemId = 25;
									}
								} else {
									itemId = 27;
								}
							}
							break;
						case 196608:
							if ((attempts <= 2) && (currentBet < 4)) {
								itemId = 26;
							} else {
								if (currentBet <= (active.counter + 1)) {
									itemId = 25;
								} else {
									if (Layout.randomBool()) {
										itemId = 25;
									} else {
										itemId = 27;
									}
								}
							}
							break;
						case 262144:
							if (currentBet < 8) {
								itemId = 26;
							} else {
								itemId = 25;
							}
							break;
						default:
							if ((attempts >= 2)
									&& (currentBet != active.counter)) {
								itemId = 27;
							} else {
								itemId = 25;
							}
							break;
						}
					}
					break;
				default:
					itemId = 0;
					break;
				}
			}
			// The choice is carried out as if the menu item with that action id had been picked.
			HG.handleMenuAction(itemId, 0);
			return;
		}
		case 520:
			if (HG.elapsedTime - HG.lastInputTime > 1000) {
				// Called from screen 520, finishTurn skips the kept-pieces label and hands the
				// roll to the next queued seat.
				finishTurn();
				return;
			}
			updatePlayers();
			return;
		case 521:
			if (!active.isHuman()) {
				timedTransition(526, 1000);
				return;
			}
			break;
		case 523:
			Puck.resolveCollisions(active.cards);
			// HG.advanceWhenSettled is given screen 524 to move to once the pieces stop.
			HG.advanceWhenSettled(active.cards, 524);
			return;
		case 524:
			Puck.resolveCollisions(active.cards);
			if (Puck.allSettled(active.cards)) {
				HG.changeScreen(525);
			}
			break;
		case 526: {
			active.setStyle(0, 0);
			// A computer seat keeps every piece on its third roll. Earlier, mode 1 keeps the whole
			// roll above 131072, otherwise lets bot.arrange choose one time in three, and
			// otherwise keeps nothing new. Modes 2 and 3 always let bot.arrange choose.
			if (attempts == 2) {
				for (int i = 0; i < active.cards.length; i++) {
					active.cards[i].removed = true;
				}
			} else {
				SidePanel bot = active;
				int handScore = scoreHand(bot.cards, true);
				switch (bot.mode) {
				case 1:
					if (handScore > 131072) {
						for (int i = 0; i < bot.cards.length; i++) {
							bot.cards[i].scored = true;
						}
						break;
					}
					if (Layout.random(3) == 0) {
						bot.arrange();
						break;
					}
					for (int i = 0; i < bot.cards.length; i++) {
						bot.cards[i].scored = false;
					}
					break;
				case 2:
					bot.arrange();
					break;
				case 3:
					bot.arrange();
					break;
				default:
					break;
				}
				// Kept pieces become removed, and then every scored flag is cleared before
				// finishTurn moves on.
				for (int i = 0; i < active.cards.length; i++) {
					if (active.cards[i].scored) {
						active.cards[i].removed = true;
					}
				}
			}
			for (int i = 0; i < active.cards.length; i++) {
				active.cards[i].scored = false;
			}
			finishTurn();
			return;
		}
		case 527:
			updateEffects();
			return;
		case 528:
			HG.changeScreen(529);
			return;
		case 529:
			updateEffects();
			payOneCoin();
			return;
		case 530:
			payOneCoin();
			updateEffects();
			winner.updatePosition();
			return;
		case 532:
			payOneCoin();
			updateEffects();
			eliminated.updatePosition();
			return;
		default:
			break;
		}
	}

	/**
	 * Switches to screenId and returns true once more than delay ms have passed since the last
	 * input. Otherwise it returns false and does nothing.
	 */
	private static boolean timedTransition(int screenId, int delay) {
		if (HG.elapsedTime - HG.lastInputTime > delay) {
			HG.changeScreen(screenId);
			return true;
		}
		return false;
	}

	private static void updateRecords() {
		for (int i = 0; i < SidePanel.panels.size(); i++) {
			SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
			if (sp.isHuman()) {
				// Only isHuman seats are recorded. A larger win replaces record3. Without a
				// win, a better hand score replaces record4, with the faces listed like "3, 3,
				// 5, 6, 6".
				if (sp.stage > HG.record3) {
					HG.record3 = sp.stage;
					HG.record3Text = sp.label;
				} else if (sp.stage == 0
						&& sp.handScore > HG.record4) {
					HG.record4 = sp.handScore;
					HG.record4Text = sp.label;
					StringBuffer s = new StringBuffer();
					for (int a = 0; a < sp.cards.length; a++) {
						s.append(sp.cards[a].frame + 1);
						if (a < sp.cards.length - 1) {
							s.append(',').append(' ');
						}
					}
					HG.record4Extra = s.toString();
				}
			}
		}
	}

	private static void updatePlayers() {
		for (int i = 0; i < SidePanel.panels.size(); i++) {
			SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
			sp.updatePosition();
		}
	}

	private static void updateEffects() {
		for (int i = 0; i < effects.size(); i++) {
			SpriteQueue sq = (SpriteQueue) effects.elementAt(i);
			sq.updatePosition();
		}
	}

	// Every 200 ms each player moves one coin of winnings into the stack.
	private static void payOneCoin() {
		// Calls less than 200 ms apart do nothing, so a stage of 5 takes at least five steps,
		// about a second, to move into count.
		if (HG.elapsedTime - lastTick <= 200) {
			return;
		}
		lastTick = HG.elapsedTime;
		for (int i = 0; i < SidePanel.panels.size(); i++) {
			SidePanel sp = (SidePanel) SidePanel.panels.elementAt(i);
			if (sp.stage > 0) {
				sp.count++;
				sp.stage--;
			}
		}
	}

	/**
	 * Leaving any screen drops both text blocks. Leaving screen 515 also clears the ante labels
	 * and updates the pot frame for the antes collected.
	 */
	public static void exitState(int id) {
		bottomLines = null;
		topLines = null;
		switch (id) {
		case 515: {
			clearPlayers();
			updatePotPile();
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Handles a key on the current screen and returns true when it was used. On most screens only
	 * keys 6 and 7 act, and they move the game on.
	 */
	public static boolean handleAction(int softKey) {
		boolean handled = false;
		switch (HG.getScreen()) {
		case 514:
			if ((softKey != 7) && (softKey != 6)) {
				return handled;
			}
			HG.startTransition(444, 12803);
			break;
		case 515:
			if ((softKey != 7) && (softKey != 6)) {
				return handled;
			}
			HG.changeScreen(520);
			break;
		case 517:
			if ((softKey != 7) && (softKey != 6)) {
				return handled;
			}
			if (active.isHuman()) {
				HG.changeScreen(518);
				showScoreMenu();
				break;
			}
			HG.changeScreen(519);
			break;
		case 521:
			if ((softKey != 6) && (softKey != 7)) {
				return handled;
			}
			if (active.isHuman()) {
				HG.startTransition(444, 12811);
				Layout.playSound(9);
			} else {
				HG.changeScreen(526);
			}
			return true;
		case 523:
			return Shake.trigger(softKey);
		case 525:
			// Key 6 keeps the piece under the cursor, moves the cursor on and updates the hand
			// text.
			if (softKey == 6) {
				topLines = null;
				if (selectedTile != null) {
					selectedTile.scored = true;
					selectedTile = Puck.nextActive(active.cards, selectedTile);
					Layout.stopSound(24);
					Layout.playSound(24);
				}
				handTextId = handMessageId(scoreHand(hand, false));
				handled = true;
			}
			// Key 7 turns the kept pieces into removed ones and ends this roll.
			if (softKey == 7) {
				topLines = null;
				for (int i = 0; i < active.cards.length; i++) {
					if (active.cards[i].scored) {
						active.cards[i].removed = true;
					}
				}
				finishTurn();
				handled = true;
			}
			// Key 8 clears the picks of this roll, but only when some are picked and attempts is
			// below 2. This is the state drawButtons shows with frame 2.
			if (((softKey == 8) && (Puck.countDone(active.cards) > 0))
					&& (attempts < 2)) {
				topLines = null;
				for (int i = 0; i < active.cards.length; i++) {
					active.cards[i].scored = false;
				}
				Layout.stopSound(23);
				Layout.playSound(23);
				selectedTile = Puck.nextActive(active.cards, null);
				handTextId = handMessageId(scoreHand(hand, false));
				handled = true;
			}
			if ((softKey == 3 || softKey == 2)) {
				topLines = null;
				Layout.stopSound(23);
				Layout.playSound(23);
				selectedTile = Puck.prevActive(active.cards, selectedTile);
				handled = true;
			}
			// Only keys 4 and 5 get past here, and they move the cursor to the next piece.
			if (softKey != 4 && softKey != 5) {
				return handled;
			}
			topLines = null;
			Layout.stopSound(23);
			Layout.playSound(23);
			selectedTile = Puck.nextActive(active.cards, selectedTile);
			break;
		case 527:
			if ((softKey != 7) && (softKey != 6)) {
				return handled;
			}
			HG.startTransition(444, 12816);
			Layout.playSound(10);
			break;
		case 529:
			if ((softKey != 7) && (softKey != 6)) {
				return handled;
			}
			advanceOrEliminate();
			break;
		case 530:
			if ((softKey != 7) && (softKey != 6)) {
				return handled;
			}
			HG.postCommand(42);
			break;
		case 532:
			if ((softKey != 7) && (softKey != 6)) {
				return handled;
			}
			// When no human seat is left, command 42 is posted instead of playing on.
			if (SidePanel.noHumans()) {
				HG.postCommand(42);
			} else {
				advanceOrEliminate();
			}
			return true;
		default:
			return handled;
		}
		handled = true;
		return handled;
	}
}
