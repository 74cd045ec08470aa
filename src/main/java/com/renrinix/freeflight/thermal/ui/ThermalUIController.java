/*
 * Specializes the Bebop piloting UI controller by overriding its HUD factory to build a
 * ThermalHudView instead of the base HUD. The constructor forwards every argument unchanged to the
 * base controller, passing the ThermalSettingsModel as its settings model, and keeps its own copy
 * of the back-button listener. The created HUD is kept under its concrete type so restoreVideoMode
 * can reach thermal behaviour that the BebopHudView return type does not expose. restoreVideoMode
 * therefore works only after createHudView has run.
 */
package com.renrinix.freeflight.thermal.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.Window;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.core.AutoLaunchManager;
import com.renrinix.freeflight.core.FollowMeManager;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.followme.FollowMeViewController;
import com.renrinix.freeflight.gamepad.GamePadManager;
import com.renrinix.freeflight.location.SmartLocationManager;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;
import com.renrinix.freeflight.piloting.ui.UIController;
import com.renrinix.freeflight.piloting.ui.bebop.BebopHudView;
import com.renrinix.freeflight.piloting.ui.bebop.BebopUIController;
import com.renrinix.freeflight.thermal.model.ThermalSettingsModel;
import com.renrinix.freeflight.util.PermissionChecker;

public class ThermalUIController extends BebopUIController {

    /**
     * Set only in createHudView, so despite the annotation it stays null until that factory has
     * been called.
     */
    @NonNull
    ThermalHudView mThermalHudView;

    /**
     * Copy of the same listener that is also handed to the base constructor; it may be null.
     */
    @Nullable
    private UIController.OnBackButtonClickListener mOnBackButtonClickListener;

    public ThermalUIController(@NonNull final Context context, @NonNull final BebopModel bebopModel,
                               @Nullable final SkyControllerModel remoteCtrlModel, @NonNull final Window activityWindow,
                               @NonNull final ARDISCOVERY_PRODUCT_ENUM productID,
                               @NonNull final PermissionChecker permissionChecker,
                               @NonNull final AutoLaunchManager.RegistrationChecker registrationChecker,
                               @NonNull final SmartLocationManager locationManager,
                               @NonNull final GamePadManager gamePadManager,
                               @NonNull final VideoStreamingController videoStreamingController,
                               @NonNull final IJoystickPreferences joystickPreferences,
                               @Nullable final Bundle savedInstanceState,
                               @Nullable final UIController.OnBackButtonClickListener onBackButtonClickListener,
                               @Nullable final UIController.OnOrientationChangeNeededListener onOrientationChangeNeededListener,
                               @NonNull final UIController.OnHudAccessDeniedListener onHudAccessDeniedListener,
                               @NonNull final FollowMeViewController.FollowMeLockListener followMeLockListener,
                               @NonNull final FpvStatePreference fpvStatePreference,
                               final int launchMode,
                               @NonNull final FollowMeManager followMeManager,
                               @NonNull final ThermalSettingsModel settingsModel) {

        // The ThermalSettingsModel goes to the base as its settings model; createHudView later
        // casts its settings argument back to this type.
        super(context, bebopModel, remoteCtrlModel, activityWindow, productID, permissionChecker, registrationChecker,
                locationManager, gamePadManager,videoStreamingController, joystickPreferences,
                savedInstanceState, onBackButtonClickListener, onOrientationChangeNeededListener, onHudAccessDeniedListener,
                followMeLockListener, fpvStatePreference, launchMode, followMeManager, settingsModel);

        mOnBackButtonClickListener = onBackButtonClickListener;
    }

    /**
     * Overrides the base HUD factory: the result is returned as a BebopHudView for the base class,
     * while the concrete thermal reference is kept in mThermalHudView.
     */
    @Override
    protected BebopHudView createHudView(@NonNull final Context context, @NonNull final BebopModel bebopModel,
                                         @Nullable final SkyControllerModel remoteCtrlModel, @NonNull final Window activityWindow,
                                         @NonNull final ARDISCOVERY_PRODUCT_ENUM productID,
                                         @NonNull final PermissionChecker permissionChecker,
                                         @NonNull final AutoLaunchManager.RegistrationChecker registrationChecker,
                                         @NonNull final SmartLocationManager locationManager,
                                         @NonNull final GamePadManager gamePadManager,
                                         @NonNull final VideoStreamingController videoStreamingController,
                                         @NonNull final IJoystickPreferences joystickPreferences,
                                         @Nullable final Bundle savedInstanceState,
                                         @Nullable final UIController.OnBackButtonClickListener onBackButtonClickListener,
                                         @Nullable final UIController.OnOrientationChangeNeededListener onOrientationChangeNeededListener,
                                         @NonNull final UIController.OnHudAccessDeniedListener onHudAccessDeniedListener,
                                         @NonNull final FollowMeViewController.FollowMeLockListener followMeLockListener,
                                         @NonNull final FpvStatePreference fpvStatePreference,
                                         final int launchMode, @NonNull final FollowMeManager followMeManager,
                                         @NonNull final LocalSettingsModel settings) {
        // Mixes passed-in models with state inherited from the base controller (root view,
        // relative position and Lynx controllers, settings and FPV-switch click listeners); those
        // inherited fields must already be set when this runs, or null goes into the HUD. The cast
        // throws ClassCastException if the settings are anything but a ThermalSettingsModel.
        mThermalHudView = new ThermalHudView(context, mRootView, bebopModel, remoteCtrlModel,
                joystickPreferences, fpvStatePreference, mRelativePositionController,
                videoStreamingController, mLynxController, savedInstanceState,
                onBackButtonClickListener, mSettingsButtonClickListener, mOnSwitchFpvButtonClickListener,
                followMeLockListener, followMeManager, launchMode, (ThermalSettingsModel) settings);
        return mThermalHudView;
    }

    /**
     * Delegates to the thermal HUD; throws NullPointerException if called before createHudView has
     * set mThermalHudView.
     */
    public void restoreVideoMode() {
        mThermalHudView.restoreVideoMode();
    }

}
