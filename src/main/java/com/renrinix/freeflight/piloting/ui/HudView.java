package com.renrinix.freeflight.piloting.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.RelativeLayout;

import com.renrinix.freeflight.core.model.DroneModel;

/**
 * A head-up display laid over the video: it follows its screen's lifecycle and shows a drone
 * model.
 */
public abstract class HudView extends RelativeLayout {

    /**
     * Told when a settings button is clicked, with the settings category to open (-1 for the
     * default one).
     */
    public interface OnSettingsButtonClickListener {
        void onSettingsButtonClick(@NonNull View fromView, int settingsCategory);
    }

    protected HudView(@NonNull Context context) {
        super(context);
    }

    public void start() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void destroy() {
    }

    public void lowMemory() {
    }

    @CallSuper
    public void onSaveInstanceState(@NonNull Bundle outState) {
    }

    /**
     * @return true when the press was consumed
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Shows the current state of the drone.
     */
    public abstract void updateView(@NonNull DroneModel droneModel);

    public void updateScreenRotation() {
    }
}
