/*
 * Tests firmware update checks against a local UpdateServer. The server serves a JSON file of each
 * product id's latest version and blacklisted versions, and that file can be rewritten between
 * checks. Three paths are covered: a system-started sync through SyncService's adapter binder, the
 * update screen's manual check with its hourly limit and forceNextUpdateCheck, and
 * UpdateSyncable.checkUpdates called directly. Results are read from the "firmware_checker"
 * preferences and from a count of blacklist-update broadcasts, whose receiver is registered in
 * setUp.
 */
package com.renrinix.freeflight.update;

import android.accounts.Account;
import android.app.Activity;
import android.accounts.AccountManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ISyncAdapter;
import android.content.ISyncContext;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.BuildConfig;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.util.FirmwareVersionChecker;
import com.renrinix.freeflight.util.sync.SyncRunner;
import com.renrinix.freeflight.util.sync.SyncService;
import com.renrinix.servers.UpdateServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UpdateSyncableTest {

    private static final ARDISCOVERY_PRODUCT_ENUM BEBOP_2 = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2;
    private static final ARDISCOVERY_PRODUCT_ENUM SKYCONTROLLER_2 = ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2;
    /**
     * "firmwares" maps a product id to its latest version, and "blacklist" maps an id to versions
     * whose update is mandatory.
     */
    private static final String DATA = "{\"firmwares\": {\"0901\": \"2.4.10\", \"0903\": \"1.8.4\", \"090c\": \"4.7.1\","
            + " \"090e\": \"1.0.3\", \"090f\": \"1.1.0\", \"0912\": \"1.0.5\"},"
            + " \"blacklist\": {\"090c\": [\"4.0.6\", \"4.0.5\"], \"090f\": [\"1.0.2\"]}}";

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mPrefs = mContext.getSharedPreferences("firmware_checker", Context.MODE_PRIVATE);
    /**
     * A one-element array, so the anonymous receiver can increment a count the test reads.
     */
    private final int[] mBroadcasts = new int[1];
    private File mData;
    private UpdateServer mServer;

    @Before
    public void setUp() throws Exception {
        // A new data file per test, served by a new server; tearDown stops the server and deletes
        // the file.
        mData = File.createTempFile("update_server", ".json");
        writeData(DATA);
        mServer = new UpdateServer(mData);
        mServer.start();
        // Counts every local broadcast of BLACKLIST_UPDATED_INTENT_FILTER during the test.
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                mBroadcasts[0]++;
            }
        }, new IntentFilter(UpdateSyncable.BLACKLIST_UPDATED_INTENT_FILTER));
    }

    @After
    public void tearDown() {
        mServer.stop();
        mData.delete();
    }

    @Test
    public void theSystemsSyncOfTheAppsAccountStoresVersionsAndBlacklistAndTellsTheHomeScreen() throws Exception {
        // The start set up the sync account, synced once a day.
        Account account = SyncRunner.getAccount(mContext);
        // The app's start left exactly one account of the sync type, and it is the one SyncRunner
        // gives.
        assertEquals(Collections.singletonList(account),
                Arrays.asList(AccountManager.get(mContext).getAccountsByType(BuildConfig.SYNC_ACCOUNT_TYPE)));
        assertTrue(ContentResolver.getSyncAutomatically(account, SyncRunner.AUTHORITY));
        assertEquals(1, ContentResolver.getPeriodicSyncs(account, SyncRunner.AUTHORITY).size());

        // The system binds the sync service and starts a sync on its adapter.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Binding with the sync adapter action returns the adapter's binder, which is driven here
        // as the system would drive it.
        ISyncAdapter adapter = ISyncAdapter.Stub.asInterface(
                Robolectric.buildService(SyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter")));
        // onFinished hands the single result over through this queue.
        final BlockingQueue<SyncResult> results = new ArrayBlockingQueue<>(1);
        adapter.startSync(new ISyncContext.Stub() {
            @Override
            public void sendHeartbeat() {
            }

            @Override
            public void onFinished(SyncResult result) {
                results.add(result);
            }
        }, SyncRunner.AUTHORITY, account, new Bundle());
        SyncResult result = null;
        // Waits up to 200 rounds of 100 ms, idling the main looper each time so posted work can
        // run.
        for (int i = 0; i < 200 && result == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            result = results.poll(100, TimeUnit.MILLISECONDS);
        }
        assertNotNull(result);
        assertFalse(result.hasError());

        // The simulated remote, known from the start, runs 1.0.9: an update is known, and it is not
        // a blacklisted version.
        assertTrue(FirmwareVersionChecker.shouldUpdateProduct(mContext, SKYCONTROLLER_2, "1.0.9"));
        assertFalse(FirmwareVersionChecker.isProductUpdateMandatory(mContext, SKYCONTROLLER_2, "1.0.9"));
        assertTrue(FirmwareVersionChecker.isProductUpdateMandatory(mContext, SKYCONTROLLER_2, "1.0.2"));
        assertFalse(FirmwareVersionChecker.shouldUpdateProduct(mContext, SKYCONTROLLER_2, "1.1.0"));
        shadowOf(Looper.getMainLooper()).idle();
        // The successful sync sent exactly one blacklist broadcast and stored its timestamp.
        assertEquals(1, mBroadcasts[0]);
        assertTrue(mPrefs.contains("last_successful_versions_update"));
    }

    @Test
    public void theUpdateScreensManualCheckShowsTheLatestFirmwareAndRunsOnceAnHourUnlessForced() throws Exception {
        // The drone is made known so the update screen lists it under its name.
        CoreManager.getInstance().getUserSettings().addKnownDrone("PI040409", BEBOP_2, "Bebop2-Thermal");
        assertEquals("Bebop2-Thermal: latest firmware 4.7.1", openUpdateScreen().getItemAtPosition(0));
        // The server now reports 4.8.0 for the drone.
        writeData(DATA.replace("4.7.1", "4.8.0"));

        // A second check within the hour is skipped, so the screen still shows the stored 4.7.1.
        assertEquals("Bebop2-Thermal: latest firmware 4.7.1", openUpdateScreen().getItemAtPosition(0));

        // The forced check runs despite the hourly limit and picks up 4.8.0.
        UpdateSyncable.forceNextUpdateCheck(mContext);
        assertEquals("Bebop2-Thermal: latest firmware 4.8.0", openUpdateScreen().getItemAtPosition(0));
    }

    /** Opens the update screen and waits for its check; gives its product list. */
    private ListView openUpdateScreen() throws Exception {
        // Waits up to 200 rounds of 50 ms for the status to stop reading "checking", then requires
        // it to read "checked".
        Activity screen = Robolectric.buildActivity(UpdateListActivity.class).setup().get();
        TextView status = (TextView) screen.findViewById(R.id.textview_update_list_status);
        for (int i = 0; i < 200 && status.getText().toString().equals(screen.getString(R.string.update_list_checking)); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(screen.getString(R.string.update_list_checked), status.getText().toString());
        return (ListView) screen.findViewById(R.id.listview_update_list);
    }

    @Test
    public void onlyKnownProductsAreCheckedAndAFailedOneLeavesTheTimestampAndBlacklistUnset() throws Exception {
        CoreManager.getInstance().getUserSettings().addKnownDrone("PI040409", BEBOP_2, "Bebop2-Thermal");
        // A remote whose check fails in this test, making checkUpdates return false.
        CoreManager.getInstance().getUserSettings().addKnownRemoteCtrl("PI040416", ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_NG, "SC3");

        assertFalse(new UpdateSyncable().checkUpdates(mContext, true));
        // The drone's version is stored, the unknown remote failed, and so nothing else ran.
        assertEquals("4.7.1", mPrefs.getString(FirmwareVersionChecker.getFirmwareSharedPrefNameFromProduct(BEBOP_2), null));
        // "0901" has a latest version in the data, yet nothing is stored for ARDRONE, because only
        // known products are checked.
        assertFalse(mPrefs.contains(FirmwareVersionChecker.getFirmwareSharedPrefNameFromProduct(
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE)));
        // A failed check skips the blacklist, the success timestamp and the broadcast.
        assertFalse(mPrefs.contains(FirmwareVersionChecker.getBlacklistSharedPrefNameFromProduct(BEBOP_2)));
        assertFalse(mPrefs.contains("last_successful_versions_update"));
        assertEquals(0, mBroadcasts[0]);
    }

    @Test
    public void aBlacklistReplacesTheStoredOneAndABadOneStoresNothing() throws Exception {
        CoreManager.getInstance().getUserSettings().addKnownDrone("PI040409", BEBOP_2, "Bebop2-Thermal");
        String key = FirmwareVersionChecker.getBlacklistSharedPrefNameFromProduct(BEBOP_2);
        // A stale blacklist, stored first, must be replaced rather than merged.
        mPrefs.edit().putStringSet(key, new HashSet<>(Collections.singletonList("3.9.0"))).apply();
        assertTrue(new UpdateSyncable().checkUpdates(mContext, false));
        // Only the data's two "090c" versions remain; 3.9.0 is gone.
        assertEquals(new HashSet<>(Arrays.asList("4.0.6", "4.0.5")), mPrefs.getStringSet(key, null));

        // A blacklist whose second product has no array: the first product is not stored either.
        writeData(DATA.replace("\"blacklist\": {", "\"blacklist\": {\"0901\": [\"2.0.0\"], \"0903\": 5, "));
        // Forced so the hourly limit does not skip this check.
        UpdateSyncable.forceNextUpdateCheck(mContext);
        assertFalse(new UpdateSyncable().checkUpdates(mContext, false));
        assertFalse(mPrefs.contains(FirmwareVersionChecker.getBlacklistSharedPrefNameFromProduct(
                ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_ARDRONE)));
        // forceNextUpdateCheck followed by a failed check leaves no success timestamp.
        assertFalse(mPrefs.contains("last_successful_versions_update"));
    }

    /**
     * Overwrites the file the server reads, so the next check sees the new data.
     */
    private void writeData(String data) throws Exception {
        Files.write(mData.toPath(), data.getBytes(StandardCharsets.UTF_8));
    }
}
