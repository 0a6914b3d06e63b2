/*
 * Draws and animates one player's seat and keeps the static list of every seat. setup builds that
 * list in random order with human players moved ahead, and the constructor picks sprite ids and a
 * hand of Pucks built with 6 for each table kind. Each tick, updatePosition advances timers,
 * wobble and face frames, and drawAll then layers body, face, badge and frame under the current
 * style. drawLabel, drawCards and drawPanels add speech bubbles, the hand and the corner
 * scoreboards. For computer play, arrange sets the cards' scored flags from their value counts,
 * and evaluate turns a hand's average into a +1 or -1 choice by mode.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class SidePanel extends SpriteQueue {
  /**
   * All seats built by setup, in seating order. A seat's position in this Vector, not its index
   * field, picks its screen corner in drawPanels, cardX and cardY.
   */
  public static Vector panels;
  /**
   * cards is the hand drawn by drawCards and inspected by arrange. lines holds the wrapped label
   * that drawLabel shows until textExpire; lineWidth is the widest line and lineHeight the height
   * of all lines together. phase drives face frames and wobble, style drives the reveal, vanish
   * and particle animations timed from startTick, and nextChange is when updatePosition next picks
   * face frames.
   */
  public Puck cards[]; private int index; public int mode; private int iconBase; private int frameA; private int frameB; private int bodySprite; private int faceSprite; public int playerSprite; public int count; public int level; public int counter; public int stage; public int handScore; public boolean paused; public String label; private String lines[]; private int textExpire; private int textStart; private int lineWidth; private int lineHeight; private int kind; private int phase; private int phaseStart; private int style; private int startTick; private int nextChange; private int wobbleX; private int wobbleY;
  /**
   * cursorX and cursorY are shared by all seats, and only the active seat moves them. bitmask
   * holds the eight overlay bits drawn for kind 4 and is refreshed when nextFlicker passes. The
   * particle arrays hold 30 positions used by styles 2 and 3.
   */
  public int state; private static int cursorX; private static int cursorY; private int bitmask; private int nextFlicker; public int particleX[] = new int[30];
  public int particleY[] = new int[30]; public int fullHandScores = 0; public int singleDieScores = 0;
  public int points = 0; public int bustCount = 0;

  /**
   * Draws particles for styles 2 and 3 only; other styles draw nothing. Each particle steps
   * through the frames of sprite 169 every 40 ms, staggered by its own index, and gets fresh
   * random positions each time its frame wraps to 0, unless the game is paused. Example, if sprite
   * 169 had 8 frames: in style 2 at 120 ms, particle 3 shows frame (3 + 3) % 8 = 6.
   */
  private void drawParticles(Graphics g) {
    switch (this.style) {
      case 3:
        // After its first 200 ms, style 3 respawns particles. X is interpolated from a spread made
        // of four random offsets in plus or minus w toward a point within 5 of curX. Y is
        // interpolated between a point near curY and one about h above the screen top, with the
        // duration lengthened by 10 ms per particle.
        if (HG.elapsedTime - this.startTick > 200) {
          for (int i = 0; i < this.particleX.length; i++) {
            int frame;
            if ((frame = ((HG.elapsedTime - this.startTick - 200) / 40 + i) % Layout.frameCount(169)) == 0 && !HG.paused) {
              int w = Layout.imageWidth(157) / 5;
              int h = Layout.imageHeight(157) + Layout.imageHeight(9);
              this.particleX[i] = this.curX + Layout.interpolate(1, Layout.randomRange(-w, w) + 
                  Layout.randomRange(-w, w) + 
                  Layout.randomRange(-w, w) + 
                  Layout.randomRange(-w, w), 
                  Layout.randomRange(-5, 5), HG.elapsedTime - this.startTick - 200, 500);
              this.particleY[i] = Layout.interpolate(1, this.curY + 
                  Layout.randomRange(-h / 2 - h / 8, h / 4), -h + 
                  Layout.randomRange(-h / 4, h / 4), HG.elapsedTime - this.startTick - 500, 500 + i * 10);
            }
            Layout.drawFrame(g, this.particleX[i], this.particleY[i], 169, frame);
          }
          return;
        }
        // During the first 200 ms no particle is respawned, and each is drawn only while its
        // computed frame is below the sprite's frame total.
        for (int i = 0; i < this.particleX.length; i++) {
          int frame;
          if ((frame = (HG.elapsedTime - this.startTick) / 40 + i % Layout.frameCount(169)) < Layout.frameCount(169)) {
            Layout.drawFrame(g, this.particleX[i], this.particleY[i], 169, frame);
          }
        }
        return;

      case 2:
        // For its first 2400 ms, style 2 respawns particles in the opposite direction to style 3.
        // X goes from near curX out to the spread, and Y goes from above the screen top down
        // toward curY.
        if (HG.elapsedTime - this.startTick < 2400) {
          for (int j = 0; j < this.particleX.length; j++) {
            int frame;
            if ((frame = ((HG.elapsedTime - this.startTick) / 40 + j) % Layout.frameCount(169)) == 0 && !HG.paused) {
              int w = Layout.imageWidth(157) / 5;
              int h = Layout.imageHeight(157) + Layout.imageHeight(9);
              this.particleX[j] = this.curX + Layout.interpolate(1, Layout.randomRange(-5, 5), 
                  Layout.randomRange(-w, w) + 
                  Layout.randomRange(-w, w) + 
                  Layout.randomRange(-w, w) + 
                  Layout.randomRange(-10, 10)
                  , HG.elapsedTime - this.startTick - 1000, 1000);
              this.particleY[j] = Layout.interpolate(1, -h + 
                  Layout.randomRange(-h / 4, h / 4), this.curY + 
                  Layout.randomRange(-h / 2 - h / 8, h / 4), HG.elapsedTime - this.startTick - 500, 500 + j * 10);
            }
            Layout.drawFrame(g, this.particleX[j], this.particleY[j], 169, frame);
          }
          return;
        }
        // After 2400 ms no particle is respawned. Each one finishes its frames counted from the
        // 2400 ms mark and then stops being drawn.
        for (int j = 0; j < this.particleX.length; j++) {
          int frame;
          if ((frame = (HG.elapsedTime - this.startTick - 2400) / 40 + j % Layout.frameCount(169)) < 
            Layout.frameCount(169))
          {
            Layout.drawFrame(g, this.particleX[j], this.particleY[j], 169, frame);
          }
        }
        return;
    }
  }

  /**
   * Face layer, offset by the current wobble. State 1 shows frameB and any other state shows
   * frameA; updatePosition picks both.
   */
  private void drawFace(Graphics g) {
    switch (this.state) {
      case 1:
        Layout.drawFrame(g, this.curX + this.wobbleX, this.curY + this.wobbleY, this.iconBase, this.frameB);
        return;
    }

    Layout.drawFrame(g, this.curX + this.wobbleX, this.curY + this.wobbleY, this.iconBase, this.frameA);
  }

  /**
   * Badge overlay, drawn only for certain pairs of kind and index; every other pair draws nothing.
   * Within each pair, the frame switches between two neighbouring ids depending on whether state
   * is 0.
   */
  private void drawBadge(Graphics g) {
    switch (this.kind) {
      case 4:
        switch (this.index) {
          case 0:
            Layout.drawFrame(g, this.curX + this.wobbleX, this.curY + this.wobbleY, 167, (this.state == 0) ? 16487 : 16488);
            break;
          case 1:
            Layout.drawFrame(g, this.curX + this.wobbleX, this.curY + this.wobbleY, 168, (this.state == 0) ? 16491 : 16492);
            break;
        }
        break;

      case 2:
        switch (this.index) {
          case 0:
            Layout.drawFrame(g, this.curX + this.wobbleX, this.curY + this.wobbleY, 96, (this.state == 0) ? 16465 : 16466);
            break;

          case 2:
            Layout.drawFrame(g, this.curX + this.wobbleX, this.curY + this.wobbleY, 96, (this.state == 0) ? 16467 : 16468);
            break;
          case 3:
            Layout.drawFrame(g, this.curX + this.wobbleX, this.curY + this.wobbleY, 97, (this.state == 0) ? 16469 : 16470);
            break;
        }
        break;

      case 3:
        switch (this.index) {
          case 1:
            Layout.drawFrame(g, this.curX + this.wobbleX, this.curY + this.wobbleY, 147, (this.state == 0) ? 16475 : 16476);
            break;
          case 3:
            Layout.drawFrame(g, this.curX + this.wobbleX, this.curY + this.wobbleY, 146, (this.state == 0) ? 16473 : 16474);
            break;
        }
        break;
    }
  }

  /**
   * Frame layer, drawn without wobble. Kind 4 draws base image 152, then one overlay frame for
   * each set bit of bitmask, bits 0 to 7. Kind 1 draws three slots, each taken from one of two
   * frame sets by whether level is above the slot index. Example: with level 2, slots 0 and 1 use
   * 16459 + i and slot 2 uses 16462 + 2.
   */
  private void drawFrame(Graphics g) {
    switch (this.kind) {
      case 4:
        Layout.drawImage(g, this.curX, this.curY, 152);
        for (int i = 0; i < 8; i++) {
          if ((this.bitmask & 1 << i) != 0) {
            Layout.drawFrame(g, this.curX, this.curY, 153, 16479 + i);
          }
        }
        break;

      case 1:
        Layout.drawImage(g, this.curX, this.curY, 67);
        for (int i = 0; i < 3; i++) {
          if (this.level <= i) {
            Layout.drawFrame(g, this.curX, this.curY, 68, 16462 + i);
          } else {
            Layout.drawFrame(g, this.curX, this.curY, 68, 16459 + i);
          }
        }
        break;
    }
  }

  /**
   * Body layer. Style 1 alternates the face sprite between frames 0 and 1 every 80 ms for the
   * first 1600 ms of each 2000 ms cycle, then holds frame 0 for the last 400 ms. Every other style
   * draws the still body image.
   */
  private void drawBody(Graphics g) {
    switch (this.style) {
      case 1:
        if ((HG.elapsedTime - this.startTick) % 2000 < 1600) {
          Layout.drawFrame(g, this.curX + this.wobbleX, this.curY + this.wobbleY, this.faceSprite, 
              HG.elapsedTime / 80 % 2);
          return;
        }
        Layout.drawFrame(g, this.curX + this.wobbleX, this.curY + this.wobbleY, this.faceSprite, 0);
        return;

      case 2:
      case 3:
        Layout.drawImage(g, this.curX + this.wobbleX, this.curY + this.wobbleY, this.bodySprite);
        return;
    }

    Layout.drawImage(g, this.curX + this.wobbleX, this.curY + this.wobbleY, this.bodySprite);
  }

  /**
   * Draws this seat's layers in the order body, face, badge, frame, then calls super.drawAll.
   * Styles 2 and 3 draw the first three layers only inside a centred clip rectangle sized by
   * Layout.interpolate over time, and skip them while either size is not positive. Style 4 draws
   * only the frame layer.
   */
  public final void drawAll(Graphics g) {
    switch (this.style) {
      case 2:
        // Style 2 shows nothing in the window before 1500 ms. The height timer starts at 1200 ms
        // and runs over 800 ms, while the width timer starts at 1500 ms and runs over 1000 ms, so
        // the two sizes do not move in step.
        if (HG.elapsedTime - this.startTick > 1500) {
          int w = Layout.interpolate(1, 0, Layout.imageWidth(157), 
              HG.elapsedTime - this.startTick - 1500, 1000);
          int h = Layout.interpolate(1, 0, Layout.imageHeight(157) + (Layout.imageHeight(9) << 1), 
              HG.elapsedTime - this.startTick - 1200, 800);
          if (w > 0 && h > 0) {
            g.setClip(this.curX - w / 2, this.curY - h / 2, w, h);
            drawBody(g);
            drawFace(g);
            drawBadge(g);
            Layout.resetClip(g);
          }
        }
        drawParticles(g);
        drawFrame(g);
        break;

      case 3:
        // Style 3 interpolates from full size toward 0 and stops drawing the clipped layers after
        // 2000 ms. Particles and the frame layer keep drawing after that.
        if (HG.elapsedTime - this.startTick < 2000) {
          int w = Layout.interpolate(1, Layout.imageWidth(157), 0, 
              HG.elapsedTime - this.startTick - 100, 600);
          int h = Layout.interpolate(1, Layout.imageHeight(157) + (Layout.imageHeight(9) << 1), 0, 
              HG.elapsedTime - this.startTick - 200, 800);
          if (w > 0 && h > 0) {
            g.setClip(this.curX - w / 2, this.curY - h / 2, w, h);
            drawBody(g);
            drawFace(g);
            drawBadge(g);
            Layout.resetClip(g);
          }
        }
        drawParticles(g);
        drawFrame(g);
        break;

      case 4:
        drawFrame(g);
        break;

      case 1:
      default:
        drawBody(g);
        drawFace(g);
        drawBadge(g);
        drawFrame(g);
        break;
    }
    super.drawAll(g);
  }

  /**
   * Per-tick update that must run before drawing, so that frames, wobble, bitmask and label expiry
   * are current; it ends with the superclass update. Every deadline is tested with a strict
   * greater-than against HG.elapsedTime, so a deadline equal to the current time waits one more
   * tick.
   */
  public final void updatePosition() {
    switch (this.kind) {
      case 4:
        // Kind 4 rerolls bitmask on a timer: every 120 ms in style 1 or phase 2, every 300 to 600
        // ms in phase 4, and every 200 to 600 ms otherwise. Style 1 passes a bound derived from
        // the time to Layout.random instead of 256.
        if (HG.elapsedTime > this.nextFlicker) {
          if (this.style == 1) {
            this.nextFlicker = HG.elapsedTime + 120;
            this.bitmask = Layout.random(HG.elapsedTime / 10 % 257); break;
          }
          if (this.phase == 2) {
            this.nextFlicker = HG.elapsedTime + 120;
            this.bitmask = Layout.random(256); break;
          }
          if (this.phase == 4) {
            this.nextFlicker = HG.elapsedTime + Layout.randomRange(300, 600);
            this.bitmask = Layout.random(256); break;
          }
          this.nextFlicker = HG.elapsedTime + Layout.randomRange(200, 600);
          this.bitmask = Layout.random(256);
        }
        break;
    }
    switch (this.phase) {
      case 2:
        // Phase 2 bobs vertically using Layout.sin of the time, shifted left by one and divided by
        // 65536. Phase 3 shakes by up to one pixel each way for 1500 ms after setPhase, then
        // leaves the last offset in place.
        this.wobbleY = (Layout.sin(HG.elapsedTime) << 1) / 65536;
        break;

      case 3:
        if (HG.elapsedTime - this.phaseStart < 1500) {
          this.wobbleX = Layout.randomRange(-1, 1);
          this.wobbleY = Layout.randomRange(-1, 1);
        }
        break;
    }
    switch (this.style) {
      case 1:
        // Style 1 sways horizontally with the same formula and overwrites any phase 3 shake on X.
        this.wobbleX = (Layout.sin(HG.elapsedTime) << 1) / 65536;
        break;
    }
    // Face frames are refreshed only after nextChange passes. Each index owns a block of 6 ids,
    // starting at 16393 + 6 * index for frameA and 16417 + 6 * index for frameB, and phase picks
    // the offset within the block. Example: index 2 in phase 1 gives 16407 and 16431.
    if (HG.elapsedTime > this.nextChange) {
      switch (this.phase) {
        case 0:
          // Phase 0 idles. When Layout.random(5) returns 1, it shows the alternate offset for 50
          // to 100 ms; otherwise it shows the base offset for 200 to 500 ms. The alternate
          // therefore appears only in short bursts.
          switch (Layout.random(5)) {
            case 1:
              this.frameA = 16394 + 6 * this.index;
              this.frameB = 16418 + 6 * this.index;
              this.nextChange = HG.elapsedTime + Layout.randomRange(50, 100);
              break;

            default:
              this.frameA = 16393 + 6 * this.index;
              this.frameB = 16417 + 6 * this.index;
              this.nextChange = HG.elapsedTime + Layout.randomRange(200, 500);
              break;
          }
          break;

        case 1:
          this.frameA = 16395 + 6 * this.index;
          this.frameB = 16419 + 6 * this.index;
          // Integer.MAX_VALUE stops further refreshes until setPhase sets nextChange back to 0.
          this.nextChange = Integer.MAX_VALUE;
          break;

        case 2:
          this.frameA = 16396 + 6 * this.index;
          this.frameB = 16420 + 6 * this.index;
          this.nextChange = Integer.MAX_VALUE;
          break;

        case 3:
          this.frameA = 16398 + 6 * this.index;
          this.frameB = 16422 + 6 * this.index;
          this.nextChange = Integer.MAX_VALUE;
          break;

        case 4:
          this.frameA = 16397 + 6 * this.index;
          this.frameB = 16421 + 6 * this.index;
          this.nextChange = Integer.MAX_VALUE;
          break;
      }

    }
    // Drops the label once its time has passed, so drawLabel then draws nothing.
    if (HG.elapsedTime > this.textExpire) {
      this.lines = null;
    }
    super.updatePosition();
  }

  /**
   * Draws the speech bubble for lines above the seat, with its tail aimed at curX plus shiftX.
   * Nothing is drawn when there are no lines, during the first 1500 ms of style 2, or after the
   * first 500 ms of style 3. The box is built from parts of sprite 54: fill, four corners, side
   * edges, top and bottom edges, then centred text clipped to the box.
   */
  public final void drawLabel(Graphics g, int shiftX) {
    int midX = this.curX + shiftX, boxY = this.curY;
    if (this.lines == null) {
      return;
    }
    if (this.style != 0 && this.style != 1) {
      if (this.style == 2 && HG.elapsedTime - this.startTick < 1500) {
        return;
      }
      if (this.style == 3 && HG.elapsedTime - this.startTick > 500) {
        return;
      }
    }
    int boxX = 0;
    // The horizontal anchor depends on HG.gameMode and on which half of the screen midX lies in.
    // Mode 1 starts or ends the box at midX. Modes 2 and 4 offset it by a third or two thirds of
    // its width. Mode 3 ends it at the screen centre. Any other mode starts from 0.
    switch (HG.gameMode) {
      case 1:
        boxX = midX - ((midX < Layout.screenWidth / 2) ? 0 : this.lineWidth); break;
      case 2:
        boxX = midX - ((midX < Layout.screenWidth / 2) ? (this.lineWidth / 3) : (
          (this.lineWidth << 1) / 3)); break;
      case 3:
        boxX = Math.max(0, Layout.screenWidth / 2 - this.lineWidth); break;
      case 4:
        boxX = midX - ((midX < Layout.screenWidth / 2) ? (this.lineWidth / 3) : (
          (this.lineWidth << 1) / 3));
        break;
    }

    // Keeps the box on screen with room for the left and right edge parts. Example: screen width
    // 240, lineWidth 100 and edge parts 6 wide turn a boxX of 170 into min(max(6, 170), 134) =
    // 134.
    boxX = Math.min(Math.max(Layout.partWidth(54, 16451), boxX), 
        Layout.screenWidth - this.lineWidth - Layout.partWidth(54, 16453));
    // Places the box above the seat by its text height, then raises it a further 95 or 90 pixels
    // depending on index. An index outside 0 to 3 gets no extra raise.
    boxY = boxY - this.lineHeight + Layout.partHeight(54, 16449);
    switch (this.index) {
      case 0:
        boxY -= 95; break;
      case 1: case 2:
        boxY -= 90; break;
      case 3:
        boxY -= 95; break;
    }
    int unpinnedY = boxY;
    int textOffset = 0;
    int boxHeight = this.lineHeight;
    // bubble pushed above the screen top: pin it and let the text scroll back and forth
    if (unpinnedY < Layout.imageHeight(54)) {
      // boxHeight changes by unpinnedY, and the box top moves to the fill part's height. After a
      // 500 ms delay, textOffset runs a 2000 ms cycle: 1000 ms toward unpinnedY, then 1000 ms
      // back. Example: 2700 ms after setLabel, elapsed is 2200, which reduces to 200, in the first
      // half.
      boxHeight += unpinnedY;
      boxY = Layout.partHeight(54, 16452);
      int elapsed;
      if ((elapsed = HG.elapsedTime - this.textStart - 500) > 0) {
        if ((elapsed %= 2000) < 1000) {
          textOffset = Layout.interpolate(1, 0, unpinnedY, elapsed, 1000);
        } else {
          textOffset = Layout.interpolate(1, 0, unpinnedY, 2000 - elapsed, 1000);
        }
      }
    }
    // Each setClip bounds one tiling loop so its last tile is cut at the box size. The edge loops
    // clip only along the direction in which they repeat.
    g.setClip(boxX, boxY, this.lineWidth, boxHeight);
    for (int j = 0; j < this.lineWidth; j += Layout.partWidth(54, 16452)) {
      for (int i = 0; i < boxHeight; i += Layout.partHeight(54, 16452)) {
        Layout.drawFrame(g, boxX + j, boxY + i, 54, 16452);
      }
    }
    Layout.resetClip(g);

    Layout.drawFrame(g, boxX, boxY, 54, 16448);
    Layout.drawFrame(g, boxX + this.lineWidth, boxY, 54, 16450);
    Layout.drawFrame(g, boxX, boxY + boxHeight, 54, 16454);
    Layout.drawFrame(g, boxX + this.lineWidth, boxY + boxHeight, 54, 16456);

    g.setClip(0, boxY, Layout.screenWidth, boxHeight);
    for (int i = 0; i < boxHeight; i += Layout.partHeight(54, 16451)) {
      Layout.drawFrame(g, boxX, boxY + i, 54, 16451);
      Layout.drawFrame(g, boxX + this.lineWidth, boxY + i, 54, 16453);
    }

    g.setClip(boxX, 0, this.lineWidth, Layout.screenHeight);
    for (int j = 0; j < this.lineWidth; j += Layout.partWidth(54, 16449)) {
      Layout.drawFrame(g, boxX + j, boxY, 54, 16449);
      Layout.drawFrame(g, boxX + j, boxY + boxHeight, 54, 16455);
    }

    g.setClip(boxX, boxY, this.lineWidth, boxHeight);
    // Lines start at the box top plus textOffset, one font height apart, centred on the box
    // middle. The clip hides whatever the scroll moves outside the box.
    for (int i = 0; i < this.lines.length; i++) {
      Layout.drawString(g, boxX + this.lineWidth / 2, textOffset + boxY + i * 
          Layout.fontHeight(1), this.lines[i], 1, 17, 0, Layout.getColor(47), 0);
    }

    Layout.resetClip(g);
    // The tail sits under the box at midX, clamped to the box's span. Its frame is chosen by
    // whether the box centre lies right of midX.
    Layout.drawFrame(g, Math.min(
          Math.max(midX, boxX), boxX + this.lineWidth), boxY + boxHeight, 55, (boxX + this.lineWidth / 2 > midX) ? 16457 : 16458);
  }

  /**
   * Removes every seat's label. This throws NullPointerException if setup has never run, because
   * panels is still null.
   */
  public static void clearLabels() {
    for (int i = 0; i < panels.size(); i++) {
      ((SidePanel)panels.elementAt(i)).setLabel(null, 0, 0);
    }
  }

  /**
   * Draws the hand in a bubble like drawLabel's, one image 174 wide per card. Unlike drawLabel, a
   * box that would pass the top is held at the fill part's height rather than shrunk or scrolled.
   * Cards are drawn last, over the bubble, each using its frame value plus 1.
   */
  public final void drawCards(Graphics g) {
    int midX = this.curX, boxY = this.curY;
    int totalWidth = Layout.imageWidth(174) * this.cards.length;
    int boxHeight = Layout.imageHeight(174);

    // Example: screen width 240 and 5 cards 20 wide give totalWidth 100. A seat at midX 200 is in
    // the right half, so diff is 66 and boxX is 134 before clamping.
    int diff = (midX < Layout.screenWidth / 2) ? (totalWidth / 3) : ((totalWidth << 1) / 3);
    int boxX = Math.min(Math.max(Layout.partWidth(54, 16451), midX - diff), 
        Layout.screenWidth - totalWidth - Layout.partWidth(54, 16453));
    boxY = boxY - boxHeight;
    switch (this.index) {
      case 0:
        boxY -= 95; break;
      case 1: case 2:
        boxY -= 90; break;
      case 3:
        boxY -= 95; break;
    }
    boxY = Math.max(boxY, Layout.partHeight(54, 16452));
    g.setClip(boxX, boxY, totalWidth, boxHeight);
    for (int j = 0; j < totalWidth; j += Layout.partWidth(54, 16452)) {
      for (int i = 0; i < boxHeight; i += Layout.partHeight(54, 16452)) {
        Layout.drawFrame(g, boxX + j, boxY + i, 54, 16452);
      }
    }
    Layout.resetClip(g);

    Layout.drawFrame(g, boxX, boxY, 54, 16448);
    Layout.drawFrame(g, boxX + totalWidth, boxY, 54, 16450);
    Layout.drawFrame(g, boxX, boxY + boxHeight, 54, 16454);
    Layout.drawFrame(g, boxX + totalWidth, boxY + boxHeight, 54, 16456);

    g.setClip(0, boxY, Layout.screenWidth, boxHeight);
    for (int i = 0; i < boxHeight; i += Layout.partHeight(54, 16451)) {
      Layout.drawFrame(g, boxX, boxY + i, 54, 16451);
      Layout.drawFrame(g, boxX + totalWidth, boxY + i, 54, 16453);
    }

    g.setClip(boxX, 0, totalWidth, Layout.screenHeight);
    for (int j = 0; j < totalWidth; j += Layout.partWidth(54, 16449)) {
      Layout.drawFrame(g, boxX + j, boxY, 54, 16449);
      Layout.drawFrame(g, boxX + j, boxY + boxHeight, 54, 16455);
    }

    Layout.resetClip(g);
    Layout.drawFrame(g, Math.min(
          Math.max(midX, boxX), boxX + totalWidth), boxY + boxHeight, 55, (boxX + totalWidth / 2 > midX) ? 16457 : 16458);

    for (int i = 0; i < this.cards.length; i++) {
      Layout.drawFrame(g, boxX + i * Layout.imageWidth(174), boxY, 174, this.cards[i].frame + 1);
    }
  }

  /**
   * Draws a scoreboard for every seat at the corner given by its list position: 0 top-left, 1
   * top-right, 2 bottom-right, 3 bottom-left, and any other position as 0. Each draws a score
   * plate, halo and player icon from sprites offset by the seat's index, then its count. The
   * right-side seats mirror the left-side offsets.
   */
  public static void drawPanels(Graphics g, SidePanel current) {
    for (int i = 0; i < panels.size(); i++) {

      SidePanel p = (SidePanel)panels.elementAt(i);
      boolean active = (p == current);

      int tx, ty, iconScore, xNum, yNum, xBoost, yBoost, iconHalo, x, y, iconPlayer;
      switch (panels.indexOf(p)) {
        case 0:
          x = Layout.imageWidth(48);
          y = Layout.imageHeight(48) / 2;
          iconPlayer = 16441;
          xBoost = x + Layout.imageWidth(40) / 2;
          yBoost = y - Layout.imageHeight(40) / 2;
          iconScore = 16444;
          // The number's x moves by half or a whole imageWidth(52) when count has two digits or
          // one, and stays at xBoost from 100 up. Shorter numbers therefore shift away from the
          // screen edge.
          xNum = (p.count >= 100) ? xBoost : ((p.count >= 10) ? (xBoost + 
            Layout.imageWidth(52) / 2) : (xBoost + Layout.imageWidth(52)));
          yNum = yBoost;
          tx = Layout.imageWidth(48) / 2;
          ty = y;
          iconHalo = 16446;
          break;

        case 1:
          x = Layout.screenWidth - Layout.imageWidth(48);
          y = Layout.imageHeight(48) / 2;
          iconPlayer = 16442;
          xBoost = x - Layout.imageWidth(40) / 2;
          yBoost = y - Layout.imageHeight(40) / 2;
          iconScore = 16445;
          xNum = (p.count >= 100) ? xBoost : ((p.count >= 10) ? (xBoost - 
            Layout.imageWidth(52) / 2) : (xBoost - Layout.imageWidth(52)));
          yNum = yBoost;
          tx = Layout.screenWidth - Layout.imageWidth(48) / 2;
          ty = y;
          iconHalo = 16447;
          break;

        case 2:
          x = Layout.screenWidth - Layout.imageWidth(48);
          y = Layout.screenHeight - Layout.imageHeight(48) / 2 - 
            Layout.imageHeight(8);
          iconPlayer = 16442;
          xBoost = x - Layout.imageWidth(40) / 2;
          yBoost = y + Layout.imageHeight(40) / 2;
          iconScore = 16445;
          xNum = (p.count >= 100) ? xBoost : ((p.count >= 10) ? (xBoost - 
            Layout.imageWidth(52) / 2) : (xBoost - Layout.imageWidth(52)));
          yNum = yBoost;
          tx = Layout.screenWidth - Layout.imageWidth(48) / 2;
          ty = y;
          iconHalo = 16447;
          break;

        case 3:
          x = Layout.imageWidth(48);
          y = Layout.screenHeight - Layout.imageHeight(48) / 2 - 
            Layout.imageHeight(8);
          iconPlayer = 16441;
          xBoost = x + Layout.imageWidth(40) / 2;
          yBoost = y + Layout.imageHeight(40) / 2;
          iconScore = 16444;
          xNum = (p.count >= 100) ? xBoost : ((p.count >= 10) ? (xBoost + 
            Layout.imageWidth(52) / 2) : (xBoost + Layout.imageWidth(52)));
          yNum = yBoost;
          tx = Layout.imageWidth(48) / 2;
          ty = y;
          iconHalo = 16446;
          break;

        default:
          x = Layout.imageWidth(48);
          y = Layout.imageHeight(48) / 2;
          iconPlayer = 16441;
          xBoost = x + Layout.imageWidth(40) / 2;
          yBoost = y - Layout.imageHeight(40) / 2;
          iconScore = 16444;
          xNum = (p.count >= 100) ? xBoost : ((p.count >= 10) ? (xBoost + 
            Layout.imageWidth(52) / 2) : (xBoost + Layout.imageWidth(52)));
          yNum = yBoost;
          tx = Layout.imageWidth(48) / 2;
          ty = y;
          iconHalo = 16446;
          break;
      }

      Layout.drawFrame(g, xBoost, yBoost, 40 + p.index, iconScore);
      Layout.drawFrame(g, tx, ty, 48 + p.index, iconHalo);
      Layout.drawFrame(g, x, y, 36 + p.index, iconPlayer);
      Layout.drawNumber(g, xNum, yNum, p.count);

      if (active) {
        // cursor eases toward the active panel
        if (!HG.paused) {
          // Each unpaused frame moves the shared cursor 15% of the way toward the target,
          // truncating. Example: from 100 toward 200 gives 115. From 199 toward 200 gives (16915 +
          // 3000) / 100 = 199, so when moving right it can stop just short of the target.
          cursorX = (cursorX * 85 + tx * 15) / 100;
          cursorY = (cursorY * 85 + ty * 15) / 100;
        }

        // The cursor's animation frame advances every 100 ms of global time.
        Layout.drawFrame(g, cursorX, cursorY, 44, HG.elapsedTime / 100 % Layout.frameCount(44));
      }
    }
  }

  /**
   * Sets scored on every card still in play, then clears it on the first such card whose frame
   * equals v. If none matches, every card stays set; removed cards are not touched.
   */
  private void setSelection(int v) {
    for (int i = 0; i < this.cards.length; i++) {
      if (!(this.cards[i]).removed) (this.cards[i]).scored = true;
    }
    for (int i = 0; i < this.cards.length; i++) {
      if (!(this.cards[i]).removed && (this.cards[i]).frame == v) {
        (this.cards[i]).scored = false;
        return;
      }
    }
  }

  /**
   * Sets scored on every card that is not removed and leaves removed cards as they are.
   */
  private void hideAll() {
    for (int i = 0; i < this.cards.length; i++) {
      if (!(this.cards[i]).removed) (this.cards[i]).scored = true;
    }
  }

  /**
   * Sets scored on each remaining card whose frame is v, without clearing any other card. Results
   * therefore add up over several calls within one arrange.
   */
  private void showType(int v) {
    for (int i = 0; i < this.cards.length; i++) {
      if (!(this.cards[i]).removed && (this.cards[i]).frame == v) {
        (this.cards[i]).scored = true;
      }
    }
  }

  /**
   * Picks scored flags for the hand from how often each frame value 0 to 5 occurs; a frame outside
   * that range throws ArrayIndexOutOfBoundsException. most1v and most1i hold the highest count and
   * its value, and most2v and most2i the next. On a tie, the lower value stays first.
   */
  public final void arrange() {
    int n = 0, most1v = -1, most2v = -1, most1i = -1, most2i = -1, freq[] = new int[6];
    for (int i = 0; i < freq.length; i++) {
      freq[i] = 0;
    }
    for (int i = 0; i < this.cards.length; i++) {
      freq[(this.cards[i]).frame]++; n++;
    }
    for (int j = 0; j < freq.length; j++) {
      if (freq[j] > most1v) {
        most2v = most1v;
        most1v = freq[j];
        most1i = j;
      }
      else if (freq[j] > most2v) {
        most2v = freq[j];
        most2i = j;
      }
    }
    // Five different cards skip exactly one of the six values. When the skipped value is 0 or 5,
    // the rest form a consecutive run and every card is marked.
    if (n == 5 && most1v == 1 && most2v == 1) {
      if (freq[0] == 0) {
        hideAll(); return;
      }
      if (freq[5] == 0) {
        hideAll(); return;
      }
    }
    // Five alike, or three plus two, marks every card; four or three alike marks only that group.
    // Example: frames 2,2,2,4,4 give most1v 3 and most2v 2, so hideAll runs.
    if (most1v == 5) {
      hideAll(); return;
    }
    if (most1v == 4) {
      showType(most1i);
      return;
    }
    if (most1v == 3) {
      if (most2v == 2) {
        hideAll(); return;
      }
      showType(most1i);
      return;
    }
    if (most1v == 2)
    { if (most2v == 2) {
        showType(most1i);
        if (GameFlow.attempts > 0) {
          showType(most2i);
        }
      }
      else if (Layout.random(4) == 0) {
        setSelection(most1i);
      } else {
        showType(most1i);
      }  }
    else { if (Layout.random(4) == 0)
        setSelection(0);  return; }

  }

  /**
   * Averages (frame + 1) * 10 over the pucks with integer division and compares the result with a
   * band set by mode. Below the band returns 1, above it returns -1, and inside it returns 1 or -1
   * at random. Mode 1 uses 25 to 45, mode 2 uses 31 to 39, and mode 3 uses only 35. Example:
   * frames 0, 2, 4 average 90 / 3 = 30, which is random in mode 1 and 1 in modes 2 and 3. Any
   * other mode shows an ad and returns 0. An empty array throws ArithmeticException.
   */
  public final int evaluate(Puck[] pucks) {
    int score = 0;
    for (int i = 0; i < pucks.length; i++) {
      score += ((pucks[i]).frame + 1) * 10;
    }
    score /= pucks.length;
    switch (this.mode) {
      case 1:
        if (score < 25) {
          return 1;
        }
        if (score > 45) {
          return -1;
        }
        if (Layout.randomBool()) {
          return 1;
        }
        return -1;
      case 2:
        if (score < 31) {
          return 1;
        }
        if (score > 39) {
          return -1;
        }
        if (Layout.randomBool()) {
          return 1;
        }
        return -1;
      case 3:
        if (score < 35) {
          return 1;
        }
        if (score > 35) {
          return -1;
        }
        if (Layout.randomBool()) {
          return 1;
        }
        return -1;
      default:
        AdScreen.showAd();
        return 0;
    }
  }

  /**
   * Switches phase and restarts its timing. Wobble is zeroed, and setting nextChange to 0 makes
   * the next updatePosition pick frames for the new phase at once.
   */
  public final void setPhase(int phase) {
    this.phaseStart = HG.elapsedTime;
    this.wobbleY = 0; this.wobbleX = 0;
    this.phase = phase;
    this.nextChange = 0;
  }

  public final void setStage(int style) {
    setStyle(style, 0);
  }

  /**
   * Does nothing if the style is unchanged, so a repeated call does not restart the animation.
   * offset backdates startTick so the animation begins that many ms in. Styles 2 and 3 park every
   * particle at x equal to half the screen width and y -1000 until it respawns.
   */
  public final void setStyle(int style, int offset) {
    if (this.style == style)
      return;
    this.style = style;
    this.startTick = HG.elapsedTime - offset;
    if (style == 2 || style == 3) {
      for (int j = 0; j < this.particleX.length; j++) {
        this.particleX[j] = Layout.screenWidth / 2;
        this.particleY[j] = -1000;
      }
    }
  }

  /**
   * A null label clears the bubble at once. Otherwise the text is wrapped to maxWidth in font 1
   * and kept for ms milliseconds. lineWidth becomes the widest wrapped line and lineHeight the
   * font height times the line count; drawLabel uses both to size the box.
   */
  public final void setLabel(String label, int ms, int maxWidth) {
    if (label == null) {
      this.lines = null;
      return;
    }
    this.textExpire = HG.elapsedTime + ms;
    this.textStart = HG.elapsedTime;
    this.lines = Layout.wrapText(label, Layout.getFont(1), maxWidth);
    this.lineWidth = 0;
    for (int i = 0; i < this.lines.length; i++) {
      this.lineWidth = Math.max(this.lineWidth, Layout.textWidth(this.lines[i], Layout.getFont(1)));
    }
    this.lineHeight = Layout.fontHeight(1) * this.lines.length;
  }

  public final boolean isHuman() {
    if (this.mode == 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns true when no seat has mode 0, including when the list is empty.
   */
  public static boolean noHumans() {
    int humanCount = 0;
    for (int i = 0; i < panels.size(); i++) {
      if (((SidePanel)panels.elementAt(i)).isHuman()) humanCount++;
    }
    if (humanCount == 0) {
      return true;
    }
    return false;
  }

  /**
   * Returns the same x as the player icon in drawPanels for this seat's list position. Position 0,
   * and a seat missing from the list (indexOf -1), both get the left side.
   */
  public final int cardX() {
    int x = 0;
    switch (panels.indexOf(this)) {
      default:
        x = Layout.imageWidth(48); break;
      case 1:
        x = Layout.screenWidth - Layout.imageWidth(48); break;
      case 2:
        x = Layout.screenWidth - Layout.imageWidth(48); break;
      case 3:
        x = Layout.imageWidth(48); break;
    }
    return x;
  }
  /**
   * Matching y: positions 1 and 2 sit at the bottom band's offset only for 2 and 3; positions 0
   * and 1 use the top, and anything else uses the top.
   */
  public final int cardY() {
    int y = 0;
    switch (panels.indexOf(this)) {
      default:
        y = Layout.imageHeight(48) / 2; break;
      case 1:
        y = Layout.imageHeight(48) / 2; break;
      case 2:
        y = Layout.screenHeight - Layout.imageHeight(48) / 2 - 
          Layout.imageHeight(8);
        break;
      case 3:
        y = Layout.screenHeight - Layout.imageHeight(48) / 2 - 
          Layout.imageHeight(8);
        break;
    }

    return y;
  }

  /**
   * Rebuilds the seat list for a table kind. It resets the shared cursor to the bottom centre,
   * then creates a seat for each HG.playerTypes entry that is not -1, using its id, its type as
   * mode and its name. Each seat is inserted at the index returned by Layout.random(size + 1).
   */
  public static void setup(int kind) {
    cursorX = Layout.screenWidth / 2;
    cursorY = Layout.screenHeight;

    if (panels == null) {
      panels = new Vector(4);
    }
    panels.removeAllElements();
    for (int i = 0; i < HG.playerTypes.length; i++) {
      if (HG.playerTypes[i] != -1) {
        panels.insertElementAt(new SidePanel(kind, HG.playerIds[i], HG.playerTypes[i], 
              HG.playerNames[i]), 
            Layout.random(panels.size() + 1));
      }
    }

    // Swaps each computer panel with a human one right after it, repeating until a pass makes no
    // swap. Human panels (mode 0) end up first, and the random order is kept within each group.
    int i, swapped;

    // bubble human panels ahead of the others
    do {
      swapped = 0;
      for (i = 1; i < panels.size(); i++) {
        SidePanel l = (SidePanel)panels.elementAt(i - 1), r = (SidePanel)panels.elementAt(i);
        if (!l.isHuman() && r.isHuman()) {
          panels.removeElement(r);
          // r is reinserted at l's current index, which places it directly before l.
          panels.insertElementAt(r, panels.indexOf(l));
          swapped = 1;
        }
      }
    } while (swapped != 0);

    // Kinds 3 and 4 zero every count, and kind 2 sets every count to HG.opponentChoice. Kind 1
    // keeps the counts from the constructor.
    switch (kind) {
      case 1:
        // Each kind also sets the shared HG.shadowImage. An unknown kind leaves both the image and
        // the counts unchanged.
        HG.shadowImage = 79;
        return;
      case 4:
        HG.shadowImage = 155;
        for (i = 0; i < panels.size(); i++) {
          ((SidePanel)panels.elementAt(i)).count = 0;
        }
        return;
      case 3:
        HG.shadowImage = 126;
        for (i = 0; i < panels.size(); i++) {
          ((SidePanel)panels.elementAt(i)).count = 0;
        }
        return;
      case 2:
        HG.shadowImage = 89;
        for (i = 0; i < panels.size(); i++) {
          ((SidePanel)panels.elementAt(i)).count = HG.opponentChoice;
        }
        return;
    }
  }

  private SidePanel() {}

  /**
   * Builds one seat. index offsets every per-seat sprite id and the face frame blocks, and mode 0
   * marks a human. phase, style and nextChange start at 0, so the first updatePosition picks face
   * frames.
   */
  private SidePanel(int kind, int index, int mode, String label) {
    this.index = index;
    this.label = label;
    this.mode = mode;
    this.iconBase = 9 + index;
    this.playerSprite = 36 + index;
    this.frameA = 16393 + 6 * index;
    this.frameB = 16417 + 6 * index;
    this.state = 0;
    this.nextChange = 0;
    this.phase = 0;
    this.style = 0;
    this.kind = kind;
    int i;
    // Sprite ids are offset by index, with one set per kind. Kind 2 always holds 5 cards, and the
    // other kinds hold HG.diceCount cards.
    switch (kind) {

      // Only kind 1 sets level, to 3, which drawFrame uses to choose its three slots. A kind
      // outside 1 to 4 leaves cards null and the sprite ids at 0, so drawCards and arrange must
      // not be called on such a seat.
      case 1:
        this.level = 3;
        this.count = 0;
        this.bodySprite = 69 + index;
        this.faceSprite = 73 + index;
        this.cards = new Puck[HG.diceCount];
        for (i = 0; i < this.cards.length; i++) {
          this.cards[i] = new Puck(6);
        }
        return;
      case 2:
        this.count = 0;
        this.counter = 0;
        this.bodySprite = 98 + index;
        this.faceSprite = 102 + index;
        this.cards = new Puck[5];
        for (i = 0; i < this.cards.length; i++) {
          this.cards[i] = new Puck(6);
        }
        return;
      case 3:
        this.count = 0;
        this.counter = 0;
        this.bodySprite = 127 + index;
        this.faceSprite = 131 + index;
        this.cards = new Puck[HG.diceCount];
        for (i = 0; i < this.cards.length; i++) {
          this.cards[i] = new Puck(6);
        }
        return;
      case 4:
        this.count = 0;
        this.counter = 0;
        this.bodySprite = 156 + index;
        this.faceSprite = 160 + index;
        this.cards = new Puck[HG.diceCount];
        for (i = 0; i < this.cards.length; i++) {
          this.cards[i] = new Puck(6);
        }
        return;
    }
  }
}
