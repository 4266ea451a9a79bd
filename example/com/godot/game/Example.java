package com.godot.game;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.facebook.internal.FacebookInitProvider;

import org.godotengine.godot.Godot;
import org.godotengine.godot.GodotLib;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.TimeUnit;

/**
 * The start: the game on a phone, with Robolectric as the Android host. It sets the device up as
 * a phone has it, launches the Godot activity, which loads every module that the manifest lists,
 * then plays a game script: it calls registered methods by singleton name and prints each call
 * that comes back to the script. Run it with: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Callback id handed to each module; the tests compare it with the instanceId of the calls
     * that come back.
     */
    public static final int SCRIPT_ID = 1;

    /** Sets the device up as a phone has it, then launches the Godot activity. */
    public static ActivityController<Godot> launch() {
        return launch(null);
    }

    /** The same, with the Godot activity started by the given intent (e.g. from a link). */
    public static ActivityController<Godot> launch(Intent intent) {
        // The fixed ANDROID_ID keeps values derived from it, such as the device hash in AdMobTest,
        // the same on every run.
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "3f1c9a0d5b7e2468");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The Facebook init provider is set up here by hand, before the activity, so the SDK is
        // initialised when the modules load.
        Robolectric.setupContentProvider(FacebookInitProvider.class, "com.godot.game.FacebookInitProvider");
        // The call queue is static and outlives a test, so it is cleared here to keep calls left
        // over from an earlier launch out of next().
        GodotLib.calls.clear();
        return Robolectric.buildActivity(Godot.class, intent).setup();
    }

    /** The next call that reaches the script, once the main thread and the workers have run; null if none comes. */
    public static GodotLib.Call next() throws InterruptedException {
        // Waits at most 40 × 50 ms, about 2 s, before giving up with null.
        for (int i = 0; i < 40; i++) {
            // Main-thread work runs first, since many callbacks are posted to the main looper; the
            // timed poll then gives worker threads time.
            shadowOf(Looper.getMainLooper()).idle();
            GodotLib.Call call = GodotLib.calls.poll(50, TimeUnit.MILLISECONDS);
            if (call != null)
                return call;
        }
        return null;
    }

    @Test
    public void start() throws Throwable {
        ShadowLog.stream = System.out;
        Godot godot = launch().get();

        godot.call("Utils", "setCallbackId", SCRIPT_ID);
        System.out.println("Utils.getVersionName() = " + godot.call("Utils", "getVersionName"));
        godot.call("Utils", "createAESKey", "save", "MDLvPcS7Lhv6ZTFgE7GzHw==", "ZmZmE3SmFAh7UfC0BrStCT==");
        String sealed = (String) godot.call("Utils", "encryptAESB64", "save", "level=3;coins=120");
        System.out.println("Utils.encryptAESB64(...) = " + sealed);
        System.out.println("Utils.decryptAESB64(...) = " + godot.call("Utils", "decryptAESB64", "save", sealed));

        godot.call("AdMob", "setCallbackId", SCRIPT_ID);
        godot.call("AdMob", "setupStart", "ca-app-pub-3940256099942544~3347511713", true);
        godot.call("AdMob", "setupAddBanner", "ca-app-pub-3940256099942544/6300978111", false);
        godot.call("AdMob", "setupFinish");

        GodotLib.Call call;
        // Prints until about 2 s pass with no call.
        while ((call = next()) != null)
            System.out.println("script <- " + call);
    }
}
