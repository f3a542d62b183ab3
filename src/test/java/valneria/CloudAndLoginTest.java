/*
 * Runs the login screen and the cloud account features end to end against ReplacementServer, which
 * is started before every test. Helpers make a unique name per call, click a view and then idle,
 * and sign a member up and log them in. Sign-up and login are chained by callbacks between
 * SignUpTask and CWCloudLoginAsync. The tests cover e-mail sign-up, a wrong password, Google and
 * Facebook sign-in, and the backup dialog: manual upload, restore from the upload list and the
 * automatic backup schedule. The requests finish asynchronously, so every check waits with waitFor
 * from TestSupport before asserting.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static valneria.TestSupport.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;

import com.lib.valneria.R;
import com.lib.valneria.main;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import replacementserver.ReplacementServer;
import valneria.helper.MemberHelper;
import valneria.helper.cloud.CWCloudLoginAsync;
import valneria.helper.cloud.CloudAccountManager;
import valneria.helper.cloud.CloudCallback;
import valneria.helper.cloud.SignUpTask;
import valneria.helper.database.ValneRiaDatabaseHelper;
import valneria.utils.AppUtils;
import valneria.viewcontroller.Login;

@RunWith(RobolectricTestRunner.class)
public class CloudAndLoginTest {

    @Before
    public void server() {
        ReplacementServer.start();
    }

    static String freshName() {
        // nanoTime gives a different name on each call, so every test signs up an account no
        // earlier test in the run has created.
        return "u" + System.nanoTime();
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();    // ButterKnife's click debouncing lets the next click through after a post
    }

    static Login loginScreen() {
        // The terms box is ticked on every Login built here, before any button is pressed.
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((CheckBox) login.findViewById(R.id.check_terms)).setChecked(true);
        return login;
    }

    /** A new member, signed up and logged in the way Login does it. */
    static void signUpAndLogIn(Activity activity) {
        // The e-mail and password are also kept under "keyCWC_email" and "keyCWC_pass", the keys
        // the automatic backup test relies on to log in again once the token is cleared.
        String email = freshName() + "@example.com";
        AppUtils.putStringPref(activity, "keyCWC_email", email);
        AppUtils.putStringPref(activity, "keyCWC_pass", "secret1");
        boolean[] done = new boolean[1];
        // Only this callback sets done[0], and only after the login that follows sign-up succeeds;
        // a failure in either step throws AssertionError with the returned text.
        CloudCallback loggedIn = new CloudCallback() {
            public void onSuccess(String result) { done[0] = true; }
            public void onFailure(String result) { throw new AssertionError(result); }
        };
        new SignUpTask(activity, new CloudCallback() {
            public void onSuccess(String result) {
                // The login is started through runOnUiThread, so it is executed on the main thread
                // and not on the thread that delivered the sign-up result.
                activity.runOnUiThread(() -> new CWCloudLoginAsync(activity, loggedIn, CWCloudLoginAsync.EMode.NORMAL)
                        .execute("https://sync.ledger-cloud.example/api", email, "secret1"));
            }
            public void onFailure(String result) { throw new AssertionError(result); }
        }).execute("https://sync.ledger-cloud.example/api", email, "secret1");
        // Blocks until the login callback has run, so callers can use the member's token straight
        // away.
        waitFor(() -> done[0]);
    }

    @Test
    public void emailSignUpThenLoginStoresTheTokenAndQueuesTheAchievement() {
        Login login = loginScreen();
        click(login, R.id.text_bottom_func);    // to registration
        String email = freshName() + "@example.com";
        ((EditText) login.findViewById(R.id.edit_account)).setText(email);
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret1");
        ((EditText) login.findViewById(R.id.edit_password_again)).setText("secret1");
        // The whole round trip to the server ends with the screen finishing, so waiting for
        // isFinishing is the signal that sign-up and login are done.
        click(login, R.id.btn_normal);
        waitFor(login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertFalse(CloudAccountManager.getToken(login).isEmpty());
        assertTrue(CloudAccountManager.isBound(login));
        // After this first login the achievement queue holds exactly "EJJ5".
        assertEquals("EJJ5", AppUtils.getStringPref(login, "achievement_queue", ""));
        assertEquals(email, CloudAccountManager.getEmail(login));
        assertFalse(AppUtils.getStringPref(login, "keyCWC_pass", "").contains("secret1"));    // kept, not in plain text
    }

    @Test
    public void aWrongPasswordLogsNobodyIn() {
        Login login = loginScreen();
        ((EditText) login.findViewById(R.id.edit_account)).setText(freshName() + "@example.com");
        ((EditText) login.findViewById(R.id.edit_password)).setText("nope");
        click(login, R.id.btn_normal);
        // The toast text is the only sign that the failed login has finished, so the test waits
        // for it before checking that the screen stayed open, unbound and without a token.
        waitFor(() -> "Login fail !".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        assertFalse(CloudAccountManager.isBound(login));
        assertEquals("", CloudAccountManager.getToken(login));
    }

    /** Google's or Facebook's sign-in, then the exchange for a cloud token, the carrier and the subscriptions. */
    private void socialLogin(int button, String tokenProperty) {
        // A fresh value under the given property makes each run sign in as a new provider account;
        // the finally block clears it so later tests do not inherit it.
        System.setProperty(tokenProperty, freshName());    // a new account at the provider
        try {
            Login login = loginScreen();
            click(login, button);
            Intent signIn = shadowOf(login).getNextStartedActivity();    // Google's sign-in screen; Facebook's has none
            // Feeding the sign-in intent back with RESULT_OK completes the Google flow; when no
            // activity was started, the Facebook flow goes on by itself.
            if (signIn != null) shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, signIn);
            waitFor(login::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
            assertFalse(CloudAccountManager.getToken(login).isEmpty());
            assertEquals("[]", AppUtils.getStringPref(login, "SubscribeDatas", ""));    // subscribe ran: nothing bought
            // A new account has bought nothing, so the subscription list is empty and the member
            // has no Pro.
            assertFalse(MemberHelper.hasPro(login));
            assertEquals("EJJ5", AppUtils.getStringPref(login, "achievement_queue", ""));
        } finally {
            System.clearProperty(tokenProperty);
        }
    }

    @Test
    public void googleLoginExchangesItsTokenForACloudToken() {
        socialLogin(R.id.btn_googleplus, "stub.google.idToken");
    }

    @Test
    public void facebookLoginExchangesItsTokenForACloudToken() {
        socialLogin(R.id.btn_facebook, "stub.facebook.token");
    }

    private static void backupMenu(Activity activity, int choice, CloudCallback callback) {
        // The backup dialog opens and the item at choice is clicked; the tests use 0 to upload and
        // 1 to open the list of uploads. Idling then runs the work the click posted.
        new CloudAccountManager(activity).showBackupDialog(activity, callback);
        shadowOf(latestDialog()).clickOnItem(choice);
        idle();
    }

    @Test
    public void manualBackupUploadsTheDatabaseAndTheHistoryListsItWithItsRecordCount() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        signUpAndLogIn(activity);
        ValneRiaDatabaseHelper db = new ValneRiaDatabaseHelper(activity);
        db.insertRecord("120", "2026/12/01", "1", "1", "1", "lunch", "0", "", "", "", "", "", "0", "1", "", "", "");
        // The count is taken after the insert, so the upload entry is expected to show "(count:N,"
        // with this number.
        int records = count(activity, "SELECT COUNT(*) FROM rec_table");

        backupMenu(activity, 0, null);
        // "keyIsBackupSuccess" turning true is the signal that the upload has finished.
        waitFor(() -> AppUtils.getBooleanPref(activity, "keyIsBackupSuccess", false));
        backupMenu(activity, 1, null);
        String entry = uploadHistory(activity, 1).getListView().getItemAtPosition(0).toString();
        assertTrue(entry, entry.startsWith(ValneRiaDatabaseHelper.databaseName + "_"));
        assertTrue(entry, entry.contains("(count:" + records + ","));
    }

    /** The restore list, once it holds the given number of uploads. */
    private static AlertDialog uploadHistory(Activity activity, int uploads) {
        // The wait ends only when the latest dialog's list holds exactly this many entries, so
        // passing 2 waits until a second upload shows up.
        waitFor(() -> latestDialog().getListView() != null && latestDialog().getListView().getCount() == uploads);
        return latestDialog();
    }

    @Test
    public void restoringAnUploadBringsTheDatabaseBackToItsUploadedState() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        signUpAndLogIn(activity);
        ValneRiaDatabaseHelper db = new ValneRiaDatabaseHelper(activity);
        long lunch = db.insertRecord("120", "2026/12/01", "1", "1", "1", "lunch", "0", "", "", "", "", "", "0", "1", "", "", "");
        int records = count(activity, "SELECT COUNT(*) FROM rec_table");
        backupMenu(activity, 0, null);
        waitFor(() -> AppUtils.getBooleanPref(activity, "keyIsBackupSuccess", false));

        // After the backup the lunch amount becomes 999 and a taxi record is added; the restore
        // has to undo both.
        db.updateColumn("rec_table", (int) lunch, "i_money", "999");
        db.insertRecord("50", "2026/12/02", "1", "1", "1", "taxi", "0", "", "", "", "", "", "0", "1", "", "", "");
        boolean[] restored = new boolean[1];
        backupMenu(activity, 1, new CloudCallback() {
            public void onSuccess(String result) { restored[0] = true; }
            public void onFailure(String result) { throw new AssertionError("restore failed"); }
        });
        // Picking the first upload opens a confirmation dialog, and accepting it starts the
        // restore, whose callback sets restored[0].
        shadowOf(uploadHistory(activity, 1)).clickOnItem(0);
        ok(latestDialog());    // "restore this file?"
        waitFor(() -> restored[0]);
        assertEquals(records, count(activity, "SELECT COUNT(*) FROM rec_table"));
        // count is used here to read one value: the lunch record's i_money must be back to 120.
        assertEquals(120, count(activity, "SELECT i_money FROM rec_table WHERE _id = ?", "" + lunch));
        assertEquals(0, count(activity, "SELECT COUNT(*) FROM rec_table WHERE i_remark = 'taxi'"));
    }

    @Test
    public void automaticBackupUploadsOnlyWhenItIsDueAndLogsInAgainWithoutAToken() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        signUpAndLogIn(activity);
        int records = count(activity, "SELECT COUNT(*) FROM rec_table");
        // With autoBackupDb at 3, a last successful backup two days old (2 x 86400000 ms) gives no
        // upload, while one three days old does.
        main.autoBackupDb = 3;
        main.backupSuccess = true;
        main.backupTime = System.currentTimeMillis() - 2 * 86400000L;
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        new CloudAccountManager(activity).autoBackupIfDue(activity);
        // The latest dialog is the same object as before the call, so no dialog was opened and no
        // upload started.
        assertSame(before, ShadowDialog.getLatestDialog());    // not due: no upload started

        main.backupTime = System.currentTimeMillis() - 3 * 86400000L;
        new CloudAccountManager(activity).autoBackupIfDue(activity);
        waitFor(() -> AppUtils.getBooleanPref(activity, "keyIsBackupSuccess", false));
        backupMenu(activity, 1, null);
        assertTrue(uploadHistory(activity, 1).getListView().getItemAtPosition(0).toString().contains("(count:" + records + ","));

        // the token is gone: the saved e-mail and password log in again, then it uploads
        AppUtils.putStringPref(activity, "key_token", "");
        // The success flag is reset so the wait below sees only the new upload.
        AppUtils.putBooleanPref(activity, "keyIsBackupSuccess", false);
        new CloudAccountManager(activity).autoBackupIfDue(activity);
        waitFor(() -> AppUtils.getBooleanPref(activity, "keyIsBackupSuccess", false));
        assertFalse(CloudAccountManager.getToken(activity).isEmpty());
        backupMenu(activity, 1, null);
        // Waiting for two entries shows that the second automatic backup, made after logging in
        // again, really uploaded.
        uploadHistory(activity, 2);
    }
}
