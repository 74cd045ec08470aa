package com.renrinix.freeflight.piloting.ui.map;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.renrinix.freeflight.R;

/**
 * The toolbar of the flight plan mode; its options button opens the flight plan options.
 */
public class FlightPlanToolbarView extends LinearLayout {

    public FlightPlanToolbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOptionsClickListener(@Nullable OnClickListener listener) {
        findViewById(R.id.button_flightplan_options).setOnClickListener(listener);
    }
}
