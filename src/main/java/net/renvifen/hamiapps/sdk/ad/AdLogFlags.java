/*
 * Copies the SDK-wide logging switches into this package so the ad classes test local constants;
 * the values change only by editing SdkConstants.
 */
package net.renvifen.hamiapps.sdk.ad;

import net.renvifen.hamiapps.sdk.SdkConstants;

public class AdLogFlags {
    
    public static final boolean verboseLogging = SdkConstants.verboseLogging;
    public static final boolean debugLogging   = SdkConstants.debugLogging;
    public static final boolean traceLogging   = SdkConstants.traceLogging;
    public static final boolean profileLogging = SdkConstants.profileLogging;
    public static final boolean errorLogging   = SdkConstants.errorLogging;
    
}
