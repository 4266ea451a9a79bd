/*
 * Receives Firebase messages, queues data payloads for the game and decides whether to show a
 * system notification. Topic messages, and messages without both "t" and "i" keys, are only turned
 * into a notification when their data holds a "notification" JSON. Other messages go through
 * GodotFCMFilter, which may drop them. The rest are appended to GodotFCMMessagesToProcess, a local
 * PROCESS_MESSAGES broadcast follows, and the notification is shown unless the type's level is
 * FILTER_NOTIFICATION. NotificationInfo parses the notification JSON and builds the Android
 * notification.
 */
package org.godotengine.godot;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.godot.game.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class GodotFCMService extends FirebaseMessagingService {

    private static final String TAG = "GodotFCMService";

    private GodotFCMMessagesToProcess fcmMessagesToProcess;
    private GodotFCMFilter fcmFilter = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d(TAG, "onCreate");

        // Both helpers are built here, before any onMessageReceived call uses them.
        fcmMessagesToProcess = new GodotFCMMessagesToProcess(getApplicationContext());
        fcmFilter = new GodotFCMFilter(getApplicationContext());
    }

    /**
     * Does nothing unless the data has a "notification" entry.
     */
    private void processNotification(Map<String, String> data) {
        if (data.containsKey("notification")) {
            NotificationInfo notificationInfo = new NotificationInfo(data.get("notification"));
            notificationInfo.sendNotification(GodotFCMService.this);
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        Map<String,String> data = remoteMessage.getData();

        if(data != null && data.size() > 0) {

            // Topic messages skip the filter, the uid record and the queue entirely.
            if(from.startsWith("/topics/")) {
                processNotification(data);
                return;
            } else if(!(data.containsKey("t") && data.containsKey("i"))) {
                processNotification(data);
                Log.w(TAG, "no data in FCM");
                return;
            }

            String type = data.get("t");
            String uid = data.get("i");

            // This call also records the uid, so a repeated delivery of the same uid returns
            // FILTER_ALL and is dropped before queueing or notifying.
            int filter = fcmFilter.addMsgAndGetFilter(uid, type);
            if (filter == GodotFCMFilter.FILTER_ALL)
                return;

            NotificationInfo notificationInfo = null;

            if (data.containsKey("notification")) {
                notificationInfo = new NotificationInfo(data.get("notification"));
                // only used to parse notification modify payload
                data.remove("notification");
                // The queued payload gets "hn"="1" exactly when this method later shows the
                // notification, that is, when the level is not FILTER_NOTIFICATION.
                if (filter != GodotFCMFilter.FILTER_NOTIFICATION) {
                    data.put("hn", "1");
                }
            }

            // place payload data in storage and inform godot game previously launched
            // to process data and execute callback
            int msgNum = fcmMessagesToProcess.appendMessage(data);
            // A result of 0 means the append failed, so no broadcast is sent.
            if(msgNum > 0) {
                LocalBroadcastManager.getInstance(GodotFCMService.this).sendBroadcast(new Intent(GodotFCMBroadcastReceiver.PROCESS_MESSAGES));
            }

            // format with {"body": <msg>, "title": <title>} in FCM
            if(notificationInfo != null) {
                if(filter != GodotFCMFilter.FILTER_NOTIFICATION)
                    notificationInfo.sendNotification(GodotFCMService.this);
            }

        } else {
            processNotification(data);
            Log.w(TAG, "no data in FCM");
        }
    }

    /**
     * Parsed notification fields; all are final and assigned once after parsing.
     */
    private static class NotificationInfo {
        private final String title;
        private final int channel;
        private final String body;
        private final String urlAction;
        private final HashMap<String, String> title_loc;
        private final HashMap<String, String> body_loc;
        private final boolean withSound;

        /**
         * Each value is copied as a string via optString; a null object adds nothing.
         */
        private void appendToMap(HashMap<String, String> map, JSONObject jsonObject) {
            if (jsonObject == null)
                return;
            Iterator<String> keysItr = jsonObject.keys();
            while (keysItr.hasNext()) {
                String key = keysItr.next();
                String value = jsonObject.optString(key);
                map.put(key, value);
            }
        }

        /**
         * Defaults are an empty title, body and url, channel 0 and sound on; a JSON parse failure
         * keeps them all. Example: {"title":"Hi","channel":3} gives title "Hi", body "", channel 3
         * and sound on.
         */
        public NotificationInfo(String notificationData) {
            // inits
            String tmpTitle = "";
            String tmpBody = "";
            String tmpUrlAction = "";
            int tmpNotifyChannel = 0;
            boolean tmpWithSound = true;

            title_loc = new HashMap<String, String>();
            body_loc = new HashMap<String, String>();

            try {
                JSONObject jsonData = new JSONObject(notificationData);
                tmpTitle = jsonData.optString("title");
                tmpBody = jsonData.optString("body");
                tmpWithSound = jsonData.optBoolean("with_sound", true);
                appendToMap(title_loc, jsonData.optJSONObject("title_loc"));
                appendToMap(body_loc, jsonData.optJSONObject("body_loc"));
                tmpNotifyChannel = jsonData.optInt("channel", 0);
                tmpUrlAction = jsonData.optString("urlAction");
            } catch (Exception e) {
                e.printStackTrace();
            }
            // assign to final
            title = tmpTitle;
            body = tmpBody;
            withSound = tmpWithSound;
            channel = tmpNotifyChannel;
            urlAction = tmpUrlAction;
        }

        // title and body are replaced by their localized version for the app's local code, if present
        public void sendNotification(Context context) {
            Intent intent;
            // The app's local_code string picks the localized entry; e.g. local_code "fr" with
            // title_loc {"fr":"Bonjour"} shows "Bonjour".
            String localCode = context.getString(R.string.local_code);
            String finalTitle = title;
            if (title_loc.containsKey(localCode))
                finalTitle = title_loc.get(localCode);
            String finalBody = body;
            if (body_loc.containsKey(localCode))
                finalBody = body_loc.get(localCode);

            // An empty urlAction opens the Godot activity; otherwise the tap opens an ACTION_VIEW
            // on the parsed URL.
            if (TextUtils.isEmpty(urlAction))
                intent = new Intent(context, Godot.class);
            else {
                intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(urlAction));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // The request code is the notification id, so each shown notification keeps its own
            // one-shot intent.
            PendingIntent pendingIntent = PendingIntent.getActivity(context, channel /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT);
            Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context)
                    .setSmallIcon(R.drawable.icon)
                    .setContentTitle(finalTitle)
                    .setContentText(finalBody)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
            if (withSound)
                notificationBuilder.setSound(defaultSoundUri);
            NotificationManager notificationManager =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Because channel is the notification id, a later notification on the same channel
            // replaces the one already shown under that id.
            notificationManager.notify(channel /* ID of notification */, notificationBuilder.build());
        }
    }
}
