/*
 * Connects a Godot game to Google Play Games sign-in, achievements and saved games. GDScript calls
 * the registered methods, and results come back asynchronously as deferred `_callback_*` calls on
 * the script instance whose id `init` stores. The `setupRequest*` calls must come before `init`,
 * which builds the sign-in client from the collected options and then drops the builder.
 * Achievement and snapshot clients are created lazily from the last signed-in account and are
 * cleared when sign-out finishes or sign-in fails. Snapshot loads and saves share a one-permit
 * semaphore, and each opened snapshot passes through conflict resolution before its data is read
 * or written.
 */
package org.godotengine.godot;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.SnapshotsClient;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

public class GodotGooglePlayGamesServices extends Godot.SingletonBase
{
    /**
     * Shared argument array for callbacks that carry no payload.
     */
    private static final Object[] EMPTY_PARAMS = new Object[0];
    static final String TAG = "GodotGPGS";
    private Godot mGodotActivity = null;

    /**
     * Instance id of the GDScript object that receives every deferred callback; only `init`
     * assigns it.
     */
    private int mGDScriptCallback;
    /**
     * Set when a sign-in succeeds or `init` finds a cached account; `onMainResume` uses it to
     * retry silently once the account is gone. Each sign-in or sign-out attempt clears it first.
     */
    private boolean mAutoSignIn = false;
    private GoogleSignInClient mSignInClient = null;
    private AchievementsClient mAchievementsClient = null;
    private SnapshotsClient mSnapshotsClient = null;
    /**
     * Collects the requested scopes and fields; it is non-null only from construction until `init`
     * builds the client.
     */
    private GoogleSignInOptions.Builder mOptionsBuilder = null;

    // ERROR CODE
    static final int ERROR_NO_CLIENT = 1;
    /**
     * These codes are sent as the single argument of `_callback_load_game_fail` and
     * `_callback_save_game_fail`; this one means another snapshot load or save still holds the
     * permit.
     */
    static final int ERROR_SNAPSHOT_IN_USE = 2;
    static final int ERROR_CONFLICT_RESOLUTION_FAIL = 3;
    static final int ERROR_OTHER = 4;
    static final int ERROR_READING = 5;
    static final int ERROR_WRITING = 6;

    public GodotGooglePlayGamesServices(Godot p_godot) {

        // Exposes these method names to GDScript under the singleton name
        // `GooglePlayGamesServices`.
        registerClass("GooglePlayGamesServices",
                new String[]{"setupRequestSave", "setupRequestId", "setupRequestProfile", "setupRequestEmail",
                        "init", "isSignedIn", "signInSilently", "signIn", "signOut",
                        "achievementUnlock", "achievementReveal", "achievementsLoad", "achievementsDialog",
                        "loadGame", "saveGame"});

        this.mGodotActivity = p_godot;
        // Starts from the default games sign-in options; each `setupRequest*` call adds to this
        // builder.
        mOptionsBuilder = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN);

    }

    /**
     * Engine factory for the singleton; the cast throws if the activity is not the `Godot`
     * activity.
     */
    public static Godot.SingletonBase initialize(Activity p_activity) {
        return new GodotGooglePlayGamesServices((Godot) p_activity);
    }


    /**
     * Adds the Drive app-folder scope that saved games are stored under. Like the other setup
     * calls, it only logs a warning once `init` has set the builder to null.
     */
    public void setupRequestSave() {
        if (mOptionsBuilder != null) {
            mOptionsBuilder.requestScopes(Drive.SCOPE_APPFOLDER); // Save
        } else {
            Log.w(TAG, "Fail to setup");
        }

    }

    public void setupRequestId() {
        if (mOptionsBuilder != null) {
            mOptionsBuilder.requestId(); // id
        } else {
            Log.w(TAG, "Fail to setup");
        }

    }

    public void setupRequestProfile() {
        if (mOptionsBuilder != null) {
            mOptionsBuilder.requestProfile();  // display name, family name, given name, image url
        } else {
            Log.w(TAG, "Fail to setup");
        }

    }

    public void setupRequestEmail() {
        if (mOptionsBuilder != null) {
            mOptionsBuilder.requestEmail(); // email
        } else {
            Log.w(TAG, "Fail to setup");
        }

    }

    /**
     * Can run only once: the builder is nulled after the client is built, so a second call finds
     * no builder and just logs. The callback id is stored before `onConnected`, so the immediate
     * success callback reaches the script.
     */
    public void init(int p_gdscriptcallback) {
        if (mOptionsBuilder == null) {
            Log.w(TAG, "Fail to init - still init ?");
        } else {
            mGDScriptCallback = p_gdscriptcallback;
            mSignInClient = GoogleSignIn.getClient(mGodotActivity, mOptionsBuilder.build());
            mOptionsBuilder = null;

            // Try Auto signIn
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mGodotActivity);
            // An account left by an earlier session counts as signed in right away, and marking
            // auto sign-in lets later resumes retry silently if it disappears.
            if (account != null) {
                onConnected(account);
                mAutoSignIn = true;
            }
        }

    }

    /**
     * Retries silently only when a previous sign-in succeeded and the cached account has since
     * gone.
     */
    @Override
    protected void onMainResume() {
        if (mAutoSignIn && !isSignedIn()) {
            // try again
            this.signInSilently();
        }
    }

    /**
     * `getResult(ApiException.class)` rethrows the task's `ApiException`. On success the account
     * is reported and `true` is returned. On failure the script gets `_callback_sign_in_fail` and
     * the cached clients are dropped. The return value becomes the new `mAutoSignIn`.
     */
    private boolean handleSignInResult(Task<GoogleSignInAccount> completedTask) {
        boolean signInOk = false;
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            // Signed in successfully
            this.onConnected(account);
            signInOk = true;
        } catch (ApiException e) {
            // The ApiException status code indicates the detailed failure reason.
            // Please refer to the GoogleSignInStatusCodes class reference for more information.
            Log.w(TAG, "Can't signIn:" + e.getStatusCode());
            GodotLib.calldeferred(mGDScriptCallback, "_callback_sign_in_fail", EMPTY_PARAMS);
            this.onDisconnected();
        }
        return signInOk;
    }

    /**
     * Checks only that a cached account exists; it makes no server call.
     */
    public boolean isSignedIn() {
        return GoogleSignIn.getLastSignedInAccount(mGodotActivity) != null;
    }

    /**
     * Cleared before the request so `onMainResume` does not start a second attempt while this one
     * is pending. A failed silent attempt falls back to the interactive flow, so the user may see
     * sign-in UI.
     */
    public void signInSilently() {
        mAutoSignIn = false;
        mSignInClient.silentSignIn().addOnCompleteListener(mGodotActivity,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(@NonNull Task<GoogleSignInAccount> task) {
                        if (task.isSuccessful()) {
                            mAutoSignIn = handleSignInResult(task);
                        } else {
                            Log.w(TAG, "Can't auto signIn:" + task.getException());
                            signIn();
                        }
                    }
                });

    }

    /**
     * Registers a result callback to get a request code, then launches the sign-in intent with it.
     * The callback ignores `resultCode`: `getSignedInAccountFromIntent` turns a cancelled or
     * failed flow into a failed task, which `handleSignInResult` reports as
     * `_callback_sign_in_fail`.
     */
    public void signIn() {
        mAutoSignIn = false;

        int requestCode = mGodotActivity.registerActivityResultCallback(new Godot.ResultCallback() {
            @Override
            public void callback(int requestCode, int resultCode, Intent data) {
                Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
                mAutoSignIn = handleSignInResult(task);
            }
        });
        mGodotActivity.startActivityForResult(mSignInClient.getSignInIntent(), requestCode);
    }

    /**
     * Whether sign-out succeeds or fails, the script is told and the cached clients are dropped.
     */
    public void signOut() {
        mAutoSignIn = false;
        mSignInClient.signOut().addOnCompleteListener(mGodotActivity,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            GodotLib.calldeferred(mGDScriptCallback, "_callback_sign_out_success", EMPTY_PARAMS);
                        } else {
                            GodotLib.calldeferred(mGDScriptCallback, "_callback_sign_out_fail", EMPTY_PARAMS);
                        }
                        onDisconnected();
                    }
                });
    }

    /**
     * Fields not requested during setup, such as email without `setupRequestEmail`, come back null
     * in the dictionary, so the script must handle missing values.
     */
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
        Dictionary dict = new Dictionary();
        dict.put("displayName", googleSignInAccount.getDisplayName());
        dict.put("email", googleSignInAccount.getEmail());
        dict.put("familyName", googleSignInAccount.getFamilyName());
        dict.put("givenName", googleSignInAccount.getGivenName());
        dict.put("id", googleSignInAccount.getId());
        dict.put("idToken", googleSignInAccount.getIdToken());
        dict.put("photoUrl", googleSignInAccount.getPhotoUrl());
        dict.put("serverAuthCode", googleSignInAccount.getServerAuthCode());
        // to display popup
        Games.getGamesClient(mGodotActivity, googleSignInAccount).setViewForPopups(mGodotActivity.layout);
        GodotLib.calldeferred(mGDScriptCallback, "_callback_sign_in_success", new Object[]{dict});
    }

    /**
     * Only drops the cached clients; the `ensure*` methods rebuild them from the next signed-in
     * account.
     */
    private void onDisconnected() {
        mAchievementsClient = null;
        mSnapshotsClient = null;
    }

    //* ACHIEVEMENT  *//

    private boolean ensureAchievementsClient() {
        // Builds the client from the last signed-in account on first use. It returns `false` when
        // nobody is signed in; `unlock` and `reveal` then do nothing, while `load` reports
        // failure.
        if (mAchievementsClient == null) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mGodotActivity);
            if (account != null) {
                mAchievementsClient = Games.getAchievementsClient(mGodotActivity, account);
            }
        }
        return (mAchievementsClient != null);
    }

    public void achievementUnlock(String p_achievement_id) {
        if (ensureAchievementsClient()) {
            Log.w(TAG, "UNLOCK");
            // Fire-and-forget: no callback reports whether the unlock reached the server.
            mAchievementsClient.unlock(p_achievement_id);
        }
    }

    public void achievementsDialog() {
        // The dialog's result is ignored, so the registered callback exists only to supply a
        // request code for `startActivityForResult`.
        int requestCode = mGodotActivity.registerActivityResultCallback(new Godot.ResultCallback() {
            @Override
            public void callback(int requestCode, int resultCode, Intent data) {
                // result is ignored
            }
        });

        if (ensureAchievementsClient()) {
            mAchievementsClient.getAchievementsIntent()
                    .addOnSuccessListener(new OnSuccessListener<Intent>() {
                        @Override
                        public void onSuccess(Intent intent) {
                            // Launches the achievements UI once the client has produced its
                            // intent; a failure is only logged.
                            mGodotActivity.startActivityForResult(intent, requestCode);
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception e) {
                            Log.w(TAG, "FAIL:" + e);
                        }
                    });
        }
    }

    public void achievementReveal(String p_achievement_id) {
        if (ensureAchievementsClient()) {
            mAchievementsClient.reveal(p_achievement_id);
        }
    }

    /**
     * `force_reload` is passed through, so `true` asks the server instead of the local cache. Each
     * achievement becomes a dictionary of id, name, description, state and type.
     */
    public void achievementsLoad(boolean force_reload) {
        if (ensureAchievementsClient()) {
            mAchievementsClient.load(force_reload)
                    .addOnCompleteListener(mGodotActivity,
                            new OnCompleteListener<AnnotatedData<AchievementBuffer>>() {
                                @Override
                                public void onComplete(@NonNull Task<AnnotatedData<AchievementBuffer>> task) {
                                    if (task.isSuccessful()) {
                                        List<Dictionary> achievements = new ArrayList<>();
                                        AchievementBuffer buff = task.getResult().get();
                                        // A null buffer still counts as success and sends an empty
                                        // array.
                                        if (buff != null) {
                                            for (Achievement achievement : buff) {
                                                Dictionary dict = new Dictionary();
                                                dict.put("id", achievement.getAchievementId());
                                                dict.put("name", achievement.getName());
                                                dict.put("description", achievement.getDescription());
                                                dict.put("state", achievement.getState());
                                                dict.put("type", achievement.getType());
                                                achievements.add(dict);
                                            }
                                            // The buffer holds native data; it is released only
                                            // after every entry has been copied into dictionaries.
                                            buff.release();
                                        }
                                        // `toArray()` is wrapped in another `Object[]` so the
                                        // whole list arrives as one argument instead of being
                                        // spread into several.
                                        GodotLib.calldeferred(mGDScriptCallback, "_callback_achievements_load_success", new Object[]{achievements.toArray()});
                                    } else {
                                        Log.w(TAG, "Can't load achievements:" + task.getException());
                                        GodotLib.calldeferred(mGDScriptCallback, "_callback_achievements_load_fail", EMPTY_PARAMS);
                                    }
                                }
                            });
        } else {
            Log.w(TAG, "Can't load achievements: No client");
            GodotLib.calldeferred(mGDScriptCallback, "_callback_achievements_load_fail", EMPTY_PARAMS);
        }
    }

    //* SAVE *//

    private boolean ensureSnapShotsClient() {
        // Same lazy creation as the achievements client, tied to the last signed-in account.
        if (mSnapshotsClient == null) {
            GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(mGodotActivity);
            if (account != null) {
                mSnapshotsClient = Games.getSnapshotsClient(mGodotActivity, account);
            }
        }
        return (mSnapshotsClient != null);
    }

    /**
     * Single permit shared by `loadGame` and `saveGame`. `tryAcquire` never blocks, so a second
     * request while one is running fails at once with `ERROR_SNAPSHOT_IN_USE`. Every path after a
     * successful acquire releases exactly once.
     */
    private final Semaphore mSnapshotAccess = new Semaphore(1);

    private boolean startUsingSnapShot() {
        return mSnapshotAccess.tryAcquire();
    }

    private void endUsingSnapShot() {
        mSnapshotAccess.release();
    }

    // max loop
    private static final int MAX_SNAPSHOT_RESOLVE_RETRIES = 10;

    // Conflict resolution
    private Task<Snapshot> processSnapshotOpenResult(SnapshotsClient.DataOrConflict<Snapshot> result,
                                                     final int retryCount) throws Exception {

        // Turns an open result into a task of a single snapshot. Without a conflict, the task is
        // already complete. With a conflict, one side is chosen, `resolveConflict` is called, and
        // its result is fed back in recursively, because resolving can expose another conflict.
        Task<Snapshot> task;
        if (!result.isConflict()) {
            // There was no conflict, so return the result of the source.
            TaskCompletionSource<Snapshot> source = new TaskCompletionSource<>();
            source.setResult(result.getData());
            task = source.getTask();
        } else {
            // There was a conflict.  Try resolving it.
            SnapshotsClient.SnapshotConflict conflict = result.getConflict();
            Snapshot snapshot = conflict.getSnapshot();
            Snapshot conflictSnapshot = conflict.getConflictingSnapshot();

            // Prefer the snapshot with the higher progress value, then the most recently modified one
            Snapshot resolvedSnapshot = snapshot;
            // Higher progress wins, then the later modification time. Example: progress 5 vs 7,
            // the conflicting copy wins. Progress 5 vs 5 with timestamps 1000 vs 2000, the
            // conflicting copy also wins. If both progress and timestamp are equal, the original
            // snapshot is kept.
            if ((snapshot.getMetadata().getProgressValue() < conflictSnapshot.getMetadata().getProgressValue())) {
                resolvedSnapshot = conflictSnapshot;
            } else if (snapshot.getMetadata().getProgressValue() == conflictSnapshot.getMetadata().getProgressValue() &&
                    snapshot.getMetadata().getLastModifiedTimestamp() < conflictSnapshot.getMetadata().getLastModifiedTimestamp()) {
                resolvedSnapshot = conflictSnapshot;
            }

            Task<SnapshotsClient.DataOrConflict<Snapshot>> resolveTask = mSnapshotsClient.resolveConflict(conflict.getConflictId(), resolvedSnapshot);
            task = resolveTask.continueWithTask(
                    new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                        @Override
                        public Task<Snapshot> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                throws Exception {
                            // Load and save start at 0, so a conflict seen at counts 0 through 9
                            // is re-checked. A conflict at count 10 is still resolved, but the
                            // exception then fails the task. That allows up to eleven
                            // `resolveConflict` calls, and the caller reports the failure as
                            // `ERROR_OTHER`.
                            if (retryCount < MAX_SNAPSHOT_RESOLVE_RETRIES) {
                                // Try again
                                return processSnapshotOpenResult(task.getResult(), retryCount + 1);
                            } else {
                                throw new Exception("Could not resolve snapshot conflicts");
                            }
                        }
                    });
        }
        return task;
    }

    /**
     * Opens with create-if-missing set to `true`, so an unknown name yields a new, empty snapshot
     * rather than a failure.
     */
    public void loadGame(String p_filename) {
        if (ensureSnapShotsClient()) {
            // The permit is taken before opening, and each branch below releases it.
            if (!startUsingSnapShot()) {
                GodotLib.calldeferred(mGDScriptCallback, "_callback_load_game_fail", new Object[]{ERROR_SNAPSHOT_IN_USE});
            } else {
                mSnapshotsClient.open(p_filename, true)
                        .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                            @Override
                            public Task<Snapshot> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                    throws Exception {
                                return processSnapshotOpenResult(task.getResult(), 0);
                            }
                        }).addOnCompleteListener(new OnCompleteListener<Snapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<Snapshot> task) {
                        if (task.isSuccessful()) {
                            Snapshot snapshot = task.getResult();
                            if (snapshot != null) {
                                SnapshotMetadata metadata = snapshot.getMetadata();
                                try {
                                    byte[] gameData = snapshot.getSnapshotContents().readFully();
                                    // Progress and played time are cast from `long` to `int`
                                    // before being sent to GDScript.
                                    int progress = (int) metadata.getProgressValue();
                                    int playedTime = (int) metadata.getPlayedTime();
                                    GodotLib.calldeferred(mGDScriptCallback, "_callback_load_game_result",
                                            new Object[]{gameData, progress, playedTime});
                                } catch (IOException e) {
                                    Log.e(TAG, "Error while readFully", e);
                                    // After a read error the snapshot is still discarded below,
                                    // which releases the permit.
                                    GodotLib.calldeferred(mGDScriptCallback, "_callback_load_game_fail", new Object[]{ERROR_READING});
                                }

                                // Loading changes nothing, so the snapshot is discarded rather
                                // than committed. The permit is released only when the close
                                // completes, success or not, so the next load or save cannot open
                                // a snapshot that is still open.
                                mSnapshotsClient.discardAndClose(snapshot).addOnCompleteListener(new OnCompleteListener<Void>() {
                                    @Override
                                    public void onComplete(@NonNull Task<Void> task) {
                                        endUsingSnapShot();
                                    }
                                });

                            } else {
                                // A successful task with no snapshot is reported as a
                                // conflict-resolution failure.
                                endUsingSnapShot();
                                Log.e(TAG, "Error Conflict resolution failed");
                                GodotLib.calldeferred(mGDScriptCallback, "_callback_load_game_fail", new Object[]{ERROR_CONFLICT_RESOLUTION_FAIL});
                            }
                        } else {
                            // Open failures and the conflict-retry exception land here.
                            endUsingSnapShot();
                            Log.e(TAG, "Error while loadING game Snapshot.", task.getException());
                            GodotLib.calldeferred(mGDScriptCallback, "_callback_load_game_fail", new Object[]{ERROR_OTHER});
                        }
                    }
                });
            }
        } else {
            Log.w(TAG, "Can't load game: No client");
            GodotLib.calldeferred(mGDScriptCallback, "_callback_load_game_fail", new Object[]{ERROR_NO_CLIENT});
        }
    }

    /**
     * Opens or creates the named snapshot, writes `p_data`, and commits it with metadata.
     * `p_playedTimeMs` is in milliseconds, while `loadGame` returns the stored played time as
     * read.
     */
    public void saveGame(String p_filename, final byte[] p_data, final String p_description, final int p_progressValue, final int p_playedTimeMs) {
        if (ensureSnapShotsClient()) {
            if (!startUsingSnapShot()) {
                GodotLib.calldeferred(mGDScriptCallback, "_callback_save_game_fail", new Object[]{ERROR_SNAPSHOT_IN_USE});
            } else {
                // open
                mSnapshotsClient.open(p_filename, true)
                        .continueWithTask(new Continuation<SnapshotsClient.DataOrConflict<Snapshot>, Task<Snapshot>>() {
                            @Override
                            public Task<Snapshot> then(@NonNull Task<SnapshotsClient.DataOrConflict<Snapshot>> task)
                                    throws Exception {
                                return processSnapshotOpenResult(task.getResult(), 0);
                            }
                        }).addOnCompleteListener(new OnCompleteListener<Snapshot>() {
                    @Override
                    public void onComplete(@NonNull Task<Snapshot> task) {
                        if (task.isSuccessful()) {
                            Snapshot snapshot = task.getResult();
                            if (snapshot != null) {
                                // Contents are replaced before commit. The description, progress
                                // and played time set below are what `loadGame` reads back and
                                // what conflict resolution compares.
                                snapshot.getSnapshotContents().writeBytes(p_data);
                                SnapshotMetadataChange.Builder metadataBld = new SnapshotMetadataChange.Builder();
                                metadataBld.setDescription(p_description);
                                metadataBld.setProgressValue(p_progressValue);
                                metadataBld.setPlayedTimeMillis(p_playedTimeMs);
                                SnapshotMetadataChange metadataChange = metadataBld.build();

                                mSnapshotsClient.commitAndClose(snapshot, metadataChange).addOnCompleteListener(new OnCompleteListener<SnapshotMetadata>() {
                                    @Override
                                    public void onComplete(@NonNull Task<SnapshotMetadata> task) {
                                        if (task.isSuccessful()) {
                                            GodotLib.calldeferred(mGDScriptCallback, "_callback_save_game_success", EMPTY_PARAMS);
                                        } else {
                                            Log.w(TAG, task.getException());
                                            GodotLib.calldeferred(mGDScriptCallback, "_callback_save_game_fail", new Object[]{ERROR_WRITING});
                                        }
                                        // Released only after the commit finishes, whether it
                                        // succeeded or failed.
                                        endUsingSnapShot();
                                    }
                                });

                            } else {
                                endUsingSnapShot();
                                Log.e(TAG, "Error Conflict resolution failed");
                                GodotLib.calldeferred(mGDScriptCallback, "_callback_save_game_fail", new Object[]{ERROR_CONFLICT_RESOLUTION_FAIL});
                            }
                        } else {
                            endUsingSnapShot();
                            Log.e(TAG, "Error while loadGame Snapshot.", task.getException());
                            // Open failures and unresolved conflicts are both reported as
                            // `ERROR_OTHER`.
                            GodotLib.calldeferred(mGDScriptCallback, "_callback_save_game_fail", new Object[]{ERROR_OTHER});
                        }
                    }
                });
            }
        } else {
            Log.w(TAG, "Can't load game: No client");
            // Without a signed-in account, no snapshot client can be built.
            GodotLib.calldeferred(mGDScriptCallback, "_callback_save_game_fail", new Object[]{ERROR_NO_CLIENT});
        }
    }

}
