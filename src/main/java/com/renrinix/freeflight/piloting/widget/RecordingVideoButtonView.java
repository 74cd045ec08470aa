package com.renrinix.freeflight.piloting.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * The record button of the recording panel; the panel sets its icon and state.
 */
public class RecordingVideoButtonView extends ImageButton {

    public RecordingVideoButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        setAlpha(enabled ? 1f : 0.4f);
    }
}
