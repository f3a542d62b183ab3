// Stand-in for the TWM ad SDK's ClickHandler: the SDK reported ad clicks to its ad server, which is
// not rebuilt, so the click is only logged.
package com.ixvinix.pt.adp.view.ads;

import android.content.Context;

import com.ixvinix.pt.util.Logger;

public class ClickHandler {

    private ClickHandler() {
    }

    public static void handleClick(Context context, String url, String unitId, String tag,
            Object extra1, Object extra2) {
        Logger.debug(tag, "ad click on unit " + unitId + ": " + url);
    }
}
