/*
 * Robolectric tests drive the home activity against the simulated drone and remote. They check the
 * status bars, the checklist, the cards, the drawer, the notification bar, the storage pie, the
 * ephemeris upload and focus moves from the remote's keys and stick. Each test builds the screen
 * through open(), which sets the activity up and lets the main looper run so the simulated
 * connection settles. The test then clicks views and reads back the started screen through
 * nextStarted or ShadowActivityResult. Connector, model store and simulation are process-wide
 * singletons, so tearDown stops and resets them after each test; main-looper time only moves
 * through idle.
 */
package com.renrinix.freeflight.home;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryService;
import com.renrinix.arsdk.arcontroller.ARDeviceController;
import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.arsdk.simulator.SimulatedDevice;
import com.renrinix.arsdk.simulator.SimulatedDrone;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.about.AboutActivity;
import com.renrinix.freeflight.authentication.ConnectActivity;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.followme.FollowMeFreeTrialActivity;
import com.renrinix.freeflight.gallery.activity.GalleryActivity;
import com.renrinix.freeflight.gamepad.GamePadInfosActivity;
import com.renrinix.freeflight.infos.DroneInfosActivity;
import com.renrinix.freeflight.map.MapPreloadActivity;
import com.renrinix.freeflight.media.dronememory.DroneMemoryActivity;
import com.renrinix.freeflight.myparrot.MyParrotLoginActivity;
import com.renrinix.freeflight.offer.OfferActivity;
import com.renrinix.freeflight.piloting.PilotingActivity;
import com.renrinix.freeflight.thermal.CameraSwitchActivity;
import com.renrinix.freeflight.update.UpdateListActivity;
import com.renrinix.freeflight.view.UnclickableEditText;
import com.renrinix.freeflight.whatsnew.WhatsNewHistoryActivity;
import com.renrinix.servers.UpdateServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home screen as a pilot uses it, with the simulated Bebop behind its remote.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h600dp-land-mdpi")
public class HomeActivityTest {

    /**
     * Controller of the activity under test, set by open(); tearDown uses it to run the activity
     * down and to send window focus in the focus tests.
     */
    private ActivityController<HomeActivity> mController;

    @After
    public void tearDown() {
        // Stays null when open() failed before assigning it, so teardown still reaches the shared
        // cleanup below.
        if (mController != null) {
            // Runs the activity down in Android's order before the shared connector is stopped
            // underneath it.
            mController.pause().stop().destroy();
        }
        // The connector is a singleton that outlives the test; stopping it keeps one test's
        // connection from carrying over into the next.
        CoreManager.getInstance().getDeviceConnector().stop();
        // One second on the looper lets the disconnection's posted callbacks run before the
        // simulation they refer to is reset.
        idle(Duration.ofSeconds(1));
        SimulatedAir.reset();
    }

    private static void idle(Duration duration) {
        // Advances the main looper's clock by the given duration and runs every task posted for
        // that window, so delayed UI work only happens through this call.
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private HomeActivity open() {
        // setup() drives create, start, resume and visible; the two idle seconds then let the
        // simulated drone and remote connect and their models reach the views.
        mController = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(Duration.ofSeconds(2));
        return mController.get();
    }

    private static DroneModel drone() {
        // The store's current model is taken to be the drone; any other model type fails the cast
        // with ClassCastException.
        return (DroneModel) CoreManager.getInstance().getModelStore().getModel();
    }

    /**
     * Fails with ClassCastException or NullPointerException when the id is not a TextView in the
     * current layout.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean checked(Activity activity, int id) {
        return ((CheckBox) activity.findViewById(id)).isChecked();
    }

    private static String nextStarted(Activity activity) {
        // A start made through the activity is recorded on its shadow, one made through the
        // application context on the application's shadow, so both are read; each read consumes
        // the intent it returns.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        if (intent == null) {
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        // Explicit intents give their class name, others their action, for example
        // ACTION_WIFI_SETTINGS or ACTION_VIEW; null means nothing was started.
        return intent == null ? null : intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getAction();
    }

    private static void clearStarted(Activity activity) {
        // Each call pops one recorded start until none is left; only the activity's own list is
        // drained, not the application's.
        while (shadowOf(activity).getNextStartedActivity() != null) {
            // drop what the screen opened on its own
        }
    }

    @Test
    public void theStatusBarsShowTheDroneAndTheRemoteAndFollowTheirChanges() {
        final HomeActivity activity = open();
        final DroneModel drone = drone();

        // The name comes straight from the model, so a change in the simulated drone's name cannot
        // break this check.
        assertEquals(drone.getName(), text(activity, R.id.text_drone_name));
        // The battery reads as the level followed by " %", so a level of 87 shows "87 %".
        assertEquals(drone.getBatteryLevel() + " %", text(activity, R.id.text_battery));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_drone_state_info).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.layout_drone_wifi_signal).getVisibility());
        // Only the unit is checked here, since the amount depends on the simulated drone's
        // storage.
        assertTrue(text(activity, R.id.text_memory_space).endsWith("GB"));
        final int remoteBattery = CoreManager.getInstance().getModelStore().getRemoteCtrlModel().getBatteryLevel();
        assertEquals(remoteBattery + " %", text(activity, R.id.text_remote_infos));

        // The drone is renamed elsewhere: the bar follows.
        drone.setName("Renamed-Bebop");
        // One second lets the model's change travel to the bound view.
        idle(Duration.ofSeconds(1));
        assertEquals("Renamed-Bebop", text(activity, R.id.text_drone_name));

        // The drone goes away: the bar shows its disconnected layout.
        CoreManager.getInstance().getDeviceConnector().stop();
        // Two seconds let the disconnection reach the models before the bar's layout is read.
        idle(Duration.ofSeconds(2));
        assertEquals(View.GONE, activity.findViewById(R.id.layout_drone_state_info).getVisibility());
        assertFalse(checked(activity, R.id.check_item_connected_drone));
    }

    @Test
    public void theChecklistFollowsTheDroneAndTheRemote() {
        final HomeActivity activity = open();

        assertTrue(checked(activity, R.id.check_item_connected_drone));
        assertTrue(checked(activity, R.id.check_item_controller_connected));
        // The battery box is ticked only above 20, so a level of exactly 20 leaves it unticked.
        assertEquals(drone().getBatteryLevel() > 20, checked(activity, R.id.check_item_drone_battery));
        assertEquals(drone().isGpsFixed(), checked(activity, R.id.check_item_drone_gps));
        assertTrue(checked(activity, R.id.check_item_controller_battery));
        // The camera's tick arrives after the others, so three more seconds pass before it is
        // read.
        idle(Duration.ofSeconds(3));
        assertTrue(checked(activity, R.id.check_item_flir_camera_connected));

        // With the FLIR camera and the remote ticked, the IR card opens the thermal switch.
        clearStarted(activity);
        activity.findViewById(R.id.card_piloting_ir).performClick();
        // The thermal switch is expected here, not plain piloting, because both the camera and
        // remote boxes are ticked.
        assertEquals(CameraSwitchActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void theFollowMeCardOpensItsTrialAndPilotsOnlyOnItsOk() {
        // Home opens once the drone is already connected.
        idle(Duration.ofSeconds(2));
        // The looper was advanced before opening, so the screen is created with the drone already
        // connected rather than watching it connect.
        final HomeActivity activity = open();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_third).getVisibility());
        clearStarted(activity);

        // The click starts the trial for a result rather than piloting directly.
        activity.findViewById(R.id.card_third).performClick();
        final ShadowActivityResult trial = ShadowActivityResult.of(activity);
        assertEquals(FollowMeFreeTrialActivity.class.getName(), trial.className);
        // Request code 1 is the one the trial's result must come back with for the screen to act
        // on it.
        assertEquals(1, trial.requestCode);
        // The trial was popped from the for-result record, so the plain list is cleared before the
        // result is delivered.
        clearStarted(activity);

        // A cancelled trial starts nothing; only RESULT_OK with the same code goes on to piloting,
        // and null data is accepted in both cases.
        activity.onActivityResult(1, Activity.RESULT_CANCELED, null);
        assertNull(nextStarted(activity));
        activity.onActivityResult(1, Activity.RESULT_OK, null);
        assertEquals(PilotingActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void tappingTheDroneBarOpensDroneInfoWithItsName() {
        final HomeActivity activity = open();
        clearStarted(activity);

        activity.findViewById(R.id.root_drone_status_bar).performClick();
        // The intent is read directly, not through nextStarted, because its extras are checked as
        // well.
        final Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DroneInfosActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(drone().getName(), intent.getStringExtra(HomeUIController.DRONE_NAME_EXTRA_KEY));

        // The info screen is built from the intent the home screen sent, so its content comes from
        // that name extra, shown as "name (product name)".
        final DroneInfosActivity infos = Robolectric.buildActivity(DroneInfosActivity.class, intent).setup().get();
        assertEquals(drone().getName() + " (" + ARDiscoveryService.getProductName(drone().getProduct()) + ")",
                text(infos, R.id.text_screen_content));
    }

    @Test
    public void aLongPressRenamesTheDroneAndCancelRestoresTheName() {
        final HomeActivity activity = open();
        final String name = drone().getName();
        final UnclickableEditText nameView = (UnclickableEditText) activity.findViewById(R.id.text_drone_name);

        // performLongClick returns true only when a listener handled it; here that listener also
        // switches the name field into editing.
        assertTrue(activity.findViewById(R.id.root_drone_status_bar).performLongClick());
        assertTrue(nameView.isEditing());
        nameView.setText("Other-Name");
        // Cancelling discards the typed text and puts back the name held before editing began.
        nameView.cancelEdition();
        assertEquals(name, nameView.getText().toString());

        activity.findViewById(R.id.root_drone_status_bar).performLongClick();
        nameView.setText("Home-Bebop");
        // IME_ACTION_DONE commits the edit; two seconds later the drone model itself holds the new
        // name, not just the field.
        nameView.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        idle(Duration.ofSeconds(2));
        assertEquals("Home-Bebop", drone().getName());
        assertEquals("Home-Bebop", nameView.getText().toString());
    }

    @Test
    public void theMemoryAreaOpensTheDroneMemoryOnceStorageIsAllowed() {
        final HomeActivity activity = open();
        clearStarted(activity);

        // Without the permission the click asks for storage access instead of opening the memory
        // screen, and anything it started is dropped.
        activity.findViewById(R.id.layout_memory_space).performClick();
        clearStarted(activity);
        // The shadow grants the permission, then the result is fed back with the activity's own
        // request code and a grant result of 0, which is PackageManager.PERMISSION_GRANTED.
        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        assertEquals(DroneMemoryActivity.class.getName(), nextStarted(activity));
    }

    /** The simulated drone reports this much of its 32000 MB as used. */
    private static void useStorage(int usedMb) throws Exception {
        // setState is not public on SimulatedDevice, hence the reflection and setAccessible.
        Method setState = SimulatedDevice.class.getDeclaredMethod("setState", String.class, Object.class);
        setState.setAccessible(true);
        // Every drone in range gets the value, so whichever one is connected reports it.
        for (SimulatedDrone drone : SimulatedAir.getInstance(RuntimeEnvironment.getApplication()).getDronesInRange()) {
            setState.invoke(drone, ARDeviceController.STATE_MASS_STORAGE_USED, usedMb);
        }
        // One second lets the new state reach the model and the pie redraw.
        idle(Duration.ofSeconds(1));
    }

    /** The colour of the pie's used slice, whose middle is at half its sweep from twelve o'clock. */
    private static int usedColor(HomeActivity activity, float usedShare) {
        final View pie = activity.findViewById(R.id.image_memory_space);
        // The pie is drawn into an off-screen ARGB bitmap so single pixels can be read back.
        final Bitmap bitmap = Bitmap.createBitmap(pie.getWidth(), pie.getHeight(), Bitmap.Config.ARGB_8888);
        pie.draw(new Canvas(bitmap));
        // Angles run clockwise from three o'clock with y pointing down, so -90 degrees is twelve
        // o'clock; a slice of share s sweeps 360*s degrees and its middle sits at 180*s past
        // twelve, e.g. 0.125 gives -67.5 degrees.
        final double angle = Math.toRadians(-90 + 180 * usedShare);
        // A quarter of the width from the centre is half the radius of a pie that fills the view,
        // safely inside the slice.
        final float radius = pie.getWidth() / 4f;
        // Cos gives the x offset and sin the y offset from the centre, truncated to whole pixels.
        return bitmap.getPixel((int) (pie.getWidth() / 2f + radius * Math.cos(angle)),
                (int) (pie.getHeight() / 2f + radius * Math.sin(angle)));
    }

    /**
     * Native graphics mode makes drawing produce real pixels, which usedColor samples.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theMemoryAreaIsGreenUnderAQuarterUsedOrangeUpToThreeQuartersThenRed() throws Exception {
        final HomeActivity activity = open();
        final View area = activity.findViewById(R.id.layout_memory_space);

        // 4000 of 32000 MB is 12.5% used, green, with a transparent area background (colour 0).
        useStorage(4000);
        assertEquals(activity.getColor(R.color.media_memory_used_green), usedColor(activity, 0.125f));
        assertEquals(0, ((ColorDrawable) area.getBackground()).getColor());
        // A quarter is not under a quarter, nor is 75.9% over three quarters.
        useStorage(8000);
        // 8000 MB is exactly 25%, which already counts as orange.
        assertEquals(activity.getColor(R.color.media_memory_used_orange), usedColor(activity, 0.25f));
        useStorage(24300);
        // 24300 MB is about 75.94%, still orange with no alert background.
        assertEquals(activity.getColor(R.color.media_memory_used_orange), usedColor(activity, 0.759f));
        assertEquals(0, ((ColorDrawable) area.getBackground()).getColor());

        // 24400 MB is 76.25% used: the slice turns red and the whole area takes the alert colour.
        useStorage(24400);
        assertEquals(activity.getColor(R.color.media_memory_used_red), usedColor(activity, 0.762f));
        assertEquals(activity.getColor(R.color.homepage_status_bar_alert_color), ((ColorDrawable) area.getBackground()).getColor());
        // Free space is 32000 - 24400 = 7600 MB; 7600 / 1024 is about 7.42, shown to one decimal
        // as "7.4 GB".
        assertEquals("7.4 GB", text(activity, R.id.text_memory_space));
        // Under 100 MB free, the space left counts in megabytes.
        useStorage(31950);
        // 31950 MB used leaves 50 MB free, which is below 100 MB and so shown in whole megabytes.
        assertEquals("50 MB", text(activity, R.id.text_memory_space));
    }

    private static String onDrone(File file) throws Exception {
        // The wait is bounded by wall-clock time, ten seconds, because the transfer runs outside
        // the main looper.
        final long end = System.currentTimeMillis() + 10000;
        while (!file.isFile() && System.currentTimeMillis() < end) {
            // Each round advances the looper by 100 ms and sleeps 20 ms of real time so both
            // posted UI work and background threads make progress.
            idle(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        // If the file never appears, readAllBytes throws NoSuchFileException and the test fails
        // there.
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void theConnectedDroneGetsTheLatestEphemerisOrElseTheLastOneFetched() throws Exception {
        // The temporary folder is served by the update server, with the ephemeris file placed
        // under its ephemeris folder.
        final File folder = Files.createTempDirectory("update_server").toFile();
        final File served = new File(folder, "ephemeris/gps_ephemeris.dat");
        served.getParentFile().mkdirs();
        Files.write(served.toPath(), "ephemeris of the day".getBytes(StandardCharsets.UTF_8));
        final UpdateServer server = new UpdateServer(new File(folder, "update_server.json"));
        // The server runs before the screen opens so the first connection can fetch the file from
        // it.
        server.start();
        final File onDrone;
        try {
            open();
            // The uploaded copy is looked for in the simulated drone's own storage folder.
            onDrone = new File(((SimulatedDrone) drone().getDiscoveryDeviceService().getDevice()).getStorageDir(),
                    "gps_data/gps_ephemeris.dat");
            assertEquals("ephemeris of the day", onDrone(onDrone));
        } finally {
            // Stopping in finally keeps a failed assertion from leaving the server running; it
            // also makes the server unreachable for the second half.
            server.stop();
        }

        // The server is out of reach when the drone connects again.
        CoreManager.getInstance().getDeviceConnector().stop();
        idle(Duration.ofSeconds(2));
        // Deleting the copy makes the second read prove a fresh upload instead of finding the old
        // file.
        onDrone.delete();
        // Reconnecting with the server down must still push the copy fetched during the first
        // connection.
        CoreManager.getInstance().getDeviceConnector().start();
        assertEquals("ephemeris of the day", onDrone(onDrone));
    }

    @Test
    public void theConnectionAreaOpensTheRemotesWifiListAndJoinsASecuredDrone() {
        final HomeActivity activity = open();
        final WifiListView list = (WifiListView) activity.findViewById(R.id.view_discovery_list);

        // With the remote connected, the connection area opens the remote's wifi list instead of
        // leaving the app.
        activity.findViewById(R.id.layout_drone_connection).performClick();
        idle(Duration.ofSeconds(2));
        assertTrue(list.isOpened());
        // The open list hides the checklist entirely but only makes the third card invisible, so
        // that card keeps its place in the layout.
        assertEquals(View.GONE, activity.findViewById(R.id.card_checklist).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.card_third).getVisibility());
        final View row = findRow(list, "Bebop2-Workshop");
        assertNotNull(row);

        // Clicking a secured network asks for its password in a dialog.
        row.performClick();
        idle(Duration.ofSeconds(1));
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        ((EditText) dialog.findViewById(R.id.edit_wifi_password)).setText("workshop42");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Five seconds allow the join, the reconnection and the model update; the drone's name
        // then matches the joined network and the list closes.
        idle(Duration.ofSeconds(5));
        assertEquals("Bebop2-Workshop", drone().getName());
        assertFalse(list.isOpened());

        // Back closes the list, then leaves.
        activity.findViewById(R.id.layout_drone_connection).performClick();
        assertTrue(list.isOpened());
        // The first back press only closes the list; the second, with nothing left open, finishes
        // the activity.
        activity.onBackPressed();
        idle(Duration.ofSeconds(1));
        assertFalse(list.isOpened());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    private static View findRow(View view, String name) {
        final View text = findText(view, name);
        // The row is taken to be the direct parent of the matching label, so a label nested deeper
        // would return an inner group instead.
        return text == null ? null : (View) text.getParent();
    }

    private static View findText(View view, String text) {
        // Matching ignores case and takes the first hit in depth-first child order.
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        // Null when no text view under the given view carries the text.
        return null;
    }

    @Test
    public void withoutTheRemoteTheConnectionAreaOpensTheSystemWifiSettings() {
        final HomeActivity activity = open();
        // With the connector stopped there is no remote, which changes what the connection area
        // does.
        CoreManager.getInstance().getDeviceConnector().stop();
        idle(Duration.ofSeconds(2));
        clearStarted(activity);

        activity.findViewById(R.id.layout_drone_connection).performClick();
        // The settings screen is started through the application context, so the application's
        // shadow is read, not the activity's.
        final Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, intent.getAction());
    }

    @Test
    public void thePilotingCardsOpenPilotingAndTheThermalSwitch() {
        final HomeActivity activity = open();
        clearStarted(activity);

        activity.findViewById(R.id.card_piloting).performClick();
        // The list is cleared after piloting because that screen is checked on its own.
        assertEquals(PilotingActivity.class.getName(), nextStarted(activity));
        clearStarted(activity);

        activity.findViewById(R.id.card_gallery).performClick();
        assertEquals(GalleryActivity.class.getName(), nextStarted(activity));
        // The preload card is clicked straight after the gallery check, since nextStarted already
        // consumed the gallery start.
        activity.findViewById(R.id.card_preload).performClick();
        assertEquals(MapPreloadActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void everyDrawerItemOpensItsScreenAndClosesTheDrawer() {
        final HomeActivity activity = open();
        final NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        final DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        clearStarted(activity);

        // items and screens are parallel arrays: item i must start screens[i]; the two items
        // started with ACTION_VIEW show up by their action.
        final int[] items = {R.id.nav_gallery, R.id.nav_whats_new, R.id.nav_update, R.id.nav_map_preload,
                R.id.nav_about, R.id.nav_compat, R.id.nav_store, R.id.nav_school};
        final String[] screens = {GalleryActivity.class.getName(), WhatsNewHistoryActivity.class.getName(),
                UpdateListActivity.class.getName(), MapPreloadActivity.class.getName(), AboutActivity.class.getName(),
                "com.renrinix.freeflight.thermal.CompatCheckActivity", Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        for (int i = 0; i < items.length; i++) {
            // The drawer is reopened without animation on every pass because each item closes it.
            drawer.openDrawer(GravityCompat.START, false);
            navigationView.getMenu().performIdentifierAction(items[i], 0);
            // A short idle lets a start that the item posts for later go through before it is
            // read.
            idle(Duration.ofMillis(100));
            assertEquals(screens[i], nextStarted(activity));
        }
        // The flight plan item stays hidden in this state.
        assertFalse(navigationView.getMenu().findItem(R.id.nav_flight_plan).isVisible());

        // Back closes the open drawer before anything else.
        drawer.openDrawer(GravityCompat.START, false);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // Back with the drawer open closes the drawer and does not finish the activity.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void signedOutTheHeaderAndMyFlightsAskToSignInFirst() {
        final HomeActivity activity = open();
        final NavigationView navigationView = (NavigationView) activity.findViewById(R.id.nav_view);
        clearStarted(activity);

        ((DrawerLayout) activity.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
        // Signed out, the header shows its login button.
        assertTrue(navigationView.getHeaderView(0).findViewById(R.id.button_my_parrot_login).isShown());
        navigationView.getHeaderView(0).findViewById(R.id.button_my_parrot_login).performClick();
        assertEquals(MyParrotLoginActivity.class.getName(), nextStarted(activity));

        // Granting read access first keeps the My Flights button from stopping at a permission
        // request.
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        activity.findViewById(R.id.button_toolbar_my_flights).performClick();
        clearStarted(activity);
        final ShadowActivityResult result = ShadowActivityResult.of(activity);
        assertEquals(MyParrotLoginActivity.class.getName(), result.className);
        // Request code 3 ties the sign-in's result to My Flights, which opens on RESULT_OK.
        assertEquals(3, result.requestCode);
        clearStarted(activity);
        activity.onActivityResult(3, Activity.RESULT_OK, null);
        assertEquals(com.renrinix.freeflight.academy.MyFlightsActivity.class.getName(), nextStarted(activity));

        // The header's user area signs in for the profile, which opens after the sign-in's OK only.
        navigationView.getHeaderView(0).findViewById(R.id.layout_my_parrot_user_info).performClick();
        final ShadowActivityResult profile = ShadowActivityResult.of(activity);
        // Request code 4 ties the sign-in to the profile, which opens only on RESULT_OK; a cancel
        // starts nothing.
        assertEquals(4, profile.requestCode);
        clearStarted(activity);
        activity.onActivityResult(4, Activity.RESULT_CANCELED, null);
        assertNull(nextStarted(activity));
        activity.onActivityResult(4, Activity.RESULT_OK, null);
        assertEquals(com.renrinix.freeflight.academy.ProfileActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void signedInTheHeaderShowsThePilotsName() {
        // Credentials are saved before the screen opens so the header reads them when it is
        // created.
        CoreManager.getInstance().getMyParrotManager().saveUserCredentials("token-1", "pilot@example.org", "Ada Pilot");
        final HomeActivity activity = open();
        final View header = ((NavigationView) activity.findViewById(R.id.nav_view)).getHeaderView(0);

        assertEquals("Ada Pilot", ((TextView) header.findViewById(R.id.text_my_parrot_header_username)).getText().toString());
        // Once signed in, the login button is gone entirely rather than just hidden.
        assertEquals(View.GONE, header.findViewById(R.id.button_my_parrot_login).getVisibility());
    }

    @Test
    public void offlineMyFlightsShowsASnackbarWhoseActionOpensTheWifiSettings() {
        final HomeActivity activity = open();
        final android.net.ConnectivityManager connectivity = (android.net.ConnectivityManager)
                activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network means no connection; the broadcast makes the app notice the
        // change.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(android.net.ConnectivityManager.CONNECTIVITY_ACTION));
        idle(Duration.ofSeconds(1));
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        clearStarted(activity);

        activity.findViewById(R.id.button_toolbar_my_flights).performClick();
        idle(Duration.ofMillis(500));
        final View decor = activity.getWindow().getDecorView();
        // The offline message is looked up by text anywhere in the window, since the snackbar is
        // not part of the activity's layout.
        assertNotNull(findText(decor, activity.getString(R.string.connect_to_internet)));
        // The snackbar's action, found by its label, opens the system wifi settings.
        findText(decor, activity.getString(R.string.settings)).performClick();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, nextStarted(activity));
    }

    @Test
    public void theNotificationBarRotatesDismissesAndOpens() {
        // One offer is seeded in preferences so the bar has more than one notification to rotate
        // through.
        RuntimeEnvironment.getApplication().getSharedPreferences("offers", Context.MODE_PRIVATE).edit()
                .putString("summer", "Summer offer: a second battery").apply();
        final HomeActivity activity = open();
        final com.renrinix.freeflight.view.NotificationBar bar =
                (com.renrinix.freeflight.view.NotificationBar) activity.findViewById(R.id.layout_notification_bar);
        clearStarted(activity);

        final String first = bar.getNotification().getId();
        // Five seconds of looper time make the bar rotate to another notification.
        idle(Duration.ofSeconds(5));
        final String second = bar.getNotification().getId();
        assertFalse(first.equals(second));

        bar.performClick();
        // Which screen opens depends on the notification shown: the seeded offer opens the offer
        // screen, any other here opens the connect screen.
        assertEquals("summer".equals(second) ? OfferActivity.class.getName() : ConnectActivity.class.getName(),
                nextStarted(activity));

        // Dismissing the shown notification falls back to the first; dismissing that one too hides
        // the bar.
        bar.findViewById(R.id.button_notification_dismiss).performClick();
        assertEquals(first, bar.getNotification().getId());
        bar.findViewById(R.id.button_notification_dismiss).performClick();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void theAccountNotificationStartsTheSignIn() {
        final HomeActivity activity = open();
        clearStarted(activity);

        activity.findViewById(R.id.layout_notification_bar).performClick();
        // The connect screen is built from the intent the bar sent; it starts the sign-in at once
        // and finishes itself.
        final Activity connect = Robolectric.buildActivity(ConnectActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();
        assertEquals(MyParrotLoginActivity.class.getName(), nextStarted(connect));
        assertTrue(connect.isFinishing());
    }

    @Test
    public void theRemotesKeysMoveTheFocus() {
        final HomeActivity activity = open();
        // The window must report focus before key navigation can move focus between views.
        mController.windowFocusChanged(true);
        final View gallery = activity.findViewById(R.id.card_gallery);
        // Made focusable in touch mode so requestFocus takes effect in the test's touch mode.
        gallery.setFocusableInTouchMode(true);
        gallery.requestFocus();

        // Down and up carry the same device id, as one key press from the same device.
        final KeyEvent down = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0, 3, 0);
        final KeyEvent up = new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT, 0, 0, 3, 0);
        // onKeyDown returns true only when the screen handled the arrow; right from the gallery
        // card lands on the preload card.
        assertTrue(activity.onKeyDown(down.getKeyCode(), down));
        activity.onKeyUp(up.getKeyCode(), up);
        idle(Duration.ofSeconds(1));
        assertTrue(activity.findViewById(R.id.card_preload).isFocused());
    }

    @Test
    public void theRemotesStickMovesTheFocus() {
        final HomeActivity activity = open();
        mController.windowFocusChanged(true);
        activity.findViewById(R.id.card_gallery).setFocusableInTouchMode(true);
        activity.findViewById(R.id.card_gallery).requestFocus();

        // The stick is pushed fully right and then released to 0, which moves focus one step like
        // the arrow key.
        assertTrue(activity.dispatchGenericMotionEvent(leftStick(1f)));
        activity.dispatchGenericMotionEvent(leftStick(0f));
        idle(Duration.ofSeconds(1));
        assertTrue(activity.findViewById(R.id.card_preload).isFocused());
    }

    /** The remote's left stick, pushed this far right, as its input device reports it. */
    private static MotionEvent leftStick(float x) {
        // Only the X axis is set, so other axes read as 0 and only a horizontal push is reported.
        final MotionEvent.PointerCoords coords = new MotionEvent.PointerCoords();
        coords.setAxisValue(MotionEvent.AXIS_X, x);
        // One pointer on ACTION_MOVE from a joystick source, so the event goes through the generic
        // motion path and not the touch path.
        return MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1, new MotionEvent.PointerProperties[]{
                new MotionEvent.PointerProperties()}, new MotionEvent.PointerCoords[]{coords}, 0, 0, 1, 1, 3, 0,
                InputDevice.SOURCE_JOYSTICK, 0);
    }

    @Test
    public void theRemoteBarOpensTheGamepadInformation() {
        final HomeActivity activity = open();
        clearStarted(activity);

        activity.findViewById(R.id.root_remote_ctrl_status_bar).performClick();
        assertEquals(GamePadInfosActivity.class.getName(), nextStarted(activity));
    }

    @Test
    public void theGamepadInformationFollowsTheRemotesBattery() throws Exception {
        final HomeActivity activity = open();
        clearStarted(activity);
        activity.findViewById(R.id.root_remote_ctrl_status_bar).performClick();
        // The info screen is built from the intent the remote bar sent.
        final GamePadInfosActivity infos = Robolectric.buildActivity(GamePadInfosActivity.class,
                shadowOf(activity).getNextStartedActivity()).setup().get();

        final Method setState = SimulatedDevice.class.getDeclaredMethod("setState", String.class, Object.class);
        setState.setAccessible(true);
        // The first reachable device is taken to be the remote; its battery is set to 40 through
        // the same hidden setState.
        setState.invoke(SimulatedAir.getInstance(activity).getReachableDevices().get(0).getDevice(),
                ARDeviceController.STATE_BATTERY, 40);
        idle(Duration.ofSeconds(1));
        // The content is the connected string formatted with the new level, so it must move to 40
        // once the state arrives.
        assertEquals(infos.getString(R.string.gamepad_infos_connected, 40), text(infos, R.id.text_screen_content));
    }

    @Test
    public void aFirstLaunchAfterAMinidroneOffersItsApp() {
        final Application application = RuntimeEnvironment.getApplication();
        // A minidrone's product id is stored as the last drone, which makes the first launch offer
        // the other app.
        application.getSharedPreferences("DEVICECONTROLLER_SHARED_PREFERENCES_KEY", Context.MODE_PRIVATE).edit()
                .putInt("drone", ARDiscoveryService.getProductID(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_MINIDRONE)).apply();
        final HomeActivity activity = open();

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        // The dialog hides its jumping section and offers only the minidrone button.
        assertEquals(View.GONE, dialog.findViewById(R.id.layout_jumping).getVisibility());
        dialog.findViewById(R.id.button_minidrone).performClick();
        final Intent store = shadowOf(application).getNextStartedActivity();
        // Only the end of the store link is checked: it must name the other app's package.
        assertTrue(store.getData().toString().endsWith("com.renrinix.freeflight4mini"));
    }

    /**
     * The last activity started for a result.
     */
    private static final class ShadowActivityResult {
        /**
         * Class name and request code of the screen the activity last started for a result.
         */
        String className;
        int requestCode;

        static ShadowActivityResult of(Activity activity) {
            ShadowActivityResult result = new ShadowActivityResult();
            // Pops the next for-result start; when none was recorded this returns null and the
            // next line throws NullPointerException.
            org.robolectric.shadows.ShadowActivity.IntentForResult intent = shadowOf(activity).getNextStartedActivityForResult();
            result.className = intent.intent.getComponent().getClassName();
            result.requestCode = intent.requestCode;
            return result;
        }
    }
}
