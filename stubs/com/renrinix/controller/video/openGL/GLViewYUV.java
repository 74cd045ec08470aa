/*
 * Stand-in for the drone SDK's OpenGL YUV video view. The renderer is not available here: this
 * plain view draws nothing and only keeps the scale mode it is given.
 */
package com.renrinix.controller.video.openGL;

import android.content.Context;
import android.view.View;

public class GLViewYUV extends View {

    private ARRenderer.SCALE_MODE_ENUM mScaleMode = ARRenderer.SCALE_MODE_ENUM.SCALE_MODE_FIT;

    public GLViewYUV(Context context) {
        super(context);
    }

    public void setTextureScaleMode(ARRenderer.SCALE_MODE_ENUM scaleMode) {
        mScaleMode = scaleMode;
    }
}
