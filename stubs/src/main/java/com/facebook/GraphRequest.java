// Stand-in for the Facebook SDK's GraphRequest, for the "me" request only. The Graph API is a
// service that is not rebuilt: the profile comes from Java system properties, with these defaults:
//   stub.facebook.firstName  "Test"
//   stub.facebook.lastName   "User"
//   stub.facebook.email      "test.user@example.com"
// The id is the user id of the access token (see LoginManager). Only the fields named in the
// "fields" parameter are returned (all of the above when none are named).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken accessToken;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        this.accessToken = accessToken;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers on the main thread, as the SDK does. */
    public void executeAsync() {
        final JSONObject me = buildMe();
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse(me)));
    }

    private JSONObject buildMe() {
        Map<String, String> profile = new LinkedHashMap<>();
        profile.put("id", accessToken.getUserId());
        profile.put("first_name", System.getProperty("stub.facebook.firstName", "Test"));
        profile.put("last_name", System.getProperty("stub.facebook.lastName", "User"));
        profile.put("email", System.getProperty("stub.facebook.email", "test.user@example.com"));

        String fields = parameters.getString("fields");
        List<String> wanted = fields == null ? null : Arrays.asList(fields.replace(" ", "").split(","));
        JSONObject me = new JSONObject();
        try {
            for (Map.Entry<String, String> field : profile.entrySet()) {
                if (wanted == null || wanted.contains(field.getKey())) {
                    me.put(field.getKey(), field.getValue());
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return me;
    }
}
