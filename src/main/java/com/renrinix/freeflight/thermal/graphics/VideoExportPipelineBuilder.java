package com.renrinix.freeflight.thermal.graphics;

import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;

import com.renrinix.freeflight.thermal.OnRenderedListener;
import com.renrinix.freeflight.thermal.ui.FrameProvider;
import com.renrinix.freeflight.thermal.ui.ThermalBlender;

/**
 * A GraphicsPipelineBuilder implementation to build a graphics pipeline for exporting video.
 * Its purpose is to ensure that each rendered frame has been encoded before rendering the next one.
 */
public class VideoExportPipelineBuilder implements GraphicsPipelineBuilder {
    private static final String TAG = "VideoExportPipeline";

    //region Attributes
    /**
     * The EGL surface for the encoder
     */
    @Nullable
    private EGLSurface mEncoderEglSurface;
    /**
     * The back buffer to the encoder
     */
    @NonNull
    private Surface mEncoderSurface;
    /**
     * The width of the encoder surface
     */
    private int mWidth;
    /**
     * The height of the encoder surface
     */
    private int mHeight;
    /**
     * The draw surface to blit the back buffer to
     */
    @Nullable
    private GLSurface mDisplaySurface;
    /**
     * The graphics pipeline where this object is added
     */
    @Nullable
    private GraphicsPipeline mGraphicsPipeline;
    /**
     * The thermal blender to blend thermal and visual images
     */
    @NonNull
    private ThermalBlender mThermalBlender;
    /**
     * The element in charge of blitting the back buffer to the display surface
     */
    @Nullable
    private SurfaceBlitter mSurfaceBlitter;
    /**
     * The provider for frames that are timestamped to capture
     */
    @NonNull
    private FrameProvider mFrameProvider;
    //endregion

    //region Constructor
    /**
     * Creates a VideoExportPipelineBuilder object
     * @param blender the thermal blender to blend thermal and visual images
     * @param encoderSurface the back buffer
     * @param width the width of the back buffer
     * @param height the height of the back buffer
     * @param provider the provider for the frame to export
     */
    public VideoExportPipelineBuilder(@NonNull ThermalBlender blender,
                                      @NonNull Surface encoderSurface,
                                      int width, int height, @NonNull FrameProvider provider) {
        mThermalBlender = blender;
        mEncoderSurface = encoderSurface;
        mWidth = width;
        mHeight = height;
        mFrameProvider = provider;
    }
    //endregion

    /**
     * Sets the display surface for the builder to blit the back buffer to
     * @param surface the new display surface
     */
    public void setDisplaySurface(@Nullable GLSurface surface) {
        // Stored so that a later build hands it to a new blitter. If a blitter already exists, it
        // gets the surface at once.
        mDisplaySurface = surface;
        if (mSurfaceBlitter != null) {
            mSurfaceBlitter.setSurface(surface);
        }
    }

    //region GraphicsPipelineBuilder
    @Override
    public boolean build(@NonNull GraphicsPipeline pipeline) {
        // Try to create the encoder EGL surface
        try {
            // The encoder EGL surface is created on the GL thread, and the build waits for it. If
            // there is no GL thread or context, mEncoderEglSurface keeps its previous value.
            GLThread thread = pipeline.getGLThread();
            if (thread != null) {
                final GLContext glContext = thread.getContext();
                if (glContext != null) {
                    thread.runAndSyncOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            mEncoderEglSurface = GLHelper.createWindowSurface(glContext, mEncoderSurface);
                        }
                    });
                }
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // This covers a missing thread or context and a failed creation. The
        // pipeline is not touched before this point, so a failed build leaves it as it was.
        if (mEncoderEglSurface == null) {
            return false;
        }

        // Create the necessary GLSurface
        GLSurface encoderGlSurface = new GLSurface(mEncoderEglSurface, mWidth, mHeight);

        // Set up the surface blitter
        mSurfaceBlitter = new SurfaceBlitter(pipeline);
        // The display surface may still be null here. setDisplaySurface forwards later changes to
        // this blitter.
        mSurfaceBlitter.setSurface(mDisplaySurface);

        // Elements are cleared first so that building again does not stack duplicate elements.
        pipeline.removeAllElements();

        // Assigned before the elements are added because mFrameTimestamper reads it during each
        // render.
        mGraphicsPipeline = pipeline;
        // Define the pipeline elements order
        pipeline.addElement(mThermalBlender);
        // Order matters: blend, then stamp the presentation time on the encoder surface, then blit
        // to the display surface.
        pipeline.addElement(mFrameTimestamper);
        pipeline.addElement(mSurfaceBlitter);
        // Telling the provider that a frame is done is what lets it supply the next one, so frames
        // are exported one at a time.
        pipeline.addOnRenderedListener(mFrameSeeker);

        // Configure the graphics pipeline
        pipeline.setSurface(encoderGlSurface);

        return true;
    }

    /**
     * Undoes build: the listener and elements are removed and the surface is detached before the
     * encoder EGL surface is destroyed.
     */
    @Override
    public void clean(@NonNull GraphicsPipeline pipeline) {
        pipeline.removeOnRenderedListener(mFrameSeeker);
        pipeline.removeAllElements();
        pipeline.setSurface(null);
        if (mEncoderEglSurface != null) {
            // Try to delete the encoder EGL surface on the GL thread
            try {
                GLThread thread = pipeline.getGLThread();
                if (thread != null) {
                    final GLContext glContext = thread.getContext();
                    if (glContext != null) {
                        thread.runAndSyncOnGLThread(new Runnable() {
                            @Override
                            public void run() {
                                GLHelper.destroySurface(glContext, mEncoderEglSurface);
                            }
                        });
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Cleared even when destruction could not run on the GL thread, so the next build
            // creates a fresh surface.
            mEncoderEglSurface = null;
        }
        if (mSurfaceBlitter != null) {
            // The blitter object is kept and only its target is dropped. mDisplaySurface still
            // holds the last surface set.
            mSurfaceBlitter.setSurface(null);
        }
    }
    //endregion

    //region Pipeline elements
    /**
     * This graphics pipeline element timestamps the frame before it is blitted to the back buffer
     */
    @NonNull
    private GraphicsElement mFrameTimestamper = new GraphicsElement() {
        @Override
        public void onRender() {
            // If the pipeline is not built or has no context or surface, the frame still renders
            // but gets no presentation time.
            long frameTimeMs = mFrameProvider.getCurrentTimestampMs();
            if (mGraphicsPipeline != null) {
                GLThread graphicsThread = mGraphicsPipeline.getGLThread();
                if (graphicsThread != null) {
                    GLContext glContext = graphicsThread.getContext();
                    if (glContext != null) {
                        GLSurface currentSurface = mGraphicsPipeline.getSurface();
                        if (currentSurface != null) {
                            Log.v(TAG, "capturing frame at " + frameTimeMs + "ms");
                            // EGL takes nanoseconds: 1500 ms * 1000000 = 1500000000 ns. The
                            // product is computed as a long.
                            EGLExt.eglPresentationTimeANDROID(glContext.getDisplay(),
                                    currentSurface.getSurface(), frameTimeMs * 1000000);
                        }
                    }
                }
            }
        }
    };

    /**
     * This listener allows to give back control after the export of each frame is finished. The
     * frame provider can then give a new frame
     */
    @NonNull
    private OnRenderedListener mFrameSeeker = new OnRenderedListener() {
        @Override
        public void onRendered() {
            mFrameProvider.rendered();
        }
    };
    //endregion
}
