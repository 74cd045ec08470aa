package com.renrinix.freeflight.thermal;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.renrinix.arsdk.metadatathermal.MetadataThermalDeserializer;
import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.controller.video.decoder.ARStream2MediaCodecVideoDecoder;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.followme.FollowMeViewController;
import com.renrinix.freeflight.followme.LynxController;
import com.renrinix.freeflight.piloting.RelativePositionController;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.preference.BebopJoystickPreferences;
import com.renrinix.freeflight.piloting.preference.FpvStatePreference;
import com.renrinix.freeflight.piloting.ui.HudView;
import com.renrinix.freeflight.piloting.ui.PilotingHudView;
import com.renrinix.freeflight.thermal.model.ThermalSettingsModel;
import com.renrinix.freeflight.thermal.ui.ThermalHudView;
import com.renrinix.shadows.ShadowViperaJNI;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The thermal piloting HUD on the simulated thermal drone, built as the thermal screen's UI
 * controller builds it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ThermalHudViewTest {

    private ThermalHudView mHud;

    @Before
    public void setUp() {
        // As the thermal application does at start.
        ARStream2MediaCodecVideoDecoder.sUserMetadataDeserializer = new MetadataThermalDeserializer();
    }

    @After
    public void tearDown() {
        if (mHud != null) {
            mHud.pause();
            mHud.stop();
            mHud.destroy();
        }
        CoreManager.getInstance().getDeviceConnector().stop();
        idle(1000);
        SimulatedAir.reset();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1280, 720);
    }

    /** @return the texts over the picture once they start with this, or the last texts seen */
    private static String awaitTexts(String start) {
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

    private ThermalHudView openHud(BebopModel drone) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        CoreManager core = CoreManager.getInstance();
        BebopJoystickPreferences joystickPreferences = new BebopJoystickPreferences();
        FpvStatePreference fpvStatePreference = new FpvStatePreference(activity);
        ThermalSettingsModel settings = new ThermalSettingsModel(activity, joystickPreferences, fpvStatePreference);
        mHud = new ThermalHudView(activity, root, drone, core.getModelStore().getRemoteCtrlModel(),
                joystickPreferences, fpvStatePreference,
                new RelativePositionController(drone, core.getSmartLocationManager()),
                core.getVideoStreamingController(), new LynxController(activity, drone), null, null,
                new HudView.OnSettingsButtonClickListener() {
                    @Override
                    public void onSettingsButtonClick(View fromView, int settingsCategory) {
                    }
                },
                new PilotingHudView.OnSwitchFpvButtonClickListener() {
                    @Override
                    public void onSwitchFpvButtonClick() {
                    }
                },
                new FollowMeViewController.FollowMeLockListener() {
                    @Override
                    public void onLockedModeEntered() {
                    }

                    @Override
                    public void onLockedModeExited() {
                    }
                },
                core.getFollowMeManager(), 0, settings);
        root.addView(mHud, 0);
        mHud.start();
        mHud.resume();
        layout(root);
        // The system gives the stream's surface view its surface.
        SurfaceView surfaceView = (SurfaceView) ((ViewGroup) mHud.findViewById(R.id.hud_piloting_streaming)).getChildAt(0);
        shadowOf(surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(PixelFormat.RGBA_8888, 1280, 720);
        return mHud;
    }

    @Test
    public void hudShowsCalibrationThenSceneTemperaturesAndFreezesOnTap() {
        idle(2000);
        BebopModel drone = (BebopModel) CoreManager.getInstance().getModelStore().getModel();
        drone.enableThermal((byte) 1, true);
        idle(550);
        ThermalHudView hud = openHud(drone);

        // The HUD decodes the frames on its own thread.
        assertEquals("[Thermal calibration in progress]", awaitTexts("Thermal calibration in progress"));
        String legend = awaitTexts("min ");
        List<String> texts = ShadowViperaJNI.getShownTexts();
        assertEquals(legend, 2, texts.size());
        assertTrue(texts.get(0), texts.get(0).matches("min 1[5-7]\\.\\d°C"));
        assertTrue(texts.get(1), texts.get(1).matches("max 3[67]\\.\\d°C"));

        // A tap on the picture freezes it and shows the temperature under the marker.
        View touchView = hud.findViewById(R.id.touch_view);
        TextView temperature = hud.findViewById(R.id.temperature_tv);
        assertEquals(View.GONE, temperature.getVisibility());
        long time = SystemClock.uptimeMillis();
        touchView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 20, 20, 0));
        assertEquals(View.VISIBLE, temperature.getVisibility());
        // The sky, at the top left of the picture.
        assertTrue(temperature.getText().toString(), temperature.getText().toString().matches("1[5-7]\\.\\d°C"));
        hud.findViewById(R.id.button_resume).performClick();
        assertEquals(View.GONE, temperature.getVisibility());
    }
}
