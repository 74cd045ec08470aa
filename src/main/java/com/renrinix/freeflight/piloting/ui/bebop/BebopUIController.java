/*
 * Builds the piloting screen for a Bebop drone on top of the shared piloting controller, adding a
 * Lynx controller that connects the follow-me manager, the HUD's follow-me interface and the
 * user's target selection. Target touches and boxes from the HUD reach the Lynx controller through
 * the target-change listener, and Lynx results travel back to the HUD's follow-me interface
 * through the result listener. The constructor must create the Lynx controller before building the
 * HUD, because the HUD receives it. The start, stop and destroy methods call the base class first
 * and then the Lynx controller, and destroy undoes the registrations made during construction.
 */
package com.renrinix.freeflight.piloting.ui.bebop;

import android.content.Context;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.Window;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.lynx.LynxManager;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.AutoLaunchManager;
import com.renrinix.freeflight.core.FollowMeManager;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.followme.FollowMeViewController;
import com.renrinix.freeflight.followme.LynxController;
import com.renrinix.freeflight.gamepad.GamePadManager;
import com.renrinix.freeflight.location.SmartLocationManager;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;
import com.renrinix.freeflight.piloting.ui.FollowMeControllerInterface;
import com.renrinix.freeflight.piloting.ui.FollowMeTargetChangeListener;
import com.renrinix.freeflight.piloting.ui.PilotingUIController;
import com.renrinix.freeflight.piloting.ui.UIController;
import com.renrinix.freeflight.piloting.ui.settings.QuadcopterSettingsView;
import com.renrinix.freeflight.piloting.ui.settings.SettingsAnimation;
import com.renrinix.freeflight.util.PermissionChecker;

public class BebopUIController extends PilotingUIController {

    /**
     * Created in the constructor before createHudView runs, because createHudView hands this
     * instance to the HUD; protected so subclasses can reach it.
     */
    @NonNull
    protected LynxController mLynxController;
    @NonNull
    private final LynxController.OnLynxResultListener mLynxResultListener = new LynxController.OnLynxResultListener() {

        @Override
        public void onLynxResultUpdate(@NonNull final LynxManager.LynxResult result) {
            mFollowMeControllerInterface.updateLynxResult(result);
        }
    };

    @NonNull
    private final FollowMeControllerInterface mFollowMeControllerInterface;

    @NonNull
    private final FollowMeTargetChangeListener mFollowMeTargetChangeListener = new FollowMeTargetChangeListener() {
        @Override
        public void onTargetSelected(final float x, final float y) {
            mLynxController.setUserTouch(x, y);
        }

        @Override
        public void onTargetSelected(@NonNull final RectF roi) {
            mLynxController.smartBoxing(roi);
        }

        @Override
        public void onTargetUnselected() {
            mLynxController.standBy();
        }
    };

    @NonNull
    private final QuadcopterSettingsView mSettingsView;

    @NonNull
    private final FollowMeManager mFollowMeManager;

    public BebopUIController(@NonNull final Context context, @NonNull final BebopModel droneModel,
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
                             @NonNull final FollowMeViewController.FollowMeLockListener followMeLockListener,
                             @NonNull final FpvStatePreference fpvStatePreference,
                             final int launchMode,
                             @NonNull final FollowMeManager followMeManager,
                             @NonNull final LocalSettingsModel localSettingsModel) {
        // Unlike the other piloting controllers, this one passes along the LocalSettingsModel
        // supplied by the caller instead of building a new one. The back button listener,
        // streaming controller, joystick and FPV preferences do not go to the base class; only the
        // HUD receives them.
        super(context, droneModel, remoteCtrlModel, activityWindow, productType, permissionChecker, registrationChecker, locationManager, gamePadManager, localSettingsModel, savedInstanceState, orientationChangeNeededListener, onHudAccessDeniedListener, launchMode);

        mLynxController = new LynxController(context, droneModel);
        mLynxController.setLynxResultListener(mLynxResultListener);
        // Lets the follow-me manager notify the Lynx controller directly, until destroy.
        mFollowMeManager = followMeManager;
        followMeManager.addListener(mLynxController);

        // The cast throws ClassCastException if the layout's settings_view is not a
        // QuadcopterSettingsView.
        mSettingsView = (QuadcopterSettingsView) mRootView.findViewById(R.id.settings_view);

        // The HUD is built by an overridable method. An override runs during this constructor,
        // before any field initializers of the subclass, so it may only use state that already
        // exists at this point, such as mLynxController.
        final BebopHudView bebopHudView = createHudView(context, droneModel, remoteCtrlModel, activityWindow, productType, permissionChecker, registrationChecker, locationManager, gamePadManager,
                videoStreamingController, joystickPreferences, savedInstanceState, backButtonClickListener,
                orientationChangeNeededListener, onHudAccessDeniedListener,
                followMeLockListener, fpvStatePreference, launchMode, followMeManager, localSettingsModel);

        mHudView = bebopHudView;
        mFollowMeControllerInterface = bebopHudView.getFollowMeControllerInterface();
        // Completes the round trip: selections made in the HUD now reach the Lynx controller
        // through the target-change listener.
        mFollowMeControllerInterface.setOnTargetChangeListener(mFollowMeTargetChangeListener);

        // Index 0 places the HUD first among the root's children, so it is drawn below views added
        // later, such as the settings view.
        mRootView.addView(mHudView, 0);

        // Called last, after mHudView has been assigned and attached.
        created();

    }

    protected BebopHudView createHudView(@NonNull final Context context, @NonNull final BebopModel droneModel,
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
                                         @NonNull final FollowMeViewController.FollowMeLockListener followMeLockListener,
                                         @NonNull final FpvStatePreference fpvStatePreference,
                                         final int launchMode,
                                         @NonNull final FollowMeManager followMeManager,
                                         @NonNull final LocalSettingsModel localSettingsModel) {
        // Builds the HUD with the Bebop layout and connects it to the base class's relative
        // position controller, settings button listener and FPV switch listener, plus the Lynx
        // controller and follow-me manager.
        return new BebopHudView(context, R.layout.activity_hud_piloting_bebop, mRootView, droneModel,
                remoteCtrlModel, joystickPreferences, fpvStatePreference, mRelativePositionController, videoStreamingController, mLynxController,
                savedInstanceState, backButtonClickListener, mSettingsButtonClickListener, mOnSwitchFpvButtonClickListener, followMeLockListener, followMeManager, launchMode);
    }

    @Override
    public void start() {
        super.start();
        // The Lynx controller starts only after the base class has started.
        mLynxController.start();
        // Sets the photo capture state to 0 on every start, so the state is reset each time the
        // screen becomes active.
        mDroneModel.setPhotoCaptureState(0);
    }

    @Override
    public void stop() {
        super.stop();
        mLynxController.stop();
    }

    @Override
    public void destroy() {
        super.destroy();
        // The teardown order matters: the result listener is detached first, then the controller
        // is unregistered from the follow-me manager, and only then destroyed, which undoes the
        // steps taken in the constructor.
        mLynxController.setLynxResultListener(null);
        mFollowMeManager.removeListener(mLynxController);
        mLynxController.destroy();
    }


    @Override
    public void showSettings(@Nullable final View fromView,
                             final int initialCategory) {
        super.showSettings(fromView, initialCategory);

        // The cast relies on mDroneModel being the BebopModel given to the constructor. The reveal
        // starts from fromView, which may be null, and opens at initialCategory.
        SettingsAnimation.revealSettings((BebopModel) mDroneModel, mLocalSettingsModel, mRemoteCtrlModel, mRootView,
                mSettingsView, fromView, mRelativePositionController, mProductColor, initialCategory);

        // Refreshes the input mapping once the settings reveal has begun.
        updateCurrentMapper();
    }

    @Override
    public void showSettingsView() {

        // Shows the settings panel directly without the reveal animation, passing -1 where
        // showSettings passes the caller's category.
        mSettingsView.show((BebopModel) mDroneModel, mLocalSettingsModel, mRemoteCtrlModel,
                mRelativePositionController, mProductColor, -1);

    }
}
