/*
 * Pairs an EGL surface with the width and height it was made with, because EGLSurface carries no
 * size; SurfaceBlitter uses these numbers as its blit rectangles.
 */
package com.renrinix.freeflight.thermal.graphics;

import android.opengl.EGLSurface;
import android.support.annotation.NonNull;

public class GLSurface
{
    @NonNull
    private EGLSurface mSurface;
    private int mWidth;
    private int mHeight;

    public GLSurface(@NonNull EGLSurface surface, int width, int height)
    {
        mSurface = surface;
        mWidth = width;
        mHeight = height;
    }

    @NonNull
    public EGLSurface getSurface()
    {
        return mSurface;
    }

    public int getWidth()
    {
        return mWidth;
    }

    public int getHeight()
    {
        return mHeight;
    }
}
