/*
 * Stand-in for Firebase's instance id: the token is made at first use and kept until the id is
 * deleted; the next getToken then makes a new one.
 */
package com.google.firebase.iid;

import android.util.Log;

import java.io.IOException;
import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();
    private String token;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null)
            token = UUID.randomUUID().toString().replace("-", "");
        return token;
    }

    public synchronized void deleteInstanceId() throws IOException {
        Log.i("FirebaseInstanceId", "instance id deleted");
        token = null;
    }
}
