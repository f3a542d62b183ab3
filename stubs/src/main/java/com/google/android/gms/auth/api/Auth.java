// Stand-in for Google Play services' Auth entry point (Google sign-in). Google sign-in is a
// service that is not rebuilt: the sign-in intent asks for no real screen, and whatever comes back
// for it through getSignInResultFromIntent is a successful sign-in, shaped by the options of the
// latest sign-in intent (ID token only when requested, email only when requested). The account
// comes from Java system properties, with these defaults:
//   stub.google.id           "100000000000000000001"
//   stub.google.idToken      "stub-google-id-token"
//   stub.google.email        "test.user@example.com"
//   stub.google.displayName  "Test User"
//   stub.google.photoUrl     unset (no photo)
package com.google.android.gms.auth.api;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInApi;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;

public final class Auth {
    public static final Api<GoogleSignInOptions> GOOGLE_SIGN_IN_API = new Api<>("Auth.GOOGLE_SIGN_IN_API");

    public static final GoogleSignInApi GoogleSignInApi = new SignInHub();

    private Auth() {
    }

    private static final class SignInHub implements GoogleSignInApi {
        private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

        private GoogleSignInOptions pending = GoogleSignInOptions.DEFAULT_SIGN_IN;

        @Override
        public Intent getSignInIntent(GoogleApiClient client) {
            GoogleSignInOptions options = client.getApiOptions(GOOGLE_SIGN_IN_API);
            pending = options != null ? options : GoogleSignInOptions.DEFAULT_SIGN_IN;
            return new Intent(ACTION_SIGN_IN);
        }

        @Override
        public GoogleSignInResult getSignInResultFromIntent(Intent data) {
            boolean emailRequested = false;
            for (Scope scope : pending.getScopes()) {
                emailRequested |= "email".equals(scope.getScopeUri());
            }
            String photoUrl = System.getProperty("stub.google.photoUrl");
            GoogleSignInAccount account = new GoogleSignInAccount(
                    System.getProperty("stub.google.id", "100000000000000000001"),
                    pending.isIdTokenRequested() ? System.getProperty("stub.google.idToken", "stub-google-id-token") : null,
                    emailRequested ? System.getProperty("stub.google.email", "test.user@example.com") : null,
                    System.getProperty("stub.google.displayName", "Test User"),
                    photoUrl == null ? null : Uri.parse(photoUrl));
            return new GoogleSignInResult(account, new Status(0));
        }

        /** The result arrives on the main thread, as with Play services. */
        @Override
        public PendingResult<Status> signOut(GoogleApiClient client) {
            return new PendingResult<Status>() {
                @Override
                public void setResultCallback(ResultCallback<? super Status> callback) {
                    new Handler(Looper.getMainLooper()).post(() -> callback.onResult(new Status(0)));
                }
            };
        }
    }
}
