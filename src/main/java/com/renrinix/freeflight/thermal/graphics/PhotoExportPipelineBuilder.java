/*
 * Sets up a pipeline that renders the thermal blend into a fixed-size offscreen pbuffer and saves
 * one frame as a photo. build creates the pbuffer on the GL thread and installs the
 * ThermalBlender, then a PhotoRecorder. It then sets the pbuffer as the main surface and arms a
 * single capture, which is taken on the next GraphicsPipeline.render. clean detaches everything
 * and destroys the pbuffer on the GL thread. Only a handler and listener set before build reach
 * the recorder.
 */
package com.renrinix.freeflight.thermal.graphics;

import android.opengl.EGLSurface;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.thermal.ui.ThermalBlender;

public class PhotoExportPipelineBuilder implements GraphicsPipelineBuilder
{
    @NonNull
    private ThermalBlender mThermalBlender;
    private int mWidth;
    private int mHeight;
    @Nullable
    private Handler mHandler;
    @Nullable
    private PhotoRecorder.RecordResultListener mListener;
    /**
     * Set by build and cleared by clean; the GL-thread runnables that create and destroy it share
     * this field.
     */
    @Nullable
    private EGLSurface mEglSurface;

    public PhotoExportPipelineBuilder(@NonNull ThermalBlender thermalBlender, int width, int height)
    {
        mThermalBlender = thermalBlender;
        mWidth = width;
        mHeight = height;
    }

    public void setListener(@NonNull Handler handler, @NonNull PhotoRecorder.RecordResultListener listener)
    {
        mHandler = handler;
        mListener = listener;
    }

    @Override
    public boolean build(@NonNull GraphicsPipeline graphicsPipeline)
    {
        try
        {
            final GLThread glThread = graphicsPipeline.getGLThread();
            if (glThread != null)
            {
                final GLContext glContext = glThread.getContext();
                if (glContext != null)
                {
                    // Waits for the runnable so the null check below sees the created surface.
                    glThread.runAndSyncOnGLThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mEglSurface = GLHelper.createOffscreenSurface(glContext, mWidth, mHeight);
                        }
                    });
                }
            }
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        // Also null when there is no thread or context.
        if (mEglSurface == null)
            return false;

        // Records the same width and height the pbuffer was created with.
        GLSurface surface = new GLSurface(mEglSurface, mWidth, mHeight);

        graphicsPipeline.removeAllElements();
        // The blender comes before the recorder, so within one frame the recorder reads pixels
        // after the blend has been drawn.
        graphicsPipeline.addElement(mThermalBlender);

        PhotoRecorder photoRecorder = new PhotoRecorder(mWidth, mHeight);
        photoRecorder.setListener(mHandler, mListener);
        graphicsPipeline.addElement(photoRecorder);

        graphicsPipeline.setSurface(surface);

        // Only arms the recorder; no pixels are read until a render call runs the elements.
        photoRecorder.capture();

        return true;
    }

    @Override
    public void clean(@NonNull GraphicsPipeline graphicsPipeline)
    {
        graphicsPipeline.removeAllElements();
        // Clearing the surface before destroying the pbuffer makes render return early instead of
        // drawing into a destroyed surface.
        graphicsPipeline.setSurface(null);

        if (mEglSurface != null)
        {
            try
            {
                final GLThread glThread = graphicsPipeline.getGLThread();
                if (glThread != null)
                {
                    final GLContext glContext = glThread.getContext();
                    if (glContext != null)
                    {
                        glThread.runAndSyncOnGLThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                GLHelper.destroySurface(glContext, mEglSurface);
                            }
                        });
                    }
                }
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }

            // Cleared even when no thread or context was left to destroy it, so a second clean
            // does nothing.
            mEglSurface = null;
        }
    }
}
