package com.renrinix.shadows;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric shadow of the EGL extensions: giving the frame of a window surface its presentation
 * time submits it; on an encoder's input surface it reaches the encoder (see ShadowSurfaceEncoder).
 */
@Implements(EGLExt.class)
public class ShadowEncoderEGLExt {

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long nanoseconds) {
        Surface window = ShadowEncoderEGL.getWindow(surface);
        if (window != null) {
            ShadowSurfaceEncoder.onFrameDrawn(window, nanoseconds / 1000);
        }
        return true;
    }
}
