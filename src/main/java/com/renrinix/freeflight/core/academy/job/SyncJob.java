package com.renrinix.freeflight.core.academy.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A job done in one blocking call on the job executor's thread.
 */
public abstract class SyncJob<T, R> extends Job<T, R> {

    public SyncJob(@NonNull IJobHolder<T> holder, @NonNull IJobExecutor jobExecutor) {
        super(holder, jobExecutor);
    }

    @Nullable
    protected abstract R process(@NonNull T job) throws Exception;

    @Override
    void execute(@NonNull T job) {
        R result = null;
        Exception error = null;
        try {
            result = process(job);
        } catch (Exception e) {
            error = e;
        }
        if (isStopped() && error == null) {
            // A stop may have skipped the work: the job is neither done nor failed.
            error = new JobException("SyncJob", false);
        }
        onFinish(job, result, error);
    }
}
