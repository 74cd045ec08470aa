/*
 * Shows an overlay with a message and an OK button. The overlay is clickable, so touches on it do
 * not reach the HUD beneath. Whether the message was read is kept in a private shared preferences
 * file: showIfFirstUse shows the overlay only while that flag is unset, and dismiss both hides it
 * and sets the flag.
 */
package com.renrinix.freeflight.piloting.ui.followme;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrinix.freeflight.R;

/**
 * Explains follow me the first time it is shown.
 */
public class FollowMeFirstUseView extends FrameLayout {

    /**
     * The flag defaults to false, so the message appears until the user has dismissed it once.
     */
    private static final String PREFERENCES = "follow_me_first_use";
    private static final String KEY_DISPLAYED = "displayed";

    public FollowMeFirstUseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(R.color.transparent_black);
        setClickable(true);
        inflate(context, R.layout.hud_overlay_message, this);
        ((TextView) findViewById(R.id.text_overlay_message)).setText(R.string.follow_me_first_use);
        final Button okButton = (Button) findViewById(R.id.button_overlay_positive);
        okButton.setText(R.string.ok);
        okButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * Shows the explanation unless it was already read.
     */
    public void showIfFirstUse() {
        if (!getPreferences().getBoolean(KEY_DISPLAYED, false)) {
            // When the flag is set, visibility is left as it is rather than forced to hidden.
            setVisibility(VISIBLE);
        }
    }

    public void dismiss() {
        setVisibility(GONE);
        // The view hides at once; apply writes the flag in the background.
        getPreferences().edit().putBoolean(KEY_DISPLAYED, true).apply();
    }

    @NonNull
    private android.content.SharedPreferences getPreferences() {
        return getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
