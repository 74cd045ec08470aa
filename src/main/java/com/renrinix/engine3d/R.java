package com.renrinix.engine3d;

/**
 * Common final class for Engine3D raw referencing.
 */
public final class R {
    public static final class raw {
        
        /**
         * OpenGL fragment shader to draw in texture.
         */
        public static final int texture_fragment_shader = 2131689500;
        /**
         * OpenGL vertex shader to draw in texture.
         */
        public static final int texture_vertex_shader = 2131689501;
    }
}
