/*
 * Offers to turn on hand launch as a HUD message with activate and cancel labels, sending the
 * positive click to onHandLaunchActivate and the negative click to onHandLaunchCancel on the
 * listener given at construction.
 */
package com.renrinix.freeflight.piloting.ui.handlaunch;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.ui.HudMessageView;

/**
 * Suggests enabling hand launch.
 */
@SuppressLint("ViewConstructor")
public class HandLaunchSuggestionView extends HudMessageView {

    public interface HandLaunchSuggestionListener {
        void onHandLaunchActivate();

        void onHandLaunchCancel();
    }

    @NonNull
    private final HandLaunchSuggestionListener mListener;

    public HandLaunchSuggestionView(@NonNull Context context, @NonNull HandLaunchSuggestionListener listener) {
        super(context, R.string.hand_launch_suggestion, R.string.hand_launch_activate, R.string.hand_launch_cancel);
        mListener = listener;
    }

    @Override
    protected void onPositiveClick() {
        mListener.onHandLaunchActivate();
    }

    @Override
    protected void onNegativeClick() {
        // Both overrides only forward to the listener, so what activating or cancelling actually
        // does is decided entirely by whoever created the view.
        mListener.onHandLaunchCancel();
    }
}
