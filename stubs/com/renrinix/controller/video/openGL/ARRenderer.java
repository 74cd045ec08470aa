/*
 * Stand-in for the drone SDK's OpenGL video renderer: only the scale mode enum the app names.
 */
package com.renrinix.controller.video.openGL;

public class ARRenderer {

    public enum SCALE_MODE_ENUM {
        SCALE_MODE_FILL
    }
}
