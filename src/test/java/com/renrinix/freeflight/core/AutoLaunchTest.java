/*
 * Drives the application core against simulated devices under Robolectric and checks which screen
 * the auto-launch manager starts, and when. Each test sets up preferences (FPV auto-launch,
 * firmware blacklist, the drone's auto-country setting, network country), builds HomeActivity
 * through its lifecycle and advances the main looper clock so the simulated drone connects; it
 * then reads started intents in order through nextStarted. Several tests move activities between
 * paused and resumed to check that a launch waits while home is hidden and is dropped while
 * piloting is already shown. The last two tests follow the embedded firmware copy and the forced
 * update through to the drone's return.
 */
package com.renrinix.freeflight.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.arsdk.arcontroller.ARDeviceController;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.arsdk.simulator.SimulatedDrone;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.gamepad.GamePadManager;
import com.renrinix.freeflight.home.HomeActivity;
import com.renrinix.freeflight.myparrot.MyParrotLoginActivity;
import com.renrinix.freeflight.piloting.PilotingActivity;
import com.renrinix.freeflight.piloting.model.WifiCountry;
import com.renrinix.freeflight.start.CountryChoiceActivity;
import com.renrinix.freeflight.update.ForceUpdateActivity;
import com.renrinix.freeflight.update.UpdaterActivity;
import com.renrinix.freeflight.update.task.EmbeddedFirmwareCopyTask;
import com.renrinix.freeflight.update.task.ObbEmbeddedFirmwareCopyTask;
import com.renrinix.freeflight.util.FirmwareVersionChecker;
import com.renrinix.freeflight.util.concurrent.ExecutorStore;
import com.renrinix.freeflight.whatsnew.WhatsNewActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The screens the app opens by itself as the simulated drone connects behind its remote: the
 * application starts the core, home is shown, and the auto-launch manager picks the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class AutoLaunchTest {

    @After
    public void tearDown() {
        CoreManager.getInstance().getDeviceConnector().stop();
        // Idling after stop lets disconnection work posted to the main looper run before the
        // simulated devices are reset.
        idle(Duration.ofSeconds(1));
        SimulatedAir.reset();
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static AutoLaunchManager autoLaunchManager() {
        return CoreManager.getInstance().getAutoLaunchManager();
    }

    private static GamePadManager gamePadManager() {
        return CoreManager.getInstance().getGamePadManager();
    }

    private static SimulatedDrone thermalDrone() {
        // A drone by this name must exist in the simulated air; tests that change its settings
        // reach it through this lookup.
        return SimulatedAir.getInstance(app()).findDrone("Bebop2-Thermal");
    }

    private static void enableFpvAutoLaunch() {
        autoLaunchManager().getFpvStatePreference().setFpvAutoLaunchEnabled(true);
        // A short idle so whatever the preference change posts to the main looper has run before
        // the test goes on.
        idle(Duration.ofMillis(10));
    }

    private static void blacklistDroneFirmware(String... versions) {
        // Replaces the whole blacklist for this product with the given versions, so a later call
        // drops earlier entries; commit makes the write synchronous.
        app().getSharedPreferences("firmware_checker", Context.MODE_PRIVATE).edit()
                .putStringSet(FirmwareVersionChecker.getBlacklistSharedPrefNameFromProduct(
                        ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2),
                        new java.util.HashSet<>(java.util.Arrays.asList(versions)))
                .commit();
    }

    /**
     * @return the next screen started, leaving out What's New and its history, which home opens
     * for a new user
     */
    private static Intent nextStarted() {
        // Matching is by package prefix, so every screen in the What's New package is skipped
        // however many are queued; a null result ends the loop.
        Intent intent;
        do {
            intent = shadowOf(app()).getNextStartedActivity();
        } while (intent != null && intent.getComponent() != null
                && intent.getComponent().getClassName().startsWith(WhatsNewActivity.class.getPackage().getName()));
        return intent;
    }

    private static void assertStarted(Class<? extends Activity> expected, Intent intent) {
        assertNotNull("nothing started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void withFpvAutoLaunchOnConnectingWhileHomeIsShownOpensPilotingInFpvMode() {
        enableFpvAutoLaunch();
        Robolectric.buildActivity(HomeActivity.class).setup();
        // Right after setup the drone has not connected yet, so nothing starts until the clock
        // moves on.
        assertNull(nextStarted());

        // Two seconds of looper time is what these tests allow for the simulated drone to connect
        // behind the remote.
        idle(Duration.ofSeconds(2));

        Intent intent = nextStarted();
        assertStarted(PilotingActivity.class, intent);
        // Both extras are read with -1 as default, so a missing extra fails the comparison.
        assertEquals(1, intent.getIntExtra(PilotingActivity.KEY_LAUNCH_MODE, -1));
        assertEquals(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2.getValue(),
                intent.getIntExtra(PilotingActivity.KEY_EXTRA_PRODUCT, -1));
        // Started through the application rather than an activity, the intent must carry
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        // Exactly one launch: a second piloting start would show up here.
        assertNull(nextStarted());
    }

    @Test
    public void nothingOpensBeforeHomeHasBeenShownNorWhileTheAppIsInTheBackground() {
        enableFpvAutoLaunch();
        // The drone connects while no home exists, and the launch is held instead of started.
        idle(Duration.ofSeconds(2));
        assertNull(nextStarted());

        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        // Home appearing releases the held launch during its setup.
        assertStarted(PilotingActivity.class, nextStarted());

        // Home goes to the background; the drone drops and comes back meanwhile.
        home.pause().stop();
        // Unplugging and replugging the accessory makes the drone drop and reconnect while home is
        // stopped.
        SimulatedAir.getInstance(app()).setUsbAccessoryPlugged(false);
        idle(Duration.ofSeconds(1));
        SimulatedAir.getInstance(app()).setUsbAccessoryPlugged(true);
        idle(Duration.ofSeconds(2));
        // The connector is back in state 5, so the reconnection did happen while the app was in
        // the background, yet nothing was started.
        assertEquals(5, CoreManager.getInstance().getDeviceConnector().getDeviceState());
        assertNull(nextStarted());

        // Bringing home back to the foreground releases the launch armed by the reconnection.
        home.restart().start().resume();
        assertStarted(PilotingActivity.class, nextStarted());
    }

    @Test
    public void aBlacklistedDroneFirmwareOpensTheForcedUpdateFirstAndLocksTheGamepadMode() {
        enableFpvAutoLaunch();
        // Blacklists the version the simulated drone runs, as the forced update below shows.
        blacklistDroneFirmware("4.4.2");
        Robolectric.buildActivity(HomeActivity.class).setup();

        idle(Duration.ofSeconds(2));

        Intent intent = nextStarted();
        assertStarted(ForceUpdateActivity.class, intent);
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(nextStarted());
        // Gamepad mode 2 stays locked while the forced update is pending; later tests expect the
        // same mode to unlock once the blacklist no longer matches.
        assertTrue(gamePadManager().isGamePadModeLocked(2));
        // The manager also keeps the forced update as its pending intent, which later tests expect
        // to be cleared when the drone leaves the blacklist.
        assertStarted(ForceUpdateActivity.class, autoLaunchManager().getPendingIntent());

        // The forced update screen names the drone and leads to the updater.
        ForceUpdateActivity forceUpdate = Robolectric.buildActivity(ForceUpdateActivity.class, intent).setup().get();
        // The message must name the connected product.
        assertTrue(((TextView) forceUpdate.findViewById(R.id.force_update_message)).getText().toString().contains("Bebop 2"));
        assertNull(nextStarted());
        forceUpdate.findViewById(R.id.force_update_button).performClick();
        // The button starts the updater and finishes the forced-update screen.
        assertStarted(UpdaterActivity.class, nextStarted());
        assertTrue(forceUpdate.isFinishing());
    }

    @Test
    public void aBlacklistArrivingWhileConnectedOpensTheForcedUpdateAndAnUpdatedListUnlocks() {
        // No FPV auto-launch here, so connecting opens nothing and the gamepad stays unlocked.
        Robolectric.buildActivity(HomeActivity.class).setup();
        idle(Duration.ofSeconds(2));
        assertNull(nextStarted());
        assertFalse(gamePadManager().isGamePadModeLocked(2));

        blacklistDroneFirmware("4.4.2");
        // The broadcast makes the app re-check the blacklist without a reconnection; the short
        // idle lets the local broadcast be delivered.
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.renrinix.freeflight3.blacklist_updated"));
        idle(Duration.ofMillis(10));
        assertStarted(ForceUpdateActivity.class, nextStarted());
        assertTrue(gamePadManager().isGamePadModeLocked(2));

        // A list without the drone's version must undo both effects, unlocking the gamepad and
        // clearing the pending forced update, without starting any screen.
        blacklistDroneFirmware("4.3.0");
        LocalBroadcastManager.getInstance(app()).sendBroadcast(new Intent("com.renrinix.freeflight3.blacklist_updated"));
        idle(Duration.ofMillis(10));
        assertFalse(gamePadManager().isGamePadModeLocked(2));
        assertNull(autoLaunchManager().getPendingIntent());
        assertNull(nextStarted());
    }

    @Test
    public void anAutoCountryDroneOpensTheCountryChoiceFirstAndTheChosenCountryReachesTheDrone() {
        enableFpvAutoLaunch();
        // Turning on the drone's automatic Wi-Fi country before it connects is what puts the
        // country choice first.
        thermalDrone().onCommand(ARDeviceController.COMMAND_SET_SETTING,
                new Object[]{ARDeviceController.STATE_WIFI_AUTO_COUNTRY, true});
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();

        idle(Duration.ofSeconds(2));

        Intent intent = nextStarted();
        assertStarted(CountryChoiceActivity.class, intent);
        assertNull(nextStarted());

        // Piloting waits while the country screen is on top.
        home.pause();
        ActivityController<CountryChoiceActivity> choice = Robolectric.buildActivity(CountryChoiceActivity.class, intent).setup();
        assertNull(nextStarted());

        ListView list = (ListView) choice.get().findViewById(R.id.country_choice_list);
        // The row index is the enum position, so the test relies on the list showing every
        // WifiCountry in declaration order.
        int us = java.util.Arrays.asList(WifiCountry.values()).indexOf(WifiCountry.WIFI_COUNTRY_US);
        list.performItemClick(list.getAdapter().getView(us, null, list), us, us);
        // The idle lets the chosen country reach the simulated drone before its state is read.
        idle(Duration.ofMillis(100));
        assertTrue(choice.get().isFinishing());
        assertEquals("US", thermalDrone().getState(ARDeviceController.STATE_WIFI_COUNTRY));
        // Choosing a country also turns the drone's auto-country setting off.
        assertEquals(false, thermalDrone().getState(ARDeviceController.STATE_WIFI_AUTO_COUNTRY));

        // Back on home, the pending piloting opens.
        choice.pause();
        home.resume();
        // Resuming home releases the piloting launch queued behind the country choice.
        assertStarted(PilotingActivity.class, nextStarted());
    }

    @Test
    public void theCountryChoiceComesBeforeTheForcedUpdateWhichWaitsBehindIt() {
        // No FPV auto-launch here: only the country choice and the forced update are queued, and
        // the order of their starts is what is checked.
        blacklistDroneFirmware("4.4.2");
        thermalDrone().onCommand(ARDeviceController.COMMAND_SET_SETTING,
                new Object[]{ARDeviceController.STATE_WIFI_AUTO_COUNTRY, true});
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(Duration.ofSeconds(2));

        Intent intent = nextStarted();
        assertStarted(CountryChoiceActivity.class, intent);
        assertNull(nextStarted());
        home.pause();
        ActivityController<CountryChoiceActivity> choice = Robolectric.buildActivity(CountryChoiceActivity.class, intent).setup();
        assertNull(nextStarted());

        choice.pause();
        home.resume();
        // The forced update waited behind the country choice and starts only once home is back.
        assertStarted(ForceUpdateActivity.class, nextStarted());
    }

    @Test
    public void inChinaWithoutARegisteredDronePilotingStartsWithTheSignIn() {
        // The piloting intent below is expected to depend on the network country reported by the
        // telephony shadow.
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("cn");
        idle(Duration.ofSeconds(2));

        // getStartingIntent can return an intent for another screen than piloting; here it must be
        // the sign-in screen asking for internet, with gamepad mode 1 locked.
        Intent intent = PilotingActivity.getStartingIntent(app(), ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2, true, 0);

        assertStarted(MyParrotLoginActivity.class, intent);
        assertTrue(intent.getBooleanExtra(AutoLaunchManager.KEY_INTERNET_NEEDED, false));
        assertTrue(gamePadManager().isGamePadModeLocked(1));
    }

    @Test
    public void outsideChinaPilotingStartsAsAsked() {
        shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("fr");
        idle(Duration.ofSeconds(2));

        Intent intent = PilotingActivity.getStartingIntent(app(), ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2, true, 0);

        // The same call with another country returns the piloting intent itself and leaves gamepad
        // mode 1 unlocked.
        assertStarted(PilotingActivity.class, intent);
        assertFalse(gamePadManager().isGamePadModeLocked(1));
    }

    @Test
    public void turningFpvOnNeverLaunchesAtOnceAndPilotingOnScreenDropsTheLaunch() {
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(Duration.ofSeconds(2));
        // Enabling FPV after the drone has connected only stores a pending piloting launch;
        // nothing starts at that moment.
        enableFpvAutoLaunch();
        assertNull(nextStarted());
        assertStarted(PilotingActivity.class, autoLaunchManager().getPendingIntent());

        home.pause();
        ActivityController<PilotingActivity> piloting = Robolectric.buildActivity(PilotingActivity.class,
                PilotingActivity.getStartingIntent(app(), ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                        ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2, false, 1)).setup();
        // A connector change re-arms the launch, but piloting is on screen already.
        SimulatedAir.getInstance(app()).setUsbAccessoryPlugged(false);
        idle(Duration.ofSeconds(1));
        SimulatedAir.getInstance(app()).setUsbAccessoryPlugged(true);
        idle(Duration.ofSeconds(2));
        // The reconnection arms a new launch, but with piloting on screen it is dropped instead of
        // starting a second piloting.
        assertNull(nextStarted());

        // The launch was dropped, not kept for later.
        piloting.pause();
        home.resume();
        // Resuming home finds no held launch, showing it was discarded rather than deferred.
        assertNull(nextStarted());
    }

    @Test
    public void theExpansionFileTaskExtractsItsFirmwaresAndTellsEachListener() throws Exception {
        final File obbDir = new File(app().getFilesDir(), "obb");
        // Wraps the application so the task sees a private obb folder under the files directory;
        // getApplicationContext returns the wrapper itself so the override still applies if the
        // task asks for the application context.
        Context context = new ContextWrapper(app()) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public File getObbDir() {
                return obbDir;
            }
        };
        // The expansion-file path comes from the task class, so the zip is written exactly where
        // the task looks.
        File obb = ObbEmbeddedFirmwareCopyTask.getObbFile(context);
        obbDir.mkdirs();
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(obb));
        // A single four-byte firmware entry under firmwares/, checked afterwards by its length in
        // the firmware folder.
        zip.putNextEntry(new ZipEntry("firmwares/bebop2_updater.plf"));
        zip.write(new byte[]{1, 2, 3, 4});
        zip.closeEntry();
        zip.close();
        final List<Boolean> results = new ArrayList<>();
        EmbeddedFirmwareCopyTask.OnCompletionListener listener = new EmbeddedFirmwareCopyTask.OnCompletionListener() {
            @Override
            public void onEmbeddedFirmwareCopyCompleted(boolean success) {
                results.add(success);
            }
        };
        EmbeddedFirmwareCopyTask.OnCompletionListener removed = new EmbeddedFirmwareCopyTask.OnCompletionListener() {
            @Override
            public void onEmbeddedFirmwareCopyCompleted(boolean success) {
                throw new AssertionError("removed listener told");
            }
        };

        ObbEmbeddedFirmwareCopyTask task = new ObbEmbeddedFirmwareCopyTask(context);
        task.setOnCompletionListener(listener);
        // A listener added and then removed must never be called; it throws if it is.
        task.setOnCompletionListener(removed);
        task.removeOnCompletionListener(removed);
        task.executeOnExecutor(ExecutorStore.getEmbeddedFirmwareCopyExecutor());
        // Draining the executor and then the main looper lets the completion callback, delivered
        // on the main thread, run before the asserts.
        waitFor(ExecutorStore.getEmbeddedFirmwareCopyExecutor());

        // Exactly one success report reaches the remaining listener.
        assertEquals(Collections.singletonList(true), results);
        File firmware = new File(EmbeddedFirmwareCopyTask.getFirmwareFolder(context), "bebop2_updater.plf");
        assertEquals(4, firmware.length());
    }

    /** Waits for the tasks given to the executor so far, then for what they posted to the main thread. */
    private static void waitFor(Executor executor) throws Exception {
        ((ExecutorService) executor).submit(new Callable<Void>() {
            // The task does nothing; its completion, awaited through get, is the point the caller
            // waits for. The cast requires the store to hand out an ExecutorService.
            @Override
            public Void call() {
                return null;
            }
        }).get();
        // Ten milliseconds of looper time then delivers what the finished tasks posted to the main
        // thread.
        idle(Duration.ofMillis(10));
    }

    @Test
    public void theForcedUpdateSendsTheShippedFirmwareAndTheDroneComesBackOnTheLatestVersion() throws Exception {
        blacklistDroneFirmware("4.4.2");
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class).setup();
        idle(Duration.ofSeconds(2));
        home.pause();
        ForceUpdateActivity forceUpdate = Robolectric.buildActivity(ForceUpdateActivity.class, nextStarted()).setup().get();
        forceUpdate.findViewById(R.id.force_update_button).performClick();

        // The updater copies the shipped firmware on one executor and sends it over FTP on
        // another; both are drained, then three seconds of looper time pass for the drone to come
        // back.
        UpdaterActivity updater = Robolectric.buildActivity(UpdaterActivity.class, nextStarted()).setup().get();
        waitFor(ExecutorStore.getEmbeddedFirmwareCopyExecutor());
        waitFor(ExecutorStore.getFtpDefaultExecutor());
        idle(Duration.ofSeconds(3));

        assertEquals(updater.getString(R.string.updater_sent, "Bebop 2"),
                ((TextView) updater.findViewById(R.id.updater_status)).getText().toString());
        // The model store must now report 4.7.1, the version the test expects after the shipped
        // firmware is sent, with the connector back in state 5.
        assertEquals("4.7.1", CoreManager.getInstance().getModelStore().getModel().getSoftwareVersion());
        assertEquals(5, CoreManager.getInstance().getDeviceConnector().getDeviceState());
        // With the new version off the blacklist, the gamepad lock and the pending forced update
        // are both cleared.
        assertFalse(gamePadManager().isGamePadModeLocked(2));
        assertNull(autoLaunchManager().getPendingIntent());
    }
}
