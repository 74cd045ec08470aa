/*
 * Stand-in for the drone SDK's OpenGL YUV video view. The renderer is not available here: this
 * plain view draws nothing and ignores the scale mode it is given.
 */
package com.renrinix.controller.video.openGL;

import android.content.Context;
import android.view.View;

public class GLViewYUV extends View {

    public GLViewYUV(Context context) {
        super(context);
    }

    public void setTextureScaleMode(ARRenderer.SCALE_MODE_ENUM scaleMode) {
    }
}
