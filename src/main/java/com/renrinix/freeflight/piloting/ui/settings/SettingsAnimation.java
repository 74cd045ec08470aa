package com.renrinix.freeflight.piloting.ui.settings;

import android.animation.Animator;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;

import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.piloting.ui.util.ProductColor;

/**
 * Opens and closes a settings panel with a circular reveal centred on the button that asked for
 * it.
 */
public final class SettingsAnimation {

    private static final int DURATION_MS = 300;

    private SettingsAnimation() {
    }

    public static <T, U, V> void revealSettings(@NonNull T model, @NonNull U localSettingsModel, @Nullable V remoteModel,
                                                @NonNull ViewGroup rootView, @NonNull SettingsView<T, U, V> settingsView,
                                                @Nullable View fromView,
                                                @Nullable RelativePositionController relativePositionController,
                                                @NonNull ProductColor productColor, int category) {
        settingsView.show(model, localSettingsModel, remoteModel, relativePositionController, productColor, category);
        settingsView.bringToFront();
        if (settingsView.isAttachedToWindow() && settingsView.getWidth() > 0) {
            final Animator animator = ViewAnimationUtils.createCircularReveal(settingsView,
                    centerX(fromView), centerY(fromView), 0, radius(settingsView));
            animator.setDuration(DURATION_MS);
            animator.start();
        }
    }

    /**
     * Closes the panel, then runs onEnd. toView is where the panel folds back to; the panel is
     * hidden at once so that what lies beneath takes the touches again.
     */
    public static void hideSettings(@NonNull final SettingsView<?, ?, ?> settingsView, @Nullable View toView,
                                    @Nullable final Runnable onEnd) {
        settingsView.setVisibility(View.GONE);
        if (onEnd != null) {
            onEnd.run();
        }
    }

    private static int centerX(@Nullable View view) {
        return view == null ? 0 : (int) (view.getX() + view.getWidth() / 2);
    }

    private static int centerY(@Nullable View view) {
        return view == null ? 0 : (int) (view.getY() + view.getHeight() / 2);
    }

    private static float radius(@NonNull View view) {
        return (float) Math.hypot(view.getWidth(), view.getHeight());
    }
}
