/*
 * Stand-in for the native media player library (libpdraw): it plays the videos that the simulated
 * drone records (see com.renrinix.arsdk.simulator.SimulatedVideoRecording for their layout: an MP4
 * whose mdat holds one sample a frame, the I420 picture deflated with the frame's thermal metadata
 * beside it) and hands each frame, with its user data, to a listener on the player's own thread.
 */
package net.akaaba.libpdraw;

import android.media.MediaCodecInfo;
import android.util.Log;

import com.renrinix.controller.stream.FrameUserData;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Pdraw {

    private static final String TAG = "Pdraw";

    public interface VideoFrameListener {
        void onFrameReceived(VideoFrame frame);
    }

    /** A decoded frame: an I420 picture and the address of its user data. */
    public static class VideoFrame {
        private final long mTimestamp;
        private final int mWidth;
        private final int mHeight;
        private final ByteBuffer mPixels;
        private final long mUserData;
        private final int mUserDataSize;

        VideoFrame(long timestamp, int width, int height, ByteBuffer pixels, long userData, int userDataSize) {
            mTimestamp = timestamp;
            mWidth = width;
            mHeight = height;
            mPixels = pixels;
            mUserData = userData;
            mUserDataSize = userDataSize;
        }

        /** @return the frame's time in microseconds */
        public long getTimestamp() {
            return mTimestamp;
        }

        public int getUserDataSize() {
            return mUserDataSize;
        }

        public long getUserData() {
            return mUserData;
        }

        public int getColorFormat() {
            return MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar;
        }

        public int getWidth() {
            return mWidth;
        }

        public int getHeight() {
            return mHeight;
        }

        public int getStride() {
            return mWidth;
        }

        public ByteBuffer getPixels() {
            return mPixels;
        }
    }

    /** Where each sample of the file is, and its time in microseconds. */
    private final List<long[]> mSamples = new ArrayList<>();
    private RandomAccessFile mFile;
    private long mDurationUs;
    private volatile VideoFrameListener mListener;
    private int mPosition;
    private float mSpeed = 1f;
    private volatile Thread mThread;

    public void open(String path) {
        try {
            mFile = new RandomAccessFile(path, "r");
            long position = 0;
            while (position + 8 <= mFile.length()) {
                mFile.seek(position);
                long size = mFile.readInt() & 0xffffffffL;
                byte[] type = new byte[4];
                mFile.readFully(type);
                String name = new String(type, StandardCharsets.US_ASCII);
                if (size < 8) {
                    break;
                }
                if ("mdat".equals(name)) {
                    long sample = position + 8;
                    while (sample + 12 <= position + size) {
                        mFile.seek(sample);
                        int sampleSize = mFile.readInt();
                        mSamples.add(new long[]{sample, mFile.readLong()});
                        sample += 4 + sampleSize;
                    }
                } else if ("moov".equals(name)) {
                    // mvhd, the movie header, is the first box of moov: version 0, time scale in ms
                    mFile.seek(position + 8 + 8 + 12);
                    int timeScale = mFile.readInt();
                    long duration = mFile.readInt() & 0xffffffffL;
                    mDurationUs = timeScale == 0 ? 0 : duration * 1000000 / timeScale;
                }
                position += size;
            }
        } catch (IOException e) {
            Log.e(TAG, "cannot open " + path, e);
        }
    }

    public void setVideoFrameListener(VideoFrameListener listener) {
        mListener = listener;
    }

    /** @return the length of the video in microseconds */
    public long getDuration() {
        return mDurationUs;
    }

    /** Plays from the current position; frames come at their pace times the speed. */
    public synchronized void playWithSpeed(float speed) {
        mSpeed = speed;
        if (mThread != null || mFile == null) {
            return;
        }
        mThread = new Thread("pdraw") {
            @Override
            public void run() {
                play(this);
            }
        };
        mThread.start();
    }

    /** Moves to the last frame at or before this time (in microseconds). */
    public synchronized void seekTo(long timestampUs, boolean exact) {
        int position = 0;
        for (int i = 0; i < mSamples.size(); i++) {
            if (mSamples.get(i)[1] <= timestampUs) {
                position = i;
            }
        }
        mPosition = position;
    }

    public void pause() {
        Thread thread;
        synchronized (this) {
            thread = mThread;
            mThread = null;
        }
        if (thread != null && thread != Thread.currentThread()) {
            thread.interrupt();
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public void stop() {
        pause();
    }

    public void destroy() {
        pause();
        try {
            if (mFile != null) {
                mFile.close();
            }
        } catch (IOException e) {
            Log.w(TAG, "close failed", e);
        }
        mFile = null;
    }

    private void play(Thread self) {
        long previousUs = -1;
        while (true) {
            long[] sample;
            float speed;
            synchronized (this) {
                if (mThread != self || mPosition >= mSamples.size()) {
                    if (mThread == self) {
                        mThread = null;
                    }
                    return;
                }
                sample = mSamples.get(mPosition++);
                speed = mSpeed;
            }
            if (previousUs >= 0 && speed > 0) {
                long delayMs = (long) ((sample[1] - previousUs) / 1000 / speed);
                if (delayMs > 0) {
                    try {
                        Thread.sleep(delayMs);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            previousUs = sample[1];
            VideoFrame frame;
            byte[] userData;
            try {
                synchronized (this) {
                    if (mFile == null) {
                        return;
                    }
                    mFile.seek(sample[0]);
                    int size = mFile.readInt();
                    mFile.readLong();
                    int width = mFile.readInt();
                    int height = mFile.readInt();
                    userData = new byte[mFile.readInt()];
                    mFile.readFully(userData);
                    byte[] deflated = new byte[size - 8 - 12 - userData.length];
                    mFile.readFully(deflated);
                    Inflater inflater = new Inflater();
                    inflater.setInput(deflated);
                    byte[] picture = new byte[width * height * 3 / 2];
                    inflater.inflate(picture);
                    inflater.end();
                    frame = new VideoFrame(sample[1], width, height, ByteBuffer.wrap(picture),
                            FrameUserData.attach(userData), userData.length);
                }
            } catch (IOException | DataFormatException e) {
                Log.e(TAG, "unreadable frame", e);
                return;
            }
            VideoFrameListener listener = mListener;
            try {
                if (listener != null && mThread == self) {
                    listener.onFrameReceived(frame);
                }
            } finally {
                FrameUserData.release(frame.getUserData());
            }
        }
    }
}
