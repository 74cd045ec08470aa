/*
 * Camera settings view for the HUD that also offers static fade helpers for any view; both helpers
 * cancel a running animation first, so each new fade starts from a known state.
 */
package com.renrinix.freeflight.piloting.ui.settings.camera;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Camera settings part of the HUD, with the fade helpers the HUD buttons use.
 */
public class CameraSettingsHudView extends FrameLayout {

    private static final int FADE_DURATION_MS = 200;

    /**
     * Recording mode chosen by the user: 0 video, 1 photo, 2 time-lapse.
     */
    public interface RecordingModeListener {
        void onRecordingModeChanged(int mode);
    }

    public CameraSettingsHudView(Context context) {
        super(context);
    }

    public CameraSettingsHudView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public static void fadeIn(@NonNull View view) {
        view.animate().cancel();
        // Alpha is set to 0 before the view is made visible, so it does not flash at its old
        // opacity; it then fades up to 1 over 200 ms.
        view.setAlpha(0f);
        view.setVisibility(View.VISIBLE);
        view.animate().alpha(1f).setDuration(FADE_DURATION_MS).start();
    }

    public static void fadeOut(@NonNull final View view) {
        view.animate().cancel();
        view.animate().alpha(0f).setDuration(FADE_DURATION_MS).withEndAction(new Runnable() {
            @Override
            public void run() {
                // At the end the view becomes invisible and its alpha goes back to 1, so a later
                // plain VISIBLE shows it fully. A cancel from fadeIn stops this end action from
                // running.
                view.setVisibility(View.INVISIBLE);
                view.setAlpha(1f);
            }
        }).start();
    }
}
