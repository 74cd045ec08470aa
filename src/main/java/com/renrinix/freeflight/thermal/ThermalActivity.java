/*
 * A piloting screen for a thermal camera. It overrides PilotingActivity hooks to build a
 * ThermalUIController and to use a thermal layout. It also records which thermal camera it was
 * opened for. The camera id is put into the intent by getStartingIntent and read back in onCreate.
 * onSwitchPressed uses the id to leave this screen and go back to the piloting activity. When the
 * drone is connected and that camera is active, it also starts the switch to the front camera.
 */
package com.renrinix.freeflight.thermal;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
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
import com.renrinix.freeflight.piloting.PilotingActivity;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.bebop.ThermalCamState;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.preference.BebopJoystickPreferences;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.ui.PilotingUIController;
import com.renrinix.freeflight.piloting.ui.UIController;
import com.renrinix.freeflight.thermal.model.ThermalSettingsModel;
import com.renrinix.freeflight.thermal.ui.ThermalUIController;
import com.renrinix.freeflight.util.PermissionChecker;

public class ThermalActivity extends PilotingActivity {
    @NonNull
    private ThermalUIController mThermalUIController;
    @NonNull
    private BebopModel mBebopModel;
    /**
     * The thermal camera this screen serves; it is 0 when the starting intent has no id.
     */
    private byte mCamId;

    private static final String INTENT_EXTRA_THERMAL_CAM_ID = "thermal cam id";

    @NonNull
    public static Intent getStartingIntent(@NonNull final Context context, final byte camId) {
        final Intent intent = new Intent(context, ThermalActivity.class);
        intent.putExtra(INTENT_EXTRA_THERMAL_CAM_ID, camId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final Intent startIntent = getIntent();
        mCamId = startIntent.getByteExtra(INTENT_EXTRA_THERMAL_CAM_ID, (byte) 0);
    }

    /**
     * Builds a thermal settings model from a new BebopJoystickPreferences and the auto-launch
     * manager's FPV preference. It then builds a ThermalUIController that receives the same
     * joystick preferences and settings model.
     */
    @NonNull
    @Override
    protected PilotingUIController createUiController(@NonNull final Context context,
                                                      @NonNull final DroneModel droneModel,
                                                      @Nullable final SkyControllerModel remoteCtrlModel,
                                                      @NonNull final Window activityWindow,
                                                      @NonNull final PermissionChecker permissionChecker,
                                                      @NonNull final AutoLaunchManager.RegistrationChecker registrationChecker,
                                                      @NonNull final SmartLocationManager locationManager,
                                                      @NonNull final GamePadManager gamePadManager,
                                                      @NonNull final VideoStreamingController videoStreamingController,
                                                      @Nullable final Bundle savedInstanceState,
                                                      @Nullable final UIController.OnBackButtonClickListener backButtonClickListener,
                                                      @Nullable final UIController.OnOrientationChangeNeededListener orientationChangeNeededListener,
                                                      @NonNull final UIController.OnHudAccessDeniedListener onHudAccessDeniedListener,
                                                      @NonNull final FollowMeViewController.FollowMeLockListener followMeLockListener,
                                                      @NonNull final FpvStatePreference fpvStatePreference,
                                                      final int launchMode,
                                                      @NonNull final FollowMeManager followMeManager
    ) {
        // droneModel must be a BebopModel, or the cast below throws ClassCastException.
        final CoreManager coreManager = CoreManager.getInstance();
        final AutoLaunchManager autoLaunchManager = coreManager.getAutoLaunchManager();
        // This one instance is passed to both the settings model and the UI controller.
        final BebopJoystickPreferences joystickPreferences = new BebopJoystickPreferences();
        final ThermalSettingsModel settingsModel = new ThermalSettingsModel(this, joystickPreferences, autoLaunchManager.getFpvStatePreference());
        // The model is kept in a field, because onSwitchPressed later checks the connection state
        // and the thermal camera list on it.
        mBebopModel = (BebopModel) droneModel;
        // The anonymous back listener below reads this field when the button is clicked, not while
        // the controller is being built.
        mThermalUIController = new ThermalUIController(
                this,
                mBebopModel,
                remoteCtrlModel,
                getWindow(),
                mBebopModel.getProduct(),
                permissionChecker,
                registrationChecker,
                locationManager,
                gamePadManager,
                videoStreamingController,
                joystickPreferences,
                savedInstanceState,
                new UIController.OnBackButtonClickListener() {
                    @Override
                    public void onBackButtonClick() {
                        // Video mode is restored first; only then does the caller's back listener,
                        // if any, run.
                        mThermalUIController.restoreVideoMode();
                        if (backButtonClickListener != null) {
                            backButtonClickListener.onBackButtonClick();
                        }
                    }
                },
                orientationChangeNeededListener,
                onHudAccessDeniedListener,
                followMeLockListener,
                autoLaunchManager.getFpvStatePreference(),
                0,
                followMeManager,
                settingsModel);
        return mThermalUIController;
    }

    @Override
    protected int getLayoutResId(final DroneModel droneModel) {
        // The same layout is returned for any drone model.
        return R.layout.thermal_activity_main;
    }

    /**
     * Goes back through the base back handling, then starts PilotingActivity. It also starts
     * CameraSwitchActivity toward the front camera, but only if the drone is connected and the
     * camera matching mCamId reports active. The loop stops at the first match, so at most one
     * switch intent is sent.
     */
    public void onSwitchPressed(final View v) {
        super.onBackPressed();
        Intent intentToHome = new Intent(this, PilotingActivity.class);
        intentToHome.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        this.startActivity(intentToHome);
        // With no connection, the camera list is not checked and no switch is started.
        if (mBebopModel.getConnectionState().isDroneConnected()) {
            for (final ThermalCamState camState : mBebopModel.getThermalCamStateList()) {
                // A matching id is not enough; the camera must also be active.
                if (camState.getId() == mCamId && camState.isActive()) {
                    final Intent intent = CameraSwitchActivity.getSwitchToFrontStartingIntent(this, mCamId);
                    this.startActivity(intent);
                    break;
                }
            }
        }
    }
}
