// Stand-in for Google Play services' GoogleSignInOptions: what a sign-in asks for (an ID token for
// a server client id, the email address).
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.List;

public class GoogleSignInOptions {
    public static final GoogleSignInOptions DEFAULT_SIGN_IN = new Builder().build();

    private final String serverClientId;
    private final List<Scope> scopes;

    private GoogleSignInOptions(String serverClientId, List<Scope> scopes) {
        this.serverClientId = serverClientId;
        this.scopes = scopes;
    }

    /** The client id an ID token was requested for, or null. */
    public String getServerClientId() {
        return serverClientId;
    }

    public boolean isIdTokenRequested() {
        return serverClientId != null;
    }

    public ArrayList<Scope> getScopes() {
        return new ArrayList<>(scopes);
    }

    public static final class Builder {
        private String serverClientId;
        private final List<Scope> scopes = new ArrayList<>();

        private Builder() {
            scopes.add(new Scope("profile"));
        }

        public Builder(GoogleSignInOptions options) {
            serverClientId = options.serverClientId;
            scopes.addAll(options.scopes);
        }

        public Builder requestIdToken(String serverClientId) {
            this.serverClientId = serverClientId;
            return this;
        }

        public Builder requestEmail() {
            scopes.add(new Scope("email"));
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(serverClientId, new ArrayList<>(scopes));
        }
    }
}
