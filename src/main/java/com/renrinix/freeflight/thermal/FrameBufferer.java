/*
 * Buffers decoded video frames and replays them to a wrapped listener at the pace of their
 * timestamps. onFrameDecoded only wraps its arguments in a Frame and pushes it onto a FrameQueue
 * with low and high thresholds of 8 and 12. start launches one thread that waits for up to 10
 * queued frames, then delivers each frame after sleeping for the gap between its timestamp and the
 * previous one. stop ends that thread through a flag and an interrupt, and clear empties the
 * queue.
 */
package com.renrinix.freeflight.thermal;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.lynx.ARCodecsComponent;
import com.renrinix.controller.stream.UserMetadata;
import com.renrinix.freeflight.core.video.VideoStreamingController;

public class FrameBufferer implements VideoStreamingController.OnFrameDecodedListener
{
    private final static String TAG = "debug_replay";
    private final static boolean DEBUG = false;

    /**
     * Up to this many frames are collected before playback begins, waiting at most WAITING_TIME_MS
     * for them.
     */
    private final int BUFFERING = 10;

    private final long WAITING_TIME_MS = 2000;

    private final int HIGH_LEVEL = 12;
    private final int LOW_LEVEL = 8;

    /**
     * This holds the timestamp of the frame being scheduled; prevTimestamp holds the one before it
     * and is reset by each start.
     */
    private long mCurrTimeStamp;
    private long prevTimestamp;

    private boolean mIsInterrupted;

    @NonNull
    private final VideoStreamingController.OnFrameDecodedListener mOnFrameDecodedListener;

    @NonNull
    private FrameQueue mQueue;

    @Nullable
    private Thread mThread;

    public FrameBufferer(@NonNull VideoStreamingController.OnFrameDecodedListener onFrameDecodedListener)
    {
        this.mOnFrameDecodedListener = onFrameDecodedListener;
        this.mQueue = new FrameQueue(LOW_LEVEL, HIGH_LEVEL);

    }

    public void setOnThresholdListener(@Nullable FrameQueue.OnThresholdListener l)
    {
        this.mQueue.setOnThresholdListener(l);
    }

    /**
     * Only one playback thread exists at a time; a call while mThread is set only logs.
     */
    public synchronized void start()
    {
        debug(TAG, "starting bufferer");
        if (this.mThread == null)
        {
            prevTimestamp = 0;
            mIsInterrupted = false;
            this.mThread = new Thread()
            {
                @Override
                public void run()
                {
                    try
                    {
                        debug(TAG, "bufferer : waiting for frames " + System.currentTimeMillis() + "ms");
                        // The result is ignored: if fewer frames arrive in time, remove below
                        // waits without limit for at least one and playback starts with it.
                        mQueue.waitFrames(BUFFERING, WAITING_TIME_MS);
                        Frame frame = mQueue.remove();
                        mCurrTimeStamp = frame.getTimestamp();
                        debug(TAG, "bufferer : got first frame with timestamp " + frame.getTimestamp() + " at " + System.currentTimeMillis() + "ms");
                        // This is the wall-clock time of the first delivery. Later frames are
                        // scheduled from it by adding timestamp gaps.
                        long nextSampleTime = System.currentTimeMillis();

                        debug(TAG, "bufferer : frame with timestamp " + frame.getTimestamp() + "ms dequeued at " + System.currentTimeMillis());
                        mOnFrameDecodedListener.onFrameDecoded(frame.getArComponents(), frame.getTimestamp(), frame.getMetadataAvailable(), frame.getqW(), frame.getqX(), frame.getqY(), frame.getqZ(), frame.getVideoWidth(), frame.getVideoHeight(), frame.getUserMetadata());
                        prevTimestamp = frame.getTimestamp();
                        while (!mIsInterrupted)
                        {
                            // The frame is peeked and removed only after delivery, so the frame
                            // being played still counts toward the queue size and the
                            // low-threshold check.
                            frame = mQueue.peek();
                            mCurrTimeStamp = frame.getTimestamp();
                            long sampleTimeDiff = mCurrTimeStamp - prevTimestamp;
                            debug(TAG, "bufferer : current timestamp " + mCurrTimeStamp + "ms");
                            debug(TAG, "bufferer : previous timestamp " + prevTimestamp + "ms");
                            debug(TAG, "bufferer : timestamp difference " + sampleTimeDiff + "ms");
                            prevTimestamp = mCurrTimeStamp;
                            // For example, if the first frame has timestamp 1000 and is delivered
                            // at wall time T, and the next has 1033, then nextSampleTime becomes
                            // T+33 and the thread sleeps for what remains of those 33 ms.
                            // Timestamps are thus treated as milliseconds.
                            nextSampleTime += sampleTimeDiff;

                            debug(TAG, "bufferer : next sample time " + nextSampleTime + "ms");

                            long now = System.currentTimeMillis();

                            debug(TAG, "bufferer : now " + now + "ms");

                            long sleepDelay = nextSampleTime - now;

                            debug(TAG, "bufferer : sleep delay " +  sleepDelay + "ms");

                            // Waits of 5 ms or less are skipped. A late frame is delivered at
                            // once; because nextSampleTime stays on the timestamp schedule, the
                            // following frames get shorter or no sleeps until that schedule is met
                            // again.
                            if (sleepDelay > 5)
                            {
                                Thread.sleep(sleepDelay);

                            }
                            else if (sleepDelay < 0)
                            {
                                debug(TAG, "bufferer : frame in late");
                            }

                            debug(TAG, "bufferer : frame with timestamp " + frame.getTimestamp() + "ms dequeued at " + System.currentTimeMillis());

                            mOnFrameDecodedListener.onFrameDecoded(frame.getArComponents(), frame.getTimestamp(), frame.getMetadataAvailable(), frame.getqW(), frame.getqX(), frame.getqY(), frame.getqZ(), frame.getVideoWidth(), frame.getVideoHeight(), frame.getUserMetadata());
                            mQueue.remove();
                        }
                    }
                    catch (InterruptedException e)
                    {
                        // interrupted by stop(): end the thread
                    }
                    debug(TAG, "end of bufferer thread");
                }
            };
            this.mThread.start();
        }
        else
        {
            debug(TAG, "bufferer already started");
        }
    }

    public synchronized void stop()
    {
        debug(TAG, "stopping bufferer");
        if (this.mThread != null)
        {
            if (this.mThread.isAlive())
            {
                // The flag ends the loop between frames. The interrupt wakes the thread from sleep
                // or from a wait inside the queue, which ends it through InterruptedException.
                this.mIsInterrupted = true;
                this.mThread.interrupt();

                try
                {
                    this.mThread.join(1000);
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }

                // If the thread outlives the one-second join, mThread is kept, so a later start
                // only logs that the bufferer is already started.
                if (this.mThread.isAlive())
                {
                    Log.e(TAG, "bufferer thread stopped but still alive");
                    return;
                }
            }
            this.mThread = null;
        }
    }

    /**
     * This does not stop the thread; with the queue empty, the playback thread blocks in the queue
     * until frames arrive again.
     */
    public void clear()
    {
        this.mQueue.clear();
        this.mCurrTimeStamp = 0;
    }

    @Override
    public void onFrameDecoded(@NonNull ARCodecsComponent[] arComponents, long timestamp, boolean metadataAvailable, float qW, float qX, float qY, float qZ, int videoWidth, int videoHeight, UserMetadata userMetadata)
    {
        this.mQueue.push(new Frame(arComponents, timestamp, metadataAvailable, qW, qX, qY, qZ, videoWidth, videoHeight, userMetadata));
    }

    private void debug(String tag, String message)
    {
        if (DEBUG)
        {
            Log.d(tag, message);
        }
    }
}
