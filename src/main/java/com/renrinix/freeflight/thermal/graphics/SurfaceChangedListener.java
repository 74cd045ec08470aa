/*
 * Receives each new main surface from GraphicsPipeline; a null surface is never announced.
 */
package com.renrinix.freeflight.thermal.graphics;

import android.support.annotation.NonNull;

public interface SurfaceChangedListener
{
    void onSurfaceChanged(@NonNull GLSurface surface);
}
