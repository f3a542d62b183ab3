/*
 * Turns each screen, login, management, note, chart, finance or general event into a single info
 * log line tagged AnalyticsTracker. Each public method picks the category for its label; for
 * example, trackChart(ctx, "Pie") logs "Chart: Pie". The Context argument is taken but not read.
 */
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

    public static void trackManage(Context context, String label) {
        track("Manage", label);
    }

    public static void trackLogin(Context context, String label) {
        track("Login", label);
    }

    public static void trackEvent(Context context, String label) {
        track("Event", label);
    }

    public static void trackNote(Context context, String label) {
        track("Note", label);
    }

    public static void trackChart(Context context, String label) {
        track("Chart", label);
    }

    public static void trackFinance(Context context, String label) {
        track("Finance", label);
    }

    /**
     * All categories funnel through this one line, so changing the output format here changes it
     * for every event.
     */
    private static void track(String category, String label) {
        Log.i("AnalyticsTracker", category + ": " + label);
    }
}
