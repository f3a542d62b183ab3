// Stand-in for Fabric's Kit: one SDK that Fabric.with starts, named by its identifier.
package io.fabric.sdk.android;

public abstract class Kit<Result> {
    public abstract String getIdentifier();
}
