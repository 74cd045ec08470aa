package com.renrinix.freeflight.thermal.graphics;

import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Owns a HandlerThread and the EGL context created on it. All GL work is posted to that thread,
 * because a context is current on one thread at a time.
 */
public class GLThread
{
    private static final String THREAD_NAME = "GLThread";

    @NonNull
    private HandlerThread mThread;
    @Nullable
    private Handler mHandler;
    @Nullable
    private GLContext mContext;

    public GLThread()
    {
        mThread = new HandlerThread(THREAD_NAME);
    }

    /**
     * Blocks until context creation finishes. On failure it returns false and stops the thread. A
     * HandlerThread cannot be started twice, so a new GLThread is needed to retry.
     */
    public synchronized boolean start()
    {
        mThread.start();
        mHandler = new Handler(mThread.getLooper());
        try
        {
            runAndSyncOnGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    mContext = GLHelper.createContext();
                }
            });
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Null when creation failed; an interrupt does not cut the wait short.
        if (mContext == null)
        {
            mHandler = null;
            mThread.quitSafely();
            return false;
        }

        return true;
    }

    public synchronized void quit()
    {
        if (mContext != null)
        {
            // Posted before quitSafely so destruction runs ahead of the quit, after any work
            // already queued.
            runOnGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    GLHelper.destroyContext(mContext);
                }
            });
        }
        mThread.quitSafely();
        mHandler = null;
    }

    @Nullable
    public GLContext getContext()
    {
        return mContext;
    }

    /**
     * Drops the runnable silently before start, after quit, or after a failed start.
     */
    public synchronized void runOnGLThread(@NonNull Runnable runnable)
    {
        if (mHandler != null)
        {
            mHandler.post(runnable);
        }
    }

    /**
     * Blocks until the runnable has run, even when the caller is interrupted meanwhile: the
     * interrupt is kept on the caller's thread. Returns at once without running it when there is
     * no handler. Calling this from the GL thread waits forever, because the runnable queues behind
     * the caller.
     */
    public synchronized void runAndSyncOnGLThread(@NonNull final Runnable runnable) throws InterruptedException
    {
        if (mHandler != null)
        {
            class SyncRunnable implements Runnable
            {
                private boolean done;
                @NonNull
                private final Object condition = new Object();

                @Override
                public void run()
                {
                    runnable.run();
                    done = true;
                    synchronized (condition)
                    {
                        condition.notify();
                    }
                }

                public void sync() throws InterruptedException
                {
                    boolean interrupted = false;
                    synchronized (condition)
                    {
                        // The loop covers spurious wakeups and a runnable that finishes before
                        // sync starts waiting. An interrupt does not end it, because the runnable
                        // may still be using what the caller goes on to change or release.
                        while (!done)
                        {
                            try
                            {
                                condition.wait();
                            }
                            catch (InterruptedException e)
                            {
                                interrupted = true;
                            }
                        }
                    }
                    if (interrupted)
                        Thread.currentThread().interrupt();
                }
            }

            SyncRunnable syncRunnable = new SyncRunnable();
            runOnGLThread(syncRunnable);
            syncRunnable.sync();
        }
    }
}
