package com.renrinix.freeflight.piloting.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.AutoLaunchManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.gamepad.GamePadManager;
import com.renrinix.freeflight.gamepad.mapper.GamePadInputListener;
import com.renrinix.freeflight.location.SmartLocationManager;
import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.quadcopter.QuadcopterModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.ui.settings.SettingsAnimation;
import com.renrinix.freeflight.piloting.ui.settings.SettingsView;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.util.PermissionChecker;

/**
 * The piloting screen's controller: it builds what every drone shares (root view, relative
 * position, settings panel wiring, product colour), relays the activity's lifecycle and input to
 * the HUD, and opens and closes the settings panel. Subclasses build the HUD of their drone, then
 * call {@link #created()}.
 */
public abstract class PilotingUIController implements UIController {

    private static final String TAG = "FF4.Pilot";

    /**
     * The thermal camera switch screen, started by name as the home screen does.
     */
    private static final String CAMERA_SWITCH_ACTIVITY = "com.renrinix.freeflight.thermal.CameraSwitchActivity";

    @NonNull
    protected final Context mContext;
    @NonNull
    protected final ViewGroup mRootView;
    @NonNull
    protected final DroneModel mDroneModel;
    @Nullable
    protected final SkyControllerModel mRemoteCtrlModel;
    @NonNull
    protected final LocalSettingsModel mLocalSettingsModel;
    @NonNull
    protected final RelativePositionController mRelativePositionController;
    @NonNull
    protected final ProductColor mProductColor;
    @NonNull
    protected final HudView.OnSettingsButtonClickListener mSettingsButtonClickListener;
    @NonNull
    protected final PilotingHudView.OnSwitchFpvButtonClickListener mOnSwitchFpvButtonClickListener;
    @NonNull
    protected final PermissionChecker mPermissionChecker;
    @NonNull
    protected final AutoLaunchManager.RegistrationChecker mRegistrationChecker;
    @Nullable
    protected final UIController.OnOrientationChangeNeededListener mOrientationChangeNeededListener;
    @NonNull
    protected final UIController.OnHudAccessDeniedListener mOnHudAccessDeniedListener;

    /**
     * Set by the subclass constructor before it calls {@link #created()}.
     */
    protected PilotingHudView mHudView;
    @Nullable
    protected View mSettingsButton;
    @Nullable
    protected SettingsView<?, ?, ?> mSettingsView;
    private boolean mSettingsShown;
    /**
     * Whether the gamepad drives the settings panel rather than the drone.
     */
    private boolean mSettingsMapper;

    protected PilotingUIController(@NonNull Context context, @NonNull DroneModel droneModel,
                                   @Nullable SkyControllerModel remoteCtrlModel, @NonNull Window activityWindow,
                                   @NonNull ARDISCOVERY_PRODUCT_ENUM productType,
                                   @NonNull PermissionChecker permissionChecker,
                                   @NonNull AutoLaunchManager.RegistrationChecker registrationChecker,
                                   @NonNull SmartLocationManager locationManager,
                                   @NonNull GamePadManager gamePadManager,
                                   @NonNull LocalSettingsModel localSettingsModel,
                                   @Nullable Bundle savedInstanceState,
                                   @Nullable UIController.OnOrientationChangeNeededListener orientationChangeNeededListener,
                                   @NonNull UIController.OnHudAccessDeniedListener onHudAccessDeniedListener,
                                   int launchMode) {
        mContext = context;
        mDroneModel = droneModel;
        mRemoteCtrlModel = remoteCtrlModel;
        mPermissionChecker = permissionChecker;
        mRegistrationChecker = registrationChecker;
        mLocalSettingsModel = localSettingsModel;
        mOrientationChangeNeededListener = orientationChangeNeededListener;
        mOnHudAccessDeniedListener = onHudAccessDeniedListener;

        // The root of the activity's layout holds the settings panel; the HUD is added to it.
        final ViewGroup content = (ViewGroup) activityWindow.findViewById(android.R.id.content);
        mRootView = (ViewGroup) content.getChildAt(0);
        mRelativePositionController = new RelativePositionController(droneModel, locationManager);
        mProductColor = new ProductColor(context);
        mSettingsButtonClickListener = new HudView.OnSettingsButtonClickListener() {
            @Override
            public void onSettingsButtonClick(@NonNull View fromView, int settingsCategory) {
                showSettings(fromView, settingsCategory);
            }
        };
        mOnSwitchFpvButtonClickListener = new PilotingHudView.OnSwitchFpvButtonClickListener() {
            @Override
            public void onSwitchFpvButtonClick() {
                // First person view needs a screen that does not follow the phone's moves.
                if (mOrientationChangeNeededListener != null) {
                    mOrientationChangeNeededListener.onOrientationChangeNeeded(true);
                }
            }
        };
    }

    /**
     * Called by subclasses once their HUD is built and attached.
     */
    @CallSuper
    protected void created() {
        mSettingsButton = mHudView.findViewById(R.id.button_settings);
        mSettingsView = (SettingsView<?, ?, ?>) mRootView.findViewById(R.id.settings_view);
        if (mSettingsView != null) {
            mSettingsView.setVisibility(View.GONE);
            mSettingsView.setOnBackButtonClickListener(new SettingsView.OnBackButtonClickListener() {
                @Override
                public void onBackButtonClick() {
                    hideSettings();
                }
            });
        }
    }

    // region lifecycle

    @Override
    @CallSuper
    public void start() {
        // The screen hears of the settings stored on the phone while it is shown.
        mLocalSettingsModel.listenEvents(mContext, true);
        mHudView.start();
        mHudView.updateScreenRotation();
        // Where the drone must first be registered to an account, the HUD stays closed.
        if (mRegistrationChecker.checkConditionMet()) {
            Log.i(TAG, "drone registration needed, piloting denied");
            mOnHudAccessDeniedListener.onHudAccessDenied();
        }
    }

    @Override
    @CallSuper
    public void resume() {
        mHudView.resume();
    }

    @Override
    @CallSuper
    public void pause() {
        mHudView.pause();
    }

    @Override
    @CallSuper
    public void stop() {
        mLocalSettingsModel.listenEvents(mContext, false);
        mHudView.stop();
    }

    @Override
    @CallSuper
    public void destroy() {
        if (mSettingsView != null) {
            mSettingsView.onDestroy();
        }
        mHudView.destroy();
        mProductColor.destroy();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        mHudView.onSaveInstanceState(outState);
    }

    @Override
    public void lowMemory() {
        mHudView.lowMemory();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        mHudView.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        mPermissionChecker.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // endregion lifecycle

    // region back and settings

    /**
     * An open settings panel is closed first, then the HUD closes its own overlays.
     */
    @Override
    public boolean onBackPressed() {
        if (isSettingsShown()) {
            hideSettings();
            return true;
        }
        return mHudView.onBackPressed();
    }

    @Override
    public void onSettingsPressed() {
        if (isSettingsShown()) {
            hideSettings();
        } else {
            showSettings(mSettingsButton, -1);
        }
    }

    public boolean isSettingsShown() {
        return mSettingsShown && mSettingsView != null && mSettingsView.getVisibility() == View.VISIBLE;
    }

    /**
     * Opens the settings panel on a category (-1 for the first one); subclasses reveal their
     * panel after this.
     */
    @CallSuper
    public void showSettings(@Nullable View fromView, int initialCategory) {
        mSettingsShown = true;
    }

    /**
     * Shows the settings panel at once, without animation.
     */
    public abstract void showSettingsView();

    public void hideSettings() {
        mSettingsShown = false;
        if (mSettingsView != null) {
            SettingsAnimation.hideSettings(mSettingsView, mSettingsButton, new Runnable() {
                @Override
                public void run() {
                    mHudView.exitCameraSettings();
                    updateCurrentMapper();
                }
            });
        }
    }

    /**
     * Points the gamepad at the settings panel while it is shown, at the drone otherwise.
     */
    protected void updateCurrentMapper() {
        mSettingsMapper = isSettingsShown();
    }

    // endregion back and settings

    // region input

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event) {
        // The gamepad's B button closes the settings panel, as back does.
        if (mSettingsMapper && keyCode == KeyEvent.KEYCODE_BUTTON_B) {
            return onBackPressed();
        }
        return false;
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        return mSettingsMapper && keyCode == KeyEvent.KEYCODE_BUTTON_B;
    }

    /**
     * A gamepad's sticks and hat come as joystick motion events.
     */
    @Override
    public boolean onGenericMotionEvent(@NonNull MotionEvent event) {
        return GamePadInputListener.dispatchJoystickEvent(event, this);
    }

    /**
     * The gamepad's left stick drives climb and heading, the right one the tilt, as the touch
     * joysticks do.
     */
    @Override
    public boolean onJoystickEvent(float leftJoystickX, float leftJoystickY, float rightJoystickX, float rightJoystickY,
                                   float topLeftJoystickX, float topLeftJoystickY, float topRightJoystickX, float topRightJoystickY) {
        if (mSettingsMapper || !(mDroneModel instanceof QuadcopterModel)) {
            return false;
        }
        ((QuadcopterModel) mDroneModel).setPilotingCommand(percent(rightJoystickX), percent(-rightJoystickY),
                percent(leftJoystickX), percent(-leftJoystickY));
        return true;
    }

    @Override
    public boolean onTriggerEvent(float leftTriggerValue, float rightTriggerValue) {
        return false;
    }

    private static int percent(float v) {
        return Math.round(Math.max(-1f, Math.min(1f, v)) * 100);
    }

    // endregion input

    /**
     * Opens the thermal camera screen.
     *
     * @return true when this screen is to be closed
     */
    public boolean onThermalButtonClick() {
        final Intent intent = new Intent().setClassName(mContext, CAMERA_SWITCH_ACTIVITY);
        mContext.startActivity(intent);
        return true;
    }
}
