/*
 * Replays a local video file through Pdraw and passes each frame that carries thermal metadata to
 * one listener as separate Y, U and V planes. Control calls are queued as tasks on a single worker
 * thread, so they run one at a time in call order. Frames arrive in the listener object's
 * onFrameReceived, which filters them during a seek and drops repeated timestamps. seekToMs shares
 * seeking and seekTimestampMs with that callback under the listener's lock. The callback also sets
 * mCurrentTimestampMs, which getCurrentTimestampMs reads.
 */
package com.renrinix.freeflight.thermal;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.support.annotation.NonNull;

import com.renrinix.arsdk.lynx.ARCodecsComponent;
import com.renrinix.arsdk.metadatathermal.MetadataThermal;
import com.renrinix.arsdk.metadatathermal.MetadataThermalDeserializer;
import com.renrinix.controller.stream.UserMetadata;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.core.video.extracter.YUVExtractor;
import com.renrinix.freeflight.core.video.extracter.YUVExtractorFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.akaaba.libpdraw.Pdraw;

public class VideoFileStreamer implements VideoStreamer
{

    //File local video streaming
    private static final String TAG = "debug_replay";
    private static final boolean DEBUG = false;
    /**
     * Positions of the planes in the component array handed to the listener.
     */
    private static final int U_COMPONENT = 1;
    private static final int Y_COMPONENT = 0;
    private static final int V_COMPONENT = 2;

    /**
     * Reported by getMaxSpeed. setSpeed does not clamp to it.
     */
    private static final float PLAY_SPEED_MAX = 1000f;

    /**
     * Static, so every instance shares this one deserializer.
     */
    private static MetadataThermalDeserializer mMetadataThermalDeserializer = new MetadataThermalDeserializer();

    //Data members
    private ExecutorService mExecutor;
    private Pdraw mPdraw;
    private YUVExtractor mYUVExtractor;
    private long mDurationMs;
    private float mSpeed;
    /**
     * Stays at -1 until the first frame is accepted.
     */
    private long mCurrentTimestampMs = -1;

    private VideoStreamingController.OnFrameDecodedListener mOnFrameDecodedListener;

    /**
     * These timing fields feed only the debug output of the frame callback.
     */
    private long prevTimeMs;
    private long currentTimeMs;
    private long prevTimestampMs;
    private long seekTimestampMs;
    private boolean seeking;

    //Constructor
    public VideoFileStreamer(@NonNull String filePath)
    {
        mSpeed = 1.0f;
        debug(TAG, "opening file " + filePath);

        mPdraw = new Pdraw();
        // The file is opened on the caller's thread. Player times are 1000 units per ms here, so
        // the duration is divided by 1000 and seekTo multiplies by 1000.
        mPdraw.open(filePath);
        mPdraw.setVideoFrameListener(mPdrawListener);
        mDurationMs = mPdraw.getDuration() / 1000;
        debug(TAG, "duration : " + mDurationMs + "ms");

        // One thread, so queued tasks never overlap and run in the order they were submitted.
        mExecutor = Executors.newSingleThreadExecutor();
    }

    //VideoStreamer overrides
    private void _start()
    {
        debug(TAG, "start ");
        currentTimeMs = 0;
        // Also called by setSpeed, to restart playback at the new rate.
        mPdraw.playWithSpeed(mSpeed);
    }

    @Override
    public void start()
    {
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                _start();
            }
        });
    }

    @Override
    public void setSpeed(final float speed)
    {
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                debug(TAG, "setSpeed " + speed);
                mSpeed = speed;
                _start();
            }
        });
    }

    @Override
    public float getMaxSpeed()
    {
        return PLAY_SPEED_MAX;
    }

    @Override
    public synchronized void seekToMs(final long timestamp)
    {
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                debug(TAG, "seekToMs " + timestamp);
                // Set before seekTo so the frame callback drops frames far from the target. Set
                // under the callback's lock, so the callback sees the flag with its target.
                synchronized (mPdrawListener)
                {
                    seeking = true;
                    seekTimestampMs = timestamp;
                }
                mPdraw.seekTo(seekTimestampMs * 1000, false);
            }
        });
    }

    @Override
    public void pause()
    {
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                debug(TAG, "pause");
                mPdraw.pause();
                currentTimeMs = 0;
            }
        });
    }

    @Override
    public void destroy()
    {
        mExecutor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                // The listener is detached before stop, so the player stops calling
                // onFrameReceived.
                mPdraw.setVideoFrameListener(null);
                mPdraw.stop();
                mPdraw.destroy();
            }
        });
        // The worker thread ends once the destroy above has run.
        mExecutor.shutdown();
    }

    @Override
    public long getDurationMs()
    {
        return mDurationMs;
    }

    @Override
    public long getCurrentTimestampMs()
    {
        return mCurrentTimestampMs;
    }

    @Override
    public void setOnFrameDecodedListener(@NonNull VideoStreamingController.OnFrameDecodedListener listener)
    {
        mOnFrameDecodedListener = listener;
    }

    @Override
    public void removeOnFrameDecodedListener(@NonNull VideoStreamingController.OnFrameDecodedListener listener)
    {
        // Clears the listener only when the same instance is passed in.
        if(mOnFrameDecodedListener == listener)
        {
            mOnFrameDecodedListener = null;
        }
    }

    private Pdraw.VideoFrameListener mPdrawListener = new Pdraw.VideoFrameListener()
    {
        @Override
        public synchronized void onFrameReceived(Pdraw.VideoFrame videoFrame)
        {
            final long currentTimestampMs = videoFrame.getTimestamp() / 1000;
            debug(TAG, "received frame with timestamp : " + currentTimestampMs);

            // While seeking, only frames within 250 ms of the target pass: seeking to 5000 accepts
            // 4750 to 5250. Seeking to 0 accepts a first frame a little after 0 too.
            if(seeking && ((currentTimestampMs < (seekTimestampMs - 250)) || (currentTimestampMs > (seekTimestampMs + 250))))
            {
                debug(TAG, "skipping old frame (seek timestamp = " + seekTimestampMs + ")");
                return;
            }
            // Outside a seek, a frame is dropped when its ms timestamp equals the last accepted
            // one.
            if(!seeking && (currentTimestampMs == mCurrentTimestampMs))
            {
                debug(TAG, "skipping duplicated frame (timestamp = " + currentTimestampMs + ")");
                return;
            }
            // The first frame near the target ends the seek.
            seeking = false;

            mCurrentTimestampMs = currentTimestampMs;

            currentTimeMs = System.currentTimeMillis();

            // prevTimeMs is 0 before the first accepted frame, so no differences are computed
            // then.
            if (prevTimeMs > 0)
            {
                double diff = currentTimeMs - prevTimeMs;
                debug(TAG, "period between reception callbacks : " + diff + "ms");

                diff = mCurrentTimestampMs - prevTimestampMs;
                debug(TAG, "received frames timestamp difference : " + diff + "ms");
            }
            prevTimeMs = currentTimeMs;
            prevTimestampMs = mCurrentTimestampMs;

            // Frames without user data never reach the listener.
            if (videoFrame.getUserDataSize() != 0)
            {
                //Initialize YUV extractor
                MediaFormat format = new MediaFormat();

                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, videoFrame.getColorFormat());
                format.setInteger(MediaFormat.KEY_WIDTH, videoFrame.getWidth());
                format.setInteger(MediaFormat.KEY_HEIGHT, videoFrame.getHeight());
                format.setInteger("stride", videoFrame.getStride());

                // A new extractor is built for every frame, from that frame's own format. If it is
                // null, the frame is dropped without a log line.
                mYUVExtractor = YUVExtractorFactory.create(null, format);

                if (mYUVExtractor != null)
                {
                    //Extract YUV from the frame pixels
                    MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                    mYUVExtractor.extract(info, videoFrame.getPixels());

                    //Extract metadata
                    UserMetadata metadata = mMetadataThermalDeserializer.extract(videoFrame.getUserData(), videoFrame.getUserDataSize());

                    // instanceof is false for null, so frames with missing metadata are dropped as
                    // well.
                    if (!(metadata instanceof MetadataThermal))
                    {
                        debug(TAG, "frame metadata is not thermal metadata, discard frame");
                        return;
                    }

                    int width = mYUVExtractor.getWidth();
                    int height = mYUVExtractor.getHeight();

                    ARCodecsComponent[] component = new ARCodecsComponent[3];
                    component[Y_COMPONENT] = new ARCodecsComponent(mYUVExtractor.getYData(), width);
                    // The U and V planes get half the luma width as their line width.
                    component[U_COMPONENT] = new ARCodecsComponent(mYUVExtractor.getUData(), width / 2);
                    component[V_COMPONENT] = new ARCodecsComponent(mYUVExtractor.getVData(), width / 2);

                    // The listener can be null at this point, and then the frame is simply not
                    // delivered.
                    if(mOnFrameDecodedListener != null)
                    {
                        mOnFrameDecodedListener.onFrameDecoded(component, mCurrentTimestampMs, true, 0, 0, 0, 0, width, height, metadata);
                    }
                }
            }
            else
            {
                debug(TAG, "no user data");
            }
        }
    };

    //Utils
    private void debug(String tag, String text)
    {
    }
}
