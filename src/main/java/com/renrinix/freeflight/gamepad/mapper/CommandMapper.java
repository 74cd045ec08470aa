package com.renrinix.freeflight.gamepad.mapper;

import android.content.Context;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.inputmethod.InputConnection;

import com.renrinix.freeflight.gamepad.preferences.GamePadMapping;

/**
 * Turns a gamepad's input into commands through its mapping. For screen navigation, mapped keys and
 * the left stick pushed past half way become key events sent to the mapping's input connection.
 */
public class CommandMapper {

    private static final float JOYSTICK_THRESHOLD = 0.5f;

    @NonNull
    private final GamePadMapping mMapping;
    private int mJoystickKeyCode;

    public CommandMapper(@NonNull Context context, @NonNull GamePadMapping mapping) {
        mMapping = mapping;
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (isSent(event)) {
            return false;
        }
        return send(KeyEvent.ACTION_DOWN, mMapping.getMappedKeyCode(keyCode));
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isSent(event)) {
            return false;
        }
        return send(KeyEvent.ACTION_UP, mMapping.getMappedKeyCode(keyCode));
    }

    /**
     * The left stick acts as a directional pad: a key goes down when the stick leaves the centre in
     * one direction and up when it comes back.
     */
    public boolean onJoystickEvent(float leftX, float leftY, float rightX, float rightY,
                                   float topLeftX, float topLeftY, float topRightX, float topRightY) {
        int keyCode = 0;
        if (Math.abs(leftX) >= Math.abs(leftY)) {
            if (leftX >= JOYSTICK_THRESHOLD) {
                keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            } else if (leftX <= -JOYSTICK_THRESHOLD) {
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            }
        } else if (leftY >= JOYSTICK_THRESHOLD) {
            keyCode = KeyEvent.KEYCODE_DPAD_DOWN;
        } else if (leftY <= -JOYSTICK_THRESHOLD) {
            keyCode = KeyEvent.KEYCODE_DPAD_UP;
        }
        if (keyCode == mJoystickKeyCode) {
            // While the stick holds its key down its moves are consumed, or Android would turn them into a second key.
            return keyCode != 0;
        }
        boolean handled = send(KeyEvent.ACTION_UP, mJoystickKeyCode);
        mJoystickKeyCode = keyCode;
        return send(KeyEvent.ACTION_DOWN, keyCode) || handled;
    }

    /**
     * Triggers have no navigation command.
     */
    public boolean onTriggerEvent(float left, float right) {
        return false;
    }

    /**
     * Releases the key the stick holds down.
     */
    public void clear() {
        send(KeyEvent.ACTION_UP, mJoystickKeyCode);
        mJoystickKeyCode = 0;
    }

    /**
     * The keys this mapper sends come back to the screen from the virtual keyboard; they are left
     * to the screen.
     */
    private static boolean isSent(@NonNull KeyEvent event) {
        return event.getDeviceId() == KeyCharacterMap.VIRTUAL_KEYBOARD;
    }

    private boolean send(int action, int keyCode) {
        InputConnection inputConnection = mMapping.getInputConnection();
        if (keyCode == 0 || inputConnection == null) {
            return false;
        }
        long now = SystemClock.uptimeMillis();
        // The connection hands the key to the screen and answers false whatever the screen does.
        inputConnection.sendKeyEvent(new KeyEvent(now, now, action, keyCode, 0));
        return true;
    }
}
