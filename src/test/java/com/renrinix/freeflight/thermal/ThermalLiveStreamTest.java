package com.renrinix.freeflight.thermal;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.widget.TextView;

import com.renrinix.arsdk.metadatathermal.MetadataThermalDeserializer;
import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.controller.video.decoder.ARStream2MediaCodecVideoDecoder;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.thermal.graphics.GLHelper;
import com.renrinix.freeflight.thermal.graphics.GLSurface;
import com.renrinix.freeflight.thermal.graphics.GraphicsPipeline;
import com.renrinix.freeflight.thermal.graphics.StreamingPipelineBuilder;
import com.renrinix.freeflight.thermal.preferences.PalettePreferences;
import com.renrinix.freeflight.thermal.ui.PauseOverlayView;
import com.renrinix.freeflight.thermal.ui.ThermalBlender;
import com.renrinix.shadows.ShadowViperaJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The live thermal picture as the thermal screen builds it: the simulated drone's stream, decoded
 * with its thermal metadata, goes through the video streaming controller to the thermal data
 * controller and the blender, which tells the renderer the min and max temperatures of the scene.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermalLiveStreamTest {

    private BebopModel mDrone;
    private GraphicsPipeline mPipeline;

    @Before
    public void setUp() {
        // As the thermal application does at start.
        ARStream2MediaCodecVideoDecoder.sUserMetadataDeserializer = new MetadataThermalDeserializer();
    }

    @After
    public void tearDown() {
        if (mPipeline != null) {
            mPipeline.quit();
        }
        CoreManager.getInstance().getDeviceConnector().stop();
        idle(1000);
        SimulatedAir.reset();
    }

    private static void idle(long ms) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets the application reach the thermal drone and builds the thermal screen's chain on its stream. */
    private ThermalBlender startStream() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        idle(2000);
        mDrone = (BebopModel) CoreManager.getInstance().getModelStore().getModel();

        // The thermal screen's chain: renderer on a display surface, data controller on the stream.
        ThermalBlender blender = new ThermalBlender(context);
        mPipeline = new GraphicsPipeline();
        mPipeline.start();
        blender.setPipeline(mPipeline);
        final GLSurface[] display = new GLSurface[1];
        mPipeline.getGLThread().runAndSyncOnGLThread(new Runnable() {
            @Override
            public void run() {
                EGLSurface surface = GLHelper.createWindowSurface(mPipeline.getGLThread().getContext(),
                        new Surface(new SurfaceTexture(0)));
                display[0] = new GLSurface(surface, 800, 600);
            }
        });
        new StreamingPipelineBuilder(display[0], blender).build(mPipeline);
        blender.resume();
        ThermalDataController dataController = new ThermalDataController(blender, null);
        dataController.updatePalette(new PalettePreferences(context));
        VideoStreamingController streaming = CoreManager.getInstance().getVideoStreamingController();
        streaming.setUseGlViewYUV(true, null);
        streaming.setOnFrameDecodedListener(dataController);

        return blender;
    }

    @Test
    public void thermalStreamShowsCalibrationThenSceneTemperatures() throws Exception {
        ThermalBlender blender = startStream();
        mDrone.enableThermal((byte) 1, true);
        idle(1000);
        assertEquals("[Thermal calibration in progress]", ShadowViperaJNI.getShownTexts().toString());

        idle(1000);
        List<String> texts = ShadowViperaJNI.getShownTexts();
        assertEquals(2, texts.size());
        assertEquals(16.0, celsius(texts.get(0), "min "), 0.5);
        assertEquals(36.5, celsius(texts.get(1), "max "), 0.5);

        // The temperatures under the points of a row across the figure, then in the sky.
        double warmest = 0;
        for (int x = 0; x < 800; x += 4) {
            warmest = Math.max(warmest, blender.getTemp(x, 600 * 0.55f) / 64.0 - 273.15);
        }
        assertEquals(36.5, warmest, 0.5);
        assertEquals(16.2, blender.getTemp(10, 30) / 64.0 - 273.15, 0.5);
    }

    @Test
    public void tapFreezesThePictureAndTheMarkerReadsTemperatures() throws Exception {
        final ThermalBlender blender = startStream();
        mDrone.enableThermal((byte) 1, true);
        idle(2000);

        // The overlay over the 800 x 600 picture, joined as the thermal screen joins it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final PauseOverlayView overlay = new PauseOverlayView(activity);
        activity.setContentView(overlay);
        overlay.setListener(new PauseOverlayView.PauseOverlayListener() {
            @Override
            public void onPause() {
                blender.stopUpdate(true);
                overlay.show(blender);
            }

            @Override
            public void onPlay() {
                overlay.hide();
                blender.stopUpdate(false);
            }
        });
        overlay.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        overlay.layout(0, 0, 800, 600);
        overlay.hide();
        View touchView = overlay.findViewById(R.id.touch_view);
        TextView temperature = overlay.findViewById(R.id.temperature_tv);

        // A tap freezes the picture and reads the temperature at the centre.
        touch(touchView, MotionEvent.ACTION_DOWN, 400, 300);
        assertEquals(View.VISIBLE, temperature.getVisibility());
        String frozen = temperature.getText().toString();
        assertTrue(frozen, frozen.endsWith("°C"));

        // Moving the marker onto the sky reads the sky, then onto the warm figure.
        touch(touchView, MotionEvent.ACTION_MOVE, 400, 40);
        assertEquals(16.2, celsius(temperature.getText().toString(), ""), 0.5);
        double warmest = 0;
        int figureX = 0;
        for (int x = 0; x < 800; x += 8) {
            touch(touchView, MotionEvent.ACTION_MOVE, x, 350);
            double celsius = celsius(temperature.getText().toString(), "");
            if (celsius > warmest) {
                warmest = celsius;
                figureX = x;
            }
        }
        assertEquals(36.5, warmest, 0.6);

        // The figure walks on, but the frozen picture keeps it where it was.
        idle(3000);
        touch(touchView, MotionEvent.ACTION_MOVE, figureX, 350);
        assertEquals(warmest, celsius(temperature.getText().toString(), ""), 0.01);

        // Resume: the marker goes away and the picture follows the stream again.
        overlay.findViewById(R.id.button_resume).performClick();
        assertEquals(View.GONE, temperature.getVisibility());
        idle(5000);
        assertTrue(blender.getTemp(figureX, 350 - 8) / 64.0 - 273.15 < warmest - 0.5);
    }

    private static void touch(View view, int action, float x, float y) {
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
    }

    private static double celsius(String text, String prefix) {
        assertTrue(text, text.startsWith(prefix) && text.endsWith("°C"));
        return Double.parseDouble(text.substring(prefix.length(), text.length() - 2).replace(',', '.'));
    }
}
