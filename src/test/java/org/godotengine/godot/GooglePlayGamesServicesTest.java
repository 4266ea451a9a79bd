package org.godotengine.godot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.godot.game.Example;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.google.android.gms.games") // the server's clock: Robolectric's
public class GooglePlayGamesServicesTest {
    private static final String GPGS = "GooglePlayGamesServices";
    private static final int ID = Example.SCRIPT_ID;

    /**
     * Takes the next queued callback and fails unless it is the expected one, so callbacks must be
     * consumed in the order they are sent.
     */
    private static GodotLib.Call next(String method) throws InterruptedException {
        GodotLib.Call call = Example.next();
        assertEquals(method, call.method);
        return call;
    }

    /** Plays Google's sign-in screen: the user picks the account or cancels. */
    private static Intent answerSignIn(Godot godot, String id) {
        // Runs what is posted, so the module's sign-in intent has been started before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        Intent screen = shadowOf(godot).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.auth.GOOGLE_SIGN_IN", screen.getAction());
        // A null id cancels: RESULT_CANCELED with no data. The screen is returned so callers can
        // read the scopes in its "request" extra.
        Intent account = id == null ? null : new Intent().putExtra("id", id).putExtra("email", id + "@example.com")
                .putExtra("displayName", "Ann Lee").putExtra("givenName", "Ann").putExtra("familyName", "Lee");
        shadowOf(godot).receiveResult(screen, id == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, account);
        return screen;
    }

    private static Godot signedIn(String id) throws Throwable {
        Godot godot = Example.launch().get();
        // The save scope is set up before init because the saved-game tests sign in through here.
        // A setup made after signing in is refused.
        godot.call(GPGS, "setupRequestSave");
        godot.call(GPGS, "init", ID);
        godot.call(GPGS, "signIn");
        answerSignIn(godot, id);
        next("_callback_sign_in_success");
        return godot;
    }

    @Test
    public void signIn() throws Throwable {
        Godot godot = Example.launch().get();
        godot.call(GPGS, "setupRequestId");
        godot.call(GPGS, "setupRequestEmail");
        godot.call(GPGS, "setupRequestSave");
        godot.call(GPGS, "init", ID);
        godot.call(GPGS, "signIn");
        // Scopes appear in setup order; the save request adds the drive.appdata scope.
        assertEquals(Arrays.asList("id", "email", "https://www.googleapis.com/auth/drive.appdata"),
                Arrays.asList(answerSignIn(godot, null).getStringArrayExtra("request")));
        next("_callback_sign_in_fail");
        assertEquals(false, godot.call(GPGS, "isSignedIn"));

        godot.call(GPGS, "signIn");
        answerSignIn(godot, "ann");
        Map<?, ?> account = (Map<?, ?>) next("_callback_sign_in_success").args[0];
        assertEquals("ann", account.get("id"));
        assertEquals("ann@example.com", account.get("email"));
        // Only the scopes that were set up come back, and profile was not one of them.
        assertNull(account.get("displayName")); // profile not requested
        assertEquals(true, godot.call(GPGS, "isSignedIn"));
    }

    @Test
    public void silentCachedAndSignOut() throws Throwable {
        Godot godot = Example.launch().get();
        godot.call(GPGS, "setupRequestProfile");
        godot.call(GPGS, "init", ID);
        // With no cached account, init queues no callback.
        assertNull(Example.next()); // nobody cached
        godot.call(GPGS, "signInSilently");
        answerSignIn(godot, "ben"); // no cached account: falls back to the sign-in screen
        assertEquals("Ann Lee", ((Map<?, ?>) next("_callback_sign_in_success").args[0]).get("displayName"));
        godot.call(GPGS, "setupRequestEmail");
        // A setup made after signing in is not applied; it is only logged.
        assertTrue(ShadowLog.getLogsForTag(GodotGooglePlayGamesServices.TAG).stream().anyMatch(l -> l.msg.equals("Fail to setup")));

        // The account from the first launch stays cached, so this launch's init reports success
        // without a sign-in screen.
        godot = Example.launch().get(); // the game starts again
        godot.call(GPGS, "init", ID);
        // Polled without waiting: the callback must already be queued when init returns.
        assertEquals("_callback_sign_in_success", GodotLib.calls.poll().method); // at once: cached account
        godot.call(GPGS, "signInSilently");
        next("_callback_sign_in_success");
        assertNull(shadowOf(godot).getNextStartedActivityForResult());
        godot.call(GPGS, "signOut");
        next("_callback_sign_out_success");
        assertEquals(false, godot.call(GPGS, "isSignedIn"));
    }

    @Test
    public void achievements() throws Throwable {
        Godot godot = signedIn("cal");
        godot.call(GPGS, "achievementUnlock", "first_win");
        godot.call(GPGS, "achievementReveal", "ten_wins");
        godot.call(GPGS, "achievementsLoad", true);
        Object[] all = (Object[]) next("_callback_achievements_load_success").args[0];
        assertEquals(2, all.length);
        Map<?, ?> a = (Map<?, ?>) all[0];
        // An unlocked achievement reports state 0 and a revealed one state 1.
        assertEquals(Arrays.asList("first_win", 0, 0), Arrays.asList(a.get("id"), a.get("state"), a.get("type")));
        assertEquals(1, ((Map<?, ?>) all[1]).get("state"));

        godot.call(GPGS, "achievementsDialog");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.google.android.gms.games.VIEW_ACHIEVEMENTS",
                shadowOf(godot).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void savedGames() throws Throwable {
        Godot godot = signedIn("dan");
        // The progress (20) and the last number (60000) come back as args 1 and 2 of the load
        // result.
        godot.call(GPGS, "saveGame", "slot", new byte[]{1, 2, 3}, "Level 2", 20, 60000);
        next("_callback_save_game_success");
        godot.call(GPGS, "loadGame", "slot");
        Object[] result = next("_callback_load_game_result").args;
        assertArrayEquals(new byte[]{1, 2, 3}, (byte[]) result[0]);
        assertEquals(Arrays.asList(20, 60000), Arrays.asList(result[1], result[2]));
    }

    @Test
    public void signedOutAndBusy() throws Throwable {
        Godot godot = Example.launch().get();
        godot.call(GPGS, "init", ID);
        // Signed out, every call fails, and the loads and saves fail with code 1.
        godot.call(GPGS, "achievementsLoad", false);
        next("_callback_achievements_load_fail");
        godot.call(GPGS, "loadGame", "slot");
        assertEquals(1, next("_callback_load_game_fail").args[0]);
        godot.call(GPGS, "saveGame", "slot", new byte[0], "", 0, 0);
        assertEquals(1, next("_callback_save_game_fail").args[0]);

        godot = signedIn("eve");
        // While this save is in flight, a load or a second save of the same slot fails at once
        // with code 2. Both failures arrive before this save's own success.
        godot.call(GPGS, "saveGame", "slot", new byte[]{1}, "", 1, 1);
        godot.call(GPGS, "loadGame", "slot");
        godot.call(GPGS, "saveGame", "slot", new byte[]{2}, "", 2, 2);
        assertEquals(2, next("_callback_load_game_fail").args[0]);
        assertEquals(2, next("_callback_save_game_fail").args[0]);
        next("_callback_save_game_success");
    }

    /** Another device opens the game, the module saves, then the device commits: a conflict. */
    private static byte[] loadAfterConflict(Godot godot, String name, int progress, long laterMs) throws Throwable {
        // A second client on the same account stands in for another device; it opens the snapshot
        // before the module saves.
        SnapshotsClient device = Games.getSnapshotsClient(godot, GoogleSignIn.getLastSignedInAccount(godot));
        Snapshot[] other = new Snapshot[1];
        device.open(name, true).addOnSuccessListener(r -> other[0] = r.getData());
        // The module always saves progress 5; conflictResolution compares the device's progress
        // against this.
        godot.call(GPGS, "saveGame", name, new byte[]{1}, "module", 5, 100);
        next("_callback_save_game_success");
        // Advancing the clock makes the device's commit later than the module's save.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(laterMs));
        other[0].getSnapshotContents().writeBytes(new byte[]{2});
        device.commitAndClose(other[0], new SnapshotMetadataChange.Builder().setProgressValue(progress).build());
        godot.call(GPGS, "loadGame", name);
        byte[] loaded = (byte[]) next("_callback_load_game_result").args[0];
        // A second load must return the same bytes, so the resolution is stored and not made anew
        // on each load.
        godot.call(GPGS, "loadGame", name);
        assertArrayEquals(loaded, (byte[]) next("_callback_load_game_result").args[0]); // resolved for good
        return loaded;
    }

    @Test
    public void conflictResolution() throws Throwable {
        Godot godot = signedIn("fay");
        assertArrayEquals(new byte[]{1}, loadAfterConflict(godot, "a", 4, 1000)); // higher progress wins over later
        assertArrayEquals(new byte[]{2}, loadAfterConflict(godot, "b", 5, 1000)); // equal progress: the later wins
    }
}
