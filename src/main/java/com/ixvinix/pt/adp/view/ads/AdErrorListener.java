/*
 * Callback for reporting a failed ad request's error code.
 */
package com.ixvinix.pt.adp.view.ads;

import com.ixvinix.pt.adp.view.TWMAdRequest;

public interface AdErrorListener {
	public void onError(TWMAdRequest.ErrorCode error);
}
