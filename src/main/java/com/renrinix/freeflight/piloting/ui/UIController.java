package com.renrinix.freeflight.piloting.ui;

import android.os.Bundle;
import android.support.annotation.NonNull;

import com.renrinix.freeflight.gamepad.mapper.GamePadInputListener;

/**
 * A screen controller driven by its activity or fragment: lifecycle, back, settings and input
 * relay.
 */
public interface UIController extends GamePadInputListener {

    interface OnBackButtonClickListener {
        void onBackButtonClick();
    }

    interface OnOrientationChangeNeededListener {
        void onOrientationChangeNeeded(boolean gyroscopeSensitive);
    }

    interface OnHudAccessDeniedListener {
        void onHudAccessDenied();
    }

    void start();

    void resume();

    void pause();

    void stop();

    void destroy();

    void onSaveInstanceState(@NonNull Bundle outState);

    void lowMemory();

    /**
     * @return true when the press was consumed
     */
    boolean onBackPressed();

    void onSettingsPressed();

    void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults);
}
