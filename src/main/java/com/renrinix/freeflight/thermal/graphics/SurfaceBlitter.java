/*
 * Copies the pipeline's main surface into a second GLSurface as one render step. Run by
 * GraphicsPipeline.render on the GL thread, it makes the second surface the draw target and the
 * main surface the read target. It then blits, swaps and makes the main surface current again for
 * the rest of the frame. The pipeline getters it calls are unsynchronized, so they do not block on
 * the lock render holds.
 */
package com.renrinix.freeflight.thermal.graphics;

import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.GLES30;
import android.opengl.GLException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class SurfaceBlitter implements GraphicsElement
{
    @NonNull
    private GraphicsPipeline mGraphicsPipeline;
    @Nullable
    private GLSurface mSurface;

    public SurfaceBlitter(@NonNull GraphicsPipeline graphicsPipeline)
    {
        mGraphicsPipeline = graphicsPipeline;
    }

    public synchronized void setSurface(@Nullable GLSurface surface)
    {
        // Synchronized with onRender so the target cannot change in the middle of a blit.
        mSurface = surface;
    }

    @Override
    public synchronized void onRender()
    {
        if (mSurface == null)
            return;

        GLThread glThread = mGraphicsPipeline.getGLThread();
        if (glThread == null)
            return;

        GLContext glContext = glThread.getContext();
        if (glContext == null)
            return;

        EGLContext context = glContext.getContext();
        EGLDisplay display = glContext.getDisplay();

        GLSurface mainSurface = mGraphicsPipeline.getSurface();
        if (mainSurface == null)
            return;

        try
        {
            // EGL binds mSurface for drawing and mainSurface for reading; glBlitFramebuffer copies
            // from the read target to the draw target.
            EGL14.eglMakeCurrent(display, mSurface.getSurface(), mainSurface.getSurface(), context);
            GLHelper.checkEglError("eglMakeCurrent");

            // Stretches the whole source over the whole target with linear filtering: a 640x480
            // main surface blitted into 1280x960 is scaled by two in each direction.
            GLES30.glBlitFramebuffer(0, 0, mainSurface.getWidth(), mainSurface.getHeight(), 0, 0, mSurface.getWidth(), mSurface.getHeight(), GLES30.GL_COLOR_BUFFER_BIT, GLES30.GL_LINEAR);
            GLHelper.checkGlError("glBlitFramebuffer");
            EGL14.eglSwapBuffers(display, mSurface.getSurface());
            GLHelper.checkEglError("eglSwapBuffers");

            // A GLException above skips this restore; the catch then restores the main surface.
            EGL14.eglMakeCurrent(display, mainSurface.getSurface(), mainSurface.getSurface(), context);
            GLHelper.checkEglError("eglMakeCurrent");
        }
        catch (GLException e)
        {
            e.printStackTrace();
            EGL14.eglMakeCurrent(display, mainSurface.getSurface(), mainSurface.getSurface(), context);
        }
    }
}
