package com.renrinix.freeflight.core.video;

import android.graphics.SurfaceTexture;
import android.view.TextureView;

/**
 * Surface listener that leaves the surface to the view: the texture is released when destroyed.
 */
public class TextureViewSurfaceTextureDefaultListener implements TextureView.SurfaceTextureListener {

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }
}
