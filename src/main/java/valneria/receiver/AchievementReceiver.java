/*
 * Broadcast receiver that shows the msg extra as an achievement snackbar on the Activity given to
 * its constructor. It does so only when the access_token extra equals the token
 * CloudAccountManager returns for this context.
 */
package valneria.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import valneria.helper.AchievementHelper;
import valneria.helper.cloud.CloudAccountManager;
import valneria.utils.Logger;

public class AchievementReceiver extends BroadcastReceiver {

    Activity activity;

    public AchievementReceiver() {

    }

    public AchievementReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String accessToken = bundle.getString("access_token");
        Logger.logError("AchievementReceiver", "onReceive : " + accessToken);

        // equals is called on the stored token, so a missing access_token extra just fails the
        // match.
        if (CloudAccountManager.getToken(context).equals(accessToken)) {
            String msg = bundle.getString("msg");
            AchievementHelper.showAchievementSnackbar(activity, msg);
        }
    }

}
