/*
 * Stand-in for Firebase Messaging's service: the system delivers a push to it as an Intent whose
 * extras are "from" and the message's data; it hands them on to onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle extras = intent.getExtras() != null ? intent.getExtras() : new Bundle();
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            if (!key.equals("from"))
                data.put(key, extras.getString(key));
        }
        onMessageReceived(new RemoteMessage(extras.getString("from"), data));
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
