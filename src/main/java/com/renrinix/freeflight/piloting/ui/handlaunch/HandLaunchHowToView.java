/*
 * Shows the hand-launch instructions as a HUD message with one acknowledgement label, and passes
 * the positive click on to the listener given at construction, which is the only way the view
 * reports back.
 */
package com.renrinix.freeflight.piloting.ui.handlaunch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.ui.HudMessageView;

/**
 * Explains how to launch the drone from the hand.
 */
@SuppressLint("ViewConstructor")
public class HandLaunchHowToView extends HudMessageView {

    public interface HandLaunchHowToListener {
        void onHandLaunchHowToUnderstood();
    }

    @NonNull
    private final HandLaunchHowToListener mListener;

    public HandLaunchHowToView(@NonNull Context context, @NonNull HandLaunchHowToListener listener) {
        // Where the suggestion view passes a cancel label, this one passes 0 as the last resource,
        // so only the understood label is supplied.
        super(context, R.string.hand_launch_how_to, R.string.hand_launch_understood, 0);
        mListener = listener;
    }

    @Override
    protected void onPositiveClick() {
        mListener.onHandLaunchHowToUnderstood();
    }
}
