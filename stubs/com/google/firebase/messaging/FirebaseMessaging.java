/* Stand-in for Firebase Messaging's topic subscriptions: keeps the topics and logs each change. */
package com.google.firebase.messaging;

import android.util.Log;

import java.util.Set;
import java.util.TreeSet;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final Set<String> topics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public synchronized void subscribeToTopic(String topic) {
        // Topics live only in this set and are gone when the process ends.
        topics.add(topic);
        Log.i("FirebaseMessaging", "subscribed to " + topic + ", topics " + topics);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        topics.remove(topic);
        Log.i("FirebaseMessaging", "unsubscribed from " + topic + ", topics " + topics);
    }
}
