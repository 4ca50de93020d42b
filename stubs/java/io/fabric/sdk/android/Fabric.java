// Stand-in for Fabric, the crash-reporting service's start-up, which no registry here serves.
// It reports nothing: it only logs the kits that the app starts with.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public class Fabric {

    /**
     * Returns void here, while Fabric's with() returns the started Fabric instance.
     */
    public static void with(Context context, Object... kits) {
        for (Object kit : kits) {
            Log.i("Fabric", "Started " + kit.getClass().getSimpleName() + " for " + context.getPackageName());
        }
    }
}
