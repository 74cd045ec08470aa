/*
 * Thermal variant of the recording control. Its switch maps to recording modes 0 and 2, its label
 * shows the current mode as video or time-lapse, and its counter text view is supplied from
 * outside through setCounterTextView.
 */
package com.renrinix.freeflight.thermal.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.widget.RecordingView;

public class ThermalRecordingView extends RecordingView {
    TextView mVideoMode;

    /**
     * Both shorter constructors delegate to the three-argument one, with null attributes and style
     * 0.
     */
    public ThermalRecordingView(Context context) {
        this(context, null);
    }

    public ThermalRecordingView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ThermalRecordingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mVideoMode = (TextView) findViewById(R.id.text_video_mode);
    }

    @Override
    protected int getRootViewId() {
        return R.layout.thermal_recording_view;
    }

    public void setCounterTextView(TextView textView) {
        mCounterTextView = textView;
    }

    @Override
    protected void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checked reports mode 0 and unchecked reports mode 2; nothing is sent when no listener is
        // set.
        if (isChecked) {
            if (mRecordingModeListener != null)
                mRecordingModeListener.onRecordingModeChanged(0);
        } else {
            if (mRecordingModeListener != null)
                mRecordingModeListener.onRecordingModeChanged(2);
        }
    }

    @Override
    public void updateCameraMode(int cameraMode) {
        super.updateCameraMode(cameraMode);

        // Mode 2 also forces the switch off and selects photo mode. Any other value, such as -1,
        // gets only the parent's handling.
        switch (cameraMode) {
            case 0:
                mVideoMode.setText("Video");
                break;

            case 2:
                this.changeSwitchPosition(false);
                this.setModePhoto();
                mVideoMode.setText("Timelapse");
                break;
        }
    }
}
