/*
 * Robolectric test that the running application is MainApplication and that its core's internet
 * status and application managers respond to the system. It drives the system side through
 * shadows. First it sends a connectivity broadcast with no active network, then it takes an
 * activity through its lifecycle, checking what each manager reports. Broadcast results are read
 * only after the main looper is idled.
 */
package com.renrinix.freeflight;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.network.InternetStatusManager;
import com.renrinix.freeflight.util.ActivityLifeCycle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainApplicationTest {

    @Test
    public void applicationStartsTheCoreAndItsManagersFollowTheSystem() {
        // Robolectric creates the app's Application for the test, so it is read from
        // RuntimeEnvironment instead of being built here.
        Application application = RuntimeEnvironment.getApplication();
        assertTrue(application instanceof MainApplication);
        assertSame(application, MainApplication.getApp());
        CoreManager core = CoreManager.getInstance();

        // The internet status manager was started: it follows connectivity broadcasts.
        final List<Boolean> statuses = new ArrayList<>();
        core.getInternetStatusManager().registerListener(new InternetStatusManager.Listener() {
            @Override
            public void onInternetStatusChanged(boolean isInternetAvailable) {
                statuses.add(isInternetAvailable);
            }
        });
        ConnectivityManager connectivityManager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, internet counts as unavailable.
        shadowOf(connectivityManager).setActiveNetworkInfo(null);
        application.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Broadcast receivers run on the main looper, which Robolectric drains only when it is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        // The listener is expected to be called twice. The first call happens on registration with
        // the status then, true. The second comes after the broadcast, with false.
        assertEquals(2, statuses.size());
        assertTrue(statuses.get(0));
        assertFalse(statuses.get(1));

        // The application manager was started: it follows the activities.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertSame(controller.get(), core.getApplicationManager().getCurrentActivity());
        assertTrue(ActivityLifeCycle.isResumed(controller.get()));
        controller.pause();
        // After a pause the manager no longer reports a current activity.
        assertNull(core.getApplicationManager().getCurrentActivity());
        // ActivityLifeCycle.onBackPressed is expected to finish the activity.
        ActivityLifeCycle.onBackPressed(controller.get());
        assertTrue(controller.get().isFinishing());
    }
}
