/*
 * Sits between the video decoder and a renderer so that only one frame is rendered at a time. Each
 * decoded frame goes straight to the downstream listener when that listener is idle and waiting.
 * Otherwise the frame is queued in a FrameQueue built with low and high levels. The renderer calls
 * rendered() when done, which on a private looper thread records the timestamp and, if a frame is
 * wanted, pulls the next one; next() asks for a frame explicitly. The two flags and the timestamps
 * are changed under the object's lock.
 */
package com.renrinix.freeflight.thermal.ui;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.util.Log;

import com.renrinix.arsdk.lynx.ARCodecsComponent;
import com.renrinix.controller.stream.UserMetadata;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.thermal.Frame;
import com.renrinix.freeflight.thermal.FrameQueue;

public class FrameProvider implements VideoStreamingController.OnFrameDecodedListener {


    /**
     * Queue levels passed to FrameQueue as low then high; setOnThresholdListener hands its
     * listener to that queue.
     */
    private final int HIGH_LEVEL = 12;
    private final int LOW_LEVEL = 8;

    @NonNull
    private FrameQueue mQueue;

    private VideoStreamingController.OnFrameDecodedListener mOnFrameDecodedListener;


    /**
     * True when the renderer wants a frame but none was handed over; it starts true, so the first
     * decoded frame bypasses the queue.
     */
    private boolean waitingFrame = true;

    /**
     * True from handing a frame to the listener until rendered() runs; no further frame is handed
     * over meanwhile.
     */
    private boolean mRendering;

    private LooperThread mLooperThread = new LooperThread();

    /**
     * Timestamp of the frame handed over last; rendered() copies it into mLastRenderedTimeStamp.
     */
    private long mCurrTimeStamp;
    private long mLastRenderedTimeStamp;


    public FrameProvider() {
        mQueue = new FrameQueue(LOW_LEVEL, HIGH_LEVEL);

        // Starts the looper thread; callers that need its handler block in getHandler until run()
        // has made it.
        mLooperThread.start();
    }

    public void setOnFrameDecodedListener(VideoStreamingController.OnFrameDecodedListener listener) {
        mOnFrameDecodedListener = listener;
    }

    public void setOnThresholdListener(FrameQueue.OnThresholdListener listener) {
        mQueue.setOnThresholdListener(listener);
    }

    @Override
    public synchronized void onFrameDecoded(@NonNull ARCodecsComponent[] arComponents,
                                            long timestamp,
                                            boolean metadataAvailable,
                                            float qW,
                                            float qX,
                                            float qY,
                                            float qZ,
                                            int videoWidth,
                                            int videoHeight,
                                            UserMetadata userMetadata) {
        debug(TAG, "_onFrameDecoded");
        // The direct path needs a listener that is set, idle and waiting; in any other case,
        // including a null listener, the frame is queued.
        if (waitingFrame && mOnFrameDecodedListener != null && !mRendering) {
            debug(TAG, "calling directly listener with " + timestamp + "ms");
            mCurrTimeStamp = timestamp;
            mRendering = true;
            // The listener runs on the decoder's calling thread while this object's lock is held.
            mOnFrameDecodedListener.onFrameDecoded(arComponents,
                    timestamp,
                    metadataAvailable,
                    qW,
                    qX,
                    qY,
                    qZ,
                    videoWidth,
                    videoHeight,
                    userMetadata);
            waitingFrame = false;
        } else {
            debug(TAG, "pushing " + timestamp + "ms");
            mQueue.push(new Frame(arComponents,
                    timestamp,
                    metadataAvailable,
                    qW,
                    qX,
                    qY,
                    qZ,
                    videoWidth,
                    videoHeight,
                    userMetadata));
        }
    }

    /**
     * Runs on the looper thread. It pops the queue head, if any, and hands it to the listener when
     * the listener is set and idle; if nothing is handed over, it sets waitingFrame so that the
     * next decoded frame goes straight through.
     */
    private synchronized void _next() {
        debug(TAG, "_next");
        Frame frame = null;
        try {
            frame = mQueue.head();
            if (frame != null) {
                mQueue.remove();
            }
        } catch (InterruptedException e) {
            // An interruption is only logged; a frame already read from head is still used below.
            debug(TAG, "interrupted while removing the frame");
        }
        if (frame != null && mOnFrameDecodedListener != null && !mRendering) {
            debug(TAG, "calling listener after pop with " + frame.getTimestamp() + "ms");
            waitingFrame = false;
            mCurrTimeStamp = frame.getTimestamp();
            mRendering = true;
            mOnFrameDecodedListener.onFrameDecoded(frame.getArComponents(),
                    frame.getTimestamp(),
                    frame.getMetadataAvailable(),
                    frame.getqW(),
                    frame.getqX(),
                    frame.getqY(),
                    frame.getqZ(),
                    frame.getVideoWidth(),
                    frame.getVideoHeight(),
                    frame.getUserMetadata());
        } else {
            if (frame == null) {
                debug(TAG, "no frame");
            }
            if (mOnFrameDecodedListener == null) {
                debug(TAG, "no frame or no decodedframelistener");
            }
            if (mRendering) {
                debug(TAG, "rendering in progress");
            }
            waitingFrame = true;

        }
    }

    /**
     * Posts _next to the looper thread instead of running it on the caller's thread.
     */
    public void next() {
        debug(TAG, "next");
        mLooperThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                _next();
            }
        });
    }

    public long getCurrentTimestampMs() {
        debug(TAG, "getCurrentTimestampMs " + mCurrTimeStamp);
        return mCurrTimeStamp;
    }

    public long getLastRenderedTimestampMs() {
        debug(TAG, "getLastRenderedTimestampMs " + mLastRenderedTimeStamp);
        return mLastRenderedTimeStamp;
    }

    /**
     * The renderer calls this when a frame is done; the work runs on the looper thread under this
     * object's lock. A frame is pulled here only if waitingFrame is set; otherwise a later next()
     * is needed.
     */
    public void rendered() {
        mLooperThread.getHandler().post(new Runnable() {
            @Override
            public void run() {
                synchronized (FrameProvider.this) {
                    mRendering = false;
                    mLastRenderedTimeStamp = mCurrTimeStamp;
                    if (waitingFrame) {
                        _next();
                    }
                }
            }
        });

    }

    /**
     * Empties the queue, drops posted next/rendered tasks, and resets both timestamps and flags.
     * Because waitingFrame ends up false, decoded frames are queued until next() is called.
     */
    public synchronized void clear() {
        debug(TAG, "clear");
        mQueue.clear();
        mLooperThread.getHandler().removeCallbacksAndMessages(null);
        mCurrTimeStamp = 0;
        mLastRenderedTimeStamp = 0;
        waitingFrame = false;
        mRendering = false;
    }

    /**
     * Ends the looper thread. Requests made afterwards are dropped.
     */
    public void release() {
        // quitSafely lets messages that are already due run before the loop stops.
        mLooperThread.getHandler().getLooper().quitSafely();
    }

    private static final String TAG = "FrameProvider";

    /**
     * Set to true to print the debug traces through Log.d.
     */
    private static final boolean DEBUG = false;

    private void debug(String tag, String msg) {
        if (DEBUG) {
            Log.d(tag, msg);
        }
    }

    /**
     * Background thread that owns its own looper. getHandler waits until run() has created the
     * handler.
     */
    private class LooperThread extends Thread {

        public Handler mHandler;

        @Override
        public void run() {
            Looper.prepare();

            // The handler is published under the same lock getHandler waits on, and notifyAll
            // wakes every waiter.
            synchronized (this) {
                mHandler = new Handler();
                notifyAll();
            }

            Looper.loop();
        }

        public synchronized Handler getHandler() {
            // An interrupt during the wait is remembered and restored once the handler exists, so
            // the caller still sees its interrupt status.
            boolean interrupted = false;
            while (mHandler == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
            return mHandler;
        }
    }


}
