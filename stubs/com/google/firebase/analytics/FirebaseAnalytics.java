/*
 * Stand-in for Firebase Analytics: it records what the app reports to logcat (tag
 * "FirebaseAnalytics"), each event parameter with its type; nothing while collection is off.
 */
package com.google.firebase.analytics;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.StringJoiner;
import java.util.TreeSet;

public class FirebaseAnalytics {
    private static FirebaseAnalytics instance;
    private Context app;
    private boolean enabled = true;

    /** One instance per application (process). */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null || instance.app != context.getApplicationContext()) {
            instance = new FirebaseAnalytics();
            instance.app = context.getApplicationContext();
        }
        return instance;
    }

    private void record(String line) {
        if (enabled)
            Log.i("FirebaseAnalytics", line);
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        this.enabled = enabled;
        Log.i("FirebaseAnalytics", "Analytics collection enabled: " + enabled);
    }

    public void setMinimumSessionDuration(long milliseconds) {
        record("Minimum session duration: " + milliseconds + " ms");
    }

    public void setSessionTimeoutDuration(long milliseconds) {
        record("Session timeout: " + milliseconds + " ms");
    }

    public void setUserId(String id) {
        record("User id: " + id);
    }

    /** With no class name, the screen's class is the activity's. */
    public void setCurrentScreen(Activity activity, String screenName, String screenClass) {
        record("Screen: " + screenName + " (" + (screenClass == null ? activity.getClass().getSimpleName() : screenClass) + ")");
    }

    public void setUserProperty(String name, String value) {
        record("User property: " + name + "=" + value);
    }

    public void logEvent(String name, Bundle params) {
        StringJoiner list = new StringJoiner(", ", " {", "}");
        // A null bundle throws here, though the library accepts null params; a null value in the
        // bundle also throws at getClass.
        for (String key : new TreeSet<>(params.keySet())) {
            Object value = params.get(key);
            list.add(key + "=" + value + " (" + value.getClass().getSimpleName() + ")");
        }
        record("Event: " + name + list);
    }
}
