package com.renrinix.freeflight.gamepad;

import android.support.annotation.NonNull;

import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;

/**
 * The SkyController 2 used as the app's gamepad: its buttons can be grabbed by the app (they then
 * reach the app as key events instead of piloting the drone).
 */
public class SkyControllerGrabableGamePad extends SkyControllerGamePad {

    public static final int TYPE = 4;

    public SkyControllerGrabableGamePad(@NonNull SkyControllerModel skyControllerModel) {
        super(skyControllerModel);
    }

    @Override
    public int getType() {
        return TYPE;
    }
}
