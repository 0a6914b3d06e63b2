/*
 * Loads up to five extra menu entries from the application properties once, keeps them in props,
 * and inserts one item per entry into the registered screen. setListener must run before getLink,
 * because props is created there. Each call to setListener inserts the items again into the new
 * listener.
 */
package game;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class MenuItems
{
  private static Hashtable props;
  private static int itemCount = 0;
  private static MenuScreen listener;
  
  public MenuItems() {}
  
  public static void setListener(MenuScreen l)
  {
    listener = l;
    
    // Properties are read only on the first call; later calls reuse props and itemCount.
    if (props == null) {
      props = new Hashtable();
      itemCount = loadItems();
    }
    notifyItems();
  }
  
  private static int loadItems() {
    int i;
    for (i = 0; i < 5; i++) {
      String label = HG.instance.getAppProperty("menu-item-" + String.valueOf(i) + "-name");
      String link = HG.instance.getAppProperty("menu-item-" + String.valueOf(i) + "-link");
      // Reading stops at the first index that lacks a name or a link: with entries 0, 1 and 3, the
      // count is 2 and entry 3 is ignored.
      if ((label == null) || (link == null)) {
        break;
      }
      props.put("menu-item-" + String.valueOf(i) + "-name", label);
      props.put("menu-item-" + String.valueOf(i) + "-link", link);
      
      String priority;
      if ((priority = HG.instance.getAppProperty("menu-item-" + String.valueOf(i) + "-prio")) != null) {
        props.put("menu-item-" + String.valueOf(i) + "-prio", priority);
      }
      
      String icon;
      if ((icon = HG.instance.getAppProperty("menu-item-" + String.valueOf(i) + "-icon")) != null) {
        // A failed icon load leaves no icon key, so hasIcon returns 0 and getIcon returns null.
        try {
          Image img = Image.createImage("/" + icon);
          props.put("menu-item-" + String.valueOf(i) + "-icon", img);
        }
        catch (Exception e) {
        }
      }
    }
    return i;
  }
  

  private static void notifyItems()
  {
    if (listener == null) {
      return;
    }
    // Items are inserted from the highest index down, and an absent priority puts the item at the end.
    int i = itemCount;
    while (--i >= 0) {
      if (getPrio(i) != -1) {
        // The item carries the name as a number, the entry index and the icon flag; the priority
        // is used as the insert position.
        listener.insertItem(new int[] { 209, 0, 0, getItemName(i), i, hasIcon(i) }, getPrio(i));
      }
      else
      {
        listener.insertItem(new int[] { 209, 0, 0, getItemName(i), i, hasIcon(i) }, listener.itemCount);
      }
    }
  }
  
  public static String getLink(int index) {
    return (String)props.get("menu-item-" + String.valueOf(index) + "-link");
  }
  
  private static int getItemName(int index) {
    // The name property must hold an integer, or Integer.valueOf throws NumberFormatException.
    return Integer.valueOf((String)props.get("menu-item-" + String.valueOf(index) + "-name")).intValue();
  }
  
  private static int hasIcon(int index) {
    if (props.containsKey("menu-item-" + String.valueOf(index) + "-icon")) {
      return 1;
    }
    return 0;
  }
  
  public static Image getIcon(int index) {
    if (props.containsKey("menu-item-" + String.valueOf(index) + "-icon")) {
      return (Image)props.get("menu-item-" + String.valueOf(index) + "-icon");
    }
    return null;
  }
  
  private static int getPrio(int index) {
    if (props.containsKey("menu-item-" + String.valueOf(index) + "-prio")) {
      return Integer.valueOf((String)props.get("menu-item-" + String.valueOf(index) + "-prio")).intValue();
    }
    return -1;
  }
}
