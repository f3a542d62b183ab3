/*
 * Wraps the Facebook SDK login and turns a successful login into a Bundle of profile fields. The
 * constructor registers one callback with the shared LoginManager; login starts a read-permission
 * login, and the host activity must pass its activity results through onActivityResult so the
 * CallbackManager can deliver them. On success the state becomes Login, the listener is told, and
 * onLoginSuccess sends an asynchronous Graph "me" request. Its reply goes through
 * buildProfileBundle, the saved access token is added, and the Bundle reaches onProfile. The
 * progress dialog opened in onLoginSuccess is closed in buildProfileBundle's finally block.
 */
package valneria.helper.oauth;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookHelper {
    public enum FBState {Login, Logout}

    public interface LoginListener {
        void onStateChanged(FBState state);

        void onProfile(Bundle extras);
    }
    private Context context      = null;
    private CallbackManager callbackManager;
    private String  accessToken  = null;
    /**
     * Starts as Logout; only the login callbacks and logout change it.
     */
    private FBState state        = FBState.Logout;
    private ProgressDialog progressDialog;

    // Constructor
    public FacebookHelper(Context context, final LoginListener listener) {
        this.context = context;
        // Initialize
        callbackManager = CallbackManager.Factory.create();
        LoginManager.getInstance().registerCallback(callbackManager,
                new FacebookCallback<LoginResult>() {
                    @Override
                    public void onSuccess(final LoginResult loginResult) {
                        // With a null listener the state is not updated either, so getState keeps
                        // its previous value.
                        if (listener != null) {
                            state = FBState.Login;
                            listener.onStateChanged(state);
                            // The outer context is named explicitly because this runs inside the
                            // anonymous callback.
                            onLoginSuccess(FacebookHelper.this.context, loginResult, listener);
                        }
                    }

                    @Override
                    public void onCancel() {
                        if (listener != null) {
                            state = FBState.Logout;
                            listener.onStateChanged(state);
                        }
                    }

                    @Override
                    public void onError(FacebookException error) {
                        if (listener != null) {
                            state = FBState.Logout;
                            listener.onStateChanged(state);
                        }
                    }
                });
    }

    public void onActivityResult(final int requestCode,  final int resultCode, final Intent data) {
        // Must be called from the host activity's onActivityResult, or none of the callbacks
        // registered in the constructor fire.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    public void login(Activity activity) {
        // Requests only the public_profile and email permissions.
        LoginManager.getInstance().logInWithReadPermissions(activity, Arrays.asList("public_profile", "email"));
    }

    public void logout() {
        // Sets the state directly and does not notify any listener.
        state = FBState.Logout;
        LoginManager.getInstance().logOut();
    }

    public FBState getState() {
        return state;
    }

    private void onLoginSuccess(Context context, final LoginResult loginResult, final LoginListener listener) {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Process datas...");
        progressDialog.show();
        // Kept in a field so the Graph callback can add it to the profile Bundle.
        accessToken = loginResult.getAccessToken().getToken();
        GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
            @Override
            public void onCompleted(JSONObject object, GraphResponse response) {
                Log.i("LoginActivity", response.toString());
                final Bundle bundle = buildProfileBundle(object);
                // When no Bundle could be built, onProfile is not called; the dialog has already
                // been closed by buildProfileBundle.
                if (bundle == null)
                    return;
                bundle.putString("token", accessToken);
                listener.onProfile(bundle);
            }
        });
        Bundle parameters = new Bundle();
        // These fields decide which keys buildProfileBundle can find; a field left out here simply
        // never appears in the Bundle.
        parameters.putString("fields", "id, first_name, last_name, email,gender, birthday, location");
        request.setParameters(parameters);
        request.executeAsync();
    }

    private Bundle buildProfileBundle(JSONObject object) {
        try {
            if (object == null)
                return null;
            final Bundle bundle = new Bundle();
            final String id = object.getString("id");
            try {
                URL profile_pic = new URL("https://graph.facebook.com/" + id + "/picture?width=200&height=200");
                Log.i("profile_pic", profile_pic + "");
                bundle.putString("profile_pic", profile_pic.toString());
            } catch (MalformedURLException e) {
                e.printStackTrace();
                return null;
            }

            bundle.putString("idFacebook", id);
            // Optional fields are copied only when present; for location, only the nested object's
            // "name" is kept.
            if (object.has("first_name"))
                bundle.putString("first_name", object.getString("first_name"));
            if (object.has("last_name"))
                bundle.putString("last_name", object.getString("last_name"));
            if (object.has("email"))
                bundle.putString("email", object.getString("email"));
            if (object.has("gender"))
                bundle.putString("gender", object.getString("gender"));
            if (object.has("birthday"))
                bundle.putString("birthday", object.getString("birthday"));
            if (object.has("location"))
                bundle.putString("location", object.getJSONObject("location").getString("name"));

            return bundle;
        } catch (JSONException e) {
            // A missing "id" or a malformed location ends up here and falls through to return
            // null.
            Log.d("ValneRia", "Error parsing JSON");
        } finally {
            // The finally block runs on every exit, including the early null returns, so the
            // dialog never stays open after the Graph reply.
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
        return null;
    }
}
