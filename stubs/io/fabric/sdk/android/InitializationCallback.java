/* Stand-in for Fabric's InitializationCallback: told how Fabric's initialization ended. */
package io.fabric.sdk.android;

public interface InitializationCallback<T> {
    void success(T fabric);

    void failure(Exception e);
}
