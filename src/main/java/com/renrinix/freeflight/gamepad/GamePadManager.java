package com.renrinix.freeflight.gamepad;

import android.support.annotation.NonNull;
import android.view.InputDevice;

import java.util.HashSet;
import java.util.Set;

/**
 * Knows whether a gamepad is plugged in, and which gamepad modes are locked (1 while a
 * registration is needed, 2 while a forced update is pending).
 */
public class GamePadManager {

    @NonNull
    private final Set<Integer> mLockedModes = new HashSet<>();

    /**
     * @return whether an input device with gamepad or joystick controls is present
     */
    public boolean isGamePadConnected() {
        for (int id : InputDevice.getDeviceIds()) {
            final InputDevice device = InputDevice.getDevice(id);
            if (device == null || device.isVirtual()) {
                continue;
            }
            final int sources = device.getSources();
            if ((sources & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (sources & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                return true;
            }
        }
        return false;
    }

    public synchronized void lockGamePadMode(int mode) {
        mLockedModes.add(mode);
    }

    public synchronized void unlockGamePadMode(int mode) {
        mLockedModes.remove(mode);
    }

    public synchronized boolean isGamePadModeLocked(int mode) {
        return mLockedModes.contains(mode);
    }
}
