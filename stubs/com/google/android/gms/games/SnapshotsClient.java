/*
 * Stand-in for Play Games' saved games, kept by account and name for every client. A commit of a
 * snapshot opened before another commit is held as a conflict, which open returns until resolved.
 */
package com.google.android.gms.games;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.games.snapshot.Snapshot;
import com.google.android.gms.games.snapshot.SnapshotMetadata;
import com.google.android.gms.games.snapshot.SnapshotMetadataChange;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class SnapshotsClient {
    private static class Saved {
        Snapshot current;
        Snapshot held;
        String conflictId;
    }

    /**
     * Saved games live only in this process's memory here and are gone when it ends; real saved
     * games are kept on Google's servers.
     */
    private static final Map<Object, Saved> SERVER = new HashMap<>();
    private final GoogleSignInAccount account;

    SnapshotsClient(GoogleSignInAccount account) {
        this.account = account;
    }

    private Saved saved(String name) {
        return SERVER.computeIfAbsent(Arrays.asList(account, name), k -> new Saved());
    }

    /** A copy keeps the metadata of the version it was opened from. */
    private static Snapshot copy(Snapshot s) {
        return new Snapshot(s.getMetadata(), s);
    }

    public Task<DataOrConflict<Snapshot>> open(String name, boolean createIfNotFound) {
        Saved s = saved(name);
        if (s.held != null)
            return TaskCompletionSource.later(new DataOrConflict<>(null, new SnapshotConflict(copy(s.current), copy(s.held), s.conflictId)), null);
        if (s.current == null && !createIfNotFound)
            return TaskCompletionSource.later(null, new ApiException(26570)); // SNAPSHOT_NOT_FOUND
        return TaskCompletionSource.later(new DataOrConflict<>(s.current != null ? copy(s.current)
                : new Snapshot(new SnapshotMetadata(name, new SnapshotMetadataChange.Builder().build(), 0), null), null), null);
    }

    public Task<SnapshotMetadata> commitAndClose(Snapshot snapshot, SnapshotMetadataChange change) {
        String name = snapshot.getMetadata().getUniqueName();
        Saved s = saved(name);
        SnapshotMetadata metadata = new SnapshotMetadata(name, change, System.currentTimeMillis());
        if (s.current != null && s.current.getMetadata() != snapshot.getMetadata()) {
            s.held = new Snapshot(metadata, snapshot);
            s.conflictId = UUID.randomUUID().toString();
        } else {
            s.current = new Snapshot(metadata, snapshot);
        }
        return TaskCompletionSource.later(metadata, null);
    }

    public Task<Void> discardAndClose(Snapshot snapshot) {
        return TaskCompletionSource.later(null, null);
    }

    public Task<DataOrConflict<Snapshot>> resolveConflict(String conflictId, Snapshot snapshot) {
        Saved s = saved(snapshot.getMetadata().getUniqueName());
        if (!conflictId.equals(s.conflictId))
            return TaskCompletionSource.later(null, new ApiException(26572)); // SNAPSHOT_CONFLICT_MISSING
        s.current = copy(snapshot);
        s.held = null;
        s.conflictId = null;
        // Always answers with data in this stub; the real resolveConflict can answer with a
        // further conflict.
        return TaskCompletionSource.later(new DataOrConflict<>(copy(snapshot), null), null);
    }

    public static class DataOrConflict<T> {
        private final T data;
        private final SnapshotConflict conflict;

        DataOrConflict(T data, SnapshotConflict conflict) {
            this.data = data;
            this.conflict = conflict;
        }

        public boolean isConflict() {
            return conflict != null;
        }

        public T getData() {
            return data;
        }

        public SnapshotConflict getConflict() {
            return conflict;
        }
    }

    public static class SnapshotConflict {
        private final Snapshot snapshot;
        private final Snapshot conflicting;
        private final String conflictId;

        SnapshotConflict(Snapshot snapshot, Snapshot conflicting, String conflictId) {
            this.snapshot = snapshot;
            this.conflicting = conflicting;
            this.conflictId = conflictId;
        }

        public Snapshot getSnapshot() {
            return snapshot;
        }

        public Snapshot getConflictingSnapshot() {
            return conflicting;
        }

        public String getConflictId() {
            return conflictId;
        }
    }
}
