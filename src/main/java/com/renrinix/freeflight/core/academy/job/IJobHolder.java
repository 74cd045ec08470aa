package com.renrinix.freeflight.core.academy.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A queue of jobs of one type.
 */
public interface IJobHolder<T> {

    /**
     * Takes one job out of the queue, or gives null when the job taken is no longer needed.
     */
    @Nullable
    T getOne();

    /**
     * Puts back a job that failed, if it is still needed.
     */
    void rollBack(@NonNull T job);

    int getJobCount();
}
