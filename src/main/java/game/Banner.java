package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Banner
{
  public int style = -1;
  public int cellWidth;
  public int cellHeight;
  public int itemId;
  public String label;
  public String[] urls;
  public String[] labels;
  public String[] links;
  public int[] itemCodes;
  public static Image bannerImage;
  public static int bannerWidth;
  public static int bannerHeight;
  public static Image iconImage;
  public static int iconWidth;
  public static int iconHeight;
  public static int scrollX;
  public static int scrollY;
  public static int counter;
  public static int cursor;
  public static int selectedIndex;
  public static int visibleCount;
  public static int startIndex;
  public static int endIndex;
  public static int frameCount;
  public static int delay;
  public static String[] menuLabels;
  public static int[] itemIds;
  public static int timer;
  public static String[] menuLinks;
  public static Image cornerImage;
  
  public Banner() {}
  
  public final void applyTo(MenuScreen screen)
  {
    // A style of -1 means no banner item.
    if (style == -1) {
      return;
    }
    switch (screen.pageId) {
    case 0: 
      int beforePos;
      // The item goes to position 1 when the screen already has items, otherwise to position 0.
      // Only page 0 gets it.
      if ((beforePos = screen.itemCount) > 0) {
        beforePos = 1;
      }
      if (style == 2) {
        screen.insertItem(new int[] { 202, 0, 0, itemId, 8194, 0 }, beforePos);
      }
      else {
        screen.insertItem(new int[] { 202, 0, 0, itemId, 11, 0 }, beforePos);
      }
      break;
    }
  }
  
  // draws one frame of the horizontal banner strip, clipped to a single cell
  public static void drawBanner(Graphics g, int offset, int x, int y) { if (bannerImage != null) {
      // The clip is left set after drawing.
      g.setClip(x, y, bannerWidth, bannerHeight);
      // Anchor 20 is TOP|LEFT. The offset picks a frame: with offset 2 and width 40 the image is
      // shifted 80 pixels left, showing the third frame.
      g.drawImage(bannerImage, x - offset * bannerWidth, y, 20);
    }
  }
}
