package io.fabric.sdk.android;

import android.content.Context;

/**
 * Stand-in for the Fabric crash reporting SDK: it starts no kit and reports nothing.
 */
public class Fabric {

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        return new Fabric();
    }
}
