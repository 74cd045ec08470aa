/*
 * Builds the common piloting HUD from the Chimera layout, with its own LocalSettingsModel and a
 * JoystickController driven by a QuadcopterJoystickHandler. The touch joysticks are linked to the
 * TouchController's one-finger listeners while they are shown and unlinked when hidden. At
 * construction, a connected gamepad means no joysticks are shown, and a SkyController means only
 * the joystick switch is shown. Lifecycle calls are relayed to the joystick controller around the
 * base class calls, and the first start enters streaming mode.
 */
package com.renrinix.freeflight.piloting.ui.chimera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.chimera.ChimeraModel;
import com.renrinix.freeflight.piloting.model.quadcopter.QuadcopterModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;
import com.renrinix.freeflight.piloting.ui.HudView;
import com.renrinix.freeflight.piloting.ui.JoystickController;
import com.renrinix.freeflight.piloting.ui.PilotingHudView;
import com.renrinix.freeflight.piloting.ui.UIController;
import com.renrinix.freeflight.piloting.ui.quadcopter.QuadcopterJoystickHandler;

/**
 * HUD of the Chimera: the common piloting HUD with the quadcopter joysticks.
 */
@SuppressLint("ViewConstructor")
public class ChimeraHudView extends PilotingHudView {

    @NonNull
    private final JoystickController<QuadcopterModel> mJoystickController;

    public ChimeraHudView(@NonNull Context context, @NonNull ViewGroup rootView, @NonNull ChimeraModel droneModel,
                          @Nullable SkyControllerModel remoteCtrlModel, @NonNull IJoystickPreferences joystickPreferences,
                          @NonNull FpvStatePreference fpvStatePreference,
                          @NonNull RelativePositionController relativePositionController,
                          @NonNull VideoStreamingController videoStreamingController, @Nullable Bundle savedInstanceState,
                          @Nullable UIController.OnBackButtonClickListener backButtonClickListener,
                          @NonNull HudView.OnSettingsButtonClickListener settingsButtonClickListener, int launchMode) {
        // Each HUD gets its own LocalSettingsModel, built from the same joystick preferences that
        // the handler reads.
        super(context, R.layout.hud_piloting_chimera, rootView, droneModel, remoteCtrlModel,
                new LocalSettingsModel(context, joystickPreferences, fpvStatePreference), relativePositionController,
                videoStreamingController, savedInstanceState, backButtonClickListener, settingsButtonClickListener,
                null, launchMode);

        final QuadcopterJoystickHandler handler = new QuadcopterJoystickHandler(context, droneModel, joystickPreferences);
        mJoystickController = new JoystickController<>(context, this, handler, joystickPreferences, false);
        // A gamepad takes precedence: when one is connected, neither the joysticks nor the switch
        // are shown here.
        if (!isGamepadConnected()) {
            if (isSkycontrollerConnected()) {
                showJoysticksSwitch();
            } else {
                showJoysticks();
            }
        }
    }

    @Override
    public void start() {
        super.start();
        mJoystickController.start();
        // The flag is cleared only here, so a later start after a stop does not enter streaming
        // mode again.
        if (mIsFirstLaunch) {
            enterStreamingMode();
            mIsFirstLaunch = false;
        }
    }

    @Override
    public void pause() {
        // The joystick controller starts after the base HUD, is paused before it and is stopped
        // after it.
        mJoystickController.pause();
        super.pause();
    }

    @Override
    public void resume() {
        super.resume();
        // Video streaming is set up again on resume only when the drone is connected.
        if (mConnectionState.isDroneConnected()) {
            initVideoStreaming();
        }
    }

    @Override
    public void stop() {
        super.stop();
        mJoystickController.stop();
    }

    @Override
    protected void showJoysticks() {
        super.showJoysticks();
        mTouchController.setOneFingerTouchListener(mJoystickController);
        mTouchController.setOneFingerDoubleTapListener(mJoystickController);
    }

    @Override
    protected void hideJoysticks() {
        super.hideJoysticks();
        // Hiding resets the joysticks and unlinks both listeners, so touches and double taps no
        // longer reach the joystick controller.
        mJoystickController.resetJoysticks();
        mTouchController.setOneFingerTouchListener(null);
        mTouchController.setOneFingerDoubleTapListener(null);
    }

    @Override
    protected boolean isFpvSupported() {
        // First-person view is not offered on this drone.
        return false;
    }

    @Override
    public void updateScreenRotation() {
        // Only the joystick controller is told about the rotation; the base implementation is not
        // called.
        mJoystickController.sendCurrentRotation();
    }
}
