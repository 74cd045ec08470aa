/*
 * Shows the camera recording controls: a photo/video mode switch with two icons, a format label, a
 * counter and a record button passed in from outside. The counter shows either a photo count or a
 * video duration. Most update methods store their value, return early when it has not changed, and
 * redraw only what the current camera mode shows, so a value received in another mode appears once
 * updateCameraMode switches to it. User mode changes go out through mRecordingModeListener, and
 * clicks on the options and record buttons go to every registered RecordingButtonsClickListener.
 * While recording, a Timer ticks once a second and posts a duration refresh to the counter view.
 */
package com.renrinix.freeflight.piloting.widget;

import android.content.Context;
import android.content.res.Resources;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.ui.settings.camera.CameraSettingsHudView;
import com.renrinix.freeflight.util.ui.FontUtils;
import com.renrinix.freeflight.util.ui.MetricsServant;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class RecordingView extends RelativeLayout {

    public interface RecordingButtonsClickListener {
        /**
         * Click event for the record settings button.
         */
        void onRecordSettingsButtonClick();

        /**
         * Click event for recording button.
         */
        void onRecordButtonClick();

    }

    /**
     * Image levels set on the photo and video icons to mark which mode is selected.
     */
    public static final int MODE_UNSELECTED_LEVEL = 0;

    public static final int MODE_SELECTED_LEVEL = 1;

    /**
     * While pressed, the record button grows to PRESS_ANIM_SCALE over this many milliseconds and
     * shrinks back over the same time on release.
     */
    public static final int PRESS_ANIM_DURATION_MS = 50;

    public static final float PRESS_ANIM_SCALE = 1.1f;

    protected CameraSettingsHudView.RecordingModeListener mRecordingModeListener;

    private static final String PHOTO_COUNT_FORMAT = "%03d";

    private static final int TIMER_REFRESH_MS = 1000;

    @NonNull
    protected final TextView mFormatTextView;

    @NonNull
    protected TextView mCounterTextView;

    @NonNull
    protected final View mVideoSettingsView;

    @NonNull
    protected final View mOptionsView;

    @NonNull
    protected ImageView mPhotoView;

    @NonNull
    protected ImageView mVideoView;

    @NonNull
    protected Switch mModeSwitchView;

    private static final float LINE_SPACING_MULTIPLIER = 0.7f;

    private final float mFormatTextSizeNormal;

    private final float mFormatTextSizeSmall;

    @NonNull
    protected final View mModeView;

    @NonNull
    private final MetricsServant mMetricsServant;

    private RecordingVideoButtonView mRecordImageView;

    private long mRecordStartTime;

    private long mLastRecordingDuration;

    @Nullable
    private Timer mRecordingDurationTimer;

    @Nullable
    private TimerTask mRecordingDurationTimerTask;

    @NonNull
    private final List<RecordingButtonsClickListener> mRecordingButtonsClickListeners = new ArrayList<>();

    /**
     * -1 matches no case in updateCameraMode. Until a real mode arrives, the resolution, format
     * and count setters only store their values.
     */
    private int mCameraMode = -1;

    /**
     * Any value other than 0, including this initial -2, is shown as 720p.
     */
    private int mVideoResolutions = -2;

    private int mPictureFormat = -1;

    /**
     * Starts at -1, so a first call with any other state passes the change check and sets up the
     * record button.
     */
    private int mMediaRecordingState = -1;

    /**
     * Negative counts are shown as 0.
     */
    private int mPhotoCount = -1;

    private boolean mDroneConnected;

    /**
     * Kept in a field so changeSwitchPosition can detach and reattach the same instance.
     */
    CompoundButton.OnCheckedChangeListener mSwitchModeCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            RecordingView.this.onCheckedChanged(buttonView, isChecked);
        }
    };

    public RecordingView(Context context) {
        this(context, null);
    }

    public RecordingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // getRootViewId is called from the constructor, so a subclass override runs before that
        // subclass's own fields are initialised.
        final View rootView = inflate(context, getRootViewId(), this);
        mFormatTextView = (TextView) rootView.findViewById(R.id.text_format);
        mCounterTextView = (TextView) rootView.findViewById(R.id.text_counter);
        mVideoSettingsView = rootView.findViewById(R.id.recording_view_video_settings);
        mOptionsView = rootView.findViewById(R.id.button_options);

        mPhotoView = (ImageView) rootView.findViewById(R.id.piloting_recording_switch_photo);
        mVideoView = (ImageView) rootView.findViewById(R.id.piloting_recording_switch_video);
        mModeSwitchView = (Switch) rootView.findViewById(R.id.piloting_recording_mode_switch);

        mModeSwitchView.setOnCheckedChangeListener(mSwitchModeCheckedChangeListener);

        mModeView = rootView.findViewById(R.id.recording_view_video_settings);
        // Tapping the mode area toggles the switch, which reports the new mode through the
        // listener just as a direct tap on the switch does.
        mModeView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mModeSwitchView.toggle();
            }
        });

        final Resources resources = getResources();
        mMetricsServant = new MetricsServant(resources);
        mFormatTextSizeNormal = resources.getDimension(R.dimen.piloting_recording_view_text_size);
        mFormatTextSizeSmall = resources.getDimension(R.dimen.piloting_recording_view_text_size_small);

        mOptionsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                for (RecordingButtonsClickListener listener : mRecordingButtonsClickListeners) {
                    listener.onRecordSettingsButtonClick();
                }
            }
        });

        // isInEditMode is true in layout previews, so fonts are applied only when the app runs.
        if (!isInEditMode()) {
            FontUtils.applyFont(context, rootView);
        }
    }

    protected int getRootViewId() {
        return R.layout.activity_piloting_recording_view;
    }

    /**
     * Checked means video (mode 0) and unchecked means photo (mode 1), matching the positions
     * updateCameraMode sets.
     */
    protected void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            if (mRecordingModeListener != null) {
                mRecordingModeListener.onRecordingModeChanged(0);
            }
        } else {
            if (mRecordingModeListener != null) {
                mRecordingModeListener.onRecordingModeChanged(1);
            }
        }
    }

    protected void changeSwitchPosition(final boolean isChecked) {
        // The listener is detached around setChecked, so showing the drone's mode is not sent back
        // to mRecordingModeListener as a user change.
        mModeSwitchView.setOnCheckedChangeListener(null);

        mModeSwitchView.setChecked(isChecked);

        mModeSwitchView.setOnCheckedChangeListener(mSwitchModeCheckedChangeListener);
    }

    protected void setModePhoto() {
        mPhotoView.setImageLevel(MODE_SELECTED_LEVEL);
        mVideoView.setImageLevel(MODE_UNSELECTED_LEVEL);
    }

    protected void setModeVideo() {
        mPhotoView.setImageLevel(MODE_UNSELECTED_LEVEL);
        mVideoView.setImageLevel(MODE_SELECTED_LEVEL);
    }

    public void setRecordingModeListener(CameraSettingsHudView.RecordingModeListener recordingModeListener) {
        this.mRecordingModeListener = recordingModeListener;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Only the mode switch follows; the options and record buttons keep their own enabled
        // state.
        mModeSwitchView.setEnabled(enabled);
    }

    public void setEnabledVideoSettingsView(boolean enabled) {
        mVideoSettingsView.setEnabled(enabled);
    }

    /**
     * Clears both the timer and its task so the next schedule starts fresh. Does nothing when no
     * timer is scheduled.
     */
    public void cancelRecordTimer() {
        if (mRecordingDurationTimer != null) {
            mRecordingDurationTimer.cancel();
            mRecordingDurationTimer = null;
        }

        if (mRecordingDurationTimerTask != null) {
            mRecordingDurationTimerTask.cancel();
            mRecordingDurationTimerTask = null;
        }
    }

    private void scheduleRecordingTimerTask() {
        mRecordingDurationTimer = new Timer();
        mRecordingDurationTimerTask = new RecordDurationTimerTask();
        // A delay of 0 and a 1000 ms period refresh the duration at once and then about every
        // second, on the Timer's own thread.
        mRecordingDurationTimer.schedule(mRecordingDurationTimerTask, 0, TIMER_REFRESH_MS);
    }

    public void updateCameraMode(int cameraMode) {
        this.mCameraMode = cameraMode;
        // Mode 0 is video and 1 is photo. Mode 2 refreshes the format and count but leaves the
        // switch and icons as they are. Any other value is stored but changes nothing on screen.
        switch (cameraMode) {
            case 0:
                changeSwitchPosition(true);
                setModeVideo();
                // Redrawn from the stored values, since they may have arrived while another mode
                // was shown.
                updateVideoResolutions();
                updateDurationText();
                break;
            case 1:
                changeSwitchPosition(false);
                setModePhoto();
                updatePictureFormat();
                updatePhotoCount();
                break;
            case 2:
                updatePictureFormat();
                updatePhotoCount();
                break;
            default:

                break;
        }
    }

    public void updateVideoResolutions(int videoResolutions) {
        if (mVideoResolutions != videoResolutions) {
            mVideoResolutions = videoResolutions;

            if (mCameraMode == 0) {
                updateVideoResolutions();
            }
        }
    }

    private void updateVideoResolutions() {
        // Example: 0 gives the 1080p string; 1, or the initial -2, gives 720p.
        mFormatTextView.setText((mVideoResolutions == 0) ?
                R.string.piloting_definition_1080p : R.string.piloting_definition_720p);

        resetFormatTextSize();
    }

    private void resetFormatTextSize() {
        mFormatTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFormatTextSizeNormal);
        // Restores the normal spacing that the snap and fish-eye formats shrink.
        mFormatTextView.setLineSpacing(0,1f);
    }

    public void updatePictureFormat(int pictureFormat) {
        if (mPictureFormat != pictureFormat) {
            mPictureFormat = pictureFormat;

            if (mCameraMode == 1
                    || mCameraMode == 2) {
                updatePictureFormat();
            }
        }
    }

    private void updatePictureFormat() {
        // Formats 2 and 3 use the smaller size and 0.7 line spacing. A value outside 0 to 3 leaves
        // the previous text in place.
        switch (mPictureFormat) {
            case 0:
                mFormatTextView.setText(R.string.piloting_picture_format_dng);
                resetFormatTextSize();
                break;
            case 1:
                mFormatTextView.setText(R.string.piloting_picture_format_jpeg);
                resetFormatTextSize();
                break;
            case 2:
                mFormatTextView.setText(R.string.piloting_picture_format_snap);
                mFormatTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFormatTextSizeSmall);
                mFormatTextView.setLineSpacing(0,LINE_SPACING_MULTIPLIER);
                break;
            case 3:
                mFormatTextView.setText(R.string.piloting_picture_format_fish_eye);
                mFormatTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mFormatTextSizeSmall);
                mFormatTextView.setLineSpacing(0,LINE_SPACING_MULTIPLIER);
                break;
        }
    }

    public void updateRecordingState(int mediaRecordingState) {
        if (mMediaRecordingState != mediaRecordingState) {
            mMediaRecordingState = mediaRecordingState;

            // State 0 shows stop and starts the duration timer. State 1 shows play with the timer
            // stopped. Any other state disables the button. setRecordingVideoButtonView must have
            // been called before this runs, since mRecordImageView is dereferenced here.
            switch (mediaRecordingState) {
                case 0:
                    // Cancelled first so that only one timer runs at a time.
                    cancelRecordTimer();
                    mRecordImageView.setImageResource(R.drawable.btn_rec_stop);
                    scheduleRecordingTimerTask();
                    // Undoes the disabling done by the record click, but not while this whole view
                    // is disabled.
                    if (isEnabled()) {
                        mRecordImageView.setEnabled(true);
                    }
                    break;

                case 1:
                    cancelRecordTimer();
                    mRecordImageView.setImageResource(R.drawable.btn_rec_play);
                    if (isEnabled()) {
                        mRecordImageView.setEnabled(true);
                    }
                    break;

                default:
                    cancelRecordTimer();
                    mRecordImageView.setImageResource(R.drawable.btn_rec_play);
                    mRecordImageView.setEnabled(false);
                    break;
            }
        }
    }


    public void updateRecordStartTime(long recordStartTime, long lastRecordingDuration) {
        // A change in either value redraws. recordStartTime is compared against
        // SystemClock.elapsedRealtime, so it must be on that clock.
        if (mRecordStartTime != recordStartTime || mLastRecordingDuration != lastRecordingDuration) {
            mRecordStartTime = recordStartTime;
            mLastRecordingDuration = lastRecordingDuration;
            updateDurationText();
        }
    }

    public void updateDroneConnected(boolean connected) {
        mDroneConnected = connected;
        updateDurationText();
    }

    private void updateDurationText() {
        if (mCameraMode == 0) {
            // Posted to the counter view because the Timer thread also calls this, and views must
            // be changed on the UI thread.
            mCounterTextView.post(new Runnable() {
                @Override
                public void run() {
                    // Uses the live time when connected with a start time, otherwise the stored
                    // last duration. Example: a start of 10000 and a current time of 75500 give
                    // 65500 ms, which toSeconds truncates to 65.
                    final long durationMillis = mDroneConnected && mRecordStartTime > 0 ?
                            SystemClock.elapsedRealtime() - mRecordStartTime :
                            mLastRecordingDuration;

                    mCounterTextView.setText(mMetricsServant.formatRecordDuration(TimeUnit.MILLISECONDS.toSeconds(durationMillis)));
                }
            });
        }
    }

    public void updatePhotoCount(int photoCount) {
        if (mPhotoCount != photoCount) {
            mPhotoCount = photoCount;

            if (mCameraMode == 1
                    || mCameraMode == 2) {
                updatePhotoCount();
            }
        }
    }

    private void updatePhotoCount() {
        // %03d pads to at least three digits: 7 gives 007, 1234 stays 1234, and the initial -1
        // shows as 000.
        mCounterTextView.setText(String.format(Locale.US, PHOTO_COUNT_FORMAT, Math.max(0, mPhotoCount)));
    }
    public void addListener(@NonNull RecordingButtonsClickListener listener) {
        // A listener already present by equals is not added again, so each one is told once per
        // click.
        if (!mRecordingButtonsClickListeners.contains(listener)) {
            mRecordingButtonsClickListeners.add(listener);
        }
    }

    public void removeListener(@NonNull RecordingButtonsClickListener listener) {
        mRecordingButtonsClickListeners.remove(listener);
    }

    private class RecordDurationTimerTask extends TimerTask {

        @Override
        public void run() {
            // Runs on the Timer thread; updateDurationText posts the actual view change.
            updateDurationText();
        }
    }

    public void setRecordingVideoButtonView(RecordingVideoButtonView recordingVideoButtonView) {
        mRecordImageView = recordingVideoButtonView;
        mRecordImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Disabled at once to block repeated taps. Only a new state passed to
                // updateRecordingState enables it again.
                mRecordImageView.setEnabled(false);
                for (RecordingButtonsClickListener listener : mRecordingButtonsClickListeners) {
                    listener.onRecordButtonClick();
                }

            }
        });
        mRecordImageView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(PRESS_ANIM_SCALE).scaleY(PRESS_ANIM_SCALE).setDuration(PRESS_ANIM_DURATION_MS)
                                .start();
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(PRESS_ANIM_DURATION_MS).start();
                        break;
                }

                // Returning false lets the click listener still receive the tap while the press
                // animation runs.
                return false;
            }
        });
    }
}
