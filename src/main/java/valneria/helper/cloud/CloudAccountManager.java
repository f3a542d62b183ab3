/*
 * Keeps the cloud account state in shared preferences and starts backup, restore and login tasks
 * from it. Static helpers read and write the bound flag, stored email, profile, point count, and
 * the token and user id, which are encrypted with the device unique id. showBackupDialog asks for
 * backup or restore. It runs the choice at once when the account is bound and has a token, logs in
 * again with the stored email and password first when the token is missing, or opens the Login
 * screen when the account is not bound. autoBackupIfDue applies the same checks to a periodic
 * backup.
 */
package valneria.helper.cloud;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.lib.valneria.R;
import com.lib.valneria.main;

import valneria.helper.AesUtil;
import valneria.utils.AppUtils;
import valneria.utils.DateUtils;
import valneria.viewcontroller.Login;

import java.util.ArrayList;
import java.util.List;

public class CloudAccountManager {

    private Context context = null;
    /**
     * Set by showBackupDialog or setCallback and handed to every backup or restore task this
     * instance starts; attemptLogin takes its own callback for the login step.
     */
    private CloudCallback callback = null;

    public CloudAccountManager(Context con) {
        this.context = con;
    }

    /**
     * The chosen row index becomes runBackup's which: 0 for the first item (backup) and 1 for the
     * second (restore).
     */
    public void showBackupDialog(final Activity activity, CloudCallback listener) {

        // 先秀出下拉選單的對話方塊
        List<String> items = new ArrayList<String>();
        items.add(context.getResources().getString(R.string.main_menu7_1));
        items.add(context.getResources().getString(R.string.main_menu7_2));
        final CharSequence[] itemsSequence = items.toArray(new String[items.size()]);

        callback = listener;
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setSingleChoiceItems(itemsSequence, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, final int i) {
                // The choice list closes before any work starts, so it is gone before a task shows
                // its progress dialog.
                dialog.cancel();
                if (isBound(activity)) {
                    if (isLoggedIn(activity)) {
                        runBackup(i);
                    } else {
                        // 因為token被刪除，僅重新進行登入動作
                        attemptLogin(CWCloudLoginAsync.EMode.NORMAL, new CloudCallback() {
                            @Override
                            public void onSuccess(String result) {
                                runBackup(i);
                            }

                            @Override
                            public void onFailure(String result) {
                            }
                        });
                    }
                } else {
                    // 進行登入動作
                    Intent intent = new Intent();
                    intent.setClass(activity, Login.class);
                    // The calling activity receives the login result in onActivityResult under
                    // request code 9002.
                    activity.startActivityForResult(intent, 9002);
                }
            }
        });
        builder.setTitle(context.getResources().getString(R.string.main_menu7_title));
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Both tasks read the token and user id from the bundle under key_token and key_userid; a
     * value other than 0 or 1 starts nothing.
     */
    private void runBackup(int which) {
        Bundle bundle = new Bundle();
        bundle.putString("key_token", getToken(context));
        bundle.putString("key_userid", getUserId(context));
        if (which == 0) {
            CloudBackupAsync backup = new CloudBackupAsync(context, bundle);
            backup.setCallback(callback);
            backup.execute();
        }
        if (which == 1)
            new RestoreListTask(context, bundle, callback).execute(new String[0]);
    }

    /**
     * Backs up only when auto backup is on (autoBackupDb not 0), the last backup succeeded, the
     * account is bound and enough days have passed. Example: with autoBackupDb 7 and a last backup
     * 8 days ago, the absolute difference 8 is at least 7, so a backup starts; at 6 days nothing
     * happens.
     */
    public void autoBackupIfDue(Context con) {
        long daysBetween = DateUtils.daysBetween(System.currentTimeMillis(), main.backupTime);
        boolean isSuccess = main.backupSuccess;
        if ((main.autoBackupDb != 0) && isSuccess && (Math.abs(daysBetween) >= main.autoBackupDb) && isBound(con)) {
            if (isLoggedIn(con)) {
                Bundle bundle = new Bundle();
                bundle.putString("key_token", getToken(con));
                bundle.putString("key_userid", getUserId(con));
                // The task is built on the instance context, while con is used only for the checks
                // above.
                CloudBackupAsync backup = new CloudBackupAsync(context, bundle);
                backup.setCallback(callback);
                backup.execute();
            } else {
                // 因為token被刪除，僅重新進行登入動作
                attemptLogin(CWCloudLoginAsync.EMode.AUTO_BACKUP, new CloudCallback() {
                    @Override
                    public void onSuccess(String result) {
                    }
                    @Override
                    public void onFailure(String result) {
                    }
                });
            }
        }
    }

    /**
     * Returns false without any network work when the stored email or the decrypted password is
     * empty; otherwise it starts the login in the background and returns true before the login
     * finishes.
     */
    private boolean attemptLogin(CWCloudLoginAsync.EMode mode, CloudCallback callback) {
        String email = AppUtils.getStringPref(context, "keyCWC_email", "");
        // The password is decrypted with the device unique id as key, the same key that saveTokens
        // uses for the tokens.
        String pass = AesUtil.decryptText(AppUtils.getStringPref(context, "keyCWC_pass", ""), AppUtils.getUniqueId(context));
        if (AppUtils.isEmpty(email) || AppUtils.isEmpty(pass))
            return false;
        CWCloudLoginAsync login = new CWCloudLoginAsync(context, callback, mode);
        login.execute("https://cloud.example/api", email, pass);
        return true;
    }

    /**
     * Clears the bound flag, credentials, tokens and profile, and resets the point count to 0;
     * afterwards both isBound and isLoggedIn return false.
     */
    public static void logout(Context con) {
        main.cloudBound = false;
        AppUtils.putBooleanPref(con, "keySuccessBindCWCloud", false);
        AppUtils.putStringPref(con, "keyCWC_email", "");
        AppUtils.putStringPref(con, "keyCWC_pass", "");
        AppUtils.putStringPref(con, "key_token", "");
        AppUtils.putStringPref(con, "key_userid", "");
        AppUtils.putStringPref(con, "key_user_name", "");
        AppUtils.putStringPref(con, "key_user_avatar", "");
        AppUtils.putIntPref(con, "Pref_Point", 0);
    }

    /**
     * Both decrypted values must be non-empty. A bound account with a cleared token counts as
     * logged out, and the callers above log it in again.
     */
    public static boolean isLoggedIn(Context con) {
        String token = getToken(con);
        String userId = getUserId(con);
        return (!AppUtils.isEmpty(token) && !AppUtils.isEmpty(userId));
    }

    public static boolean isBound(Context con) {
        return AppUtils.getBooleanPref(con, "keySuccessBindCWCloud", false);
    }

    public void setCallback(CloudCallback listener) {
        callback = listener;
    }

    public static int getPoint(Context con) {
        return AppUtils.getIntPref(con, "Pref_Point", 0);
    }

    /**
     * Each value is encrypted with the device unique id as key; getToken and getUserId decrypt
     * with the same key.
     */
    public static void saveTokens(Context con, String token, String userId) {
        AppUtils.putStringPref(con, "key_token", AesUtil.encryptText(token, AppUtils.getUniqueId(con)));
        AppUtils.putStringPref(con, "key_userid", AesUtil.encryptText(userId, AppUtils.getUniqueId(con)));
    }

    public static void setBound(Context con, boolean bound) {
        main.cloudBound = bound;
        AppUtils.putBooleanPref(con, "keySuccessBindCWCloud", bound);
    }

    public static String getEmail(Context con) {
        String email = AppUtils.getStringPref(con, "keyCWC_email", "");
        return AppUtils.isEmpty(email) ? "" : email;
    }

    /**
     * Falls back to the part of the stored email before the first @ (name@host gives name), and to
     * an empty string when neither value is stored.
     */
    public static String getDisplayName(Context con) {
        String username = AppUtils.getStringPref(con, "key_user_name", "");
        String email = AppUtils.getStringPref(con, "keyCWC_email", "");
        if (AppUtils.isEmpty(username)) {
            if (!AppUtils.isEmpty(email))
                username = email.split("@")[0];
            else
                username = "";
        }
        return username;
    }

    public static String getToken(Context con) {
        String token = AppUtils.getStringPref(con, "key_token", "");
        // An empty stored value returns an empty string without calling the decrypter.
        return AppUtils.isEmpty(token) ? "" : AesUtil.decryptText(token, AppUtils.getUniqueId(con));
    }

    public static String getAvatar(Context con) {
        return AppUtils.getStringPref(con, "key_user_avatar", "");
    }

    private static String getUserId(Context con) {
        String userId = AppUtils.getStringPref(con, "key_userid", "");
        return AppUtils.isEmpty(userId) ? "" : AesUtil.decryptText(userId, AppUtils.getUniqueId(con));
    }
}
