package org.godotengine.godot;

import static org.junit.Assert.assertEquals;

import com.godot.game.Example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigTest {
    private Godot godot;

    /**
     * Each key gets "default", and its "_only_default" twin gets 7, which reads back as the string
     * "7". Returns the name of the first callback after init.
     */
    private String init(boolean developerMode, String key, int cacheTime) throws Throwable {
        Dictionary defaults = new Dictionary();
        defaults.put(key, "default");
        defaults.put(key + "_only_default", 7);
        godot.call("RemoteConfig", "init", 3, developerMode, defaults, cacheTime);
        return Example.next().method;
    }

    /**
     * The fetch reads the JSON file named by the remoteconfig.file system property. That property
     * is JVM-wide, so each test sets it before init.
     */
    private static void console(String json) throws Exception {
        File file = File.createTempFile("remoteconfig", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), json.getBytes("UTF-8"));
        System.setProperty("remoteconfig.file", file.getPath());
    }

    @Test
    public void fetchedValuesOverDefaults() throws Throwable {
        godot = Example.launch().get();
        console("{\"rc_greeting\": \"hello\"}");
        assertEquals("_callback_fetch_success", init(true, "rc_greeting", 0));
        assertEquals("hello", godot.call("RemoteConfig", "getValue", "rc_greeting"));
        assertEquals("7", godot.call("RemoteConfig", "getValue", "rc_greeting_only_default"));
        // A key with neither a fetched nor a default value gives "".
        assertEquals("", godot.call("RemoteConfig", "getValue", "rc_unknown"));
    }

    @Test
    public void fetchFailureKeepsDefaults() throws Throwable {
        godot = Example.launch().get();
        // A file that does not exist makes the fetch fail, and the defaults stay in force.
        System.setProperty("remoteconfig.file", new File("missing-remoteconfig.json").getAbsolutePath());
        assertEquals("_callback_fetch_fail", init(true, "rc_failed", 0));
        assertEquals("default", godot.call("RemoteConfig", "getValue", "rc_failed"));
    }

    @Test
    public void developerModeFetchesWithinCacheTime() throws Throwable {
        godot = Example.launch().get();
        console("{\"rc_cached\": \"one\"}");
        assertEquals("_callback_fetch_success", init(true, "rc_cached", 3600));
        console("{\"rc_cached\": \"two\"}");
        // Outside developer mode, a fetch within the cache time still reports success but keeps
        // the cached "one". Developer mode below fetches anew.
        assertEquals("_callback_fetch_success", init(false, "rc_cached", 3600));
        assertEquals("one", godot.call("RemoteConfig", "getValue", "rc_cached"));
        assertEquals("_callback_fetch_success", init(true, "rc_cached", 3600));
        assertEquals("two", godot.call("RemoteConfig", "getValue", "rc_cached"));
    }
}
