/*
 * Robolectric tests with native graphics open ThermalActivity on the simulated thermal drone and
 * check what it shows. Legend texts are read through ShadowViperaJNI; the tests also cover
 * tap-to-freeze spot temperatures, the palette list, the unit setting, the layout of the marker
 * and controls, and whether the decoder thread is released. openThermalScreen is the shared path:
 * it waits for the connection, enables thermal camera 1, starts the screen for that camera, forces
 * a 1280×720 layout and hands the stream its surface. Decoding runs on its own thread, so the
 * waits alternate simulated looper time with real sleeps. Static state (deserializer, unit,
 * connector, simulator) outlives each test, and setUp and tearDown reset it.
 */
package com.renrinix.freeflight.thermal;

import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.renrinix.arsdk.metadatathermal.MetadataThermalDeserializer;
import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.controller.video.decoder.ARStream2MediaCodecVideoDecoder;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.piloting.PilotingActivity;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.thermal.preferences.PalettePreferences;
import com.renrinix.freeflight.thermal.preferences.TemperaturePreferences;
import com.renrinix.shadows.ShadowViperaJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The thermal piloting screen on the simulated thermal drone.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermalActivityTest {

    /**
     * Kept so tearDown can destroy the screen; a test that destroys the screen itself sets this to
     * null so it is not destroyed twice.
     */
    private ActivityController<ThermalActivity> mController;

    /**
     * The deserializer is a static field and must be set before openThermalScreen starts a stream.
     */
    @Before
    public void setUp() {
        // As the thermal application does at start.
        ARStream2MediaCodecVideoDecoder.sUserMetadataDeserializer = new MetadataThermalDeserializer();
    }

    @After
    public void tearDown() {
        // The display unit is static; without this reset, the Fahrenheit test would leave °F for
        // the next one.
        TemperatureDisplayTextViewWrapper.setTemperatureFormat(TemperaturePreferences.FORMAT_CELSIUS);
        if (mController != null) {
            // The screen is taken down before the connector stops, so its stream is released
            // first.
            mController.pause().stop().destroy();
        }
        CoreManager.getInstance().getDeviceConnector().stop();
        idle(1000);
        SimulatedAir.reset();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** @return the texts over the picture once they start with this, or the last texts seen; the screen decodes on its own thread */
    private static String awaitTexts(String start) {
        // Up to 100 rounds of 20 ms simulated plus 20 ms real time, about 2 s of each. The list's
        // toString starts with "[" and then the first text, so "[min 16.0°C, max 36.5°C]" matches
        // "min ". When nothing matches, the last texts are returned and the caller's assertion
        // reports them.
        String texts = "";
        for (int i = 0; i < 100; i++) {
            idle(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            texts = ShadowViperaJNI.getShownTexts().toString();
            if (texts.startsWith("[" + start)) {
                break;
            }
        }
        return texts;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are equal, with no meta state; a move on its own is dispatched
        // without a preceding down.
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    /**
     * The text must end in °C; those two characters are stripped and a comma decimal separator
     * becomes a dot, so "16,2°C" gives 16.2.
     */
    private static double celsius(TextView text) {
        String value = text.getText().toString();
        assertTrue(value, value.endsWith("°C"));
        return Double.parseDouble(value.substring(0, value.length() - 2).replace(',', '.'));
    }

    /** Reaches the thermal drone, turns its thermal camera on and opens the thermal screen. */
    private ThermalActivity openThermalScreen() {
        idle(2000);
        BebopModel drone = (BebopModel) CoreManager.getInstance().getModelStore().getModel();
        drone.enableThermal((byte) 1, true);
        // 550 ms lets the enable command reach the drone before the screen opens.
        idle(550);
        Intent intent = ThermalActivity.getStartingIntent(RuntimeEnvironment.getApplication(), (byte) 1);
        mController = Robolectric.buildActivity(ThermalActivity.class, intent).setup();
        final ThermalActivity activity = mController.get();
        View root = activity.findViewById(android.R.id.content);
        // The layout is forced to 1280×720 so the touch coordinates below land on known points of
        // the picture.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        // The system gives the stream's surface view its surface.
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) activity.findViewById(R.id.hud_piloting_streaming)).getChildAt(0);
        shadowOf(surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);

        return activity;
    }

    @Test
    public void thermalScreenShowsTheSceneTemperaturesFreezesOnTapAndSwitchesBack() {
        // Celsius is stored before opening so the legend and spot texts end in °C for celsius().
        new TemperaturePreferences(RuntimeEnvironment.getApplication()).setFormat(TemperaturePreferences.FORMAT_CELSIUS);
        ThermalActivity activity = openThermalScreen();
        // The camera calibrates as it starts, then the legend gives the scene's coldest and warmest.
        assertEquals("[Thermal calibration in progress]", awaitTexts("Thermal calibration in progress"));
        String legend = awaitTexts("min ");
        List<String> texts = ShadowViperaJNI.getShownTexts();
        // Exactly two texts, min then max; the failure message is the whole legend.
        assertEquals(legend, 2, texts.size());
        assertTrue(texts.get(0), texts.get(0).matches("min 1[5-7]\\.\\d°C"));
        assertTrue(texts.get(1), texts.get(1).matches("max 3[67]\\.\\d°C"));

        // A tap freezes the picture and shows the temperature under the marker: the sky, then,
        // along a row across the figure, its warmest point.
        View touchView = activity.findViewById(R.id.touch_view);
        TextView temperature = activity.findViewById(R.id.temperature_tv);
        assertEquals(View.GONE, temperature.getVisibility());
        // y = 40 is near the top of the picture, in the sky, which should read about 16.2 °C.
        touch(touchView, MotionEvent.ACTION_DOWN, 640, 40);
        assertEquals(View.VISIBLE, temperature.getVisibility());
        assertEquals(16.2, celsius(temperature), 0.5);
        double warmest = 0;
        int figureX = 0;
        // Samples row 410 every 8 px (160 points) and keeps the first x with the strictly highest
        // reading.
        for (int x = 0; x < 1280; x += 8) {
            touch(touchView, MotionEvent.ACTION_MOVE, x, 410);
            if (celsius(temperature) > warmest) {
                warmest = celsius(temperature);
                figureX = x;
            }
        }
        assertEquals(36.5, warmest, 0.6);
        // The figure walks on, but the frozen picture keeps it where it was.
        awaitTexts("never");
        touch(touchView, MotionEvent.ACTION_MOVE, figureX, 410);
        // The same x still gives the same reading within 0.01 after those frames, so the picture
        // stayed frozen.
        assertEquals(warmest, celsius(temperature), 0.01);
        activity.findViewById(R.id.button_resume).performClick();
        assertEquals(View.GONE, temperature.getVisibility());

        // Back to the front camera: the piloting screen, with the switch screen over it.
        activity.findViewById(R.id.button_switch_thermal).performClick();
        // The two starts come out in order: the switch screen first, then the piloting screen.
        Intent toFront = shadowOf(activity).getNextStartedActivity();
        assertEquals(CameraSwitchActivity.class.getName(), toFront.getComponent().getClassName());
        assertEquals("front", toFront.getStringExtra("direction"));
        Intent piloting = shadowOf(activity).getNextStartedActivity();
        assertEquals(PilotingActivity.class.getName(), piloting.getComponent().getClassName());
    }

    @Test
    public void closedScreenLeavesNoDecoderThreadBehind() throws InterruptedException {
        // Threads already present may be left over from earlier tests, so the count is compared to
        // this baseline.
        int before = decoderThreads();
        openThermalScreen();
        assertEquals(before + 1, decoderThreads());
        mController.pause().stop().destroy();
        mController = null;
        // The thread ends on its own after destroy, so the count is polled for up to about 1 s of
        // real time.
        for (int i = 0; i < 100 && decoderThreads() > before; i++) {
            Thread.sleep(10);
        }
        assertEquals(before, decoderThreads());
    }

    private static int decoderThreads() {
        int count = 0;
        // getAllStackTraces keys are the live threads; only the exact name "frame decoder" is
        // counted.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if ("frame decoder".equals(thread.getName()) && thread.isAlive()) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void storedUnitIsShownFromTheStart() {
        // Fahrenheit is stored before the screen opens, so the very first legend must already use
        // it.
        new TemperaturePreferences(RuntimeEnvironment.getApplication()).setFormat(TemperaturePreferences.FORMAT_FAHRENHEIT);
        openThermalScreen();
        String legend = awaitTexts("min ");
        assertTrue(legend, legend.endsWith("°F]"));
    }

    @Test
    public void spotMarkerSitsUnderTheFinger() {
        ThermalActivity activity = openThermalScreen();
        touch(activity.findViewById(R.id.touch_view), MotionEvent.ACTION_DOWN, 640, 300);
        // The layout is run again after the touch so the marker's new position takes effect before
        // it is read.
        View root = activity.findViewById(android.R.id.content);
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        View marker = activity.findViewById(R.id.temperature_picker);
        // The marker's horizontal span must contain the touched x = 640.
        assertTrue(marker.getLeft() + ".." + marker.getRight(), marker.getLeft() <= 640 && 640 <= marker.getRight());
    }

    @Test
    public void controlsLieApartWhilePausedForASpot() {
        ThermalActivity activity = openThermalScreen();
        // The tap pauses the picture, which brings up the resume button before the four controls
        // are checked.
        touch(activity.findViewById(R.id.touch_view), MotionEvent.ACTION_DOWN, 640, 300);
        ThermalReplayTest.assertApart(activity.findViewById(android.R.id.content),
                R.id.switch_show_joysticks, R.id.blending, R.id.recording_view, R.id.button_resume);
    }

    @Test
    public void paletteChosenFromTheListIsUsedAndKept() {
        ThermalActivity activity = openThermalScreen();
        View root = activity.findViewById(android.R.id.content);
        activity.findViewById(R.id.palette_layout).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.palette_selection).getVisibility());
        // Without this layout pass the RecyclerView has no item views to search.
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        RecyclerView list = activity.findViewById(R.id.palette_list);
        View hotSpots = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.name);
            // If no shown row reads "Hot Spots", hotSpots stays null and the click below throws.
            if ("Hot Spots".contentEquals(name.getText())) {
                hotSpots = list.getChildAt(i);
            }
        }
        hotSpots.performClick();
        // The choice is read back from stored preferences, so it is kept beyond this screen.
        assertEquals("Hot Spots", new PalettePreferences(activity).getPalette().name());
        // Tapping beside the list closes it.
        activity.findViewById(R.id.palette_selection).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.palette_selection).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.palette_layout).getVisibility());
        // The legend follows the frames coloured with it.
        assertTrue(awaitTexts("min ").startsWith("[min "));
    }

    @Test
    public void unitChosenInTheThermalSettingsIsAppliedToTheLegend() {
        // Celsius is stored first so the switch to °F can be seen.
        new TemperaturePreferences(RuntimeEnvironment.getApplication()).setFormat(TemperaturePreferences.FORMAT_CELSIUS);
        ThermalActivity activity = openThermalScreen();
        assertTrue(awaitTexts("min ").endsWith("°C]"));

        // The recording panel's options open the thermal settings, on the temperature category.
        activity.findViewById(R.id.recording_view).findViewById(R.id.button_options).performClick();
        // Lets the main-looper tasks posted by the click open the settings view.
        idle(1000);
        View settings = activity.findViewById(R.id.settings_view);
        assertEquals(View.VISIBLE, settings.getVisibility());
        // The layout makes the settings RecyclerView create its entries.
        settings.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        settings.layout(0, 0, 1280, 720);
        assertEquals("Temperature", ((TextView) settings.findViewById(R.id.text_settings_title)).getText().toString());
        RecyclerView entries = settings.findViewById(R.id.recycler_view_entry_list);
        // The first entry is the unit choice, and its second radio button is °F.
        RadioGroup units = entries.getChildAt(0).findViewById(R.id.radio_group_setting);
        assertEquals("°F", ((RadioButton) units.getChildAt(1)).getText().toString());
        units.getChildAt(1).performClick();

        String legend = "";
        // awaitTexts returns on any legend starting with "min ", which may still be in °C, so it
        // is retried up to 50 times until one ends in °F.
        for (int i = 0; i < 50 && !legend.endsWith("°F]"); i++) {
            legend = awaitTexts("min ");
        }
        // The scene's 16 °C gives 16 × 1.8 + 32 = 60.8 °F and 36.5 °C gives 97.7 °F, which fall
        // within the 50–69.9 and 90–99.9 ranges.
        assertTrue(legend, legend.matches("\\[min [56]\\d\\.\\d°F, max 9\\d\\.\\d°F\\]"));
        // The unit is checked in stored preferences, not only in the legend.
        assertEquals(TemperaturePreferences.FORMAT_FAHRENHEIT, new TemperaturePreferences(activity).getFormat());
    }
}
