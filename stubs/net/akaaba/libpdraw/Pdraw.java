package net.akaaba.libpdraw;

import java.nio.ByteBuffer;

/**
 * Stand-in for the drone SDK's native media player (libpdraw), which demuxes and decodes a
 * recorded video with its per-frame metadata. The engine is not rebuilt: a file opens with no
 * duration and plays no frames.
 */
public class Pdraw {

    /** Receives each decoded frame, on the player's thread. */
    public interface VideoFrameListener {
        void onFrameReceived(VideoFrame frame);
    }

    /** A decoded frame: its pixels in a codec colour format, and its metadata at a native address. */
    public static class VideoFrame {
        private final long mTimestamp;
        private final int mColorFormat;
        private final int mWidth;
        private final int mHeight;
        private final int mStride;
        private final ByteBuffer mPixels;
        private final long mUserData;
        private final int mUserDataSize;

        public VideoFrame(long timestampUs, int colorFormat, int width, int height, int stride, ByteBuffer pixels,
                long userData, int userDataSize) {
            mTimestamp = timestampUs;
            mColorFormat = colorFormat;
            mWidth = width;
            mHeight = height;
            mStride = stride;
            mPixels = pixels;
            mUserData = userData;
            mUserDataSize = userDataSize;
        }

        /** @return the timestamp in microseconds */
        public long getTimestamp() {
            return mTimestamp;
        }

        public int getColorFormat() {
            return mColorFormat;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getStride() {
            return mStride;
        }

        public ByteBuffer getPixels() {
            return mPixels;
        }

        public long getUserData() {
            return mUserData;
        }

        public int getUserDataSize() {
            return mUserDataSize;
        }
    }

    private VideoFrameListener mListener;

    public void open(String path) {
    }

    public void setVideoFrameListener(VideoFrameListener listener) {
        mListener = listener;
    }

    /** @return the duration in microseconds */
    public long getDuration() {
        return 0;
    }

    public void playWithSpeed(float speed) {
    }

    public void seekTo(long timestampUs, boolean exact) {
    }

    public void pause() {
    }

    public void stop() {
    }

    public void destroy() {
        mListener = null;
    }
}
