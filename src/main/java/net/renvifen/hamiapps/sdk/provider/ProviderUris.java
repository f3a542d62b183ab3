/*
 * Builds the content URIs and column names used to query the companion app's content providers;
 * each URI carries SdkConstants.sdkVersion in its path.
 */
package net.renvifen.hamiapps.sdk.provider;

import android.net.Uri;

import net.renvifen.hamiapps.sdk.SdkConstants;

public class ProviderUris {

    public static final String imeiColumn = "IMEI";
    
    public static final String dataNetworkPath = "dataNetwork";
    /**
     * With sdkVersion 6 this gives the path /6/data_network under the authority formed by the
     * package name plus .provider.device.
     */
    public static final Uri deviceDataUri = Uri.parse("content://" + SdkConstants.packageName + ".provider.device/" + SdkConstants.sdkVersion + "/data_network");
    
    public static final Uri licenseUri = Uri.parse("content://" + SdkConstants.packageName + ".provider.license/" + SdkConstants.sdkVersion);
    
    public static final String dataColumn = "data";
    
    public static final String signatureColumn = "signature";
    
    public static final boolean verboseLogging = SdkConstants.verboseLogging;
    public static final boolean debugLogging   = SdkConstants.debugLogging;
    public static final boolean traceLogging   = SdkConstants.traceLogging;
    public static final boolean profileLogging = SdkConstants.profileLogging;
    public static final boolean errorLogging   = SdkConstants.errorLogging;
    
}
