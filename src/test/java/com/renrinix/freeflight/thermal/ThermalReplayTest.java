/*
 * End-to-end Robolectric tests with native graphics for thermal video. recordAndDownload drives
 * the simulated drone through CoreManager's model to record while thermal is on, downloads the
 * file through DroneMemoryActivity and reads it back from the gallery listing. openReplay opens
 * MediaPlayerActivity and feeds its surface callbacks an 800 x 600 surface, after which the tests
 * touch the page to read temperatures, play, pause, seek and export. frameTimesMs parses MP4 boxes
 * so the export can be compared frame for frame with its source. Waits go through waitUntil, which
 * alternates main-looper time with real sleeps, and tearDown resets the simulator between tests.
 */
package com.renrinix.freeflight.thermal;

import android.Manifest;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.armedia.ARMEDIA_ERROR_ENUM;
import com.renrinix.arsdk.armedia.ARMediaVideoAtoms;
import com.renrinix.arsdk.armedia.MEDIA_TYPE_ENUM;
import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.MediaInfos;
import com.renrinix.freeflight.core.academy.MediaManager;
import com.renrinix.freeflight.media.dronememory.DroneMemoryActivity;
import com.renrinix.freeflight.mediaplayer.MediaPlayerActivity;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.thermal.preferences.TemperaturePreferences;
import com.renrinix.freeflight.utils.ProductsUtils;
import com.renrinix.shadows.ShadowSurfaceEncoder;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A thermal video as a user makes and watches it: recorded by the simulated drone while its thermal
 * camera films, downloaded from the drone's memory into the gallery, and replayed with its
 * temperatures on the media player's thermal page.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermalReplayTest {

    /**
     * Kept so tearDown can pause, stop and destroy the player; it stays null in tests that open no
     * replay.
     */
    private ActivityController<MediaPlayerActivity> mPlayer;

    @Before
    public void setUp() {
        // Granted before any activity is built, because the tests write to and list the gallery on
        // external storage.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @After
    public void tearDown() {
        if (mPlayer != null) {
            // The player is torn down before the device connection stops, and one second of looper
            // time lets pending tasks run before the simulator is reset for the next test.
            mPlayer.pause().stop().destroy();
        }
        CoreManager.getInstance().getDeviceConnector().stop();
        idle(1000);
        SimulatedAir.reset();
    }

    @Test
    public void recordedVideoReplaysWithItsTemperatures() {
        // Set before the page opens so every reading ends in "°C", which celsius() requires.
        new TemperaturePreferences(RuntimeEnvironment.getApplication()).setFormat(TemperaturePreferences.FORMAT_CELSIUS);
        MediaInfos video = recordAndDownload(4000);
        View page = openReplay(video);
        TextView timestamp = page.findViewById(R.id.timestamp);
        TextView duration = page.findViewById(R.id.duration);
        SeekBar seekBar = page.findViewById(R.id.video_seek_bar);
        TextView temperature = page.findViewById(R.id.temperature_tv);
        View touchView = page.findViewById(R.id.touch_view);

        // Paused on the first frame, the marker reading the temperature at the centre.
        waitUntil(() -> temperature.getVisibility() == View.VISIBLE && temperature.getText().length() > 0);
        assertEquals("00:00", timestamp.getText().toString());
        assertEquals("00:03", duration.getText().toString());
        assertEquals(0, seekBar.getProgress());

        // The marker on the sky, then on the warm figure near the centre of the first frame.
        touch(touchView, MotionEvent.ACTION_DOWN, 400, 40);
        // A touch near the top of the 800 x 600 frame reads about 16.2 °C, within half a degree.
        assertEquals(16.2, celsius(temperature), 0.5);
        double warmest = 0;
        // Sweeps the row y = 350 from x = 0 to 792 in steps of 8 and keeps the highest reading,
        // which must be about 36.5 °C.
        for (int x = 0; x < 800; x += 8) {
            touch(touchView, MotionEvent.ACTION_MOVE, x, 350);
            warmest = Math.max(warmest, celsius(temperature));
        }
        assertEquals(36.5, warmest, 0.6);

        // Play: time goes on; a tap pauses it there.
        page.findViewById(R.id.button_resume).performClick();
        // The temperature label hides as soon as play starts, before any looper time passes.
        assertEquals(View.GONE, temperature.getVisibility());
        waitUntil(() -> seekBar.getProgress() > 300);
        // A tap on the touch view while playing pauses the video and shows the temperature label
        // again.
        touch(touchView, MotionEvent.ACTION_DOWN, 400, 300);
        assertEquals(View.VISIBLE, temperature.getVisibility());
        // After 300 ms of looper time lets the pause settle, 800 ms of real time plus idle(0) to
        // run due tasks must leave both the time label and the bar unchanged, which shows the
        // video is paused.
        idle(300);
        String paused = timestamp.getText().toString();
        int pausedProgress = seekBar.getProgress();
        sleep(800);
        idle(0);
        assertEquals(paused, timestamp.getText().toString());
        assertEquals(pausedProgress, seekBar.getProgress());

        // Seek with the bar: a drag back to the start shows the frames it passes.
        int y = seekBar.getHeight() / 2;
        // A down one pixel inside the track's start, then a move and an up right at its start,
        // drag the bar back to progress 0.
        touch(seekBar, MotionEvent.ACTION_DOWN, seekBar.getPaddingLeft() + 1, y);
        touch(seekBar, MotionEvent.ACTION_MOVE, seekBar.getPaddingLeft(), y);
        touch(seekBar, MotionEvent.ACTION_UP, seekBar.getPaddingLeft(), y);
        waitUntil(() -> "00:00".equals(timestamp.getText().toString()));

        // Played to its end, it rewinds to the first frame and waits, paused.
        page.findViewById(R.id.button_resume).performClick();
        // The bar must first pass 900 and then come back to 0 with the label visible, which
        // separates a rewind at the end from a video that never started.
        waitUntil(() -> seekBar.getProgress() > 900);
        waitUntil(() -> seekBar.getProgress() == 0 && temperature.getVisibility() == View.VISIBLE);
        assertEquals("00:00", timestamp.getText().toString());
    }

    @Test
    public void exportWritesTheBlendedVideoIntoTheGallery() throws Exception {
        // Registers an AVC encoder in the shadowed codec list; this test and the encoder-size test
        // need it, while the test without an encoder does not call it.
        ShadowSurfaceEncoder.listAvcEncoder();
        MediaInfos video = recordAndDownload(2000);
        View page = openReplay(video);
        TextView temperature = page.findViewById(R.id.temperature_tv);
        waitUntil(() -> temperature.getVisibility() == View.VISIBLE);

        ProgressBar export = page.findViewById(R.id.progressbar_export);
        assertEquals(View.VISIBLE, export.getVisibility());
        // The export bar must sit beside the resume button and the seek bar without overlapping
        // either.
        assertApart(page, R.id.button_resume, R.id.progressbar_export, R.id.video_seek_bar);
        // Clicking the progress bar starts the export; while it runs the temperature label is
        // hidden and the seek bar is disabled.
        export.performClick();
        assertEquals(View.GONE, temperature.getVisibility());
        assertFalse(page.findViewById(R.id.video_seek_bar).isEnabled());
        waitUntil(() -> export.getProgress() == export.getMax());
        waitUntil(() -> ShadowToast.getLatestToast() != null);

        String toast = ShadowToast.getTextOfLatestToast();
        // The regex is the export_result string with a path pattern put in its place; group 1
        // captures the exported file's name alone.
        Matcher name = Pattern.compile(String.format(page.getContext().getString(R.string.export_result),
                "Bebop 2/(export_\\d{4}_\\d\\d_\\d\\d__\\d\\d_\\d\\d_\\d\\d\\.mp4)")).matcher(toast);
        assertTrue(toast, name.matches());
        File exported = new File(MediaManager.getProductMediaDirectory(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2),
                name.group(1));
        JSONObject pvat = new JSONObject(ARMediaVideoAtoms.getPvat(exported.getPath()));
        assertEquals("090c", pvat.getString("product_id"));
        // The export must carry the same set of frame times, in milliseconds, as the recording;
        // the sets are sorted and merge duplicates, so only membership is compared.
        assertEquals(frameTimesMs(new File(video.url)), frameTimesMs(exported));
        // The gallery now lists two videos: the recording and its export.
        assertEquals(2, galleryVideos().size());

        // Back on the replay, paused on the first frame, the seek bar again in hand.
        waitUntil(() -> export.getProgress() == 0 && temperature.getVisibility() == View.VISIBLE);
        // The seek bar is enabled again once the export has reset its progress to 0.
        assertTrue(page.findViewById(R.id.video_seek_bar).isEnabled());
    }

    @Test
    public void withoutAnEncoderTheExportIsHidden() throws Exception {
        File gallery = MediaManager.getProductMediaDirectory(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2);
        // mkdirs must return true, so the gallery directory must not exist before this test copies
        // the asset video into it, bypassing the drone.
        assertTrue(gallery.mkdirs());
        File video = new File(gallery, "test.mp4");
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("test.mp4")) {
            Files.copy(in, video.toPath());
        }
        View page = openReplay(galleryVideos().get(0));

        // The compatibility check's sample replays, without its export.
        TextView temperature = page.findViewById(R.id.temperature_tv);
        waitUntil(() -> temperature.getVisibility() == View.VISIBLE);
        // This page shows no export bar, and the remaining controls must still not overlap.
        assertEquals(View.GONE, page.findViewById(R.id.progressbar_export).getVisibility());
        assertApart(page, R.id.button_back, R.id.button_settings, R.id.video_seek_bar, R.id.button_resume);
    }

    @Test
    public void theEncoderTakesTheSizeTheExportAsksFor() throws Exception {
        ShadowSurfaceEncoder.listAvcEncoder();
        VideoRecorder recorder = new VideoRecorder(null);
        recorder.setSize(360, 480);
        recorder.configure();
        // The private field is read by name, so renaming mCodec in VideoRecorder breaks this test;
        // the input format reflects the size passed to setSize before configure.
        Field codec = VideoRecorder.class.getDeclaredField("mCodec");
        codec.setAccessible(true);
        MediaFormat format = ((MediaCodec) codec.get(recorder)).getInputFormat();
        recorder.release();
        assertEquals(360, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(480, format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    /** Lays the page out on a 960 x 600 screen and checks that these controls show and that no two overlap. */
    static void assertApart(View page, int... ids) {
        // The whole root view is measured and laid out, so the window coordinates of every control
        // come from a single 960 x 600 layout.
        View root = page.getRootView();
        root.measure(View.MeasureSpec.makeMeasureSpec(960, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 960, 600);
        List<Rect> placed = new ArrayList<>();
        for (int id : ids) {
            View view = page.findViewById(id);
            // isShown needs the view and all its ancestors to be visible; a failure message names
            // the resource entry.
            assertTrue(view.getResources().getResourceEntryName(id), view.isShown());
            int[] at = new int[2];
            view.getLocationInWindow(at);
            // Rects are in window coordinates, and each one is checked against every rect placed
            // before it. Rect.intersects uses strict comparisons, so controls that only share an
            // edge pass.
            Rect rect = new Rect(at[0], at[1], at[0] + view.getWidth(), at[1] + view.getHeight());
            for (Rect other : placed) {
                assertFalse(view.getResources().getResourceEntryName(id) + " " + rect + " over " + other,
                        Rect.intersects(rect, other));
            }
            placed.add(rect);
        }
    }

    /**
     * @return the times (ms) of the frames of a video: a recording of the simulated drone (its frames
     * in one mdat, each after its size) or an export (a frame an 8-byte mdat: its time, little-endian
     * as the encoder's buffers)
     */
    static Set<Long> frameTimesMs(File video) throws IOException {
        Set<Long> times = new TreeSet<>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(video))) {
            // Reads one top-level box per pass: a 4-byte size and a 4-byte type. Boxes whose type
            // is not mdat are skipped by their size minus the 8 bytes already read.
            while (in.available() > 0) {
                int size = in.readInt();
                if (in.readInt() != 0x6d646174) {
                    in.skipBytes(size - 8);
                } else if (size == 16) {
                    // A 16-byte mdat holds a single 8-byte time in microseconds, stored
                    // little-endian; reversing the bytes and dividing by 1000 gives milliseconds,
                    // so a stored 2,000,000 µs becomes 2000 ms.
                    times.add(Long.reverseBytes(in.readLong()) / 1000);
                } else {
                    // Each sample has a 4-byte length followed by its data, whose first 8 bytes
                    // are a big-endian time in microseconds. For example, a 56-byte mdat with two
                    // 20-byte samples starts at left = 48, drops to 24 and then to 0.
                    for (int left = size - 8, sample; left > 0; left -= 4 + sample) {
                        sample = in.readInt();
                        times.add(in.readLong() / 1000);
                        in.skipBytes(sample - 8);
                    }
                }
            }
        }
        return times;
    }

    /** Records a thermal video of about this length on the simulated drone and downloads it to the gallery. */
    static MediaInfos recordAndDownload(long lengthMs) {
        // Two seconds of looper time let the app connect to the simulated drone before the
        // connection is checked.
        idle(2000);
        BebopModel drone = (BebopModel) CoreManager.getInstance().getModelStore().getModel();
        assertTrue(drone.getConnectionState().isDroneConnected());
        drone.enableThermal((byte) 1, true);
        idle(2000);
        drone.startVideoRecording();
        // The recording lasts lengthMs of looper time, not real time.
        idle(lengthMs);
        drone.stopVideoRecording();
        idle(500);

        DroneMemoryActivity memory = Robolectric.buildActivity(DroneMemoryActivity.class,
                DroneMemoryActivity.getStartingIntent(RuntimeEnvironment.getApplication(), null, 0)).setup().get();
        ListView list = memory.findViewById(R.id.list_drone_memory);
        // The drone's memory must list exactly one media, the recording just made.
        waitUntil(() -> list.getCount() == 1);
        // Clicks the checkbox of a row view that the adapter makes for position 0, which selects
        // that media for download.
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox_drone_memory_media).performClick();
        memory.findViewById(R.id.button_drone_memory_download).performClick();
        TextView status = memory.findViewById(R.id.text_drone_memory_status);
        waitUntil(() -> memory.getString(R.string.drone_memory_downloaded).equals(status.getText().toString()));

        List<MediaInfos> videos = galleryVideos();
        // Exactly one gallery video is expected, so this helper needs a gallery that is empty
        // beforehand.
        assertEquals(1, videos.size());
        return videos.get(0);
    }

    /** @return the videos the gallery lists */
    static List<MediaInfos> galleryVideos() {
        final List<MediaInfos> listed = new ArrayList<>();
        final boolean[] done = new boolean[1];
        // done is set on both success and error, so waitUntil ends either way; on error the
        // returned list stays empty.
        CoreManager.getInstance().getMediaManager().requestAllLocalMediasForProducts(new MediaManager.MediaRequestListener(listed) {
            @Override
            public void onSuccess(Object result) {
                listed.addAll((List<MediaInfos>) result);
                done[0] = true;
            }

            @Override
            public void onError(ARMEDIA_ERROR_ENUM error) {
                done[0] = true;
            }
        }, ProductsUtils.getSupportedProductList(), Arrays.asList(MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO));
        waitUntil(() -> done[0]);
        return listed;
    }

    /** Opens the video in the media player, as the gallery does, and gives its page an 800 x 600 surface. */
    View openReplay(MediaInfos video) {
        // setup() takes the activity through create, start and resume before the page is looked
        // up.
        mPlayer = Robolectric.buildActivity(MediaPlayerActivity.class,
                MediaPlayerActivity.getStartingIntent(RuntimeEnvironment.getApplication(), video)).setup();
        ViewGroup streaming = mPlayer.get().findViewById(R.id.hud_piloting_streaming);
        // The page is found three parents above the streaming view, so this depends on how the
        // layout nests that view.
        View page = (View) streaming.getParent().getParent().getParent();
        SurfaceView surfaceView = (SurfaceView) streaming.getChildAt(0);
        SurfaceHolder holder = surfaceView.getHolder();
        // Robolectric's fake surface holder does not call its callbacks on its own, so each one is
        // given a created surface and an 800 x 600 size here.
        for (SurfaceHolder.Callback callback : shadowOf(surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 800, 600);
        }
        View overlay = page.findViewById(R.id.pause_overlay_view);
        // The pause overlay gets the same 800 x 600 size as the surface.
        overlay.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 800, 600);
        return page;
    }

    static void touch(View view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        // Sends a single event whose down time equals its event time; callers send each down, move
        // or up as a separate call.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    static double celsius(TextView temperature) {
        String text = temperature.getText().toString();
        assertTrue(text, text.endsWith("°C"));
        // Strips the trailing "°C", trims the text and turns a comma decimal separator into a dot,
        // so "16,2 °C" parses as 16.2.
        return Double.parseDouble(text.substring(0, text.length() - 2).trim().replace(',', '.'));
    }

    static void idle(long ms) {
        // Advances the paused main looper's clock by ms and runs every task that falls due in that
        // span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        }
    }

    /** Runs the main looper, in real time, until the condition holds (at most 15 s). */
    static void waitUntil(BooleanSupplier condition) {
        // Each pass gives 10 ms of looper time and sleeps 10 ms of real time. The final assert
        // checks the condition again, so running out the 15 s fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle(10);
            sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }
}
