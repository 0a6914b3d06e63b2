/*
 * Drives the ad flow as a series of menu screens. reset creates the ad client and shows the first
 * prompt. Key presses start a background AdLoader through startWorker, and addAd, showAd and
 * showError push the next screen. All fields are static, so every screen shares the ad list, the
 * worker thread, the current state and the error code.
 */
package game;

import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class AdScreen extends MenuScreen
{
  private static t client;
  private static boolean adsReady = false;
  private static Vector ads;
  /**
   * Shared by every instance and set by the last constructor that ran: 0 is the first prompt, 1 an
   * error, 2 the screen pushed while a request runs, and 3 an ad being shown.
   */
  public static int state = 0;
  static volatile Thread worker;
  
  private static int errorCode;
  
  private static int loadLayout;
  private static int errorLayout;
  private static int adLayout;
  private static int exitIcon;
  
  public AdScreen()
  {
    state = 0;
    errorCode = -1;
  }
  
  private AdScreen(int s, int layout) {
    state = s;
    this.layout = layout;
    errorCode = -1;
    leftKeyIcon = 0;
    leftKeyId = -999;
    rightKeyId = -999;
    rightKeyIcon = exitIcon;
  }
  
  /**
   * Key 6 acts like key 7 except on screen 3330. In states 0 and 1, key 7 retries unless the
   * client could not be created, and key 8 sends command 4100. In state 3, key 7 opens the ad
   * link, starts another request and pauses, while key 8 closes the ad and resumes.
   */
  public final boolean handleKey(int key, boolean pressed, boolean repeat) {
    switch (key) {
    case 6: 
      switch (HG.getScreen()) {
      case 3330: 
      return false;
      }
      // falls through
    case 7: 
      switch (state)
      {
      case 0: 
      case 1: 
        if (errorCode == 131075) {
          return false;
        }
        startWorker();
        // Only the first prompt pushes a loading screen; from an error screen the request restarts
        // in the background.
        if (state == 0) {
          AdScreen s = new AdScreen(2, loadLayout);
          s.addTextItem(131074, 1);
          HG.pushScreen(s);
        }
        return true;
      case 3: 
        Layout.openUrl(((AdEntry)ads.elementAt(0)).url, true);
        HG.popScreen();
        startWorker();
        HG.instance.pauseApp();
        return true;
      }
      
      break;
    case 8: 
      switch (state) {
        case 0: 
        case 1: 
        HG.handleCommand(4100, 0);
        return true;
        case 3: 
        HG.popScreen();
        startWorker();
        HG.resume();
        return true;
      }
      
      break; }
    return super.handleKey(key, pressed, repeat);
  }
  
  /**
   * Synchronized so at most one loader thread exists. The worker is cleared again in addAd, and by AdLoader when a request fails.
   */
  private static synchronized void startWorker() {
    if (worker != null)
    {
      return;
    }
    System.currentTimeMillis();
    worker = new Thread(new AdLoader());
    worker.start();
  }
  
  public static void reset()
  {
    Layout.setMode(0);
    ads = new Vector();
    
    loadLayout = 1;
    errorLayout = 1;
    adLayout = 3;
    exitIcon = 4;
    
    Layout.appProperty("hg-ad-system");
    String url = Layout.appProperty("hg-ad-server-url");
    try {
      // the ad client class is loaded by name
      client = (t)Class.forName("game.t").newInstance();
      client.baseUrl = url;
    }
    catch (Exception e) {
      // Without a client no request can run, so handleKey refuses retries for this code.
      showError(131075);
      return;
    }
    
    AdScreen s = new AdScreen(0, loadLayout);
    s.addTextItem(131079, 4);
    HG.pushScreen(s);
  }
  
  public static void showAd() {
    if ((ads == null) || (ads.size() <= 0)) {
      return;
    }
    AdScreen s = new AdScreen(3, adLayout);
    s.addLogoItem();
    HG.pushScreen(s);
  }
  
  public static void showError(int id) {
    if (HG.currentScreen() instanceof AdScreen) {
      HG.popScreen();
    }
    AdScreen s = new AdScreen(1, errorLayout);
    // errorCode is set after construction because the constructor resets it to -1.
    errorCode = id;
    s.addTextItem(errorCode, 4);
    HG.pushScreen(s);
  }
  
  public static boolean isLoading() {
    if (worker != null) {
      return true;
    }
    return false;
  }
  
  public static Image getAdImage(int index) {
    if ((ads != null) && (ads.size() > 0)) {
      return ((AdEntry)ads.elementAt(index)).image;
    }
    return null;
  }
  
  static t getClient() {
    return client;
  }
  
  static void addAd(Object ad) {
    if (ad == null)
    {
      worker = null;
      return;
    }
    if ((ad instanceof AdEntry)) {
      ads.addElement(ad);
    }
    // A result that is not an AdEntry leaves the list empty and shows error -1. The first stored
    // ad calls HG.initGame once, guarded by adsReady.
    if (ads.size() <= 0) {
      showError(-1);
    }
    else if (!adsReady) {
      HG.initGame();
      adsReady = true;
    }
    
    // Only the newest ad is kept: with [old, new] the old one at index 0 is dropped, so index 0
    // holds the ad that showAd and the link key use.
    if (ads.size() > 1) {
      ads.removeElementAt(0);
    }
    worker = null;
  }
  
  static Vector getAds()
  {
    return ads;
  }
}
