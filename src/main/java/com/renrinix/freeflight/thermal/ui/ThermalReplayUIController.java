/*
 * Plays back a recorded thermal session. A SurfaceView feeds a GL graphics pipeline in which the
 * ThermalBlender mixes thermal data with the decoded video, and the screen adds a seek bar, a
 * pause overlay, a palette panel, a settings panel and a button that exports the blended video to
 * a file. Decoded frames go from the VideoStreamer through the VideoPlayerManager and
 * ThermalDataController into the blender, and each rendered timestamp comes back through the
 * frame-rendered listener, which moves the clock and seek bar and detects the end of the stream.
 * The pipeline holds either a streaming build that draws to the display surface or an export build
 * that also feeds the VideoRecorder encoder, and mIsExporting tells the surface callbacks which
 * one is live. Playback starts only once surfaceChanged supplies a sized surface, and destroy
 * releases everything, quitting the pipeline last.
 */
package com.renrinix.freeflight.thermal.ui;

import android.app.Activity;
import android.graphics.Color;
import android.opengl.EGLSurface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.percent.PercentRelativeLayout;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.Model;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.piloting.model.bebop.EulerAngles;
import com.renrinix.freeflight.piloting.preference.BebopJoystickPreferences;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.ui.UIController;
import com.renrinix.freeflight.piloting.ui.settings.SettingsAnimation;
import com.renrinix.freeflight.piloting.ui.settings.SettingsView;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;
import com.renrinix.freeflight.thermal.ReplaySessionMetadataConstants;
import com.renrinix.freeflight.thermal.SessionMetadataParser;
import com.renrinix.freeflight.thermal.TemperatureDisplayTextViewWrapper;
import com.renrinix.freeflight.thermal.ThermalDataController;
import com.renrinix.freeflight.thermal.VideoRecorder;
import com.renrinix.freeflight.thermal.VideoStreamer;
import com.renrinix.freeflight.thermal.graphics.GLContext;
import com.renrinix.freeflight.thermal.graphics.GLHelper;
import com.renrinix.freeflight.thermal.graphics.GLSurface;
import com.renrinix.freeflight.thermal.graphics.GLThread;
import com.renrinix.freeflight.thermal.graphics.GraphicsPipeline;
import com.renrinix.freeflight.thermal.graphics.StreamingPipelineBuilder;
import com.renrinix.freeflight.thermal.graphics.VideoExportPipelineBuilder;
import com.renrinix.freeflight.thermal.model.ThermalSettingsModel;
import com.renrinix.freeflight.thermal.palette.Palette;
import com.renrinix.freeflight.thermal.ui.settings.BebopThermalOnlySettingsView;

import java.util.Map;

/**
 * Receives lifecycle, back, settings and input events from the host as a UIController, and the
 * play and pause requests of the pause overlay; all the key, motion, joystick and trigger handlers
 * return false, so this screen consumes none of them.
 */
public class ThermalReplayUIController implements UIController, PauseOverlayView.PauseOverlayListener
{
    private static final String TAG = "ThermalReplayUIContrlr";

    /**
     * Distance in milliseconds from the end at which a timestamp counts as the end of the stream:
     * with a 60000 ms video, any timestamp above 59850 ends playback or export.
     */
    public static final int TIMESTAMP_TOLERANCE = 150;

    /**
     * Export progress is polled every 100 ms, and after an export the bar is reset 200 ms later
     * (twice this), so the full bar stays visible for a moment.
     */
    public static final int DELAY_EXPORT_PROGRESSBAR_UPDATE_MS = 100;
    public static final int DELAY_EXPORT_PROGRESSBAR_MAX_MS = 2 * DELAY_EXPORT_PROGRESSBAR_UPDATE_MS;
    /**
     * Half-transparent grey set on the export overlay while an export runs; stopExporting sets it
     * back to fully transparent.
     */
    public static final int EXPORT_BACKGROUND_COLOR = Color.argb(128, 128, 128, 128);

    private static final boolean DEBUG_HUD_BUTTON = true;

    /**
     * Frame size handed to the VideoRecorder and the export pipeline: 540 wide by 720 high.
     */
    private static final int VIDEO_HEIGHT = 720;
    private static final int VIDEO_WIDTH = 540;
    /**
     * Range of the seek bar; a position p maps to p * duration / 1000 ms, so 250 on a 60000 ms
     * video seeks to 15000 ms.
     */
    private static final int VIDEO_SEEK_BAR_MAX = 1000;
    private boolean mUiVisible = true;
    private boolean mSettingsVisible = false;
    private boolean mPaletteSelectionVisible = false;
    /**
     * Starts true, so on the first surfaceChanged the runnable given to the player reshows the
     * overlay over the current blended frame.
     */
    private boolean mPauseOverlayVisible = true;
    /**
     * True while the user drags the seek bar; during a drag every progress change becomes a seek,
     * and rendered frames stop moving the bar.
     */
    private boolean mTrackingTouch = false;
    /**
     * Written by the frame-rendered callback, which posts its UI work to the UI thread and so may
     * run elsewhere, and read in surfaceChanged so a recreated surface resumes from the last
     * rendered frame.
     */
    private volatile long mLastTimestamp = 0;

    @Nullable
    private VideoExportPipelineBuilder mVideoExportPipelineBuilder;

    @NonNull
    private final Activity mActivity;
    @NonNull
    private final ViewGroup mRootView;
    @NonNull
    private final ViewGroup mVideoStreamingLayout;
    @NonNull
    private final View mStreamingViewContainer;
    @NonNull
    private final BebopThermalOnlySettingsView mSettingsView;
    @NonNull
    private final PauseOverlayView mPauseOverlayView;

    @NonNull
    private SeekBar mVideoSeekBar;

    @NonNull
    private View mBackButton;
    @Nullable
    private View mSettingsButton;

    @Nullable
    private ProgressBar mExportProgressBar;
    @NonNull
    private View mExportOverlay;

    @NonNull
    private TextView mTimestampView;
    @NonNull
    private TextView mDurationView;

    @NonNull
    private SurfaceView mSurfaceView;
    @NonNull
    private final ProductColor mProductColor;
    @NonNull
    private final DroneModel mModel;
    @NonNull
    private final ThermalSettingsModel mThermalSettingsModel;
    @NonNull
    private final VideoStreamer mVideoStreamer;
    @NonNull
    private final Handler mHandler;
    @NonNull
    private FrameProvider mFrameProvider;
    @Nullable
    private VideoRecorder mVideoRecorder;
    /**
     * Set when no VideoRecorder exists; it keeps the export button hidden whenever showUi or the
     * palette panel would otherwise show it.
     */
    private boolean mExportDisabled;

    @NonNull
    private GraphicsPipeline mGraphicsPipeline;
    @NonNull
    private ThermalBlender mThermalBlender;
    private ThermalDataController mThermalDataController;
    @NonNull
    VideoPlayerManager mVideoPlayerManager;
    @NonNull
    private PaletteUIController mPaletteUIController;
    /**
     * EGL window surface of the SurfaceView, rebuilt by createDisplaySurface on every
     * surfaceChanged and nulled in surfaceDestroyed; builders receive it when they are made, so a
     * new streaming builder follows each change.
     */
    @Nullable
    private GLSurface mDisplaySurface;
    /**
     * Null until the first surfaceChanged; after that it is replaced on each surface change and
     * after each export, and the old build is cleaned from the pipeline first.
     */
    @Nullable
    private StreamingPipelineBuilder mStreamingPipelineBuilder;
    /**
     * Set when the last frame renders or an export ends; the next onPause consumes it and rewinds
     * to 0, and a user seek clears it so that a pause after dragging stays where it is.
     */
    private boolean mEndOfStream;

    @NonNull
    private PaletteUIController.PaletteListener mPaletteListener = new PaletteUIController.PaletteListener()
    {
        @Override
        public void onPaletteSelected(Palette p)
        {
            mThermalDataController.updatePalette(mThermalSettingsModel.getPalettePreferences());
            mThermalBlender.updatePalette(p);
        }

        @Override
        public void onPaletteListDisplayed()
        {
            mPaletteSelectionVisible = true;
            showUi(false);
            // slide video layout to right
            PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) mStreamingViewContainer.getLayoutParams();

            // push the video surface to the right, the empty area will remain on the left
            int percent = 60;
            // Start margin that centres the container inside the first 60% of the root width: root
            // 1000 px and container 400 px give (600 - 400) / 2 = 100 px; a container wider than
            // 600 px gives a negative margin.
            int alignCenter = (mRootView.getWidth() * percent / 100 - mStreamingViewContainer.getWidth()) / 2;
            params.setMarginStart(alignCenter);
            // The centring rule must go for the start margin to take effect; onPaletteListHidden
            // adds it back with a margin of 0.
            params.removeRule(RelativeLayout.CENTER_IN_PARENT);

            mStreamingViewContainer.setLayoutParams(params);
            mStreamingViewContainer.requestLayout();
            // The export button stays hidden while the list is open and comes back on close only
            // if export is possible.
            mExportProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onPaletteListHidden()
        {
            mPaletteSelectionVisible = false;
            showUi(true);
            // slide video layout to center (default)
            PercentRelativeLayout.LayoutParams params = (PercentRelativeLayout.LayoutParams) mStreamingViewContainer.getLayoutParams();
            params.setMarginStart(0);
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            mStreamingViewContainer.setLayoutParams(params);
            mStreamingViewContainer.requestLayout();
            if (!mExportDisabled)
                mExportProgressBar.setVisibility(View.VISIBLE);
        }
    };

    @NonNull
    private SurfaceHolder.Callback mSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceCreated(SurfaceHolder holder) {
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // A new EGL surface is made on every change, a plain resize included, before any
            // builder receives it.
            createDisplaySurface(holder.getSurface(), width, height);
            // During an export the export build is already in the pipeline, so it only gets the
            // new display surface and the streamer is started again to keep feeding the encoder.
            if (mIsExporting)
            {
                mVideoExportPipelineBuilder.setDisplaySurface(mDisplaySurface);
                mVideoStreamer.start();
            }
            else
            {
                // Removes the previous streaming build from the pipeline before a new one is built
                // on the new display surface.
                if (mStreamingPipelineBuilder != null)
                    mStreamingPipelineBuilder.clean(mGraphicsPipeline);
                mStreamingPipelineBuilder = new StreamingPipelineBuilder(mDisplaySurface, mThermalBlender);
                mStreamingPipelineBuilder.build(mGraphicsPipeline);
                // Restarts playback at mLastTimestamp (0 before any frame has rendered); the
                // runnable, passed with the main-thread handler, redraws the pause overlay when it
                // should be visible.
                mVideoPlayerManager.start(mLastTimestamp, mHandler, new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (mPauseOverlayVisible)
                            mPauseOverlayView.show(mThermalBlender);
                    }
                });
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // During export the pipeline keeps encoding without a display target. Only the
            // streaming setup is torn down. The destroyed display surface is forgotten either way.
            if (mIsExporting)
                mVideoExportPipelineBuilder.setDisplaySurface(null);
            else
                mStreamingPipelineBuilder.clean(mGraphicsPipeline);
            mDisplaySurface = null;
        }
    };

    /**
     * Runs on the main thread, first posted by startExporting and then by itself every 100 ms, and
     * ends the export once the last rendered timestamp is within TIMESTAMP_TOLERANCE of the
     * duration.
     */
    private Runnable exportProgressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            // Progress in thousandths of the duration, computed in float: 30000 ms rendered of
            // 60000 ms gives 500.
            int progress = (int) (mFrameProvider.getLastRenderedTimestampMs() / (float) mVideoStreamer.getDurationMs() * 1000.0F);
            mExportProgressBar.setProgress(progress);

            Log.i(TAG, "progress : " + progress + " current timestamp : " + mFrameProvider.getLastRenderedTimestampMs() + " duration : " + mVideoStreamer.getDurationMs());

            // With a 60000 ms video the export stops once the last rendered timestamp passes 59850
            // ms.
            if (mFrameProvider.getLastRenderedTimestampMs() > mVideoStreamer.getDurationMs() - TIMESTAMP_TOLERANCE)
            {
                // end of recording
                Log.i(TAG, "stop recording by end of stream");
                // The last poll may have left the bar short of full, so it is filled before
                // stopping.
                mExportProgressBar.setProgress(mExportProgressBar.getMax());
                stopExporting();
            }
            else
            {
                // Reposts only while unfinished; stopExporting also removes any pending post, so a
                // button stop ends the polling too.
                mHandler.postDelayed(this, DELAY_EXPORT_PROGRESSBAR_UPDATE_MS);
            }
        }
    };

    /**
     * Formats as mm:ss with truncation and no hour field: 59999 ms gives "00:59", and 3725000 ms
     * gives "62:05".
     */
    private String msToText(long ms)
    {
        long seconds = ms / 1000;
        long minutes = seconds / 60;
        seconds = seconds % 60;
        return String.format("%1$02d:%2$02d", minutes, seconds);
    }

    /**
     * Builds views, recorder, pipeline thread, blender, data controller, player, palette UI and
     * seek bar in that order; the surface callback is registered last, after everything it uses
     * exists.
     */
    public ThermalReplayUIController(@NonNull Activity activity, @NonNull View rootView, @NonNull VideoStreamer videoStreamer, @Nullable Bundle savedInstanceState, @NonNull Map<String, String> metadata)
    {
        mActivity = activity;
        // Setup root view
        mRootView = (ViewGroup) rootView;
        mVideoStreamingLayout = (ViewGroup) mRootView.findViewById(R.id.hud_piloting_streaming);
        mStreamingViewContainer = mRootView.findViewById(R.id.streaming_container);
        mSettingsView = (BebopThermalOnlySettingsView) mRootView.findViewById(R.id.settings_view);
        mPauseOverlayView = (PauseOverlayView) mRootView.findViewById(R.id.pause_overlay_view);

        // Setup children references
        mVideoSeekBar = (SeekBar) mRootView.findViewById(R.id.video_seek_bar);

        mBackButton = mRootView.findViewById(R.id.button_back);
        mSettingsButton = mRootView.findViewById(R.id.button_settings);

        mExportProgressBar = (ProgressBar) mRootView.findViewById(R.id.progressbar_export);
        mExportOverlay = mRootView.findViewById(R.id.export_overlay);

        mTimestampView = (TextView) mRootView.findViewById(R.id.timestamp);
        mDurationView = (TextView) mRootView.findViewById(R.id.duration);

        mSurfaceView = new SurfaceView(activity);

        // Any first child already in the streaming layout is removed so that the new SurfaceView
        // takes its place.
        if (mVideoStreamingLayout.getChildCount() > 0) {
            View view = mVideoStreamingLayout.getChildAt(0);
            mVideoStreamingLayout.removeView(view);
        }
        mVideoStreamingLayout.addView(mSurfaceView);

        mProductColor = new ProductColor(mActivity);

        // Uses only the views found above, so it can run before the streamer and models are set.
        initButtonsOnClickListeners();

        CoreManager coreManager = CoreManager.getInstance();
        ModelStore modelStore = coreManager.getModelStore();
        // The store's model is cast to DroneModel; here it is only passed on to the settings
        // panel.
        mModel = (DroneModel) modelStore.getModel();

        mThermalSettingsModel = new ThermalSettingsModel(activity, new BebopJoystickPreferences(), new FpvStatePreference(activity));

        mVideoStreamer = videoStreamer;
        // The duration is read once for the label; the seek bar and the progress code query the
        // streamer again each time.
        long duration = videoStreamer.getDurationMs();
        mDurationView.setText(msToText(duration));

        mHandler = new Handler(Looper.getMainLooper());

        mUiVisible = true;

        mBackButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Log.d(TAG, "click on back button");
                onBackPressed();
            }
        });

        mSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                Log.d(TAG, "click on settings button");
                showSettings();
            }
        });

        mFrameProvider = new FrameProvider();

        // A recorder is tried only above API 21 (Lollipop itself is excluded); an exception is
        // logged, and export is disabled below only if mVideoRecorder stayed null.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
        {
            try
            {
                mVideoRecorder = new VideoRecorder(mFrameProvider);
                mVideoRecorder.setSize(VIDEO_WIDTH, VIDEO_HEIGHT);
            }
            catch (Exception e)
            {
                Log.e(TAG, "Could not create VideoRecorder", e);
            }
        }
        if (mVideoRecorder == null)
        {
            // no video export without a video recorder
            mExportProgressBar.setVisibility(View.GONE);
            mExportDisabled = true;
        }

        mGraphicsPipeline = new GraphicsPipeline();
        // The pipeline thread starts before the blender is attached, and createDisplaySurface
        // later needs its GL thread and context.
        mGraphicsPipeline.start();

        mThermalBlender = new ThermalBlender(activity);
        mThermalBlender.setPipeline(mGraphicsPipeline);

        // Runs after the blender exists, since the parsed alignment and scale are written into it.
        parseMetadata(metadata);

        mThermalDataController = new ThermalDataController(mThermalBlender, null); // at this time the video is not started
        // Loads the saved palette, initialises its filter and gives it to the blender, so the
        // first frames already use the stored choice.
        mThermalDataController.updatePalette(mThermalSettingsModel.getPalettePreferences());
        Palette p = mThermalDataController.getPalette();
        p.initFilter();
        mThermalBlender.updatePalette(p);

        mVideoPlayerManager = new VideoPlayerManager(mVideoStreamer, mThermalDataController);

        mPaletteUIController = new PaletteUIController(activity, mRootView, mThermalSettingsModel);
        mPaletteUIController.setBlendingListener(new PaletteUIController.BlendingListener()
        {
            @Override
            public void onBlendingChanged(float value)
            {
                mThermalBlender.setBlending(value);
            }

            @Override
            public void onVisibleOnly(boolean visibleOnly)
            {
                mThermalBlender.showVisibleOnly(visibleOnly);
            }
        });
        mPaletteUIController.setPaletteListener(mPaletteListener);
        mPaletteUIController.show();

        mPauseOverlayView.setListener(this);

        // Only drags seek: progress set by onFrameRendered happens while no touch is tracked, so
        // it never triggers a seek.
        mVideoSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
                if (mTrackingTouch)
                {
                    // Integer maths in long: progress 250 on a 60000 ms video gives 250 * 60000 /
                    // 1000 = 15000 ms.
                    long seekVal = progress * mVideoStreamer.getDurationMs()/VIDEO_SEEK_BAR_MAX;
                    // continuous update of video when user drags the slider
                    mVideoPlayerManager.seek(seekVal);
                    mEndOfStream = false;
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
                mTrackingTouch = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
                mTrackingTouch = false;
            }
        });

        mVideoSeekBar.setMax(VIDEO_SEEK_BAR_MAX);
        mVideoSeekBar.setVisibility(View.VISIBLE);

        mLastTimestamp = 0;

        mSurfaceView.getHolder().addCallback(mSurfaceCallback);
    }

    /**
     * Both keys are optional; a missing key leaves the blender's current alignment or scale as it
     * is.
     */
    private void parseMetadata(@NonNull Map<String, String> metadata)
    {
        // parse EulerAngles
        String key = ReplaySessionMetadataConstants.THERMAL_METADATA_ALIGNMENT;
        String value = metadata.get(key);
        if (value != null)
        {
            EulerAngles angles = SessionMetadataParser.getEulerAngles(value);
            mThermalBlender.updateEulerAngles(angles);
        }

        // parse scale factor
        key = ReplaySessionMetadataConstants.THERMAL_METADATA_SCALE_FACTOR;
        value = metadata.get(key);
        if (value != null)
        {
            double scaleFactor = SessionMetadataParser.getScaleFactor(value);
            mThermalBlender.updateScaleFactor(scaleFactor);
        }
    }

    /**
     * An InterruptedException while waiting for the GL thread is only printed, and the caller
     * carries on with the current mDisplaySurface.
     */
    private void createDisplaySurface(Surface surface, int width, int height)
    {
        GLThread thread = mGraphicsPipeline.getGLThread();
        if (thread != null)
        {
            final GLContext glContext = thread.getContext();
            if (glContext != null)
            {
                try
                {
                    // The EGL window surface is created on the GL thread that owns the context,
                    // and the call waits until that has run. If there is no thread or context,
                    // or creation returns null, mDisplaySurface keeps its previous value.
                    thread.runAndSyncOnGLThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            EGLSurface eglSurface = GLHelper.createWindowSurface(glContext, surface);
                            if (eglSurface != null)
                                mDisplaySurface = new GLSurface(eglSurface, width, height);
                        }
                    });
                }
                catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True from startExporting until stopExporting; the export button reads it to toggle, the
     * surface callbacks to pick a build, and stopExporting to do nothing when no export runs.
     */
    boolean mIsExporting;

    /**
     * Controls are locked and the player paused; then the stream rewinds to 0, the FrameProvider
     * goes between streamer and data controller, polling starts, the encoder is configured, the
     * export build replaces the streaming build, and recording starts before the streamer so
     * decoding begins with the encoder running.
     */
    private void startExporting()
    {
        mIsExporting = true;

        mPaletteUIController.setEnabled(false);
        mPauseOverlayView.hide();

        mVideoSeekBar.setEnabled(false);
        mVideoSeekBar.setVisibility(View.INVISIBLE);
        mSettingsButton.setEnabled(false);
        mPauseOverlayView.setEnabled(false);
        mExportOverlay.setBackgroundColor(EXPORT_BACKGROUND_COLOR);
        mVideoPlayerManager.pause();

        // seek to begin
        mVideoPlayerManager.clear();
        // Player buffers and the FrameProvider are cleared around the rewind so the export starts
        // at the first frame with no frames left over from playback.
        mVideoStreamer.seekToMs(0);
        mFrameProvider.clear();
        mFrameProvider.setOnFrameDecodedListener(mThermalDataController);
        // The chain is now streamer to FrameProvider to data controller, and the export builder
        // reads from the same provider.
        mVideoStreamer.setOnFrameDecodedListener(mFrameProvider);

        mHandler.postDelayed(exportProgressUpdater, DELAY_EXPORT_PROGRESSBAR_UPDATE_MS);

        // configure runs before getEncoderSurface is read for the builder.
        mVideoRecorder.configure();

        mVideoExportPipelineBuilder = new VideoExportPipelineBuilder(mThermalBlender, mVideoRecorder.getEncoderSurface(), VIDEO_WIDTH, VIDEO_HEIGHT, mFrameProvider);
        if (mStreamingPipelineBuilder != null)
            mStreamingPipelineBuilder.clean(mGraphicsPipeline);
        mVideoExportPipelineBuilder.setDisplaySurface(mDisplaySurface);
        mVideoExportPipelineBuilder.build(mGraphicsPipeline);
        mVideoRecorder.startRecording();
        mVideoStreamer.start();
    }

    /**
     * Acts only while exporting, so destroy and the progress poller can both call it. It stops
     * polling, removes the export build, stops the recorder, rewinds, rebuilds streaming on the
     * current display surface and unlocks the controls.
     */
    private void stopExporting()
    {
        if (mIsExporting)
        {
            mIsExporting = false;

            mHandler.removeCallbacks(exportProgressUpdater);
            mVideoExportPipelineBuilder.clean(mGraphicsPipeline);
            mVideoRecorder.stopRecording();

            // pause and rewind to the beginning
            mEndOfStream = true;
            onPause();
            mFrameProvider.clear();

            mStreamingPipelineBuilder = new StreamingPipelineBuilder(mDisplaySurface, mThermalBlender);
            mStreamingPipelineBuilder.build(mGraphicsPipeline);

            mVideoSeekBar.setEnabled(true);
            mVideoSeekBar.setVisibility(View.VISIBLE);
            mPaletteUIController.setEnabled(true);
            mSettingsButton.setEnabled(true);
            mPauseOverlayView.setEnabled(true);
            mExportOverlay.setBackgroundColor(Color.argb(0, 0, 0, 0));

            // show toast
            String exportResult = mActivity.getString(R.string.export_result);
            // The toast appears only when the recorder reports a file name, which fills the format
            // string.
            String fileName = mVideoRecorder.getFileName();
            if (fileName != null)
                Toast.makeText(mActivity, String.format(exportResult, fileName), Toast.LENGTH_LONG).show();

            // reset progress bar
            mHandler.postDelayed(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mExportProgressBar.setProgress(0);
                        }
                    }, DELAY_EXPORT_PROGRESSBAR_MAX_MS);
        }
    }

    /**
     * The settings panel's back button goes through onBackPressed, which closes settings while
     * they show; the export progress bar doubles as a start/stop button.
     */
    private void initButtonsOnClickListeners()
    {
        mSettingsView.setOnBackButtonClickListener( new SettingsView.OnBackButtonClickListener()
        {
            @Override
            public void onBackButtonClick()
            {
                Log.d(TAG, "click on settings back");
                onBackPressed();
            }
        });

        mExportProgressBar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (mIsExporting)
                {
                    Log.i(TAG, "stop recording by button click");
                    stopExporting();
                }
                else
                {
                    Log.i(TAG, "start recording by button click");
                    startExporting();
                }
            }
        });
    }

    @Override
    @CallSuper
    public void start()
    {
        mThermalSettingsModel.listenEvents(mActivity, true);
        mThermalSettingsModel.addListener(mThermalSettingsListener);


        mThermalDataController.setOnFrameRenderedListener(mOnFrameRenderedListener);

        mThermalBlender.start();
    }

    @Override
    @CallSuper
    public void resume()
    {
        mThermalBlender.resume();
    }

    @Override
    @CallSuper
    public void pause()
    {
        if (!mPaletteSelectionVisible && !mSettingsVisible)
            mThermalBlender.pause();

        // stop video when paused
        mVideoPlayerManager.stop();
    }

    @Override
    @CallSuper
    public void stop()
    {
        mThermalBlender.stop();
        mThermalDataController.removeOnFrameRenderedListener(mOnFrameRenderedListener);

        mThermalSettingsModel.listenEvents(mActivity, false);
        mThermalSettingsModel.removeListener(mThermalSettingsListener);
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState)
    {
    }

    @Override
    @CallSuper
    public void destroy()
    {
        stopExporting();
        mVideoPlayerManager.clear();

        mThermalDataController.destroy();
        mThermalSettingsModel.close();
        mVideoStreamer.destroy();

        if (mVideoRecorder != null)
            mVideoRecorder.release();
        mFrameProvider.release();

        mGraphicsPipeline.quit();
    }

    @Override
    public void lowMemory()
    {
    }

    @Override
    public boolean onBackPressed()
    {
        Log.d(TAG, "onBackPressed");
        if (mSettingsVisible)
        {
            hideSettings();
        }
        else
            mActivity.finish();

        return true;
    }

    @Override
    public void onSettingsPressed()
    {
        if (mSettingsVisible)
            onBackPressed();
        else
            showSettings();
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event)
    {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, @NonNull KeyEvent event)
    {
        return false;
    }

    @Override
    public boolean onGenericMotionEvent(@NonNull MotionEvent event)
    {
        return false;
    }

    @Override
    public boolean onJoystickEvent(float leftJoystickX, float leftJoystickY, float rightJoystickX,
                                   float rightJoystickY, float topLeftJoystickX, float topLeftJoystickY,
                                   float topRightJoystickX, float topRightJoystickY) {
        return false;
    }

    @Override
    public boolean onTriggerEvent(float leftTriggerPercent, float rightTriggerPercent) {
        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
    }

    @Override
    public void onPause()
    {
        mPauseOverlayView.show(mThermalBlender);
        mPauseOverlayVisible = true;
        mVideoPlayerManager.pause();
        if (mEndOfStream)
        {
            mEndOfStream = false;
            mVideoPlayerManager.seek(0);
        }
    }

    @Override
    public void onPlay()
    {
        mPauseOverlayVisible = false;
        mPauseOverlayView.hide();
        mVideoPlayerManager.play();
    }

    public void showSettings()
    {
        // -1 is passed as subPos, the same value showSettingsView uses.
        showSettings(-1);
    }

    /**
     * Hides the controls and sets mSettingsVisible before the reveal, so a pause in the meantime
     * leaves the blender running.
     */
    public void showSettings(int subPos)
    {
        showUi(false);
        mSettingsVisible = true;
        SettingsAnimation.revealSettings(mModel, mThermalSettingsModel, null,
                mRootView, mSettingsView, mSettingsButton, null, mProductColor, subPos);
    }

    /**
     * With the panel showing, the controls return when the hide animation calls back, otherwise at
     * once; the flag is cleared immediately in both cases.
     */
    public void hideSettings()
    {
        if (mSettingsView.getVisibility() == View.VISIBLE)
        {
            SettingsAnimation.hideSettings(mSettingsView, mSettingsButton, () -> showUi(true));
        }
        else
        {
            showUi(true);
        }
        mSettingsVisible = false;
    }

    /**
     * Acts only on a real change of state; INVISIBLE keeps the buttons' layout space, and showing
     * them again refreshes the overlay and settings through updateView.
     */
    private void showUi(boolean show)
    {
        if (mUiVisible != show) {
            mUiVisible = show;

            if (mUiVisible) {
                mBackButton.setVisibility(View.VISIBLE);
                mSettingsButton.setVisibility(View.VISIBLE);
                if (!mExportDisabled)
                    mExportProgressBar.setVisibility(View.VISIBLE);
                updateView();
            } else {
                mBackButton.setVisibility(View.INVISIBLE);
                mSettingsButton.setVisibility(View.INVISIBLE);
                if (!mExportDisabled)
                    mExportProgressBar.setVisibility(View.INVISIBLE);
            }
        }
    }


    @NonNull
    private final Model.Listener mThermalSettingsListener = new Model.Listener()
    {
        @Override
        public void onChange()
        {
            TemperatureDisplayTextViewWrapper.setTemperatureFormat(
                    mThermalSettingsModel.getTemperaturePreferences().getFormat());
            mThermalBlender.updateTempText();
            updateView();
        }
    };

    /**
     * Refreshes the pause overlay, and the settings panel when it is open and visible.
     */
    public void updateView()
    {
        mPauseOverlayView.update();
        if (mSettingsVisible) {
            updateSettingsView();
        }
    }

    private void updateSettingsView()
    {
        if (mSettingsView.getVisibility() == View.VISIBLE)
            mSettingsView.update();
    }

    private void showSettingsView()
    {
        mSettingsView.show(mModel, mThermalSettingsModel, null, null, mProductColor, -1);
    }

    /**
     * Receives each rendered frame's timestamp, stores it for surface restarts, then on the UI
     * thread moves the clock and bar, checks for end of stream and redraws the overlay when
     * paused.
     */
    private final ThermalDataController.OnFrameRenderedListener mOnFrameRenderedListener = new ThermalDataController.OnFrameRenderedListener()
    {
        @Override
        public void onFrameRendered(long ms)
        {
            mLastTimestamp = ms;

            mActivity.runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    String timeStr = msToText(ms);
                    mTimestampView.setText(timeStr);

                    if (!mTrackingTouch)
                    {
                        // Float maths: 30000 ms of 60000 ms gives 0.5 * 1000 = 500.
                        int progress = (int) ((float) ms / mVideoStreamer.getDurationMs() * VIDEO_SEEK_BAR_MAX);
                        mVideoSeekBar.setProgress(progress);
                    }

                    // With a 60000 ms video, a timestamp of 59900 passes 59850 and pauses with a
                    // rewind.
                    if (ms > mVideoStreamer.getDurationMs() - TIMESTAMP_TOLERANCE)
                    {
                        // end of stream
                        Log.i(TAG, "end of stream");
                        mEndOfStream = true;
                        onPause();
                    }

                    // While paused, the overlay is redrawn with each newly rendered frame, for
                    // example the frames a drag seeks to.
                    if (mPauseOverlayVisible)
                        mPauseOverlayView.show(mThermalBlender);
                }
            });
        }
    };

    @NonNull
    private final VideoStreamingController.VideoStreamingControllerListener mVideoStreamingControllerListener = new VideoStreamingController.VideoStreamingControllerListener()
    {
        @Override
        public void onDecoderStateChange(boolean ready) {
        }
    };
}
