package com.renrinix.freeflight.thermal;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.Surface;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.armedia.ARMediaVideoAtoms;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.thermal.ui.FrameProvider;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Encodes frames rendered onto the codec's input surface to H.264 and muxes them into an MP4 under
 * DCIM/Bebop 2. Encoding and draining run on a background thread started by startRecording().
 */
public class VideoRecorder {

    private boolean VERBOSE = false;           // lots of logging
    // parameters for the encoder
    private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video Coding
    private static final int DEFAULT_WIDTH = 540;
    private static final int DEFAULT_HEIGHT = 720;
    private static final int BIT_RATE = 4000 * 1000;            // 4Mbps
    /**
     * This is a float because KEY_FRAME_RATE is set with setFloat().
     */
    private static final float FRAME_RATE = 8.7f;               // FPS
    private static final int I_FRAMES_INTERVAL_SECONDS = 5;
    private static final String TAG = VideoRecorder.class.getName();
    private int mWidth = DEFAULT_WIDTH;
    private int mHeight = DEFAULT_HEIGHT;


    private static final String THERMAL_DIRNAME = "Bebop 2";

    private String mFullPath;

    private String mFileName;

    private String mDirectoryName;

    @NonNull
    private FrameProvider mFrameProvider;

    /**
     * This is written by stopRecording() on the caller's thread and polled by the recorder thread,
     * so it must stay volatile.
     */
    private volatile boolean mStreamingOn;

    private int mTrackIndex = -1;

    private boolean mMuxerStarted;

    @Nullable
    private MediaCodec mCodec;

    @Nullable
    private MediaMuxer mMuxer;

    @Nullable
    private Surface mSurface;

    @NonNull
    private MediaFormat mMediaFormat;


    public VideoRecorder(@NonNull FrameProvider timestampProvider) throws IOException {
        mFrameProvider = timestampProvider;
        createCodec();
    }

    public synchronized void setSize(int width, int height) {
        mWidth = width;
        mHeight = height;
        mMediaFormat.setInteger(MediaFormat.KEY_WIDTH, width);
        mMediaFormat.setInteger(MediaFormat.KEY_HEIGHT, height);
    }

    @Nullable
    public synchronized String getFileName() {
        // Returns a path relative to DCIM, such as "Bebop 2/export_<date>.mp4". It is null until a
        // recording thread has created the muxer.
        return (mFullPath != null ? mDirectoryName + File.separator + mFileName : null);
    }

    /**
     * Drains the encoder output into the muxer until end of stream is reached.
     * <p/>
     * Once streaming is turned off, EOS is sent to the encoder, and then we iterate until we see EOS on the output.
     */
    private void handleFrames() {
        mMuxerStarted = false;
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        ByteBuffer[] encoderOutputBuffers = mCodec.getOutputBuffers();
        boolean eosSent = false;
        while (true) {
            // EOS is signalled only once. The loop then keeps draining until a buffer arrives with
            // BUFFER_FLAG_END_OF_STREAM.
            if (!mStreamingOn && !eosSent) {
                Log.v(TAG, Thread.currentThread().toString() + " sending EOS to encoder");
                mCodec.signalEndOfInputStream();
                eosSent = true;
            }
            // The timeout is in microseconds, so this waits 100 ms. The stop flag is therefore
            // rechecked at least every 100 ms.
            int encoderStatus = mCodec.dequeueOutputBuffer(bufferInfo, 100000);
            if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (VERBOSE) Log.v(TAG, "no buffer available");
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                encoderOutputBuffers = mCodec.getOutputBuffers();
            } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                if (mMuxerStarted) {
                    Log.e(TAG, "format changed twice");
                }
                MediaFormat newFormat = mCodec.getOutputFormat();
                Log.e(TAG, "encoder output format changed: " + newFormat);
                // now that we have the output format, start the muxer
                mTrackIndex = mMuxer.addTrack(newFormat);
                mMuxer.start();
                mMuxerStarted = true;
            } else if (encoderStatus < 0) {
                Log.e(TAG, "unexpected result from encoder.dequeueOutputBuffer: " + encoderStatus);
                return;
            } else {
                ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];
                if (encodedData == null) {
                    Log.e(TAG, "encoderOutputBuffer " + encoderStatus + " was null");
                    return;
                }
                // It's usually necessary to adjust the ByteBuffer values to match BufferInfo.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    Log.i(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                    bufferInfo.size = 0;
                }
                if (bufferInfo.size != 0) {
                    // Data arriving before the format change ends the drain, and the thread's
                    // cleanup runs.
                    if (!mMuxerStarted) {
                        Log.i(TAG, "muxer hasn't started");
                        return;
                    }
                    ((Buffer) encodedData).position(bufferInfo.offset);
                    ((Buffer) encodedData).limit(bufferInfo.offset + bufferInfo.size);
                    mMuxer.writeSampleData(mTrackIndex, encodedData, bufferInfo);
                    if (VERBOSE) {
                        Log.v(TAG, Thread.currentThread().toString() + " sent " + bufferInfo.size + " bytes to muxer, ts=" +
                                bufferInfo.presentationTimeUs);
                    }

                    // The provider advances once per written sample. It is primed once before
                    // draining starts.
                    mFrameProvider.next();
                }
                // Every dequeued buffer must be released, including empty ones, or the encoder
                // runs out of output buffers.
                mCodec.releaseOutputBuffer(encoderStatus, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    break;      // out of while
                }
            }
        }
        // A loop that ends while streaming is still on means the encoder produced EOS without a
        // stop request.
        if (mStreamingOn) {
            Log.i(TAG, "reached end of stream unexpectedly");
        } else {
            Log.i(TAG, Thread.currentThread().toString() + " end of stream reached for " + mFileName);
        }
    }

    /**
     * Writes the PVAT atom at the end of the recorded video and registers it in the media manager.
     *
     * @see ARMediaVideoAtoms
     */
    private void writePvat() {
        File file = new File(mFullPath);
        if (file != null && file.exists()) {
            // The date is formatted as yyyy-MM-ddTHH:mm:ss+hhmm with the colons then removed,
            // giving yyyy-MM-ddTHHmmss+hhmm.
            String date = String.format("%1$tFT%1$tT%1$tz", Calendar.getInstance()).replace(":", "");
            ARMediaVideoAtoms.writePvat(mFullPath, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, date);
            CoreManager.getInstance().getMediaManager().addMedia(file);
        }
    }

    @SuppressWarnings("deprecation")
    private void createCodec() throws IOException {
        if (mCodec != null) {
            Log.e(TAG, "codec already exists!");
        }
        // The format starts with the default size; setSize changes it before configure().
        mMediaFormat = MediaFormat.createVideoFormat(MIME_TYPE, mWidth, mHeight);
        // Set some properties.  Failing to specify some of these can cause the codec to
        // configure successfully but produce no output data.
        // Set some properties.  Failing to specify some of these can cause the MediaCodec
        // configure() call to throw an unhelpful exception.
        mMediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
        mMediaFormat.setFloat(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
        mMediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        mMediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAMES_INTERVAL_SECONDS);

        MediaCodecList mediaCodecList = new MediaCodecList(MediaCodecList.REGULAR_CODECS);
        String codecName = mediaCodecList.findEncoderForFormat(mMediaFormat);
        mCodec = MediaCodec.createByCodecName(codecName);
    }

    /**
     * This must be called before startRecording(), whose thread calls mCodec.start(). The input
     * surface can only be created between configure() and start().
     */
    synchronized public void configure() {
        mCodec.configure(mMediaFormat, null /* surface */, null /* crypto */, MediaCodec.CONFIGURE_FLAG_ENCODE);

        // Get the Surface we are going to use as input.  We pass this to the video generator so that
        // it knows where to render its output.
        mSurface = mCodec.createInputSurface();
    }

    /**
     * Get a reference to encoder's surface we are going to use as input.
     * We pass it to different video generators (cpu or opengl) so that they know where to render their output.
     */
    public Surface getEncoderSurface() {
        // This is null until configure() has been called.
        return mSurface;
    }

    private void createMuxer() throws IOException {
        if (mMuxer != null) {
            Log.e(TAG, "muxer already exists!");
        }
        mDirectoryName = THERMAL_DIRNAME;
        String directoryFullPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator + mDirectoryName;

        // The name has one-second resolution, so two recordings started within the same second get
        // the same path.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy_MM_dd__HH_mm_ss");
        String currentDate = dateFormat.format(new Date());
        mFileName = "export_" + currentDate + ".mp4";
        mFullPath = directoryFullPath + File.separator + mFileName;

        File directory = new File(directoryFullPath);
        if (!directory.exists()) {
            // mkdir() creates only the last directory level, so DCIM itself must already exist.
            directory.mkdir();
        }

        // create a MediaMuxer we need for muxing encoded AV packets into a MPEG4 file.
        mMuxer = new MediaMuxer(mFullPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
    }

    // recording thread itself
    @Nullable
    Thread mThread;

    synchronized public void startRecording() {
        Log.v(TAG, "start recording");
        if (mThread != null) {
            Log.v(TAG, "recording thread already started");
        } else {
            mThread = new Thread() {
                @Override
                public void run() {
                    try {
                        Log.v(TAG, Thread.currentThread().toString() + " recorder thread started");
                        createMuxer();
                        mCodec.start();
                        mStreamingOn = true;
                        // The first frame is requested before draining begins. Each later request
                        // follows a written sample.
                        mFrameProvider.next();
                        handleFrames();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            // stop() returns the codec to the uninitialized state, so another
                            // recording needs configure() again.
                            mCodec.stop();
                            if (mMuxerStarted) {
                                mMuxer.stop();
                            }
                            // A muxer that never started (no output format yet) is released too.
                            if (mMuxer != null) {
                                mMuxer.release();
                                mMuxer = null;
                            }
                            if (mFullPath != null) {
                                File file = new File(mFullPath);
                                // A file with no samples is deleted. Otherwise the PVAT atom is
                                // appended and the file is registered with the media manager.
                                if (file.length() == 0) {
                                    Log.e(TAG, "deleting " + mFileName);
                                    file.delete();
                                } else {
                                    // write additional atom if needed
                                    writePvat();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    Log.v(TAG, Thread.currentThread().toString() + " recorder thread terminated");
                }
            };
            mThread.start();
        }
    }

    /**
     * Each step catches its own exception so a failing stop() does not prevent release().
     */
    synchronized public void release() {
        if (mCodec != null) {
            try {
                mCodec.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                mCodec.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mCodec = null;
        if (mMuxer != null) {
            if (mMuxerStarted) {
                try {
                    mMuxer.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mMuxer.release();
        }
        mMuxer = null;
    }

    synchronized public void stopRecording() {
        Log.i(TAG, "stop recording");
        if (mThread == null) {
            Log.v(TAG, "no recording thread to stop");
        } else {
            // Clearing the flag makes the drain loop signal EOS to the encoder.
            mStreamingOn = false;
            try {
                // This waits up to 1 s. If the thread is still alive, mThread stays set and
                // startRecording() refuses to start another one.
                mThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (mThread.isAlive()) {
                Log.i(TAG, Thread.currentThread().toString() + " recorder thread hangs");
            } else {
                // recording thread terminated successfully
                mThread = null;
            }
        }
    }

}
