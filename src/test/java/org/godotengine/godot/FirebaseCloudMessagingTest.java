/*
 * Checks the push-messaging singleton and its services. push builds the messaging intent and runs
 * GodotFCMService as the system would. Messages reach the script only through
 * _callback_on_receive_messages, only once fetchMessages has been called, and only to the id set
 * last. Notifications carried in a push are posted through NotificationManager, and filters drop
 * messages by type and by seen uid. Token refresh and reset run through GodotFCMIDService and
 * GodotFCMResetTokenService. Tests read the shared GodotLib.calls queue through next() or
 * directly.
 */
package org.godotengine.godot;

import static com.godot.game.Example.SCRIPT_ID;
import static com.godot.game.Example.next;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;

import com.godot.game.Example;
import com.godot.game.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FirebaseCloudMessagingTest {
    /** The system delivers a push from a sender with the data given as key, value pairs. */
    private static void push(String from, String... data) {
        // data holds a key at each even index and its value at the next, so it needs an even
        // length.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", from);
        for (int i = 0; i < data.length; i += 2)
            intent.putExtra(data[i], data[i + 1]);
        // create and startCommand run the service's handling of this one intent directly on the
        // test thread.
        Robolectric.buildService(GodotFCMService.class, intent).create().startCommand(0, 1);
    }

    private static void refreshToken() {
        Robolectric.buildService(GodotFCMIDService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT"))
                .create().startCommand(0, 1);
    }

    /** The uids ("i") of the messages that one _callback_on_receive_messages hands to the script. */
    private static List<Object> receivedUids() throws InterruptedException {
        GodotLib.Call call = next();
        assertEquals(SCRIPT_ID, call.instanceId);
        assertEquals("_callback_on_receive_messages", call.method);
        List<Object> uids = new ArrayList<>();
        // args[0] is an array with one Dictionary per message.
        for (Object m : (Object[]) call.args[0])
            uids.add(((Dictionary) m).get("i"));
        return uids;
    }

    private static boolean nothingReachesScript() {
        // Runs pending main-looper work once and checks the queue without waiting, unlike next(),
        // which polls for up to 40 × 50 ms = 2 s.
        shadowOf(Looper.getMainLooper()).idle();
        return GodotLib.calls.isEmpty();
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE));
    }

    @Test
    public void pushesAreQueuedAndDeliveredFromFetchMessagesOn() throws Throwable {
        Godot godot = Example.launch().get();
        godot.call("FirebaseCloudMessaging", "setCallbackId", SCRIPT_ID);
        push("1234", "t", "gift", "i", "q1", "coins", "5");
        // Before fetchMessages a push is held, not delivered.
        assertTrue(nothingReachesScript());

        godot.call("FirebaseCloudMessaging", "fetchMessages");
        GodotLib.Call call = next();
        assertEquals("_callback_on_receive_messages", call.method);
        Object[] messages = (Object[]) call.args[0];
        assertEquals(1, messages.length);
        assertEquals("gift", ((Dictionary) messages[0]).get("t"));
        // Data values stay strings: "5", not 5.
        assertEquals("5", ((Dictionary) messages[0]).get("coins"));

        // After fetchMessages a push is delivered at once. A message with a notification loses
        // that key and gets "hn" = "1" instead.
        push("1234", "t", "gift", "i", "q2", "notification", "{\"title\":\"Gift\"}");
        messages = (Object[]) next().args[0];
        assertEquals(1, messages.length);
        Dictionary message = (Dictionary) messages[0];
        assertEquals("q2", message.get("i"));
        assertEquals("1", message.get("hn"));
        assertFalse(message.containsKey("notification"));
    }

    @Test
    public void fetchMessagesAgainDeliversToTheNewCallbackOnly() throws Throwable {
        Godot godot = Example.launch().get();
        godot.call("FirebaseCloudMessaging", "setCallbackId", SCRIPT_ID);
        godot.call("FirebaseCloudMessaging", "fetchMessages");
        // Fetching again with a new id moves delivery: the next push goes to SCRIPT_ID + 1 only,
        // with no second copy to the first id.
        godot.call("FirebaseCloudMessaging", "setCallbackId", SCRIPT_ID + 1);
        godot.call("FirebaseCloudMessaging", "fetchMessages");
        push("1234", "t", "gift", "i", "r1");
        assertEquals(SCRIPT_ID + 1, next().instanceId);
        assertTrue(nothingReachesScript());
    }

    @Test
    public void whilePausedMessagesWaitAndArriveOnResume() throws Throwable {
        ActivityController<Godot> controller = Example.launch();
        Godot godot = controller.get();
        godot.call("FirebaseCloudMessaging", "setCallbackId", SCRIPT_ID);
        godot.call("FirebaseCloudMessaging", "fetchMessages");
        // While the activity is paused, pushes wait and nothing reaches the script; resume hands
        // them over.
        controller.pause();
        push("1234", "t", "gift", "i", "p1");
        assertTrue(nothingReachesScript());
        controller.resume();
        assertEquals(List.of("p1"), receivedUids());
    }

    @Test
    public void notificationIsPostedLocalizedWithSoundChannelAndAction() throws Throwable {
        Example.launch();
        // A localized entry for the test's English locale replaces the field: title_loc gives
        // "Present" instead of "Gift". body_loc has no "en" entry, so the body stays "Open it".
        // The channel value becomes the notification id.
        push("1234", "t", "gift", "i", "n1", "notification", "{\"title\":\"Gift\",\"body\":\"Open it\","
                + "\"title_loc\":{\"en\":\"Present\",\"fr\":\"Cadeau\"},\"body_loc\":{\"fr\":\"Ouvre\"},\"channel\":7}");
        push("1234", "t", "gift", "i", "n2", "notification",
                "{\"title\":\"Sale\",\"channel\":8,\"with_sound\":false,\"urlAction\":\"https://shop.example/sale\"}");

        Notification n = notifications().getNotification(7);
        // The notification uses the app icon and the default notification sound, and a tap opens
        // the Godot activity.
        assertEquals(R.drawable.icon, n.getSmallIcon().getResId());
        assertEquals("Present", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Open it", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION), n.sound);
        assertTrue(shadowOf(n.contentIntent).isActivityIntent());
        assertEquals(Godot.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());

        n = notifications().getNotification(8);
        // with_sound false leaves the sound unset, and urlAction turns the tap into an ACTION_VIEW
        // of that URL.
        assertNull(n.sound);
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(Uri.parse("https://shop.example/sale"), open.getData());
    }

    @Test
    public void filtersDropSeenUidsAndFilteredTypes() throws Throwable {
        Godot godot = Example.launch().get();
        godot.call("FirebaseCloudMessaging", "setCallbackId", SCRIPT_ID);
        // With these filters, type "ad" at 2 loses both its message and its notification, while
        // "news" at 1 keeps the message but loses the notification: compare f2 and f3 below.
        godot.call("FirebaseCloudMessaging", "setMessageFilter", "ad", 2);
        godot.call("FirebaseCloudMessaging", "setMessageFilter", "news", 1);
        String note = "{\"title\":\"Hi\",\"channel\":%d}";
        push("1234", "t", "gift", "i", "f1");
        // The repeated f1 is dropped as a seen uid until cleanReceivedUID clears the seen set. f4,
        // from a topic sender, and the push with neither type nor uid are posted as notifications
        // but never handed to the script.
        push("1234", "t", "gift", "i", "f1");
        push("1234", "t", "ad", "i", "f2", "notification", String.format(note, 2));
        push("1234", "t", "news", "i", "f3", "notification", String.format(note, 3));
        push("/topics/all", "t", "gift", "i", "f4", "notification", String.format(note, 4));
        push("1234", "notification", String.format(note, 5));
        godot.call("FirebaseCloudMessaging", "cleanReceivedUID");
        push("1234", "t", "gift", "i", "f1");

        godot.call("FirebaseCloudMessaging", "fetchMessages");
        // Everything held before fetchMessages arrives in one call, in push order.
        assertEquals(List.of("f1", "f3", "f1"), receivedUids());
        assertTrue(nothingReachesScript());
        assertNull(notifications().getNotification(2));
        assertNull(notifications().getNotification(3));
        assertNotNull(notifications().getNotification(4));
        assertNotNull(notifications().getNotification(5));
    }

    @Test
    public void tokenRefreshIsStoredAndResetDeletesIt() throws Throwable {
        Godot godot = Example.launch().get();
        godot.call("FirebaseCloudMessaging", "setCallbackId", SCRIPT_ID);
        // The token is empty until a refresh has run.
        assertEquals("", godot.call("FirebaseCloudMessaging", "getToken"));
        refreshToken();
        String token = (String) godot.call("FirebaseCloudMessaging", "getToken");
        assertFalse(token.isEmpty());

        godot.call("FirebaseCloudMessaging", "resetToken");
        // resetToken starts a service instead of resetting inline, so the test runs the started
        // intent itself. The script then gets _callback_on_token_reset, and the next refresh gives
        // a different token.
        Intent reset = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GodotFCMResetTokenService.class, reset).create().startCommand(0, 1);
        GodotLib.Call call = next();
        assertEquals(SCRIPT_ID, call.instanceId);
        assertEquals("_callback_on_token_reset", call.method);
        refreshToken();
        assertNotEquals(token, godot.call("FirebaseCloudMessaging", "getToken"));
    }

    @Test
    public void topicSubscriptionsReachMessaging() throws Throwable {
        Godot godot = Example.launch().get();
        godot.call("FirebaseCloudMessaging", "subscribeToTopic", "sports");
        godot.call("FirebaseCloudMessaging", "subscribeToTopic", "news");
        godot.call("FirebaseCloudMessaging", "unsubscribeFromTopic", "sports");
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseMessaging");
        // The last log line shows the topic set after each change.
        assertEquals("unsubscribed from sports, topics [news]", logs.get(logs.size() - 1).msg);
    }
}
