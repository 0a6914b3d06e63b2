/*
 * Simulates round pieces bouncing around the screen, using 16.16 fixed-point positions and
 * velocities, and draws them. The constructor places a puck at random and picks its sprites by
 * side count. launchAll gives every live puck a random velocity and runs one step.
 * resolveCollisions is the per-step physics: it shuffles the array, moves each puck, keeps it
 * inside the field, pushes overlapping pairs apart and trades their momentum, bounces off walls,
 * applies friction and the impulses from Shake, spreads wall contact to neighbours, then stops
 * slow pucks and picks their sprite. resetField must run first so that radius and the field size
 * are set; the static scratch vectors and timers are shared by all pucks.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class Puck
{
	private Puck()
	{
		// nothing
	}
	
	/** Creates a puck of the given kind at a random position. */
	public Puck(int sides)
	{
		kind = sides;
		removed = false;
		scored = false;
		// Coordinates are pixels shifted left by 16, so a screen 240 wide gives x in 0..15728640
		// (240 << 16).
		posX = Layout.randomRange(0, Layout.screenWidth << 16);
		posY = Layout.randomRange(0, Layout.screenHeight << 16);
		
		// The listed kinds share one sprite for the mid and fast states. Any other side count
		// reuses the last sprite set and takes its label from Layout.parseNumber of the count's
		// text.
		switch(sides)
		{
		case 4: restSprite = 18; midSprite = 19; fastSprite = 19; labelIndex = 62; phase = 1; break;
		case 6:	restSprite = 13; midSprite = 15; fastSprite = 15; labelIndex = 63; phase = -1; break;
		case 8:	restSprite = 20; midSprite = 21; fastSprite = 21; labelIndex = 64; phase = 1; break;
		case 10:	restSprite = 22; midSprite = 23; fastSprite = 23; labelIndex = 57; phase = 1; break;
		case 12:	restSprite = 24; midSprite = 25; fastSprite = 25; labelIndex = 59; phase = 1; break;
		case 20:	restSprite = 26; midSprite = 27; fastSprite = 27; labelIndex = 60; phase = 1; break;
		case 30:	restSprite = 28; midSprite = 29; fastSprite = 29; labelIndex = 61; phase = 1; break;
		case 100:	restSprite = 30; midSprite = 31; fastSprite = 31; labelIndex = 58; phase = 1; break;
		default:	restSprite = 30; midSprite = 31; fastSprite = 31;
			labelIndex = Layout.parseNumber(String.valueOf(sides), false); break; 	
		}
		
		// drawPuck shows frame + 1, so frame is the face index for this side count.
		frame = Layout.random(sides);
		tickCount = Layout.random(0x7FFFFFFF);
		// Velocity is still zero here, so this call only gives the new puck a sprite and animIndex
		// before its first physics step.
		updateFrame();
	}
	
    public final void drawPuck(Graphics g)
    {
        if(removed)
            return;

        // Dividing by 65536 turns 16.16 coordinates into pixels; the sprite is drawn at the centre
        // point.
        int px = posX / 65536;
        int py = posY / 65536;

        Layout.drawFrame(g, px, py, sprite, animIndex);

        // Pips, numbers and labels are drawn only while the puck shows its rest sprite; a moving
        // puck shows just the sprite.
        if(sprite != restSprite)
            return;

        // The sprite is centred on px,py, so its top-left corner lies half its width and height
        // back; the pip offsets are measured from that corner.
        int left = px - Layout.imageWidth(sprite) / 2;
        int top = py - Layout.imageHeight(sprite) / 2;

        switch(kind)
        {
            case 6:
            {
            	// cellIndexSets[frame] lists the pip cells for this face, and the offset tables
            	// are indexed by animIndex as well, so the pips follow the rolling frame.
            	int[] cells = LayoutTables.cellIndexSets[frame];
                for (int i = 0; i < cells.length; i++)
                    Layout.drawImage(g, left + LayoutTables.xOffsets[animIndex][cells[i]], top + LayoutTables.yOffsets[animIndex][cells[i]], 16);
                break;
            }
            default:
            {
                // Periodically show the label instead of the face
                if ((HG.elapsedTime / 500 % 6) == phase)
                {
                    g.setFont(Layout.getFont(0));
                    g.setColor(0x404040);
                    // Anchor 17 is Graphics.TOP | Graphics.HCENTER; starting the text half a font
                    // height above the centre centres it vertically on the puck.
                    g.drawString(Layout.getText(labelIndex), posX / 65536, (posY / 65536) - Layout.fontHeight(0) / 2, 17);
                }
                else
                {
                    Layout.drawNumber(g, posX / 65536, posY / 65536, frame + 1);
                }
                break;
            }
        }
    }


	public final void drawIcon(Graphics g)
	{
		if (removed)
			return;

		Layout.drawImage(g, posX / 65536, posY / 65536, HG.shadowImage);
	}

    public final void drawFlash(Graphics g)
    {
        // flashTimer counts calls. Each frame of sprite 17 is held for two calls (>> 1), so a
        // 4-frame flash lasts 8 calls. While the game is paused the counter does not advance and
        // the frame holds. At 0x7FFFFFFF nothing is drawn until a collision resets it to 0.
        if(flashTimer < (Layout.frameCount(17) << 1))
        {
            if(!HG.paused)
                Layout.drawFrame(g, markX, markY, 17, flashTimer++ >> 1);
            else
                Layout.drawFrame(g, markX, markY, 17, flashTimer >> 1);
        }
    }
	
	/**
	 * Must run before resolveCollisions: the radius is half the height of image 13 in 16.16, so a
	 * 32-pixel image gives 16 << 16.
	 */
	public static void resetField()
	{
		topLimit = 0;
        fieldWidth = Layout.screenWidth << 16;
        fieldHeight = Layout.screenHeight << 16;
		radius = (Layout.imageHeight(13) << 16) >> 1;
	}
	
	/**
	 * Counts pucks that are out of play, whether removed or scored.
	 */
	public static int countOut(Puck[] s)
	{
		int count = 0;
		for (int i = 0; i < s.length; i++)
			if (s[i].removed || s[i].scored)
				count++;
		return count;
	}
	
	public static int countDone(Puck[] s)
	{
		int count = 0;
		for (int i = 0; i < s.length; i++)
			if (s[i].scored)
				count++;
		return count;
	}
	
	/**
	 * Damps before testing, so it changes velocities: components below stopThreshold, or pushing
	 * into a touched wall, become zero. It returns false at the first puck still moving, and the
	 * pucks after it are not damped.
	 */
	public static boolean allSettled(Puck[] s)
	{
		for (int i = 0; i < s.length; i++)
		{
			s[i].dampVelocity();
			if (Math.abs(s[i].velX) > stopThreshold)
				return false;
			if (Math.abs(s[i].velY) > stopThreshold)
				return false;
		}
		return true;
	}
	
    /**
     * freeCount ends as the number of live pucks that show a moving sprite and touch no wall, and
     * activeItems as the number of live pucks. With 5 live and 3 free, 3 > 5 / 2 = 2 is true; with
     * 4 live and 2 free, 2 > 2 is false; with none live the result is false.
     */
    public static boolean hasMajorityFree(Puck[] s)
    {
        int freeCount = s.length;
        int activeItems = s.length;
        for(int i = 0; i < s.length; i++)
        {
            if(!s[i].removed && !s[i].scored)
            {
                if((s[i].sprite != s[i].restSprite) && (!s[i].touchRight) && (!s[i].touchLeft) && (!s[i].touchBottom) && (!s[i].touchTop))
                    continue;
            }
            else
                activeItems--;
            freeCount--;
        }
        return freeCount > activeItems / 2;
    }
	
	public static void launchAll(Puck[] v)
	{
		// Setting the hit-sound clock to now keeps bounces in the first 40 time units after launch
		// silent.
		lastHitSoundTime = HG.elapsedTime;
		lastMotionTime = 0x7FFFFFFF;
        fieldWidth = Layout.screenWidth << 16;
        fieldHeight = Layout.screenHeight << 16;
		for(int i = 0; i < v.length; i++)
		{
			v[i].scored = false;
			// The flash is switched off, and scored is cleared even for removed pucks; removed
			// ones then get no new velocity.
			v[i].flashTimer = 0x7FFFFFFF;
			if (v[i].removed)
				continue;

			v[i].frame = Layout.random(v[i].kind);
			// Each axis gets a speed of 300 to 500 pixels (0x12C0000 to 0x1F40000 in 16.16) with
			// an independent random sign.
			if (Layout.randomBool())
				v[i].velX = Layout.randomRange(0x12C0000, 0x1F40000);
			else
				v[i].velX = Layout.randomRange(-0x1F40000, -0x12C0000);
    		if (Layout.randomBool())
    			v[i].velY = Layout.randomRange(0x12C0000, 0x1F40000);
    		else
    			v[i].velY = Layout.randomRange(-0x1F40000, -0x12C0000);
		}

		// One physics step at once separates pucks that were placed on top of each other.
		resolveCollisions(v);
	}
	
	/**
	 * The search starts just after c, or at index 0 when c is null or not in the array, and wraps
	 * once around. c itself is checked last, so it comes back if it is the only live puck; null
	 * means none is live.
	 */
	public static Puck nextActive(Puck[] s, Puck c)
	{
		int i = 0;
		if (c != null)
		{
			for (int j = 0; j < s.length; j++)
			{
				if (s[j] != c)
					continue;
				i = (j + 1) % s.length;
				break;
			}
		}
		int start = i;
		do
		{
			if (!s[i].removed && !s[i].scored)
				return s[i];
			i = (i + 1) % s.length;	
		} while (i != start);
		return null;
	}

	/**
	 * The search starts just before c and steps backward with wraparound; c at index 0 starts it
	 * at the last slot. If c is null or absent, i stays 0, so the search starts at index 0, not at
	 * the end.
	 */
	public static Puck prevActive(Puck[] s, Puck c)
	{
		int i = 0;
        for(int j = 0; j < s.length; j++)
            if(s[j] == c)
            {
                i = j - 1;
                break;
            }

        if(i < 0)
			i = s.length - 1;
		int start = i;
		do
		{
			if (!s[i].removed && !s[i].scored)
				return s[i];
			i--;
			if (i < 0)			
				i = s.length - 1;
		} while (i != start);
		return null;
	}	

	/**
	 * Bubble sort, ascending by key. A live puck's key is posX + 2 * posY, which is always
	 * positive inside the field, so pucks lower and further right come later. Out-of-play pucks
	 * use -frame, which is never positive, so they come first, higher faces ahead.
	 */
	public static void sortByDepth(Puck[] s)
	{
		while(true)
		{
			boolean changed = false;
			for (int i = 0; i < s.length - 1; i++)
			{
				Puck first = s[i];
				Puck second = s[i + 1];

				int firstKey = !first.removed && !first.scored ? 
						(first.posX + (first.posY << 1)) : 
						-first.frame;

				int secondKey = !second.removed && !second.scored ? 
						(second.posX + (second.posY << 1)) : 
						-second.frame;

				if (firstKey > secondKey)
				{
					s[i] = s[i + 1];
					s[i + 1] = first;
					changed = true;
				}
			}
			if (!changed)
				return;
		}
	}
	
	public static void resolveCollisions(Puck[] s)
	{
		// Randomize order
		for (int i = 0; i < s.length; i++)
		{
			// The shuffle reorders the caller's array in place, so which puck of a pair is handled
			// first in the loops below varies from step to step.
			Puck saved = s[i];
			int rand = Layout.random(s.length);
			s[i] = s[rand];
			s[rand] = saved;
		}
		
		// Reset contact flags and advance positions
		for (int i = 0; i < s.length; i++)
		{
			Puck pi = s[i];
			
			pi.touchRight = false;
			pi.touchLeft = false;
			pi.touchBottom = false;
			pi.touchTop = false;
			pi.bounceRight = false;
			pi.bounceLeft = false;
			pi.bounceBottom = false;
			pi.bounceTop = false;
			// Removed pucks still get their flags cleared but do not move.
			if (!(!pi.removed)) continue;
			// 1310 is about 0.02 in 16.16, so a velocity of 400 << 16 moves a puck 8 pixels this
			// step.
			pi.posX += Layout.mulFixed(pi.velX, 1310);
			pi.posY += Layout.mulFixed(pi.velY, 1310);
		}

		int passes = 4;
		for (int loop = 0; loop < passes; loop++)
		{
			// Keep inside the field
			for (int i = 0; i < s.length; i++)
				s[i].clampToBounds();
			
			// Push overlapping pucks apart and exchange momentum
			for (int i = 0; i < s.length; i++)
			{
				Puck pi = s[i];
				// k falls to 1, 0.75, 0.5 and then 0.25 over the passes, so the impulse factor k +
				// 1 shrinks from 2 to 1.25 and later passes exchange less momentum.
				int k = 65536 * (passes - loop) / passes;

                Puck[] set = s;
                Puck item = pi;
                if(!item.removed && set != null)
                {
                    for(int j = 0; j < set.length; j++)
                    {
                        if(set[j] == item || set[j].removed)
                            continue;
                        int dx = set[j].posX - item.posX;
                        int dy = set[j].posY - item.posY;
                        // limit is the centre distance at which two pucks touch. The box test
                        // skips far pairs cheaply before the squared-distance check.
                        int limit = radius << 1;
                        if(Math.abs(dx) >= limit || Math.abs(dy) >= limit || Layout.mulFixed(dx, dx) + Layout.mulFixed(dy, dy) >= Layout.mulFixed(limit, limit))
                            continue;

                        Puck other = set[j];
                        delta[0] = dx;
                        delta[1] = dy;
                        int dist = Layout.vectorLength(delta);
                        // The push is the overlap (limit - dist) scaled by delta as vectorLength
                        // leaves it, and the pair moves apart along it.
                        int pushX = Layout.mulFixed(limit - dist, delta[0]);
                        int pushY = Layout.mulFixed(limit - dist, delta[1]);

                        // A puck pinned against a side wall cannot give way. Its partner takes
                        // twice the push and inherits the wall contact and bounce flag, so the
                        // pinned puck stays clamped. The vertical axis below follows the same
                        // rule.
                        if (!item.touchLeft && !item.touchRight)
                        {
                            if (!other.touchLeft && !other.touchRight)
                            {
                                item.posX -= pushX;
                                other.posX += pushX;
                            }
                            else
                            {
                                item.posX -= pushX << 1;
                                if (other.touchLeft)
                                {
                                    item.bounceLeft = true;
                                    item.touchLeft = true;
                                }
                                else
                                {
                                    item.bounceRight = true;
                                    item.touchRight = true;
                                }
                            }
                        }
                        else
                        {
                            other.posX += pushX << 1;
                            if (item.touchLeft)
                            {
                                other.bounceLeft = true;
                                other.touchLeft = true;
                            }
                            else
                            {
                                other.bounceRight = true;
                                other.touchRight = true;
                            }
                        }

                        if (!item.touchTop && !item.touchBottom)
                        {
                            if (!other.touchTop && !other.touchBottom)
                            {
                                item.posY -= pushY;
                                other.posY += pushY;
                            }
                            else
                            {
                                item.posY -= pushY << 1;
                                if (other.touchTop)
                                {
                                    item.bounceTop = true;
                                    item.touchTop = true;
                                }
                                else
                                {
                                    item.bounceBottom = true;
                                    item.touchBottom = true;
                                }
                            }
                        }
                        else
                        {
                            other.posY += pushY << 1;
                            if (item.touchTop)
                            {
                                other.bounceTop = true;
                                other.touchTop = true;
                            }
                            else
                            {
                                other.bounceBottom = true;
                                other.touchBottom = true;
                            }
                        }

                        relVec[0] = item.velX - other.velX;
                        relVec[1] = item.velY - other.velY;

                        // The relative velocity is projected onto delta. Half of it, times the
                        // pass factor, is taken from item and given to other, so their summed
                        // velocity is unchanged.
                        int speed = Layout.dotProduct(relVec, delta);
                        Layout.setVectorLength(Layout.mulFixed(speed / 2, k + 0x10000), delta);

                        item.velX -= delta[0];
                        item.velY -= delta[1];

                        // Only impacts faster than 4 * stopThreshold (120 << 16) start a flash,
                        // drawn at the pixel midpoint between the two centres.
                        if (Math.abs(speed) > stopThreshold << 2)
                        {
                            item.markX = (item.posX + (other.posX - item.posX) / 2) / 65536;
                            item.markY = (item.posY + (other.posY - item.posY) / 2) / 65536;
                            item.flashTimer = 0;
                        }

                        other.velX += delta[0];
                        other.velY += delta[1];
                    }
                }
			}
		}

		// Bouncing from walls, friction and shaking
		for (int i = 0; i < s.length; i++)
		{
			// One last clamp after the separation passes, because pushing can move a puck past a
			// wall.
			s[i].clampToBounds();
			Puck pi = s[i];
			if (!pi.removed)
			{
				if (pi.bounceLeft || pi.bounceRight)
				{
					// A hit sound needs a bounce faster than 400 pixels and a gap of at least 40
					// time units since the previous one, so a pile-up plays one sound.
					if (Math.abs(pi.velX) > speedLimit && HG.elapsedTime - lastHitSoundTime >= 40)
					{
						lastHitSoundTime = HG.elapsedTime;
						playHitSound();
					}
					// A bounce reverses the component and keeps a random 0.75 to 0.95 of it.
					pi.velX = -Layout.mulFixed(pi.velX, Layout.randomRange(kickMin, kickMax));
				}
				
				if (pi.bounceTop || pi.bounceBottom)
				{
					if (Math.abs(pi.velY) > speedLimit && HG.elapsedTime - lastHitSoundTime >= 40)
					{
						lastHitSoundTime = HG.elapsedTime;
						playHitSound();
					}
					pi.velY = -Layout.mulFixed(pi.velY, Layout.randomRange(kickMin, kickMax));
				}

				// With items1 fixed at 1, coeff works out to moveFriction: 62259 * 3 / 4 + 62259 /
				// 4 = 46694 + 15564 = 62258. Pucks at rest use the stronger 0.45 friction.
				int items1 = 1;
				int coeff;
				if (pi.sprite == pi.restSprite)
					coeff = restFriction;
				else
					coeff = moveFriction * 3 / 4 + moveFriction / 4 / Math.max(0, items1);
				
				pi.velX = Layout.mulFixed(pi.velX, coeff);
				pi.velY = Layout.mulFixed(pi.velY, coeff);
				
				if (Shake.shakeZ != 0)
				{
					// The shift binds after the multiplication, so the whole signed value becomes
					// 16.16. With shakeZ 600, each axis gains 300 to 600 pixels with a random
					// sign.
					pi.velX += (Layout.randomBool() ? 1 : -1) * Layout.randomRange(Math.abs(Shake.shakeZ) / 2, Math.abs(Shake.shakeZ)) << 16;
					pi.velY += (Layout.randomBool() ? 1 : -1) * Layout.randomRange(Math.abs(Shake.shakeZ) / 2, Math.abs(Shake.shakeZ)) << 16;
				}
				else
				{
					if (Shake.shakeX != 0)
					{
						// A sideways shake pushes fully along x and a third as much along y in the
						// same direction; shakeY below mirrors this. Both apply when both are set.
						pi.velX += Layout.sign(Shake.shakeX) * Layout.randomRange(Math.abs(Shake.shakeX) / 2, Math.abs(Shake.shakeX)) << 16;
						pi.velY += (Layout.sign(Shake.shakeX) * Layout.randomRange(Math.abs(Shake.shakeX) / 2, Math.abs(Shake.shakeX)) << 16) / 3;
					}
					
					if (Shake.shakeY != 0)
					{
						pi.velX += (Layout.sign(Shake.shakeY) * Layout.randomRange(Math.abs(Shake.shakeY) / 2, Math.abs(Shake.shakeY)) << 16) / 3;
						pi.velY += (Layout.sign(Shake.shakeY) * Layout.randomRange(Math.abs(Shake.shakeY) / 2, Math.abs(Shake.shakeY)) << 16);
					}
				}
			}
		}
		
		// Pass wall contact on to pucks moving into a touching neighbour
		for (int loop = 0; loop < passes; loop++)
		{
			for (int i = 0; i < s.length; i++)
			{
				Puck[] set = s;
	            Puck item = s[i];
	            if(!item.removed && set != null)
	            {
	                for(int j = 0; j < set.length; j++)
	                {
	                    if(set[j] == item || set[j].removed)
	                        continue;
	                    // The probe point is one pixel ahead in the direction of motion. A puck
	                    // heading into a neighbour that touches a wall on that side gets the same
	                    // touch flag, so dampVelocity stops it pressing into the stack. The four
	                    // passes let contact spread along a chain of neighbours.
	                    int aheadX = item.posX + Layout.sign(item.velX) * oneUnit;
	                    int aheadY = item.posY + Layout.sign(item.velY) * oneUnit;
	                    int dx = set[j].posX - aheadX;
	                    int dy = set[j].posY - aheadY;
	                    int limit = radius << 1;
	                    if(Math.abs(dx) >= limit || Math.abs(dy) >= limit || Layout.mulFixed(dx, dx) + Layout.mulFixed(dy, dy) >= Layout.mulFixed(limit, limit))
	                        continue;
	                    delta[0] = dx;
	                    delta[1] = dy;
	                    Layout.vectorLength(delta);

	                    if(item.velX < 0 && set[j].touchLeft)
	                        item.touchLeft = true;
	                    else
	                    if(item.velX > 0 && set[j].touchRight)
	                        item.touchRight = true;
	                    if(item.velY < 0 && set[j].touchTop)
	                        item.touchTop = true;
	                    else
	                    if(item.velY > 0 && set[j].touchBottom)
	                        item.touchBottom = true;
	                }
	            }
			}
		}
		
		// Stopping
		for (int i = 0; i < s.length; i++)
		{
			// Damping runs after the touch propagation so that inherited contacts zero velocity
			// into the wall; then the sprite is chosen from the final speed.
			s[i].dampVelocity();
			s[i].updateFrame();
		}
	}


    /**
     * Keeps the centre within radius of each edge; the top edge starts at topLimit. touch is set
     * whenever the puck is at a wall. bounce is set only when the velocity points into the wall or
     * is zero, so a puck already leaving is not reversed. The left and top checks win over the
     * opposite side.
     */
    private void clampToBounds()
    {
        if(removed)
            return;
        if(posX <= 0 + radius)
        {
            posX = 0 + radius;
            if(velX <= 0)
                bounceLeft = true;
            touchLeft = true;
        } else
        if(posX >= fieldWidth - radius)
        {
            posX = fieldWidth - radius;
            if(velX >= 0)
                bounceRight = true;
            touchRight = true;
        }
        if(posY <= topLimit + radius)
        {
            posY = topLimit + radius;
            if(velY <= 0)
                bounceTop = true;
            touchTop = true;
        } else
        if(posY >= fieldHeight - radius)
        {
            posY = fieldHeight - radius;
            if(velY >= 0)
                bounceBottom = true;
            touchBottom = true;
        }
    }	

    /**
     * Zeroes each component below stopThreshold (30 << 16) and any component pushing into a wall
     * the puck touches. Removed pucks are frozen.
     */
    private void dampVelocity()
    {
        if(removed)
        {
            velY = 0;
            velX = 0;
            return;
        }
        if(Math.abs(velX) < stopThreshold)
            velX = 0;
        if(Math.abs(velY) < stopThreshold)
            velY = 0;
        if(touchBottom && velY > 0)
            velY = 0;
        if(touchTop && velY < 0)
            velY = 0;
        if(touchRight && velX > 0)
            velX = 0;
        if(touchLeft && velX < 0)
            velX = 0;
    }

	/**
	 * Centre position in 16.16 pixels.
	 */
	public int posX;
	public int posY;
	
	private int velX;
	private int velY;
	
	/**
	 * Wall contact found in the current step, set directly or passed on by a neighbour;
	 * dampVelocity uses it to block motion into the wall.
	 */
	private boolean touchLeft;
	private boolean touchRight;
	private boolean touchTop;
	private boolean touchBottom;
	
	/**
	 * Set when velocity on that axis must be reversed in the wall-bounce stage of
	 * resolveCollisions.
	 */
	private boolean bounceLeft;
	private boolean bounceRight;
	private boolean bounceTop;
	private boolean bounceBottom;
	/**
	 * Sum of |velX| + |velY| since the last roll step, reset after 1000 << 16.
	 */
	private int travelled;
	private int kind;
	public int frame;
	/**
	 * Free-running animation counter; animIndex is this value modulo the sprite's frame count.
	 */
	private int tickCount;
	private int animIndex;
	private int sprite;
	
	public boolean removed;
	public boolean scored;

	private int restSprite;
	private int midSprite;
	private int fastSprite;

	private int markX;
	private int markY;
	/**
	 * 0x7FFFFFFF means no flash is running; a fast collision resets it to 0.
	 */
	private int flashTimer = 0x7FFFFFFF;
	
	private int labelIndex;
	private int phase;
	/**
	 * Upper field edge in 16.16, added to radius when clamping.
	 */
	public static int topLimit = 0;
	
	private static int lastHitSoundTime;
	private static int fieldWidth;
	private static int fieldHeight;
	
	private static int moveFriction = 62259; // 0.95f
	private static int restFriction = 29491; // 0.45f
	private static int kickMax = 62259; // 0.95f
	private static int kickMin = 49152; // 0.75f
	
	private static int speedLimit = 400 << 16;
	private static int stopThreshold = 30 << 16;
	private static int oneUnit = 65536; // == 1
	
	/**
	 * Scratch vectors shared by every puck and call; resolveCollisions overwrites them for each
	 * pair.
	 */
	private static int[] delta = new int[2];
	private static int[] relVec = new int[2];
	public static int radius;
	
	/**
	 * Set to 0x7FFFFFFF by launchAll and Shake.reset, and to elapsedTime by Shake.trigger.
	 */
	public static int lastMotionTime;

    private void updateFrame()
    {
        int speed;
        // Above 350 the fast sprite is chosen on a random draw weighted by speed. Otherwise speeds
        // over 150 get the mid sprite. Each moving sprite also picks a new random face.
        if(Layout.random(speed = Math.abs(velX) + Math.abs(velY)) > 350 << 16)
        {
            frame = Layout.random(kind);
            sprite = fastSprite;
        } else
        if(speed > 150 << 16)
        {
            frame = Layout.random(kind);
            sprite = midSprite;
        } else
        {
            sprite = restSprite;
        }
        travelled += Math.abs(velX);
        travelled += Math.abs(velY);
        // 0x3e80000 is 1000 << 16. After that much travel the roll frame steps once: at random
        // while the puck shows a moving sprite, else one way or the other by its direction.
        if(travelled > 0x3e80000)
        {
            travelled = 0;
            if(sprite != restSprite)
                tickCount = Layout.random(0x7FFFFFFF);
            else
            if(Layout.mulFixed(velX, velY) > 0)
            {
                if(tickCount < 0x7fffffff)
                    tickCount++;
                else
                    tickCount = 0;
            } else
            if(Layout.mulFixed(velX, velY) < 0)
            {
                if(tickCount > 0)
                    tickCount--;
                else
                    tickCount = 0x7fffffff;
            }
        }
        // A six-sided puck at rest against a wall has tickCount rounded down to a multiple of 4,
        // for example 4003 to 4000, before animIndex is taken from it.
        if((touchTop || touchBottom || touchLeft || touchRight) && sprite == restSprite)
            switch(kind)
            {
            case 6:
                animIndex = 0;
                tickCount -= tickCount % 4;
                break;

            default:
                break;
            }
        // tickCount stays between 0 and 0x7FFFFFFF, so the remainder is never negative.
        animIndex = tickCount % Layout.frameCount(sprite);
    }
	
	private static void playHitSound()
	{
		// Game modes 3 and 4 play sound 12; every other mode plays 11.
		switch(HG.gameMode)
		{
		case 3:
		case 4:
			Layout.playSound(12);
			return;
		}
		Layout.playSound(11);
	}
}
