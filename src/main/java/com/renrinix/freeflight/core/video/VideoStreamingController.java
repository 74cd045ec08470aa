package com.renrinix.freeflight.core.video;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.TextureView;
import android.view.View;

import com.renrinix.arsdk.arstream2.ARStream2MetadataListener;
import com.renrinix.arsdk.arstream2.ARStream2SessionMetadata;
import com.renrinix.arsdk.lynx.ARCodecsComponent;
import com.renrinix.controller.stream.UserMetadata;
import com.renrinix.controller.video.decoder.ARStream2MediaCodecVideoDecoder;
import com.renrinix.controller.video.openGL.GLViewYUV;

import java.util.ArrayList;
import java.util.List;

/**
 * Front of the drone video stream: the decoder hands it each decoded picture (Y, U and V planes),
 * which it draws into the registered view and passes to the frame listener, with the session
 * metadata to its listener.
 */
public class VideoStreamingController implements ARStream2MediaCodecVideoDecoder.Listener {

    /**
     * Told of each decoded picture: its I420 planes, timestamp, orientation quaternion (when
     * present), size and per-frame metadata.
     */
    public interface OnFrameDecodedListener {
        void onFrameDecoded(@NonNull ARCodecsComponent[] components, long timestamp, boolean metadataAvailable,
                            float qW, float qX, float qY, float qZ, int width, int height,
                            @Nullable UserMetadata userMetadata);
    }

    /**
     * Told when the decoder becomes ready or stops.
     */
    public interface VideoStreamingControllerListener {
        void onDecoderStateChange(boolean ready);
    }

    @NonNull
    private final List<VideoStreamingControllerListener> mListeners = new ArrayList<>();
    @NonNull
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    @Nullable
    private TextureView mTextureView;
    @Nullable
    private GLViewYUV mGlView;
    private boolean mUseGlView;
    @Nullable
    private volatile OnFrameDecodedListener mOnFrameDecodedListener;
    @Nullable
    private volatile ARStream2MetadataListener mSessionMetadataListener;
    @Nullable
    private ARStream2SessionMetadata mSessionMetadata;
    private boolean mDecoderReady;
    private boolean mFollowViewPaused;

    public synchronized void addListener(@NonNull VideoStreamingControllerListener listener) {
        if (!mListeners.contains(listener)) {
            mListeners.add(listener);
        }
    }

    public synchronized void removeListener(@NonNull VideoStreamingControllerListener listener) {
        mListeners.remove(listener);
    }

    public synchronized boolean isDecoderReady() {
        return mDecoderReady;
    }

    /**
     * The stream is drawn into this view until it is unregistered or a GL view is used instead.
     */
    public synchronized void registerView(@NonNull TextureView view) {
        mTextureView = view;
    }

    public synchronized void unregisterView(@Nullable View view) {
        if (view != null && view == mTextureView) {
            mTextureView = null;
        }
        if (view != null && view == mGlView) {
            mGlView = null;
        }
    }

    /**
     * With use true the pictures go to the frame listener (and the GL view, when given) instead of
     * the texture view.
     */
    public synchronized void setUseGlViewYUV(boolean use, @Nullable GLViewYUV glView) {
        mUseGlView = use;
        mGlView = use ? glView : null;
    }

    public void setOnFrameDecodedListener(@Nullable OnFrameDecodedListener listener) {
        mOnFrameDecodedListener = listener;
    }

    public void removeOnFrameDecodedListener(@Nullable OnFrameDecodedListener listener) {
        if (mOnFrameDecodedListener == listener) {
            mOnFrameDecodedListener = null;
        }
    }

    /**
     * The listener gets the current session metadata at once when there is some.
     */
    public void setOnSessionMetadataListener(@Nullable ARStream2MetadataListener listener) {
        mSessionMetadataListener = listener;
        final ARStream2SessionMetadata metadata = mSessionMetadata;
        if (listener != null && metadata != null) {
            listener.onSessionMetadata(metadata);
        }
    }

    public void removeOnSessionMetadataListener(@Nullable ARStream2MetadataListener listener) {
        if (mSessionMetadataListener == listener) {
            mSessionMetadataListener = null;
        }
    }

    public synchronized void resumeFollowView() {
        mFollowViewPaused = false;
    }

    public synchronized void pauseFollowView() {
        mFollowViewPaused = true;
    }

    /**
     * Called by the decoder with the session metadata of the stream.
     */
    @Override
    public void onSessionMetadata(@NonNull ARStream2SessionMetadata metadata) {
        mSessionMetadata = metadata;
        final ARStream2MetadataListener listener = mSessionMetadataListener;
        if (listener != null) {
            listener.onSessionMetadata(metadata);
        }
    }

    /**
     * Called by the decoder with each decoded I420 picture.
     */
    @Override
    public void onFrameDecoded(@NonNull ARCodecsComponent[] components, long timestamp, boolean metadataAvailable,
                               float qW, float qX, float qY, float qZ, int width, int height,
                               @Nullable UserMetadata userMetadata) {
        final TextureView textureView;
        final boolean useGl;
        final boolean followPaused;
        synchronized (this) {
            textureView = mTextureView;
            useGl = mUseGlView;
            followPaused = mFollowViewPaused;
        }
        final OnFrameDecodedListener listener = mOnFrameDecodedListener;
        if (listener != null && !(useGl && followPaused)) {
            listener.onFrameDecoded(components, timestamp, metadataAvailable, qW, qX, qY, qZ, width, height, userMetadata);
        }
        if (!useGl && textureView != null) {
            draw(textureView, components, width, height);
        }
    }

    private void draw(@NonNull final TextureView view, @NonNull ARCodecsComponent[] components, int width, int height) {
        // Nothing is converted while the view has no surface to draw on.
        if (components.length < 3 || width <= 0 || height <= 0 || !view.isAvailable()) {
            return;
        }
        final Bitmap bitmap = toBitmap(components, width, height);
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!view.isAvailable()) {
                    return;
                }
                final Canvas canvas = view.lockCanvas();
                if (canvas == null) {
                    return;
                }
                try {
                    canvas.drawBitmap(bitmap, null, new Rect(0, 0, view.getWidth(), view.getHeight()), null);
                } finally {
                    view.unlockCanvasAndPost(canvas);
                }
            }
        });
    }

    /**
     * Converts I420 planes to an RGB picture (BT.601).
     */
    @NonNull
    static Bitmap toBitmap(@NonNull ARCodecsComponent[] components, int width, int height) {
        final byte[] y = components[0].getData();
        final byte[] u = components[1].getData();
        final byte[] v = components[2].getData();
        final int yStride = components[0].getLineSize() > 0 ? components[0].getLineSize() : width;
        final int cStride = components[1].getLineSize() > 0 ? components[1].getLineSize() : width / 2;
        final int[] pixels = new int[width * height];
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                final int yy = (y[row * yStride + col] & 0xff) - 16;
                final int ci = (row / 2) * cStride + col / 2;
                final int uu = (u[ci] & 0xff) - 128;
                final int vv = (v[ci] & 0xff) - 128;
                final int r = clamp((298 * yy + 409 * vv + 128) >> 8);
                final int g = clamp((298 * yy - 100 * uu - 208 * vv + 128) >> 8);
                final int b = clamp((298 * yy + 516 * uu + 128) >> 8);
                pixels[row * width + col] = 0xff000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
    }

    private static int clamp(int c) {
        return c < 0 ? 0 : (c > 255 ? 255 : c);
    }
}
