package com.renrinix.freeflight.core.academy.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Works through the jobs of a holder one at a time, on the job executor's thread. A failed job is
 * given back to its holder and the work pauses until the next {@link #start()}, so a job that
 * keeps failing is not retried in a loop.
 */
public abstract class Job<T, R> {

    /**
     * Runs the job code on a given thread.
     */
    public interface IJobExecutor {
        void post(@NonNull Runnable runnable);
    }

    @NonNull
    private final IJobHolder<T> mHolder;

    @NonNull
    private final IJobExecutor mJobExecutor;

    private volatile boolean mStopped = true;

    /** True while a job is being processed; only touched on the job executor's thread. */
    private boolean mBusy;

    private final Runnable mNextRunnable = new Runnable() {
        @Override
        public void run() {
            next();
        }
    };

    protected Job(@NonNull IJobHolder<T> holder, @NonNull IJobExecutor jobExecutor) {
        mHolder = holder;
        mJobExecutor = jobExecutor;
    }

    public void start() {
        mStopped = false;
        mJobExecutor.post(mNextRunnable);
    }

    public void stop() {
        mStopped = true;
    }

    protected boolean isStopped() {
        return mStopped;
    }

    @NonNull
    protected IJobExecutor getJobExecutor() {
        return mJobExecutor;
    }

    private void next() {
        if (mStopped || mBusy) {
            return;
        }
        while (mHolder.getJobCount() > 0 && !mStopped) {
            T job = mHolder.getOne();
            if (job != null) {
                mBusy = true;
                execute(job);
                return;
            }
        }
    }

    /**
     * Processes one job; {@link #onFinish} must be called on the job executor's thread when it ends.
     */
    abstract void execute(@NonNull T job);

    /**
     * Called on the job executor's thread when a job ends; subclasses call it last.
     */
    protected void onFinish(@NonNull T job, @Nullable R data, @Nullable Exception e) {
        mBusy = false;
        if (e != null) {
            mHolder.rollBack(job);
        } else {
            mJobExecutor.post(mNextRunnable);
        }
    }

    /** Forgets the job in progress, after a stop dropped its result. */
    void release() {
        mBusy = false;
    }
}
