/*
 * Splits the HUD's touch stream between a one-finger listener and a two-finger listener. Each
 * gesture starts in one-finger mode: events go first to a GestureDetector, whose double tap is
 * passed to the one-finger double-tap listener, and then to the one-finger listener. A second
 * finger landing on the same half as the first switches the gesture to two-finger mode until the
 * next first finger goes down, but only when a two-finger listener is set. On that switch the
 * one-finger listener receives a synthetic cancel. Two such switches less than 400 ms apart count
 * as a two-finger double tap.
 */
package com.renrinix.freeflight.piloting.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Touch surface of the HUD. Single touches (one finger on each half of the screen, as on
 * joysticks) go to the one-finger listener; two fingers put down on the same half go to the
 * two-finger listener (the camera).
 */
public class TouchController extends View {

    /**
     * Longest gap, in event-time milliseconds, between the starts of two two-finger gestures for
     * them to count as a double tap.
     */
    private static final long TWO_FINGER_DOUBLE_TAP_TIMEOUT_MS = 400;

    public interface OnOneFingerTouchListener {
        boolean onOneFingerTouch(@NonNull View view, @NonNull MotionEvent event);
    }

    public interface OnOneFingerDoubleTapListener {
        void onOneFingerDoubleTap(float x, float y);
    }

    public interface OnTwoFingerTouchListener {
        boolean onTwoFingerTouch(@NonNull View view, @NonNull MotionEvent event);
    }

    public interface OnTwoFingerDoubleTapListener {
        void onTwoFingerDoubleTap();
    }

    @Nullable
    private OnOneFingerTouchListener mOneFingerTouchListener;
    @Nullable
    private OnOneFingerDoubleTapListener mOneFingerDoubleTapListener;
    @Nullable
    private OnTwoFingerTouchListener mTwoFingerTouchListener;
    @Nullable
    private OnTwoFingerDoubleTapListener mTwoFingerDoubleTapListener;
    @NonNull
    private final GestureDetector mGestureDetector;
    /**
     * Set when the second finger lands and cleared on the next first-finger down; while it is set,
     * events skip the gesture detector and the one-finger listener.
     */
    private boolean mTwoFingerGesture;
    /**
     * Event time of the last two-finger start that was not used up as a double tap. It is reset to
     * 0 after a double tap so that a third start is not paired with the second.
     */
    private long mLastTwoFingerTapTime;

    public TouchController(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only double tap is handled, and the detector only sees events while the gesture is in
        // one-finger mode.
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mOneFingerDoubleTapListener != null) {
                    mOneFingerDoubleTapListener.onOneFingerDoubleTap(e.getX(), e.getY());
                    return true;
                }
                return false;
            }
        });
    }

    public void setOneFingerTouchListener(@Nullable OnOneFingerTouchListener listener) {
        mOneFingerTouchListener = listener;
    }

    public void setOneFingerDoubleTapListener(@Nullable OnOneFingerDoubleTapListener listener) {
        mOneFingerDoubleTapListener = listener;
    }

    public void setTwoFingerTouchListener(@Nullable OnTwoFingerTouchListener listener) {
        mTwoFingerTouchListener = listener;
    }

    public void setTwoFingerDoubleTapListener(@Nullable OnTwoFingerDoubleTapListener listener) {
        mTwoFingerDoubleTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        // Every gesture starts in one-finger mode, so a finished two-finger gesture does not carry
        // over to the next touch.
        if (action == MotionEvent.ACTION_DOWN) {
            mTwoFingerGesture = false;
        } else if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2
                && mTwoFingerTouchListener != null && sameHalf(event)) {
            mTwoFingerGesture = true;
            // The one-finger listener lets go of the first finger.
            if (mOneFingerTouchListener != null) {
                // A copy is obtained so its action can be changed without touching the event that
                // goes on to the two-finger listener; the copy is recycled after use.
                final MotionEvent cancel = MotionEvent.obtain(event);
                cancel.setAction(MotionEvent.ACTION_CANCEL);
                mOneFingerTouchListener.onOneFingerTouch(this, cancel);
                cancel.recycle();
            }
            final long now = event.getEventTime();
            // Example: a start at 1000 ms stores 1000; a start at 1300 gives 300, which is under
            // 400, so the double tap fires and the time resets to 0. A start at 1500 instead would
            // just store 1500. Without a double-tap listener the time is always stored.
            if (now - mLastTwoFingerTapTime < TWO_FINGER_DOUBLE_TAP_TIMEOUT_MS && mTwoFingerDoubleTapListener != null) {
                mTwoFingerDoubleTapListener.onTwoFingerDoubleTap();
                mLastTwoFingerTapTime = 0;
            } else {
                mLastTwoFingerTapTime = now;
            }
        }

        if (mTwoFingerGesture) {
            // With no listener the event is still reported as consumed, so the rest of the gesture
            // keeps coming to this view.
            return mTwoFingerTouchListener == null || mTwoFingerTouchListener.onTwoFingerTouch(this, event);
        }
        mGestureDetector.onTouchEvent(event);
        // The gesture detector runs before the one-finger listener, so a double tap is reported
        // before that listener sees the same event.
        return mOneFingerTouchListener == null || mOneFingerTouchListener.onOneFingerTouch(this, event);
    }

    private boolean sameHalf(@NonNull MotionEvent event) {
        // Compares the first two pointers against the midpoint: with a width of 1000, x values 200
        // and 450 are both on the left and count as the same half; 200 and 600 do not.
        final float half = getWidth() / 2f;
        return (event.getX(0) < half) == (event.getX(1) < half);
    }
}
