/*
 * Stand-in for the drone SDK's visual target tracker (a native library). It does not analyse the
 * pictures: it keeps the target the user selected (a point or a box) and reports, frame after
 * frame, that a target is tracked.
 */
package com.renrinix.arsdk.lynx;

import android.graphics.RectF;

public class LynxManager {

    /**
     * The tracking state of one frame: whether a target is tracked.
     */
    public static class LynxResult {
        private final boolean mTracking;

        public LynxResult(boolean tracking) {
            mTracking = tracking;
        }

        public boolean isTracking() {
            return mTracking;
        }
    }

    /** Half the side of the box made around a touched point. */
    private static final float TOUCH_BOX_HALF_SIDE = 0.1f;

    private RectF mTarget;
    private boolean mStarted;

    public synchronized void start() {
        mStarted = true;
    }

    public synchronized void stop() {
        mStarted = false;
    }

    public synchronized void destroy() {
        mStarted = false;
        mTarget = null;
    }

    /** Selects the target around a point given in fractions of the frame. */
    public synchronized void setUserTouch(float x, float y) {
        mTarget = new RectF(clamp(x - TOUCH_BOX_HALF_SIDE), clamp(y - TOUCH_BOX_HALF_SIDE),
                clamp(x + TOUCH_BOX_HALF_SIDE), clamp(y + TOUCH_BOX_HALF_SIDE));
    }

    /** Selects the target inside a box given in fractions of the frame. */
    public synchronized void smartBoxing(RectF roi) {
        mTarget = new RectF(clamp(roi.left), clamp(roi.top), clamp(roi.right), clamp(roi.bottom));
    }

    /** Drops the target. */
    public synchronized void standBy() {
        mTarget = null;
    }

    /** Processes one decoded frame; returns null while stopped. */
    public synchronized LynxResult processFrame(ARCodecsComponent[] components, int width, int height, long timestamp) {
        if (!mStarted) {
            return null;
        }
        return new LynxResult(mTarget != null);
    }

    private static float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }
}
