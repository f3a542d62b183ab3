/*
 * Checks that the Facebook and Google sign-in helpers report back through their listeners. The
 * Facebook path completes on the main looper, while the Google path starts a sign-in activity
 * whose intent is fed back through onActivityResult.
 */
package valneria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.lib.valneria.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import valneria.helper.oauth.FacebookHelper;
import valneria.helper.oauth.GooglePlusHelper;

@RunWith(RobolectricTestRunner.class)
public class SignInHelpersTest {

    @Test
    public void facebookLoginHandsBackTheProfileWithItsToken() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // One-element arrays let the anonymous listener store values the test reads afterwards,
        // since captured locals must be effectively final.
        final Bundle[] profile = new Bundle[1];
        final FacebookHelper.FBState[] state = new FacebookHelper.FBState[1];
        FacebookHelper helper = new FacebookHelper(activity, new FacebookHelper.LoginListener() {
            public void onStateChanged(FacebookHelper.FBState s) { state[0] = s; }
            public void onProfile(Bundle extras) { profile[0] = extras; }
        });
        helper.login(activity);
        // Idling runs any work login posted to the main looper before the listener results are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FacebookHelper.FBState.Login, state[0]);
        assertEquals("stub-facebook-access-token", profile[0].getString("token"));
        // The picture URL must contain the id returned under idFacebook.
        assertTrue(profile[0].getString("profile_pic").contains(profile[0].getString("idFacebook")));
    }

    @Test
    public void googleSignInHandsBackTheAccount() {
        AppCompatActivity activity = Robolectric.setupActivity(AppCompatActivity.class);
        activity.setTheme(R.style.AppTheme);
        GooglePlusHelper helper = new GooglePlusHelper(activity);
        final GoogleSignInAccount[] account = new GoogleSignInAccount[1];
        // The listener keeps the account only when sign-in reports success. A failure leaves null,
        // and the getIdToken check would then throw NullPointerException.
        helper.setSignInListener((ok, acct) -> account[0] = ok ? acct : null);
        helper.signIn();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The request intent from signIn is handed back as the result data, with request code 9001
        // and RESULT_OK.
        helper.onActivityResult(9001, Activity.RESULT_OK, request);
        assertEquals("stub-google-id-token", account[0].getIdToken());
        assertEquals("test.user@example.com", account[0].getEmail());
    }
}
