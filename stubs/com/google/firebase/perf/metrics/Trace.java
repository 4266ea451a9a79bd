/*
 * Stand-in for Firebase Performance's Trace: it measures from start to stop and logs its name,
 * attributes and duration to logcat (tag "FirebasePerformance"), as the SDK reports a trace.
 */
package com.google.firebase.perf.metrics;

import android.os.SystemClock;
import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Trace {
    private final String name;
    private final Map<String, String> attributes = new TreeMap<>();
    private long startedAt;

    public Trace(String name) {
        this.name = name;
    }

    public void putAttribute(String attribute, String value) {
        // Unlimited here; Firebase allows five attributes per trace.
        attributes.put(attribute, value);
    }

    public void start() {
        startedAt = SystemClock.elapsedRealtime();
    }

    public void stop() {
        Log.i("FirebasePerformance", "Trace " + name + " " + attributes + ": "
                + (SystemClock.elapsedRealtime() - startedAt) + " ms");
    }
}
