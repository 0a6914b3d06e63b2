/*
 * Draws a list of sprite entries at offsets from a moving anchor, each entry being an id, a frame
 * and an x,y offset. The entries live in four parallel Vectors that addItem grows together. The
 * anchor travels from base to target: setDelay fixes when and for how long, updatePosition
 * recomputes curX and curY from elapsedTime, and drawAll draws every entry relative to them.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public class SpriteQueue 
{
	
	private int baseX = 0;
	private int baseY = 0;
	private int targetX = 0;
	private int targetY = 0;
	
	public int curX = 0;
	public int curY = 0;
	private int easing = 1;
	
	private Vector ids;
	private Vector frames;
	private Vector xs;
	private Vector ys;
	
	public int phaseOffset;
	private int startTime;
	private int duration;
	
	public SpriteQueue() {}
	
	public void drawAll(Graphics g)
	{
		if (ids == null)
			return;
		
		for (int i = 0; i < ids.size(); i++)
		{
			int id = ((Integer) ids.elementAt(i)).intValue();
			int frame = ((Integer) frames.elementAt(i)).intValue();
			int x = ((Integer) xs.elementAt(i)).intValue();
			int y = ((Integer) ys.elementAt(i)).intValue();
			
			// A negative frame means "animate with this period"
			if (frame < 0)
			{
				int frameCount;
				if ((frameCount = Layout.frameCount(id)) > 1)
				{
					// frame -100 at time 1250 gives 1250 / 100 = 12, so with 4 frames the entry
					// shows frame 12 % 4 = 0.
					frame = (HG.elapsedTime + phaseOffset) / Math.abs(frame) % frameCount;
				}
				else
				{
					// A one-frame sprite blinks instead: it is drawn only while the time divided
					// by the period is even.
					if (((HG.elapsedTime + phaseOffset) / Math.abs(frame)) % 2 == 0)
						Layout.drawFrame(g, curX + x, curY + y, id, 0);
					continue;
				}
			}				
				
			Layout.drawFrame(g, curX + x, curY + y, id, frame);
		}
	}

	public void updatePosition()
	{
		// interpolate gets the easing mode, both end points, the time since startTime and the
		// duration. startTime may lie in the future.
		curX = Layout.interpolate(easing, baseX, targetX, HG.elapsedTime - startTime, duration);
		curY = Layout.interpolate(easing, baseY, targetY, HG.elapsedTime - startTime, duration);
	}

	public final void addAt(int id, int frame)
	{
		addItem(id, frame, 0, 0);
	}

	public final void addItem(int id, int frame, int x, int y)
	{
		// The four Vectors are created together on first use and always grow together, so one
		// index addresses one entry in each.
		if (ids == null)
		{
			ids = new Vector(4);
			frames = new Vector(4);
			xs = new Vector(4);
			ys = new Vector(4);
		}
		
		ids.addElement(new Integer(id));
		frames.addElement(new Integer(frame));
		xs.addElement(new Integer(x));
		ys.addElement(new Integer(y));
	}

	public final void addBare(int id)
	{
		addItem(id, 0, 0, 0);
	}
	
	public final void clearItems()
	{
		if (ids != null)
		{
			ids.removeAllElements();
			frames.removeAllElements();
			xs.removeAllElements();
			ys.removeAllElements();
		}
	}

	public final void setPosition(int x, int y)
	{
		// Sets base, target and current to the same point, so the anchor stays put until a new
		// target is set.
		baseX = targetX = curX = x;
		baseY = targetY = curY = y;
	}
	
	public final void setTarget(int x, int y)
	{
		// The new move starts from wherever the anchor is now, so a move can be redirected
		// partway.
		baseX = curX;
		baseY = curY;
		curX = baseX;
		curY = baseY;
		targetX = x;
		targetY = y;
	}

	public final void setAll(int x, int y, int toX, int toY)
	{
		curX = baseX = x;
		curY = baseY = y;
		targetX = toX;
		targetY = toY;
	}
	
	public final void setDelay(int time, int dur)
	{
		// The move starts time units from now and lasts dur.
		startTime = HG.elapsedTime + time;
		duration = dur;
	}
}
