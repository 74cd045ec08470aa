/*
 * One drawing step that GraphicsPipeline.render runs on the GL thread each frame.
 */
package com.renrinix.freeflight.thermal.graphics;

public interface GraphicsElement
{
    void onRender();
}
