/*
 * Stand-in for Firebase Remote Config. The console's values are a JSON object (key: value) in the
 * file that the Java system property "remoteconfig.file" names; a fetch reads it, or fails when it
 * can't, and values fetched less than cacheSeconds ago are reused without reading. The fetch
 * completes on the main thread after the call returns, as the service's answer would.
 */
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import org.json.JSONObject;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();
    private Map<String, Object> defaults = new HashMap<>();
    private JSONObject fetched;
    private JSONObject active = new JSONObject();
    private long fetchedAt;

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    /**
     * Settings are ignored here, unlike Firebase, which applies them.
     */
    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
    }

    public void setDefaults(Map<String, Object> defaults) {
        this.defaults = new HashMap<>(defaults);
    }

    public Task<Void> fetch(long cacheSeconds) {
        long now = System.currentTimeMillis();
        try {
            if (fetched == null || now - fetchedAt >= cacheSeconds * 1000) {
                fetched = new JSONObject(new String(Files.readAllBytes(
                        Paths.get(System.getProperty("remoteconfig.file", ""))), "UTF-8"));
                fetchedAt = now;
            }
        } catch (Exception e) {
            return TaskCompletionSource.later(null, e);
        }
        return TaskCompletionSource.later(null, null);
    }

    /** The fetched values become those that getString returns; false when they already were. */
    public boolean activateFetched() {
        boolean changed = fetched != null && fetched != active;
        if (changed)
            active = fetched;
        return changed;
    }

    public String getString(String key) {
        if (active.has(key))
            return active.optString(key);
        return defaults.containsKey(key) ? String.valueOf(defaults.get(key)) : "";
    }
}
