/*
 * Stand-in for the Facebook SDK's CallbackManager: hands the activity result of one of the SDK's
 * screens to the callback registered for the screen's request code.
 */
package com.facebook;

import android.content.Intent;
import android.util.SparseArray;

/**
 * A class in this stub; in the Facebook SDK, CallbackManager is an interface.
 */
public class CallbackManager {
    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final SparseArray<Callback> callbacks = new SparseArray<>();

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public void registerCallback(int requestCode, Callback callback) {
        callbacks.put(requestCode, callback);
    }

    /** False for a result that is not one of the SDK's. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        Callback callback = callbacks.get(requestCode);
        if (callback != null)
            callback.onActivityResult(resultCode, data);
        return callback != null;
    }
}
