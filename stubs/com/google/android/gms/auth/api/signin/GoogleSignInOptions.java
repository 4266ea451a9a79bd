/* Stand-in for Google sign-in's options: the account fields and scopes to request. */
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

public class GoogleSignInOptions {
    /** Requests no account field by itself. */
    public static final GoogleSignInOptions DEFAULT_GAMES_SIGN_IN = new GoogleSignInOptions(new LinkedHashSet<String>());

    final Set<String> requested;

    private GoogleSignInOptions(Set<String> requested) {
        this.requested = requested;
    }

    public static class Builder {
        private final Set<String> requested;

        public Builder(GoogleSignInOptions options) {
            requested = new LinkedHashSet<>(options.requested);
        }

        public Builder requestScopes(Scope scope) {
            requested.add(scope.toString());
            return this;
        }

        public Builder requestId() {
            requested.add("id");
            return this;
        }

        public Builder requestProfile() {
            Collections.addAll(requested, "displayName", "givenName", "familyName", "photoUrl");
            return this;
        }

        public Builder requestEmail() {
            requested.add("email");
            return this;
        }

        public GoogleSignInOptions build() {
            return new GoogleSignInOptions(new LinkedHashSet<>(requested));
        }
    }
}
