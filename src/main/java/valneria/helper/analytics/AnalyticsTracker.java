package valneria.helper.analytics;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service the app reports to: each event is written to the log under
 * its category, nothing is sent.
 */
public class AnalyticsTracker {

    public static void trackScreen(Context context, String label) {
        track("Screen", label);
    }

    public static void trackGeneral(Context context, String label) {
        track("General", label);
    }

    private static void track(String category, String label) {
        Log.i("AnalyticsTracker", category + ": " + label);
    }
}
