/*
 * Fetches the latest version name as JSON from the vendor server and compares it with the running
 * app's versionName. When it is newer, a dialog opens the store page for this package. Every
 * failure along the way is silent: no network, a non-2xx status, a body without "version", or an
 * activity that is already finishing.
 */
package valneria.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.lib.valneria.R;
import com.lib.valneria.main;

import org.json.JSONObject;

import valneria.helper.hami.RegistrationManager;

import valneria.utils.AppUtils;

/**
 * Asks the vendor's server for the app's latest version and offers the store page
 * when it is newer than the one running.
 */
public class UpdateChecker {

    public static void checkForUpdate(final Activity activity) {
        HttpHelper.get(RegistrationManager.VENDOR + "/version?package=" + activity.getPackageName(), new HttpHelper.HttpCallback() {
            // A failed check shows nothing to the user.
            @Override
            public void onError(int statusCode, String responseString) {
            }

            @Override
            public void onSuccess(int statusCode, String responseString) {
                String latest;
                try {
                    latest = new JSONObject(responseString).getString("version");
                } catch (Exception e) {
                    // A body that is not JSON or has no "version" ends the check quietly.
                    return;
                }
                // A finishing activity can no longer host a dialog, so no dialog is shown then.
                if (isNewer(latest, AppUtils.getVersionName(activity)) && !activity.isFinishing()) {
                    new AlertDialog.Builder(activity)
                            .setTitle(R.string.main_soft_vertit)
                            .setMessage(String.format(activity.getString(R.string.msg_new_version), latest))
                            .setPositiveButton("Market", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Opens the package's page through the market: scheme.
                                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
                                }
                            })
                            .setNegativeButton("Close", null)
                            .show();
                }
            }
        });
    }

    /**
     * Compares dotted version numbers part by part: "3.10" is newer than "3.9".
     */
    static boolean isNewer(String latest, String current) {
        String[] a = latest.split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // A missing part counts as 0, and each part is cut to an int, so "3.1" and "3.1.0"
            // compare equal.
            int x = i < a.length ? (int) main.parseFloatSafe(a[i]) : 0;
            int y = i < b.length ? (int) main.parseFloatSafe(b[i]) : 0;
            // The first differing part decides; for example, "2.0" against "1.9" is settled by 2 >
            // 1 without looking at the minor part.
            if (x != y) return x > y;
        }
        // Versions that are equal in every part are not newer.
        return false;
    }
}
