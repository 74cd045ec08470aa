/*
 * Immutable value for one HUD alert. equals and hashCode use all three fields, so two alert lists
 * compare equal when they hold the same alerts in the same order, which AlertView relies on to
 * skip redraws. toString leaves out the message id.
 */
package com.renrinix.freeflight.piloting.alert;

import android.support.annotation.NonNull;
import android.support.annotation.StringRes;

/**
 * An alert shown on the piloting HUD: its type, its level (higher is more serious) and its text.
 */
public class Alert {

    private final int mType;
    private final int mLevel;
    @StringRes
    private final int mMessageResId;

    public Alert(int type, int level, @StringRes int messageResId) {
        mType = type;
        mLevel = level;
        mMessageResId = messageResId;
    }

    @StringRes
    public int getMessageResId() {
        return mMessageResId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Alert)) return false;
        final Alert alert = (Alert) o;
        return mType == alert.mType && mLevel == alert.mLevel && mMessageResId == alert.mMessageResId;
    }

    @Override
    public int hashCode() {
        // Example: type 4, level 3 and message id m give (4*31+3)*31+m = 3937+m. Any int overflow
        // simply wraps, which equal alerts still share.
        return (mType * 31 + mLevel) * 31 + mMessageResId;
    }

    @Override
    @NonNull
    public String toString() {
        return "Alert{type=" + mType + ", level=" + mLevel + "}";
    }
}
