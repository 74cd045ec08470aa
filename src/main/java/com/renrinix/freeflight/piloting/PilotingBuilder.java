/*
 * Static factory for the piloting screen. It pairs the current drone model with a
 * PilotingController built on the core model store, a UI controller class and an activity layout.
 * buildUIController and getLayoutResId both branch on the model's runtime class, so they must stay
 * in step: Bebop and Chimera each get their own controller but share one layout, and every other
 * model falls to the fixed-wing controller and layout.
 */
package com.renrinix.freeflight.piloting;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Window;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.AutoLaunchManager;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.FollowMeManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.followme.FollowMeViewController;
import com.renrinix.freeflight.gamepad.GamePadManager;
import com.renrinix.freeflight.location.SmartLocationManager;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.PilotingController;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.chimera.ChimeraModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.preference.BebopJoystickPreferences;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;
import com.renrinix.freeflight.piloting.ui.PilotingUIController;
import com.renrinix.freeflight.piloting.ui.UIController;
import com.renrinix.freeflight.piloting.ui.bebop.BebopUIController;
import com.renrinix.freeflight.piloting.ui.chimera.ChimeraUIController;
import com.renrinix.freeflight.piloting.ui.fixedwing.FixedWingUIController;
import com.renrinix.freeflight.util.PermissionChecker;

/**
 * Builds the piloting screen of the current drone: Bebop drones (the no-drone model is one) get
 * the Bebop UI, the Chimera its own, and the other drones the fixed-wing one.
 */
final class PilotingBuilder {

    /**
     * Only static methods are offered, so the class is never instantiated.
     */
    private PilotingBuilder() {
    }

    /**
     * The returned controller keeps the given drone and remote models. It calls listener once the
     * store reports a different drone, a dummy drone or a different remote.
     */
    @NonNull
    static PilotingController buildPilotingController(@NonNull DroneModel model, @Nullable SkyControllerModel remoteCtrlModel,
                                                      @NonNull PilotingController.OnModelConfigurationChangeListener listener) {
        return new PilotingController(CoreManager.getInstance().getModelStore(), model, remoteCtrlModel, listener);
    }

    /**
     * Every controller gets the model's product and the same services, listeners, saved state and
     * launch mode, passed through unchanged. Only the Bebop branch takes the follow-me and local
     * settings extras.
     */
    @NonNull
    static PilotingUIController buildUIController(@NonNull Context context, @NonNull DroneModel model,
                                                  @Nullable SkyControllerModel remoteCtrlModel, @NonNull Window window,
                                                  @NonNull PermissionChecker permissionChecker,
                                                  @NonNull AutoLaunchManager.RegistrationChecker registrationChecker,
                                                  @NonNull SmartLocationManager smartLocationManager,
                                                  @NonNull GamePadManager gamePadManager,
                                                  @NonNull VideoStreamingController videoStreamingController,
                                                  @Nullable Bundle savedInstanceState,
                                                  @Nullable UIController.OnBackButtonClickListener onBackButtonClickListener,
                                                  @Nullable UIController.OnOrientationChangeNeededListener onOrientationChangeNeededListener,
                                                  @NonNull UIController.OnHudAccessDeniedListener onHudAccessDeniedListener,
                                                  @NonNull FollowMeViewController.FollowMeLockListener followMeLockListener,
                                                  @NonNull FpvStatePreference fpvStatePreference, int launchMode,
                                                  @NonNull FollowMeManager followMeManager) {
        // One joystick preferences object is built per call and shared. The Bebop branch hands it
        // both to its controller and to its LocalSettingsModel, and the other branches pass it
        // too.
        final IJoystickPreferences joystickPreferences = new BebopJoystickPreferences();
        // The checks run in order and the first match wins, so a model matching more than one
        // check is built as a Bebop.
        if (model instanceof BebopModel) {
            // Only this branch gets the follow-me lock listener, the follow-me manager and a
            // LocalSettingsModel. That model relays changes to the stored FPV state to its
            // listeners while it listens.
            return new BebopUIController(context, (BebopModel) model, remoteCtrlModel, window, model.getProduct(),
                    permissionChecker, registrationChecker, smartLocationManager, gamePadManager, videoStreamingController,
                    joystickPreferences, savedInstanceState, onBackButtonClickListener, onOrientationChangeNeededListener,
                    onHudAccessDeniedListener, followMeLockListener, fpvStatePreference, launchMode, followMeManager,
                    new LocalSettingsModel(context, joystickPreferences, fpvStatePreference));
        } else if (model instanceof ChimeraModel) {
            // The Chimera controller gets neither the follow-me pieces nor a LocalSettingsModel.
            return new ChimeraUIController(context, (ChimeraModel) model, remoteCtrlModel, window, model.getProduct(),
                    permissionChecker, registrationChecker, smartLocationManager, gamePadManager, videoStreamingController,
                    joystickPreferences, savedInstanceState, onBackButtonClickListener, onOrientationChangeNeededListener,
                    onHudAccessDeniedListener, fpvStatePreference, launchMode);
        }
        // Any model matching neither check lands here and is passed as a plain DroneModel.
        return new FixedWingUIController(context, model, remoteCtrlModel, window, model.getProduct(),
                permissionChecker, registrationChecker, smartLocationManager, gamePadManager, videoStreamingController,
                joystickPreferences, savedInstanceState, onBackButtonClickListener, onOrientationChangeNeededListener,
                onHudAccessDeniedListener, fpvStatePreference, launchMode);
    }

    /**
     * @return the activity layout: it holds the settings panel of the drone's kind
     */
    @LayoutRes
    static int getLayoutResId(@NonNull DroneModel model) {
        // Must agree with buildUIController: a new model kind needs a branch in both places, or
        // its controller gets a layout without the settings panel it expects.
        if (model instanceof BebopModel || model instanceof ChimeraModel) {
            return R.layout.activity_piloting;
        }
        return R.layout.activity_piloting_fixed_wing;
    }
}
