/*
 * Stand-in for the Facebook SDK's entry point: it keeps the application context, which the SDK
 * takes at app start through FacebookInitProvider.
 */
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        // Throws IllegalStateException here; the Facebook SDK throws
        // FacebookSdkNotInitializedException.
        if (applicationContext == null)
            throw new IllegalStateException("The SDK has not been initialized");
        return applicationContext;
    }
}
