/* Stand-in for Play Games' SnapshotMetadata: a saved game's name, last change and its time. */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadata {
    private final String uniqueName;
    private final SnapshotMetadataChange change;
    private final long lastModified;

    public SnapshotMetadata(String uniqueName, SnapshotMetadataChange change, long lastModified) {
        this.uniqueName = uniqueName;
        this.change = change;
        this.lastModified = lastModified;
    }

    public String getUniqueName() {
        return uniqueName;
    }

    /**
     * A metadata built with a null change throws here; the library has no such case.
     */
    public long getProgressValue() {
        return change.progressValue;
    }

    public long getPlayedTime() {
        return change.playedTimeMillis;
    }

    public long getLastModifiedTimestamp() {
        return lastModified;
    }
}
