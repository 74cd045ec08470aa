package com.renrinix.freeflight.core.academy.job;

/**
 * A job failure; a dismissable one means the job should not be tried again.
 */
public class JobException extends Exception {

    private final boolean mShouldDismiss;

    public JobException(String tag, boolean shouldDismiss) {
        super(tag + (shouldDismiss ? ": failed, dismissed" : ": failed"));
        mShouldDismiss = shouldDismiss;
    }

    public boolean shouldDismiss() {
        return mShouldDismiss;
    }
}
