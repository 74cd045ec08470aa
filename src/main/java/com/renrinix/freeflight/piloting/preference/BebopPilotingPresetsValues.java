/*
 * Reads the slow and fast preset limits from integer resources once, at construction, and sends
 * the chosen preset's limits to a drone model. The arrays are indexed by preset mode, so the
 * getters accept only 0 and 1.
 */
package com.renrinix.freeflight.piloting.preference;

import android.content.Context;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;

/**
 * The piloting limits of the two speed presets: 0 is the slow (turtle) preset, 1 the fast
 * (rabbit) one.
 */
public class BebopPilotingPresetsValues {

    private final float[] mMaxTilt = new float[2];
    private final float[] mMaxVerticalSpeed = new float[2];
    private final float[] mMaxRotationSpeed = new float[2];

    public BebopPilotingPresetsValues(@NonNull Context context) {
        final Resources res = context.getResources();
        mMaxTilt[0] = res.getInteger(R.integer.preset_slow_max_tilt);
        mMaxTilt[1] = res.getInteger(R.integer.preset_fast_max_tilt);
        // Vertical speeds are kept in the resources in tenths of a metre per second and divided by
        // 10, so a resource of 15 gives 1.5 m/s.
        mMaxVerticalSpeed[0] = res.getInteger(R.integer.preset_slow_max_vertical_speed_dm) / 10f;
        mMaxVerticalSpeed[1] = res.getInteger(R.integer.preset_fast_max_vertical_speed_dm) / 10f;
        mMaxRotationSpeed[0] = res.getInteger(R.integer.preset_slow_max_rotation_speed);
        mMaxRotationSpeed[1] = res.getInteger(R.integer.preset_fast_max_rotation_speed);
    }

    /**
     * Any mode outside 0 and 1 throws ArrayIndexOutOfBoundsException here, and the same holds for
     * the other two getters.
     */
    public float getMaxTilt(int presetMode) {
        return mMaxTilt[presetMode];
    }

    public float getMaxVerticalSpeed(int presetMode) {
        return mMaxVerticalSpeed[presetMode];
    }

    public float getMaxRotationSpeed(int presetMode) {
        return mMaxRotationSpeed[presetMode];
    }

    /**
     * Sends the limits of the preset to the drone. Modes other than 0 and 1 send nothing.
     */
    public static void applyValues(int presetMode, @NonNull BebopPilotingPresetsValues values, @NonNull BebopModel model) {
        // This check keeps an unknown mode from reaching the getters; the three limits then go out
        // as three separate commands.
        if (presetMode == 0 || presetMode == 1) {
            model.setMaxTilt(values.getMaxTilt(presetMode));
            model.setMaxVerticalSpeed(values.getMaxVerticalSpeed(presetMode));
            model.setMaxRotationSpeed(values.getMaxRotationSpeed(presetMode));
        }
    }
}
