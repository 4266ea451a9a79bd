/* Stand-in for Fabric's Kit: a library that Fabric initializes. */
package io.fabric.sdk.android;

public abstract class Kit<Result> {
}
