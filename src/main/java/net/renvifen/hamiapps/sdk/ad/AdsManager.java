/*
 * Gives static access to a publisher ID, read while holding the class lock so it pairs with any
 * writer synchronized on the same class.
 */
package net.renvifen.hamiapps.sdk.ad;

import net.renvifen.hamiapps.sdk.util.AppLog;

public class AdsManager {
    
    private static final String logTag = AdsManager.class.getSimpleName();
    
    private static String publisherId = null;
    
    public static String getPublisherId() {
        if (AdLogFlags.debugLogging) AppLog.debug(logTag, "getPublisherId()");
        
        synchronized (AdsManager.class) {
            return publisherId;
        }
    }
    
}
