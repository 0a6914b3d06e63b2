/*
 * Performs one ad request on a worker thread and passes the result to AdScreen.addAd, which also
 * clears the worker when the request succeeds.
 */
package game;

import javax.microedition.io.HttpConnection;

final class AdLoader implements Runnable {
  AdLoader() {}
  
  public final void run() {
    try {
      AdScreen.addAd(AdScreen.getClient().requestAd());
      
      return;
    }
    catch (Exception e) {
      // The worker ends here, so a retry can start a new one.
      AdScreen.worker = null;
      // When an ad is already held, a failed refresh shows nothing; otherwise the message is
      // picked first from the last HTTP status, then from the exception type.
      if ((AdScreen.getAds() != null) && (AdScreen.getAds().size() > 0)) {
        return;
      }
      switch (HttpClient.responseCode) {
      case HttpConnection.HTTP_CLIENT_TIMEOUT: 
      case HttpConnection.HTTP_GATEWAY_TIMEOUT: 
        AdScreen.showError(131078);
        return;
      default: 
        if ((e instanceof SecurityException)) {
          AdScreen.showError(131077);
          return;
        }
        
        AdScreen.showError(131076);
        return;
      }
    }
  }
}
