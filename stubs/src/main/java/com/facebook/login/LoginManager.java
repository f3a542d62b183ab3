// Stand-in for the Facebook SDK's LoginManager. Facebook login is a service that is not rebuilt:
// a login asked for here completes at once, with no Facebook screen, and the registered callback
// gets onSuccess on the main thread. The account comes from Java system properties:
//   stub.facebook.userId  "100000000000001"
//   stub.facebook.token   "stub-facebook-access-token"
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;

public class LoginManager {
    private static LoginManager instance;

    private FacebookCallback<LoginResult> callback;

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    /** The latest registration wins: it belongs to the screen that is showing. */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        Log.i("LoginManager", "login with read permissions " + permissions);
        final AccessToken token = new AccessToken(
                System.getProperty("stub.facebook.token", "stub-facebook-access-token"),
                System.getProperty("stub.facebook.userId", "100000000000001"));
        final FacebookCallback<LoginResult> target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(() -> target.onSuccess(new LoginResult(token)));
        }
    }

    /** No session is kept here, so there is nothing to end. */
    public void logOut() {
        Log.i("LoginManager", "logout");
    }
}
