/* Stand-in for Firebase Remote Config's settings (developer mode only eased the real service's throttling). */
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfigSettings {
    public static class Builder {
        /**
         * The flag is ignored here, while Firebase keeps it in the built settings.
         */
        public Builder setDeveloperModeEnabled(boolean enabled) {
            return this;
        }

        public FirebaseRemoteConfigSettings build() {
            return new FirebaseRemoteConfigSettings();
        }
    }
}
