package com.renrinix.freeflight.thermal;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.EGLSurface;
import android.view.Surface;

import com.renrinix.arsdk.metadatathermal.MetadataThermalDeserializer;
import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.controller.video.decoder.ARStream2MediaCodecVideoDecoder;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.video.VideoStreamingController;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.thermal.graphics.GLHelper;
import com.renrinix.freeflight.thermal.graphics.GLSurface;
import com.renrinix.freeflight.thermal.graphics.GraphicsPipeline;
import com.renrinix.freeflight.thermal.graphics.StreamingPipelineBuilder;
import com.renrinix.freeflight.thermal.preferences.PalettePreferences;
import com.renrinix.freeflight.thermal.preferences.TemperaturePreferences;
import com.renrinix.freeflight.thermal.ui.ThermalBlender;
import com.renrinix.shadows.ShadowViperaJNI;
import com.renrinix.vipera.Vipera;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The temperatures of the live thermal picture: the simulated drone films a scene of known
 * temperatures and sends them as 8-bit levels between raw count bounds, with its sensor's
 * calibration; the thermal data controller turns them back into the scene's temperatures.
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
        // The unit is the whole app's: a thermal screen opened by another test sets the stored one.
        TemperatureDisplayTextViewWrapper.setTemperatureFormat(TemperaturePreferences.FORMAT_CELSIUS);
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
    public void temperaturesComeFromTheCalibrationAndTheRawValues() throws Exception {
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
    public void theRendererGetsTheWholeFontWhenItsStreamGivesItInParts() throws Exception {
        byte[] font = new byte[5000];
        Arrays.fill(font, (byte) 7);
        // available() and a single read cover only the first part of such a stream.
        InputStream stream = new SequenceInputStream(new ByteArrayInputStream(font, 0, 1000),
                new ByteArrayInputStream(font, 1000, 4000));
        Vipera vipera = new Vipera("{}", Vipera.CameraDataType.CAMERA_DATA_HALF_F, Vipera.ChromaSubsampling.CHROMA_4_2_0, stream);
        Field fontData = Vipera.class.getDeclaredField("mFontData");
        fontData.setAccessible(true);
        assertArrayEquals(font, (byte[]) fontData.get(vipera));
    }

    private static double celsius(String text, String prefix) {
        assertTrue(text, text.startsWith(prefix) && text.endsWith("°C"));
        return Double.parseDouble(text.substring(prefix.length(), text.length() - 2).replace(',', '.'));
    }
}
