// Stand-in for the TWM ad SDK's TWMAdRequest: only its ErrorCode, which AdErrorListener receives.
// Ads are not rebuilt, so no request is ever made.
package com.ixvinix.pt.adp.view;

public class TWMAdRequest {

    /** Why an ad request failed. */
    public enum ErrorCode { INVALID_REQUEST, NETWORK_ERROR, NO_FILL, INTERNAL_ERROR }
}
