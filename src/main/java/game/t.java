/*
 * Requests one ad from the server at baseUrl. The query carries the app id, portal, client id and
 * screen size. The reply is split with HttpClient.parseTags, the image is fetched, and the text,
 * image and unescaped link become an AdEntry. A client id sent by the server is stored in record
 * 20 and reused later.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public class t
{
  private static final String[] tagNames = { "tns:Text", "tns:Image", "tns:URL", "tns:Client Id" };
  
  private String appId;
  
  private String clientId;
  public String baseUrl;
  private String portal;
  
  public t()
  {
    appId = Layout.appProperty("hg-ad-property-aid");
    portal = Layout.appProperty("hg-ad-property-portal");
    // "-1" means no stored id; a failed read also falls back to it.
    clientId = "-1";
    
    if (Layout.hasRecord(20))
    {
      try
      {
        DataInputStream prefs = Layout.openInput(20);
        // The record holds the id's length as an int, followed by that many chars, in the same
        // form requestAd writes.
        int length = prefs.readInt();
        StringBuffer id = new StringBuffer();
        while (length-- > 0) {
          id.append(prefs.readChar());
        }
        clientId = id.toString();
        
        prefs.close();

      }
      catch (Exception e)
      {
        clientId = "-1";
      }
    }
  }
  
  public final Object requestAd() throws Exception {
    StringBuffer response = null;
    Object image = null;
    
    try {
      response = (StringBuffer)HttpClient.fetch(baseUrl + "clientRequestAd" + "?" + "v=" + "Sm2m-1.5.1" + "&" + "aid=" + appId + "&" + "po=" + portal + "&" + "cid=" + clientId + "&" + "w=" + Layout.screenWidth + "&" + "h=" + Layout.screenHeight);
    }
    catch (Exception e)
    {
      // The HTTP status stays in HttpClient.responseCode for AdLoader.
      throw new Exception("");

    }
    
    Hashtable tagValues = HttpClient.parseTags(tagNames, response);
    
    try
    {
      // A missing image tag makes unescape throw as well, so that case also ends in the
      // IOException after the retry.
      image = HttpClient.fetch(unescape((String)tagValues.get(tagNames[1])), 1);

    }
    catch (Exception e)
    {
      // one retry before giving up on the image
      try
      {
        image = HttpClient.fetch(unescape((String)tagValues.get(tagNames[1])), 1);

      }
      catch (Exception e2)
      {

        throw new IOException("");
      }
    }
    
    // Only a missing id is replaced; if saving fails, the new id is still used for this run.
    if (clientId.equals("-1")) {
      clientId = ((String)tagValues.get(tagNames[3]));
      if (clientId == null) {
        clientId = "-1";
      }
      else {
        try {
          DataOutputStream prefs = Layout.openOutput(20);
          prefs.writeInt(clientId.length());
          prefs.writeChars(clientId);
          
          Layout.commitOutput();
          
          prefs.close();
        }
        catch (Exception e) {}
      }
    }
    
    // Without a link no ad is returned, even though the image has already been loaded.
    if ((String)tagValues.get(tagNames[2]) == null) {
      throw new IOException("");
    }
    
    return new AdEntry((String)tagValues.get(tagNames[0]), (Image)image, unescape((String)tagValues.get(tagNames[2])));
  }
  
  /**
   * Only "&amp;" is rewritten, by keeping "&" and dropping "amp;": "a&amp;b" becomes "a&b". Other
   * entities pass through.
   */
  private static String unescape(String s) {
    String newString = "";
    int head = 0;int start = head;int i = s.indexOf("&amp;", head);
    while (i != -1) {
      newString = newString + s.substring(start, i + 1);
      start = head = i + "&amp;".length();i = s.indexOf("&amp;", head);
    }
    return newString + s.substring(start, s.length());
  }
}
