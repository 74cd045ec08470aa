/*
 * Builds a full-screen overlay from the hud_overlay_message layout, sets its message and button
 * texts, and routes button clicks to the subclass: onPositiveClick must be implemented, while
 * onNegativeClick is optional.
 */
package com.renrinix.freeflight.piloting.ui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrinix.freeflight.R;

/**
 * A message laid over the whole HUD, with a positive button and an optional negative one. It
 * takes every touch so that nothing under it is piloted meanwhile.
 */
public abstract class HudMessageView extends FrameLayout {

    protected HudMessageView(@NonNull Context context, @StringRes int message, @StringRes int positive,
                             @StringRes int negative) {
        super(context);
        // Matching the parent on both axes makes the overlay cover the whole HUD it is added to.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setBackgroundResource(R.color.transparent_black);
        // Being clickable, the overlay consumes touches, so the views beneath it never receive
        // them.
        setClickable(true);
        inflate(context, R.layout.hud_overlay_message, this);
        ((TextView) findViewById(R.id.text_overlay_message)).setText(message);
        final Button positiveButton = (Button) findViewById(R.id.button_overlay_positive);
        positiveButton.setText(positive);
        positiveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPositiveClick();
            }
        });
        // A negative text of 0 means no negative button: the button keeps the visibility the
        // layout gives it and gets no click listener.
        if (negative != 0) {
            final Button negativeButton = (Button) findViewById(R.id.button_overlay_negative);
            negativeButton.setText(negative);
            negativeButton.setVisibility(VISIBLE);
            negativeButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNegativeClick();
                }
            });
        }
    }

    protected abstract void onPositiveClick();

    /**
     * Does nothing unless a subclass overrides it.
     */
    protected void onNegativeClick() {
    }
}
