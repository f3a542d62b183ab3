// Stand-in for Google Play services' GoogleSignInAccount: the signed-in user.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public class GoogleSignInAccount {
    private final String id;
    private final String idToken;
    private final String email;
    private final String displayName;
    private final Uri photoUrl;

    public GoogleSignInAccount(String id, String idToken, String email, String displayName, Uri photoUrl) {
        this.id = id;
        this.idToken = idToken;
        this.email = email;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getId() {
        return id;
    }

    /** Null unless the sign-in requested an ID token. */
    public String getIdToken() {
        return idToken;
    }

    /** Null unless the sign-in requested the email address. */
    public String getEmail() {
        return email;
    }

    public String getDisplayName() {
        return displayName;
    }

    /** Null when the user has no photo. */
    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
