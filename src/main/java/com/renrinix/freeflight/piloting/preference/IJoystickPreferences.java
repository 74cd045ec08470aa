package com.renrinix.freeflight.piloting.preference;

/**
 * How the virtual joysticks map to the drone axes.
 */
public interface IJoystickPreferences {

    /**
     * @return true when the left stick tilts the drone and the right one drives altitude and
     * heading (the opposite of the default)
     */
    boolean isLeftHanded();
}
