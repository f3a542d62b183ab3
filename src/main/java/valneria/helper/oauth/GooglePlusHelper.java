/*
 * Runs Google Sign-In through a GoogleApiClient tied to the given activity and reports the outcome
 * to a single listener. The constructor asks for an ID token for the server client id from
 * resources, plus email. signIn starts the sign-in screen with RC_SIGN_IN, and the host activity
 * must pass its results to onActivityResult, which hands them through handleSignInResult to
 * notifyListener. signOut reports a false result to the same listener. setSignInListener must be
 * called before any result arrives, because notifyListener calls the listener without a null
 * check.
 */
package valneria.helper.oauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.lib.valneria.R;

public class GooglePlusHelper implements
        GoogleApiClient.OnConnectionFailedListener {

    private Context context = null;
    private GoogleApiClient apiClient;
    private SignInListener listener = null;

    final String cloudPrintScope = "https://www.googleapis.com/auth/cloudprint";
    final String gmailSendScope = "https://www.googleapis.com/auth/gmail.send";
    final Scope driveAppDataScope = new Scope("https://www.googleapis.com/auth/drive.appdata");
    final Scope gmailSendScopeRequest = new Scope(gmailSendScope);
    final Scope cloudPrintScopeRequest = new Scope(cloudPrintScope);
    /**
     * GooglePlusHelper sign in call back
     */
    public interface SignInListener {
        void onResult(boolean isSuccess, GoogleSignInAccount account);
    }

    /**
     * Takes an AppCompatActivity because enableAutoManage ties the client's connection to that
     * activity's lifecycle.
     */
    public GooglePlusHelper(AppCompatActivity activity) {
        context = activity;
        String serverClientId = activity.getResources().getString(R.string.server_client_id);
        GoogleSignInOptions googleGoogleSignInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(serverClientId).requestEmail().build();
        // Build GoogleApiClient with the Google Sign-In API
        apiClient = new GoogleApiClient.Builder(activity)
                .enableAutoManage(activity, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, googleGoogleSignInOptions).build();
    }

    public void setSignInListener(SignInListener listener) {
        this.listener = listener;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results with any other request code are ignored.
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(data);
            handleSignInResult(result);
        }
    }
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // Connection failures are only logged; the listener is not notified.
        Log.d(TAG, "onConnectionFailed:" + connectionResult);
    }

    /**
     * Shared request code that links signIn to onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    private static final String TAG = "GooglePlusHelper";

    private void handleSignInResult(GoogleSignInResult result) {
        Log.d(TAG, "handleSignInResult:" + result.isSuccess());
        if (result.isSuccess()) {
            GoogleSignInAccount acct = result.getSignInAccount();
            acct.getIdToken();
            // On success the account is passed through unchanged.
            notifyListener(true, acct);
        } else {
            notifyListener(false, null);
        }
    }

    /**
     * The cast holds because the constructor stores the activity as the context.
     */
    public void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(apiClient);
        ((Activity) context).startActivityForResult(signInIntent, RC_SIGN_IN);
    }
    public void signOut() {
        try {
            // Once sign-out completes the listener receives (false, null), the same as a failed
            // sign-in.
            Auth.GoogleSignInApi.signOut(apiClient).setResultCallback(new ResultCallback<Status>() {
                @Override
                public void onResult(Status status) {
                    try {
                        notifyListener(false, null);
                    }
                    catch(Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
    }

    // notify listener
    private void notifyListener(boolean isSuccess, GoogleSignInAccount data) {
        // A failed result always passes null as the account, whatever data holds.
        if (isSuccess) {
            listener.onResult(true, data);
        } else {
            listener.onResult(false, null);
        }
    }
}
