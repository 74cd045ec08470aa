package com.renrinix.freeflight.piloting.preference;

/**
 * Joystick preferences of a Bebop; kept for the life of the process.
 */
public class BebopJoystickPreferences implements IJoystickPreferences {

    private static boolean sLeftHanded;

    @Override
    public boolean isLeftHanded() {
        return sLeftHanded;
    }
}
