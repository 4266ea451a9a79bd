/*
 * Checks the Crashlytics singleton. forceCrash throws a RuntimeException whose message carries the
 * user id and the crash log. Script errors passed to reportScriptError reach the script as
 * _callback_on_error only after init has been called, and reach the crash log only after init has
 * completed.
 */
package org.godotengine.godot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.godot.game.Example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CrashlyticsTest {
    /**
     * The crash-log entry expected for error E3, as the crash message shows it.
     */
    private static final String LINE = "1 GDSCRIPT: Parse error in function _ready in file res://main.gd:12 >> E3";

    private static String crash(Godot godot) {
        // The message is all the tests inspect, in the form "Forced crash, user <id>, log
        // [<entries>]".
        return assertThrows(RuntimeException.class, () -> godot.call("Crashlytics", "forceCrash")).getMessage();
    }

    @Test
    public void crashCarriesUserId() throws Throwable {
        Godot godot = Example.launch().get();
        godot.call("Crashlytics", "init", 4);
        assertEquals("_callback_init_complete", Example.next().method);
        godot.call("Crashlytics", "setUserIdentifier", "player-7");
        assertEquals("Forced crash, user player-7, log []", crash(godot));
    }

    @Test
    public void scriptErrorsBeforeAndAfterInit() throws Throwable {
        Godot godot = Example.launch().get();
        // Before init, forceCrash does not throw, and E1 goes nowhere: the first call to reach the
        // script is for E2.
        godot.call("Crashlytics", "forceCrash");
        godot.reportScriptError("Parse error", "_ready", "E1", "res://main.gd", 12);
        godot.call("Crashlytics", "init", 4);
        godot.reportScriptError("Parse error", "_ready", "E2", "res://main.gd", 12);
        GodotLib.Call call = Example.next();
        assertEquals("_callback_on_error", call.method);
        // The arguments are reordered from the call: message, function, file, line, then the error
        // code last.
        assertArrayEquals(new Object[]{"Parse error", "_ready", "res://main.gd", 12, "E2"}, call.args);
        // E2 arrives before _callback_init_complete, and the final crash log holds only E3,
        // reported after completion.
        assertEquals("_callback_init_complete", Example.next().method);
        godot.reportScriptError("Parse error", "_ready", "E3", "res://main.gd", 12);
        assertEquals("_callback_on_error", Example.next().method);
        assertEquals("Forced crash, user null, log [" + LINE + "]", crash(godot));
    }
}
