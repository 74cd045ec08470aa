/*
 * Builds the piloting screen for a Chimera drone: it builds a LocalSettingsModel from the joystick
 * and FPV preferences, places a ChimeraHudView under the root layout, and opens the quadcopter
 * settings view either with a reveal animation or directly. It has no follow-me or Lynx wiring and
 * overrides none of the lifecycle methods.
 */
package com.renrinix.freeflight.piloting.ui.chimera;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.AutoLaunchManager;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.gamepad.GamePadManager;
import com.renrinix.freeflight.location.SmartLocationManager;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.chimera.ChimeraModel;
import com.renrinix.freeflight.piloting.model.quadcopter.QuadcopterModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;
import com.renrinix.freeflight.piloting.ui.PilotingUIController;
import com.renrinix.freeflight.piloting.ui.UIController;
import com.renrinix.freeflight.piloting.ui.settings.QuadcopterSettingsView;
import com.renrinix.freeflight.piloting.ui.settings.SettingsAnimation;
import com.renrinix.freeflight.util.PermissionChecker;

public class ChimeraUIController extends PilotingUIController {

    /**
     * Taken from the root layout's settings_view; the cast throws ClassCastException if that view
     * is not a QuadcopterSettingsView.
     */
    @NonNull
    private final QuadcopterSettingsView mSettingsView;

    public ChimeraUIController(@NonNull final Context context, @NonNull final ChimeraModel droneModel,
                               @Nullable final SkyControllerModel remoteCtrlModel, @NonNull final Window activityWindow,
                               @NonNull final ARDISCOVERY_PRODUCT_ENUM productType,
                               @NonNull final PermissionChecker permissionChecker,
                               @NonNull final AutoLaunchManager.RegistrationChecker registrationChecker,
                               @NonNull final SmartLocationManager locationManager,
                               @NonNull final GamePadManager gamePadManager,
                               @NonNull final VideoStreamingController videoStreamingController,
                               @NonNull final IJoystickPreferences joystickPreferences,
                               @Nullable final Bundle savedInstanceState,
                               @Nullable final UIController.OnBackButtonClickListener backButtonClickListener,
                               @Nullable final UIController.OnOrientationChangeNeededListener orientationChangeNeededListener,
                               @NonNull final UIController.OnHudAccessDeniedListener onHudAccessDeniedListener,
                               @NonNull final FpvStatePreference fpvStatePreference,
                               final int launchMode) {
        // A new LocalSettingsModel is built here from the joystick and FPV preferences, so this
        // screen does not share one with the caller.
        super(context, droneModel, remoteCtrlModel, activityWindow, productType, permissionChecker, registrationChecker,
                locationManager, gamePadManager, new LocalSettingsModel(context, joystickPreferences, fpvStatePreference),
                savedInstanceState, orientationChangeNeededListener, onHudAccessDeniedListener, launchMode);

        mSettingsView = (QuadcopterSettingsView) mRootView.findViewById(R.id.settings_view);

        // The Chimera HUD gets the base class's settings button listener but no FPV switch
        // listener, unlike the Bebop and fixed-wing HUDs.
        mHudView = new ChimeraHudView(context, mRootView, droneModel, remoteCtrlModel,
                joystickPreferences, fpvStatePreference, mRelativePositionController,
                videoStreamingController, savedInstanceState, backButtonClickListener,
                mSettingsButtonClickListener, launchMode);

        // Index 0 keeps the HUD below the root's other children, such as the settings view.
        mRootView.addView(mHudView, 0);

        // Called only after mHudView has been assigned and attached.
        created();
    }

    @Override
    public void showSettings(@Nullable final View fromView, final int initialCategory) {
        super.showSettings(fromView, initialCategory);

        // The cast requires the ChimeraModel passed to the constructor to be a QuadcopterModel at
        // runtime; otherwise it throws ClassCastException. The reveal starts from fromView and
        // opens at initialCategory.
        SettingsAnimation.revealSettings((QuadcopterModel) mDroneModel, mLocalSettingsModel, mRemoteCtrlModel, mRootView,
                mSettingsView, fromView, mRelativePositionController, mProductColor, initialCategory);

        // Refreshes the input mapping after the settings reveal has started.
        updateCurrentMapper();
    }

    @Override
    public void showSettingsView() {

        // Shows the panel without the animation, passing -1 where showSettings passes the caller's
        // category.
        mSettingsView.show((QuadcopterModel) mDroneModel, mLocalSettingsModel, mRemoteCtrlModel,
                mRelativePositionController, mProductColor, -1);

    }

}
