// Stand-in for the TWM ad SDK's Logger: the SDK's log lines, written to android.util.Log.
package com.ixvinix.pt.util;

import android.util.Log;

public class Logger {

    private Logger() {
    }

    public static void debug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }
}
