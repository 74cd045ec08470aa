/*
 * A thread-safe FIFO of Frames with hysteresis. The listener hears onHighThreshold when a push
 * brings the size up to the high threshold while the queue was low, and onLowThreshold when a
 * removal brings it down to the low threshold while it was high. All state is guarded by the
 * object's monitor: consumers block in waitFrames on wait, and each push wakes one waiter with
 * notify.
 */
package com.renrinix.freeflight.thermal;

import android.support.annotation.Nullable;
import android.util.Log;

import java.util.LinkedList;

public class FrameQueue
{
    public interface OnThresholdListener
    {
        void onLowThreshold();

        void onHighThreshold();
    }

    private static final String TAG = "FrameQueue";

    private OnThresholdListener mListener;

    private LinkedList<Frame> mList;
    private int mHighThreshold;
    private int mLowThreshold;
    private boolean isLow;

    /**
     * Equal thresholds are accepted; only a low threshold above the high one is rejected.
     */
    public FrameQueue(int lowThreshold, int highThreshold)
    {
        mList = new LinkedList<>();
        // A new queue starts low, so its first rise to the high threshold is reported.
        isLow = true;
        if (lowThreshold > highThreshold)
        {
            throw new IllegalArgumentException("high threshold must be greater than low threshold");
        }
        mLowThreshold = lowThreshold;
        mHighThreshold = highThreshold;
    }

    public synchronized void setOnThresholdListener(OnThresholdListener listener)
    {
        mListener = listener;
        // The current state is reported to a new listener immediately. As in push, a size that
        // has reached the high threshold counts as high.
        if (mListener != null)
        {
            int size = size();
            if (size >= mHighThreshold)
            {
                Log.i(TAG, "high threshold");
                isLow = false;
                listener.onHighThreshold();
            }
            else
            {
                Log.i(TAG, "low threshold");
                isLow = true;
                listener.onLowThreshold();
            }
        }
    }

    public synchronized void push(Frame frame)
    {
        mList.addLast(frame);
        int size = mList.size();

        // Exact equality suffices because each push adds one frame. With thresholds 8 and 12, the
        // 12th queued frame reports high, and nothing more is reported until removals bring the
        // size back to 8.
        if (isLow && (size == mHighThreshold))
        {
            isLow = false;
            if (mListener != null)
            {
                Log.i(TAG, "high threshold");
                mListener.onHighThreshold();
            }
        }

        // This wakes a thread blocked in waitFrames, which then re-checks the size in its loop.
        notify();
    }

    public synchronized Frame remove() throws InterruptedException
    {
        return remove(0);
    }

    /**
     * A timeout of 0 waits without limit. If a positive timeout expires with the queue still
     * empty, removeFirst throws NoSuchElementException.
     */
    public synchronized Frame remove(long timeoutMs) throws InterruptedException
    {
        waitFrames(1, timeoutMs);
        Frame frame = mList.removeFirst();
        int size = mList.size();

        if (!isLow && (size == mLowThreshold))
        {
            isLow = true;
            if (mListener != null)
            {
                mListener.onLowThreshold();
            }
        }

        return frame;
    }

    public synchronized Frame peek() throws InterruptedException
    {
        waitFrames(1);
        return mList.peekFirst();
    }

    /**
     * Unlike peek, this returns null at once on an empty queue instead of waiting.
     */
    @Nullable
    public synchronized Frame head()
    {
        return mList.peekFirst();
    }

    public synchronized int size()
    {
        return this.mList.size();
    }

    public void waitFrames(int frames) throws InterruptedException
    {
        waitFrames(frames, 0);
    }

    /**
     * Returns true once at least the requested number of frames are queued, or false if a positive
     * timeout ends first. A timeout of 0 or less waits without limit, since wait(0) blocks until
     * notified. wait releases the monitor, so push can add frames in the meantime.
     */
    public synchronized boolean waitFrames(int frames, long timeoutMs) throws InterruptedException
    {
        long endTimeMs = System.currentTimeMillis() + timeoutMs;
        while (this.mList.size() < frames)
        {
            long waitTimeMostMs = 0;
            if (timeoutMs > 0)
            {
                waitTimeMostMs = endTimeMs - System.currentTimeMillis();
                if (waitTimeMostMs <= 0)
                {
                    return false;
                }
            }
            wait(waitTimeMostMs);
        }
        return true;
    }

    public synchronized void clear()
    {
        this.mList.clear();
        // An empty queue is low again, so the next rise to the high threshold is reported. The
        // listener is not called: callers that clear restart or stop their decoder themselves.
        isLow = true;
    }
}
