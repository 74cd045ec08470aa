/*
 * Shows a message view with OK and close buttons and reports each choice to its listener. The
 * "already read" flag is kept in its own shared preferences file. Callers check shouldDisplayTuto
 * before showing the view and call markTutoDisplayed to set the flag; neither button sets it on
 * its own.
 */
package com.renrinix.freeflight.piloting.ui.followme;

import android.annotation.SuppressLint;
import android.content.Context;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.piloting.ui.HudMessageView;

/**
 * Explains the follow me locked mode; shown until the user has read it once.
 */
@SuppressLint("ViewConstructor")
public class FollowMeLockTutoView extends HudMessageView {

    private static final String PREFERENCES = "follow_me_lock_tuto";
    private static final String KEY_DISPLAYED = "displayed";

    public interface FollowMeLockTutoListener {
        void onFollowMeLockTutoAgreed();

        void onBackButtonPressed();
    }

    @NonNull
    private final FollowMeLockTutoListener mListener;

    public FollowMeLockTutoView(@NonNull Context context, @NonNull FollowMeLockTutoListener listener) {
        super(context, R.string.follow_me_lock_tuto, R.string.ok, R.string.close);
        mListener = listener;
    }

    /**
     * Static so callers can decide before building the view; it returns true until
     * markTutoDisplayed has been called once.
     */
    public static boolean shouldDisplayTuto(@NonNull Context context) {
        return !context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getBoolean(KEY_DISPLAYED, false);
    }

    public void markTutoDisplayed() {
        getContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putBoolean(KEY_DISPLAYED, true).apply();
    }

    /**
     * Only clears a running animation; listeners and preferences are left as they are.
     */
    public void destroy() {
        clearAnimation();
    }

    @Override
    protected void onPositiveClick() {
        mListener.onFollowMeLockTutoAgreed();
    }

    @Override
    protected void onNegativeClick() {
        mListener.onBackButtonPressed();
    }
}
