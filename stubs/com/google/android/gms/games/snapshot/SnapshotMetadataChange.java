/* Stand-in for Play Games' SnapshotMetadataChange: what a commit sets. */
package com.google.android.gms.games.snapshot;

public class SnapshotMetadataChange {
    String description;
    long progressValue;
    long playedTimeMillis;

    public static class Builder {
        private final SnapshotMetadataChange change = new SnapshotMetadataChange();

        public Builder setDescription(String description) {
            change.description = description;
            return this;
        }

        public Builder setProgressValue(long progressValue) {
            change.progressValue = progressValue;
            return this;
        }

        public Builder setPlayedTimeMillis(long playedTimeMillis) {
            change.playedTimeMillis = playedTimeMillis;
            return this;
        }

        /**
         * Returns its own object, so later setters alter it, unlike the library.
         */
        public SnapshotMetadataChange build() {
            return change;
        }
    }
}
