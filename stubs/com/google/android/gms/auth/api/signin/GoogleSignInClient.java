/* Stand-in for Google sign-in's client: the sign-in screen, silent sign-in and sign-out. */
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class GoogleSignInClient {
    final Context context;
    final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** Google's sign-in screen and what the options request. */
    public Intent getSignInIntent() {
        GoogleSignIn.pending = this;
        return new Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN")
                .putExtra("request", options.requested.toArray(new String[0]));
    }

    public Task<GoogleSignInAccount> silentSignIn() {
        // Only rereads the kept account in this stub; the real silentSignIn can go to the server
        // for fresh tokens.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(context);
        return TaskCompletionSource.later(account, account == null ? new ApiException(4) : null); // SIGN_IN_REQUIRED
    }

    public Task<Void> signOut() {
        GoogleSignIn.prefs(context).edit().clear().commit();
        return TaskCompletionSource.later(null, null);
    }
}
