/*
 * Points the pipeline at a display surface with the ThermalBlender as its only element, and clean
 * detaches both. This class neither creates nor destroys an EGL surface, so it does not manage the
 * display surface's lifetime.
 */
package com.renrinix.freeflight.thermal.graphics;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.thermal.ui.ThermalBlender;

public class StreamingPipelineBuilder implements GraphicsPipelineBuilder
{
    @Nullable
    private GLSurface mDisplaySurface;
    @NonNull
    private ThermalBlender mThermalBlender;

    public StreamingPipelineBuilder(@Nullable GLSurface displaySurface, @NonNull ThermalBlender thermalBlender)
    {
        mDisplaySurface = displaySurface;
        mThermalBlender = thermalBlender;
    }

    @Override
    public boolean build(@NonNull GraphicsPipeline graphicsPipeline)
    {
        graphicsPipeline.removeAllElements();
        graphicsPipeline.addElement(mThermalBlender);
        // A null display surface is stored without notifying listeners, and render then draws
        // nothing.
        graphicsPipeline.setSurface(mDisplaySurface);

        return true;
    }

    @Override
    public void clean(@NonNull GraphicsPipeline graphicsPipeline)
    {
        graphicsPipeline.setSurface(null);
        graphicsPipeline.removeAllElements();
    }
}
