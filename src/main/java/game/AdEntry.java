/*
 * Holds one ad's image and the link it opens; any given text goes to Layout.wrapText with width
 * 220 and the default font.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

public final class AdEntry
{
  public Image image;
  public String url;
  
  public AdEntry(String text, Image image, String url)
  {
    if (text != null) {
      Layout.wrapText(text, Font.getFont(Layout.defaultFontStyle()), 220);

    }
    this.image = image;
    this.url = url;
  }
}
