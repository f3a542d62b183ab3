package valneria.utils;

import android.util.Log;

/**
 * The app's log calls, under the "ValneRia" tag used throughout the code.
 */
public class Logger {

    public static void logError(String msg) {
        Log.e("ValneRia", String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
