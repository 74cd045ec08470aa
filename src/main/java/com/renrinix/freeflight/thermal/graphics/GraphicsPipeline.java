/*
 * Renders a list of GraphicsElement steps into one main GLSurface on a GLThread and notifies
 * listeners. start creates the thread and its EGL context, then a builder fills the elements and
 * calls setSurface. Each render makes the main surface current on the GL thread, runs the elements
 * in insertion order, swaps buffers and calls the OnRenderedListeners. Every mutating method and
 * render share this object's lock. render holds the lock until the frame finishes on the GL
 * thread, so element, surface and listener changes never overlap a frame.
 */
package com.renrinix.freeflight.thermal.graphics;

import android.opengl.EGL14;
import android.opengl.GLException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.thermal.OnRenderedListener;

import java.util.ArrayList;

public class GraphicsPipeline
{
    @Nullable
    private GLThread mThread;
    @NonNull
    private ArrayList<GraphicsElement> mElements = new ArrayList<>();

    @Nullable
    private GLSurface mMainSurface;

    @NonNull
    private ArrayList<SurfaceChangedListener> mSurfaceChangedListeners = new ArrayList<>();
    @NonNull
    private ArrayList<OnRenderedListener> mOnRenderedListeners = new ArrayList<>();

    public GraphicsPipeline()
    {

    }

    public synchronized boolean start()
    {
        // Only one GL thread is kept: the old one is quit, which destroys its context, before a
        // new one starts.
        if (mThread != null)
            mThread.quit();

        mThread = new GLThread();
        // False when context creation failed. mThread is still kept, and render then returns early
        // because the thread's context is null.
        return mThread.start();
    }

    public synchronized void quit()
    {
        if (mThread != null)
        {
            mThread.quit();
            mThread = null;
        }
    }

    @Nullable
    public GLThread getGLThread()
    {
        return mThread;
    }

    /**
     * A null surface is stored without telling listeners, so the builders' clean methods can
     * detach the surface silently.
     */
    public synchronized void setSurface(GLSurface surface)
    {
        mMainSurface = surface;
        if (mMainSurface != null)
        {
            for (SurfaceChangedListener surfaceChangedListener : mSurfaceChangedListeners)
            {
                surfaceChangedListener.onSurfaceChanged(surface);
            }
        }
    }

    @Nullable
    public GLSurface getSurface()
    {
        return mMainSurface;
    }

    public synchronized void addOnSurfaceChangedListener(@NonNull SurfaceChangedListener surfaceChangedListener)
    {
        mSurfaceChangedListeners.add(surfaceChangedListener);
        // A listener added after a surface exists is told about it at once, instead of waiting for
        // the next setSurface.
        if (mMainSurface != null)
        {
            surfaceChangedListener.onSurfaceChanged(mMainSurface);
        }
    }

    public synchronized void removeOnSurfaceChangedListener(@NonNull SurfaceChangedListener surfaceChangedListener)
    {
        mSurfaceChangedListeners.remove(surfaceChangedListener);
    }

    public synchronized void addOnRenderedListener(@NonNull OnRenderedListener onRenderedListener)
    {
        mOnRenderedListeners.add(onRenderedListener);
        // When a surface is already set, the new listener is called once right away, before any
        // render has run for it.
        if (mMainSurface != null)
        {
            onRenderedListener.onRendered();
        }
    }

    public synchronized void removeOnRenderedListener(@NonNull OnRenderedListener onRenderedListener)
    {
        mOnRenderedListeners.remove(onRenderedListener);
    }

    public synchronized void addElement(@NonNull GraphicsElement graphicsElement)
    {
        mElements.add(graphicsElement);
    }

    public synchronized void removeAllElements()
    {
        mElements.clear();
    }

    public synchronized void render()
    {
        // No surface, no thread, no elements or, below, no context each skip the frame without
        // calling any listener.
        if (mMainSurface == null || mThread == null || mElements.isEmpty())
            return;

        final GLContext context = mThread.getContext();
        if (context == null)
            return;

        try
        {
            // Blocks the caller until the frame ends while still holding this object's lock. This
            // lets the GL thread read mMainSurface, mElements and the listener lists without them
            // changing.
            mThread.runAndSyncOnGLThread(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        // The main surface is both the draw and the read target. SurfaceBlitter
                        // switches targets during its step and switches back, so the swap below
                        // still goes to the main surface.
                        EGL14.eglMakeCurrent(context.getDisplay(), mMainSurface.getSurface(), mMainSurface.getSurface(), context.getContext());
                        GLHelper.checkEglError("eglMakeCurrent");

                        for (GraphicsElement element : mElements)
                        {
                            element.onRender();
                        }

                        EGL14.eglSwapBuffers(context.getDisplay(), mMainSurface.getSurface());
                        GLHelper.checkEglError("eglSwapBuffers");

                        for (OnRenderedListener onRenderedListener : mOnRenderedListeners)
                        {
                            onRenderedListener.onRendered();
                        }
                    }
                    catch (GLException e)
                    {
                        // A failing EGL or GL check in any step drops the rest of the frame,
                        // including the onRendered calls; the next render starts over.
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }
    }
}
