// Stand-in for the Crashlytics kit of Fabric. Crash reporting is a service that is not rebuilt:
// nothing is sent; Fabric.with only logs the kit.
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit<Void> {
    @Override
    public String getIdentifier() {
        return "com.crashlytics.sdk.android:crashlytics";
    }
}
