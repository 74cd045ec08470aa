package com.renrinix.freeflight.piloting.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.renrinix.freeflight.core.model.DroneModel;

/**
 * Camera orientation by two fingers: sliding them up or down tilts the camera, sideways pans it,
 * and a double tap with two fingers centres it.
 */
public class CameraTouchView extends View implements TouchController.OnTwoFingerTouchListener,
        TouchController.OnTwoFingerDoubleTapListener {

    /**
     * Degrees of camera move for a slide across the whole view.
     */
    private static final float DEGREES_PER_VIEW = 90f;

    /**
     * Receives the camera orientation asked by the user, in degrees.
     */
    public interface CameraListener {
        void onCameraOrientationChanged(float tilt, float pan);

        void onCameraOrientationReset();
    }

    @Nullable
    private CameraListener mCameraListener;
    private float mStartX;
    private float mStartY;
    private float mStartTilt;
    private float mStartPan;
    private float mTilt;
    private float mPan;

    public CameraTouchView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraListener(@Nullable CameraListener listener) {
        mCameraListener = listener;
    }

    /**
     * The camera can be moved only while the drone is connected.
     */
    public void update(@NonNull DroneModel droneModel) {
        setEnabled(droneModel.getConnectionState().isDroneConnected());
    }

    @Override
    public boolean onTwoFingerTouch(@NonNull View view, @NonNull MotionEvent event) {
        if (!isEnabled() || event.getPointerCount() < 2) {
            return true;
        }
        final float x = (event.getX(0) + event.getX(1)) / 2f;
        final float y = (event.getY(0) + event.getY(1)) / 2f;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                mStartX = x;
                mStartY = y;
                mStartTilt = mTilt;
                mStartPan = mPan;
                break;
            case MotionEvent.ACTION_MOVE:
                if (view.getHeight() > 0 && view.getWidth() > 0) {
                    mTilt = mStartTilt + (mStartY - y) / view.getHeight() * DEGREES_PER_VIEW;
                    mPan = mStartPan + (x - mStartX) / view.getWidth() * DEGREES_PER_VIEW;
                    if (mCameraListener != null) {
                        mCameraListener.onCameraOrientationChanged(mTilt, mPan);
                    }
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onTwoFingerDoubleTap() {
        mTilt = 0;
        mPan = 0;
        if (isEnabled() && mCameraListener != null) {
            mCameraListener.onCameraOrientationReset();
        }
    }
}
