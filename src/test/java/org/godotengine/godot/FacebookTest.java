/*
 * Checks shareLink on the Facebook singleton. The test catches the share screen the singleton
 * starts for a result and answers it as that screen would. The script then gets a success, cancel
 * or error callback, and the same param dictionary always comes back as the last argument.
 */
package org.godotengine.godot;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.godot.game.Example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FacebookTest {
    private static final String URL = "https://game.example.com/score/10";

    /** Shares the link and answers as Facebook's share screen would. */
    private static GodotLib.Call share(Godot godot, Dictionary param, int resultCode, Intent answer) throws Throwable {
        godot.call("Facebook", "shareLink", URL, param);
        // shareLink must start an activity for a result with the link as an extra. receiveResult
        // sends the answer back through the activity's result handling.
        Intent screen = shadowOf(godot).getNextStartedActivityForResult().intent;
        assertEquals(URL, screen.getStringExtra("link"));
        shadowOf(godot).receiveResult(screen, resultCode, answer);
        return Example.next();
    }

    @Test
    public void sharesLink() throws Throwable {
        Godot godot = Example.launch().get();
        godot.call("Facebook", "setCallbackId", Example.SCRIPT_ID);
        Dictionary param = new Dictionary();
        param.put("score", 10);
        GodotLib.Call call = share(godot, param, Activity.RESULT_OK, new Intent().putExtra("post_id", "1234_5678"));
        assertEquals("_callback_on_success", call.method);
        // On success the post_id extra comes first, then the param that was passed in.
        assertArrayEquals(new Object[]{"1234_5678", param}, call.args);
    }

    @Test
    public void shareCancelledOrFailed() throws Throwable {
        Godot godot = Example.launch().get();
        Dictionary param = new Dictionary();
        // setCallbackId is never called here, yet the callbacks still reach the queue; only method
        // and args are checked.
        GodotLib.Call call = share(godot, param, Activity.RESULT_CANCELED, null);
        assertEquals("_callback_on_cancel", call.method);
        assertArrayEquals(new Object[]{param}, call.args);

        // RESULT_OK with an error_message extra counts as an error, not a success.
        call = share(godot, param, Activity.RESULT_OK, new Intent().putExtra("error_message", "Network unavailable"));
        assertEquals("_callback_on_error", call.method);
        assertArrayEquals(new Object[]{"Network unavailable", param}, call.args);
    }
}
