/*
 * Drives the thermal-camera piloting HUD on top of the Bebop HUD. Decoded frames are posted to a
 * dedicated handler thread and passed to a ThermalDataController built around the ThermalBlender,
 * and the blender renders through a GraphicsPipeline onto a SurfaceView whose EGL display surface
 * is rebuilt on each surfaceChanged. Stream session metadata updates the blender's alignment
 * angles and scale factor, while the palette, blending and pause controls adjust it from the UI.
 * Switching between streaming and map mode rearranges the side columns and recording view and
 * enables or disables the palette and pause overlay. The settings-model listener is attached only
 * between start() and stop(), and destroy() quits the pipeline and decoder thread.
 */
package com.renrinix.freeflight.thermal.ui;

import android.content.Context;
import android.opengl.EGLSurface;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.percent.PercentRelativeLayout;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renrinix.arsdk.arstream2.ARStream2MetadataListener;
import com.renrinix.arsdk.arstream2.ARStream2SessionMetadata;
import com.renrinix.arsdk.lynx.ARCodecsComponent;
import com.renrinix.controller.stream.UserMetadata;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.FollowMeManager;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.followme.FollowMeViewController;
import com.renrinix.freeflight.followme.LynxController;
import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.bebop.EulerAngles;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.preference.IJoystickPreferences;
import com.renrinix.freeflight.piloting.ui.HudView;
import com.renrinix.freeflight.piloting.ui.PilotingHudView;
import com.renrinix.freeflight.piloting.ui.UIController;
import com.renrinix.freeflight.piloting.ui.bebop.BebopHudView;
import com.renrinix.freeflight.piloting.widget.HudProgressButtonView;
import com.renrinix.freeflight.piloting.widget.RecordingVideoButtonView;
import com.renrinix.freeflight.settings.model.SettingsCategory;
import com.renrinix.freeflight.thermal.SessionMetadataParser;
import com.renrinix.freeflight.thermal.StreamSessionMetadataConstants;
import com.renrinix.freeflight.thermal.TemperatureDisplayTextViewWrapper;
import com.renrinix.freeflight.thermal.ThermalDataController;
import com.renrinix.freeflight.thermal.graphics.GLContext;
import com.renrinix.freeflight.thermal.graphics.GLHelper;
import com.renrinix.freeflight.thermal.graphics.GLSurface;
import com.renrinix.freeflight.thermal.graphics.GLThread;
import com.renrinix.freeflight.thermal.graphics.GraphicsPipeline;
import com.renrinix.freeflight.thermal.graphics.StreamingPipelineBuilder;
import com.renrinix.freeflight.thermal.model.ThermalSettingsModel;
import com.renrinix.freeflight.thermal.palette.Palette;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the GL pipeline, frame-decoder thread, blender and data controller for the whole life of
 * the view: all are created during construction and released only in destroy().
 */
public class ThermalHudView extends BebopHudView {

    @NonNull
    private Context mContext;

    @NonNull
    private BebopModel mBebopModel;

    @NonNull
    private ThermalSettingsModel mThermalSettingsModel;

    @NonNull
    private HudView.OnSettingsButtonClickListener mSettingsButtonClickListener;

    @NonNull
    private final View mStreamingViewContainer;

    @NonNull
    protected final HudProgressButtonView mRecordingPictureButtonView;

    @NonNull
    protected final RecordingVideoButtonView mRecordingVideoButtonView;

    @NonNull
    protected final HudProgressButtonView mFlightPlanModeButton;

    @NonNull
    private View mLeftColumn;

    @NonNull
    private View mRightColumn;

    @NonNull
    private SurfaceView mSurfaceView;

    /**
     * Window surface on the GL thread's EGL context, set by createDisplaySurface on each
     * surfaceChanged; left as it was when there is no GL thread or context yet or EGL surface
     * creation returns null.
     */
    @Nullable
    private GLSurface mDisplaySurface;

    /**
     * Null until the first surfaceChanged; after that, the previous builder is cleaned from the
     * pipeline before each new one is built.
     */
    @Nullable
    private StreamingPipelineBuilder mStreamingPipelineBuilder;

    @NonNull
    private GraphicsPipeline mGraphicsPipeline;

    /**
     * Assigned inside the frame-decoded listener's initializer, which runs with the other field
     * initializers after the superclass constructor returns and before this constructor's body.
     */
    @NonNull
    private HandlerThread mFrameDecoderThread;

    @NonNull
    private ThermalBlender mThermalBlender;

    @NonNull
    private ThermalDataController mThermalDataController;

    @NonNull
    private PaletteUIController mPaletteUIController;

    @NonNull
    private final PauseOverlayView mPauseOverlayView;

    @NonNull
    private List<View> mViewsToHide;
    /**
     * Resource ids resolved once by listViewsToHide; these views go GONE while the palette list is
     * displayed and VISIBLE again when it is hidden.
     */
    private static final int[] viewsToHide = {
            R.id.left_column,
            R.id.right_column,
            R.id.recording_view,
            R.id.hud_piloting_telemetry
    };

    byte mCamId;

    /**
     * Starts at -1; updateCameraMode stores 0 (shown as video) or 2 (time-lapse), and
     * restoreVideoMode acts only on 2.
     */
    int mCameraMode = -1;

    public ThermalHudView(
            @NonNull Context context,
            @NonNull ViewGroup rootView,
            @NonNull BebopModel model,
            @Nullable SkyControllerModel skyControllerModel,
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
            int launchMode,
            ThermalSettingsModel thermalSettingsModel) {
        super(context,
                R.layout.activity_hud_piloting_thermal,
                rootView,
                model,
                skyControllerModel,
                joystickPreferences,
                fpvStatePreference,
                relativePositionController,
                videoStreamingController,
                lynxController,
                savedInstanceState,
                backButtonClickListener,
                settingsButtonClickListener,
                switchFpvButtonClickListener,
                followMeLockListener,
                followMeManager,
                launchMode);
        mContext = context;

        mBebopModel = model;
        mThermalSettingsModel = thermalSettingsModel;

        // Kept so that enterCameraSettings can open the thermal settings category.
        mSettingsButtonClickListener = settingsButtonClickListener;

        mStreamingViewContainer = findViewById(R.id.streaming_container);
        mRecordingPictureButtonView = (HudProgressButtonView) findViewById(R.id.recording_picture_button);
        mRecordingVideoButtonView = (RecordingVideoButtonView) findViewById(R.id.recording_video_button);
        mFlightPlanModeButton = (HudProgressButtonView) findViewById(R.id.hud_piloting_flightplan_mode);

        mLeftColumn = findViewById(R.id.left_column);
        mRightColumn = findViewById(R.id.right_column);

        TextView textCounter = (TextView) findViewById(R.id.text_counter);
        // The counter TextView is found in the HUD layout and handed to the recording view.
        ThermalRecordingView recordingView = (ThermalRecordingView) findViewById(R.id.recording_view);
        recordingView.setCounterTextView(textCounter);

        // The SurfaceView is attached to the layout only by initVideoStreaming, so its holder
        // callback has no surface to report before then.
        mSurfaceView = new SurfaceView(mContext);
        mGraphicsPipeline = new GraphicsPipeline();
        // Started before the blender is given it. The blender also gets the model's thermal-camera
        // Euler angles, which session metadata may later replace.
        mGraphicsPipeline.start();

        mThermalBlender = new ThermalBlender(mContext);
        mThermalBlender.setPipeline(mGraphicsPipeline);
        mThermalBlender.updateEulerAngles(mBebopModel.getThermalCamEulerAngles());

        // Palette preferences are pushed to the data controller here and again on every palette
        // selection.
        mThermalDataController = new ThermalDataController(mThermalBlender, null);
        mThermalDataController.updatePalette(mThermalSettingsModel.getPalettePreferences());

        mPaletteUIController = new PaletteUIController(context, this, thermalSettingsModel);
        // The blending slider and the visible-only toggle forward straight to the blender.
        mPaletteUIController.setBlendingListener(new PaletteUIController.BlendingListener() {
            @Override
            public void onBlendingChanged(float blendingValue) {
                mThermalBlender.setBlending(blendingValue);
            }

            @Override
            public void onVisibleOnly(boolean visibleOnly) {
                mThermalBlender.showVisibleOnly(visibleOnly);
            }
        });
        mPaletteUIController.setPaletteListener(mPaletteListener);

        mPauseOverlayView = (PauseOverlayView) findViewById(R.id.pause_overlay_view);
        mPauseOverlayView.setListener(mPauseOverlayListener);

        listViewsToHide();

        if (!mBebopModel.isAutoRecordEnabled() && !mBebopModel.isTimeLapseEnabled())
            setCameraMode(2);


        // Registered last, once the pipeline and blender exist, because the callback builds the
        // streaming pipeline from both.
        mSurfaceView.getHolder().addCallback(mSurfaceCallback);
    }

    // region Lifecycle

    @Override
    public void start() {
        super.start();

        // Settings changes reach the overlay and blender only while started; stop() removes the
        // listener before the parent stops.
        mThermalSettingsModel.addListener(mThermalSettingsModelListener);
    }

    @Override
    public void stop() {
        mThermalSettingsModel.removeListener(mThermalSettingsModelListener);

        super.stop();
    }

    @Override
    public void destroy() {
        // The pipeline and the frame decoder thread quit before the parent tears down its views.
        mGraphicsPipeline.quit();
        mFrameDecoderThread.quit();

        super.destroy();
    }

    /**
     * Calls setCameraMode(1) only when the last computed mode is 2 (time-lapse); 0 or -1 is left
     * as is.
     */
    public void restoreVideoMode() {
        if (mCameraMode == 2) setCameraMode(1);
    }

    // endregion Lifecycle


    // region Palette UI listeners
    @NonNull
    private PauseOverlayView.PauseOverlayListener mPauseOverlayListener = new PauseOverlayView.PauseOverlayListener() {
        // Updates stop before the overlay shows the blender's paused state. onPlay uses the
        // reverse order: it hides the overlay first, then resumes updates.
        @Override
        public void onPause() {
            mThermalBlender.stopUpdate(true);
            mPauseOverlayView.show(mThermalBlender);
        }

        @Override
        public void onPlay() {
            mPauseOverlayView.hide();
            mThermalBlender.stopUpdate(false);
        }
    };

    @NonNull
    private PaletteUIController.PaletteListener mPaletteListener = new PaletteUIController.PaletteListener() {
        // The data controller reads the palette preferences from the settings model, not from the
        // argument; the blender takes the palette object directly.
        @Override
        public void onPaletteSelected(Palette palette) {
            mThermalDataController.updatePalette(mThermalSettingsModel.getPalettePreferences());
            mThermalBlender.updatePalette(palette);
        }

        @Override
        public void onPaletteListDisplayed() {
            showPaletteSelection();
        }

        @Override
        public void onPaletteListHidden() {
            hidePaletteSelection();
        }
    };
    // endregion Palette UI listeners

    // region Views-related private methods

    private void listViewsToHide() {
        // Views are looked up once, in array order, and reused by hideViews and showViews.
        mViewsToHide = new ArrayList<View>();

        for (int res : viewsToHide) {
            View view = findViewById(res);
            mViewsToHide.add(view);
        }
    }

    private void hideViews() {
        for (View view : mViewsToHide) {
            view.setVisibility(View.GONE);
        }
    }

    private void showViews() {
        for (View view : mViewsToHide) {
            view.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs after each layout switch. The surface is hidden at once, and the blender redraw and
     * re-show are deferred to a main-looper message about 1 ms later instead of running inline
     * with the layout changes just requested.
     */
    private void pauseBlending() {
        mSurfaceView.setVisibility(View.INVISIBLE);

        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mThermalBlender.updateView();

                mSurfaceView.setVisibility(View.VISIBLE);
            }
        }, 1);
    }

    private void hidePaletteSelection() {
        // Undoes showPaletteSelection: no start margin, centered, below the telemetry bar, and
        // then the hidden views come back.
        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) mStreamingViewContainer.getLayoutParams();

        params.setMarginStart(0);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        params.addRule(RelativeLayout.BELOW, R.id.hud_piloting_telemetry);

        mStreamingViewContainer.setLayoutParams(params);
        mStreamingViewContainer.requestLayout();

        showViews();

        pauseBlending();
    }

    private void showPaletteSelection() {
        PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) mStreamingViewContainer.getLayoutParams();

        int startMargin;
        // Centers the container inside the leftmost 60 % of the root width. Example: a 2000 px
        // root and an 800 px container give (1200 - 800) / 2 = 200 px. Integer math truncates, and
        // a container wider than that 60 % gives a negative margin.
        startMargin = (mRootView.getWidth() * 60 / 100) - mStreamingViewContainer.getWidth();
        startMargin /= 2;
        params.setMarginStart(startMargin);
        // Centering and BELOW are removed so that the start margin alone positions the container.
        params.removeRule(RelativeLayout.CENTER_IN_PARENT);
        params.removeRule(RelativeLayout.BELOW);

        mStreamingViewContainer.setLayoutParams(params);
        mStreamingViewContainer.requestLayout();

        hideViews();

        pauseBlending();
    }

    /**
     * Returns without touching mDisplaySurface when the pipeline has no GL thread or context yet.
     */
    private void createDisplaySurface(final Surface surface, final int width, final int height) {
        final GLThread glThread = mGraphicsPipeline.getGLThread();
        if (glThread == null) return;

        final GLContext glContext = glThread.getContext();
        if (glContext == null) return;

        try {
            // Blocks until the EGL surface exists on the GL thread, so mDisplaySurface is set
            // before surfaceChanged passes it on.
            glThread.runAndSyncOnGLThread(new Runnable() {
                @Override
                public void run() {
                    EGLSurface eglDisplaySurface = GLHelper.createWindowSurface(glContext,
                            surface);
                    if (eglDisplaySurface != null) {
                        mDisplaySurface = new GLSurface(eglDisplaySurface, width, height);
                    }
                }
            });
        } catch (InterruptedException e) {
            // An interrupt is only logged; mDisplaySurface keeps whatever value it had.
            e.printStackTrace();
        }
    }
    // endregion Views-related private methods

    // region SurfaceView callbacks
    @NonNull
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        // Nothing is done here; surfaceChanged supplies the width and height the GL surface needs.
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Runs on every size or format change. The display surface is created synchronously,
            // then the old builder is cleaned from the shared pipeline and a new one is built with
            // the fresh display surface and the blender.
            createDisplaySurface(holder.getSurface(), width, height);

            if (mStreamingPipelineBuilder != null)
                mStreamingPipelineBuilder.clean(mGraphicsPipeline);

            mStreamingPipelineBuilder = new StreamingPipelineBuilder(mDisplaySurface, mThermalBlender);
            mStreamingPipelineBuilder.build(mGraphicsPipeline);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Removes the current builder's work from the pipeline; a later surfaceChanged builds
            // a new one.
            mStreamingPipelineBuilder.clean(mGraphicsPipeline);
        }
    };
    // endregion SurfaceView callbacks

    // region VideoStreamingController communication
    private VideoStreamingController.OnFrameDecodedListener mOnFrameDecodedListener = new VideoStreamingController.OnFrameDecodedListener() {

        private static final String THREAD_NAME = "frame decoder";
        private Handler mHandler;

        {
            // One handler thread per view instance, started when the listener field is set up and
            // quit in destroy().
            HandlerThread handlerThread = new HandlerThread(THREAD_NAME);
            handlerThread.start();
            mFrameDecoderThread = handlerThread;
            mHandler = new Handler(handlerThread.getLooper());
        }

        @Override
        public void onFrameDecoded(@NonNull final ARCodecsComponent[] components, final long timestamp, final boolean sei_present,
                                   final float seiQuatW, final float seiQuatX, final float seiQuatY, final float seiQuatZ, final int width, final int height, final UserMetadata userMetadata) {
            // Each frame is posted to the decoder thread, so ThermalDataController.onFrameDecoded
            // runs off the caller's thread, one frame at a time in posting order.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mThermalDataController.onFrameDecoded(components, timestamp, sei_present, seiQuatW, seiQuatX, seiQuatY, seiQuatZ, width, height, userMetadata);
                }
            });
        }
    };
    // endregion VideoStreamingController communication


    // region model listeners

    @NonNull
    private Model.Listener mThermalSettingsModelListener = new Model.Listener() {
        @Override
        public void onChange() {
            // Applies the temperature format globally through the static wrapper, then refreshes
            // the pause overlay and the blender's temperature text.
            TemperatureDisplayTextViewWrapper.setTemperatureFormat(mThermalSettingsModel.getTemperaturePreferences().getFormat());
            mPauseOverlayView.update();
            mThermalBlender.updateTempText();
        }
    };

    // endregion model listeners

    // region Streaming / Non-streaming mode
    @Override
    protected void initVideoStreaming() {
        // Any first child is removed before the thermal SurfaceView is added, so the surface takes
        // that place.
        if (mCurrentStreamingLayout.getChildCount() > 0) {
            View view = mCurrentStreamingLayout.getChildAt(0);
            mCurrentStreamingLayout.removeView(view);
        }

        mCurrentStreamingLayout.addView(mSurfaceView);

        // The blender resumes and its updates are unpaused before frame and session-metadata
        // listeners are wired in.
        mThermalBlender.resume();
        mThermalBlender.stopUpdate(false);
        mVideoStreamingController.setOnFrameDecodedListener(mOnFrameDecodedListener);
        mVideoStreamingController.setOnSessionMetadataListener(mOnSessionMetadataListener);
        mVideoStreamingController.setUseGlViewYUV(true, null);
    }

    @Override
    protected void destroyVideoStream() {
        // Mirrors initVideoStreaming: the surface is detached, the blender is paused with updates
        // stopped, both listeners are detached and the YUV GL view is turned off.
        mCurrentStreamingLayout.removeView(mSurfaceView);

        mThermalBlender.pause();
        mThermalBlender.stopUpdate(true);
        mVideoStreamingController.setOnFrameDecodedListener(null);
        mVideoStreamingController.removeOnSessionMetadataListener(mOnSessionMetadataListener);
        mVideoStreamingController.setUseGlViewYUV(false, null);
    }


    @Override
    protected void enterStreamingMode() {
        // hidePaletteSelection resets the streaming container to its centered layout, and onPlay
        // clears any earlier pause before the overlay is enabled.
        super.enterStreamingMode();

        hidePaletteSelection();
        mPaletteUIController.show();

        mPauseOverlayListener.onPlay();
        mPauseOverlayView.setEnabled(true);
        mThermalBlender.enableText(true);

        mMapCenterOnButtonView.setVisibility(View.INVISIBLE);


        // In streaming mode the left column is centered vertically instead of stacked under the
        // telemetry bar, and the recording view moves to the bottom edge.
        mLeftColumn.requestLayout();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLeftColumn.getLayoutParams();
        params.removeRule(RelativeLayout.BELOW);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        params = (RelativeLayout.LayoutParams) mRecordingView.getLayoutParams();
        params.removeRule(RelativeLayout.BELOW);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        mRecordingView.requestLayout();

        params = (RelativeLayout.LayoutParams) mRightColumn.getLayoutParams();
        // Both modes use the same bottom margin, and the flight-plan button stays hidden either
        // way.
        params.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.thermal_buttons_margin);

        mRightColumn.requestLayout();
        mFlightPlanModeButton.setVisibility(View.GONE);
    }

    @Override
    protected void enterMapMode() {
        super.enterMapMode();

        // The palette controls are hidden, any pause is cleared, the overlay is disabled and
        // temperature text is turned off.
        mPaletteUIController.hide();

        mPauseOverlayListener.onPlay();
        mPauseOverlayView.setEnabled(false);
        mThermalBlender.enableText(false);

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mLeftColumn.getLayoutParams();
        // CENTER_VERTICAL from streaming mode is dropped so that the column stacks below the
        // telemetry bar again; the recording view then follows below the left column.
        params.removeRule(RelativeLayout.BELOW);
        params.removeRule(RelativeLayout.CENTER_VERTICAL);
        params.addRule(RelativeLayout.BELOW, R.id.hud_piloting_telemetry);

        mLeftColumn.requestLayout();

        params = (RelativeLayout.LayoutParams) mRecordingView.getLayoutParams();
        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.BELOW, mLeftColumn.getId());

        mRecordingView.requestLayout();

        params = (RelativeLayout.LayoutParams) mRightColumn.getLayoutParams();
        params.bottomMargin = mContext.getResources().getDimensionPixelSize(R.dimen.thermal_buttons_margin);

        mRightColumn.requestLayout();
        mFlightPlanModeButton.setVisibility(View.GONE);
    }
// endregion


    // region Artificial horizon

    @Override
    protected void showArtificialHorizon() {
    }
    //endregion

    // region Joysticks

    @Override
    protected void showJoysticks() {
    }

    @Override
    protected void enterCameraSettings() {
        // Opens settings directly on the thermal category.
        mSettingsButtonClickListener.onSettingsButtonClick(mSettingsButton, SettingsCategory.CATEGORY_THERMAL);
    }

    @Override
    protected void updateCameraMode(boolean autoRecordEnabled, boolean timeLapseEnabled, int mediaRecordingState) {
        // Time-lapse takes precedence over auto-record. Example: timeLapse false, autoRecord false
        // and state 1 return early, so mCameraMode and the recording view keep their previous
        // mode; state 0 gives mode 0.
        if (timeLapseEnabled)
            mCameraMode = 2;
        else if (autoRecordEnabled || mediaRecordingState == 0)
            mCameraMode = 0;
        else
            return;
        mRecordingView.updateCameraMode(mCameraMode);
    }

    @Override
    protected void setCameraMode(boolean autoRecordEnabled, boolean timeLapseEnabled, int pictureFormat) {
        mDroneModel.setAutoRecord(autoRecordEnabled);
        mDroneModel.setTimeLapse(timeLapseEnabled);
        // -1 leaves the picture format unchanged
        if (pictureFormat != -1)
            mDroneModel.setPictureFormat(pictureFormat);
    }

    /**
     * Empty, so follow-me mode changes do not alter this HUD.
     */
    @Override
    protected void updateFollowMeModeView(int followMeMode) {

    }
    //endregion

    // region FollowMe

    @Override
    protected void moveVideoStreamLeft() {
        // Places the tiny map to the right of the mini stream. ALIGN_PARENT_LEFT is removed first
        // so that the two horizontal rules do not compete.
        RelativeLayout.LayoutParams tinyMapLayoutParams
                = (RelativeLayout.LayoutParams) mTinyLayout.getLayoutParams();
        tinyMapLayoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
        tinyMapLayoutParams.addRule(RelativeLayout.RIGHT_OF, mMiniStreamingLayout.getId());
        mTinyLayout.requestLayout();
    }

    @Override
    protected void moveVideoStreamCenter() {
        // Reverses moveVideoStreamLeft and pins the tiny map back to the parent's left edge.
        RelativeLayout.LayoutParams tinyMapLayoutParams
                = (RelativeLayout.LayoutParams) mTinyLayout.getLayoutParams();
        tinyMapLayoutParams.removeRule(RelativeLayout.RIGHT_OF);
        tinyMapLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        mTinyLayout.requestLayout();
    }

    @Override
    protected void showMiniOrTinyMap() {
        // The mini map is never used here; the tiny map is always shown.
        showTinyMap();
    }

    // endregion FollowMe

    // region map logo

    @Override
    protected int getMapLogoPaddingVerticalVideoLeft() {
        // Returns a dimension resource id, not a pixel size.
        return R.dimen.map_logo_padding_vertical_thermal_video_left;
    }

    // endregion map logo

    // region session metadata
    ARStream2MetadataListener mOnSessionMetadataListener = new ARStream2MetadataListener() {
        @Override
        public void onSessionMetadata(@NonNull ARStream2SessionMetadata sessionMetadata) {
            // Each metadata key is handled on its own. An absent key leaves the blender's current
            // value, which for the angles starts from the model's thermal-camera Euler angles set
            // in the constructor.
            String thermal_alignment_string = sessionMetadata.getMetadata(StreamSessionMetadataConstants.THERMAL_METADATA_ALIGNMENT);
            if (thermal_alignment_string != null) {
                EulerAngles val = SessionMetadataParser.getEulerAngles(thermal_alignment_string);
                mThermalBlender.updateEulerAngles(val);
            }


            String thermal_scale_factor_string = sessionMetadata.getMetadata(StreamSessionMetadataConstants.THERMAL_METADATA_SCALE_FACTOR);
            if (thermal_scale_factor_string != null) {
                double val = SessionMetadataParser.getScaleFactor(thermal_scale_factor_string);
                mThermalBlender.updateScaleFactor(val);
            }
        }
    };
    //endregion

}
