/*
 * Carries banner and game-list data in fields. applyTo adds an item for the banner to page 0 of a
 * menu screen, and drawBanner shows one cell of a horizontal strip image.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Banner
{
  public int style = -1;
  public int gameCount;
  public int selectedIndex;
  public int itemId;
  public String url;
  public String[] gameDescriptions;
  public String[] gameNames;
  public String[] gameLinks;
  public int[] itemCodes;
  public static Image bannerImage;
  public static int bannerWidth;
  public static int bannerHeight;
  public static Image gameImage;
  public static int imageWidth;
  public static int imageHeight;
  public static int imageX;
  public static int imageY;
  public static int scrollOffset;
  public static int fontId;
  public static int detailHeight;
  public static int linkCount;
  public static int detailLeft;
  public static int detailTop;
  public static int detailWidth;
  public static int scrollDelay;
  public static String[] detailLines;
  public static int[] linkCodes;
  public static int splashWidth;
  public static String[] linkUrls;
  public static Image splashImage;
  
  public Banner() {}
  
  public final void applyTo(MenuScreen screen)
  {
    // A style of -1, the initial value, means no banner item is added.
    if (style == -1) {
      return;
    }
    switch (screen.pageId) {
    case 0: 
      int beforePos;
      // The insert position is 0 on an empty page and 1 otherwise.
      if ((beforePos = screen.itemCount) > 0) {
        beforePos = 1;
      }
      // Style 2 puts 8194 in the item's fifth slot; any other style puts 11 there.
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
      g.setClip(x, y, bannerWidth, bannerHeight);
      // Shifting left by offset cells brings the wanted cell under the clip. With width 40 and
      // offset 2, the image starts at x-80 and shows its third cell. Anchor 20 is TOP|LEFT.
      g.drawImage(bannerImage, x - offset * bannerWidth, y, 20);
      Layout.resetClip(g);
    }
  }
}
