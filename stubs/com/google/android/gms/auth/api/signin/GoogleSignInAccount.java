/* Stand-in for Google sign-in's account: the requested fields (others null), known by its id. */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.util.Map;

public class GoogleSignInAccount {
    static final String KEY = ":account";
    final Map<String, ?> fields;

    GoogleSignInAccount(Map<String, ?> fields) {
        this.fields = fields;
    }

    private String get(String field) {
        return (String) fields.get(field);
    }

    public String getId() {
        return get("id");
    }

    public String getEmail() {
        return get("email");
    }

    public String getDisplayName() {
        return get("displayName");
    }

    public String getGivenName() {
        return get("givenName");
    }

    public String getFamilyName() {
        return get("familyName");
    }

    public Uri getPhotoUrl() {
        return get("photoUrl") == null ? null : Uri.parse(get("photoUrl"));
    }

    public String getIdToken() {
        return get("idToken");
    }

    public String getServerAuthCode() {
        return get("serverAuthCode");
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof GoogleSignInAccount && get(KEY).equals(((GoogleSignInAccount) o).get(KEY));
    }

    @Override
    public int hashCode() {
        return get(KEY).hashCode();
    }
}
