package org.godotengine.godot;

import static org.junit.Assert.assertEquals;

import com.godot.game.Example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class GoogleAnalyticsTest {
    private Godot godot;

    /**
     * Every test starts here, so the init callback is always the first one in the queue.
     */
    private void init() throws Throwable {
        godot = Example.launch().get();
        godot.call("GoogleAnalytics", "init", 5);
        assertEquals("_callback_init_complete", Example.next().method);
    }

    /**
     * Messages logged under the tag, in logging order; FirebasePerformanceTest uses this helper
     * too.
     */
    static List<String> logs(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.msg).collect(Collectors.toList());
    }

    @Test
    public void reportsWhatTheScriptGives() throws Throwable {
        init();
        Dictionary params = new Dictionary();
        params.put("i", 3);
        params.put("l", 4L);
        params.put("f", 0.25f);
        params.put("d", 2.5);
        params.put("s", "x");
        params.put("b", true);
        params.put("n", null);
        godot.call("GoogleAnalytics", "logEvent", "level_up", params);
        godot.call("GoogleAnalytics", "setUserId", "u1");
        godot.call("GoogleAnalytics", "setUserProperty", "tier", "gold");
        godot.call("GoogleAnalytics", "setScreen", "Menu", "");
        godot.call("GoogleAnalytics", "setScreen", "Shop", "ShopView");
        godot.call("GoogleAnalytics", "setMinimumSessionDuration", 5000);
        godot.call("GoogleAnalytics", "setSessionTimeoutDuration", 60000);
        // Keys come out sorted, not in the order they were put. Integers become Long, floats
        // Double and booleans String, and the null entry is dropped. An empty screen class is
        // logged as Godot.
        assertEquals(Arrays.asList(
                "Event: level_up {b=true (String), d=2.5 (Double), f=0.25 (Double), i=3 (Long), l=4 (Long), s=x (String)}",
                "User id: u1", "User property: tier=gold", "Screen: Menu (Godot)", "Screen: Shop (ShopView)",
                "Minimum session duration: 5000 ms", "Session timeout: 60000 ms"), logs("FirebaseAnalytics"));
    }

    @Test
    public void collectionOffStopsEvents() throws Throwable {
        init();
        godot.call("GoogleAnalytics", "logEvent", "a", new Dictionary());
        godot.call("GoogleAnalytics", "setAnalyticsCollectionEnabled", false);
        godot.call("GoogleAnalytics", "logEvent", "b", new Dictionary());
        // With collection off, neither the event nor the user id is logged; only the switch itself
        // is.
        godot.call("GoogleAnalytics", "setUserId", "u2");
        assertEquals(Arrays.asList("Event: a {}", "Analytics collection enabled: false"), logs("FirebaseAnalytics"));
    }
}
