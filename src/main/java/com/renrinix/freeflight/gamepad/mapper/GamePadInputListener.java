package com.renrinix.freeflight.gamepad.mapper;

import android.support.annotation.NonNull;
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
}
