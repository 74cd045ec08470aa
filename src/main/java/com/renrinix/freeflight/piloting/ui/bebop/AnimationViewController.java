/*
 * Builds the animations panel inside the given layout, replacing whatever the layout held, and
 * keeps its flips and moves labels and its stop button. The show method refreshes the panel from
 * the model before making it visible. The updateView method can also be called on its own whenever
 * the model changes while the panel is shown.
 */
package com.renrinix.freeflight.piloting.ui.bebop;

import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.util.ui.MetricsServant;

/**
 * The animations panel of the Bebop HUD: which animations the drone offers now, and a button to
 * stop the running one.
 */
public class AnimationViewController {

    @NonNull
    private final ViewGroup mLayout;
    @NonNull
    private final BebopModel mModel;
    @NonNull
    private final TextView mFlipsView;
    @NonNull
    private final TextView mMovesView;
    @NonNull
    private final Button mStopButton;

    public AnimationViewController(@NonNull ViewGroup animationsButtonsLayout, @NonNull BebopModel model,
                                   @NonNull MetricsServant metricsServant) {
        mLayout = animationsButtonsLayout;
        mModel = model;
        // Clearing the layout first keeps a second controller built on the same layout from
        // stacking two panels.
        mLayout.removeAllViews();
        View.inflate(mLayout.getContext(), R.layout.hud_animations_panel, mLayout);
        mFlipsView = (TextView) mLayout.findViewById(R.id.text_animations_flips);
        mMovesView = (TextView) mLayout.findViewById(R.id.text_animations_moves);
        mStopButton = (Button) mLayout.findViewById(R.id.button_animations_stop);
        mStopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mModel.stopAnimations();
            }
        });
    }

    public void show() {
        updateView();
        mLayout.setVisibility(View.VISIBLE);
    }

    public void hide() {
        mLayout.setVisibility(View.GONE);
    }

    public void updateView() {
        final int availability = mModel.getAnimationsAvailability();
        // Availability is a bit mask, so each label is enabled only when its own flag is set;
        // both, one or neither label can be enabled.
        mFlipsView.setEnabled((availability & BebopModel.ANIMATIONS_FLIPS) != 0);
        mMovesView.setEnabled((availability & BebopModel.ANIMATIONS_MOVES) != 0);
        // Stop is enabled only while the model reports that the drone is flying.
        mStopButton.setEnabled(mModel.isFlying());
    }
}
