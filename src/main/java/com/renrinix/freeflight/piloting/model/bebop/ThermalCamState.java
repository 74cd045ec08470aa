/*
 * Immutable pairing of a byte id with an active flag, compared and hashed on both fields, so two
 * states with the same id differ when only the flag differs.
 */
package com.renrinix.freeflight.piloting.model.bebop;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Objects;

public class ThermalCamState {

    private final byte mId;
    private final boolean mIsActive;

    /**
     * Stores the id as given with no range check, so any byte value, negatives included, is
     * accepted.
     */
    public ThermalCamState(final byte id, final boolean isActive) {
        mId = id;
        mIsActive = isActive;
    }

    public byte getId() {
        return mId;
    }

    public boolean isActive() {
        return mIsActive;
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        boolean result = true;
        if (obj != this) {
            if (!(obj instanceof ThermalCamState)) {
                result = false;
            } else {
                final ThermalCamState other = (ThermalCamState) obj;
                result = mId == other.mId &&
                        mIsActive == other.mIsActive;
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mId, mIsActive);
    }

    @Override
    @NonNull
    public String toString() {
        // The boolean prints through %s as true or false, for example id=2, state=true.
        return String.format("id=%d, state=%s", mId, mIsActive);
    }
}
