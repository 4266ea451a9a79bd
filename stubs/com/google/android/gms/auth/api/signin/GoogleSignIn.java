/*
 * Stand-in for Google sign-in. The sign-in screen's answer is the activity result the host delivers:
 * the chosen account's fields as extras (no "id": cancelled). The last account is kept in the app.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Map;

public final class GoogleSignIn {
    /** Whose sign-in screen was opened last. */
    static GoogleSignInClient pending;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("com.google.android.gms.signin", Context.MODE_PRIVATE);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        Map<String, ?> fields = prefs(context).getAll();
        return fields.isEmpty() ? null : new GoogleSignInAccount(fields);
    }

    /** Completes at once: it reads the screen's answer. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        TaskCompletionSource<GoogleSignInAccount> source = new TaskCompletionSource<>();
        if (data == null || data.getStringExtra("id") == null) {
            source.setException(new ApiException(12501)); // SIGN_IN_CANCELLED
            return source.getTask();
        }
        // Needs getSignInIntent to have run first, through pending; the real call reads everything
        // from the Intent.
        SharedPreferences prefs = prefs(pending.context);
        SharedPreferences.Editor editor = prefs.edit().clear().putString(GoogleSignInAccount.KEY, data.getStringExtra("id"));
        for (String field : pending.options.requested)
            editor.putString(field, data.getStringExtra(field));
        editor.commit();
        source.setResult(getLastSignedInAccount(pending.context));
        return source.getTask();
    }
}
