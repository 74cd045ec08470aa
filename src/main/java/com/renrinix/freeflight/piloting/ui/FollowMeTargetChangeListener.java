package com.renrinix.freeflight.piloting.ui;

import android.graphics.RectF;
import android.support.annotation.NonNull;

/**
 * Target gestures made on the follow me view: a tap, a drawn box, or unselection.
 */
public interface FollowMeTargetChangeListener {

    void onTargetSelected(float x, float y);

    void onTargetSelected(@NonNull RectF roi);

    void onTargetUnselected();
}
