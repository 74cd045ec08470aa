package com.renrinix.shadows;

import android.graphics.PointF;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow standing in for the native thermal renderer (libvipera): it draws nothing.
 * Its other native methods keep Robolectric's empty bodies; the coordinate query returns its
 * input, as a renderer without distortion would.
 */
@Implements(className = "com.renrinix.vipera.ViperaJNI", isInAndroidSdk = false)
public class ShadowViperaJNI {

    @Implementation
    protected static PointF getInputCoordinates(int idx, PointF viewCoordinates) {
        return new PointF(viewCoordinates.x, viewCoordinates.y);
    }
}
