package com.renrinix.freeflight.core;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One reason for the application to open a screen by itself.
 * <p>
 * The condition tells whether the screen is due ({@link AutoLaunchManager#getPendingIntent()} reads
 * it); the need flag tells whether it is still to be opened automatically (the auto-launch reads
 * it). Each time the condition is set, the need flag follows it, so a condition that holds again
 * re-arms the launch.
 */
public abstract class AutoLaunchChecker {

    private boolean mConditionMet;

    private boolean mNeedAutoLaunch;

    public boolean isConditionMet() {
        return mConditionMet;
    }

    /**
     * Sets the condition, and the need flag with it. The need field is written directly:
     * subclasses that override {@link #setNeedAutoLaunch(boolean)} may call this method from it.
     */
    public void setCondition(boolean conditionMet) {
        mConditionMet = conditionMet;
        mNeedAutoLaunch = conditionMet;
    }

    public boolean isNeedAutoLaunch() {
        return mNeedAutoLaunch;
    }

    public void setNeedAutoLaunch(boolean needAutoLaunch) {
        mNeedAutoLaunch = needAutoLaunch;
    }

    public void reset() {
        mConditionMet = false;
        mNeedAutoLaunch = false;
    }

    /**
     * @return the intent that opens the screen, or null if it can't be opened
     */
    @Nullable
    public abstract Intent getLaunchIntent();

    /**
     * @param currentActivity the activity on screen
     * @return 0 to keep the need pending while the current screen goes first, 1 to open the
     * screen, 2 to drop the need as the screen is shown already
     */
    public int getLaunchType(@NonNull Activity currentActivity) {
        return 1;
    }
}
