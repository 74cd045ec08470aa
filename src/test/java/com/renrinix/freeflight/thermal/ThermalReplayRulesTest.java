package com.renrinix.freeflight.thermal;

import android.support.annotation.NonNull;

import com.renrinix.arsdk.lynx.ARCodecsComponent;
import com.renrinix.controller.stream.UserMetadata;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.piloting.model.bebop.EulerAngles;
import com.renrinix.freeflight.thermal.ui.FrameProvider;
import com.renrinix.freeflight.thermal.ui.VideoPlayerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules the thermal replay rests on: buffered frames are shown at the pace of their times and
 * the buffer throttles the decoder; a seek shows only a frame near its target; the alignment and
 * scale of the video's metadata are read as the drone writes them; the export's frame provider
 * hands frames to the recorder one at a time.
 */
@RunWith(RobolectricTestRunner.class)
public class ThermalReplayRulesTest {

    private static final ARCodecsComponent[] PICTURE = {new ARCodecsComponent(new byte[4], 2),
            new ARCodecsComponent(new byte[1], 1), new ARCodecsComponent(new byte[1], 1)};

    /** Frames given to a listener, with the time they came at. */
    private static class Shown implements VideoStreamingController.OnFrameDecodedListener {
        final List<long[]> frames = new ArrayList<>();

        @Override
        public synchronized void onFrameDecoded(@NonNull ARCodecsComponent[] frames, long timestamp, boolean metadataAvailable,
                                                float qW, float qX, float qY, float qZ, int width, int height,
                                                UserMetadata userMetadata) {
            this.frames.add(new long[]{timestamp, System.currentTimeMillis()});
        }

        synchronized int count() {
            return frames.size();
        }
    }

    private static void decode(VideoStreamingController.OnFrameDecodedListener listener, long timestamp) {
        listener.onFrameDecoded(PICTURE, timestamp, true, 0, 0, 0, 0, 2, 2, null);
    }

    private static void waitFor(Shown shown, int count) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (shown.count() < count && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals(count, shown.count());
    }

    @Test
    public void bufferedFramesComeAtThePaceOfTheirTimesAndThrottleTheDecoder() throws Exception {
        Shown shown = new Shown();
        FrameBufferer bufferer = new FrameBufferer(shown);
        final List<String> throttle = new ArrayList<>();
        bufferer.setOnThresholdListener(throttleRecorder(throttle));
        throttle.clear();
        // The decoder runs ahead: at 12 frames waiting it is told to stop.
        for (int i = 0; i < 12; i++) {
            decode(bufferer, i * 100);
        }
        assertEquals("[high]", throttle.toString());
        bufferer.start();

        waitFor(shown, 12);
        bufferer.stop();
        for (int i = 1; i < 12; i++) {
            long pace = shown.frames.get(i)[1] - shown.frames.get(0)[1];
            assertEquals(i * 100, pace, 60);
        }
        // Drained down to 8 frames, it was told to decode again.
        assertEquals("[high, low]", throttle.toString());
    }

    @Test
    public void aBufferEmptiedWhileFullIsReportedHighWhenFullAgain() throws Exception {
        final List<String> throttle = new ArrayList<>();
        FrameQueue queue = new FrameQueue(1, 2);
        queue.setOnThresholdListener(throttleRecorder(throttle));
        queue.push(new Frame(PICTURE, 0, true, 0, 0, 0, 0, 2, 2, null));
        queue.push(new Frame(PICTURE, 100, true, 0, 0, 0, 0, 2, 2, null));
        assertEquals("[low, high]", throttle.toString());

        // Emptied while full (a seek), then full again: the decoder is told to stop again.
        queue.clear();
        queue.push(new Frame(PICTURE, 200, true, 0, 0, 0, 0, 2, 2, null));
        queue.push(new Frame(PICTURE, 300, true, 0, 0, 0, 0, 2, 2, null));
        assertEquals("[low, high, high]", throttle.toString());
    }

    /** A threshold listener that notes each call, "low" or "high", in the list. */
    private static FrameQueue.OnThresholdListener throttleRecorder(final List<String> throttle) {
        return new FrameQueue.OnThresholdListener() {
            @Override
            public void onLowThreshold() {
                throttle.add("low");
            }

            @Override
            public void onHighThreshold() {
                throttle.add("high");
            }
        };
    }

    @Test
    public void seekShowsOnlyAFrameNearItsTarget() throws Exception {
        Shown shown = new Shown();
        final List<String> calls = new ArrayList<>();
        final VideoStreamingController.OnFrameDecodedListener[] decoder = new VideoStreamingController.OnFrameDecodedListener[1];
        VideoStreamer streamer = new VideoStreamer() {

            @Override public void start() { calls.add("start"); }
            @Override public void pause() { calls.add("pause"); }
            @Override public void destroy() { }
            @Override public long getDurationMs() { return 10000; }
            @Override public long getCurrentTimestampMs() { return 0; }
            @Override public void seekToMs(long ms) { calls.add("seek " + ms); }
            @Override public float getMaxSpeed() { return 1000; }
            @Override public void setSpeed(float speed) { calls.add("speed"); }
            @Override public void setOnFrameDecodedListener(@NonNull VideoStreamingController.OnFrameDecodedListener l) { decoder[0] = l; }
            @Override public void removeOnFrameDecodedListener(@NonNull VideoStreamingController.OnFrameDecodedListener l) { }
        };
        ThermalDataController.OnFrameAvailableListener renderer = (ThermalDataController.OnFrameAvailableListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{ThermalDataController.OnFrameAvailableListener.class}, (p, m, a) -> null);
        ThermalDataController dataController = new ThermalDataController(renderer, null) {
            @Override
            public void onFrameDecoded(@NonNull ARCodecsComponent[] components, long timestamp, boolean metadataAvailable,
                                       float qW, float qX, float qY, float qZ, int width, int height, UserMetadata metadata) {
                shown.onFrameDecoded(components, timestamp, metadataAvailable, qW, qX, qY, qZ, width, height, metadata);
            }
        };
        VideoPlayerManager player = new VideoPlayerManager(streamer, dataController);
        calls.clear();

        // Paused at 5 s: frames before 4.75 s are passed over, the first one within 250 ms is
        // shown and the decoder stops there.
        player.seek(5000);
        assertEquals("[pause, seek 5000, start]", calls.toString());
        decode(decoder[0], 4600);
        decode(decoder[0], 4800);
        decode(decoder[0], 5000);
        assertEquals(1, shown.count());
        assertEquals(4800, shown.frames.get(0)[0]);
        // The frames decoded before it stops are passed over, so it goes back to the frame shown,
        // where play goes on.
        assertEquals("[pause, seek 5000, start, pause, seek 4800]", calls.toString());

        // Back to the start: the first frame will do, even a little after 0.
        player.seek(0);
        decode(decoder[0], 100);
        assertEquals(2, shown.count());
        assertEquals(100, shown.frames.get(1)[0]);
        player.stop();
    }

    @Test
    public void exportFrameProviderTakesRequestsAsSoonAsItIsMade() throws Exception {
        Shown shown = new Shown();
        FrameProvider provider = new FrameProvider();
        provider.clear();
        provider.setOnFrameDecodedListener(shown);
        // After a clear, decoded frames wait until the recorder asks for one.
        decode(provider, 0);
        decode(provider, 200);
        assertEquals(0, shown.count());
        provider.next();
        waitFor(shown, 1);
        provider.rendered();
        provider.next();
        waitFor(shown, 2);
        assertEquals(200, shown.frames.get(1)[0]);
        provider.release();
    }

    @Test
    public void alignmentIsYawPitchRollAndScaleFallsBackToOne() {
        EulerAngles angles = SessionMetadataParser.getEulerAngles("1.5,-2.25,90");
        assertEquals(new EulerAngles(-2.25f, 1.5f, 90f), angles);
        assertNull(SessionMetadataParser.getEulerAngles("1.5;2"));
        assertNull(SessionMetadataParser.getEulerAngles(null));

        assertEquals(1.25, SessionMetadataParser.getScaleFactor("1.25"), 0);
        assertEquals(1.0, SessionMetadataParser.getScaleFactor("wide"), 0);
        assertTrue(SessionMetadataParser.getScaleFactor(null) == 1.0);
    }
}
