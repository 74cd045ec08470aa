package com.renrinix.shadows;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Robolectric shadow of EGL, on top of Robolectric's own: it remembers the surface behind each
 * window surface so that the frame shown on an encoder's input surface reaches that encoder (see
 * ShadowSurfaceEncoder and ShadowEncoderEGLExt).
 */
@Implements(EGL14.class)
public class ShadowEncoderEGL extends ShadowEGL14 {

    private static final Map<EGLSurface, Surface> sWindows = new ConcurrentHashMap<>();

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object window,
                                                       int[] attributes, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attributes, offset);
        if (window instanceof Surface) {
            sWindows.put(surface, (Surface) window);
        }
        return surface;
    }

    static Surface getWindow(EGLSurface surface) {
        return sWindows.get(surface);
    }
}
