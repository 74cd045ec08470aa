/*
 * Exercises two app services on Robolectric's application and a set-up activity. UserSettings must
 * keep known drones and remote controllers so that a second instance, built on the same
 * application context, reads them back. PermissionChecker must ask the activity for missing
 * permissions and pass on an answer only when the request code is its own.
 */
package com.renrinix.freeflight.core;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.user.UserProduct;
import com.renrinix.freeflight.user.UserSettings;
import com.renrinix.freeflight.util.PermissionChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CoreServicesTest {

    @Test
    public void knownDronesAreKeptByUidAcrossRestartsAndTellListeners() {
        UserSettings settings = new UserSettings(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous listener change a captured local, which must be
        // effectively final, and so count its calls.
        final int[] changes = {0};
        settings.addOnUserDroneChangeListener(new UserSettings.OnUserDroneChangeListener() {
            @Override
            public void onChange() {
                changes[0]++;
            }
        });
        assertNull(settings.getCurrentDroneId());
        settings.addKnownDrone("PI040", ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, "Bebop2-1");
        settings.addKnownDrone("PI041", ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, "Bebop2-2");
        settings.addKnownDrone("PI040", ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2, "Renamed");
        settings.addKnownRemoteCtrl("SC2", ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2, "Sky");
        // Four add calls give three notifications, so at least one of them does not notify; only
        // the total is fixed here.
        assertEquals(3, changes[0]);

        // A fresh instance on the same application stands for the app after a restart: all it
        // knows must come from what the first instance stored.
        UserSettings restarted = new UserSettings(RuntimeEnvironment.getApplication());
        List<UserProduct> drones = restarted.getKnownDrones();
        // Two drones, not three: the repeated uid PI040 does not add an entry, and the entry at
        // index 0 carries the later name.
        assertEquals(2, drones.size());
        assertEquals("Renamed", drones.get(0).getName());
        // The current drone id, null before any add, is PI040 once read back.
        assertEquals("PI040", restarted.getCurrentDroneId());
        assertEquals(ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_SKYCONTROLLER_2, restarted.getKnownRemoteCtrls().get(0).getProduct());
    }

    @Test
    public void permissionCheckerAsksForMissingPermissionsAndPassesOnTheAnswer() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PermissionChecker checker = new PermissionChecker(activity);
        // Boolean rather than boolean, so that null can mean the listener has not been called yet.
        final Boolean[] answer = {null};
        checker.checkAndAskPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.R.string.ok}, android.R.string.ok, new PermissionChecker.Listener() {
                    @Override
                    public void onPermissionsChanged(boolean allGranted, Map<String, Boolean> permissionsDetail) {
                        answer[0] = allGranted;
                    }
                });
        // The permission is not granted, so the check gives no answer yet; it asks the activity
        // instead, and the activity's shadow records the request.
        assertNull(answer[0]);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);

        // An answer to another request is not this one's.
        checker.onRequestPermissionsResult(request.requestCode + 1, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertNull(answer[0]);
        // A denied result with the matching request code reaches the listener with allGranted
        // false.
        checker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(Boolean.FALSE, answer[0]);

        // Once granted, the listener is answered at once.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This check finds the permission already granted and calls the listener synchronously,
        // with no request and no result needed.
        checker.checkAndAskPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{android.R.string.ok}, android.R.string.ok, new PermissionChecker.Listener() {
                    @Override
                    public void onPermissionsChanged(boolean allGranted, Map<String, Boolean> permissionsDetail) {
                        answer[0] = allGranted;
                    }
                });
        assertTrue(answer[0]);
    }
}
