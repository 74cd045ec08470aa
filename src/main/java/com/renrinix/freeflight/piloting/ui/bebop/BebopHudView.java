/*
 * Runs the piloting heads-up display for a BebopModel drone on top of PilotingHudView. It wires
 * touch input to a quadcopter joystick handler and a camera tilt view, and binds telemetry
 * flying-button actions to drone commands. Each model update is reflected in the telemetry, flip
 * and animation, speed preset, thermal switch and hand-launch widgets. Follow me is driven through
 * a FollowMeManager: its state callbacks reach updateFollowMeState, which swaps the streaming view
 * between a TextureView and a GLViewYUV feeding the LynxController, then reshapes the HUD through
 * updateFollowMeModeView. Overlays (follow me checking, lock tutorial, hand-launch suggestion and
 * how-to) are added to the root view, tracked in nullable fields and closed by onBackPressed in a
 * fixed priority. Manager and registration listeners are added in resume and removed in pause.
 */
package com.renrinix.freeflight.piloting.ui.bebop;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrinix.controller.video.openGL.ARRenderer;
import com.renrinix.controller.video.openGL.GLViewYUV;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.FollowMeManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.registration.RegistrationManager;
import com.renrinix.freeflight.core.video.TextureViewSurfaceTextureDefaultListener;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.followme.FollowMeDroneRequests;
import com.renrinix.freeflight.followme.FollowMeRegistrationManager;
import com.renrinix.freeflight.followme.FollowMeViewController;
import com.renrinix.freeflight.followme.LynxController;
import com.renrinix.freeflight.piloting.PilotingActivity;
import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.piloting.alert.Alert;
import com.renrinix.freeflight.piloting.alert.AlertContainer;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.bebop.Accessory;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.quadcopter.QuadcopterModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.preference.BebopPilotingPresetsValues;
import com.renrinix.freeflight.piloting.preference.FollowMePreference;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;
import com.renrinix.freeflight.piloting.preference.InterfacePreference;
import com.renrinix.freeflight.piloting.ui.CameraTouchView;
import com.renrinix.freeflight.piloting.ui.FollowMeControllerInterface;
import com.renrinix.freeflight.piloting.ui.HudView;
import com.renrinix.freeflight.piloting.ui.JoystickController;
import com.renrinix.freeflight.piloting.ui.PilotingHudView;
import com.renrinix.freeflight.piloting.ui.TouchController;
import com.renrinix.freeflight.piloting.ui.UIController;
import com.renrinix.freeflight.piloting.ui.followme.FollowMeCheckingView;
import com.renrinix.freeflight.piloting.ui.followme.FollowMeFirstUseView;
import com.renrinix.freeflight.piloting.ui.followme.FollowMeLockTutoView;
import com.renrinix.freeflight.piloting.ui.handlaunch.HandLaunchHowToView;
import com.renrinix.freeflight.piloting.ui.handlaunch.HandLaunchSuggestionView;
import com.renrinix.freeflight.piloting.ui.quadcopter.QuadcopterJoystickHandler;
import com.renrinix.freeflight.piloting.ui.settings.camera.CameraSettingsHudView;
import com.renrinix.freeflight.piloting.widget.DroneFlyingButtonView;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.MetricsServant;
import com.renrinix.freeflight.util.ui.ThemeTintDrawable;
import com.renrinix.freeflight.view.FixedRatioTextureView;

import java.util.ArrayList;
import java.util.List;

/**
 * Suppresses the lint check for custom views that lack the standard (Context, AttributeSet)
 * constructor; this view has only the long constructor below, so it is built from code and cannot
 * be inflated from an XML layout.
 */
@SuppressLint("ViewConstructor")
public class BebopHudView extends PilotingHudView {

    /**
     * Tag for the debug logs written when the flip and speed buttons are clicked.
     */
    static private final String TAG = "BebopHudView";

    /**
     * Keys used to known if the "how to hand launch" and "an hand launch suggestion" wasn't yet displayed.
     */
    static private final String HAND_LAUNCH_HOW_TO_NEVER_DISPLAYED_KEY = "hand_launch_how_to_never_displayed";
    /**
     * Both keys read as true when absent from mPreferences. They are written false only when the
     * user activates, cancels or acknowledges the matching view; closing a view with back leaves
     * its key true, so that view is offered again the next time the HUD is constructed.
     */
    static private final String HAND_LAUNCH_SUGGESTION_NEVER_DISPLAYED_KEY = "hand_launch_suggestion_never_displayed";

    /**
     * Saved instance state keys.
     */
    static private final String FOLLOW_ME_STATE = "follow me state";
    /**
     * Written by onSaveInstanceState only while the checking or lock tutorial overlay is open;
     * when the key is absent, the constructor reads FOLLOW_ME_INIT_NONE and reopens no overlay.
     */
    static private final String SAVED_STATE_FOLLOW_ME_INIT_VIEW = "follow_me_init_view";
    static private final String WAIT_GPS_ALREADY_DISPLAYED = "wait gps already displayed";

    /**
     * Follow me init view saved in the instance state: none / wait gps / lock tutorial.
     */
    static private final int FOLLOW_ME_INIT_NONE = 0;
    /**
     * WAIT_GPS reopens the checking view and starts GPS requirement watching; LOCK_TUTO reopens
     * the lock tutorial. If both overlays are open at save time, WAIT_GPS wins because the
     * checking view is tested first.
     */
    static private final int FOLLOW_ME_INIT_WAIT_GPS = 1;
    static private final int FOLLOW_ME_INIT_LOCK_TUTO = 3;

    /**
     * Stagger step passed as an animation start offset in milliseconds: expandFlipMenu gives the
     * five flip items offsets of 25, 50, 75, 100 and 125.
     */
    static private final int SINGLE_FLIP_MENU_ITEM_APPARITION_TIME = 25;

    @NonNull
    private final BebopHudView.FollowMeListener mFollowMeListener;
    @NonNull
    private final CameraTouchView mCameraTouchView;
    @NonNull
    private final ViewGroup mContentView;
    @NonNull
    private final View mSeekBarLayout;
    @NonNull
    private final View mButtonsLayout;
    @NonNull
    private final LinearLayout mFlipListMenu;
    @NonNull
    protected final ImageButton mFollowMeModeButton;
    @NonNull
    private View mFlightPlanClosePanel;
    @NonNull
    private View mFlightPlanOptionsView;
    @Nullable
    private ImageButton mFlipFrontButton;
    @Nullable
    private ImageButton mFlipBackButton;
    @Nullable
    private ImageButton mFlipLeftButton;
    @Nullable
    private ImageButton mFlipRightButton;
    @Nullable
    private ImageButton mNoFlipButton;
    @NonNull
    private final JoystickController<QuadcopterModel> mJoystickController;
    @NonNull
    private final FollowMePreference mFollowMePreference;
    @NonNull
    private final FollowMeViewController mFollowMeViewController;
    @NonNull
    private final ImageButton mFlipMenuButton;
    @Nullable
    private Drawable mLastFlipMenuBackground;
    @Nullable
    private View mSpeedButton;
    @Nullable
    private ImageView mSpeedButtonIcon;
    @NonNull
    private final FollowMeFirstUseView mFollowMeFirstUseView;
    @NonNull
    private final HandLaunchSuggestionListener mHandLaunchSuggestionListener;
    @NonNull
    private final HandLaunchHowToListener mHandLaunchHowToListener;
    @Nullable
    private HandLaunchSuggestionView mHandLaunchSuggestionView;
    @Nullable
    private HandLaunchHowToView mHandLaunchHowToView;
    @NonNull
    private ImageView mHandLaunchImageView;
    @Nullable
    private AnimationDrawable mHandLaunchAnimationDrawable;
    @NonNull
    private TextView mHandLaunchAlertTextView;
    /**
     * Built near the end of the constructor; showJoysticks tolerates it being null.
     */
    private AnimationViewController mAnimationViewController;
    @Nullable
    private ImageButton mThermalSwitchButton;
    @Nullable
    private View mLeftColumn;
    @Nullable
    private View mRecordingButtonsContainer;
    /**
     * Toggled by the inline flip button listener and by showFlipList, and cleared when a flip item
     * is picked; it must match the flip list visibility for showFlipList to toggle correctly.
     */
    private boolean mFlipMenuOpened;
    /**
     * Changed only by showAnimationsButtons, which acts only when the requested value differs from
     * this flag.
     */
    private boolean mAnimationsButtonsVisible;
    private boolean mSpeedMenuOpened;
    /**
     * updateFlipButton redraws only on a change, so a first reported direction of FLIP_NONE keeps the icon
     * set by the layout.
     */
    private int mFlipDirection = BebopModel.FLIP_NONE;
    /**
     * Last animation availability seen. updateAnimationView swaps the flip button's click listener
     * only when this value changes, so an initial reported value of 0 keeps the listener installed
     * by initBebopButtonsOnClickListeners.
     */
    private int mAnimationsAvailability = 0;
    /**
     * The current follow me state.
     */
    protected int mFollowMeState = 0;
    /**
     * The follow me lock tutorial view, or {@code null} when not displayed.
     */
    @Nullable
    private FollowMeLockTutoView mFollowMeLockTutoView;
    /**
     * Whether the follow me locked mode is entered.
     */
    protected boolean mLockedForFollowMe;
    /**
     * The drone piloting (follow) mode.
     */
    private int mFollowMode = 0;
    /**
     * The drone motion state.
     */
    protected int mMotionState = -1;
    /**
     * The drone piloted POI status.
     */
    private int mPilotedPOIStatus = -1;
    /**
     * The drone move to status.
     */
    private int mMoveToStatus = -1;
    /**
     * The preset mode.
     */
    private int mPresetMode = -1;
    @NonNull
    /**
     * The models accessories list.
     */
    private Iterable<? extends Accessory> mAccessories = new ArrayList<>();
    /**
     * The follow me checking init view, or {@code null} when not displayed.
     */
    @Nullable
    protected FollowMeCheckingView mFollowMeCheckingView;
    /**
     * Installed on the flip menu button once the model reports that no animations are available;
     * it opens or closes the flip list through showFlipList.
     */
    private final OnClickListener mFlipOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            Log.d(TAG, "click on flip menu button");

            showFlipList(!mFlipMenuOpened);
        }
    };
    /**
     * Flips the stored preset mode and pushes the matching preset values to the drone; the switch
     * has only a default branch, so every clicked view id takes the same path.
     */
    private final OnClickListener mSpeedOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            Log.d(TAG, "click on speed button");

            switch (v.getId()) {
                default: {
                    /* Toggle between the two preset modes. */
                    int presetmode = mLocalSettingsModel.getPresetModePreference().getPresetMode();
                    // 0 becomes 1 and 1 becomes 0; any other stored value passes through unchanged
                    // and is written back and applied again as is.
                    if (presetmode == 1) {
                        presetmode = 0;
                    } else if (presetmode == 0) {
                        presetmode = 1;
                    }

                    mLocalSettingsModel.getPresetModePreference().setPresetMode(presetmode);

                    // The preset values are read from the context on each click and applied to the
                    // drone for the new mode; the icon is then refreshed from the stored
                    // preference, not from the local variable.
                    final BebopPilotingPresetsValues bebopPilotingPresetsValues = new BebopPilotingPresetsValues(mContext);
                    BebopPilotingPresetsValues.applyValues(presetmode, bebopPilotingPresetsValues, (BebopModel) mDroneModel);
                    updateSpeedButton(mLocalSettingsModel.getPresetModePreference().getPresetMode());
                    break;
                }
            }
        }
    };
    /**
     * Installed on the flip menu button once animations become available; it shows or hides the
     * animation buttons.
     */
    private final OnClickListener mAnimationsOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            showAnimationsButtons(!mAnimationsButtonsVisible);
        }
    };
    /**
     * The listener used by mDroneModel.
     */
    @NonNull
    private final Model.Listener mDroneModelListener = new Model.Listener() {

        // Registered by startListeningFollowMeGps and removed by stopListeningFollowMeGps. On each
        // model change, it acts only while the drone is connected, the HUD is in look at (state 3)
        // and a requirement container exists.
        @Override
        public void onChange() {
            /* Check if the drone is connected and in state lookat. */
            final boolean droneConnected = mDroneModel.getConnectionState().isDroneConnected();
            // Requirements are checked against followMeStateToPilotingMode(1), which returns 2:
            // the piloting mode of geo follow, the mode this check leads into.
            final boolean isInLookAt = mFollowMeState == 3;

            /* Check follow me requirement. */
            final FollowMeDroneRequests followMeDroneRequests = mDroneModel.getFollowMeRequirementContainer();

            /* If the drone is connected and in lookat... */
            if ((droneConnected && isInLookAt) && (followMeDroneRequests != null)) {
                /* Try to get the current followme drone requirements. */
                final boolean badDroneGpsAccuracy = followMeDroneRequests.hasOneRequestType(followMeStateToPilotingMode(1), FollowMeDroneRequests.REQUEST_DRONE_GPS_ACCURACY);
                final boolean badDeviceGpsAccuracy = followMeDroneRequests.hasOneRequestType(followMeStateToPilotingMode(1), FollowMeDroneRequests.REQUEST_DEVICE_GPS_ACCURACY);
                final boolean barometerMissing = followMeDroneRequests.hasOneRequestType(followMeStateToPilotingMode(1), FollowMeDroneRequests.REQUEST_BAROMETER);

                // With show-on-error set, good drone and device GPS and no checking view open, the
                // disclaimer counts as agreed at once: geo follow starts without showing the
                // checking view. A missing barometer does not block this step.
                if (mFollowMePreference.getShowOnError()
                        && (!badDroneGpsAccuracy
                        && !badDeviceGpsAccuracy
                        && mFollowMeCheckingView == null)) {
                    mFollowMeListener.onDisclaimerAgreed();
                }

                // With show-on-error set, any GPS accuracy failure opens the checking view;
                // showFollowMeChecking does nothing if the view is already open.
                if (mFollowMePreference.getShowOnError()
                        && (badDroneGpsAccuracy || badDeviceGpsAccuracy)) {
                    showFollowMeChecking();
                }

                /* On checking view, set indicator value according to lookat drone requirements. */
                if (mFollowMeCheckingView != null) {
                    // The checking view may have been created just above, so it is updated on the
                    // same change. Each indicator is good when the matching request is absent.
                    mFollowMeCheckingView.updateDroneGpsStatus(!badDroneGpsAccuracy);
                    mFollowMeCheckingView.updateDeviceGpsStatus(!badDeviceGpsAccuracy);
                    mFollowMeCheckingView.updateBarometerStatus(!barometerMissing);
                }
            }
        }
    };
    /**
     * The follow me registration is used for subscriptions / trials / promotions / etc ...
     */
    @NonNull
    protected final FollowMeRegistrationManager mFollowMeRegistrationManager;
    /**
     * The listener used by the follow me registration.
     */
    @NonNull
    private final RegistrationManager.RegistrationListener mFollowMeRegistrationListener = new RegistrationManager.RegistrationListener() {

        // Every registration callback, whatever its error code, goes through
        // followMeInformationChanged.
        @Override
        public void onTrialStartEnded(int error) {
            followMeInformationChanged();
        }

        @Override
        public void onPromotionStartEnded(int error) {
            followMeInformationChanged();
        }

        @Override
        public void onRegistrationInformationChanged() {
            followMeInformationChanged();
        }

        @Override
        public void onPurchaseInformationChanged() {
            followMeInformationChanged();
        }

        // When any follow me state is active but registration is no longer activated, the HUD
        // leaves follow me through enterStreamingMode; otherwise it only redraws the mode view for
        // the current state.
        private void followMeInformationChanged() {
            /* If we’re currently in follow me mode and the user is not activated... */
            if (mFollowMeManager.isInAnyFollowMeState() && !mFollowMeRegistrationManager.isActivated()) {
                /* Go to streaming mode. */
                enterStreamingMode();
            } else {
                updateFollowMeModeView(mFollowMeState);
            }
        }
    };
    /**
     * The follow me manager.
     */
    @NonNull
    protected final FollowMeManager mFollowMeManager;
    /**
     * Listener of the follow me locked mode.
     */
    @NonNull
    private final FollowMeViewController.FollowMeLockListener mFollowMeLockListener = new FollowMeViewController.FollowMeLockListener() {
        // mLockedForFollowMe is set before updatePilotingModeNavigationButtons so that call hides
        // the mode and back buttons.
        @Override
        public void onLockedModeEntered() {
            mLockedForFollowMe = true;
            updatePilotingModeNavigationButtons();

            mTelemetryUiController.onLockedModeEntered();

            /* Hide the top toolbar, joysticks, nav buttons and animation buttons. */
            mPilotingToolbarView.setVisibility(View.GONE);
            mRecordingView.setVisibility(View.GONE);
            mSettingsButton.setVisibility(View.GONE);
            mReturnHomeButton.setVisibility(View.GONE);
            mRecordingPictureButtonView.setVisibility(View.GONE);
            hideJoysticksSwitch();
            showAnimationsButtons(false);

            // onLockedModeExited shows the joysticks again under the same unchecked-switch
            // condition, so hiding and showing stay paired.
            if(!mShowJoysticksSwitchView.isChecked()) {
                hideJoysticks();
            }
        }

        @Override
        public void onLockedModeExited() {
            mTelemetryUiController.onLockedModeExited();

            /* Show again the top toolbar, joysticks, nav buttons and animation buttons. */
            mPilotingToolbarView.setVisibility(View.VISIBLE);
            mRecordingView.setVisibility(View.VISIBLE);
            mSettingsButton.setVisibility(View.VISIBLE);
            mReturnHomeButton.setVisibility(View.VISIBLE);
            mRecordingPictureButtonView.setVisibility(View.VISIBLE);

            // Cleared after the toolbar views are restored, so updatePilotingModeNavigationButtons
            // shows the back button again.
            mLockedForFollowMe = false;
            updatePilotingModeNavigationButtons();
            // Restores the animation buttons to the visibility the follow me view controller last
            // recorded, rather than to a fixed state.
            showAnimationsButtons(mFollowMeViewController.isAnimationsButtonsDisplayed());
            if (mFollowMeState == 3) {
                showJoysticksSwitch();
            }
            if(!mShowJoysticksSwitchView.isChecked()) {
                showJoysticks();
            }
        }
    };
    /**
     * The lynx controller, notified of decoded frames in follow me.
     */
    @NonNull
    private LynxController mLynxController;
    /**
     * Installed in start and removed in stop. The drone is sent the new framing percentages once,
     * when the gesture ends, and not during it.
     */
    private FollowMeViewController.FollowMeReframingListener mReframingListener = new FollowMeViewController.FollowMeReframingListener() {
        @Override
        public void startReframing() {
            mButtonsLayout.setVisibility(View.GONE);
        }

        @Override
        public void stopReframing(int newPercentX, int newPercentY) {
            mButtonsLayout.setVisibility(View.VISIBLE);
            mDroneModel.requestFollowMeReframing(newPercentX, newPercentY);
        }
    };
    /**
     * The click listener action used between engage drone / stop looking at target / etc ...
     */
    @NonNull
    private final FollowMeViewController.FollowMeClickListener mFollowMeClickListener = new FollowMeViewController.FollowMeClickListener() {
        // Stop in look at delegates to the view controller, which ends the look-at target
        // tracking.
        @Override
        public void onStopClicked() {
            mFollowMeViewController.stopLookAt();
        }

        @Override
        public void onFollowClicked() {
            /* Check the drone connection state. */
            final boolean droneConnected = mDroneModel.getConnectionState().isDroneConnected();

            // Nothing happens when the drone is disconnected: no checking view and no requirement
            // watching.
            if (droneConnected) {
                /* If the user didn’t enable to show follow me checking on error state... */
                if (!mFollowMePreference.getShowOnError()) {
                    /* Show the follow me checking. */
                    showFollowMeChecking();
                }

                /* Start to watch drone follow me requirements. */
                startListeningFollowMeGps();
            }
        }

        @Override
        public void onStopFollowClicked() {
            // Stopping an active follow returns to look at (3), not to the normal state.
            changeFollowMeState(3);
        }
    };

    /**
     * Follow me state changes listener.
     */
    @NonNull
    private final FollowMeManager.Listener mFollowMeManagerListener = new FollowMeManager.Listener() {
        // All follow me state changes from the manager reach the HUD here, but only between resume
        // and pause, while this listener is registered.
        @Override
        public void onStateChanged(int state) {
            updateFollowMeState(state);
        }
    };

    /**
     * Builds the HUD from the layout resource inside rootView. It relies on inherited fields such
     * as mTelemetryUiController, mInterfacePreference and mPreferences. The order of steps
     * matters: the touch controller must be assigned before listeners are attached to it, the
     * follow me view controller needs the touch and telemetry controllers, and the saved follow me
     * state is read before joysticks and the joystick switch are shown.
     */
    public BebopHudView(@NonNull Context context, @LayoutRes int res,
                        @NonNull ViewGroup rootView,
                        @NonNull BebopModel droneModel,
                        @Nullable SkyControllerModel remoteCtrlModel,
                        @NonNull IJoystickPreferences joystickPreferences,
                        @NonNull FpvStatePreference fpvStatePreference,
                        @NonNull RelativePositionController relativePositionController,
                        @NonNull VideoStreamingController videoStreamingController,
                        @NonNull LynxController lynxController,
                        @Nullable Bundle savedInstanceState,
                        @Nullable UIController.OnBackButtonClickListener backButtonClickListener,
                        @NonNull HudView.OnSettingsButtonClickListener settingsButtonClickListener,
                        @NonNull PilotingHudView.OnSwitchFpvButtonClickListener switchFpvButtonClickListener,
                        @NonNull FollowMeViewController.FollowMeLockListener followMeLockListener,
                        @NonNull FollowMeManager followMeManager,
                        int launchMode
    ) {

        // A fresh LocalSettingsModel is created for each HUD from the joystick and FPV
        // preferences.
        super(context, res, rootView,
                droneModel, remoteCtrlModel,
                new LocalSettingsModel(context, joystickPreferences, fpvStatePreference),
                relativePositionController, videoStreamingController,
                savedInstanceState,
                backButtonClickListener, settingsButtonClickListener, switchFpvButtonClickListener,
                launchMode);

        /* Initializes model. */
        mLynxController = lynxController;

        /* Initializes follow me. */
        mFollowMeRegistrationManager = CoreManager.getInstance().getFollowMeRegistrationManager();
        // The registration manager comes from the CoreManager singleton, while the follow me
        // manager is supplied by the caller.
        mFollowMeManager = followMeManager;
        mFollowMeListener = new FollowMeListener();

        mContentView = (ViewGroup) findViewById(R.id.hud_piloting_content);
        mCameraTouchView = (CameraTouchView) findViewById(R.id.camera_controller_view);
        // mTouchController is an inherited field assigned here, before any of the joystick and
        // camera wiring that dereferences it.
        mTouchController = (TouchController) findViewById(R.id.touch_controller_view);
        mButtonsLayout = findViewById(R.id.layout_piloting_buttons);
        mFlipListMenu = (LinearLayout)findViewById(R.id.layout_flip_list_menu);
        mFollowMeModeButton = (ImageButton)findViewById(R.id.hud_piloting_followme_mode);
        mFlightPlanClosePanel = findViewById(R.id.hud_piloting_flightplan_close_panel);
        mFlightPlanOptionsView = findViewById(R.id.hud_piloting_flightplan_options);

        mSeekBarLayout = findViewById(R.id.layout_slider_altitude);

        mFlipMenuButton = (ImageButton)findViewById(R.id.button_flip_menu);
        // The flip menu button starts hidden and becomes visible when updateFollowMeModeView
        // handles a follow state other than 0 and 3.
        mFlipMenuButton.setVisibility(View.GONE);
        mSpeedButton = findViewById(R.id.button_speed);
        mSpeedButtonIcon = (ImageView) findViewById(R.id.button_speed_icon);
        mSpeedButton.setOnClickListener(mSpeedOnClickListener);

        mFollowMeFirstUseView = (FollowMeFirstUseView) findViewById(R.id.layout_follow_me_first_use);

        /* Tint the flip menu button on pre-Lollipop devices. */
        fixPreLollipopTheme(context);

        /* Initialize Joystick controller. */
        final QuadcopterJoystickHandler rc = new QuadcopterJoystickHandler(context, droneModel, joystickPreferences);
        // One QuadcopterJoystickHandler serves as the joystick handler and as the camera tilt
        // listener, so both touch paths drive the same drone model.
        mJoystickController = new JoystickController<QuadcopterModel>(context, this, rc, joystickPreferences, false);
        mTouchController.setOneFingerTouchListener(mJoystickController);
        mTouchController.setOneFingerDoubleTapListener(mJoystickController);

        /* Initialize the camera tilt controller */
        mTouchController.setTwoFingerDoubleTapListener(mCameraTouchView);
        mTouchController.setTwoFingerTouchListener(mCameraTouchView);
        mCameraTouchView.setCameraListener(rc);

        /* Whether a gamepad or a SkyController is connected. */
        final boolean canShowJoysticksSwitch = isGamepadConnected() || isSkycontrollerConnected();

        // canShowJoysticksSwitch is computed once here, so the follow me view controller keeps the
        // gamepad or SkyController state of construction time.
        mFollowMePreference = FollowMePreference.getInstance(context);
        mFollowMeViewController = new FollowMeViewController(
                context, this,
                droneModel,
                remoteCtrlModel,
                canShowJoysticksSwitch,
                mTouchController,
                mTelemetryUiController,
                mFollowMeFirstUseView, mFollowMeClickListener,
                followMeLockListener, mFollowMeLockListener);

        // Replaces the inherited preference listener with the subclass that handles the hand
        // launch key itself and passes every other key to the base handler.
        mPreferenceChangeListener = new OnSharedPreferenceChangeListener();

        mHandLaunchSuggestionListener = new HandLaunchSuggestionListener();
        mHandLaunchHowToListener = new HandLaunchHowToListener();

        initBebopButtonsOnClickListeners();
        // With FLIP_NONE reported, updateFlipButton sees no change and keeps the icon set by the
        // layout.
        updateFlipButton(droneModel.getCurrentFlipDirection());
        updateSpeedButton(mLocalSettingsModel.getPresetModePreference().getPresetMode());
        updatePilotingModeNavigationButtons();

        mHandLaunchImageView = (ImageView) findViewById(R.id.image_hud_piloting_hand_launch_animation);
        // Tolerates layouts without the hand launch image; when present, it receives the hand
        // launch animation drawable.
        if (mHandLaunchImageView != null) {
            Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.hand_launch_anim);
            mHandLaunchImageView.setImageDrawable(drawable);
            // Only an AnimationDrawable can be started and stopped later; any other drawable
            // leaves mHandLaunchAnimationDrawable null.
            if (drawable instanceof AnimationDrawable) {
                mHandLaunchAnimationDrawable = (AnimationDrawable) drawable;
            }
        }

        mHandLaunchAlertTextView = (TextView) findViewById(R.id.text_hud_piloting_hand_launch_alert);
        if (mHandLaunchAlertTextView != null) {
            FontUtils.applyFont(mContext, mHandLaunchAlertTextView);
        }

        // Onboarding is offered only when the drone exposes the motion detection setting: with
        // hand launch disabled, the suggestion is shown until answered; with it enabled, the
        // how-to is shown until acknowledged.
        if (droneModel.getMotionDetectionState().isSettingAvailable()) {
            if (!mInterfacePreference.getHandLaunchEnabled()) {
                if (mPreferences.getBoolean(HAND_LAUNCH_SUGGESTION_NEVER_DISPLAYED_KEY, true)) {
                    showHandLaunchSuggestionView();
                }
            } else if (mPreferences.getBoolean(HAND_LAUNCH_HOW_TO_NEVER_DISPLAYED_KEY, true)) {
                showHandLaunchHowToView();
            }
        }
        // Apply the initial hand launch setting.
        mPreferenceChangeListener.onSharedPreferenceChanged(mInterfacePreference.getSharedPreferences(), InterfacePreference.HAND_LAUNCH_KEY);

        // The animation buttons controller is built after the hand launch setup, so the
        // updateMotionState call made just before it runs with it still null.
        ViewGroup animationsButtonsLayout = (ViewGroup) findViewById(R.id.hud_piloting_animations_buttons);
        mAnimationViewController = new AnimationViewController(animationsButtonsLayout,
                droneModel, new MetricsServant(context.getResources()));

        // mFollowMeState is restored directly, without updateFollowMeState, so no stream switch
        // happens here; resume later builds the GL stream when the restored state is not 0.
        if (savedInstanceState != null) {
            mFollowMeState = savedInstanceState.getInt(FOLLOW_ME_STATE, 0);
            int followMeInitView = savedInstanceState.getInt(SAVED_STATE_FOLLOW_ME_INIT_VIEW, FOLLOW_ME_INIT_NONE);
            switch (followMeInitView) {
                case FOLLOW_ME_INIT_WAIT_GPS: {
                    // showFollowMeChecking already starts requirement watching when it creates the
                    // view, and startListeningFollowMeGps is then called again here.
                    showFollowMeChecking();
                    startListeningFollowMeGps();
                    break;
                }
                case FOLLOW_ME_INIT_LOCK_TUTO: {
                    showFollowMeLockTutoView();
                    break;
                }
            }
        }

        // With a gamepad connected, neither joysticks nor the switch are shown here. With a
        // SkyController, only the switch is shown; otherwise, the on-screen joysticks are shown.
        if (!isGamepadConnected()) {
            if (isSkycontrollerConnected()) {
                showJoysticksSwitch();
            } else {
                showJoysticks();
            }
        }

        // These three views are optional in the layout; every later use checks them for null
        // except mLeftColumn, which is used only when mRecordingButtonsContainer exists.
        mThermalSwitchButton = (ImageButton) findViewById(R.id.button_switch_thermal);
        mLeftColumn = findViewById(R.id.left_column);
        mRecordingButtonsContainer = findViewById(R.id.recording_buttons_container);
    }

    /**
     * Attaches drone commands to the flying button for each numbered flying-button state that the
     * updateUi methods pass to setFlyingState, then wires the mode, flip, flight plan and
     * return-home buttons.
     */
    private void initBebopButtonsOnClickListeners() {
        mTelemetryUiController.setTelemetryListener(mTelemetryListener);

        // Action 6 matches the state set by updateUiOnDroneOnTheGround when the drone is on the
        // ground with motion state 1.
        mTelemetryUiController.attachAction(6, new DroneFlyingButtonView.FlyingCommand() {
            @Override
            public void execute() {
                // A press while landing cancels the landing; a press in any other flying state
                // requests take-off.
                if(mDroneModel.getFlyingState() == DroneModel.FLYING_STATE_LANDING) {
                    mDroneModel.cancelLanding();
                } else {
                    mDroneModel.takeOff();
                }
            }
        });

        // Action 3 matches the state set by updateUiWaitingUserTakeOffAction. What it does depends
        // on the model's current flying state.
        mTelemetryUiController.attachAction(3, new DroneFlyingButtonView.FlyingCommand() {
            @Override
            public void execute() {
                // Flying states 7 and the listed DroneModel constants request landing; 0, 5 and
                // FLYING_STATE_LANDING request take-off; 6 cancels the in-hand take-off; any other
                // state is ignored.
                switch (mDroneModel.getFlyingState()) {
                    case DroneModel.FLYING_STATE_UNKNOWN:
                    case DroneModel.FLYING_STATE_TAKING_OFF:
                    case DroneModel.FLYING_STATE_HOVERING:
                    case DroneModel.FLYING_STATE_FLYING:
                    case 7:
                        mDroneModel.land();
                        break;
                    case 0:
                    case DroneModel.FLYING_STATE_LANDING:
                    case 5:
                        mDroneModel.takeOff();
                        break;
                    case 6:
                        ((BebopModel) mDroneModel).cancelInHandTakeOff();
                        break;
                    default:
                        break;
                }
            }
        });

        // Actions 8 and 9 match the move-to and piloted POI states set by updateUiOnDroneInTheAir,
        // and each cancels its own mode.
        mTelemetryUiController.attachAction(8, new DroneFlyingButtonView.FlyingCommand() {
            @Override
            public void execute() {
                ((BebopModel) mDroneModel).cancelMoveTo();
            }
        });

        mTelemetryUiController.attachAction(9, new DroneFlyingButtonView.FlyingCommand() {
            @Override
            public void execute() {
                ((BebopModel) mDroneModel).stopPilotedPOI();
            }
        });

        // The click picks its direction from mFollowMeState at the moment of the click: 0 enters
        // follow me, anything else returns to streaming.
        mFollowMeModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFollowMeState == 0) {
                    enterFollowMeMode();
                } else {
                    enterStreamingMode();
                }

            }
        });

        // Same toggle as showFlipList but without its equality guard. updateAnimationView replaces
        // this listener with mFlipOnClickListener or mAnimationsOnClickListener once the reported
        // animation availability changes.
        mFlipMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "click on flip menu button");

                if (mFlipMenuOpened) {
                    mFlipMenuButton.setImageDrawable(mLastFlipMenuBackground);
                    mFlipListMenu.setVisibility(View.GONE);
                } else {
                    mLastFlipMenuBackground = mFlipMenuButton.getDrawable();
                    mFlipListMenu.setVisibility(View.VISIBLE);
                    initFlipListMenu();
                }
                scaleDownAnimation(mFlipMenuButton, 0);
                mFlipMenuOpened = !mFlipMenuOpened;
            }
        });
        // Opening the options slides the content left by the options width over 200 ms and shows a
        // close panel; tapping that panel hides both panels and slides the content back.
        mFlightPlanToolbarView.setOptionsClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mFlightPlanClosePanel.setVisibility(View.VISIBLE);
                mFlightPlanOptionsView.setVisibility(View.VISIBLE);
                float optionsWidth = getResources().getDimension(R.dimen.piloting_flightplan_options_width);
                mContentView.animate()
                        .translationX(-optionsWidth)
                        .setDuration(200)
                        .start();
            }
        });
        mFlightPlanClosePanel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mFlightPlanClosePanel.setVisibility(View.GONE);
                mFlightPlanOptionsView.setVisibility(View.GONE);
                mContentView.animate()
                        .translationX(0)
                        .setDuration(200)
                        .start();
            }
        });
        // Before return home, any follow me state is left: look at is stopped and the HUD returns
        // to streaming, then the inherited return-home listener handles the click.
        mReturnHomeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mFollowMeState != 0) {
                    mFollowMeViewController.stopLookAt();

                    enterStreamingMode();
                }

                mRTHButtonOnClickListener.onClick(v);
            }
        });
    }

    /**
     * Starts the joystick controller and installs the reframing listener, then routes the first
     * launch according to the launch mode.
     */
    @Override
    public void start() {
        super.start();

        mJoystickController.start();
        /* Set follow me reframing listener to controller. */
        mFollowMeViewController.setReframingListener(mReframingListener);

        // mIsFirstLaunch is cleared at the end, so the launch-mode routing runs only for the first
        // start of this instance.
        if (mIsFirstLaunch) {
            if (mLaunchMode == PilotingActivity.LAUNCH_FOLLOW_ME) {
                if (mFollowMeState == 0) {
                    enterFollowMeMode();
                    // The launch mode is reset only when follow me was actually entered from state
                    // 0; a restored nonzero state keeps LAUNCH_FOLLOW_ME.
                    mLaunchMode = PilotingActivity.LAUNCH_PILOTING;
                }
            } else if (mLaunchMode == PilotingActivity.LAUNCH_PILOTING) {
                enterStreamingMode();
            }
            mIsFirstLaunch = false;
        }
    }

    /**
     * The follow view resumes only in a follow state, and the streaming view is built only while
     * connected. The manager and registration listeners added below are removed in pause.
     */
    @Override
    public void resume() {
        super.resume();
        /* Resume the follow view. */
        if(mFollowMeState != 0) {
            mVideoStreamingController.resumeFollowView();
        }

        // initVideoStreaming chooses the GL or TextureView stream from mFollowMeState, so a state
        // restored in the constructor takes effect here.
        if (mConnectionState.isDroneConnected()) {
            initVideoStreaming();
        }

        /* Listen to follow me state changes. */
        mFollowMeManager.addListener(mFollowMeManagerListener);

        /* Initialize the registration listener. */
        mFollowMeRegistrationManager.addListener(mFollowMeRegistrationListener);
    }

    @Override
    public void pause() {
        // The joystick controller is paused before the base pause, mirroring resume, where the
        // base resume runs first.
        mJoystickController.pause();
        super.pause();

        if (mFollowMeState != 0) {
            mVideoStreamingController.pauseFollowView();
        }

        // The video stream is always torn down on pause, whether or not it was built in resume.
        destroyVideoStream();
        /* Remove the registration listener. */
        mFollowMeRegistrationManager.removeListener(mFollowMeRegistrationListener);

        /* Remove the follow me state listener. */
        mFollowMeManager.removeListener(mFollowMeManagerListener);
    }

    @Override
    public void stop() {
        // Asks the manager to stop follow me, stops look at if the drone still reports a follow
        // piloting mode, and closes the checking view and requirement watching.
        super.stop();

        mJoystickController.stop();
        /* Change to normal mode. */
        changeFollowMeState(0);
        /* In any case, stop look at. */
        if (mFollowMode != 0) {
            // mFollowMode is the last piloting mode from the drone, so this check uses the drone's
            // mode and not mFollowMeState.
            mFollowMeViewController.stopLookAt();
        }
        /* Remove the listener for follow me reframing. */
        mFollowMeViewController.removeReframingListener();
        /* Dismiss checking view ? */
        hideFollowMeChecking();
        /* If we was waiting for a look at actuation, gps updates can be stopped. */
        stopListeningFollowMeGps();
    }

    @Override
    @CallSuper
    public void onSaveInstanceState(@NonNull Bundle outState) {
        // The state is written before the base call, and the init view key is written only when an
        // overlay is open.
        outState.putInt(FOLLOW_ME_STATE, mFollowMeState);
        if (mFollowMeCheckingView != null) {
            outState.putInt(SAVED_STATE_FOLLOW_ME_INIT_VIEW, FOLLOW_ME_INIT_WAIT_GPS);
        } else if (mFollowMeLockTutoView != null) {
            outState.putInt(SAVED_STATE_FOLLOW_ME_INIT_VIEW, FOLLOW_ME_INIT_LOCK_TUTO);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    @CallSuper
    public boolean onBackPressed() {
        // The base handler always runs first; its result is overridden with true whenever one of
        // the branches below applies.
        boolean consumed = super.onBackPressed();

        // Priority order: locked mode swallows back without closing anything, then the hand launch
        // suggestion, the how-to, the lock tutorial and finally the checking view, closing at most
        // one overlay per press.
        if (mLockedForFollowMe) {
            consumed = true;
        } else if (mHandLaunchSuggestionView != null) {
            backFromHandLaunchSuggestionView();
            consumed = true;
        } else if (mHandLaunchHowToView != null) {
            backFromHandLaunchHowToView();
            consumed = true;
        } else if (mFollowMeLockTutoView != null) {
            backFromFollowMeLockTutoView();
            consumed = true;
        }
        /* The follow me checking is displayed ? */
        else if (mFollowMeCheckingView != null) {
            backFromFollowMeChecking();
            consumed = true;
        }
        return consumed;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        /* When the follow_me_checking is displayed and that an activity has returned,
         * forwards the request to the view. */
        if (mFollowMeCheckingView != null) {
            // While the checking view is open, results go only to it and the base class never sees
            // them.
            mFollowMeCheckingView.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected boolean isFpvSupported() {
        // Returning false tells the base HUD that this drone has no FPV mode.
        return false;
    }

    @Override
    protected void showJoysticks() {
        // Null checks here let this run at any time, including before the animation and follow me
        // controllers are created.
        super.showJoysticks();

        if (mAnimationViewController != null) {
            mAnimationViewController.hide();
        }

        if (mFollowMeViewController != null) {
            // Follow me framing edition is locked while joysticks are shown and unlocked by
            // hideJoysticks.
            mFollowMeViewController.lockEdition(true);
        }

        if (mTouchController != null) {
            mTouchController.setOneFingerTouchListener(mJoystickController);
            mTouchController.setOneFingerDoubleTapListener(mJoystickController);
        }

        // The map altitude slider is disabled while joysticks are shown; hideJoysticks re-enables
        // it when needed.
        if (mMapUIController != null) {
            mMapUIController.setAltitudeSeekBarEnabled(false);
        }
    }

    @Override
    protected void hideJoysticks() {
        super.hideJoysticks();

        mFollowMeViewController.lockEdition(false);
        // Joystick values are reset before the touch listeners are detached, so no stick position
        // is left active once the joysticks disappear.
        mJoystickController.resetJoysticks();

        mTouchController.setOneFingerTouchListener(null);
        mTouchController.setOneFingerDoubleTapListener(null);

        if (mMapUIController != null) {
            mMapUIController.enableAltitudeSeekBarIfNeeded();
        }
    }

    @Override
    public void updateView(@NonNull DroneModel droneModel) {
        // Each model update refreshes telemetry and warning colours, then the follow me view,
        // camera, flip, piloting mode, tap mode, animations, thermal, speed, map and motion state.
        super.updateView(droneModel);

        final BebopModel bebopModel = (BebopModel) droneModel;
        final int followMode = bebopModel.getPilotingMode();
        final int behavior = bebopModel.getBehaviorMode();

        /* Get the follow me requirements and improvements. */
        final FollowMeDroneRequests fmDroneRequests = bebopModel.getFollowMeRequirementContainer();
        final FollowMeDroneRequests fmDroneImprovements = bebopModel.getFollowMeImprovementContainer();

        // Initial warnings come from the drone requirements for the current piloting mode; the
        // geolocalized branch below replaces the too-high and too-far flags with local
        // comparisons.
        boolean tooHighAltitude = fmDroneRequests.hasOneRequestType(followMode, FollowMeDroneRequests.REQUEST_ALTITUDE);
        boolean badGpsAccuracy = fmDroneRequests.hasOneRequestType(followMode, FollowMeDroneRequests.REQUEST_DRONE_GPS_ACCURACY);
        boolean tooFarFromFiledViewTarget = fmDroneRequests.hasOneRequestType(followMode, FollowMeDroneRequests.REQUEST_TOO_FAR);

        /* Default values for lookat. */
        boolean orangeLowAltitude = false;
        // The orange flags stay false outside look at, so improvement hints are shown only for
        // behaviors 2 and 3.
        boolean orangeFarToTarget = false;

        /* Follow me is in geolocalized. */
        if ((behavior != 2)
                && (behavior != 3)) {

            /* Get the max distance defined in settings. */
            final double maxDistance = mDroneModel.getMaxDistanceState().getCurrentValue();
            /* Get the drone to device distance. */
            final float currentDistance = mRelativePositionController.getDistanceToDrone();

            /* Make a comparison between the maximum distance and the current distance. */
            tooFarFromFiledViewTarget = currentDistance > maxDistance;

            /* Get the max altitude defined in settings. */
            final double maxAltitude = mDroneModel.getMaxAltitudeState().getCurrentValue();
            /* Get the take off to drone distance (altitude). */
            final double currentAltitude = mDroneModel.getRelativeAltitude();

            /* Make a comparison between the maximum altitude and the current altitude. */
            tooHighAltitude = currentAltitude > maxAltitude;

        }
        /* Follow me is in lookat. */
        else {
            /* Get the current lookat improvements. */
            orangeLowAltitude = fmDroneImprovements.hasOneRequestType(followMode, FollowMeDroneRequests.REQUEST_ALTITUDE);
            // In look at, the requirement flags are kept and the improvement container adds orange
            // hints for altitude and distance.
            orangeFarToTarget = fmDroneImprovements.hasOneRequestType(followMode, FollowMeDroneRequests.REQUEST_TOO_FAR);
        }

        // Example for the geolocalized branch: with a max distance of 100 and a device-to-drone
        // distance of 120.5, tooFarFromFiledViewTarget is true; with a max altitude of 30 and a
        // relative altitude of 25, tooHighAltitude is false.
        if (bebopModel.getConnectionState().isDroneConnected()) {
            /* Update telemetry view. */
            mTelemetryUiController.updateDistanceBackground(tooFarFromFiledViewTarget, orangeFarToTarget);
            mTelemetryUiController.updateAltitude(mDroneModel.getRelativeAltitude(), mDroneModel.isGpsFixed(), tooHighAltitude, orangeLowAltitude);
            // The battery warning turns on when the alert container holds a battery alert at level
            // 3.
            mTelemetryUiController.updateBatteryLevel(bebopModel.getBatteryLevel(), bebopModel.getAlertContainer().hasOneAlert(AlertContainer.TYPE_BATTERY, 3));
            mTelemetryUiController.updateGpsFixedStatus(bebopModel.getGpsFixStatus(), badGpsAccuracy);
            mTelemetryUiController.updateRssiLevel(bebopModel.getRssi());
        } else {
            // When disconnected, every telemetry value is reset through setDisconnectedValues
            // instead of being updated.
            mTelemetryUiController.setDisconnectedValues();
            mTelemetryUiController.onDroneDisconnected();
        }
        mTelemetryUiController.updateRemoteCtrl(mRemoteCtrlModel);

        mFollowMeViewController.updateView(false);
        updateCameraControllerView(bebopModel);

        updateFlipButton(bebopModel.getCurrentFlipDirection());
        updatePilotingMode(followMode);
        updatePoiTapMode(bebopModel.getPilotedPOIStatus(), bebopModel.getMoveToStatus());
        updateAnimationView(bebopModel);

        // compareValues is true here, so the thermal switch is recomputed only when the accessory
        // list changes.
        updateThermalSwitchButton(true);

        updateSpeedButton(mLocalSettingsModel.getPresetModePreference().getPresetMode());

        if (mMapUIController != null) {
            mMapUIController.updateMoveTo(bebopModel.getMoveToStatus(), bebopModel.getMoveToLocation(), false);
            mMapUIController.updatePilotedPOI(bebopModel.getPilotedPOIStatus(), bebopModel.getPilotedPOILocation(), false);
        }

        // Motion state is followed only with hand launch enabled; otherwise it stays at the value
        // forced by the preference listener.
        if (mInterfacePreference.getHandLaunchEnabled()) {
            updateMotionState(bebopModel.getMotionState(), false);
        }
    }

    @Override
    protected void updateAlertMessage() {
        // Drone alerts and follow me requirement alerts for the current piloting mode are merged
        // into one list; the device vibrates 100 ms when refresh reports a change.
        if (mDroneModel.getConnectionState().isDroneConnected()) {
            BebopModel droneModel = (BebopModel) mDroneModel;
            /* Get the drone piloting mode in order to request (or not) alerts for FollowMe. */
            final int droneFollowMode = droneModel.getPilotingMode();
            /* Get all the alerts send by the drone. */
            List<Alert> alerts = droneModel.getAlertContainer().getGenericAlerts(false);
            /* Get all the requirements for FollowMe. */
            alerts.addAll(droneModel.getFollowMeRequirementContainer().getFollowMeAlerts(droneFollowMode));

            if (mAlertView.refresh(alerts)) {
                mVibrator.vibrate(100);
            }
        }

        // The repeating sound follows the alert view's visibility even when disconnected, so
        // alerts still shown from before keep sounding until the view hides or the HUD pauses.
        if (mAlertView.getVisibility() == View.VISIBLE && !mPause) {
            mAlertSound.startRepeatSound();
        } else {
            mAlertSound.stopRepeatSound();
        }
    }

    @Override
    protected void updateFlyingState() {
        super.updateFlyingState();

        // Landing while any follow piloting mode is reported stops look at, so follow me does not
        // stay active on the ground.
        if (mFollowMode != 0 && mDroneModel.isOnTheGround()) {
            mFollowMeViewController.stopLookAt();
        }
    }

    protected void updateMotionState(int motionState, boolean force) {
        // force skips both the change check and the connection check; the hand launch preference
        // listener uses it to apply a setting at once.
        if (force || (mMotionState != motionState && mConnectionState.isDroneConnected())) {
            mMotionState = motionState;
            updateFlyingState();
        }
    }

    @Override
    protected void updateUiWaitingUserTakeOffAction() {
        // Flying state 3 selects the action attached in initBebopButtonsOnClickListeners, and the
        // hand launch animation and alert text are shown until hideHandLaunchAlertIfNeeded runs.
        mTelemetryUiController.setFlyingState(3);
        mHandLaunchImageView.setVisibility(View.VISIBLE);
        if (mHandLaunchAnimationDrawable != null) {
            mHandLaunchAnimationDrawable.start();
        }
        mHandLaunchAlertTextView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void updateUiOnDroneOnTheGround() {
        hideHandLaunchAlertIfNeeded();
        // On the ground with motion state 1 the button takes state 6 (cancel landing or take off);
        // otherwise it takes state 1.
        if (mDroneModel.isOnTheGround() && mMotionState == 1) {
            mTelemetryUiController.setFlyingState(6);
        } else {
            mTelemetryUiController.setFlyingState(1);
        }
    }

    @Override
    protected void updateUiOnDroneInTheAir() {
        hideHandLaunchAlertIfNeeded();

        // Without a follow mode, move-to takes precedence over piloted POI, and only when neither
        // is active does the base class choose the state.
        if (mFollowMode == 0) {
            if(((BebopModel) mDroneModel).isInMoveToMode()) {
                mTelemetryUiController.setFlyingState(8);
            } else if(((BebopModel) mDroneModel).isInPilotedPOIMode()) {
                mTelemetryUiController.setFlyingState(9);
            } else {
                super.updateUiOnDroneInTheAir();
            }
        } else if (mFollowMode == 1) {
            // In piloting mode 1 the button shows 7 when registration is activated and follow me
            // is available, and 4 otherwise; every other nonzero mode shows 5.
            final boolean available = mFollowMeRegistrationManager.isActivated() && mFollowMeManager.isFollowMeAvailable();
            showJoysticksSwitch();
            mTelemetryUiController.setFlyingState(available ? 7 : 4);
        } else {
            mTelemetryUiController.setFlyingState(5);
        }
    }

    /**
     * Called on every ground and in-air update, so it stops the animation and hides the image and
     * text whenever the alert was visible.
     */
    private void hideHandLaunchAlertIfNeeded() {
        if (mHandLaunchAnimationDrawable != null && mHandLaunchAnimationDrawable.isRunning()) {
            mHandLaunchAnimationDrawable.stop();
        }
        if (mHandLaunchAlertTextView.getVisibility() == View.VISIBLE) {
            mHandLaunchAlertTextView.setVisibility(View.GONE);
            mHandLaunchImageView.setVisibility(View.GONE);
        }
    }

    private void updatePoiTapMode(int poiStatus, int moveToStatus) {

        // Either status changing triggers an in-air refresh, but only when the drone is flying and
        // connected.
        if (mPilotedPOIStatus != poiStatus || mMoveToStatus != moveToStatus) {
            mPilotedPOIStatus = poiStatus;
            mMoveToStatus = moveToStatus;
            if (mDroneModel.isFlying() && mConnectionState.isDroneConnected()) {
                updateUiOnDroneInTheAir();
            }
        }
    }

    private void updatePilotingMode(int followMode) {
        if (mFollowMode != followMode) {
            mFollowMode = followMode;
            // Only flying, connected drones get an in-air refresh; on the ground the change is
            // just recorded.
            if (mDroneModel.isFlying() && mConnectionState.isDroneConnected()) {
                updateUiOnDroneInTheAir();
            }
        }
    }

    private void updateAnimationView(@NonNull BebopModel bebopModel) {
        int followMode = bebopModel.getPilotingMode();
        // On the ground or in piloting mode 1, the flip button is disabled and both the flip list
        // and the animation buttons are closed.
        if (!bebopModel.isFlying() || followMode == 1) {
            mFlipMenuButton.setEnabled(false);
            showFlipList(false);
            showAnimationsButtons(false);
        } else {
            mFlipMenuButton.setEnabled(true);

            mAnimationViewController.updateView();

            int animationAvailability = bebopModel.getAnimationsAvailability();

           // The listener swap happens only when availability changes. An open flip list is closed
           // before the button becomes the animations toggle, so the list does not stay open
           // without its toggle.
           if (mAnimationsAvailability != animationAvailability) {
                mAnimationsAvailability = animationAvailability;

                if (!bebopModel.areAnimationsAvailable()) {
                    mFlipMenuButton.setOnClickListener(mFlipOnClickListener);
                } else {
                    if (mFlipMenuOpened) {
                        showFlipList(false);
                    }
                    mFlipMenuButton.setOnClickListener(mAnimationsOnClickListener);
                }
            }
        }
    }

    private void updateCameraControllerView(@NonNull BebopModel bebopModel) {
        mCameraTouchView.update(bebopModel);
    }

    private void updateFlipButton(int flipDirection) {
        if (mFlipDirection != flipDirection) {
            mFlipDirection = flipDirection;

            // Directions 0 to 3 match the flip menu items front, back, left and right; any other
            // value, including FLIP_NONE, shows the generic flip menu icon.
            switch (mFlipDirection) {
                case 0: {
                    mFlipMenuButton.setImageResource(R.drawable.drawable_hud_flip_front);
                    break;
                }
                case 1: {
                    mFlipMenuButton.setImageResource(R.drawable.drawable_hud_flip_back);
                    break;
                }
                case 2: {
                    mFlipMenuButton.setImageResource(R.drawable.drawable_hud_flip_left);
                    break;
                }
                case 3: {
                    mFlipMenuButton.setImageResource(R.drawable.drawable_hud_flip_right);
                    break;
                }
                default: {
                    mFlipMenuButton.setImageResource(R.drawable.drawable_hud_flip_menu);
                }
            }

            // setImageResource replaces any tinted drawable, so on pre-Lollipop devices the tint
            // is applied again after every icon change.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mFlipMenuButton.setImageDrawable(ThemeTintDrawable.getTintedDrawable(getContext(),
                        mFlipMenuButton.getDrawable()));
            }

            mFlipMenuButton.setSelected(false);
        }
    }

    private void updateSpeedButton(int presetMode) {
        Log.i("toto","updateSpeedButton, presetMode="+presetMode);
        // A preset other than 0 or 1 is recorded in mPresetMode but leaves the current icon
        // unchanged.
        if (mPresetMode != presetMode) {
            mPresetMode = presetMode;

            switch (mPresetMode) {
                case 0: {
                    mSpeedButtonIcon.setImageResource(R.drawable.turtle);
                    break;
                }
                case 1: {
                    mSpeedButtonIcon.setImageResource(R.drawable.rabbit);
                    break;
                }

            }

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                mSpeedButtonIcon.setImageDrawable(ThemeTintDrawable.getTintedDrawable(getContext(),
                        mSpeedButtonIcon.getDrawable()));
            }
        }
    }

    private void showFlipList (boolean show) {
        // Does nothing when the list is already in the requested state; otherwise it restores or
        // saves the button drawable and plays the scale animation on the button.
        if (mFlipMenuOpened != show) {
            if (mFlipMenuOpened) {
                mFlipMenuButton.setImageDrawable(mLastFlipMenuBackground);
                mFlipListMenu.setVisibility(View.GONE);
            } else {
                mLastFlipMenuBackground = mFlipMenuButton.getDrawable();
                mFlipListMenu.setVisibility(View.VISIBLE);
                initFlipListMenu();
            }
            scaleDownAnimation(mFlipMenuButton, 0);
            mFlipMenuOpened = !mFlipMenuOpened;
        }
    }

    private void showAnimationsButtons(boolean show) {
        if (mAnimationsButtonsVisible != show) {
            // Hiding restores drawable level 0, re-enables map tap editing and the altitude
            // slider, and brings the joysticks back only outside follow me. Showing does the
            // reverse and centers the video.
            if (mAnimationsButtonsVisible) {
                mAnimationViewController.hide();
                mFlipMenuButton.getDrawable().setLevel(0);
                mMapUIController.setTapModeEditionEnabled(true);
                mMapUIController.enableAltitudeSeekBarIfNeeded();
                mFollowMeViewController.setAnimationsVisibility(false);
                // Outside follow me, the joysticks come back when the switch is unchecked;
                // otherwise the video stream moves left.
                if(!mFollowMeManager.isInAnyFollowMeState()) {
                    if(!mShowJoysticksSwitchView.isChecked()) {
                        showJoysticks();
                    } else {
                        moveVideoStreamLeft();
                    }
                }
            } else {
                // hideJoysticks runs before the altitude slider is disabled, because hideJoysticks
                // may re-enable that slider.
                mAnimationViewController.show();
                mMapUIController.setTapModeEditionEnabled(false);
                hideJoysticks();
                moveVideoStreamCenter();
                mFollowMeViewController.setAnimationsVisibility(true);
                mMapUIController.setAltitudeSeekBarEnabled(false);
                mFlipMenuButton.getDrawable().setLevel(1);
            }
            mAnimationsButtonsVisible = !mAnimationsButtonsVisible;
        }
    }

    private void scaleDownAnimation(@NonNull View view, int offsetStart) {
        Animation itemAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_down_animation);
        // The offset is in milliseconds, and the view is forced visible so items hidden with the
        // list reappear as they animate.
        itemAnimation.setStartOffset(offsetStart);
        view.setVisibility(View.VISIBLE);
        view.startAnimation(itemAnimation);
    }

    private void initFlipListMenu() {
        // Inflation and listener wiring happen once; later openings reuse the same five buttons
        // and only replay the expand animation.
        if (mFlipListMenu.getChildCount() == 0) {
            inflate(getContext(), R.layout.flip_list_menu_layout, mFlipListMenu);

            // The picked direction is written to the model and read back for the icon, so the
            // button shows what the model accepted. The list then closes without restoring
            // mLastFlipMenuBackground.
            OnClickListener flipMenuListClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                        case R.id.button_flipback: {
                            ((BebopModel) mDroneModel).setCurrentFlipDirection(1);
                            break;
                        }
                        case R.id.button_flipfront: {
                            ((BebopModel) mDroneModel).setCurrentFlipDirection(0);
                            break;
                        }
                        case R.id.button_flipleft: {
                            ((BebopModel) mDroneModel).setCurrentFlipDirection(2);
                            break;
                        }
                        case R.id.button_flipright: {
                            ((BebopModel) mDroneModel).setCurrentFlipDirection(3);
                            break;
                        }
                        // Any other id, here the no-flip button, selects FLIP_NONE.
                        default: {
                            ((BebopModel) mDroneModel).setCurrentFlipDirection(BebopModel.FLIP_NONE);
                        }
                    }

                    updateFlipButton(((BebopModel) mDroneModel).getCurrentFlipDirection());
                    mFlipMenuOpened = false;
                    mFlipListMenu.setVisibility(View.GONE);
                    scaleDownAnimation(mFlipMenuButton, 0);
                }
            };

            // findViewById results are used directly, so flip_list_menu_layout must contain all
            // five button ids.
            mFlipFrontButton = (ImageButton) mFlipListMenu.findViewById(R.id.button_flipfront);
            mFlipFrontButton.setOnClickListener(flipMenuListClickListener);

            mFlipBackButton = (ImageButton) mFlipListMenu.findViewById(R.id.button_flipback);
            mFlipBackButton.setOnClickListener(flipMenuListClickListener);

            mFlipLeftButton = (ImageButton) mFlipListMenu.findViewById(R.id.button_flipleft);
            mFlipLeftButton.setOnClickListener(flipMenuListClickListener);

            mFlipRightButton = (ImageButton) mFlipListMenu.findViewById(R.id.button_flipright);
            mFlipRightButton.setOnClickListener(flipMenuListClickListener);

            mNoFlipButton = (ImageButton) mFlipListMenu.findViewById(R.id.button_noflip);
            mNoFlipButton.setOnClickListener(flipMenuListClickListener);
        }
        expandFlipMenu();
    }

    private void expandFlipMenu() {
        // Each item starts 25 ms after the previous one: front at 25, back at 50, left at 75,
        // right at 100 and no flip at 125 ms.
        int totalTimeSingleItemAnimation = SINGLE_FLIP_MENU_ITEM_APPARITION_TIME;
        scaleDownAnimation(mFlipFrontButton, totalTimeSingleItemAnimation);

        totalTimeSingleItemAnimation += SINGLE_FLIP_MENU_ITEM_APPARITION_TIME;
        scaleDownAnimation(mFlipBackButton, totalTimeSingleItemAnimation);

        totalTimeSingleItemAnimation += SINGLE_FLIP_MENU_ITEM_APPARITION_TIME;
        scaleDownAnimation(mFlipLeftButton, totalTimeSingleItemAnimation);

        totalTimeSingleItemAnimation += SINGLE_FLIP_MENU_ITEM_APPARITION_TIME;
        scaleDownAnimation(mFlipRightButton, totalTimeSingleItemAnimation);

        totalTimeSingleItemAnimation += SINGLE_FLIP_MENU_ITEM_APPARITION_TIME;
        scaleDownAnimation(mNoFlipButton, totalTimeSingleItemAnimation);
    }

    /**
     * Each call adds a new overlay to the root view. The callers call it only at construction and
     * after activation, when no suggestion is attached.
     */
    private void showHandLaunchSuggestionView() {
        mHandLaunchSuggestionView = new HandLaunchSuggestionView(getContext(), mHandLaunchSuggestionListener);
        mRootView.addView(mHandLaunchSuggestionView);
    }

    /**
     * Safe to call when the view is already gone; the field is cleared so onBackPressed stops
     * treating it as open.
     */
    private void hideHandLaunchSuggestionView() {
        if (mHandLaunchSuggestionView != null) {
            mRootView.removeView(mHandLaunchSuggestionView);
            mHandLaunchSuggestionView = null;
        }
    }

    private void backFromHandLaunchSuggestionView() {
        hideHandLaunchSuggestionView();
    }

    private void showHandLaunchHowToView() {
        // Added to mRootView and tracked in mHandLaunchHowToView until acknowledged or closed with
        // back.
        mHandLaunchHowToView = new HandLaunchHowToView(getContext(), mHandLaunchHowToListener);
        mRootView.addView(mHandLaunchHowToView);
    }

    private void hideHandLaunchHowToView() {
        if (mHandLaunchHowToView != null) {
            mRootView.removeView(mHandLaunchHowToView);
            mHandLaunchHowToView = null;
        }
    }

    private void backFromHandLaunchHowToView() {
        hideHandLaunchHowToView();
    }

    @Override
    public void updateScreenRotation() {
        // Only the joystick controller is told about the new screen rotation.
        mJoystickController.sendCurrentRotation();
    }

    protected void updateFollowMeModeView(int newFollowMeState) {

        // Any follow state hides the artificial horizon and the FPV button; any state but look at
        // re-enables the flip button and refreshes the animation buttons.
        if (newFollowMeState != 0) {
            mArtificialHorizonController.setVisibility(View.GONE);
            hideFPVButton();
        }
        if (newFollowMeState != 3) {
            mAnimationViewController.updateView();
            mFlipMenuButton.setEnabled(true);
        }
        // State 0 hides the follow me view and restores the horizon, showing the FPV button unless
        // the base class asks to keep it hidden.
        if (newFollowMeState == 0) {
            if (!mShouldHideFpvButton) {
                showFPVButton();
            }
            mFollowMeViewController.hide();
            mArtificialHorizonController.setVisibility(View.VISIBLE);
        } else if (newFollowMeState == 3) {
            mFollowMeViewController.show(newFollowMeState);
            mTelemetryUiController.setToFollowMeMode(false);
            mAnimationViewController.hide();
            mFlipMenuButton.setVisibility(View.INVISIBLE);
            mFlipMenuButton.getDrawable().setLevel(0);
            mFlipMenuButton.setEnabled(false);
            mFlipListMenu.setVisibility(View.GONE);
            if (!isGamepadConnected()) {
                showJoysticksSwitch();
                if (!mShowJoysticksSwitchView.isChecked()) {
                    showJoysticks();
                }
            } else {
                hideJoysticks();
                hideJoysticksSwitch();
            }
        } else {
            // Any other follow state shows the flip button, hides joysticks and their switch, and
            // puts telemetry in follow me mode.
            mFlipMenuButton.setVisibility(View.VISIBLE);
            mFollowMeViewController.show(newFollowMeState);
            hideJoysticks();
            hideJoysticksSwitch();
            mTelemetryUiController.setToFollowMeMode(true);
        }
    }

    public @NonNull FollowMeControllerInterface getFollowMeControllerInterface() {
        return mFollowMeViewController;
    }

    @Override
    protected void enableTapMode() {
        super.enableTapMode();

        if (mMapUIController != null) {
            // Tap mode additionally switches the map to navigation mode 1.
            mMapUIController.setNavigationMode(1);
        }
    }

    @Override
    protected void disableTapMode() {
        super.disableTapMode();
    }

    /**
     * Return whether follow me is accessible by the user in the current state.
     *
     * @return currently always {@code false}; the availability checks are still evaluated.
     */
    public boolean isFollowMeAccessible() {
        if (mFollowMeManager.checkLynxAvailable()
                && mDroneModel.isFollowMeSupported()
                && (!isPilotingModeFollowMe())
                && isPilotingModeStreaming()) {
            // Follow me is not offered even when all checks pass.
        }
        // With this result, updatePilotingModeNavigationButtons sets the follow me button to GONE,
        // and enterStreamingMode never makes it visible.
        return false;
    }

    protected void updatePilotingModeNavigationButtons() {
        // Locked mode hides both the mode button and the back button; otherwise the back button
        // returns and the map center button shows in map mode.
        if (mLockedForFollowMe) {
            mFollowMeModeButton.setVisibility(View.GONE);
            mBackButton.setVisibility(View.GONE);
        } else {
            final boolean followMeAccessible = isFollowMeAccessible();
            mBackButton.setVisibility(View.VISIBLE);
            mFollowMeModeButton.setVisibility(followMeAccessible ? View.VISIBLE : View.GONE);
            if (isPilotingModeMap()) {
                mMapCenterOnButtonView.setVisibility(View.VISIBLE);
            }
        }
    }


    /**
     * Each extra button fades in only if already visible, so buttons hidden for the current mode
     * stay hidden.
     */
    @Override
    protected void showPilotingTopToolbar() {
        if (mFollowMeModeButton.getVisibility() == View.VISIBLE) {
            CameraSettingsHudView.fadeIn(mFollowMeModeButton);
        }
        if (mFlipMenuButton.getVisibility() == View.VISIBLE) {
            CameraSettingsHudView.fadeIn(mFlipMenuButton);
        }
        if (mSpeedButton.getVisibility() == View.VISIBLE) {
            CameraSettingsHudView.fadeIn(mSpeedButton);
        }
        super.showPilotingTopToolbar();
    }

    @Override
    protected void hidePilotingTopToolbar() {
        // Mirrors showPilotingTopToolbar: only visible buttons fade out before the base toolbar
        // hides.
        if (mFollowMeModeButton.getVisibility() == View.VISIBLE) {
            CameraSettingsHudView.fadeOut(mFollowMeModeButton);
        }
        if (mFlipMenuButton.getVisibility() == View.VISIBLE) {
            CameraSettingsHudView.fadeOut(mFlipMenuButton);
        }
        if (mSpeedButton.getVisibility() == View.VISIBLE) {
            CameraSettingsHudView.fadeOut(mSpeedButton);
        }
        super.hidePilotingTopToolbar();
    }

    @Override
    protected void updateConnectionState(boolean isConnectedNow, boolean wasConnected) {
        super.updateConnectionState(isConnectedNow, wasConnected);

        /* If the drone has just been disconnected... */
        if (!isConnectedNow && wasConnected) {
            // On a fresh disconnection the requirement watching stops and the checking view
            // closes, so the HUD does not wait for GPS from an absent drone.
            stopListeningFollowMeGps();
            hideFollowMeChecking();
        }
    }

    public void enterFollowMeMode() {
        // Requests look at from the manager; the HUD state itself changes later, when the manager
        // reports it through updateFollowMeState.
        changeFollowMeState(3);
        // With joysticks visible, a checked switch hides them directly; an unchecked one is
        // clicked so the switch handler changes state itself.
        if(mJoysticksLayout.getVisibility() == View.VISIBLE) {
            if(mShowJoysticksSwitchView.isChecked()) {
                hideJoysticks();
            } else {
                mShowJoysticksSwitchView.callOnClick();
            }
        }
        hideMap();
        mFollowMeModeButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.ic_follow_me_activated));
        ((BebopModel) mDroneModel).stopAnimations();
        // mPilotingMode is an inherited field; follow me is recorded as 1 after the map is hidden
        // and animations are stopped.
        mPilotingMode = 1;
    }

    @Override
    protected void enterStreamingMode() {
        // Asks the manager to stop follow me and restores the default mode icon before the base
        // class switches to streaming.
        changeFollowMeState(0);
        mFollowMeModeButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawable_hud_followme));
        super.enterStreamingMode();
        if (isFollowMeAccessible()) {
            mFollowMeModeButton.setVisibility(View.VISIBLE);
        }
        // Streaming layout: the left column goes below the telemetry instead of being vertically
        // centered, and the recording view and its button container align to the bottom with the
        // piloting buttons margin.
        if (mRecordingButtonsContainer != null) {
            RelativeLayout.LayoutParams leftColumnLayoutParams = (RelativeLayout.LayoutParams) mLeftColumn.getLayoutParams();
            leftColumnLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            leftColumnLayoutParams.addRule(RelativeLayout.BELOW, R.id.hud_piloting_telemetry);
            mLeftColumn.requestLayout();

            RelativeLayout.LayoutParams recordingViewLayoutParams = (RelativeLayout.LayoutParams) mRecordingView.getLayoutParams();
            recordingViewLayoutParams.removeRule(RelativeLayout.BELOW);
            recordingViewLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

            RelativeLayout.LayoutParams recordingContainerLayoutParams = (RelativeLayout.LayoutParams) mRecordingButtonsContainer.getLayoutParams();
            recordingContainerLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            recordingContainerLayoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.piloting_buttons_margin);

            recordingViewLayoutParams.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.piloting_buttons_margin);
            mRecordingView.requestLayout();
            mRecordingButtonsContainer.requestLayout();
        }
    }

    @Override
    protected void showJoysticksInStreamingModeWithoutGamepadConnected() {
        hideJoysticksSwitch();
        showJoysticks();
    }

    @Override
    protected void enterMapMode() {
        // Follow me is stopped before map mode; the mode button is hidden in map mode in every
        // case.
        if (isPilotingModeFollowMe()) {
            changeFollowMeState(0);
            mFollowMeModeButton.setImageDrawable(ContextCompat.getDrawable(mContext, R.drawable.drawable_hud_followme));
        }
        mFollowMeModeButton.setVisibility(View.GONE);
        super.enterMapMode();

        // Map layout: the left column goes below the telemetry, and the recording view and
        // container take the mini streaming view's bottom margin so they line up with it.
        if (mRecordingButtonsContainer != null) {
            RelativeLayout.LayoutParams leftColumnLayoutParams = (RelativeLayout.LayoutParams) mLeftColumn.getLayoutParams();
            leftColumnLayoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
            leftColumnLayoutParams.addRule(RelativeLayout.BELOW, R.id.hud_piloting_telemetry);
            mLeftColumn.requestLayout();

            RelativeLayout.LayoutParams recordingViewLayoutParams = (RelativeLayout.LayoutParams) mRecordingView.getLayoutParams();
            RelativeLayout.LayoutParams recordingContainerLayoutParams = (RelativeLayout.LayoutParams) mRecordingButtonsContainer.getLayoutParams();
            RelativeLayout.LayoutParams miniStreamingLayoutParams = (RelativeLayout.LayoutParams) mMiniStreamingLayout.getLayoutParams();
            recordingContainerLayoutParams.bottomMargin = miniStreamingLayoutParams.bottomMargin;
            recordingViewLayoutParams.bottomMargin = miniStreamingLayoutParams.bottomMargin;
            mRecordingView.requestLayout();
            mRecordingButtonsContainer.requestLayout();
        }
    }

    @Override
    protected void showJoysticksInMapModeWithoutGamepadConnected() {
        // The switch is reset to unchecked so that the on-screen joysticks and the switch are
        // shown together, with the video centered.
        mShowJoysticksSwitchView.setChecked(false);
        showJoysticks();
        showJoysticksSwitch();
        moveVideoStreamCenter();
    }

    /**
     * Flight plan mode stops any running animation, hides the animation buttons and resets the
     * flip button drawable level.
     */
    @Override
    protected void enterFlightPlanMode() {
        super.enterFlightPlanMode();
        mFollowMeModeButton.setVisibility(View.GONE);
        ((BebopModel) mDroneModel).stopAnimations();
        mAnimationViewController.hide();
        mFlipMenuButton.getDrawable().setLevel(0);
    }

    @Override
    protected void enterCameraSettings() {
        super.enterCameraSettings();
        // The thermal switch is hidden while camera settings are open; exitCameraSettings
        // recomputes it without the accessory comparison.
        if (mThermalSwitchButton != null) {
            mThermalSwitchButton.setVisibility(View.GONE);
        }
    }

    @Override
    protected void exitCameraSettings() {
        super.exitCameraSettings();
        // In follow me, leaving settings shows the recording controls again and reapplies the mode
        // navigation buttons.
        if (isPilotingModeFollowMe()) {
            showRecording();
            updatePilotingModeNavigationButtons();
        }
        updateThermalSwitchButton(false);
    }

    @Override
    protected boolean isSkyControllerMandatory() {
        // Returning false lets the base HUD pilot this drone without a SkyController.
        return false;
    }

    private void fixPreLollipopTheme(@NonNull Context context) {
        // Only pre-Lollipop devices get a manually tinted copy of the flip button drawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            mFlipMenuButton.setImageDrawable(ThemeTintDrawable.getTintedDrawable(context, mFlipMenuButton.getDrawable()));
        }
    }

    protected void updateThermalSwitchButton(boolean compareValues) {
        // Nothing is done without a SkyController, so the button keeps its previous visibility.
        if (mThermalSwitchButton != null && isSkycontrollerConnected()) {
            BebopModel bebopModel = (BebopModel) mDroneModel;
            Iterable<? extends Accessory> accessories = bebopModel.getAccessories();
            // With compareValues false, the visibility is always recomputed; with true, only when
            // the accessory list differs by equals from the stored one.
            if(!compareValues || !mAccessories.equals(accessories)) {
                mAccessories = accessories;

                boolean hideThermalSwitch = true;
                // The switch is shown as soon as one accessory reports isFlir; with an empty list
                // it is hidden.
                for(Accessory accessory : accessories) {
                    if(accessory.isFlir()) {
                        hideThermalSwitch = false;
                        break;
                    }
                }
                if (hideThermalSwitch) {
                    mThermalSwitchButton.setVisibility(View.GONE);
                } else {
                    mThermalSwitchButton.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    protected void initVideoStreaming() {
        // Any previous streaming child is unregistered and removed first, so the layout holds one
        // streaming view at a time.
        mCurrentStreamingLayout.setVisibility(VISIBLE);

        if (mCurrentStreamingLayout.getChildCount() > 0) {
            final View view = mCurrentStreamingLayout.getChildAt(0);

            /* Unregisters current video streaming view. */
            mVideoStreamingController.unregisterView(view);
            /* Removes the view from parent. */
            mCurrentStreamingLayout.removeView(view);
        }

        /* If drone is in follow me mode... */
        if (mFollowMeState != 0) {
            /* Creates a GLView for LynxController. */
            GLViewYUV glView = new GLViewYUV(mContext);
            // In follow me, a GLViewYUV with fill scaling becomes the stream target and its
            // decoded frames go to the LynxController; otherwise a new FixedRatioTextureView is
            // registered.
            glView.setTextureScaleMode(ARRenderer.SCALE_MODE_ENUM.SCALE_MODE_FILL);
            /* Configures, the view as default streaming one. */
            mCurrentStreamingLayout.addView(glView);
            mVideoStreamingController.setUseGlViewYUV(true, glView);
            /* Serves as frame decoded listener for LynxController. */
            mVideoStreamingController.setOnFrameDecodedListener(mLynxController);
        } else {
            /* Creates a new TextureView for VideoStreamingController. */
            mVideoStreamingView = new FixedRatioTextureView(mContext);
            // A fresh TextureView is created on each call and stored in the inherited
            // mVideoStreamingView.
            mVideoStreamingView.setSurfaceTextureListener(new TextureViewSurfaceTextureDefaultListener());
            /* Adds the new VideoStreamingView. */
            mCurrentStreamingLayout.addView(mVideoStreamingView);
            /* Sets this video streaming view as default video streaming view in controller. */
            mVideoStreamingController.registerView(mVideoStreamingView);
        }
    }

    @Override
    protected void destroyVideoStream() {
        /* Removes frame decoded listener. */
        mVideoStreamingController.removeOnFrameDecodedListener(mLynxController);
        /* Configures the controller to not use a GLViewYUV anymore. */
        mVideoStreamingController.setUseGlViewYUV(false, null);

        // The Lynx frame listener and the GL view are released before the base teardown, mirroring
        // initVideoStreaming.
        super.destroyVideoStream();
    }

    /*
     * Change Follow Me
     */

    /**
     * Starts looking for a user positioning / heading before start FollowMe or LookAt.
     */
    protected void startListeningFollowMeGps() {
        // Asks the manager to request follow me, then watches model changes through
        // mDroneModelListener until stopListeningFollowMeGps removes it.
        mFollowMeManager.requestFollowMe();
        mDroneModel.addListener(mDroneModelListener);
    }

    /**
     * Stops watching the drone follow me requirements.
     */
    protected void stopListeningFollowMeGps() {
        // Only the model listener is removed; no manager call undoes requestFollowMe here.
        mDroneModel.removeListener(mDroneModelListener);
    }

    /**
     * Closes the follow me lock tutorial when its back button has been clicked.
     */
    private void backFromFollowMeLockTutoView() {
        // Marks the tutorial as seen before removing it, so shouldDisplayTuto can skip it next
        // time.
        mFollowMeLockTutoView.markTutoDisplayed();
        hideFollowMeLockTutoView();
    }

    /**
     * Follow me state changes.
     *
     * @param newMode The new follow me state.
     */
    private void updateFollowMeState(int newMode) {
        // Repeated states are ignored. The stream is rebuilt only when moving to or from 0; for
        // example, 3 to 1 keeps the GL stream, while 0 to 3 swaps the TextureView for a GLViewYUV.
        if (mFollowMeState != newMode) {
            final int oldMode = mFollowMeState;
            mFollowMeState = newMode;

            /* Destroy / Create video streaming view only when transition from / to standard mode. */
            if (newMode == 0 || oldMode == 0) {
                destroyVideoStream();
                if (mConnectionState.isDroneConnected()) {
                    initVideoStreaming();
                }
            }

            updateFollowMeModeView(mFollowMeState);
        }
    }

    /**
     * Change the drone following state.
     *
     * @param newFollowMeState The new following state: 1 geo, 2 relative, 3 look at, otherwise stop.
     */
    protected void changeFollowMeState(int newFollowMeState) {
        // This only issues a request to the manager; mFollowMeState changes when the manager calls
        // back.
        switch (newFollowMeState) {
            case 1:
                mFollowMeManager.followMeGeo();
                break;
            case 2:
                mFollowMeManager.followMeRelative();
                break;
            case 3:
                mFollowMeManager.lookAt();
                break;
            default:
                mFollowMeManager.stop();
                break;
        }
    }

    /**
     * Converts a follow me state into a drone piloting mode.
     *
     * @param followMeState A follow me state.
     * @return The associated drone piloting mode.
     */
    protected int followMeStateToPilotingMode(int followMeState) {
        // Example: states 1 and 2 give piloting mode 2, state 3 gives 1, and 0 or any unknown
        // value gives 0.
        final int droneFollowMe;

        /* Determine the drone following value. */
        switch (followMeState) {
            case 1:
            case 2:
                droneFollowMe = 2;
                break;
            case 3:
                droneFollowMe = 1;
                break;
            default:
                droneFollowMe = 0;
        }

        return droneFollowMe;
    }

    /**
     * Shows the follow me checking view.
     */
    protected void showFollowMeChecking() {
        /* Creates the follow me checking, if not initialized yet. */
        if (mFollowMeCheckingView == null) {

            // The checking view is created only once; while it is attached, the whole HUD is
            // hidden and requirement watching runs.
            mFollowMeCheckingView = new FollowMeCheckingView(getContext(),
                    mFollowMeRegistrationManager,
                    mFollowMeListener);

            mRootView.addView(mFollowMeCheckingView);

            /* Hides this view. */
            setVisibility(View.GONE);
            /* Starts listening follow me gps. */
            startListeningFollowMeGps();
        }
    }

    /**
     * Hide the follow me checking view.
     */
    protected void hideFollowMeChecking() {
        // The HUD reappears when the checking view is removed; requirement watching is left to the
        // caller.
        if (mFollowMeCheckingView != null) {
            mRootView.removeView(mFollowMeCheckingView);
            /* Shows this view again. */
            setVisibility(View.VISIBLE);
            /* Destroys FollowMeCheckingView. */
            mFollowMeCheckingView = null;
        }
    }

    /**
     * Closes the follow me checking when its back button has been clicked and goes back to look at.
     */
    private void backFromFollowMeChecking() {
        /* Stops listening follow me gps. */
        stopListeningFollowMeGps();
        /* Hides the follow me checking view. */
        hideFollowMeChecking();
        /* Change to look at state. */
        changeFollowMeState(3);
    }

    /**
     * Shows the follow me lock tutorial view.
     */
    private void showFollowMeLockTutoView() {
        // Like the checking view, the tutorial replaces the HUD on screen until
        // hideFollowMeLockTutoView shows the HUD again.
        mFollowMeLockTutoView = new FollowMeLockTutoView(getContext(), mFollowMeListener);

        mRootView.addView(mFollowMeLockTutoView);
        /* Hides this view. */
        setVisibility(View.GONE);
    }

    /**
     * Hide the follow me lock tutorial view.
     */
    private void hideFollowMeLockTutoView() {
        // The tutorial's destroy is called before removal, and the field is cleared so
        // onBackPressed no longer routes back to it.
        if (mFollowMeLockTutoView != null) {
            mFollowMeLockTutoView.destroy();
            mRootView.removeView(mFollowMeLockTutoView);
            /* Shows this view again. */
            setVisibility(View.VISIBLE);
            /* Destroys FollowMeLockTutoView. */
            mFollowMeLockTutoView = null;
        }
    }

    private class OnSharedPreferenceChangeListener extends PilotingHudView.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // A hand launch change is sent to the drone as its motion detection setting, and the
            // motion state is forced: the model's value when enabled, 0 when disabled.
            if (InterfacePreference.HAND_LAUNCH_KEY.equals(key)) {
                final boolean enabled = mInterfacePreference.getHandLaunchEnabled();
                ((BebopModel) mDroneModel).setMotionDetectionState(enabled);
                updateMotionState(enabled ? ((BebopModel) mDroneModel).getMotionState() : 0, true);
            } else {
                super.onSharedPreferenceChanged(sharedPreferences, key);
            }
        }
    }

    private class HandLaunchSuggestionListener implements HandLaunchSuggestionView.HandLaunchSuggestionListener {
        @Override
        public void onHandLaunchActivate() {
            // Activation enables hand launch, which also reaches the preference listener, and it
            // marks the suggestion answered. The how-to follows only if it has never been
            // acknowledged.
            mInterfacePreference.setHandLaunchEnabled(true);
            hideHandLaunchSuggestionView();
            mPreferences.edit().putBoolean(HAND_LAUNCH_SUGGESTION_NEVER_DISPLAYED_KEY, false).apply();

            if (mPreferences.getBoolean(HAND_LAUNCH_HOW_TO_NEVER_DISPLAYED_KEY, true)) {
                showHandLaunchHowToView();
            }
        }

        @Override
        public void onHandLaunchCancel() {
            // Cancelling also marks the suggestion answered, so it is not offered again.
            hideHandLaunchSuggestionView();
            mPreferences.edit().putBoolean(HAND_LAUNCH_SUGGESTION_NEVER_DISPLAYED_KEY, false).apply();
        }
    }

    private class HandLaunchHowToListener implements HandLaunchHowToView.HandLaunchHowToListener {
        @Override
        public void onHandLaunchHowToUnderstood() {
            // Acknowledging closes the how-to and stores that it was seen.
            hideHandLaunchHowToView();
            mPreferences.edit().putBoolean(HAND_LAUNCH_HOW_TO_NEVER_DISPLAYED_KEY, false).apply();
        }
    }

    /**
     * The purpose of that listener is to receive callbacks from the follow me events.
     */
    private class FollowMeListener implements FollowMeCheckingView.FollowMeCheckingListener,
            FollowMeLockTutoView.FollowMeLockTutoListener {
        @Override
        public void onBackButtonPressed() {
            // Back on an overlay goes through the HUD's onBackPressed, which closes the
            // highest-priority open overlay.
            onBackPressed();
        }

        @Override
        public void onDisclaimerAgreed() {
            /* Change to follow me geolocalized state. */
            changeFollowMeState(1);
            /* Stops listening follow me gps. */
            stopListeningFollowMeGps();
            /* Hides the follow me checking view. */
            hideFollowMeChecking();

            // After the switch to geo follow and the checking view closes, the lock tutorial opens
            // only if shouldDisplayTuto allows it.
            if (FollowMeLockTutoView.shouldDisplayTuto(mContext)) {
                showFollowMeLockTutoView();
            }
        }

        /* Follow me lock tutorial interface. */

        @Override
        public void onFollowMeLockTutoAgreed() {
            // Agreeing goes through onBackPressed, which closes the tutorial and marks it
            // displayed when no higher-priority overlay or locked mode takes the press.
            onBackPressed();
        }
    }
}
