package com.renrinix.freeflight.piloting.ui.util;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.support.annotation.NonNull;

/**
 * The screen orientation of the piloting screens: landscape, following the sensor unless a remote
 * with a gyroscope is in use, which locks it.
 */
public final class PilotingScreenOrientationProvider {

    private PilotingScreenOrientationProvider() {
    }

    public static int getOrientation(@NonNull Context context, boolean gyroscopeSensitive) {
        return gyroscopeSensitive ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }
}
