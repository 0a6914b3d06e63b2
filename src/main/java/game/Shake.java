/*
 * Holds the shake impulse per axis that Puck.resolveCollisions adds to every live puck on each
 * step. trigger turns an action code into offsets of ±1200, then scales them by saved setting 11
 * and halves them. It also stamps Puck.lastMotionTime. When the feature is turned off, trigger
 * zeroes the axes instead.
 */
package game;

public final class Shake
{
	public static int shakeX;
	public static int shakeY;
	public static int shakeZ;
	public static boolean active = false;
	public static boolean enabled = true;
	private static Shake instance = null;
	
	public static void reset()
	{
		active = false;
		enabled = true;
		Puck.lastMotionTime = 0x7FFFFFFF;
	}
	
	public static void ensureInstance()
	{
		if (instance != null)
			return;
		instance = new Shake();
	}
	
	public static void clearOffsets()
	{
		shakeZ = shakeY = shakeX = 0;
	}
	
	public static boolean trigger(int action)
	{
		// Shaking is refused when enabled is false or saved byte 8 equals 1.
		if (enabled && HG.loadSaveByte(8) != 1)
		{
			// Only the axes named by an action are written. Any other axis keeps its earlier value
			// until clearOffsets.
			switch (action)
			{
				case 2:
				case 15:
					shakeY = -1200;
					break;
				case 5:
				case 21:
					shakeY = 1200;
					break;
				case 3:
				case 17:
					shakeX = -1200;
					break;
				case 4:
				case 19:
					shakeX = 1200;
					break;
				case 6:
				case 18:
					shakeZ = 1200;
					break;
				case 14:
					shakeX = -1200;
					shakeY = -1200;
					break;
				case 16:
					shakeX = 1200;
					shakeY = -1200;
					break;
				case 20:
					shakeX = -1200;
					shakeY = 1200;
					break;
				case 22:
					shakeX = 1200;
					shakeY = 1200;
					break;
				default:
					return false;
			}
			if (!active)
				active = true;
			Puck.lastMotionTime = HG.elapsedTime;
			// With setting 10, 1200 * 10 / 10 / 2 = 600; with setting 5, it gives 300.
			shakeX *= HG.loadSaveByte(11);
			shakeY *= HG.loadSaveByte(11);
			shakeZ *= HG.loadSaveByte(11);
			shakeX /= 10;
			shakeY /= 10;
			shakeZ /= 10;
			shakeX /= 2;
			shakeY /= 2;
			shakeZ /= 2;
			return true;
		}
		else
		{
			shakeX = shakeY = shakeZ = 0;
			return false;
		}
	}
}
