package com.renrinix.freeflight.piloting.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;

/**
 * Two virtual joysticks, one on each half of the screen. A stick is centred where its finger goes
 * down; moving the finger gives values from -1 to 1 on each axis, up and right being positive.
 * By default the left stick drives climb and heading and the right one the tilt; left-handed
 * users get the opposite.
 */
public class JoystickController<T extends Model> implements TouchController.OnOneFingerTouchListener,
        TouchController.OnOneFingerDoubleTapListener {

    /**
     * Radius of the stick course, in dp.
     */
    private static final float STICK_RADIUS_DP = 60;

    /**
     * Receives the stick positions.
     */
    public interface JoystickHandler {
        /**
         * @param x right is positive
         * @param y up is positive
         */
        void onLeftJoystickMoved(float x, float y);

        void onRightJoystickMoved(float x, float y);

        void onScreenRotationChanged(int rotation);
    }

    private static final class Stick {
        final float mCenterX;
        final float mCenterY;
        final boolean mLeft;

        Stick(float centerX, float centerY, boolean left) {
            mCenterX = centerX;
            mCenterY = centerY;
            mLeft = left;
        }
    }

    @NonNull
    private final Context mContext;
    @NonNull
    private final View mHudView;
    @NonNull
    private final JoystickHandler mHandler;
    @NonNull
    private final IJoystickPreferences mPreferences;
    private final boolean mInvertPitch;
    private final float mRadiusPx;
    @NonNull
    private final SparseArray<Stick> mSticks = new SparseArray<>();
    private boolean mStarted;

    /**
     * @param invertPitch whether pushing the tilt stick up moves the drone backward
     */
    public JoystickController(@NonNull Context context, @NonNull View hudView, @NonNull JoystickHandler handler,
                              @NonNull IJoystickPreferences preferences, boolean invertPitch) {
        mContext = context;
        mHudView = hudView;
        mHandler = handler;
        mPreferences = preferences;
        mInvertPitch = invertPitch;
        mRadiusPx = STICK_RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    public void start() {
        mStarted = true;
        sendCurrentRotation();
    }

    public void pause() {
        resetJoysticks();
    }

    public void stop() {
        mStarted = false;
        resetJoysticks();
    }

    /**
     * Releases both sticks, which stops the drone's moves.
     */
    public void resetJoysticks() {
        mSticks.clear();
        mHandler.onLeftJoystickMoved(0, 0);
        mHandler.onRightJoystickMoved(0, 0);
    }

    public void sendCurrentRotation() {
        final WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        final int rotation = windowManager != null ? windowManager.getDefaultDisplay().getRotation() : Surface.ROTATION_0;
        mHandler.onScreenRotationChanged(rotation);
    }

    @Override
    public boolean onOneFingerTouch(@NonNull View view, @NonNull MotionEvent event) {
        // No piloting while the HUD is hidden under an overlay.
        if (!mStarted || mHudView.getVisibility() != View.VISIBLE) {
            return false;
        }
        final int action = event.getActionMasked();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = event.getActionIndex();
                final float x = event.getX(index);
                final boolean left = x < view.getWidth() / 2f;
                // One finger a stick: a second finger on the same half is ignored.
                if (!hasStick(left)) {
                    mSticks.put(event.getPointerId(index), new Stick(x, event.getY(index), left));
                }
                break;
            }
            case MotionEvent.ACTION_MOVE:
                for (int i = 0; i < event.getPointerCount(); i++) {
                    final Stick stick = mSticks.get(event.getPointerId(i));
                    if (stick != null) {
                        send(stick, clamp((event.getX(i) - stick.mCenterX) / mRadiusPx),
                                clamp((stick.mCenterY - event.getY(i)) / mRadiusPx));
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP: {
                final int id = event.getPointerId(event.getActionIndex());
                final Stick stick = mSticks.get(id);
                if (stick != null) {
                    mSticks.remove(id);
                    send(stick, 0, 0);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                resetJoysticks();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * A double tap releases both sticks.
     */
    @Override
    public void onOneFingerDoubleTap(float x, float y) {
        resetJoysticks();
    }

    private boolean hasStick(boolean left) {
        for (int i = 0; i < mSticks.size(); i++) {
            if (mSticks.valueAt(i).mLeft == left) {
                return true;
            }
        }
        return false;
    }

    private void send(@NonNull Stick stick, float x, float y) {
        // Left-handed users pilot the tilt with the left stick.
        final boolean tiltStick = stick.mLeft == mPreferences.isLeftHanded();
        if (tiltStick) {
            mHandler.onRightJoystickMoved(x, mInvertPitch ? -y : y);
        } else {
            mHandler.onLeftJoystickMoved(x, y);
        }
    }

    private static float clamp(float v) {
        return Math.max(-1f, Math.min(1f, v));
    }
}
