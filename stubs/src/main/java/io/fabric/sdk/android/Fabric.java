// Stand-in for Fabric's Fabric entry point. Crash reporting is a service that is not rebuilt: the
// kits it is given are only logged as started.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {
    private static final Fabric INSTANCE = new Fabric();

    public static Fabric with(Context context, Kit<?>... kits) {
        for (Kit<?> kit : kits) {
            Log.i("Fabric", "Started kit " + kit.getIdentifier());
        }
        return INSTANCE;
    }
}
