/*
 * Stand-in for Fabric: with() initializes the kits once per application and reports success to
 * the callback on the main thread after the call returns.
 */
package io.fabric.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class Fabric {
    private static Fabric singleton;
    private Context app;
    private Kit<?>[] kits = {};
    private InitializationCallback<Fabric> callback;

    public static class Builder {
        private final Fabric fabric = new Fabric();

        public Builder(Context context) {
            fabric.app = context.getApplicationContext();
        }

        public Builder kits(Kit<?>... kits) {
            fabric.kits = kits;
            return this;
        }

        public Builder initializationCallback(InitializationCallback<Fabric> callback) {
            fabric.callback = callback;
            return this;
        }

        public Fabric build() {
            return fabric;
        }
    }

    public static synchronized Fabric with(final Fabric fabric) {
        if (singleton != null && singleton.app == fabric.app)
            return singleton;
        singleton = fabric;
        // Kits are only stored, never initialized, and only success is reported, unlike Fabric,
        // which runs each kit's initialization and can report failure.
        if (fabric.callback != null)
            new Handler(Looper.getMainLooper()).post(() -> fabric.callback.success(fabric));
        return fabric;
    }

    public static synchronized <T extends Kit<?>> T getKit(Class<T> type) {
        if (singleton != null)
            for (Kit<?> kit : singleton.kits)
                if (type.isInstance(kit))
                    return type.cast(kit);
        return null;
    }
}
