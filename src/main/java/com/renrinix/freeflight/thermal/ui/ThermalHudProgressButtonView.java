/*
 * Progress button whose progress bar shows as full and determinate while processing, instead of
 * spinning, and is hidden and reset to indeterminate at zero otherwise.
 */
package com.renrinix.freeflight.thermal.ui;

import android.content.Context;
import android.util.AttributeSet;

import com.renrinix.freeflight.piloting.widget.HudProgressButtonView;

public class ThermalHudProgressButtonView extends HudProgressButtonView {
    /**
     * One second, exposed publicly; this class does not read it.
     */
    public static final int DELAY_MILLIS = 1000;
	
    public ThermalHudProgressButtonView(Context context) {
        super(context);
    }

    public ThermalHudProgressButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThermalHudProgressButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * The superclass method is not called, so only the progress bar's visibility, mode and value
     * change here.
     */
    @Override
    public void setProcessing(boolean processing) {
        if (processing) {
            mProgressBar.setVisibility(VISIBLE);
            mProgressBar.setIndeterminate(false);
            mProgressBar.setProgress(mProgressBar.getMax());
        } else {
            mProgressBar.setVisibility(GONE);
            mProgressBar.setIndeterminate(true);
            mProgressBar.setProgress(0);
        }
    }
}
