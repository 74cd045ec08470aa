/*
 * Sets up a pipeline's elements and surface in build, returning success, and undoes that setup in
 * clean.
 */
package com.renrinix.freeflight.thermal.graphics;

import android.support.annotation.NonNull;

public interface GraphicsPipelineBuilder
{
    boolean build(@NonNull GraphicsPipeline graphicsPipeline);
    void clean(@NonNull GraphicsPipeline graphicsPipeline);
}
