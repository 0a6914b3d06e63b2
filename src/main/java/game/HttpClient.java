/*
 * Performs HTTP GET requests and extracts tag values from the reply text. fetch records the status
 * in responseCode, which stays -999 until a status is read, so AdLoader can choose its message
 * after a failure.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Image;

public final class HttpClient
{
  public static int responseCode = -999;
  
  public static Hashtable parseTags(String[] tags, StringBuffer data) {
    String str = data.toString();
    Hashtable ht = new Hashtable(tags.length);
    int t = tags.length;
    // Tags are scanned from last to first, and each takes its first match. For tag a in
    // "<a>hi</a>", start is 1 plus 2, giving 3, end is 5, and "hi" is stored. Empty values are not
    // stored.
    while (--t >= 0) {
      int start = str.indexOf(tags[t] + ">");
      int end = -1;
      if (start != -1) {
        start += tags[t].length() + ">".length();
        end = str.indexOf("</" + tags[t], start);
      }
      if ((start == -1) && (end == -1)) {
        // This fallback handles the self-closing form: for <tag="value"/> it skips "<", the tag
        // and two characters, and ends one character before "/>", giving value.
        // A tag that is not there at all stays unset.
        start = str.indexOf("<" + tags[t]);
        if (start != -1) {
          start += tags[t].length() + 3;
          end = str.indexOf("/>", start) - 1;
        }
      }
      
      if ((start != -1) && (end != -1) && (start < end)) {
        ht.put(tags[t], str.substring(start, end));
      }
    }
    

    return ht;
  }
  
  public static Object fetch(String url) throws IOException
  {
    return fetch(url, 0);
  }
  
  public static Object fetch(String url, int type) throws IOException {
    HttpConnection con = null;
    DataInputStream inChannel = null;
    
    try
    {
      responseCode = -999;
      con = (HttpConnection)Connector.open(url, Connector.READ);
      con.setRequestMethod("GET");
      con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
      
      // Any status other than 200 throws, and the status stays in responseCode.
      if ((responseCode = con.getResponseCode()) != HttpConnection.HTTP_OK) {
        throw new IOException("");
      }
      
      inChannel = new DataInputStream(con.openDataInputStream());
      
      switch (type)
      {
      case 1: 
        return Image.createImage(inChannel);
      }
      StringBuffer buff = new StringBuffer();
      int token = 0;
      // Each byte becomes one char, with no charset decoding.
      while ((token = inChannel.read()) != -1) {
        buff.append((char)token);
      }
      return buff;

    }
    finally
    {
      // The connection and the stream are closed on every path, after the image or buffer has been
      // built.
      if (con != null) {
        con.close();
      }
      if (inChannel != null) {
        inChannel.close();
      }
    }
  }
}
