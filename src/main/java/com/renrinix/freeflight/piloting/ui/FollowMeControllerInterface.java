package com.renrinix.freeflight.piloting.ui;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.lynx.LynxManager;

/**
 * What the piloting UI controller asks of the HUD's follow me part.
 */
public interface FollowMeControllerInterface {

    void updateLynxResult(@NonNull LynxManager.LynxResult result);

    void setOnTargetChangeListener(@Nullable FollowMeTargetChangeListener listener);
}
