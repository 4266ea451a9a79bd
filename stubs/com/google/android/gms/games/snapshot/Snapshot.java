/* Stand-in for Play Games' Snapshot: an open saved game, with its own copy of the contents. */
package com.google.android.gms.games.snapshot;

public class Snapshot {
    private final SnapshotMetadata metadata;
    private final SnapshotContents contents;

    public Snapshot(SnapshotMetadata metadata, Snapshot from) {
        this.metadata = metadata;
        contents = new SnapshotContents(from == null ? new byte[0] : from.contents.data);
    }

    public SnapshotMetadata getMetadata() {
        return metadata;
    }

    public SnapshotContents getSnapshotContents() {
        return contents;
    }
}
