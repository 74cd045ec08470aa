/*
 * Creates and tears down the EGL display, config and OpenGL ES 3 context held in a GLContext, and
 * makes window and pbuffer surfaces from that same config. It also turns pending EGL or GL errors
 * into a GLException. The create methods catch that exception and return null, while
 * destroySurface lets it reach the caller. Each check reads the error state of the calling thread,
 * so it must run on the same thread right after the call it covers. GLThread and
 * PhotoExportPipelineBuilder run createContext, destroyContext, createOffscreenSurface and
 * destroySurface on the GL thread.
 */
package com.renrinix.freeflight.thermal.graphics;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.opengl.GLException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;

public class GLHelper
{
    private static final String TAG = "GLHelper";
    /**
     * EGL14 does not define this attribute, so it is given by value. Requested as 1 in the config
     * attributes, it restricts matches to configs that Android marks recordable.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;

    @Nullable
    public static GLContext createContext()
    {
        /* Initialize EGL */
        GLContext context = null;
        EGLDisplay eglDisplay = null;
        EGLConfig eglConfig = null;
        EGLContext eglContext = null;

        try
        {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            // A missing display or a failed eglInitialize is only logged here. Creation goes on
            // until the EGL error check after eglInitialize throws.
            if (eglDisplay == EGL14.EGL_NO_DISPLAY)
            {
                Log.e(TAG, ": EGL : no display");
            }
            // eglInitialize writes the major version into index 0 and the minor version into index
            // 1 of this one array. Neither value is used afterwards.
            int versions[] = new int[2];
            if (!EGL14.eglInitialize(eglDisplay, versions, 0, versions, 1))
            {
                Log.e(TAG, ": EGL : initialization failed");
            }
            checkEglError("eglInitialize");

            /*Create the config */
            int[] configAttribs = new int[]
                    {
                            EGL14.EGL_RED_SIZE, 8,
                            EGL14.EGL_GREEN_SIZE, 8,
                            EGL14.EGL_BLUE_SIZE, 8,
                            EGL14.EGL_ALPHA_SIZE, 8,
                            EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT | EGL14.EGL_PBUFFER_BIT,
                            EGL14.EGL_RENDERABLE_TYPE, EGLExt.EGL_OPENGL_ES3_BIT_KHR,
                            EGL_RECORDABLE_ANDROID, 1,
                            EGL14.EGL_NONE
                    };
            // Asks for at most one config with 8 bits per RGBA channel and ES 3 rendering. It must
            // support both window and pbuffer surfaces, so createWindowSurface and
            // createOffscreenSurface can share it.
            int[] numConfigs = new int[1];
            EGLConfig[] eglConfigs = new EGLConfig[1];
            EGL14.eglChooseConfig(eglDisplay, configAttribs, 0,  // attributes
                    eglConfigs, 0, eglConfigs.length,  // configs
                    numConfigs, 0);
            checkEglError("eglChooseConfig");
            // No matching config is an error like the others: the context is not created.
            if (numConfigs[0] == 0)
                throw new GLException(EGL14.EGL_BAD_CONFIG, "eglChooseConfig: no config");
            // Only the first matching config is kept; the zero check above guarantees this slot
            // was filled.
            eglConfig = eglConfigs[0];

            /* Create a context */
            int[] contextAttribs = new int[]
                    {
                            EGL14.EGL_CONTEXT_CLIENT_VERSION, 3,
                            EGL14.EGL_NONE
                    };
            // EGL_NO_CONTEXT makes the new context share objects with no other context. The
            // attribute list asks for client version 3, matching the ES3 renderable config.
            eglContext = EGL14.eglCreateContext(eglDisplay, eglConfig, EGL14.EGL_NO_CONTEXT,
                    contextAttribs, 0);
            checkEglError("eglCreateContext");
        }
        catch (GLException e)
        {
            // Any EGL error in the steps above yields null, and the display is released.
            EGL14.eglTerminate(eglDisplay);
            // Still null here. eglTerminate above releases whatever eglInitialize set up on the
            // display.
            return context;
        }

        // Reached only when every EGL check passed, so all three handles come from successful
        // calls.
        context = new GLContext(eglDisplay, eglConfig, eglContext);

        return context;
    }

    public static void destroyContext(@NonNull GLContext context)
    {
        try
        {
            // The context is destroyed before the display is terminated. A failed destroy throws
            // into the empty catch, so terminate is skipped and the error is only logged by
            // checkEglError.
            EGL14.eglDestroyContext(context.getDisplay(), context.getContext());
            checkEglError("eglDestroyContext");
            EGL14.eglTerminate(context.getDisplay());
            checkEglError("eglTerminate");
        }
        catch (GLException e)
        {

        }
    }

    @Nullable
    public static EGLSurface createWindowSurface(@NonNull GLContext context, @NonNull Surface surface)
    {
        EGLSurface eglSurface = null;
        // An empty attribute list takes EGL defaults for every window surface attribute.
        int[] surfaceAttribs = new int[]
                {
                        EGL14.EGL_NONE
                };

        try
        {
            eglSurface = EGL14.eglCreateWindowSurface(context.getDisplay(), context.getConfig(), surface, surfaceAttribs, 0);
            checkEglError("eglCreateWindowSurface");
        }
        catch (GLException e)
        {
            // An EGL error gives null; checkEglError has already logged it.
            return null;
        }

        if (eglSurface != null)
            Log.v(TAG, "created new surface " + eglSurface);

        return eglSurface;
    }

    @Nullable
    public static EGLSurface createOffscreenSurface(@NonNull GLContext context, int width, int height)
    {
        EGLSurface eglSurface = null;
        // The pbuffer takes its size from the arguments: 640 and 480 give a 640x480 offscreen
        // surface.
        int[] surfaceAttribs =
                {
                        EGL14.EGL_WIDTH, width,
                        EGL14.EGL_HEIGHT, height,
                        EGL14.EGL_NONE
                };

        try
        {
            eglSurface = EGL14.eglCreatePbufferSurface(context.getDisplay(), context.getConfig(), surfaceAttribs, 0);
            checkEglError("eglCreatePbufferSurface");
        }
        catch (GLException e)
        {
            eglSurface = null;
        }

        return eglSurface;
    }

    public static void destroySurface(@NonNull GLContext context, @NonNull EGLSurface surface)
    {
        // Unlike the create methods, an EGL error here reaches the caller as a GLException.
        EGL14.eglDestroySurface(context.getDisplay(), surface);
        checkEglError("eglDestroySurface");
    }

    public static void checkEglError(@NonNull String msg)
    {
        int error;
        // eglGetError reports the outcome of the most recent EGL call on this thread. An error
        // value of 255 would be logged as 0xff before the throw.
        if ((error = EGL14.eglGetError()) != EGL14.EGL_SUCCESS)
        {
            Log.e(TAG, msg + ": EGL error: 0x" + Integer.toHexString(error));
            throw new GLException(error);
        }
    }

    public static void checkGlError(@NonNull String text)
    {
        // glGetError returns one recorded error flag per call, so only one error is logged and
        // thrown even when several are pending.
        int error = GLES30.glGetError();
        if (error != GLES30.GL_NO_ERROR)
        {
            Log.e(TAG, text + " : GL error: 0x" + Integer.toHexString(error));
            throw new GLException(error);
        }
    }
}
