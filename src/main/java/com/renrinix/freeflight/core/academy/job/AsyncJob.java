package com.renrinix.freeflight.core.academy.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A job that starts a request and gets its result later, through {@link #dispatchResult}.
 */
public abstract class AsyncJob<T, R> extends Job<T, R> {

    protected static final int NO_REQUEST = -1;

    private volatile int mRequestId = NO_REQUEST;

    public AsyncJob(@NonNull IJobHolder<T> holder, @NonNull IJobExecutor jobExecutor) {
        super(holder, jobExecutor);
    }

    /**
     * Starts the request for the job and gives its id, or -1 if it could not be started.
     */
    protected abstract int process(@NonNull T job);

    protected abstract void cancelRequest(int requestId);

    @Override
    void execute(@NonNull T job) {
        int requestId = process(job);
        if (requestId == NO_REQUEST) {
            onFinish(job, null, new JobException("AsyncJob", false));
        } else if (isStopped()) {
            // stopped while the request was being made: its answer will be dropped
            cancelRequest(requestId);
            release();
        } else {
            mRequestId = requestId;
        }
    }

    /**
     * Hands the request's result back to the job executor's thread; may be called from any thread.
     */
    protected void dispatchResult(@NonNull final T job, @Nullable final R data, @Nullable final Exception e) {
        getJobExecutor().post(new Runnable() {
            @Override
            public void run() {
                mRequestId = NO_REQUEST;
                onFinish(job, data, e);
            }
        });
    }

    @Override
    public void stop() {
        super.stop();
        int requestId = mRequestId;
        if (requestId != NO_REQUEST) {
            mRequestId = NO_REQUEST;
            cancelRequest(requestId);
            getJobExecutor().post(new Runnable() {
                @Override
                public void run() {
                    release();
                }
            });
        }
    }
}
