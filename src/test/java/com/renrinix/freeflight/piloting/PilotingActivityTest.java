package com.renrinix.freeflight.piloting;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.FollowMeManager;
import com.renrinix.freeflight.home.HomeActivity;
import com.renrinix.freeflight.piloting.model.bebop.BebopModel;
import com.renrinix.freeflight.piloting.model.chimera.ChimeraModel;
import com.renrinix.freeflight.piloting.model.fixedwing.FixedWingModel;
import com.renrinix.freeflight.piloting.model.skycontroller.SkyControllerModel;
import com.renrinix.freeflight.piloting.ui.chimera.ChimeraHudView;
import com.renrinix.freeflight.piloting.ui.followme.FollowMeCheckingView;
import com.renrinix.freeflight.piloting.ui.settings.FixedWingSettingsView;
import com.renrinix.freeflight.piloting.ui.settings.QuadcopterSettingsView;
import com.renrinix.freeflight.piloting.ui.skycontroller.SkyControllerFixedWingHudView;
import com.renrinix.freeflight.purchase.ShadowPaidInventory;
import com.renrinix.freeflight.wifi.DroneConnectionInfo;
import com.renrinix.freeflight.piloting.ui.bebop.BebopHudView;
import com.renrinix.freeflight.piloting.ui.handlaunch.HandLaunchSuggestionView;
import com.renrinix.freeflight.piloting.widget.HudProgressButtonView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The piloting screen as a pilot uses it, on the simulated Bebop behind its remote.
 */
@RunWith(RobolectricTestRunner.class)
public class PilotingActivityTest {

    private ActivityController<PilotingActivity> mController;

    @After
    public void tearDown() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        CoreManager.getInstance().getDeviceConnector().stop();
        idle(Duration.ofSeconds(1));
        SimulatedAir.reset();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static BebopModel connectedDrone() {
        idle(Duration.ofSeconds(2));
        assertEquals(5, CoreManager.getInstance().getDeviceConnector().getDeviceState());
        return (BebopModel) CoreManager.getInstance().getModelStore().getModel();
    }

    private PilotingActivity open() {
        return open(PilotingActivity.LAUNCH_PILOTING);
    }

    private PilotingActivity open(int launchMode) {
        final Intent intent = PilotingActivity.getStartingIntent(RuntimeEnvironment.getApplication(),
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2,
                false, launchMode);
        mController = Robolectric.buildActivity(PilotingActivity.class, intent).setup();
        idle(Duration.ofMillis(500));
        final View root = mController.get().findViewById(android.R.id.content);
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
        return mController.get();
    }

    private static String text(PilotingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void homeOpensTheBebopHudWithItsTelemetry() {
        final BebopModel drone = connectedDrone();
        final ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(Duration.ofSeconds(2));
        home.get().findViewById(R.id.card_second).performClick();
        final Intent intent = shadowOf(home.get()).getNextStartedActivity();
        assertEquals(PilotingActivity.class.getName(), intent.getComponent().getClassName());
        home.pause().stop();

        mController = Robolectric.buildActivity(PilotingActivity.class, intent).setup();
        idle(Duration.ofMillis(500));
        final PilotingActivity activity = mController.get();

        final ViewGroup root = (ViewGroup) activity.findViewById(R.id.piloting_root);
        assertTrue(root.getChildAt(0) instanceof BebopHudView);
        assertEquals(drone.getBatteryLevel() + "%", text(activity, R.id.text_telemetry_battery));
        assertEquals("GPS", text(activity, R.id.text_telemetry_gps));
        assertEquals("Take off", text(activity, R.id.button_flying));
        assertFalse(activity.isFinishing());
        home.destroy();
    }

    @Test
    public void withoutADroneTheScreenCloses() {
        final PilotingActivity activity = open();

        assertTrue(activity.isFinishing());
    }

    @Test
    public void theFlyingButtonTakesOffAndLands() {
        final BebopModel drone = connectedDrone();
        final PilotingActivity activity = open();

        activity.findViewById(R.id.button_flying).performClick();
        idle(Duration.ofSeconds(3));
        assertTrue(drone.isFlying());
        assertEquals("Land", text(activity, R.id.button_flying));
        assertNotEquals("0.0 m", text(activity, R.id.text_telemetry_altitude));

        activity.findViewById(R.id.button_flying).performClick();
        idle(Duration.ofSeconds(10));
        assertTrue(drone.isOnTheGround());
        assertEquals("Take off", text(activity, R.id.button_flying));
    }

    @Test
    public void theTouchJoysticksMoveTheDrone() {
        final BebopModel drone = connectedDrone();
        final PilotingActivity activity = open();
        activity.findViewById(R.id.button_flying).performClick();
        idle(Duration.ofSeconds(3));

        // Behind the remote its sticks pilot first; the switch gives the touch joysticks.
        final CompoundButton remoteSticks = (CompoundButton) activity.findViewById(R.id.switch_show_joysticks);
        assertEquals(View.VISIBLE, remoteSticks.getVisibility());
        assertTrue(remoteSticks.isChecked());
        remoteSticks.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_joysticks).getVisibility());

        final View touch = activity.findViewById(R.id.touch_controller_view);
        final long t = SystemClock.uptimeMillis();
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1000, 400, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 1000, 200, 0));
        idle(Duration.ofSeconds(2));
        assertTrue(drone.getSpeed() > 0);

        touch.dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, 1000, 200, 0));
        idle(Duration.ofSeconds(3));
        assertEquals(0, drone.getSpeed(), 0.01);
    }

    @Test
    public void theSpeedButtonTogglesThePresetAndSendsItsLimits() {
        final BebopModel drone = connectedDrone();
        final PilotingActivity activity = open();

        activity.findViewById(R.id.button_speed).performClick();
        idle(Duration.ofSeconds(1));
        assertEquals(10, drone.getMaxTiltState().getCurrentValue(), 0.01);
        assertEquals(50, drone.getMaxRotationSpeedState().getCurrentValue(), 0.01);

        activity.findViewById(R.id.button_speed).performClick();
        idle(Duration.ofSeconds(1));
        assertEquals(25, drone.getMaxTiltState().getCurrentValue(), 0.01);
    }

    @Test
    public void theTelemetryFollowsTheFlightAndShowsTheBatteryAlert() {
        final BebopModel drone = connectedDrone();
        final PilotingActivity activity = open();
        final String groundAltitude = text(activity, R.id.text_telemetry_altitude);

        activity.findViewById(R.id.button_flying).performClick();
        idle(Duration.ofSeconds(3));
        assertNotEquals(groundAltitude, text(activity, R.id.text_telemetry_altitude));
        assertEquals(View.GONE, activity.findViewById(R.id.alert_view).getVisibility());

        // Eight minutes in the air take the battery below its warning level.
        idle(Duration.ofMinutes(8).plusSeconds(10));
        assertTrue(drone.getBatteryLevel() <= 20);
        assertEquals(drone.getBatteryLevel() + "%", text(activity, R.id.text_telemetry_battery));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.alert_view).getVisibility());
        assertEquals("Battery low", text(activity, R.id.alert_view));
    }

    @Test
    public void aPhotoAndAVideoAreTakenOnTheDrone() {
        final BebopModel drone = connectedDrone();
        final PilotingActivity activity = open();
        final int medias = drone.getMediaCount();

        activity.findViewById(R.id.recording_picture_button).performClick();
        idle(Duration.ofSeconds(2));
        assertEquals(medias + 1, drone.getMediaCount());

        // The mode area switches the recording panel to video.
        activity.findViewById(R.id.recording_view_video_settings).performClick();
        activity.findViewById(R.id.recording_video_button).performClick();
        idle(Duration.ofSeconds(3));
        assertEquals(0, drone.getMediaRecordingState());
        activity.findViewById(R.id.recording_video_button).performClick();
        idle(Duration.ofSeconds(2));
        assertEquals(1, drone.getMediaRecordingState());
        assertEquals(medias + 2, drone.getMediaCount());
    }

    @Test
    public void theRecordingTimerCountsWhileTheVideoRecords() throws InterruptedException {
        connectedDrone();
        final PilotingActivity activity = open();
        activity.findViewById(R.id.recording_view_video_settings).performClick();
        activity.findViewById(R.id.recording_video_button).performClick();
        idle(Duration.ofSeconds(3));

        // The counter's timer redraws it every second of real time, from a thread of its own.
        final TextView counter = (TextView) activity.findViewById(R.id.text_counter);
        final long end = System.currentTimeMillis() + 5000;
        while (!"00:03".contentEquals(counter.getText()) && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("00:03", counter.getText().toString());
    }

    @Test
    public void inPhotoModeTheRecordButtonIsReadyAgainAfterThePhoto() {
        final BebopModel drone = connectedDrone();
        final PilotingActivity activity = open();
        final int medias = drone.getMediaCount();
        final View record = activity.findViewById(R.id.recording_video_button);

        record.performClick();
        idle(Duration.ofSeconds(2));
        assertEquals(medias + 1, drone.getMediaCount());
        assertTrue(record.isEnabled());
    }

    @Test
    public void aSettingChangedInThePanelIsTakenByTheDrone() {
        final BebopModel drone = connectedDrone();
        final PilotingActivity activity = open();

        activity.findViewById(R.id.button_settings).performClick();
        final View settings = activity.findViewById(R.id.settings_view);
        assertEquals(View.VISIBLE, settings.getVisibility());
        final android.widget.ListView categories = (android.widget.ListView) settings.findViewById(R.id.list_view_settings_category);
        layout(activity);
        // The third category is the geofence.
        categories.performItemClick(categories.getChildAt(2), 2, categories.getItemIdAtPosition(2));
        layout(activity);
        final android.support.v7.widget.RecyclerView entries = (android.support.v7.widget.RecyclerView) settings.findViewById(R.id.recycler_view_entry_list);
        final android.widget.SeekBar distance = (android.widget.SeekBar) entries.getChildAt(0).findViewById(R.id.seek_bar_setting);
        distance.setProgress(90);
        shadowOf(distance).getOnSeekBarChangeListener().onStopTrackingTouch(distance);
        idle(Duration.ofSeconds(1));

        assertEquals(100, drone.getMaxDistanceState().getCurrentValue(), 0.01);
    }

    @Test
    public void theGeofenceSettingsOfferNoResetThatWouldDoNothing() {
        connectedDrone();
        final PilotingActivity activity = open();

        activity.findViewById(R.id.button_settings).performClick();
        final android.widget.ListView categories = (android.widget.ListView) activity.findViewById(R.id.list_view_settings_category);
        layout(activity);
        categories.performItemClick(categories.getChildAt(2), 2, categories.getItemIdAtPosition(2));
        assertEquals(View.GONE, activity.findViewById(R.id.text_reset).getVisibility());
    }

    @Test
    public void backClosesTheSettingsFirstThenTheScreen() {
        connectedDrone();
        final PilotingActivity activity = open();
        final ViewGroup root = (ViewGroup) activity.findViewById(R.id.piloting_root);
        // On a first flight the HUD suggests hand launch, over the HUD.
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof HandLaunchSuggestionView);
        activity.findViewById(R.id.button_settings).performClick();

        activity.onBackPressed();
        assertEquals(View.GONE, activity.findViewById(R.id.settings_view).getVisibility());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertFalse(root.getChildAt(root.getChildCount() - 1) instanceof HandLaunchSuggestionView);
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void returnHomeBringsTheDroneBackAndLandsIt() {
        final BebopModel drone = connectedDrone();
        final PilotingActivity activity = open();
        final android.location.Location home = drone.getLocation();
        activity.findViewById(R.id.button_flying).performClick();
        idle(Duration.ofSeconds(3));
        drone.setPilotingCommand(0, 100, 0, 0);
        idle(Duration.ofSeconds(3));
        drone.setPilotingCommand(0, 0, 0, 0);
        assertTrue(drone.getLocation().getLatitude() - home.getLatitude() > 0.0002);

        activity.findViewById(R.id.button_return_home).performClick();
        idle(Duration.ofSeconds(5));
        assertTrue(drone.isOnTheGround());
        assertEquals(home.getLatitude(), drone.getLocation().getLatitude(), 1e-9);
    }

    /**
     * Opens piloting in follow me, as home does, over the drone in the air: the drone looks at the
     * pilot only while it flies.
     */
    private PilotingActivity openFollowMeInTheAir(BebopModel drone) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        drone.takeOff();
        idle(Duration.ofSeconds(3));
        final PilotingActivity activity = open(PilotingActivity.LAUNCH_FOLLOW_ME);
        idle(Duration.ofSeconds(3));
        assertTrue(drone.isFlying());
        assertEquals(1, drone.getPilotingMode());
        return activity;
    }

    @Test
    public void followMeIsNotOfferedWithoutPurchaseTrialOrPromo() {
        final BebopModel drone = connectedDrone();
        final PilotingActivity activity = openFollowMeInTheAir(drone);

        assertEquals("Land", text(activity, R.id.button_flying));
    }

    @Test
    @Config(shadows = ShadowPaidInventory.class)
    public void onceBoughtFollowMeOpensItsChecks() {
        final BebopModel drone = connectedDrone();
        final PilotingActivity activity = openFollowMeInTheAir(drone);
        assertEquals("Follow", text(activity, R.id.button_flying));

        activity.findViewById(R.id.button_flying).performClick();
        final ViewGroup root = (ViewGroup) activity.findViewById(R.id.piloting_root);
        assertTrue(root.getChildAt(root.getChildCount() - 1) instanceof FollowMeCheckingView);
        assertEquals(View.GONE, root.getChildAt(0).getVisibility());
    }

    @Test
    @Config(shadows = ShadowPaidInventory.class)
    public void whileFollowingTheFlipsMenuPicksTheFlipDirection() {
        final BebopModel drone = connectedDrone();
        final PilotingActivity activity = openFollowMeInTheAir(drone);
        activity.findViewById(R.id.button_flying).performClick();
        // The checks are made on the drone's next reports.
        idle(Duration.ofSeconds(7));
        final ViewGroup root = (ViewGroup) activity.findViewById(R.id.piloting_root);
        final View checks = root.getChildAt(root.getChildCount() - 1);
        // Both GPS are good: the checks let the drone follow.
        checks.findViewById(R.id.checking_status_button).performClick();
        idle(Duration.ofSeconds(2));
        assertEquals(2, drone.getPilotingMode());

        final View flipButton = activity.findViewById(R.id.button_flip_menu);
        assertEquals(View.VISIBLE, flipButton.getVisibility());
        assertTrue(flipButton.isEnabled());
        flipButton.performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_flip_list_menu).getVisibility());
        activity.findViewById(R.id.button_flipback).performClick();

        assertEquals(1, drone.getCurrentFlipDirection());
        assertEquals(View.GONE, activity.findViewById(R.id.layout_flip_list_menu).getVisibility());
    }

    private static void joinDrone(String name, String key) {
        final SkyControllerModel remote = CoreManager.getInstance().getModelStore().getRemoteCtrlModel();
        for (DroneConnectionInfo info : remote.getDroneList()) {
            if (info.getName().equals(name)) {
                remote.connectToDrone(info, key);
            }
        }
        idle(Duration.ofSeconds(3));
    }

    @Test
    public void theChimeraAndTheFixedWingGetTheirOwnScreens() {
        connectedDrone();
        joinDrone("Chimera-Survey", "survey2018");
        assertTrue(CoreManager.getInstance().getModelStore().getModel() instanceof ChimeraModel);
        PilotingActivity activity = open();
        ViewGroup root = (ViewGroup) activity.findViewById(R.id.piloting_root);
        assertTrue(root.getChildAt(0) instanceof ChimeraHudView);
        assertTrue(activity.findViewById(R.id.settings_view) instanceof QuadcopterSettingsView);
        mController.pause().stop().destroy();
        mController = null;

        joinDrone("Disco-Field", null);
        assertTrue(CoreManager.getInstance().getModelStore().getModel() instanceof FixedWingModel);
        activity = open();
        root = (ViewGroup) activity.findViewById(R.id.piloting_root);
        // The fixed-wing HUD lies under the settings panel, as the others do.
        assertTrue(root.getChildAt(0) instanceof SkyControllerFixedWingHudView);
        assertTrue(activity.findViewById(R.id.settings_view) instanceof FixedWingSettingsView);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aClosedPilotingScreenLeavesNoListenerOnFollowMe() throws Exception {
        connectedDrone();
        final java.lang.reflect.Field field = FollowMeManager.class.getDeclaredField("mListeners");
        field.setAccessible(true);
        final java.util.List<?> listeners = (java.util.List<?>) field.get(CoreManager.getInstance().getFollowMeManager());
        final int before = listeners.size();

        open();
        mController.pause().stop().destroy();
        mController = null;
        assertEquals(before, listeners.size());
    }

    @Test
    public void aProgressButtonTakesTheDescriptionItsLayoutGives() {
        final HudProgressButtonView button = new HudProgressButtonView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(android.R.attr.contentDescription, "Photo").build());
        assertEquals("Photo", button.getContentDescription());
    }

    @Test
    public void theChimeraHudShowsTheDroneBatteryAndAltitudeInFlight() {
        connectedDrone();
        joinDrone("Chimera-Survey", "survey2018");
        final ChimeraModel drone = (ChimeraModel) CoreManager.getInstance().getModelStore().getModel();
        final PilotingActivity activity = open();

        activity.findViewById(R.id.button_flying).performClick();
        idle(Duration.ofSeconds(3));
        assertTrue(drone.isFlying());
        assertEquals(drone.getBatteryLevel() + "%", text(activity, R.id.text_telemetry_battery));
        assertEquals(activity.getString(R.string.unit_meters, drone.getRelativeAltitude()), text(activity, R.id.text_telemetry_altitude));
    }

    private static void layout(PilotingActivity activity) {
        final View root = activity.findViewById(android.R.id.content);
        root.measure(View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1280, 720);
    }
}
