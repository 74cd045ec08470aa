package com.renrinix.freeflight.piloting.ui.quadcopter;

import android.content.Context;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.piloting.model.quadcopter.QuadcopterModel;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;
import com.renrinix.freeflight.piloting.ui.CameraTouchView;
import com.renrinix.freeflight.piloting.ui.JoystickController;

/**
 * Turns the joysticks and the camera gestures into quadcopter commands: the left stick gives
 * climb (gaz) and heading (yaw), the right one pitch and roll, each in percent of the maximum.
 */
public class QuadcopterJoystickHandler implements JoystickController.JoystickHandler, CameraTouchView.CameraListener {

    @NonNull
    private final QuadcopterModel mModel;
    private int mRoll;
    private int mPitch;
    private int mYaw;
    private int mGaz;

    public QuadcopterJoystickHandler(@NonNull Context context, @NonNull QuadcopterModel model,
                                     @NonNull IJoystickPreferences preferences) {
        // The joystick preferences are applied by the joystick controller, before the values get
        // here.
        mModel = model;
    }

    @Override
    public void onLeftJoystickMoved(float x, float y) {
        mYaw = percent(x);
        mGaz = percent(y);
        send();
    }

    @Override
    public void onRightJoystickMoved(float x, float y) {
        mRoll = percent(x);
        mPitch = percent(y);
        send();
    }

    @Override
    public void onScreenRotationChanged(int rotation) {
        // The sticks are read in screen coordinates, which the landscape rotation does not change.
    }

    @Override
    public void onCameraOrientationChanged(float tilt, float pan) {
        mModel.setCameraOrientation(tilt, pan);
    }

    @Override
    public void onCameraOrientationReset() {
        mModel.setCameraOrientation(0, 0);
    }

    private void send() {
        mModel.setPilotingCommand(mRoll, mPitch, mYaw, mGaz);
    }

    private static int percent(float v) {
        return Math.round(v * 100);
    }
}
