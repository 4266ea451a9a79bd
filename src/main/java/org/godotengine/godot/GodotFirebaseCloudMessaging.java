/*
 * Exposes Firebase Cloud Messaging to GDScript as the "FirebaseCloudMessaging" singleton.
 * storeToken, called from the token-refresh service, writes the token to a private preferences
 * file, and getToken reads it back. resetToken starts GodotFCMResetTokenService with the callback
 * id. fetchMessages registers a GodotFCMBroadcastReceiver on the local broadcast manager; after
 * that, main-activity resume and pause are broadcast to it, and destroy unregisters it. Filter
 * calls go to a GodotFCMFilter that shares its stored state with the messaging service's filter.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.FacebookSdk;
import com.google.firebase.messaging.FirebaseMessaging;

import org.godotengine.godot.utils.GDScriptBindingUtils;

public class GodotFirebaseCloudMessaging extends Godot.SingletonBase {
    private Godot mGodotActivity = null;
    private GodotFCMBroadcastReceiver bReceiver;
    private GodotFCMFilter fcmFilter = null;
    private LocalBroadcastManager bManager;
    private int mGDScriptCallback = 0;

    public static final String TOKEN_STORAGE = "FCM_TOKEN_STORAGE";
    public static final String TOKEN_STORAGE_KEY = "TOKEN";
    private static final String TAG = "GodotFCM";


    /**
     * The preferences file is reached through FacebookSdk's application context, so this static
     * call needs no Context argument.
     */
    public static void storeToken(String token) {
        SharedPreferences tokenStorage =
                FacebookSdk.getApplicationContext().getSharedPreferences(TOKEN_STORAGE, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = tokenStorage.edit();
        editor.putString(TOKEN_STORAGE_KEY, token);
        editor.apply();
    }

    /**
     * Returns "" when no token has been stored.
     */
    public static String retrieveToken() {
        return FacebookSdk.getApplicationContext().getSharedPreferences(TOKEN_STORAGE, Context.MODE_PRIVATE)
                .getString(TOKEN_STORAGE_KEY, "");
    }

    public GodotFirebaseCloudMessaging(Godot godotActivity) {
        registerClass("FirebaseCloudMessaging",
                new String[]{
                        "setCallbackId",
                        "getToken",
                        "resetToken",
                        "fetchMessages",
                        "subscribeToTopic",
                        "unsubscribeFromTopic",
                        "setMessageFilter",
                        "cleanReceivedUID"
                });
        mGodotActivity = godotActivity;
        // bManager stays null until fetchMessages runs, so pause and resume before the first fetch
        // broadcast nothing.
        bManager = null;
        fcmFilter = new GodotFCMFilter(mGodotActivity);
    }

    @Override
    protected void onMainResume() {
        if (bManager != null) {
            bManager.sendBroadcast(new Intent(GodotFCMBroadcastReceiver.RESUME_PROCESS));
        }
    }

    @Override
    protected void onMainPause() {
        if (bManager != null) {
            bManager.sendBroadcast(new Intent(GodotFCMBroadcastReceiver.PAUSE_PROCESS));
        }
    }

    @Override
    protected void onMainDestroy() {
        if (bManager != null && bReceiver != null) {
            bManager.unregisterReceiver(bReceiver);
            // Clearing bManager means later pause and resume broadcasts are skipped until
            // fetchMessages registers again.
            bManager = null;
        }
    }

    static public Godot.SingletonBase initialize(Activity p_activity) {
        return new GodotFirebaseCloudMessaging((Godot) p_activity);
    }

    /**
     * The id is read when resetToken or fetchMessages runs, so it must be set before those calls.
     */
    public void setCallbackId(int callbackInstanceId) {
        mGDScriptCallback = callbackInstanceId;
    }

    public void resetToken() {
        Intent resetIntent = new Intent(mGodotActivity, GodotFCMResetTokenService.class);
        resetIntent.putExtra(GodotFCMResetTokenService.GDSCRIPTID_PARAM, mGDScriptCallback);
        mGodotActivity.startService(resetIntent);
    }

    public String getToken() {
        String token = retrieveToken();

        if (TextUtils.isEmpty(token))
            Log.i(TAG, "empty stored token");

        return GDScriptBindingUtils.noNullString(token);
    }

    /**
     * Registers the message broadcast receiver and asks it to process the stored messages.
     */
    public void fetchMessages() {
        mGodotActivity.runOnUiThread(new Runnable() {
            public void run() {
                // A receiver from an earlier call is replaced, so only the current callback gets messages.
                if (bManager != null && bReceiver != null)
                    bManager.unregisterReceiver(bReceiver);
                bReceiver = new GodotFCMBroadcastReceiver(mGodotActivity, mGDScriptCallback);
                bManager = LocalBroadcastManager.getInstance(mGodotActivity);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(GodotFCMBroadcastReceiver.PROCESS_MESSAGES);
                intentFilter.addAction(GodotFCMBroadcastReceiver.PAUSE_PROCESS);
                intentFilter.addAction(GodotFCMBroadcastReceiver.RESUME_PROCESS);
                bManager.registerReceiver(bReceiver, intentFilter);
                // Asks the new receiver to process messages at once, rather than waiting for the
                // next message from GodotFCMService.
                bManager.sendBroadcast(new Intent(GodotFCMBroadcastReceiver.PROCESS_MESSAGES));
            }
        });
    }

    public void subscribeToTopic(final String topic) {
        mGodotActivity.runOnUiThread(new Runnable() {
            public void run() {
                FirebaseMessaging.getInstance().subscribeToTopic(topic);
            }
        });
    }

    public void unsubscribeFromTopic(final String topic) {
        mGodotActivity.runOnUiThread(new Runnable() {
            public void run() {
                FirebaseMessaging.getInstance().unsubscribeFromTopic(topic);
            }
        });
    }

    /**
     * filter should be one of the GodotFCMFilter.FILTER_* values; it applies to messages of this
     * type that arrive later.
     */
    public void setMessageFilter(String type, int filter) {
        fcmFilter.setFilter(type, filter);
    }

    public void cleanReceivedUID() {
        fcmFilter.cleanReceivedUID();
    }
}
