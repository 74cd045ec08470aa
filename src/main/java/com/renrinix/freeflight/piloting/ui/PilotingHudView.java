/*
 * Drives the piloting screen from a DroneModel. Each model change is posted to the main thread and
 * ends in updateView, which compares the connection, flying and recording state with the values
 * last shown and runs the matching update hook only when one of them differs. Connection changes
 * create or remove the video texture view inside whichever streaming layout is current, and the
 * mode methods move that view between the full and mini layouts. start/stop attach and detach the
 * model listener, while resume/pause register the preference listener and, through mPause, gate
 * video creation and the alert sound.
 */
package com.renrinix.freeflight.piloting.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.annotation.CallSuper;
import android.support.annotation.DimenRes;
import android.support.annotation.LayoutRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.video.TextureViewSurfaceTextureDefaultListener;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.piloting.alert.Alert;
import com.renrinix.freeflight.piloting.alert.AlertContainer;
import com.renrinix.freeflight.piloting.alert.AlertSound;
import com.renrinix.freeflight.piloting.alert.AlertView;
import com.renrinix.freeflight.piloting.model.LocalSettingsModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.preference.InterfacePreference;
import com.renrinix.freeflight.piloting.ui.map.FlightPlanToolbarView;
import com.renrinix.freeflight.piloting.ui.map.MapUIController;
import com.renrinix.freeflight.piloting.ui.settings.camera.CameraSettingsHudView;
import com.renrinix.freeflight.piloting.ui.telemetry.TelemetryUIController;
import com.renrinix.freeflight.piloting.widget.DroneFlyingButtonView;
import com.renrinix.freeflight.piloting.widget.HudProgressButtonView;
import com.renrinix.freeflight.piloting.widget.RecordingVideoButtonView;
import com.renrinix.freeflight.piloting.widget.RecordingView;
import com.renrinix.freeflight.settings.model.SettingsCategory;
import com.renrinix.freeflight.view.FixedRatioTextureView;

import java.util.List;

/**
 * The piloting HUD: telemetry and flying button, recording panel, alerts, joysticks, video and
 * map, and the piloting modes (0 streaming, 1 follow me, 2 map, 3 flight plan).
 * <p>
 * Its constructor only inflates the layout and binds the views: the hooks subclasses override are
 * first called from {@link #start()}, once they are built.
 */
public abstract class PilotingHudView extends HudView {

    /**
     * Told when the first-person view button is clicked.
     */
    public interface OnSwitchFpvButtonClickListener {
        /**
         * Called from the FPV button's click handler, which skips the call when no listener was
         * passed to the constructor.
         */
        void onSwitchFpvButtonClick();
    }

    /**
     * Refreshes the HUD when one of its interface preferences changes.
     */
    protected class OnSharedPreferenceChangeListener implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Refreshes from the whole model whatever key changed. The listener is registered in
            // resume and unregistered in pause, so refreshes happen only while the HUD is resumed.
            updateView(mDroneModel);
        }
    }

    /**
     * The connection state the HUD last showed.
     */
    protected static class ConnectionState {
        /**
         * Written directly by the outer class, in its constructor and in updateView, so that
         * updateView can spot a connect or disconnect edge by comparing the model's value with
         * this one.
         */
        private boolean mDroneConnected;

        public boolean isDroneConnected() {
            return mDroneConnected;
        }
    }

    @NonNull
    protected final Context mContext;
    @NonNull
    protected final DroneModel mDroneModel;
    @Nullable
    protected final SkyControllerModel mRemoteCtrlModel;
    @NonNull
    protected final LocalSettingsModel mLocalSettingsModel;
    @NonNull
    protected final RelativePositionController mRelativePositionController;
    @NonNull
    protected final VideoStreamingController mVideoStreamingController;
    @NonNull
    protected final ViewGroup mRootView;
    @Nullable
    protected final UIController.OnBackButtonClickListener mBackButtonClickListener;
    @NonNull
    protected final HudView.OnSettingsButtonClickListener mSettingsButtonClickListener;
    @Nullable
    protected final OnSwitchFpvButtonClickListener mSwitchFpvButtonClickListener;

    protected TouchController mTouchController;
    @NonNull
    protected final TelemetryUIController mTelemetryUiController;
    @NonNull
    protected final TelemetryUIController.TelemetryListener mTelemetryListener;
    @NonNull
    protected final View mPilotingToolbarView;
    @NonNull
    protected final View mSettingsButton;
    @NonNull
    protected final View mReturnHomeButton;
    @NonNull
    protected final View mBackButton;
    @NonNull
    protected final View mMapCenterOnButtonView;
    @Nullable
    protected final View mFpvButton;
    @NonNull
    protected final RecordingView mRecordingView;
    @NonNull
    protected final HudProgressButtonView mRecordingPictureButtonView;
    @NonNull
    protected final View mJoysticksLayout;
    @NonNull
    protected final CompoundButton mShowJoysticksSwitchView;
    @NonNull
    protected final ViewGroup mStreamingLayout;
    @NonNull
    protected final ViewGroup mMiniStreamingLayout;
    @NonNull
    protected final View mTinyLayout;
    @NonNull
    protected final View mMapLayout;
    /**
     * Starts as the full streaming layout. initVideoStreaming adds the video view to whichever
     * layout this holds, and switchStreamingLayout swaps it for the mini layout in map mode.
     */
    @NonNull
    protected ViewGroup mCurrentStreamingLayout;
    /**
     * Null whenever no stream is shown: destroyVideoStream clears it and initVideoStreaming
     * creates a new one.
     */
    @Nullable
    protected FixedRatioTextureView mVideoStreamingView;
    @NonNull
    protected final View mArtificialHorizonController;
    @NonNull
    protected final FlightPlanToolbarView mFlightPlanToolbarView;
    @Nullable
    protected MapUIController mMapUIController;
    @NonNull
    protected final AlertView mAlertView;
    @NonNull
    protected final AlertSound mAlertSound;
    @NonNull
    protected final Vibrator mVibrator;
    @NonNull
    protected final InterfacePreference mInterfacePreference;
    @NonNull
    protected final SharedPreferences mPreferences;
    /**
     * Kept in a field because SharedPreferences holds its change listeners weakly, so a listener
     * referenced nowhere else could be collected and stop firing.
     */
    @NonNull
    protected SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener;
    @NonNull
    protected final ConnectionState mConnectionState = new ConnectionState();
    /**
     * Kept in a field rather than inlined, so the same listener object stays reachable after it is
     * set on the return-home button.
     */
    @NonNull
    protected final View.OnClickListener mRTHButtonOnClickListener;

    /**
     * True while paused (and before the first resume).
     */
    protected boolean mPause = true;
    protected boolean mShouldHideFpvButton;
    protected int mPilotingMode = 0;
    protected boolean mIsFirstLaunch = true;
    protected int mLaunchMode;
    /**
     * The recording mode shown: 0 video, 1 photo, 2 time-lapse.
     */
    protected int mCameraMode = 1;

    /**
     * Integer.MIN_VALUE stands for "nothing shown yet", so the first updateView that reads a
     * different flying state calls updateFlyingState.
     */
    private int mFlyingState = Integer.MIN_VALUE;
    /**
     * -1 stands for "no state seen yet". It is also the value updateRecording hands the recording
     * view while the drone is disconnected.
     */
    private int mMediaRecordingState = -1;
    private boolean mAutoRecordEnabled;
    private boolean mTimeLapseEnabled;
    /**
     * elapsedRealtime in milliseconds at the moment the drone reported recording, or 0 while not
     * recording.
     */
    private long mRecordStartTime;
    private long mLastRecordDuration;
    /**
     * Separate from mPause: true only between start and stop, and read by mUpdateRunnable so a
     * refresh queued just before stop does nothing.
     */
    private boolean mStarted;

    /**
     * Bound to the main looper, so refreshes triggered from any thread run on the UI thread.
     */
    @NonNull
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @NonNull
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            // A refresh may have been posted before stop ran; this check drops it once the HUD is
            // stopped.
            if (mStarted) {
                updateView(mDroneModel);
            }
        }
    };

    @NonNull
    private final Model.Listener mModelListener = new Model.Listener() {
        @Override
        public void onChange() {
            // The drone reports on its own thread; the views are refreshed on the main one.
            mHandler.removeCallbacks(mUpdateRunnable);
            // Removing the pending runnable first merges a burst of changes: five model changes
            // arriving before the main thread runs still give a single updateView.
            mHandler.post(mUpdateRunnable);
        }
    };

    @NonNull
    private final RecordingView.RecordingButtonsClickListener mRecordingButtonsClickListener = new RecordingView.RecordingButtonsClickListener() {
        @Override
        public void onRecordSettingsButtonClick() {
            enterCameraSettings();
        }

        @Override
        public void onRecordButtonClick() {
            // Video mode (0) toggles recording, while photo and time-lapse modes both take a
            // single picture.
            if (mCameraMode == 0) {
                // A media recording state of 0 is read as "recording", the same reading
                // updateRecording uses to start its timer.
                if (mDroneModel.getMediaRecordingState() == 0) {
                    mDroneModel.stopVideoRecording();
                } else {
                    mDroneModel.startVideoRecording();
                }
            } else {
                takePicture();
            }
        }
    };

    /**
     * Builds and wires the views only. No model listener is added and nothing is refreshed until
     * start(). While this runs, a subclass's own fields are still unassigned, which is why no
     * overridable update hook is called from here.
     */
    public PilotingHudView(@NonNull Context context, @LayoutRes int layoutRes, @NonNull ViewGroup rootView,
                           @NonNull DroneModel droneModel, @Nullable SkyControllerModel remoteCtrlModel,
                           @NonNull LocalSettingsModel localSettingsModel,
                           @NonNull RelativePositionController relativePositionController,
                           @NonNull VideoStreamingController videoStreamingController,
                           @Nullable Bundle savedInstanceState,
                           @Nullable UIController.OnBackButtonClickListener backButtonClickListener,
                           @NonNull HudView.OnSettingsButtonClickListener settingsButtonClickListener,
                           @Nullable OnSwitchFpvButtonClickListener switchFpvButtonClickListener,
                           int launchMode) {
        super(context);
        mContext = context;
        mDroneModel = droneModel;
        mRemoteCtrlModel = remoteCtrlModel;
        mLocalSettingsModel = localSettingsModel;
        mRelativePositionController = relativePositionController;
        mVideoStreamingController = videoStreamingController;
        mRootView = rootView;
        mBackButtonClickListener = backButtonClickListener;
        mSettingsButtonClickListener = settingsButtonClickListener;
        mSwitchFpvButtonClickListener = switchFpvButtonClickListener;
        mLaunchMode = launchMode;

        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Inflates layoutRes into this view itself, so every findViewById below searches that
        // layout. A layout lacking one of the ids used with a non-null field leaves it null, and
        // the first call on it then fails.
        inflate(context, layoutRes, this);

        mTouchController = (TouchController) findViewById(R.id.touch_controller_view);
        // The telemetry controller owns both the telemetry panel and the flying button. The
        // actions attached below run when that button is pressed in the matching state.
        mTelemetryUiController = new TelemetryUIController(findViewById(R.id.hud_piloting_telemetry),
                (DroneFlyingButtonView) findViewById(R.id.button_flying));
        mTelemetryListener = new TelemetryUIController.TelemetryListener() {
            @Override
            public void onFlyingButtonClick(int buttonState) {
                // Only gives haptic feedback: the commands attached below do the flying.
                performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY);
            }
        };
        mTelemetryUiController.setTelemetryListener(mTelemetryListener);
        // Action 1 runs takeOff. Actions 2 and 4 share the one land command created next.
        mTelemetryUiController.attachAction(1, new DroneFlyingButtonView.FlyingCommand() {
            @Override
            public void execute() {
                mDroneModel.takeOff();
            }
        });
        final DroneFlyingButtonView.FlyingCommand land = new DroneFlyingButtonView.FlyingCommand() {
            @Override
            public void execute() {
                mDroneModel.land();
            }
        };
        mTelemetryUiController.attachAction(2, land);
        mTelemetryUiController.attachAction(4, land);

        mPilotingToolbarView = findViewById(R.id.hud_piloting_toolbar);
        mSettingsButton = findViewById(R.id.button_settings);
        mReturnHomeButton = findViewById(R.id.button_return_home);
        mBackButton = findViewById(R.id.button_back);
        mMapCenterOnButtonView = findViewById(R.id.button_map_center_on);
        mFpvButton = findViewById(R.id.button_fpv);
        mRecordingView = (RecordingView) findViewById(R.id.recording_view);
        mRecordingPictureButtonView = (HudProgressButtonView) findViewById(R.id.recording_picture_button);
        mJoysticksLayout = findViewById(R.id.layout_joysticks);
        mShowJoysticksSwitchView = (CompoundButton) findViewById(R.id.switch_show_joysticks);
        mStreamingLayout = (ViewGroup) findViewById(R.id.hud_piloting_streaming);
        mMiniStreamingLayout = (ViewGroup) findViewById(R.id.hud_piloting_mini_streaming);
        mTinyLayout = findViewById(R.id.hud_piloting_tiny_map);
        mMapLayout = findViewById(R.id.hud_piloting_map);
        mCurrentStreamingLayout = mStreamingLayout;
        mArtificialHorizonController = findViewById(R.id.artificial_horizon);
        mFlightPlanToolbarView = (FlightPlanToolbarView) findViewById(R.id.hud_piloting_flightplan_toolbar);
        mMapUIController = new MapUIController((TextView) findViewById(R.id.text_map_targets),
                findViewById(R.id.layout_slider_altitude));
        mAlertView = (AlertView) findViewById(R.id.alert_view);
        mAlertSound = new AlertSound(context);
        mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        mInterfacePreference = new InterfacePreference(context);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mPreferenceChangeListener = new OnSharedPreferenceChangeListener();

        mRTHButtonOnClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Flips return-home from the drone's current state: a click while returning
                // cancels it, otherwise it starts.
                mDroneModel.setReturnHome(!mDroneModel.isReturningHome());
            }
        };
        mReturnHomeButton.setOnClickListener(mRTHButtonOnClickListener);
        mSettingsButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the default settings category. enterCameraSettings uses the same listener
                // with the video category.
                mSettingsButtonClickListener.onSettingsButtonClick(v, SettingsCategory.CATEGORY_DEFAULT);
            }
        });
        mBackButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back listener is optional, so a HUD built without one ignores the click.
                if (mBackButtonClickListener != null) {
                    mBackButtonClickListener.onBackButtonClick();
                }
            }
        });
        if (mFpvButton != null) {
            mFpvButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mSwitchFpvButtonClickListener != null) {
                        mSwitchFpvButtonClickListener.onSwitchFpvButtonClick();
                    }
                }
            });
        }
        mShowJoysticksSwitchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Checked: the remote's sticks pilot and the touch joysticks are hidden.
                if (mShowJoysticksSwitchView.isChecked()) {
                    // A CompoundButton toggles before its click listener runs, so isChecked
                    // already holds the new state here. Turning it on also shifts the video to the
                    // left edge and pads the tiny map, and turning it off undoes both.
                    hideJoysticks();
                    moveVideoStreamLeft();
                } else {
                    showJoysticks();
                    moveVideoStreamCenter();
                }
            }
        });
        mTinyLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tiny map enters map mode, and the mini streaming layout shown there returns
                // to streaming mode, so the two taps swap the views.
                enterMapMode();
            }
        });
        mMiniStreamingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                enterStreamingMode();
            }
        });

        mRecordingView.setRecordingVideoButtonView((RecordingVideoButtonView) findViewById(R.id.recording_video_button));
        mRecordingView.addListener(mRecordingButtonsClickListener);
        mRecordingView.setRecordingModeListener(new CameraSettingsHudView.RecordingModeListener() {
            @Override
            public void onRecordingModeChanged(int mode) {
                // Goes through setCameraMode so the choice reaches the drone as well as the view.
                setCameraMode(mode);
            }
        });
        // Shown once the HUD is built: a subclass hands the recording view its counter after this
        // constructor.
        post(new Runnable() {
            @Override
            public void run() {
                // Reads mCameraMode when the runnable runs, so any mode set before then is the one
                // shown.
                mRecordingView.updateCameraMode(mCameraMode);
            }
        });
        mRecordingPictureButtonView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                takePicture();
            }
        });

        // Seeds the connection state from the model, so updateView only reacts to later changes. A
        // drone already connected at this point does not pass through updateConnectionState, which
        // is where the video stream is started.
        mConnectionState.mDroneConnected = droneModel.getConnectionState().isDroneConnected();
        mRecordingView.updateDroneConnected(mConnectionState.mDroneConnected);
        // The switch, the joysticks and the FPV button all start hidden. The mode methods and
        // subclass hooks decide when to show them.
        mShowJoysticksSwitchView.setVisibility(View.GONE);
        // With a remote, its sticks pilot at first and the touch joysticks are hidden.
        mShowJoysticksSwitchView.setChecked(remoteCtrlModel != null);
        mJoysticksLayout.setVisibility(View.GONE);
        if (mFpvButton != null) {
            mFpvButton.setVisibility(View.GONE);
        }
    }

    // region lifecycle

    @Override
    @CallSuper
    public void start() {
        // Set before the listener is added, so a refresh posted right away is not dropped by
        // mUpdateRunnable.
        mStarted = true;
        mDroneModel.addListener(mModelListener);
        updateView(mDroneModel);
        // Called explicitly because updateView calls it only when the flying state differs from
        // the cached one, and the button should be set up even when nothing changed.
        updateFlyingState();
    }

    @Override
    @CallSuper
    public void resume() {
        // Cleared before updateView, so this refresh can already start the alert sound and a
        // connection seen now can start the video.
        mPause = false;
        mInterfacePreference.getSharedPreferences().registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        updateView(mDroneModel);
    }

    @Override
    @CallSuper
    public void pause() {
        mPause = true;
        // Unregistered here, so preference changes made while paused are picked up by the
        // updateView in the next resume.
        mInterfacePreference.getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        // Stopped here as well as gated by mPause in updateAlertMessage, so the sound stops even
        // if no further refresh comes.
        mAlertSound.stopRepeatSound();
    }

    @Override
    @CallSuper
    public void stop() {
        mStarted = false;
        // The listener is removed before the queue is cleared, so no new refresh can be posted
        // after the pending one is dropped.
        mDroneModel.removeListener(mModelListener);
        mHandler.removeCallbacks(mUpdateRunnable);
    }

    @Override
    @CallSuper
    public void destroy() {
        // Stops the repeating sound and the record timer, and detaches the click listener added in
        // the constructor.
        mAlertSound.stopRepeatSound();
        mRecordingView.cancelRecordTimer();
        mRecordingView.removeListener(mRecordingButtonsClickListener);
    }

    // endregion lifecycle

    // region drone state

    @Override
    @CallSuper
    public void updateView(@NonNull DroneModel droneModel) {
        final boolean connected = droneModel.getConnectionState().isDroneConnected();
        final boolean wasConnected = mConnectionState.mDroneConnected;
        // Edge detection: updateConnectionState runs once per connect or disconnect and is handed
        // the previous value, while the cached one is updated first so hooks see the new state.
        if (connected != wasConnected) {
            mConnectionState.mDroneConnected = connected;
            updateConnectionState(connected, wasConnected);
        }

        final int flyingState = droneModel.getFlyingState();
        // Only a change calls updateFlyingState. For example, a flying state read twice in a row
        // refreshes the button once.
        if (flyingState != mFlyingState) {
            mFlyingState = flyingState;
            updateFlyingState();
        }

        // Telemetry is skipped while disconnected: updateConnectionState has already put the
        // disconnected values in place.
        if (connected) {
            final double distance = mRelativePositionController.getDistanceToDrone();
            final double altitude = droneModel.getRelativeAltitude();
            mTelemetryUiController.updateSpeed(droneModel.getSpeed());
            mTelemetryUiController.updateDistance(distance);
            // Red beyond the geofence that the drone reports.
            mTelemetryUiController.updateDistanceBackground(distance > droneModel.getMaxDistanceState().getCurrentValue(), false);
            // The same limit check as for distance, against the maximum altitude setting: an
            // altitude of 152 with a maximum of 150 flags it.
            mTelemetryUiController.updateAltitude(altitude, droneModel.isGpsFixed(),
                    altitude > droneModel.getMaxAltitudeState().getCurrentValue(), false);
            mTelemetryUiController.updateBatteryLevel(droneModel.getBatteryLevel(), droneModel.getAlertContainer().hasOneAlert(AlertContainer.TYPE_BATTERY, 3));
            mTelemetryUiController.updateGpsFixedStatus(droneModel.isGpsFixed(), false);
            mTelemetryUiController.updateRssiLevel(droneModel.getRssi());
        }
        // Selected while returning home, matching the toggle in the button's click listener.
        mReturnHomeButton.setSelected(droneModel.isReturningHome());
        updateRecording(droneModel, connected);
        updateAlertMessage();
    }

    private void updateRecording(@NonNull DroneModel droneModel, boolean connected) {
        final int mediaRecordingState = droneModel.getMediaRecordingState();
        final boolean autoRecord = droneModel.isAutoRecordEnabled();
        final boolean timeLapse = droneModel.isTimeLapseEnabled();
        // The duration is timed from transitions. For example, entering state 0 at 10,000 ms
        // stores that start time; leaving it at 25,000 ms gives a last duration of 15,000 ms and
        // resets the start to 0.
        if (mediaRecordingState != mMediaRecordingState) {
            // The record duration is timed here, from the state changes the drone reports.
            if (mediaRecordingState == 0) {
                mRecordStartTime = SystemClock.elapsedRealtime();
            } else if (mMediaRecordingState == 0) {
                mLastRecordDuration = SystemClock.elapsedRealtime() - mRecordStartTime;
                mRecordStartTime = 0;
            }
        }
        // A change in any of the three values caches all three first, then re-runs
        // updateCameraMode with them.
        if (mediaRecordingState != mMediaRecordingState || autoRecord != mAutoRecordEnabled || timeLapse != mTimeLapseEnabled) {
            mMediaRecordingState = mediaRecordingState;
            mAutoRecordEnabled = autoRecord;
            mTimeLapseEnabled = timeLapse;
            updateCameraMode(autoRecord, timeLapse, mediaRecordingState);
        }
        // Disconnected HUDs pass -1, so the recording view does not keep showing the last state
        // the drone reported.
        mRecordingView.updateRecordingState(connected ? mediaRecordingState : -1);
        mRecordingView.updateRecordStartTime(mRecordStartTime, mLastRecordDuration);
        mRecordingView.updateVideoResolutions(droneModel.getVideoResolution());
        mRecordingView.updatePictureFormat(droneModel.getPictureFormat());
        mRecordingView.updatePhotoCount(droneModel.getPhotoCount());
        mRecordingPictureButtonView.setEnabled(connected);
        // Shows the spinner while connected and the capture state is non-zero. This replaces the
        // value takePicture set as soon as the next refresh runs.
        mRecordingPictureButtonView.setProcessing(connected && droneModel.getPhotoCaptureState() != 0);
    }

    /**
     * Shows the recording mode the drone is in: time-lapse when enabled, video while recording.
     */
    protected void updateCameraMode(boolean autoRecordEnabled, boolean timeLapseEnabled, int mediaRecordingState) {
        // Time-lapse wins over recording: with time-lapse on, the mode is 2 even while the state
        // is 0.
        if (timeLapseEnabled) {
            mCameraMode = 2;
        } else if (mediaRecordingState == 0) {
            mCameraMode = 0;
        } else {
            // Returns without touching mCameraMode, so a mode the user picked, or video after a
            // recording ends, stays shown.
            return;
        }
        mRecordingView.updateCameraMode(mCameraMode);
    }

    /**
     * Applies the recording mode the user picked: 0 video, 1 photo, 2 time-lapse.
     */
    protected void setCameraMode(int cameraMode) {
        mCameraMode = cameraMode;
        mRecordingView.updateCameraMode(cameraMode);
        // Mode 2 turns time-lapse on and modes 0 and 1 turn it off. Auto-record is copied from the
        // drone so it stays unchanged, and -1 leaves the picture format as it is.
        setCameraMode(mDroneModel.isAutoRecordEnabled(), cameraMode == 2, -1);
    }

    /**
     * Sends the recording settings to the drone; a picture format of -1 keeps the current one.
     */
    protected void setCameraMode(boolean autoRecordEnabled, boolean timeLapseEnabled, int pictureFormat) {
        mDroneModel.setAutoRecord(autoRecordEnabled);
        mDroneModel.setTimeLapse(timeLapseEnabled);
        // -1 is the "keep" value that setCameraMode(int) passes.
        if (pictureFormat != -1) {
            mDroneModel.setPictureFormat(pictureFormat);
        }
    }

    protected void takePicture() {
        // Ignored while disconnected. Otherwise the spinner shows at once, before the drone
        // reports its capture state.
        if (mConnectionState.isDroneConnected()) {
            mRecordingPictureButtonView.setProcessing(true);
            mDroneModel.takePicture();
        }
    }

    protected void updateAlertMessage() {
        if (mDroneModel.getConnectionState().isDroneConnected()) {
            final List<Alert> alerts = mDroneModel.getAlertContainer().getGenericAlerts(false);
            // refresh returning true makes the phone vibrate for 100 ms. That check runs only
            // while connected.
            if (mAlertView.refresh(alerts)) {
                mVibrator.vibrate(100);
            }
        }
        // Runs even while disconnected, so the sound follows whatever the alert view last showed.
        // A paused HUD never starts it.
        if (mAlertView.getVisibility() == View.VISIBLE && !mPause) {
            mAlertSound.startRepeatSound();
        } else {
            mAlertSound.stopRepeatSound();
        }
    }

    /**
     * Shows the flying button for the flying state: waiting for a hand take-off, on the ground or
     * in the air.
     */
    protected void updateFlyingState() {
        // Order matters. Disconnection is checked first, so the model's last flying state is not
        // shown. State 6 is checked before isOnTheGround, so waiting for a hand take-off takes
        // priority over being on the ground.
        if (!mConnectionState.isDroneConnected()) {
            mTelemetryUiController.setFlyingState(0);
        } else if (mDroneModel.getFlyingState() == 6) {
            updateUiWaitingUserTakeOffAction();
        } else if (mDroneModel.isOnTheGround()) {
            updateUiOnDroneOnTheGround();
        } else {
            updateUiOnDroneInTheAir();
        }
    }

    protected void updateUiWaitingUserTakeOffAction() {
        // Each of these three hooks sets one button state (3, 1 or 2), and subclasses override
        // them to change more of the HUD for that state.
        mTelemetryUiController.setFlyingState(3);
    }

    protected void updateUiOnDroneOnTheGround() {
        mTelemetryUiController.setFlyingState(1);
    }

    protected void updateUiOnDroneInTheAir() {
        mTelemetryUiController.setFlyingState(2);
    }

    protected void updateConnectionState(boolean isConnectedNow, boolean wasConnected) {
        mRecordingView.updateDroneConnected(isConnectedNow);
        mRecordingView.setEnabled(isConnectedNow);
        // The video starts only while resumed, but a disconnection always tears it down.
        if (isConnectedNow) {
            if (!mPause) {
                initVideoStreaming();
            }
        } else {
            destroyVideoStream();
            mTelemetryUiController.setDisconnectedValues();
            mTelemetryUiController.onDroneDisconnected();
        }
        // The connection decides updateFlyingState's first branch, so the flying button is
        // refreshed on every edge.
        updateFlyingState();
    }

    // endregion drone state

    // region video

    /**
     * Puts a new video view in the current streaming layout.
     */
    protected void initVideoStreaming() {
        // Tearing down first keeps at most one registered video view.
        destroyVideoStream();
        mVideoStreamingView = new FixedRatioTextureView(mContext);
        mVideoStreamingView.setSurfaceTextureListener(new TextureViewSurfaceTextureDefaultListener());
        // Index 0 places the video beneath the layout's other children in drawing order.
        mCurrentStreamingLayout.addView(mVideoStreamingView, 0);
        mVideoStreamingController.registerView(mVideoStreamingView);
    }

    protected void destroyVideoStream() {
        if (mVideoStreamingView != null) {
            mVideoStreamingController.unregisterView(mVideoStreamingView);
            // The view may sit in either streaming layout, so it is removed from its actual
            // parent.
            final ViewGroup parent = (ViewGroup) mVideoStreamingView.getParent();
            if (parent != null) {
                parent.removeView(mVideoStreamingView);
            }
            mVideoStreamingView = null;
        }
    }

    protected void moveVideoStreamLeft() {
        // The cast needs the streaming layout's parent to be a RelativeLayout; with any other
        // parent it throws ClassCastException.
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mStreamingLayout.getLayoutParams();
        params.removeRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mStreamingLayout.requestLayout();
        // With the video at the left edge, the tiny map gets bottom padding from the overridable
        // dimension hook. moveVideoStreamCenter sets it back to 0.
        mTinyLayout.setPadding(0, 0, 0, getResources().getDimensionPixelSize(getMapLogoPaddingVerticalVideoLeft()));
    }

    protected void moveVideoStreamCenter() {
        final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mStreamingLayout.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        mStreamingLayout.requestLayout();
        mTinyLayout.setPadding(0, 0, 0, 0);
    }

    /**
     * @return the padding under the map logo while the video sits on the left
     */
    @DimenRes
    protected int getMapLogoPaddingVerticalVideoLeft() {
        return R.dimen.map_logo_padding_vertical_video_left;
    }

    /**
     * Moves the video to the other streaming layout (full or mini).
     */
    private void switchStreamingLayout(@NonNull ViewGroup layout) {
        // Asking for the current layout does nothing, so the stream is not rebuilt. A new view is
        // created only when connected and resumed.
        if (layout != mCurrentStreamingLayout) {
            destroyVideoStream();
            mCurrentStreamingLayout = layout;
            if (mConnectionState.isDroneConnected() && !mPause) {
                initVideoStreaming();
            }
        }
    }

    // endregion video

    // region modes

    public boolean isPilotingModeStreaming() {
        return mPilotingMode == 0;
    }

    public boolean isPilotingModeFollowMe() {
        return mPilotingMode == 1;
    }

    public boolean isPilotingModeMap() {
        return mPilotingMode == 2;
    }

    protected void enterStreamingMode() {
        mPilotingMode = 0;
        mMapLayout.setVisibility(View.GONE);
        mMiniStreamingLayout.setVisibility(View.GONE);
        mStreamingLayout.setVisibility(View.VISIBLE);
        mFlightPlanToolbarView.setVisibility(View.GONE);
        mMapCenterOnButtonView.setVisibility(View.GONE);
        // The full layout is made visible before the video moves into it.
        switchStreamingLayout(mStreamingLayout);
        showMiniOrTinyMap();
        showRecording();
        // The touch joysticks are shown only when there is no gamepad, no remote model and no
        // remote requirement. Otherwise their visibility is left as it was.
        if (!isGamepadConnected() && !isSkycontrollerConnected() && !isSkyControllerMandatory()) {
            showJoysticksInStreamingModeWithoutGamepadConnected();
        }
    }

    protected void enterMapMode() {
        mPilotingMode = 2;
        mTinyLayout.setVisibility(View.GONE);
        mMapLayout.setVisibility(View.VISIBLE);
        mMiniStreamingLayout.setVisibility(View.VISIBLE);
        mStreamingLayout.setVisibility(View.GONE);
        mMapCenterOnButtonView.setVisibility(View.VISIBLE);
        // In map mode the video moves into the mini layout, over the full map.
        switchStreamingLayout(mMiniStreamingLayout);
        if (!isGamepadConnected() && !isSkycontrollerConnected() && !isSkyControllerMandatory()) {
            showJoysticksInMapModeWithoutGamepadConnected();
        }
    }

    protected void enterFlightPlanMode() {
        // Only the toolbar and the joysticks change; the map and streaming layouts stay as the
        // previous mode left them.
        mPilotingMode = 3;
        mFlightPlanToolbarView.setVisibility(View.VISIBLE);
        hideJoysticks();
    }

    /**
     * Opens the video settings.
     */
    protected void enterCameraSettings() {
        // Passes mSettingsButton as the view even though the request comes from the recording
        // panel.
        mSettingsButtonClickListener.onSettingsButtonClick(mSettingsButton, SettingsCategory.CATEGORY_VIDEO);
    }

    /**
     * Called when the settings panel closes.
     */
    protected void exitCameraSettings() {
    }

    /**
     * Separate hooks per mode let a subclass show the joysticks differently in streaming and map
     * modes.
     */
    protected void showJoysticksInStreamingModeWithoutGamepadConnected() {
        showJoysticks();
    }

    protected void showJoysticksInMapModeWithoutGamepadConnected() {
        showJoysticks();
    }

    /**
     * A hook: the base class always picks the tiny map.
     */
    protected void showMiniOrTinyMap() {
        showTinyMap();
    }

    protected void showTinyMap() {
        mTinyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Hides both map layouts but leaves the mini streaming layout alone.
     */
    protected void hideMap() {
        mTinyLayout.setVisibility(View.GONE);
        mMapLayout.setVisibility(View.GONE);
    }

    protected void showRecording() {
        mRecordingView.setVisibility(View.VISIBLE);
        mRecordingPictureButtonView.setVisibility(View.VISIBLE);
    }

    protected void showArtificialHorizon() {
        mArtificialHorizonController.setVisibility(View.VISIBLE);
    }

    protected void enableTapMode() {
        if (mMapUIController != null) {
            mMapUIController.setTapModeEditionEnabled(true);
        }
    }

    protected void disableTapMode() {
        if (mMapUIController != null) {
            mMapUIController.setTapModeEditionEnabled(false);
            // Leaving tap mode also resets the navigation mode to 0.
            mMapUIController.setNavigationMode(0);
        }
    }

    protected void showPilotingTopToolbar() {
        // Fades through the static helpers of CameraSettingsHudView rather than setting the
        // visibility at once.
        CameraSettingsHudView.fadeIn(mPilotingToolbarView);
    }

    protected void hidePilotingTopToolbar() {
        CameraSettingsHudView.fadeOut(mPilotingToolbarView);
    }

    // endregion modes

    // region joysticks and buttons

    protected void showJoysticks() {
        mJoysticksLayout.setVisibility(View.VISIBLE);
    }

    protected void hideJoysticks() {
        mJoysticksLayout.setVisibility(View.GONE);
    }

    protected void showJoysticksSwitch() {
        mShowJoysticksSwitchView.setVisibility(View.VISIBLE);
    }

    protected void hideJoysticksSwitch() {
        mShowJoysticksSwitchView.setVisibility(View.GONE);
    }

    protected void showFPVButton() {
        // Needs both the button in the layout and isFpvSupported.
        if (mFpvButton != null && isFpvSupported()) {
            mFpvButton.setVisibility(View.VISIBLE);
        }
    }

    protected void hideFPVButton() {
        if (mFpvButton != null) {
            mFpvButton.setVisibility(View.GONE);
        }
    }

    protected boolean isFpvSupported() {
        return true;
    }

    /**
     * @return whether this drone can only be flown with a remote
     */
    protected boolean isSkyControllerMandatory() {
        // Returning true makes enterStreamingMode and enterMapMode never show the touch joysticks.
        return false;
    }

    protected boolean isGamepadConnected() {
        // Asks the global CoreManager on each call, so the answer follows the current gamepad
        // state.
        return CoreManager.getInstance().getGamePadManager().isGamePadConnected();
    }

    protected boolean isSkycontrollerConnected() {
        // True whenever a remote model was passed to the constructor; the model itself is not
        // asked whether its link is up.
        return mRemoteCtrlModel != null;
    }

    // endregion joysticks and buttons
}
