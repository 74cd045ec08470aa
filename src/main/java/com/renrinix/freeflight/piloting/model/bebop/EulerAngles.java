/*
 * Immutable triple of pitch, yaw and roll floats, passed around as one value with field-wise
 * equality and a formatted string form.
 */
package com.renrinix.freeflight.piloting.model.bebop;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Objects;

public class EulerAngles {

    private final float mPitch;
    private final float mYaw;
    private final float mRoll;

    public EulerAngles(final float pitch, final float yaw, final float roll) {
        mPitch = pitch;
        mYaw = yaw;
        mRoll = roll;
    }

    public float getPitch() {
        return mPitch;
    }

    public float getYaw() {
        return mYaw;
    }

    public float getRoll() {
        return mRoll;
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        boolean result = true;
        if (obj != this) {
            if (!(obj instanceof EulerAngles)) {
                result = false;
            } else {
                final EulerAngles other = (EulerAngles) obj;
                // Floats are compared with ==, so each angle must match exactly; readings that
                // differ only slightly count as different.
                result = mPitch == other.mPitch &&
                        mYaw == other.mYaw &&
                        mRoll == other.mRoll;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mPitch, mYaw, mRoll);
    }

    @Override
    @NonNull
    public String toString() {
        // %f prints six decimals, so a pitch of 0.5 shows as pitch=0.500000, and the decimal
        // separator follows the default locale.
        return String.format("pitch=%f, yaw=%f, roll=%f", mPitch, mYaw, mRoll);
    }
}
