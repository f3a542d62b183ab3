/*
 * Sends bonus codes to MoneyApi with the cloud account token and reports the results on screen or
 * by broadcast. submitBonus sends one code at once and shows the server reply in a top snackbar.
 * enqueueBonus instead stores codes in the comma-separated preference achievement_queue, which
 * resendQueuedBonuses later replays and which removeFromQueue trims as replies arrive. The static
 * syncing flag keeps a second resend from starting while callbacks of the first are still
 * outstanding. submitBonus and enqueueBonus do nothing unless a token exists and the app language
 * is ZH_TW.
 */
package valneria.helper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import valneria.helper.analytics.AnalyticsTracker;
import valneria.helper.cloud.CloudAccountManager;
import valneria.helper.topsnackbar.TSnackbar;
import valneria.utils.AppUtils;
import valneria.utils.Logger;
import valneria.viewcontroller.AchieveStoreActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class AchievementHelper {

    /**
     * Set and cleared in this class only by methods holding the class lock: true from the start of
     * a resend until its loop and every callback have released their counts.
     */
    public static boolean syncing = false;

    public static void submitBonus(final Activity activity, String code){
        final String token = CloudAccountManager.getToken(activity);
        if(AppUtils.isEmpty(token) || !FeatureFlags.isTraditionalChinese())
            return;

        // Errors are ignored, so a failed immediate submission is not queued for a retry.
        MoneyApi.gainBonus(activity, code, token, new HttpHelper.HttpCallback() {
            @Override
            public void onError(int statusCode, String responseString) {
            }
            @Override
            public void onSuccess(int statusCode, String responseString) {
                showAchievementSnackbar(activity, responseString);
            }
        });
    }

    public synchronized static void resendQueuedBonuses(final Context context){
        final String token = CloudAccountManager.getToken(context);
        // Returns at once while a resend is still running or when no token exists, leaving the
        // queue untouched.
        if (syncing || AppUtils.isEmpty(token))
            return;
        syncing = true;
        ArrayList<String> queue = getQueue(context);
        // Starts at 1 as a guard held by the loop itself, so callbacks that finish early cannot
        // reach zero and clear syncing before every request is sent; for queue A,B it climbs to 3,
        // and the two callbacks plus the finishResend after the loop bring it back to 0.
        final AtomicInteger pending = new AtomicInteger(1);
        for(int i=0; i<queue.size(); i++) {
            final String item = queue.get(i);
            // An empty preference splits into one empty entry, which is skipped without a request.
            if(item.isEmpty())
                continue;
            pending.incrementAndGet();

            MoneyApi.gainBonus(context, item, token, new HttpHelper.HttpCallback() {
                @Override
                public void onError(int statusCode, String responseString) {
                    Logger.logError("AchievementHelper", "resend bonus fail");
                    // 403: the server rejects this bonus, so it is dropped from the queue
                    if(statusCode == 403)
                        removeFromQueue(context, item);
                    // Other error codes keep the item queued, so a later resend retries it.
                    finishResend(pending);
                }

                @Override
                public void onSuccess(int statusCode, String responseString) {
                    Logger.logError("AchievementHelper", "resend bonus Success");
                    Intent broadIntent = new Intent("com.lib.valneria.ACHIEVEMENT");
                    // Limits the broadcast to receivers in this app's own package.
                    broadIntent.setPackage(context.getPackageName());
                    Bundle bundle = new Bundle();
                    bundle.putString("access_token", token);
                    bundle.putString("msg", responseString);
                    broadIntent.putExtras(bundle);
                    context.sendBroadcast(broadIntent);
                    Logger.logError("AchievementHelper", "sendBroadcast" + bundle.getString("msg"));
                    removeFromQueue(context, item);
                    try {
                        // Holds this callback's count three seconds longer, so syncing stays true
                        // at least that long after a success.
                        Thread.sleep(3000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    finishResend(pending);
                }
            });
        }
        // Drops the loop's guard count; if no request was sent, this clears syncing immediately.
        finishResend(pending);
    }

    /**
     * Shares the class lock with resendQueuedBonuses, so clearing syncing cannot interleave with a
     * resend's check-and-set.
     */
    private synchronized static void finishResend(AtomicInteger pending){
        if(pending.decrementAndGet() == 0)
            syncing = false;
    }

    public static void enqueueBonus(Context context, String code){
        String token = CloudAccountManager.getToken(context);
        if (AppUtils.isEmpty(token) || !FeatureFlags.isTraditionalChinese())
            return;
        String queue = AppUtils.getStringPref(context, "achievement_queue", "");
        // Appends without checking for duplicates: queue A plus code B becomes A,B, and adding A
        // again gives A,B,A.
        String newqueue = !queue.isEmpty() ? queue + "," + code : code;
        AppUtils.putStringPref(context, "achievement_queue", newqueue);
    }

    public static void removeFromQueue(Context context, String code){
        ArrayList<String> queue = getQueue(context);
        StringBuilder sb = new StringBuilder();
        // ArrayList.remove(Object) drops only the first match, so A,B,A with code A is rewritten
        // as B,A.
        queue.remove(code);
        for(int i=0; i<queue.size(); ++i){
            if(i!=0)
                sb.append(",");
            sb.append(queue.get(i));
        }
        AppUtils.putStringPref(context, "achievement_queue", sb.toString());
    }

    private static ArrayList<String> getQueue(Context context){
        String queue = AppUtils.getStringPref(context, "achievement_queue", "");
        Log.e("AchievementHelper", "getQueue : " + queue);
        // String.split drops trailing empty strings, yet an empty preference still yields a single
        // empty entry.
        return new ArrayList<String>(Arrays.asList(queue.split(",")));
    }

    public static void showAchievementSnackbar(final Activity activity, String msg){
        if (activity == null)
            return;
        final TSnackbar snackbar = TSnackbar.make(activity.findViewById(android.R.id.content), TSnackbar.ShowStyle.TopIcon, msg, 0);
        View snackbarView = snackbar.getView();
        snackbar.show();
        snackbarView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only while the snackbar is showing; it opens AchieveStoreActivity with
                // viewMode 1 under request code 700, so the result returns to this activity's
                // onActivityResult.
                if(snackbar.isShown()){
                    AnalyticsTracker.trackEvent(activity, "成就提醒-點擊提醒前往成就系統");
                    snackbar.dismiss();
                    Intent intent = new Intent();
                    intent.setClass(activity, AchieveStoreActivity.class);
                    intent.putExtra("viewMode", 1);
                    activity.startActivityForResult(intent, 700);
                }
            }
        });
    }
}
