/*
 * Runs as an IntentService off the main thread and deletes the Firebase instance ID, which drops
 * the current token. If the starting intent carried a positive script instance id, it then defers
 * a _callback_on_token_reset call to that instance.
 */
package org.godotengine.godot;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;

import org.godotengine.godot.utils.GDScriptBindingUtils;

public class GodotFCMResetTokenService extends IntentService {
    public static final String GDSCRIPTID_PARAM = "GodotResetToken";
    public static final String TAG = GDSCRIPTID_PARAM;


    public GodotFCMResetTokenService() {
        super(GDSCRIPTID_PARAM);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A failed delete is logged, and the script callback, which reports a reset, does not fire.
        try {
            FirebaseInstanceId.getInstance().deleteInstanceId();
        } catch (IOException ex) { //fail
            Log.e(TAG, "Delete token fail");
            ex.printStackTrace();
            return;
        }

        // The id is supplied by GodotFirebaseCloudMessaging.resetToken; 0, either absent or never
        // set there, means no callback.
        int gdScriptId = intent.getIntExtra(GDSCRIPTID_PARAM, 0);
        if (gdScriptId > 0) {
            GodotLib.calldeferred(gdScriptId, "_callback_on_token_reset", GDScriptBindingUtils.EMPTY_PARAMS);
        } else {
            Log.i(TAG, "reset - no script callback");
        }
    }
}
