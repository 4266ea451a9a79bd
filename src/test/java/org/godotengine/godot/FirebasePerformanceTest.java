package org.godotengine.godot;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.godot.game.Example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FirebasePerformanceTest {
    /**
     * Advancing the main looper's clock runs what falls due; the expected durations equal the idle
     * time exactly, so traces are timed on this clock.
     */
    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void traceCarriesAttributesAndDuration() throws Throwable {
        Godot godot = Example.launch().get();
        godot.call("FirebasePerformance", "addGlobalAttribute", "level", "3");
        godot.call("FirebasePerformance", "startTrace", "load");
        idle(250);
        godot.call("FirebasePerformance", "stopTrace", "load");
        assertEquals(Arrays.asList("Trace load {level=3}: 250 ms"), GoogleAnalyticsTest.logs("FirebasePerformance"));
    }

    @Test
    public void restartStopsOldTraceAndUnknownNameOnlyLogs() throws Throwable {
        Godot godot = Example.launch().get();
        godot.call("FirebasePerformance", "startTrace", "a");
        idle(100);
        // Starting a name that is already running closes the old trace first: it logs 100 ms, and
        // the new one times only the 40 ms after.
        godot.call("FirebasePerformance", "startTrace", "a");
        idle(40);
        godot.call("FirebasePerformance", "stopTrace", "a");
        // The second stop finds no trace, so it writes an error under another tag and nothing
        // under FirebasePerformance.
        godot.call("FirebasePerformance", "stopTrace", "a");
        assertEquals(Arrays.asList("Trace a {}: 100 ms", "Trace a {}: 40 ms"), GoogleAnalyticsTest.logs("FirebasePerformance"));
        assertEquals(Collections.singletonList("Error no trace for a"), GoogleAnalyticsTest.logs("GodotFirebasePerf"));
    }
}
