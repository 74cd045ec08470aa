/*
 * Fixed-wing HUD built on PilotingHudView, with its own layout and a LocalSettingsModel made from
 * the joystick and FPV preferences. On the first start it enters streaming mode and shows the FPV
 * button, then clears mIsFirstLaunch so later starts skip those steps. Each resume restarts video
 * streaming, but only when a drone is connected. It also tells the base class that the
 * SkyController remote is mandatory.
 */
package com.renrinix.freeflight.piloting.ui.skycontroller;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.ViewGroup;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;
import com.renrinix.freeflight.piloting.ui.HudView;
import com.renrinix.freeflight.piloting.ui.PilotingHudView;
import com.renrinix.freeflight.piloting.ui.UIController;

/**
 * HUD of fixed-wing drones: they are flown with the remote only, so the HUD has no touch
 * joysticks; it offers the first person view.
 */
@SuppressLint("ViewConstructor")
public class SkyControllerFixedWingHudView extends PilotingHudView {

    public SkyControllerFixedWingHudView(@NonNull Context context, @NonNull ViewGroup rootView,
                                         @NonNull DroneModel droneModel, @Nullable SkyControllerModel remoteCtrlModel,
                                         @NonNull IJoystickPreferences joystickPreferences,
                                         @NonNull FpvStatePreference fpvStatePreference,
                                         @NonNull RelativePositionController relativePositionController,
                                         @NonNull VideoStreamingController videoStreamingController,
                                         @Nullable Bundle savedInstanceState,
                                         @Nullable UIController.OnBackButtonClickListener backButtonClickListener,
                                         @NonNull HudView.OnSettingsButtonClickListener settingsButtonClickListener,
                                         @Nullable PilotingHudView.OnSwitchFpvButtonClickListener switchFpvButtonClickListener,
                                         int launchMode) {
        // Each HUD gets a new LocalSettingsModel built from the two preferences; every other
        // argument is passed to the base constructor unchanged.
        super(context, R.layout.hud_piloting_fixed_wing, rootView, droneModel, remoteCtrlModel,
                new LocalSettingsModel(context, joystickPreferences, fpvStatePreference), relativePositionController,
                videoStreamingController, savedInstanceState, backButtonClickListener, settingsButtonClickListener,
                switchFpvButtonClickListener, launchMode);
    }

    @Override
    public void start() {
        // super.start runs first so the base setup is in place before the first-launch steps.
        // mIsFirstLaunch is cleared only afterwards, so those steps do not repeat on later starts.
        super.start();
        if (mIsFirstLaunch) {
            enterStreamingMode();
            showFPVButton();
            mIsFirstLaunch = false;
        }
    }

    @Override
    public void resume() {
        super.resume();
        // Streaming is restarted only when the connection state reports a connected drone;
        // otherwise resume does just the base work.
        if (mConnectionState.isDroneConnected()) {
            initVideoStreaming();
        }
    }

    @Override
    protected boolean isSkyControllerMandatory() {
        // Always returns true, telling the base HUD that this drone needs the remote.
        return true;
    }
}
