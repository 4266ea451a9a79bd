/*
 * Stand-in for the Crashlytics kit: the lines logged and the user id are kept for the next crash
 * report; crash() throws a RuntimeException that carries them. Without Fabric.with they are lost.
 */
package com.crashlytics.android;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

import java.util.ArrayList;
import java.util.List;

public class Crashlytics extends Kit<Void> {
    private final List<String> lines = new ArrayList<>();
    private String userId;

    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }

    public static void setUserIdentifier(String identifier) {
        if (getInstance() != null)
            getInstance().userId = identifier;
    }

    /**
     * Keeps the line only in memory; Crashlytics also writes it to logcat.
     */
    public static void log(int priority, String tag, String msg) {
        if (getInstance() != null)
            getInstance().lines.add(priority + " " + tag + ": " + msg);
    }

    public void crash() {
        throw new RuntimeException("Forced crash, user " + userId + ", log " + lines);
    }
}
