/*
 * Builds the piloting screen for a fixed-wing drone: it builds a LocalSettingsModel from the
 * joystick and FPV preferences, places a SkyControllerFixedWingHudView under the root layout, and
 * opens a FixedWingSettingsView either with a reveal animation or directly. The constructor
 * accepts any DroneModel, but both settings methods cast it to FixedWingModel, so callers must
 * pass one.
 */
package com.renrinix.freeflight.piloting.ui.fixedwing;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.AutoLaunchManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.gamepad.GamePadManager;
import com.renrinix.freeflight.location.SmartLocationManager;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.fixedwing.FixedWingModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;
import com.renrinix.freeflight.piloting.ui.PilotingUIController;
import com.renrinix.freeflight.piloting.ui.UIController;
import com.renrinix.freeflight.piloting.ui.settings.FixedWingSettingsView;
import com.renrinix.freeflight.piloting.ui.settings.SettingsAnimation;
import com.renrinix.freeflight.piloting.ui.skycontroller.SkyControllerFixedWingHudView;
import com.renrinix.freeflight.util.PermissionChecker;

public class FixedWingUIController extends PilotingUIController {

    /**
     * Taken from the root layout's settings_view; the cast requires that view to be a
     * FixedWingSettingsView.
     */
    @NonNull
    private final FixedWingSettingsView mSettingsView;

    /**
     * droneModel is typed only as DroneModel here, so nothing at compile time checks the
     * FixedWingModel casts made later by the settings methods.
     */
    public FixedWingUIController(@NonNull final Context context, @NonNull final DroneModel droneModel,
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
        // A new LocalSettingsModel is built from the joystick and FPV preferences, so this screen
        // does not share one with the caller.
        super(context, droneModel, remoteCtrlModel, activityWindow, productType, permissionChecker, registrationChecker,
                locationManager, gamePadManager, new LocalSettingsModel(context, joystickPreferences, fpvStatePreference),
                savedInstanceState, orientationChangeNeededListener, onHudAccessDeniedListener, launchMode);

        mSettingsView = (FixedWingSettingsView) mRootView.findViewById(R.id.settings_view);

        // The fixed-wing HUD receives both the settings button listener and the FPV switch
        // listener from the base class, along with the relative position controller and the
        // streaming controller.
        mHudView = new SkyControllerFixedWingHudView(context, mRootView, droneModel, remoteCtrlModel,
                joystickPreferences, fpvStatePreference, mRelativePositionController, videoStreamingController,
                savedInstanceState, backButtonClickListener, mSettingsButtonClickListener,
                mOnSwitchFpvButtonClickListener, launchMode);

        // Index 0 keeps the HUD drawn below the root's later children, such as the settings view.
        mRootView.addView(mHudView, 0);

        // Runs last, once the HUD has been assigned and attached.
        created();

    }

    @Override
    public void showSettings(@Nullable final View settingsButton, final int initialCategory) {
        super.showSettings(settingsButton, initialCategory);

        // The FixedWingModel cast throws ClassCastException if the constructor was given a
        // different DroneModel. The reveal starts from settingsButton, which may be null, and
        // opens at initialCategory.
        SettingsAnimation.revealSettings((FixedWingModel) mDroneModel, mLocalSettingsModel, mRemoteCtrlModel, mRootView,
                mSettingsView, settingsButton, mRelativePositionController, mProductColor, initialCategory);

        // Refreshes the input mapping after the reveal begins.
        updateCurrentMapper();
    }

    @Override
    public void showSettingsView() {
        // Shows the panel without the animation, passing -1 where showSettings passes the caller's
        // category, and uses the same FixedWingModel cast as showSettings.
        mSettingsView.show((FixedWingModel) mDroneModel, mLocalSettingsModel, mRemoteCtrlModel,
                mRelativePositionController, mProductColor, -1);
    }

}
