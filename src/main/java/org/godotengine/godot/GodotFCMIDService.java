/*
 * Handles Firebase instance-ID token refreshes by saving the new token through
 * GodotFirebaseCloudMessaging.storeToken, where getToken later reads it back.
 */
package org.godotengine.godot;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class GodotFCMIDService extends FirebaseInstanceIdService {
    private static final String TAG = "GodotFCMIDService";

    @Override
    public void onTokenRefresh() {
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.i(TAG, "Godot Refreshed token: " + refreshedToken);
        GodotFirebaseCloudMessaging.storeToken(refreshedToken);
    }
}
