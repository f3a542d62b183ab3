// Stand-in for the Hami Apps SDK's AppLog: the SDK's log lines, written to android.util.Log.
package net.renvifen.hamiapps.sdk.util;

import android.util.Log;

public class AppLog {

    private AppLog() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
