/*
 * Turns the install referrer broadcast into a short label in preferences and reports it to
 * analytics. onReceive parses and stores the label, and scheduleReferrerSave lets the app ask for
 * the report. Two static flags, shared by both paths within the process, let whichever side comes
 * second send a pending report, and clearing the flag stops the other side from sending it again.
 */
package valneria.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;

import valneria.helper.analytics.AnalyticsTracker;
import valneria.utils.AppUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;

public class InstallListener extends BroadcastReceiver {
    /**
     * Set once onReceive has stored a parsed label; saveReferrer resets it after each report.
     */
    private static boolean referrerReady = false;
    /**
     * True while a delayed report waits; whichever of the runnable or onReceive reports first
     * clears it.
     */
    private static boolean installPending = false;

    /**
     * If the referrer has already been parsed, it is reported now. Otherwise the report runs once,
     * after delay or as soon as onReceive finishes parsing, whichever comes first. new Handler()
     * needs a Looper on the calling thread.
     */
    public static void scheduleReferrerSave(final Context context, long delay) {
        if (referrerReady) {
            saveReferrer(context);
        } else {
            installPending = true;
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (installPending) {
                        installPending = false;
                        saveReferrer(context);
                    }
                }
            }, delay);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");

        if (referrer != null) {
            try {
                referrer = decodeOrRaw(referrer);
                HashMap<String, String> pairs = new HashMap<>();
                // Example: "utm_source%3Dgoogle%26utm_medium%3Dcpc" decodes to
                // "utm_source=google&utm_medium=cpc" and splits into two pieces.
                String[] strs = referrer.split("&");

                for (String str : strs) {
                    if (TextUtils.isEmpty(str)) {
                        continue;
                    }

                    String delimiter = "=";

                    // A piece such as "utm_source-google" that has no "=" uses "-" as its
                    // separator.
                    if (!str.contains("=") && str.contains("-")) {
                        delimiter = "-";
                    }

                    String[] pair = str.split(delimiter);

                    // Pieces without a value are skipped; for "a=b=c" only "a" and "b" are kept.
                    if (pair.length > 1) {
                        pairs.put(decodeOrRaw(pair[0]), decodeOrRaw(pair[1]));
                    }
                }

                // utm_source takes precedence over campaignid; with neither key, the whole decoded
                // referrer goes into the label.
                if (pairs.containsKey("utm_source")) {
                    String utmSource = pairs.get("utm_source");
                    AppUtils.putStringPref(context, "referrer", "安裝(" + utmSource + ")");
                } else if (pairs.containsKey("campaignid")) {
                    AppUtils.putStringPref(context, "referrer", "安裝(AdWords)");
                } else {
                    AppUtils.putStringPref(context, "referrer", "安裝(" + referrer + ")");
                }

                referrerReady = true;

                // A report requested before parsing finished is sent now instead of after its
                // delay.
                if (installPending) {
                    installPending = false;
                    saveReferrer(context);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        } else {
            // With no referrer extra, a general label is stored and reported at once, and clearing
            // installPending keeps the delayed runnable from reporting again.
            AppUtils.putStringPref(context, "referrer", "安裝(一般)");
            installPending = false;
            saveReferrer(context);
        }
    }

    /**
     * A malformed escape such as "%zz" makes decode throw IllegalArgumentException; the input is
     * then returned as is.
     */
    private static String decodeOrRaw(String s) throws UnsupportedEncodingException {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static void saveReferrer(Context context) {
        if (!AppUtils.getStringPref(context, "referrer", "").isEmpty()) {
            AnalyticsTracker.trackGeneral(context, AppUtils.getStringPref(context, "referrer", ""));
        }

        // After the reset, a later scheduleReferrerSave waits for a fresh parse instead of
        // reporting at once.
        referrerReady = false;
    }
}
