/*
 * Runs a turn-based round among the panels in SidePanel.panels as a set of numbered screens, with
 * every member static. HG calls enterState when a screen begins, updateState on each tick,
 * paintState to draw, handleKey for input, and leaveState and releaseState when a screen ends. A
 * turn passes through PLAYER_SELECT, where the camera scrolls to the current panel, then PLAY,
 * where pucks are launched and left to settle into END_ROUND. resolveTurn then scores the cards
 * and routes to LOSE, PRE_AD, WIN_ALL or DONE, and nextPlayer hands the turn to the next panel.
 * enterState(SCREEN_BOOT) must run first, because it sets currentPlayer and the actor row that
 * nearly every other method dereferences.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class GameScene {
	/**
	 * Screen ids run consecutively from 769 to 780; each switch in this class picks its behaviour
	 * by comparing them with HG.getScreen or with the screen argument.
	 */
	public static final int SCREEN_BOOT = 769;
	public static final int SCREEN_INTRO = 770;
	public static final int SCREEN_PLAYER_SELECT = 771;
	public static final int SCREEN_PLAY = 772;

	public static final int SCREEN_PRE_AD = 773;
	public static final int SCREEN_END_ROUND = 774;
	public static final int SCREEN_LOSE = 775;

	public static final int SCREEN_WIN = 776;
	public static final int SCREEN_WIN_DETAILS = 777;

	public static final int SCREEN_DONE = 778;
	public static final int SCREEN_WIN_ALL = 779;

	public static final int SCREEN_GAME_OVER = 780;

	/**
	 * The panel whose turn it is. enterState(SCREEN_BOOT) sets it to the first panel, and only
	 * nextPlayer moves it on, wrapping back to index 0.
	 */
	private static SidePanel currentPlayer;
	/**
	 * actors is the row that drawActors paints: panels mixed with filler sprites, reordered by
	 * buildActors. banner is the score badge, and drawScore puts the digits at its current
	 * position.
	 */
	private static SpriteQueue actors[],

	banner = new SpriteQueue();
	/**
	 * Set true at the start of a turn and cleared by resolveTurn on a loss. It also picks ground
	 * images, score drawing and soft keys in paintState.
	 */
	private static boolean playerWon;
	/**
	 * The camera scrolls in world x from cameraStartX to cameraTargetX over transitionTime ms,
	 * counted from scrollBase, which is a snapshot of HG.elapsedTime. roundScore keeps adding up
	 * across repeated turns until the round is lost or kept.
	 */
	private static int cameraTargetX, cameraStartX, scrollBase, transitionTime,
			roundScore;
	/**
	 * Wrapped intro text. When it is non-null, paintState draws it; releaseState clears it when
	 * the intro ends.
	 */
	private static String[] messageLines;
	/**
	 * Makes sure the hint sound plays only once per visit to PLAYER_SELECT.
	 */
	private static boolean hintShown = false;

	/**
	 * Rebuilds the badge from image 144 and a frame chosen by HG.roundChoice.
	 */
	private static void resetBanner() {
		banner.clearItems();
		banner.addBare(144);
		banner.addAt(145, HG.roundChoice);
	}

	/**
	 * Sizes the row to 2n+1 for n panels. With 3 panels there are 7 slots: panels go in odd slots
	 * 1, 3 and 5, and filler sprites 120, 121, 122 and 120 go in slots 0, 2, 4 and 6. Each slot's
	 * x is (i - len/2) * width/5, so slot 3 sits at 0 and slot 0 at -3/5 width. Panels are placed
	 * width/20 higher than fillers.
	 */
	private static void buildActors() {
		actors = new SpriteQueue[(SidePanel.panels.size() << 1) + 1];
		for (int i = 0; i < actors.length; i++) {
			if (i % 2 == 1) {
				actors[i] = (SpriteQueue) SidePanel.panels.elementAt(i / 2);
				actors[i].setPosition((i - actors.length / 2)
							* Layout.screenWidth / 5, actorBaseY()
							- Layout.screenHeight / 20);
			} else {
				actors[i] = new SpriteQueue();
				actors[i].addBare(120 + (i / 2) % 3);
				actors[i].setPosition((i - actors.length / 2)
						* Layout.screenWidth / 5, actorBaseY());
			}
		}
		// Swaps any panel that comes just before a filler, repeating until a pass makes no swap. F
		// P F P F P F becomes F F F F P P P, so panels are drawn last, on top. Positions were set
		// before the swap, so only the draw order changes.
		boolean swapped;
		do {
			swapped = false;
			for (int i = 1; i < actors.length; i++) {
				if (actors[i - 1] instanceof SidePanel && !(actors[i] instanceof SidePanel)) {
					swapped = true;
					SpriteQueue tmp = actors[i];
					actors[i] = actors[i - 1];
					actors[i - 1] = tmp;
				}
			}
		} while (swapped);

		// Start and target are equal, so nothing scrolls until PLAYER_SELECT sets a new target.
		cameraTargetX = cameraStartX = ((SidePanel) SidePanel.panels
				.lastElement()).curX;
	}

	/**
	 * Gives the badge the same rest target and delay that resolveTurn uses, then starts an HG
	 * transition.
	 */
	public static void startExitTransition() {
		banner.setTarget(Layout.screenWidth / 2, (Layout.screenHeight << 1) / 3);
		banner.setDelay(100, 500);
		HG.startTransition(667, 13066);
	}

	public static void resumePlay() {
		HG.changeScreen(SCREEN_PLAY);
	}

	/**
	 * Resets every panel's phase and style, then moves to the next index modulo the panel count.
	 * With 3 panels, index 2 becomes (2+1)%3 = 0, and only that wrap to 0 shows an ad.
	 */
	private static void nextPlayer() {
		for (int i = 0; i < SidePanel.panels.size(); i++) {
			SidePanel panel = (SidePanel) SidePanel.panels.elementAt(i);
			panel.setPhase(0);
			panel.setStyle(0, 0);
		}
		int idx = (SidePanel.panels.indexOf(currentPlayer) + 1)
				% SidePanel.panels.size();
		currentPlayer = (SidePanel) SidePanel.panels.elementAt(idx);
		HG.changeScreen(SCREEN_PLAYER_SELECT);

		// An ad is shown only when play wraps back to the first panel.
		if (idx == 0) {
			AdScreen.showAd();
		}
	}

	/**
	 * Stores the current label under "player_name" so that formatText can put it into a randomly
	 * picked text. A win sets phase 1 and resets the badge, and drops the badge in from above for
	 * a human. A loss sets phase 4. Each branch plays its own sound.
	 */
	private static void showResult() {
		currentPlayer.setStyle(0, 0);
		if (playerWon) {
			HG.settings.put("player_name", currentPlayer.label);
			String text = Layout.formatText(Layout.getText(Layout.randomRange(32, 36)), HG.settings);
			currentPlayer.setLabel(text, 5000, Layout.screenWidth * 3 / 4);
			currentPlayer.setPhase(1);
			resetBanner();
			
			if (currentPlayer.isHuman()) {
				// Because of operator precedence, -h << 1 is -2h, so the badge starts two image
				// heights above the top edge and lands at half an image height.
				banner.setAll(Layout.screenWidth / 2, -Layout.imageHeight(144) << 1,
						Layout.screenWidth / 2, Layout.imageHeight(144) / 2);
				banner.setDelay(0, 500);
			}
			Layout.playSound(11);
		} else {
			HG.settings.put("player_name", currentPlayer.label);
			String text = Layout.formatText(Layout.getText(Layout.randomRange(26, 30)), HG.settings);
			currentPlayer.setLabel(text, 5000, Layout.screenWidth * 3 / 4);
			Layout.playSound(12);
			currentPlayer.setPhase(4);
		}

	}

	/**
	 * Called from updateState, either 500 ms into PRE_AD or once END_ROUND has settled. Any card
	 * whose frame equals the turn value loses the turn and is marked scored. Every card then adds
	 * frame+1 to both count and roundScore. For example, with a value of 2 and frames {0,4},
	 * nothing matches and 1+5 = 6 points are added.
	 */
	private static void resolveTurn() {
		// A roundChoice of 6 draws the turn value at random instead of using roundChoice itself.
		int card = HG.roundChoice == 6 ? Layout.random(6) : HG.roundChoice;// turn card value

		playerWon = true;
		for (int i = 0; i < currentPlayer.cards.length; i++) {
			if (currentPlayer.cards[i].frame == card) {
				playerWon = false;
				currentPlayer.cards[i].scored = true;
			}
		}

		for (int i = 0; i < currentPlayer.cards.length; i++) {
			currentPlayer.count += currentPlayer.cards[i].frame + 1;
			roundScore += currentPlayer.cards[i].frame + 1;
		}

		// With extraOption on and count not exactly on target, the turn is lost when count is
		// above target minus the card count. For example, with target 50, 2 cards and count 49, 49
		// > 48 loses. For a fixed choice of 0, it also loses when the remaining gap is below twice
		// the card count. For a choice of 1, it loses when the gap equals the card count plus 1.
		if (HG.extraOption && HG.targetScore != currentPlayer.count) {
			if (HG.targetScore - currentPlayer.cards.length < currentPlayer.count) {
				playerWon = false;
			}
			if (HG.roundChoice != 6) {
				switch (card) {
				case 0:
					int free = currentPlayer.cards.length << 1;
					if (HG.targetScore - currentPlayer.count < free) {
						playerWon = false;
					}
					break;
				case 1:
					free = currentPlayer.cards.length + 1;
					if (HG.targetScore - currentPlayer.count == free) {
						playerWon = false;
					}
					break;
				}
			}
		}
		
		// The whole round's points come back off count. A human goes to LOSE, whose enterState
		// calls showResult. Any other panel falls through to showResult and DONE.
		if (!playerWon) {
			// Player lost this round
			currentPlayer.count -= roundScore;
			roundScore = 0;
			if (currentPlayer.isHuman()) {
				HG.changeScreen(SCREEN_LOSE);
				return;
			}
		} else {
			// Reaching the target puts every panel in phase 3 and the winner in phase 2 with a
			// long-lived label. A human gets a transition; any other panel goes straight to
			// WIN_ALL.
			if (HG.targetScore <= currentPlayer.count) {
				// target score reached
				currentPlayer.setPhase(2);
				banner.setAll(Layout.screenWidth / 2, -Layout.imageHeight(144) << 1, Layout.screenWidth / 2, Layout.imageHeight(144) / 2);
				banner.setDelay(0, 500);
				for (int i = 0; i < SidePanel.panels.size(); i++) {
					SidePanel panel = (SidePanel) SidePanel.panels.elementAt(i);
					panel.setPhase(3);
					panel.setStyle(0, 0);
				}

				currentPlayer.setPhase(2);
				HG.settings.put("player_name", currentPlayer.label);
				String text = Layout.formatText(Layout.getText(Layout.randomRange(49, 53)), HG.settings);
				currentPlayer.setLabel(text, 500000, Layout.screenWidth * 3 / 4);

				banner.setTarget(Layout.screenWidth / 2, (Layout.screenHeight << 1) / 3);
				banner.setDelay(100, 500);
				
				if (currentPlayer.isHuman()) {
					HG.startTransition(1, 13067);
					return;
				} else {
					HG.changeScreen(SCREEN_WIN_ALL);
					return;
				}
			} else {
				
				// playerWon is still true here, so LOSE paints the score and soft keys instead of
				// flashing cards, and updateState's automatic exit from LOSE does not fire. The
				// pushed menu decides what happens next.
				if (currentPlayer.isHuman()) {
					HG.changeScreen(SCREEN_LOSE);

					// options dialog showing the current score
					MenuScreen menu = new MenuScreen();
					menu.layout = 5;
					menu.rightKeyIcon = 4;
					
					HG.settings.put("current_score", String.valueOf(currentPlayer.count));
					String quitText = Layout.formatText(Layout.getText(37), HG.settings);
					menu.addItem(new int[] { 102, 0, 0, Layout.addText(quitText), 1});
					menu.addItem(new int[] { 201, 0, 0, 31, 29, 0, 3 });
					menu.addItem(new int[] { 201, 0, 0, 47, 30, 0, 3 });
					menu.rightKeyId = 20497;
					HG.pushScreen(menu);
					return;
				}
				
				// For a panel that is not human, the mode decides whether to take another turn
				// through SCREEN_PRE_AD or to break out and keep the round's points.
				switch (currentPlayer.mode) {
				case 1:
					if (Layout.randomBool()) {
						currentPlayer.setLabel(Layout.getText(31), 500, Layout.screenWidth * 3 / 4);
						HG.changeScreen(SCREEN_PRE_AD);
						return;
					}
					break;
				case 3:
					if (roundScore / (6 / currentPlayer.cards.length) < 35 * 
							currentPlayer.cards.length / 10) {
						currentPlayer.setLabel(Layout.getText(31), 500, Layout.screenWidth * 3 / 4);
						HG.changeScreen(SCREEN_PRE_AD);
						return;
					}
					break;
				case 2:
					if (roundScore / (6 / currentPlayer.cards.length) < 45 * currentPlayer.cards.length / 10) {
						currentPlayer.setLabel(Layout.getText(31), 500, Layout.screenWidth * 3 / 4);
						HG.changeScreen(SCREEN_PRE_AD);
						return;
					}
					break;
				}
			}
			// A panel that is not human and keeps its points sends the badge to its rest spot
			// before the result is shown.
			banner.setTarget(Layout.screenWidth / 2, (Layout.screenHeight << 1) / 3);
			banner.setDelay(100, 500);
		}

		showResult();
		HG.changeScreen(SCREEN_DONE);
	}

	/**
	 * Ground image 142 sits on a horizon at 7/8 of the screen height, and actors stand on top of
	 * it.
	 */
	private static int actorBaseY() {
		return horizonY() - Layout.imageHeight(142);
	}

	private static int horizonY() {
		return Layout.screenHeight * 7 / 8;
	}

	/**
	 * Lays image 118 across the top row, then tiles image 119 from below it down to the bottom.
	 */
	private static void drawSky(Graphics g) {
		for (int x = 0; x < Layout.screenWidth; x += Layout.imageWidth(118)) {
			Layout.drawImage(g, x, 0, 118);
		}

		for (int y = 0 + Layout.imageHeight(118); y < Layout.screenHeight; y += Layout
				.imageHeight(119)) {
			for (int x = 0; x < Layout.screenWidth; x += Layout.imageWidth(119)) {
				Layout.drawImage(g, x, y, 119);
			}
		}
	}

	private static void drawGround(Graphics g) {
		for (int x = 0; x < Layout.screenWidth; x += Layout.imageWidth(142)) {
			Layout.drawImage(g, x, horizonY(), 142);
		}
		// Parallax: this layer scales camera x by 5/4, against 1 for actors and 6/4 in
		// drawPlayers. Subtracting half the screen width centres the interpolated x. The image
		// drawn next follows 1000 ms later and in half the time.
		g.translate(-(Layout.interpolate(1, cameraStartX * 5 / 4, cameraTargetX * 5 / 4, HG.elapsedTime - scrollBase, transitionTime) - Layout.screenWidth / 2), 0);

		int x = Layout.interpolate(1, cameraStartX * 5 / 4, cameraTargetX * 5 / 4, HG.elapsedTime - scrollBase - 1000, transitionTime / 2);
		Layout.drawImage(g, x, horizonY(), 138);
		if (playerWon) {
			Layout.drawImage(g, x, horizonY(), 139);
		} else {
			Layout.drawImage(g, x, horizonY(), 140);
		}
		// Removes only the horizontal translation, so later drawing is back in screen x.
		g.translate(-g.getTranslateX(), 0);
	}

	/**
	 * Repeats drawGround's lagging 5/4 layer but with image 141 only; the flash frames of
	 * WIN_DETAILS use it.
	 */
	private static void drawMarker(Graphics g) {
		g.translate(-(Layout.interpolate(1, cameraStartX * 5 / 4, cameraTargetX * 5 / 4, HG.elapsedTime - scrollBase, transitionTime) 
				- Layout.screenWidth / 2), 0);
		Layout.drawImage(g, Layout.interpolate(1, cameraStartX * 5 / 4, cameraTargetX * 5 / 4, HG.elapsedTime - scrollBase - 1000, 
				transitionTime / 2), horizonY(), 141);
		g.translate(-g.getTranslateX(), 0);
	}

	private static void drawActors(Graphics g) {
		g.translate(
				-(Layout.interpolate(1, cameraStartX, cameraTargetX, HG.elapsedTime
						- scrollBase, transitionTime) - Layout.screenWidth / 2),
				0);
		for (int i = 0; i < actors.length; i++) {
			actors[i].drawAll(g);
		}

		g.translate(-g.getTranslateX(), 0);
	}

	/**
	 * Draws the top image, fills the band below the horizon in dark green, and places two side
	 * images at ±5/12 width on the 6/4 layer.
	 */
	private static void drawPlayers(Graphics g) {
		Layout.drawImage(g, Layout.screenWidth / 2, 0, 135);
		g.setColor(0x2D3F2D);
		g.fillRect(0, horizonY(), Layout.screenWidth, Layout.screenHeight
				- horizonY());

		g.translate(
				-(Layout.interpolate(1, cameraStartX * 6 / 4, cameraTargetX * 6 / 4, HG.elapsedTime
						- scrollBase, transitionTime) - Layout.screenWidth / 2),
				0);
		Layout.drawImage(g, -Layout.screenWidth * 5 / 12, horizonY(), 136);
		Layout.drawImage(g, Layout.screenWidth * 5 / 12, horizonY(), 137);

		g.translate(-g.getTranslateX(), 0);
		
		// The current label is drawn only once the scroll has arrived, that is when the
		// interpolated x equals cameraTargetX, and it is shifted by -dx to match the scrolled
		// panels.
		SidePanel.drawPanels(g, currentPlayer);
		int dx = Layout.interpolate(1, cameraStartX, cameraTargetX, HG.elapsedTime
				- scrollBase, transitionTime) - Layout.screenWidth / 2;
		if (dx + Layout.screenWidth / 2 == cameraTargetX) {
			currentPlayer.drawLabel(g, -dx);
		}
	}

	/**
	 * Clamps the count at 99 and draws it with frames of image 52 centred on the badge. For
	 * example, 47 draws frame 4 to the left and frame 7 to the right; a count below 10 draws one
	 * centred digit.
	 */
	private static void drawScore(Graphics g) {
		banner.drawAll(g);
		int x = banner.curX;
		int y = banner.curY;
		// score is shown with at most two digits
		int score = currentPlayer.count;
		if (score > 99) {
			score = 99;
		}
		if (score >= 10) {
			Layout.drawFrame(g, x - Layout.imageWidth(52) / 2, y, 52, score / 10);
			Layout.drawFrame(g, x + Layout.imageWidth(52) / 2, y, 52, score % 10);
			return;
		}
		Layout.drawFrame(g, x, y, 52, score);
	}

	/**
	 * Tiles image 123 on the left half and image 124 on the right half, with a column of image 125
	 * down the middle.
	 */
	private static void drawBackdrop(Graphics g) {
		for (int y = 0; y < Layout.screenHeight; y += Layout.imageHeight(124)) {
			for (int x = 0; x < Layout.screenWidth / 2; x += Layout.imageWidth(123)) {
				Layout.drawImage(g, x, y, 123);
			}

			for (int x = Layout.screenWidth / 2; x < Layout.screenWidth; x += Layout
					.imageWidth(124)) {
				Layout.drawImage(g, x, y, 124);
			}
		}

		for (int y = 0; y < Layout.screenHeight; y += Layout.imageHeight(125)) {
			Layout.drawImage(g, Layout.screenWidth / 2, y, 125);
		}

	}

	/**
	 * Three separate passes keep every icon under every puck, and every puck under every flash.
	 */
	private static void drawCards(Graphics g) {
		for (int i = 0; i < currentPlayer.cards.length; i++) {
			currentPlayer.cards[i].drawIcon(g);
		}
		for (int i = 0; i < currentPlayer.cards.length; i++) {
			currentPlayer.cards[i].drawPuck(g);
		}
		for (int i = 0; i < currentPlayer.cards.length; i++) {
			currentPlayer.cards[i].drawFlash(g);
		}
	}

	public static void drawOverlay(Graphics g) {
		banner.updatePosition();
		drawScore(g);
	}

	/**
	 * Draws the scene for the current screen, then soft keys when HG has no pushed screen, and
	 * finally any message lines.
	 */
	public static void paintState(Graphics g) {
		switch (HG.getScreen()) {
		case SCREEN_INTRO: {
			drawSky(g);
			
			// Timed from the last input, the white bar widens from the centre to full width over
			// 1000 ms while the panel sprites rise. The first half of the panels use frame 0; with
			// 3 panels, 3/2 = 1, so only panel 0 does.
			int curTime = HG.elapsedTime - HG.lastInputTime;
			g.setColor(0xFFFFFF);
			int halfWidth = Layout.interpolate(1, 0, Layout.screenWidth / 2, curTime, 1000);
			g.fillRect(Layout.screenWidth / 2 - halfWidth, Layout.screenHeight / 3 + Layout.imageHeight(116) / 2, halfWidth << 1, Layout.imageHeight(36));
			g.setColor(0x800000);
			g.drawRect(Layout.screenWidth / 2 - halfWidth, Layout.screenHeight / 3 + Layout.imageHeight(116) / 2, (halfWidth << 1) - 1,
					Layout.imageHeight(36) - 1);

			int y = Layout.interpolate(1, Layout.screenHeight + Layout.imageHeight(116),
					Layout.screenHeight / 3 + Layout.imageHeight(116) / 2 + Layout.imageHeight(36) / 2, curTime, 1000);

			for (int i = 0; i < SidePanel.panels.size(); i++) {
				SidePanel panel = (SidePanel) SidePanel.panels.elementAt(i);
				Layout.drawFrame(g, Layout.screenWidth / (SidePanel.panels.size() + 1) * (i + 1), y, panel.playerSprite, i < SidePanel.panels.size() / 2 ? 0 : 1);
			}

			// The image 116 rises more slowly, over 4000 ms, to a quarter of the screen height.
			y = Layout.interpolate(1, Layout.screenHeight + Layout.imageHeight(116), Layout.screenHeight / 4, curTime, 4000);

			Layout.drawImage(g, Layout.screenWidth / 2, y - 2, 116);
			break;
		}
		case SCREEN_PLAYER_SELECT:
			drawSky(g);
			drawActors(g);
			drawGround(g);
			drawPlayers(g);
			break;
		case SCREEN_PLAY:
			drawBackdrop(g);
			drawCards(g);
			// The overlay is hidden while Shake is active.
			if (!Shake.active) {
				HG.paintOverlay(g);
			}
			break;

		case SCREEN_PRE_AD:
			drawSky(g);
			drawActors(g);
			drawGround(g);
			drawPlayers(g);
			drawScore(g);
			break;
		case SCREEN_END_ROUND: {
			drawBackdrop(g);
			drawCards(g);

			break;
		}
		case SCREEN_LOSE:
			drawBackdrop(g);
			drawCards(g);
			
			if (playerWon) {
				drawScore(g);
			} else {
				// flash the scored cards
				for (int i = 0; i < currentPlayer.cards.length; i++) {
					if (currentPlayer.cards[i].scored 
							&& ((HG.elapsedTime / 100) % 2) == 0) {
						Layout.drawImage(g, currentPlayer.cards[i].posX / 65536, 
								currentPlayer.cards[i].posY / 65536, 34);
					}
				}
			}
			break;

		case SCREEN_WIN:
			drawSky(g);
			drawActors(g);
			drawGround(g);
			drawPlayers(g);
			break;
		case SCREEN_WIN_DETAILS: {

			// Steps through 40 ms frames. Frames 1 to 20 show a flash sequence, and frame 0 and
			// everything past 20 fall to the normal scene. Frame 20 sets playerWon, so later
			// frames draw image 139 on the ground, while frame 14 draws image 140.
			int curTime = HG.elapsedTime - HG.lastInputTime;

			switch (curTime / 40) {
			case 1:
				Layout.fillScreen(g, 0xFFFFFF);
				drawMarker(g);
				break;

			case 2:
				Layout.fillScreen(g, 0x202060);
				break;

			case 3:
				Layout.fillScreen(g, 0x20);
				drawActors(g);
				drawGround(g);
				break;

			case 4:
				Layout.fillScreen(g, 0xFFFFFF);
				drawMarker(g);
				break;

			case 5:
				Layout.fillScreen(g, 0x60);
				break;

			case 6:
				Layout.fillScreen(g, 0x00);
				break;

			case 7:
				Layout.fillScreen(g, 0xFFFFFF);
				drawMarker(g);
				break;

			case 8:
				Layout.fillScreen(g, 0x40);
				break;

			case 9:
				Layout.fillScreen(g, 0x00);
				break;

			case 10:
				Layout.fillScreen(g, 0x000000);
				break;

			case 11:
				Layout.fillScreen(g, 0xFFFFFF);
				break;

			case 12:
				Layout.fillScreen(g, 0x40);
				break;

			case 13:
				Layout.fillScreen(g, 0x00);
				break;

			case 14: {
				Layout.fillScreen(g, 0x00);

				g.translate(
						-(Layout.interpolate(1, cameraStartX * 5 / 4, cameraTargetX * 5 / 4, HG.elapsedTime
								- scrollBase, transitionTime) - Layout.screenWidth / 2),
						0);
				int x = Layout.interpolate(1, cameraStartX * 5 / 4, cameraTargetX * 5 / 4, HG.elapsedTime
						- scrollBase - 1000, transitionTime / 2);
				Layout.drawImage(g, x, horizonY(), 138);
				Layout.drawImage(g, x, horizonY(), 140);
				g.translate(-g.getTranslateX(), 0);
			}
				break;

			case 15:
				Layout.fillScreen(g, 0xFFFFFF);
				drawMarker(g);
				break;

			case 16:
				Layout.fillScreen(g, 0x40);
				break;

			case 17:
				Layout.fillScreen(g, 0xFFFFFF);
				drawMarker(g);
				break;

			case 18:
				Layout.fillScreen(g, 0x202040);
				break;

			case 19:
				Layout.fillScreen(g, 0x20);
				break;
				
			case 20:
				Layout.fillScreen(g, 0x00);
				playerWon = true;
				break;
				
			default:
				drawSky(g);
				drawActors(g);
				drawGround(g);
				drawPlayers(g);
				break;
			}

			break;
			}

		case SCREEN_DONE:
			drawSky(g);
			drawActors(g);
			drawGround(g);
			drawPlayers(g);
			if (playerWon) {
				drawScore(g);
			}
			break;
		case SCREEN_WIN_ALL:
		case SCREEN_GAME_OVER:
			drawSky(g);
			drawActors(g);
			drawGround(g);
			drawPlayers(g);
			drawScore(g);

			break;
		}

		// Soft keys are drawn only when no screen is pushed on top. In landscape, the left key
		// moves to the bottom-right corner and the right key to the top-right.
		if (HG.currentScreen() == null) {
			// Draw softkeys for specific screens
			int lCornerX = 0, lCornerY = Layout.screenHeight, rCornerX = Layout.screenWidth
					- Layout.imageWidth(8), rCornerY = Layout.screenHeight;

			if (Layout.screenWidth > Layout.screenHeight) {
				lCornerX = rCornerX;
				lCornerY = Layout.screenHeight;
				rCornerX = Layout.screenWidth - Layout.imageWidth(8);
				rCornerY = Layout.imageHeight(8);
			}

			switch (HG.getScreen()) {
			case SCREEN_PLAYER_SELECT:
				// Shows the keys only after the same 1000 ms delay that handleKey requires before
				// it accepts input.
				if (HG.elapsedTime - HG.lastInputTime > 1000) {
					Layout.drawFrame(g, lCornerX, lCornerY, 8, 0);
					Layout.drawFrame(g, rCornerX, rCornerY, 8, 4);
				}
				break;
			case SCREEN_WIN:
			case SCREEN_WIN_DETAILS:
				break;

			case SCREEN_PLAY:
			case SCREEN_END_ROUND:
				Layout.drawFrame(g, rCornerX, rCornerY, 8, 4);
				break;
				
			case SCREEN_LOSE:
				if (playerWon) {
					Layout.drawFrame(g, lCornerX, lCornerY, 8, 0);
					Layout.drawFrame(g, rCornerX, rCornerY, 8, 4);
				}
				break;
				
			default:
				Layout.drawFrame(g, lCornerX, lCornerY, 8, 0);
				Layout.drawFrame(g, rCornerX, rCornerY, 8, 4);
			}
		}

		// The two branches differ only in colour ids. The lines are centred vertically on 3/4 of
		// the height, starting half the block height above it.
		if (HG.getScreen() == SCREEN_INTRO) {
			if (messageLines != null) {
				int dy = Layout.fontHeight(5) * messageLines.length / -2
						+ Layout.screenHeight * 3 / 4;
				for (int i = 0; i < messageLines.length; i++) {
					Layout.drawString(g, Layout.screenWidth / 2, dy, messageLines[i], 5,
							Graphics.TOP | Graphics.HCENTER, 1, Layout.getColor(35),
							Layout.getColor(36));

					dy += Layout.fontHeight(5);
				}
			}
		} else {
			if (messageLines != null) {
				int dy = Layout.fontHeight(5) * messageLines.length / -2
						+ Layout.screenHeight * 3 / 4;
				for (int i = 0; i < messageLines.length; i++) {
					Layout.drawString(g, Layout.screenWidth / 2, dy, messageLines[i], 5,
							Graphics.TOP | Graphics.HCENTER, 1, Layout.getColor(39),
							Layout.getColor(40));

					dy += Layout.fontHeight(5);
				}
			}
		}
	}

	/**
	 * Does the setup for each screen at its start; previousScreen is used only by PLAY.
	 */
	public static void enterState(int screen, int previousScreen) {
		switch (screen) {
		case SCREEN_INTRO: {
			Layout.playSound(13);

			messageLines = Layout.wrapText(Layout.getText(217),
					Layout.getFont(5), Layout.screenWidth);
			break;
		}

		// Resets the pucks, sets up three panels, builds the row and badge, and makes the first
		// panel current.
		case SCREEN_BOOT: {
			Puck.resetField();
			SidePanel.setup(3);
			buildActors();
			resetBanner();
			playerWon = true;
			AdScreen.showAd();
			currentPlayer = (SidePanel) SidePanel.panels.firstElement();
			break;
		}

		case SCREEN_PLAY: {
			// Coming back from LOSE keeps the points already gained this round; entering from any
			// other screen starts from zero.
			if (previousScreen != SCREEN_LOSE) {
				roundScore = 0;
			}

			Shake.reset();
			Puck.launchAll(currentPlayer.cards);

			break;
		}
		// Launches at once; updateState launches again after 500 ms, just before resolveTurn.
		case SCREEN_PRE_AD:
			banner.setTarget(Layout.screenWidth / 2, (Layout.screenHeight << 1) / 3);
			banner.setDelay(100, 500);
			Shake.reset();
			Puck.launchAll(currentPlayer.cards);
			
			break;
		case SCREEN_END_ROUND: {
			break;
		}
			
		// Clears the turn flags, gives the player a new label, and starts a 1000 ms scroll. For
		// example, a previous target of 0 and a curX of 120 scroll from 0 to 120.
		case SCREEN_PLAYER_SELECT: {
			hintShown = false;
			playerWon = true;
			roundScore = 0;
			
			HG.settings.put("player_name", currentPlayer.label);
			String text = Layout.formatText(Layout.getText(Layout.randomRange(42, 46)), HG.settings);
			currentPlayer.setLabel(text, 5000, Layout.screenWidth * 3 / 4);
			
			// The camera scrolls from the previous target to the current player's curX over
			// 1000 ms. Panels left of the new target get state 1.
			cameraStartX = cameraTargetX;
			cameraTargetX = currentPlayer.curX;

			transitionTime = 1000;
			scrollBase = HG.elapsedTime;
			for (int i = 0; i < SidePanel.panels.size(); i++) {
				SidePanel panel = ((SidePanel) SidePanel.panels.elementAt(i));
				panel.state = panel.curX < cameraTargetX ? 1 : 0;
			}

			break;
		}
			
			case SCREEN_LOSE: {
				showResult();
				break;
			}
			
			case SCREEN_DONE:
			// Records change only for a human panel: the best roundScore on a win, and the
			// progress count on a loss.
			if (currentPlayer.isHuman()) {
				if (playerWon && roundScore > HG.record5) {
					HG.record5 = roundScore;
					HG.record5Text = currentPlayer.label;
				}

				if (!playerWon) {
					currentPlayer.bustCount++;
					if (currentPlayer.bustCount > HG.record6) {
						HG.record6 = currentPlayer.bustCount;
						HG.record6Text = currentPlayer.label;
					}
				}
			}
			break;

		case SCREEN_WIN_ALL:
			// The best roundScore is recorded only for a human panel that won.
			if (playerWon && currentPlayer.isHuman() && roundScore > HG.record5) {
				HG.record5 = roundScore;
				HG.record5Text = currentPlayer.label;
			}

			Layout.playSound(14);
			break;

		case SCREEN_GAME_OVER:
			currentPlayer.setLabel(null, 0, 0);
			break;

		case SCREEN_WIN: {
			Layout.playSound(26);
			break;
		}
			
		case SCREEN_WIN_DETAILS:
			Layout.playSound(25);
			break;
		}
	}

	/**
	 * Swaps posX and posY on each card before resolving collisions, then parks the badge. Every
	 * branch except INTRO rebuilds the actor row, and the other branches set start and target
	 * equal so that no scroll shows.
	 */
	public static void leaveState(int screen) {
		if (currentPlayer.cards.length > 0) {
			for (int i = 0; i < currentPlayer.cards.length; i++) {
				int tmp = currentPlayer.cards[i].posX;
				currentPlayer.cards[i].posX = currentPlayer.cards[i].posY;
				currentPlayer.cards[i].posY = tmp;
			}

			Puck.resolveCollisions(currentPlayer.cards);
		}
			
		if (banner != null) {
			banner.setPosition(Layout.screenWidth / 2, (Layout.screenHeight << 1) / 3);
		}

		switch (screen) {
			case SCREEN_BOOT:
				Puck.resetField();
				buildActors();
				break;
				
			case SCREEN_INTRO:
				messageLines = Layout.wrapText(Layout.getText(217),
						Layout.getFont(5), Layout.screenWidth);
				break;
				
			case SCREEN_PLAYER_SELECT:
				buildActors();
				cameraTargetX = currentPlayer.curX;
				cameraStartX = cameraTargetX;
				break;
				
			default:
				Puck.resetField();
				buildActors();
				cameraTargetX = currentPlayer.curX;
				cameraStartX = cameraTargetX;
		}
	}

	/**
	 * Animates every panel and the badge on each tick, then runs the timers for the current
	 * screen.
	 */
	public static void updateState(int screen) {
		for (int i = 0; i < SidePanel.panels.size(); i++) {
			// Animate UI
			((SidePanel) SidePanel.panels.elementAt(i)).updatePosition();
		}
		banner.updatePosition();
		switch (screen) {
			case SCREEN_BOOT:
				HG.startTransition(1, 13058);
				break;
			
			case SCREEN_PLAYER_SELECT:
				if (!hintShown && HG.elapsedTime - HG.lastInputTime > 1000) {
					hintShown = true;
					Layout.playSound(27);
				}
				if (HG.elapsedTime - HG.lastInputTime > 1500) {
					currentPlayer.setStyle(1, 0);
				}
				break;
			
			case SCREEN_PLAY:
				Puck.resolveCollisions(currentPlayer.cards);
				// Passes the cards and END_ROUND to HG.advanceWhenSettled; END_ROUND then calls
				// resolveTurn once Puck.allSettled holds.
				HG.advanceWhenSettled(currentPlayer.cards, SCREEN_END_ROUND);
				break;
			
			case SCREEN_PRE_AD:
				// Plays the turn automatically 500 ms in: launch, sound, then resolveTurn, whose
				// paths for panels that are not human each change the screen.
				if (HG.elapsedTime - HG.lastInputTime > 500) {
					Puck.launchAll(currentPlayer.cards);
					Layout.playSound(12);
					resolveTurn();
				}
				break;
			
			case SCREEN_LOSE:
				// Leaves LOSE by itself after 1000 ms, but only on a loss; a human who won waits
				// on the menu instead.
				if (!playerWon && HG.elapsedTime - HG.lastInputTime > 1000) {
					HG.startTransition(1, 13066);
				}
				break;
				
			case SCREEN_END_ROUND:
				Puck.resolveCollisions(currentPlayer.cards);
				if (Puck.allSettled(currentPlayer.cards)) {
					resolveTurn();
				}
				break;

			case SCREEN_WIN:
				if (HG.elapsedTime - HG.lastInputTime > 1200) {
					HG.changeScreen(GameScene.SCREEN_WIN_DETAILS);
				}
				break;

			case SCREEN_WIN_DETAILS: 
				if (HG.elapsedTime - HG.lastInputTime > 1500) {
					nextPlayer();
				}
				break;
		}
	}

	/**
	 * Clears the intro text, and resets playerWon when PLAY or WIN_DETAILS ends.
	 */
	public static void releaseState(int screen) {
		switch (screen) {
			case SCREEN_INTRO:
				messageLines = null;
				break;
	
			case SCREEN_PLAY:
				playerWon = true;
				break;

			case SCREEN_WIN_DETAILS:
				playerWon = true;
				break;
		}

	}

	/**
	 * Key codes 6 and 7 confirm on most screens; the return value says whether the key was used.
	 * INTRO and WIN_DETAILS act without reporting the key as consumed.
	 */
	public static boolean handleKey(int inputCode) {
		boolean consumed = false;

		switch (HG.getScreen()) {
			case SCREEN_INTRO:
				if (inputCode == 7
						|| inputCode == 6) {
					HG.startTransition(1, 13059);
				}
				break;
				
			// Input is ignored for the first 1000 ms. A human then starts a transition, and any
			// other panel goes to PRE_AD to play automatically.
			case SCREEN_PLAYER_SELECT:
				if (HG.elapsedTime - HG.lastInputTime > 1000
						&& (inputCode == 6
								|| inputCode == 7)) {

					if (currentPlayer.isHuman()) {
						HG.startTransition(1, 13060);
					} else {
						HG.changeScreen(SCREEN_PRE_AD);
					}
					
					consumed = true;
				}
				break;
	
			case SCREEN_PLAY:
				consumed = Shake.trigger(inputCode);
				break;
				
			case SCREEN_LOSE:
				if (inputCode == 6
						|| inputCode == 7) {
					HG.startTransition(1, 13066);
					consumed = true;
				}
				break;
	
			case SCREEN_WIN_DETAILS:
				if (inputCode == 6
						|| inputCode == 7) {
					nextPlayer();
				}
				break;
	
			// A win passes the turn on. A loss goes to WIN, which plays the WIN_DETAILS sequence
			// before nextPlayer runs.
			case SCREEN_DONE:
				if (inputCode == 6
						|| inputCode == 7) {
					if (playerWon) {
						nextPlayer();
					} else {
						HG.changeScreen(SCREEN_WIN);
					}
					consumed = true;
				}
				break;
	
			case SCREEN_WIN_ALL:
				if (inputCode == 6
						|| inputCode == 7) {
					consumed = true;
					HG.changeScreen(SCREEN_GAME_OVER);	
				}
				break;
			case SCREEN_GAME_OVER:
				if (inputCode == 6
						|| inputCode == 7) {
					consumed = true;
					HG.postCommand(42);
				}
				break;
		}

		return consumed;
	}

	/**
	 * The private constructor blocks instances; the class is used only through its static members.
	 */
	private GameScene() {}
}
