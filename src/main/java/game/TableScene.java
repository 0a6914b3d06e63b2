/*
 * Runs a turn-based card table as static hooks keyed by screen number, all sharing this class's
 * static fields: enterState sets up a screen when it is entered, tickState advances movement each
 * tick and picks the next screen, paintScreen draws the current screen's layers, handleKey moves
 * on when key 6 or 7 is pressed, exitState applies a turn's result, and layoutForState re-places
 * everything after a viewport change. The shared state is a current/previous pair of SidePanel
 * players, a winner/last pair for the end screens, a field of background streaks in 16.16 fixed
 * point, the hand strip kept in overlayLayer, and two wrapped message buffers. On screen 1033 the
 * current hand's card frames are compared with the previous player's. A hit adds to the panel's
 * count, a miss drops the middle card, and a panel whose last card is lost is removed on screen
 * 1035. Screen 1025 has to be entered first, because it allocates the streak arrays and picks the
 * first two panels, which the other hooks dereference.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * The main table scene: drawing, state hooks and key handling.
 */
public final class TableScene {

    // scene state
    private static SidePanel currentPlayer;
    /**
     * Panel shown as the winner on screens 1036 and 1037. tickState sets it on screen 1027 when
     * the current panel's count has reached HG.targetScore, or when fewer than two panels are
     * left.
     */
    private static SidePanel winner;
    /**
     * Panel drawn beside the winner on the end screens.
     */
    private static SidePanel lastPlayer;
    /**
     * Hand that countMatches compares the current hand against. tickState sets it to the outgoing
     * current panel when the turn passes, and keeps it when the current panel has been removed.
     */
    private static SidePanel previousPlayer;

    // background rain parallax parameters
    private static int[] streamX;
    /**
     * Vertical offset of each streak below bandY. enterState sets it to the streak's own index, so
     * each pixel row of the band holds one streak.
     */
    private static int[] streamY;
    /**
     * Product of two randomRange(1, 3) draws. Larger values move more slowly, draw shorter
     * segments and get darker colours through depth = 16 * speed.
     */
    private static int[] streamSpeed;
    private static int[] streamHeadColor;
    private static int[] streamTailColor;
    /**
     * Each tick a streak advances by speedScale * 20 * 65536 / 1000 fixed-point units, divided by
     * its speed. With 400 that is 524288 units, which is 8 pixels at speed 1 and 4 pixels at speed
     * 2.
     */
    private static int speedScale = 400;

    // match feedback state
    private static int pulseStep = 0;
    /**
     * Start point of the miss hint's lines on screen 1034. enterState for 1033 moves one of its
     * two coordinates onto a screen edge.
     */
    private static int lineStartX = 0;
    private static int lineStartY = 0;
    /**
     * Set on screen 1033 from countMatches. It then chooses the hit or miss path on screen 1034,
     * in exitState and in handleKey.
     */
    private static boolean matchFound;
    /**
     * Limits sound 29 to one play per visit to screen 1034. enterState clears it on entry.
     */
    private static boolean hintShown;

    /** scene-level sprite queues */
    private static SpriteQueue backdropLayer = new SpriteQueue();
    /**
     * Holds the hand strip built by layoutHand. Its curX/curY are the anchor that the miss hint
     * aims at.
     */
    private static SpriteQueue overlayLayer = new SpriteQueue();

    /**
     * Message buffers drawn in screen-space during the table scene.
     */
    private static String[] upperMessage;
    /**
     * A null buffer draws nothing. enterState sets both buffers to null on each call before any
     * case runs.
     */
    private static String[] lowerMessage;

    /**
     * Lays out the hand strip of the given player in the overlay queue.
     */
    private static void layoutHand(SidePanel player) {
        // The strip is rebuilt from scratch, so calling this again after a card is marked removed
        // or scored redraws the whole hand.
        overlayLayer.clearItems();
        // Centres the slots on the queue origin, with w the card width. For 3 cards, (-3)/2
        // truncates to -1, so startX = -w and the slots sit at -w, 0 and w. For 4 cards, -2w + w/2
        // gives slots at -1.5w, -0.5w, 0.5w and 1.5w.
        int startX = (-player.cards.length / 2 * Layout.imageWidth(173))
            + ((player.cards.length + 1) % 2 * Layout.imageWidth(173) / 2);
        // Left end cap (sprite 170), half a card width left of the first slot's position.
        overlayLayer.addItem(170, 0, startX - Layout.imageWidth(173) / 2, 0);
        for (int i = 0; i < player.cards.length; i += 1) {
            // Removed and scored cards keep their slot, so the strip's width does not change. A
            // scored card blinks, showing frame + 1 during even 120-unit periods of HG.elapsedTime
            // and frame 0 otherwise. A removed card shows frame 0.
            if (player.cards[i].removed || player.cards[i].scored) {
                if (player.cards[i].scored) {
                    overlayLayer.addItem(172, 0, startX, 0);
                    overlayLayer.addItem(173,
                        HG.elapsedTime / 120 % 2 == 0 ? player.cards[i].frame + 1 : 0,
                        startX, 0);
                } else {
                    overlayLayer.addItem(172, 0, startX, 0);
                    overlayLayer.addItem(173, 0, startX, 0);
                }
            } else {
                overlayLayer.addItem(172, 0, startX, 0);
                // Face frames are shifted up by one because frame 0 of sprite 173 is what removed
                // and blinked-off slots show.
                overlayLayer.addItem(173, player.cards[i].frame + 1, startX, 0);
            }
            startX += Layout.imageWidth(173);
        }
        // startX has already moved one slot past the last card, so the right cap (sprite 171)
        // lands half a card width after the last slot.
        overlayLayer.addItem(171, 0, startX - Layout.imageWidth(173) / 2, 0);
    }

    /**
     * Count cards in the current hand whose art frame also appears in the
     * previous hand; flag matched cards as scored.
     */
    private static int countMatches() {
        // Every pair of cards is compared, so a current card whose frame equals two cards in the
        // previous hand adds 2 to the count. Scored flags are only set here, never cleared;
        // enterState for screen 1030 clears them. The result depends only on frames, so the
        // repeated calls from screens 1027, 1033 and 1034 and from exitState all return the same
        // count for the same hands.
        int count = 0;
        for (int i = 0; i < currentPlayer.cards.length; i += 1) {
            for (int j = 0; j < previousPlayer.cards.length; j += 1) {
                if (currentPlayer.cards[i].frame == previousPlayer.cards[j].frame) {
                    count += 1;
                    currentPlayer.cards[i].scored = true;
                }
            }
        }
        return count;
    }

    /**
     * Backdrop band, streak field and divider tiles.
     */
    private static void drawBackground(Graphics graphics) {
        // The top third is filled first. The band starts at a quarter of the height, so it
        // overlaps the lower part of that fill.
        graphics.setColor(2568496);
        graphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight / 3);
        int bandY = Layout.screenHeight / 4;
        graphics.setColor(1713200);
        graphics.fillRect(0, bandY, Layout.screenWidth, Layout.imageHeight(150));
        // streamX is in 16.16 fixed point, so dividing by 65536 gives the pixel column. The head
        // is 10 / speed + 1 pixels long and the tail 10 / speed / 4 + 1: speed 1 gives 11 and 3,
        // speed 2 gives 6 and 2.
        for (int i = 0; i < streamX.length; i += 1) {
            int head = 10 / streamSpeed[i] + 1;
            int x0 = streamX[i] / 65536;
            int x1 = x0 + head;
            int y = streamY[i] + bandY;
            graphics.setColor(streamHeadColor[i]);
            graphics.drawLine(x0, y, x1, y);
            int tail = 10 / streamSpeed[i] / 4 + 1;
            // The tail continues from the head's right end, which is the leading side because
            // streaks move right.
            int x2 = x1;
            int x3 = x1 + tail;
            int y2 = streamY[i] + bandY;
            graphics.setColor(streamTailColor[i]);
            graphics.drawLine(x2, y2, x3, y2);
        }
        // Two copies of sprite 150 on the band, at one fifth and at four fifths of the width; (w
        // << 2) / 5 is 4w/5.
        Layout.drawImage(graphics, Layout.screenWidth / 5, bandY, 150);
        Layout.drawImage(graphics, (Layout.screenWidth << 2) / 5, bandY, 150);
        // tileY is the band's bottom edge. Everything below it gets a flat fill, with sprite 151
        // placed on that edge at half the width.
        int tileY = bandY + Layout.imageHeight(150);
        graphics.setColor(5334103);
        graphics.fillRect(0, tileY, Layout.screenWidth, Layout.screenHeight - tileY);
        Layout.drawImage(graphics, Layout.screenWidth / 8, Layout.screenHeight / 4, 149);
        Layout.drawImage(graphics, Layout.screenWidth / 2, tileY, 151);
    }

    /**
     * Draw the frame sprites and the side panels.
     */
    private static void drawTableFrame(Graphics graphics) {
        // paintScreen calls this after the panels' own sprites, so the frame sprites cover them.
        // SidePanel.drawPanels receives the current player.
        Layout.drawImage(graphics, Layout.screenWidth / 2, 0, 164);
        Layout.drawImage(graphics, 0, Layout.screenHeight, 165);
        Layout.drawImage(graphics, Layout.screenWidth, Layout.screenHeight, 166);
        SidePanel.drawPanels(graphics, currentPlayer);
    }

    /**
     * Tiles sprite 154 across the screen with a slowly drifting offset.
     */
    private static void drawTiledBackground(Graphics graphics) {
        // The sine and cosine products are divided by 65536, the same fixed-point scale used for
        // streamX. Subtracting one tile pushes the start left of and above the screen edge, and
        // the two loops then tile forward until they pass the right and bottom edges.
        int xOff = (Layout.sin(HG.elapsedTime / 13) * Layout.imageWidth(154)) / 65536
            - Layout.imageWidth(154);
        int yOff = (Layout.cos(HG.elapsedTime / 17) * Layout.imageHeight(154)) / 65536
            - Layout.imageHeight(154);
        for (int y = yOff; y < Layout.screenHeight; y += Layout.imageHeight(154)) {
            for (int x = xOff; x < Layout.screenWidth; x += Layout.imageWidth(154)) {
                Layout.drawImage(graphics, x, y, 154);
            }
        }
    }

    /**
     * Draws the active player's cards in three passes.
     */
    private static void drawCards(Graphics graphics) {
        // Cards are drawn only for a human player.
        if (!currentPlayer.isHuman()) {
            return;
        }
        // Three separate passes put every icon under every puck and every flash above both. A
        // single loop would let a later card's icon cover an earlier card's flash.
        for (int i = 0; i < currentPlayer.cards.length; i += 1) {
            currentPlayer.cards[i].drawIcon(graphics);
        }
        for (int i = 0; i < currentPlayer.cards.length; i += 1) {
            currentPlayer.cards[i].drawPuck(graphics);
        }
        for (int i = 0; i < currentPlayer.cards.length; i += 1) {
            currentPlayer.cards[i].drawFlash(graphics);
        }
    }

    /**
     * Draw the backdrop sprite queue.
     */
    public static void drawBackdrop(Graphics graphics) {
        // backdropLayer is advanced only here, once per call. overlayLayer is advanced in
        // tickState instead.
        backdropLayer.updatePosition();
        backdropLayer.drawAll(graphics);
    }

    /**
     * Advances the parallax rain field and respawns a streak at the left
     * edge with a new depth/colour once it leaves the screen.
     */
    private static void updateStreaks() {
        for (int i = 0; i < streamX.length; i += 1) {
            // + binds tighter than <<, so the limit is (screenWidth + 10) << 16, which is ten
            // pixels past the right edge in 16.16.
            if (streamX[i] > Layout.screenWidth + 10 << 16) {
                // Parsed as (-random(10) - 10) << 16, which restarts the streak just left of
                // the screen in 16.16 fixed point.
                streamX[i] = -Layout.random(10) - 10 << 16;
                // A respawned streak gets a new speed and new colours, so the field keeps changing
                // depth as streaks wrap around.
                streamSpeed[i] = Layout.randomRange(1, 3)
                    * Layout.randomRange(1, 3);
                // A higher speed lowers the colour bases. At speed 1 the head starts at red/green
                // 144 and blue 184 before ±16 of jitter and is clamped to 32..255. The tail starts
                // brighter, at 204/204/239, and is clamped to 64..255.
                int depth = 16 * streamSpeed[i];
                int r = Math.min(Math.max(160 - depth + Layout.randomRange(-16, 16), 32), 255);
                int g = Math.min(Math.max(160 - depth + Layout.randomRange(-16, 16), 32), 255);
                int b = Math.min(Math.max(200 - depth + Layout.randomRange(-16, 16), 32), 255);
                streamHeadColor[i] = Layout.rgb(r, g, b);
                r = Math.min(Math.max(220 - depth + Layout.randomRange(-16, 16), 64), 255);
                g = Math.min(Math.max(220 - depth + Layout.randomRange(-16, 16), 64), 255);
                b = Math.min(Math.max(255 - depth + Layout.randomRange(-16, 16), 64), 255);
                streamTailColor[i] = Layout.rgb(r, g, b);
            } else {
                // The long arithmetic keeps (speedScale * 20) << 16 out of int range problems. In
                // int it would overflow once speedScale passed 1638. With 400 and speed 2 the step
                // is 262144 units, which is 4 pixels.
                streamX[i] = (int) (streamX[i] + ((speedScale * 20L << 16) / 1000L)
                    / streamSpeed[i]);
            }
        }
    }

    /**
     * Top-level paint router: per-screen layers, soft keys and messages.
     */
    public static void paintScreen(Graphics graphics) {
        switch (HG.getScreen()) {
            case 1026: {
                graphics.setColor(2568496);
                graphics.fillRect(0, 0, Layout.screenWidth, Layout.screenHeight);
                // Each panel's particleX/particleY arrays act as a pool of animated sprite-169
                // particles, and only this screen draws them.
                for (int i = 0; i < SidePanel.panels.size(); i += 1) {
                    SidePanel piece = (SidePanel) SidePanel
                        .panels.elementAt(i);
                    for (int j = 0; j < piece.particleX.length; j += 1) {
                        // Adding j staggers the particles so they do not reset together. With 8
                        // frames, particle 3 at 200 units after the last input shows frame (5 + 3)
                        // % 8 = 0 and gets a random position. The jump repeats on every paint
                        // during that 40-unit frame, and is skipped while HG.paused is set.
                        int frame = ((HG.elapsedTime
                            - HG.lastInputTime)
                            / 40 + j) % Layout.frameCount(169);
                        if (frame == 0) {
                            if (!HG.paused) {
                                piece.particleX[j] = (Layout.random(Layout.screenWidth));
                                piece.particleY[j] = (Layout.random(Layout.screenHeight));
                            }
                        }
                        Layout.drawFrame(graphics, piece.particleX[j],
                            piece.particleY[j], 169, frame);
                    }
                }
                // Layout.interpolate receives a start of width << 2, an end of width / 2, the time
                // since the last input and 3000. The % keeps large early values inside the screen
                // while sprite 148 sweeps across.
                int phase = HG.elapsedTime
                    - HG.lastInputTime;
                int bgX = Layout.interpolate(1, Layout.screenWidth << 2,
                    Layout.screenWidth / 2, phase, 3000);
                int bgY = Layout.interpolate(1, Layout.screenHeight << 2,
                    Layout.screenHeight / 2, phase, 3000);
                Layout.drawImage(graphics,
                    bgX % Layout.screenWidth,
                    bgY % Layout.screenHeight, 148);
                break;
            }
            case 1027:
            case 1028: {
                // Draw order sets the layering: background, both panels, the hand strip, the
                // frame, and finally the previous player's label on top.
                drawBackground(graphics);
                currentPlayer.drawAll(graphics);
                previousPlayer.drawAll(graphics);
                overlayLayer.drawAll(graphics);
                drawTableFrame(graphics);
                previousPlayer.drawLabel(graphics, 0);
                break;
            }
            // No hand strip on this screen. The current player's label is drawn, followed by the
            // previous player's cards.
            case 1029: {
                drawBackground(graphics);
                currentPlayer.drawAll(graphics);
                previousPlayer.drawAll(graphics);
                drawTableFrame(graphics);
                currentPlayer.drawLabel(graphics, 0);
                previousPlayer.drawCards(graphics);
                break;
            }
            // HG.paintOverlay is drawn only for a human player, and only while no shake is
            // running.
            case 1030: {
                drawTiledBackground(graphics);
                drawCards(graphics);
                if (!Shake.active && currentPlayer.isHuman()) {
                    HG.paintOverlay(graphics);
                }
                break;
            }
            case 1032:
                drawTiledBackground(graphics);
                drawCards(graphics);
                break;
            // Screen 1033 adds the hand strip over the tiled background and the cards.
            case 1033:
                drawTiledBackground(graphics);
                drawCards(graphics);
                overlayLayer.drawAll(graphics);
                break;
            case 1034: {
                drawBackground(graphics);
                currentPlayer.drawAll(graphics);
                previousPlayer.drawAll(graphics);
                overlayLayer.drawAll(graphics);
                // The miss hint runs while pulseStep / 4 is below the frame count of sprite 17,
                // which allows four paints per animation frame. pulseStep grows only on paints
                // made after the 2000-unit wait, so the hint's speed follows the paint rate.
                if (!matchFound
                    && pulseStep / 4 < Layout.frameCount(17)) {
                    // Sound 29 plays once, 200 units before the lines appear.
                    if (!hintShown && HG.elapsedTime
                        - HG.lastInputTime > 1800) {
                        hintShown = true;
                        Layout.playSound(29);
                    }
                    if (HG.elapsedTime
                        - HG.lastInputTime > 2000) {
                        // (n + 1) % 2 is 1 for an even hand size n, so the aim shifts half a card
                        // to match layoutHand's slot centring. It lands on cards[n / 2]: with 4
                        // cards that slot is at +0.5w, and with 3 cards it is at 0. That is the
                        // card tickState marks removed.
                        int stemX = overlayLayer.curX
                            + (currentPlayer.cards.length + 1)
                            % 2 * Layout.imageWidth(173) / 2;
                        int stemY = overlayLayer.curY;
                        // The colour darkens as pulseStep grows. Step 0 gives (255, 200, 200),
                        // step 1 gives (127, 66, 66), and step 5 gives (127, 18, 18).
                        graphics.setColor(Layout.rgb(Math.max(255 / (pulseStep % 4
                            + 1), 64), 200 / ((pulseStep << 1) + 1),
                            200 / ((pulseStep << 1) + 1)));
                        // Five parallel lines one pixel apart. From a left or right edge they are
                        // stacked vertically, otherwise horizontally, and the start slides by 2 *
                        // pulseStep so the beam sweeps along the edge.
                        for (int i = 0; i < 5; i += 1) {
                            if (lineStartX == Layout.screenWidth
                                || lineStartX == 0) {
                                graphics.drawLine(lineStartX, lineStartY + i
                                    + (pulseStep << 1) - 2, stemX - 2,
                                    i + stemY - 2);
                            } else {
                                graphics.drawLine(lineStartX + i + (pulseStep << 1)
                                    - 2, lineStartY, i + stemX - 2, stemY);
                            }
                        }
                        // A cross and a plus, 5 pixels each way, mark the target.
                        graphics.drawLine(stemX - 5, stemY - 5, stemX + 5, stemY
                            + 5);
                        graphics.drawLine(stemX - 5, stemY + 5, stemX + 5, stemY
                            - 5);
                        graphics.drawLine(stemX, stemY - 5, stemX, stemY + 5);
                        graphics.drawLine(stemX - 5, stemY, stemX + 5, stemY);
                        Layout.drawFrame(graphics,
                            overlayLayer.curX + (currentPlayer.cards.length
                            + 1) % 2 * Layout.imageWidth(173) / 2,
                            overlayLayer.curY, 17, pulseStep / 4);
                        // The step advances after drawing, so the first visible frame of the hint
                        // is frame 0.
                        pulseStep += 1;
                    }
                }
                // The frame, both labels and the previous player's cards go above the strip and
                // the hint.
                drawTableFrame(graphics);
                previousPlayer.drawLabel(graphics, 0);
                currentPlayer.drawLabel(graphics, 0);
                previousPlayer.drawCards(graphics);
                break;
            }
            case 1035: {
                drawBackground(graphics);
                currentPlayer.drawAll(graphics);
                // The strip is drawn before the previous panel here, so that panel covers the
                // strip.
                overlayLayer.drawAll(graphics);
                previousPlayer.drawAll(graphics);
                drawTableFrame(graphics);
                currentPlayer.drawLabel(graphics, 0);
                break;
            }
            // The end screens draw winner and lastPlayer in place of the current/previous pair.
            // Screen 1037 draws no label.
            case 1036:
                drawBackground(graphics);
                winner.drawAll(graphics);
                lastPlayer.drawAll(graphics);
                drawTableFrame(graphics);
                winner.drawLabel(graphics, 0);
                break;
            case 1037:
                drawBackground(graphics);
                winner.drawAll(graphics);
                lastPlayer.drawAll(graphics);
                drawTableFrame(graphics);
                break;
            default:
                break;
        }
        // Hints from sprite 8 (frames 0 and 4) are drawn only while HG.currentScreen() returns
        // null.
        if (HG.currentScreen() == null) {
            int leftX;
            int leftY;
            int rightX;
            int rightY;
            // In landscape both hints sit on the right edge, one at the bottom and one near the
            // top. In portrait they sit at the two bottom corners.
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
            // Screen 1027 shows no hints, 1028 shows both after 1000 units, 1030 and 1032 show
            // only frame 4, and other screens show both.
            switch (HG.getScreen()) {
                case 1027:
                    break;
                case 1028:
                    if (HG.elapsedTime
                        - HG.lastInputTime > 1000) {
                        Layout.drawFrame(graphics, leftX,
                            leftY, 8, 0);
                        Layout.drawFrame(graphics, rightX,
                            rightY, 8, 4);
                    }
                    break;
                case 1030:
                case 1032:
                    Layout.drawFrame(graphics, rightX,
                        rightY, 8, 4);
                    break;
                default:
                    Layout.drawFrame(graphics, leftX, leftY,
                        8, 0);
                    Layout.drawFrame(graphics, rightX,
                        rightY, 8, 4);
                    break;
            }
        }
        // Screen 1026 draws only the lower buffer, in colours 41/42. Other screens draw the upper
        // buffer in 43/44 and the lower in 45/46.
        if (HG.getScreen() == 1026) {
            if (lowerMessage != null) {
                // The block is centred on three quarters of the height. Three lines of font height
                // 20 on a 320-pixel screen start at -60 / 2 + 240 = 210.
                int msgY = Layout.fontHeight(5) * lowerMessage.length
                    / -2 + Layout.screenHeight * 3 / 4;
                for (int i = 0; i < lowerMessage.length; i += 1) {
                    Layout.drawString(graphics,
                        Layout.screenWidth / 2, msgY,
                        lowerMessage[i], 5, 17, 1,
                        Layout.getColor(41),
                        Layout
                        .getColor(42));
                    msgY += Layout.fontHeight(5);
                }
            }
        } else {
            if (upperMessage != null) {
                int msgY = Layout.fontHeight(5) * upperMessage.length
                    / -2 + Layout.screenHeight / 4;
                for (int i = 0; i < upperMessage.length; i += 1) {
                    Layout.drawString(graphics,
                        Layout.screenWidth / 2, msgY,
                        upperMessage[i], 5, 17, 1,
                        Layout.getColor(43),
                        Layout
                        .getColor(44));
                    msgY += Layout.fontHeight(5);
                }
            }

            if (lowerMessage != null) {
                int msgY = Layout.fontHeight(5) * lowerMessage.length
                    / -2 + Layout.screenHeight * 3 / 4;
                for (int i = 0; i < lowerMessage.length; i += 1) {
                    Layout.drawString(graphics,
                        Layout.screenWidth / 2, msgY,
                        lowerMessage[i], 5, 17, 1,
                        Layout.getColor(45),
                        Layout
                        .getColor(46));
                    msgY += Layout.fontHeight(5);
                }
            }
        }
    }

    /**
     * On-enter hook: clears the messages and sets up per-screen content.
     */
    public static void enterState(int screenState, int previousScreen) {
        // A screen that sets neither buffer therefore shows no message.
        upperMessage = null;
        lowerMessage = null;
        switch (screenState) {
            case 1025: {
                Puck.resetField();
                int count;
                // One streak per pixel row of the band sprite 150; streamY is the row offset that
                // drawBackground adds to bandY.
                streamX = new int[count = Layout.imageHeight(150)];
                streamY = new int[count];
                streamSpeed = new int[count];
                streamHeadColor = new int[count];
                streamTailColor = new int[count];
                for (int idx = 0; idx < streamX.length; idx += 1) {
                    // MAX_VALUE is past the respawn limit, so the updateStreaks call below
                    // respawns every streak and gives each a speed and colours. Respawning puts
                    // them all left of the screen, and the next loop scatters them across its
                    // width.
                    streamX[idx] = Integer.MAX_VALUE;
                    streamY[idx] = idx;
                }
                updateStreaks();
                for (int idx = 0; idx < streamX.length; idx += 1) {
                    streamX[idx] = Layout.randomRange(-10, Layout.screenWidth + 10)
                        << 16;
                }
                // The first and last panels in SidePanel.panels become current and previous,
                // placed at three quarters and at one quarter of the width.
                SidePanel.setup(4);
                currentPlayer = (SidePanel) (SidePanel.panels
                    .firstElement());
                previousPlayer = (SidePanel) (SidePanel.panels
                    .lastElement());
                currentPlayer.setPosition(Layout.screenWidth * 3 / 4,
                    Layout.screenHeight / 2);
                previousPlayer.setPosition(Layout.screenWidth / 4,
                    Layout.screenHeight / 2);
                Layout.playSound(18);
                AdScreen.showAd();
                return;
            }
            case 1026:
                // layoutForState rebuilds this message after a viewport change, because its wrap
                // depends on the screen width.
                lowerMessage = Layout.wrapText(Layout.getText(218),
                    Layout.getFont(5), Layout.screenWidth);
                return;
            case 1027:
                // The strip moves to 50 pixels below the screen, leaving view at the start of the
                // next turn.
                overlayLayer.setTarget(Layout.screenWidth / 2,
                    Layout.screenHeight + 50);
                overlayLayer.setDelay(0, 500);
                currentPlayer.setStyle(3, 0);
                previousPlayer.setStyle(3, 200);
                // Templates are filled from HG.settings, so these puts must come before
                // formatText.
                HG.settings.put(
                    "player_name", currentPlayer.label);
                // countMatches runs again here to fill match_score. matchFound still holds the
                // value set on screen 1033.
                HG.settings.put("match_score",
                    String.valueOf(countMatches()));
                if (!matchFound) {
                    // A miss with an empty hand shows no upper message.
                    if (currentPlayer.cards.length > 0) {
                        upperMessage = Layout.wrapText(Layout.formatText(Layout
                            .getText(178), HG.settings),
                            Layout.getFont(5), Layout.screenWidth);
                    }
                } else {
                    upperMessage = Layout.wrapText(Layout.formatText(Layout
                        .getText(179), HG.settings),
                        Layout.getFont(5), Layout.screenWidth);
                    // singleDieScores and fullHandScores are per-panel tallies; whenever one exceeds the stored
                    // profile record, the record and its name are replaced.
                    if (currentPlayer.isHuman()) {
                        // A hit with exactly one card and a hit with HG.diceCount cards are
                        // tallied separately. When HG.diceCount is 1, one hit raises both tallies.
                        if (currentPlayer.cards.length == 1) {
                            currentPlayer.singleDieScores += 1;
                            if (currentPlayer.singleDieScores > HG.record7) {
                                HG.record7 =
                                    (currentPlayer.singleDieScores);
                                HG.record7Text =
                                    (currentPlayer.label);
                            }
                        }
                        if (currentPlayer.cards.length == HG.diceCount) {
                            currentPlayer.fullHandScores += 1;
                            if (currentPlayer.fullHandScores > HG.record8) {
                                HG.record8 =
                                    (currentPlayer.fullHandScores);
                                HG.record8Text =
                                    (currentPlayer.label);
                            }
                        }
                    }
                }
                // Stopping first restarts sound 28 from the beginning if it is already playing.
                Layout.stopSound(28);
                Layout.playSound(28);
                return;
            case 1028:
                HG.settings.put(
                    "player_name", currentPlayer.label);
                upperMessage = Layout.wrapText(Layout.formatText(Layout
                    .getText(69), HG.settings),
                    Layout.getFont(5), Layout.screenWidth);
                currentPlayer.setPosition(Layout.screenWidth * 3 / 4,
                    Layout.screenHeight / 2);
                previousPlayer.setPosition(Layout.screenWidth / 4,
                    Layout.screenHeight / 2);
                currentPlayer.setStyle(2, 0);
                previousPlayer.setStyle(2, 200);
                // layoutForState sets the same state values again after a viewport change.
                currentPlayer.state = 0;
                previousPlayer.state = 1;
                // When previousScreen is 1027 the sound is not restarted.
                if (previousScreen == 1027) {
                    return;
                }
                Layout.stopSound(28);
                Layout.playSound(28);
                return;
            case 1029:
                currentPlayer.setStyle(1, 0);
                previousPlayer.setStyle(0, 200);
                return;
            // launchAll receives the hand first. The loop then clears removed and scored on every
            // card, so the last turn's marks do not carry into this roll.
            case 1030:
                Shake.reset();
                Puck.launchAll(currentPlayer.cards);
                for (int idx = 0; idx < currentPlayer.cards.length; idx += 1) {
                    currentPlayer.cards[idx].removed = (false);
                    currentPlayer.cards[idx].scored = (false);
                }
                return;
            case 1031:
                return;
            case 1032:
                return;
            case 1033:
                // The strip is built before the match check, and the scored flags set by
                // countMatches show up when layoutHand runs again on screen 1034.
                layoutHand(currentPlayer);
                matchFound = countMatches() > 0;
                if (matchFound) {
                    currentPlayer.setPhase(2);
                } else {
                    // On a miss the hint restarts from step 0. The first coin picks a left or
                    // right edge at a random height; otherwise it picks the bottom or top edge at
                    // a random x.
                    pulseStep = 0;
                    lineStartX = (Layout.random(Layout.screenWidth));
                    lineStartY = (Layout.random(Layout.screenHeight));
                    if (Layout.randomBool()) {
                        if (Layout.randomBool()) {
                            lineStartX = (Layout.screenWidth);
                        } else {
                            lineStartX = (0);
                        }
                    } else if (Layout.randomBool()) {
                        lineStartY = (Layout.screenHeight);
                    } else {
                        lineStartY = (0);
                    }
                    currentPlayer.setPhase(4);
                }
                // setAll receives (w/2, h+100) and (w/2, 2h/3). After a viewport change,
                // layoutForState places the strip directly at the second point.
                overlayLayer.setAll(Layout.screenWidth / 2,
                    Layout.screenHeight + 100, Layout.screenWidth / 2,
                    (Layout.screenHeight << 1) / 3);
                overlayLayer.setDelay(0, 1000);
                return;
            case 1034:
                // The label is text 189 with sound 17 on a hit, or text 190 with sound 16 on a
                // miss. setLabel receives 2200 and half the width.
                hintShown = false;
                if (matchFound) {
                    currentPlayer.setLabel(Layout.getText(189),
                        2200, Layout.screenWidth / 2);
                    Layout.playSound(17);
                } else {
                    currentPlayer.setLabel(Layout.getText(190),
                        2200, Layout.screenWidth / 2);
                    Layout.playSound(16);
                }
                return;
            case 1035:
                // The strip leaves below the screen, as on 1027. Text 68 is then filled in with
                // the current panel's label.
                overlayLayer.setTarget(Layout.screenWidth / 2,
                    Layout.screenHeight + 50);
                overlayLayer.setDelay(0, 500);
                previousPlayer.setStyle(3, 0);
                currentPlayer.setLabel(null, 0, 0);
                HG.settings.put(
                    "player_name", currentPlayer.label);
                upperMessage = Layout.wrapText(Layout.formatText(Layout
                    .getText(68), HG.settings),
                    Layout.getFont(5), Layout.screenWidth);
                Layout.playSound(16);
                return;
            case 1036:
                overlayLayer.setTarget(Layout.screenWidth / 2,
                    Layout.screenHeight + 50);
                overlayLayer.setDelay(0, 500);
                // The winner's text id comes from randomRange(184, 188), passed with 15000 and two
                // thirds of the width.
                winner.setLabel(Layout.getText(Layout
                    .randomRange(184, 188)), 15000,
                    (Layout.screenWidth << 1) / 3);
                Layout.playSound(18);
                return;
            case 1037:
                // Template 70 is filled with the winner's label, and the winner's setLabel text is
                // cleared.
                HG.settings.put(
                    "player_name", winner.label);
                upperMessage = Layout.wrapText(Layout.formatText(Layout
                    .getText(70), HG.settings),
                    Layout.getFont(5), Layout.screenWidth);
                winner.setLabel(null, 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Re-bind the scene's anchors when the viewport changes.
     */
    public static void layoutForState(int screenState) {
        // Swaps posX and posY on each card, mirroring positions across the diagonal, then runs
        // Puck.resolveCollisions on the swapped positions.
        if (currentPlayer.cards.length > 0) {
            int tempX;
            for (int idx = 0; idx < currentPlayer.cards.length; idx += 1) {
                tempX = currentPlayer.cards[idx].posX;
                currentPlayer.cards[idx].posX = (currentPlayer.cards[idx].posY);
                currentPlayer.cards[idx].posY = (tempX);
            }
            Puck.resolveCollisions(currentPlayer.cards);
        }
        // Same panel anchors as enterState, recomputed from the new screen size.
        if (currentPlayer != null) {
            currentPlayer.setPosition(Layout.screenWidth * 3 / 4,
                Layout.screenHeight / 2);
        }
        if (previousPlayer != null) {
            previousPlayer.setPosition(Layout.screenWidth / 4,
                Layout.screenHeight / 2);
        }

        // The strip is centred first; the cases below move it for screens that place it elsewhere.
        if (overlayLayer != null) {
            overlayLayer.setPosition(Layout.screenWidth / 2,
                Layout.screenHeight / 2);
        }
        // The cases repeat enterState's setup but place the strip at once with setPosition, with
        // no setTarget, setAll or delay, and they play no sounds. Screens 1029, 1032 and 1034 fall
        // through to default.
        switch (screenState) {
            case 1025:
                Puck.resetField();
                return;
            case 1026:
                lowerMessage = Layout.wrapText(Layout.getText(218),
                    Layout.getFont(5), Layout.screenWidth);
                return;
            case 1027:
                overlayLayer.setPosition(Layout.screenWidth / 2,
                    Layout.screenHeight + 50);
                return;
            case 1028:
                currentPlayer.state = 0;
                previousPlayer.state = 1;
                return;
            case 1030:
                Shake.reset();
                Puck.launchAll(currentPlayer.cards);
                for (int idx = 0; idx < currentPlayer.cards.length; idx += 1) {
                    currentPlayer.cards[idx].removed = (false);
                    currentPlayer.cards[idx].scored = (false);
                }
                return;
            case 1031:
                Shake.reset();
                return;
            case 1033:
                // The match check runs again, so a viewport change on screen 1033 also picks a new
                // random start for the hint.
                layoutHand(currentPlayer);
                matchFound = countMatches() > 0;
                if (matchFound) {
                    currentPlayer.setPhase(2);
                } else {
                    pulseStep = 0;
                    lineStartX = (Layout.random(Layout.screenWidth));
                    lineStartY = (Layout.random(Layout.screenHeight));
                    if (Layout.randomBool()) {
                        if (Layout.randomBool()) {
                            lineStartX = (Layout.screenWidth);
                        } else {
                            lineStartX = (0);
                        }
                    } else if (Layout.randomBool()) {
                        lineStartY = (Layout.screenHeight);
                    } else {
                        lineStartY = (0);
                    }
                    currentPlayer.setPhase(4);
                }
                overlayLayer.setPosition(Layout.screenWidth / 2,
                    (Layout.screenHeight << 1) / 3);
                return;
            case 1035:
                overlayLayer.setPosition(Layout.screenWidth / 2,
                    Layout.screenHeight + 50);
                previousPlayer.setStyle(3, 0);
                currentPlayer.setLabel(null, 0, 0);
                return;
            case 1036:
                overlayLayer.setPosition(Layout.screenWidth / 2,
                    Layout.screenHeight + 50);
                winner.setLabel(Layout.getText(Layout
                    .randomRange(184, 188)), 15000,
                    (Layout.screenWidth << 1) / 3);
                return;
            case 1037:
                winner.setLabel(null, 0, 0);
                break;
            default:
                break;
        }
    }

    /**
     * Per-frame tick for a scene.
     */
    public static void tickState(int screenState) {
        // Panels, streaks and the strip move before any screen logic, so they animate on every
        // screen.
        for (int i = 0; i < SidePanel.panels.size(); i += 1) {
            ((SidePanel) SidePanel.panels.elementAt(i))
                .updatePosition();
        }
        updateStreaks();
        overlayLayer.updatePosition();
        switch (screenState) {
            case 1025:
                // The transition is requested on each tick spent on screen 1025.
                HG.startTransition(1, 13314);
                return;
            case 1026:
                return;
            case 1027:
                // After 1200 units: with two or more panels the turn passes unless the current
                // count has reached HG.targetScore, in which case the current panel wins. With
                // fewer than two panels the first one wins.
                if (HG.elapsedTime
                    - HG.lastInputTime > 1200) {
                    if (SidePanel.panels.size() >= 2) {
                        if (currentPlayer.count < HG.targetScore) {
                            for (int i = 0; i < SidePanel.panels.size(); i += 1) {
                                SidePanel panel = (SidePanel) SidePanel
                                    .panels.elementAt(i);
                                panel.setPhase(0);
                                panel.setStyle(0, 0);
                                panel.setLabel(null, 0, 0);
                            }
                            // indexOf gives -1 once handleKey on screen 1035 has removed the
                            // current panel. The next panel is then found after previousPlayer,
                            // which stays as it is. For example, with [A, B, C], B removed and
                            // previous A, the next index is (0 + 1) % 2 = 1, which is C.
                            int idx = SidePanel.panels.indexOf(
                                currentPlayer);
                            int next;
                            if (idx != -1) {
                                previousPlayer = (currentPlayer);
                                next = (idx + 1)
                                    % SidePanel.panels.size();
                                currentPlayer = (SidePanel) SidePanel.panels
                                    .elementAt(next);
                            } else {
                                next = (SidePanel.panels.indexOf(previousPlayer)
                                    + 1) % SidePanel.panels.size();
                                currentPlayer = (SidePanel) SidePanel.panels
                                    .elementAt(next);
                            }
                            // An ad is shown each time the turn wraps back to index 0.
                            HG.changeScreen(1028);
                            if (next == 0) {
                                AdScreen.showAd();
                            }
                        } else {
                            lastPlayer = previousPlayer;
                            winner = currentPlayer;
                            winner.setPhase(2);
                            winner.setPhase(2);
                            winner.setStyle(2, 0);
                            HG.changeScreen(1036);
                        }
                    } else {
                        // lastPlayer takes the current panel, which may already have been removed
                        // from the list.
                        winner = (SidePanel) SidePanel.panels
                            .firstElement();
                        winner.setPhase(2);
                        winner.setStyle(2, 0);
                        lastPlayer = currentPlayer;
                        HG.changeScreen(1036);
                    }
                    return;
                }
                break;
            case 1028:
                // Moves on automatically after 3000 units. handleKey allows a key press to do it
                // after 800.
                if (HG.elapsedTime
                    - HG.lastInputTime > 3000) {
                    HG.changeScreen(1029);
                }
                return;
            case 1030:
                if (currentPlayer.isHuman()) {
                    // For a human player, collisions are resolved and events are routed to 1032; for
                    // any other player the scene moves to 1033.
                    Puck.resolveCollisions(currentPlayer.cards);
                    HG.advanceWhenSettled(currentPlayer.cards, 1032);
                } else {
                    HG.changeScreen(1033);
                }
                return;
            case 1032:
                // The hand is stepped each tick, and the scene moves on once every puck has
                // settled.
                Puck.resolveCollisions(currentPlayer.cards);
                if (Puck.allSettled(currentPlayer.cards)) {
                    HG.changeScreen(1033);
                    return;
                }
                break;
            case 1033:
                // Moves on after 1000 units; keys 6 and 7 in handleKey start the same transition
                // sooner.
                if (HG.elapsedTime
                    - HG.lastInputTime > 1000) {
                    HG.startTransition(1, 13322);
                    return;
                }
                break;
            case 1034:
                // On a miss, after 2000 units the middle card (index length / 2, where the hint
                // aims) is marked removed. The strip is then rebuilt on every later tick.
                if (!matchFound) {
                    if (HG.elapsedTime
                        - HG.lastInputTime > 2000) {
                        currentPlayer.cards[currentPlayer.cards.length / 2].removed = true;
                        layoutHand(currentPlayer);
                        return;
                    }
                    break;
                }
                // On a hit the strip is rebuilt every tick, which makes the scored cards blink as
                // HG.elapsedTime changes.
                countMatches();
                layoutHand(currentPlayer);
                break;
            default:
                break;
        }
    }

    /**
     * Revert per-scene state before leaving. Some scenes have no exit body.
     */
    public static void exitState(int screenState) {
        switch (screenState) {
            case 1025:
                break;
            case 1026:
                break;
            case 1027:
                break;
            case 1028:
                currentPlayer.setStyle(1, 0);
                previousPlayer.setStyle(0, 0);
                break;
            case 1030:
                break;
            case 1032:
                break;
            case 1033:
                currentPlayer.setStyle(0, 0);
                previousPlayer.setStyle(0, 0);
                break;
            case 1034:
                if (matchFound) {
                    // Adds the same count that appears as match_score on 1027; tickState on 1027
                    // compares count with HG.targetScore.
                    currentPlayer.count += countMatches();
                } else {
                    // On a miss the hand shrinks by one by dropping the middle element, the marked one. With one
                    // card left this yields an empty hand; the array size would be negative if the
                    // hand were already empty.
                    Puck[] hand = new Puck[currentPlayer.cards.length - 1];
                    // Keeps indices below length / 2 and shifts the rest down by one. For 5 cards
                    // the new hand holds cards 0, 1, 3 and 4.
                    for (int idx = 0; idx < hand.length; idx += 1) {
                        hand[idx] = currentPlayer.cards[idx < currentPlayer.cards.length / 2 ? idx : idx + 1];
                    }
                    currentPlayer.cards = hand;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keypress dispatcher. Returns true when the key is consumed.
     */
    public static boolean handleKey(int keyCode) {
        boolean consumed = false;
        switch (HG.getScreen()) {
            case 1026:
                // Keys 6 and 7 are handled alike on every screen in this switch that reads them.
                if (keyCode == 6 || keyCode == 7) {
                    HG.startTransition(1, 13316);
                    consumed = true;
                }
                break;
            case 1028:
                // Presses within 800 units of HG.lastInputTime are ignored, and the method returns
                // false for them.
                if (HG.elapsedTime
                    - HG.lastInputTime > 800) {
                    if (keyCode == 6 || keyCode == 7) {
                        HG.changeScreen(1029);
                        consumed = true;
                    }
                }
                break;
            case 1029:
                if (keyCode == 6 || keyCode == 7) {
                    HG.startTransition(1, 13318);
                    consumed = true;
                }
                break;
            case 1030:
                // Shake.trigger decides both the action and whether the key counts as consumed.
                consumed = Shake.trigger(keyCode);
                break;
            case 1033:
                if (keyCode == 6 || keyCode == 7) {
                    HG.startTransition(1, 13322);
                    consumed = true;
                }
                break;
            case 1034:
                if (keyCode == 6 || keyCode == 7) {
                    // Goes to 1027 after a hit, or after a miss with more than one card. A miss
                    // with a single card goes to 1035, where the panel is removed.
                    if (matchFound || currentPlayer.cards.length > 1) {
                        HG.changeScreen(1027);
                    } else {
                        HG.changeScreen(1035);
                    }
                    consumed = true;
                }
                break;
            case 1035:
                if (keyCode == 6 || keyCode == 7) {
                    // The removed panel is also the current one, so tickState on 1027 picks the
                    // next turn from previousPlayer. With no humans left, command 42 is posted
                    // instead.
                    SidePanel.panels.removeElement(currentPlayer);
                    if (SidePanel.noHumans()) {
                        HG.postCommand(42);
                    } else {
                        HG.changeScreen(1027);
                    }
                    consumed = true;
                }
                break;
            case 1036:
                if (keyCode == 6 || keyCode == 7) {
                    consumed = true;
                    HG.changeScreen(1037);
                }
                break;
            case 1037:
                if (keyCode == 6 || keyCode == 7) {
                    consumed = true;
                    HG.postCommand(42);
                }
                break;
            default:
                break;
        }

        return consumed;
    }

    /**
     * All members are static, and the private constructor blocks instances.
     */
    private TableScene() {}
}
