/*
 * Holds the EGL display, config and context made together by GLHelper.createContext. Nothing sets
 * them after construction, so surface creation and make-current calls all take the same three
 * handles from here.
 */
package com.renrinix.freeflight.thermal.graphics;

import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.support.annotation.NonNull;

public class GLContext
{
    @NonNull
    private EGLDisplay mEglDisplay;
    @NonNull
    private EGLConfig mEglConfig;
    @NonNull
    private EGLContext mEglContext;

    public GLContext(@NonNull EGLDisplay display, @NonNull EGLConfig config, @NonNull EGLContext context)
    {
        mEglDisplay = display;
        mEglConfig = config;
        mEglContext = context;
    }

    @NonNull
    public EGLDisplay getDisplay()
    {
        return mEglDisplay;
    }

    @NonNull
    public EGLConfig getConfig()
    {
        return mEglConfig;
    }

    @NonNull
    public EGLContext getContext()
    {
        return mEglContext;
    }
}
