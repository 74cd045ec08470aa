package com.renrinix.freeflight.gamepad.mapper;

import android.support.annotation.NonNull;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

/**
 * Receives the gamepad (or remote) input events; true means the event was consumed.
 */
public interface GamePadInputListener {

    boolean onKeyDown(int keyCode, @NonNull KeyEvent event);

    boolean onKeyUp(int keyCode, @NonNull KeyEvent event);

    boolean onGenericMotionEvent(@NonNull MotionEvent event);

    boolean onJoystickEvent(float leftJoystickX, float leftJoystickY, float rightJoystickX, float rightJoystickY,
                            float topLeftJoystickX, float topLeftJoystickY, float topRightJoystickX, float topRightJoystickY);

    boolean onTriggerEvent(float leftTriggerValue, float rightTriggerValue);

    /**
     * Hands a gamepad's joystick motion event to the listener: its sticks and hat to
     * {@link #onJoystickEvent}, its triggers to {@link #onTriggerEvent}.
     *
     * @return whether the listener consumed it
     */
    static boolean dispatchJoystickEvent(@NonNull MotionEvent event, @NonNull GamePadInputListener listener) {
        if ((event.getSource() & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK
                || event.getActionMasked() != MotionEvent.ACTION_MOVE) {
            return false;
        }
        final boolean handled = listener.onJoystickEvent(event.getAxisValue(MotionEvent.AXIS_X),
                event.getAxisValue(MotionEvent.AXIS_Y), event.getAxisValue(MotionEvent.AXIS_Z),
                event.getAxisValue(MotionEvent.AXIS_RZ), event.getAxisValue(MotionEvent.AXIS_HAT_X),
                event.getAxisValue(MotionEvent.AXIS_HAT_Y), 0, 0);
        return listener.onTriggerEvent(event.getAxisValue(MotionEvent.AXIS_LTRIGGER),
                event.getAxisValue(MotionEvent.AXIS_RTRIGGER)) || handled;
    }
}
