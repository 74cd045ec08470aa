/*
 * Drives the free-trial and promo-code activities through Robolectric while a simulated drone
 * connects through the CoreManager singleton. Each test opens screens with open(), which records
 * their controllers so tearDown can destroy them, stop the device connector and reset the
 * simulated drone before the next test. Work runs on three places: the main looper, which idle()
 * and waitFor() advance; the per-feature registration executors, which flushRegistration() drains;
 * and the drone's own threads, which waitFor() gives real time to. signIn() answers the sign-in
 * request each action opens, and texts() gathers every shown string to check error messages.
 */
package com.renrinix.freeflight.registration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.core.model.ModelStore;
import com.renrinix.freeflight.flightdirector.activity.FlightDirectorFreeTrialActivity;
import com.renrinix.freeflight.flightplan.FlightPlanFreeTrialActivity;
import com.renrinix.freeflight.flightplan.FlightPlanPromoCodeActivity;
import com.renrinix.freeflight.followme.FollowMeFreeTrialActivity;
import com.renrinix.freeflight.myparrot.MyParrotLoginActivity;
import com.renrinix.freeflight.purchase.ShadowPaidInventory;
import com.renrinix.freeflight.util.concurrent.ExecutorStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The free-trial and promo code screens as a new user meets them: the billing stand-in answers
 * unpaid and the licence server stand-in refuses, so only a test-only paid inventory opens Start.
 */
@RunWith(RobolectricTestRunner.class)
public class FreeTrialScreensTest {

    /**
     * Every activity opened by open(), kept so tearDown can take each one through pause, stop and
     * destroy.
     */
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @After
    public void tearDown() {
        // Destroying the screens before stopping the connector means no screen is still alive to
        // react to the disconnection.
        for (ActivityController<?> controller : mControllers) {
            controller.pause().stop().destroy();
        }
        CoreManager.getInstance().getDeviceConnector().stop();
        // One second of looper time lets the work posted by the stop run before the simulated
        // drone is reset.
        idle(Duration.ofSeconds(1));
        SimulatedAir.reset();
    }

    @Test
    public void withNoDroneNothingIsOfferedAndAConnectingDroneClosesTheScreen() {
        // No drone has been connected yet, so the screen opens in NO_DRONE and hides both trial
        // and promo buttons.
        FlightPlanFreeTrialActivity activity = open(FlightPlanFreeTrialActivity.class, null);
        assertEquals(RegistrationPageFragment.NO_DRONE, activity.getStatus());
        View page = page(activity, R.id.viewpager_flight_plan_free_trial);
        assertEquals(View.INVISIBLE, page.findViewById(R.id.button_registration_page_start_trial).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.button_registration_page_enter_promo_code).getVisibility());

        // A drone connecting while this screen is open is expected to close it, so the test waits
        // until the activity is finishing.
        connectDrone();
        waitFor(activity::isFinishing);
    }

    @Test
    public void startingATrialAsksForSignInThenShowsTheServersRefusal() {
        connectDrone();
        FlightPlanFreeTrialActivity activity = open(FlightPlanFreeTrialActivity.class, null);
        ViewPager pager = activity.findViewById(R.id.viewpager_flight_plan_free_trial);
        // The flight-plan pager has five pages; page() below always reads the first child.
        assertEquals(5, pager.getAdapter().getCount());
        // The screen's first server request must be answered before its status leaves its initial
        // state.
        flushRegistration();
        assertEquals(RegistrationPageFragment.TRIAL_NOT_STARTED, activity.getStatus());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_buy_flight_plan).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_flight_plan_start).getVisibility());

        // The server's answer waits until the screen was seen starting the trial.
        CountDownLatch server = new CountDownLatch(1);
        // Blocks the flight-plan executor until the latch opens, so the trial request queued
        // behind this task cannot finish and STARTING_TRIAL stays observable.
        ExecutorStore.getFlightPlanExecutor().execute(() -> {
            try {
                server.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        View page = page(activity, R.id.viewpager_flight_plan_free_trial);
        page.findViewById(R.id.button_registration_page_start_trial).performClick();
        // Starting a trial first asks for sign-in with request code 3; answering it lets the
        // screen send its trial request.
        signIn(activity, 3);
        assertEquals(RegistrationPageFragment.STARTING_TRIAL, activity.getStatus());
        // The start button stays disabled while the request is pending, so a second tap cannot
        // send a second request.
        assertFalse(page.findViewById(R.id.button_registration_page_start_trial).isEnabled());

        server.countDown();
        // Releasing the latch lets the refused answer come back, which turns the status back to
        // TRIAL_NOT_STARTED.
        flushRegistration();
        assertTrue(texts(activity).contains(activity.getString(R.string.generic_error_message)));
        assertEquals(RegistrationPageFragment.TRIAL_NOT_STARTED, activity.getStatus());
        // A refused trial sets no result, so whoever started the screen gets nothing back.
        assertNull(shadowOf(activity).getResultIntent());
    }

    @Test
    public void withoutInternetSignInIsNotOpenedAndTheUserIsAskedToConnect() {
        connectDrone();
        FlightPlanFreeTrialActivity activity = open(FlightPlanFreeTrialActivity.class, null);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Setting no active network and sending the connectivity broadcast makes the screen see
        // that it is offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(Duration.ZERO);

        page(activity, R.id.viewpager_flight_plan_free_trial)
                .findViewById(R.id.button_registration_page_enter_promo_code).performClick();
        idle(Duration.ZERO);
        // Offline, the promo button must not start the sign-in activity; the screen shows a
        // connect-to-internet message instead.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(texts(activity).contains(activity.getString(R.string.connect_to_internet)));
    }

    @Test
    public void anEmptyPromoCodeIsSentAndRefusedAndBackCancels() {
        connectDrone();
        FlightPlanFreeTrialActivity activity = open(FlightPlanFreeTrialActivity.class, null);
        page(activity, R.id.viewpager_flight_plan_free_trial)
                .findViewById(R.id.button_registration_page_enter_promo_code).performClick();
        // The promo button asks for sign-in with request code 4, and once sign-in succeeds the
        // screen starts the promo-code activity.
        Intent promoIntent = signIn(activity, 4).intent;
        assertEquals(FlightPlanPromoCodeActivity.class.getName(), promoIntent.getComponent().getClassName());

        // The promo activity is opened with the very intent the free-trial screen started, so it
        // gets the same extras.
        FlightPlanPromoCodeActivity promo = open(FlightPlanPromoCodeActivity.class, promoIntent);
        assertEquals("Bebop2-Thermal", ((TextView) promo.findViewById(R.id.text_registration_promo_code_product_name)).getText().toString());
        // OK is pressed with the code field left empty; the test expects the empty code to be sent
        // anyway and the progress shown while it is pending.
        promo.findViewById(R.id.button_registration_promo_code_ok).performClick();
        assertEquals(View.VISIBLE, promo.findViewById(R.id.progress_registration_promo_code).getVisibility());
        // After the server's refusal, the not-valid text shows, continue stays hidden and no
        // promotion is recorded as active.
        flushRegistration();
        assertEquals(View.VISIBLE, promo.findViewById(R.id.text_registration_promo_code_not_valid).getVisibility());
        assertEquals(View.GONE, promo.findViewById(R.id.button_flight_plan_promo_code_continue).getVisibility());
        assertFalse(CoreManager.getInstance().getFlightPlanRegistrationManager().isPromotionActivated());

        // Back on the promo screen cancels rather than returning OK.
        promo.findViewById(R.id.button_flight_plan_promo_code_back).performClick();
        assertTrue(promo.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(promo).getResultCode());
    }

    @Test
    public void buyingEndsUnpaid() {
        connectDrone();
        FlightPlanFreeTrialActivity activity = open(FlightPlanFreeTrialActivity.class, null);
        activity.findViewById(R.id.button_buy_flight_plan).performClick();
        // Buying asks for sign-in with request code 2; what it starts next is ignored, since the
        // purchase is expected to end unpaid.
        signIn(activity, 2);
        idle(Duration.ZERO);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.button_buy_flight_plan).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.button_flight_plan_start).getVisibility());
        // Buy stays visible and Start hidden, so an unfinished purchase leaves the screen
        // unchanged.
        assertFalse(CoreManager.getInstance().getFlightPlanRegistrationManager().isPurchased());

        activity.findViewById(R.id.button_flight_plan_back).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void followMeOffersOnlyAPromoCodeAndFlightDirectorATrial() {
        connectDrone();
        // Follow Me has three pages and TRIAL_NOT_AVAILABLE: the start-trial button is gone, only
        // the promo-code button shows, and Buy and Start are both hidden.
        FollowMeFreeTrialActivity followMe = open(FollowMeFreeTrialActivity.class, null);
        assertEquals(3, ((ViewPager) followMe.findViewById(R.id.viewpager_follow_me_free_trial)).getAdapter().getCount());
        assertEquals(RegistrationPageFragment.TRIAL_NOT_AVAILABLE, followMe.getStatus());
        View page = page(followMe, R.id.viewpager_follow_me_free_trial);
        assertEquals(View.GONE, page.findViewById(R.id.button_registration_page_start_trial).getVisibility());
        assertEquals(View.VISIBLE, page.findViewById(R.id.button_registration_page_enter_promo_code).getVisibility());
        assertEquals(View.GONE, followMe.findViewById(R.id.button_buy_follow_me).getVisibility());
        assertEquals(View.GONE, followMe.findViewById(R.id.button_follow_me_start).getVisibility());

        FlightDirectorFreeTrialActivity flightDirector = open(FlightDirectorFreeTrialActivity.class, null);
        // Flight Director's registration answer must come back before its status becomes
        // TRIAL_NOT_STARTED.
        flushRegistration();
        assertEquals(1, ((ViewPager) flightDirector.findViewById(R.id.viewpager_flight_director_free_trial)).getAdapter().getCount());
        assertEquals(RegistrationPageFragment.TRIAL_NOT_STARTED, flightDirector.getStatus());
        assertEquals(View.VISIBLE, page(flightDirector, R.id.viewpager_flight_director_free_trial)
                .findViewById(R.id.button_registration_page_start_trial).getVisibility());
    }

    @Test
    @Config(shadows = ShadowPaidInventory.class)
    public void aPaidFeatureShowsStartWhichReturnsOkButNotWithoutADrone() {
        // Even when the feature is paid, a screen opened without a drone reports NO_DRONE.
        FlightDirectorFreeTrialActivity noDrone = open(FlightDirectorFreeTrialActivity.class, null);
        assertEquals(RegistrationPageFragment.NO_DRONE, noDrone.getStatus());

        connectDrone();
        FlightPlanFreeTrialActivity activity = open(FlightPlanFreeTrialActivity.class, null);
        assertEquals(RegistrationPageFragment.PURCHASED, activity.getStatus());
        assertEquals(View.GONE, activity.findViewById(R.id.button_buy_flight_plan).getVisibility());
        View start = activity.findViewById(R.id.button_flight_plan_start);
        assertEquals(View.VISIBLE, start.getVisibility());
        // With the feature paid, Start finishes the screen with RESULT_OK.
        start.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /**
     * A null intent opens the activity as a launcher would, and the controller is kept for
     * tearDown.
     */
    private <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        // setup() runs the whole start-up, from create through resume to visible, before the
        // activity is returned.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    private static void connectDrone() {
        ModelStore modelStore = CoreManager.getInstance().getModelStore();
        // The drone counts as connected once the model store holds a DroneModel with a non-empty
        // CPU id.
        waitFor(() -> modelStore.getModel() instanceof DroneModel
                && !TextUtils.isEmpty(((DroneModel) modelStore.getModel()).getCpuId()));
        // Idling once more runs whatever the connection posted to the main looper.
        idle(Duration.ZERO);
    }

    /**
     * Runs the main looper, its clock following the wall clock, until the condition holds; the
     * simulated drone also works on threads of its own.
     */
    private static void waitFor(BooleanSupplier condition) {
        // The 20-second limit is real time, so a condition that never holds fails the test instead
        // of hanging it.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("condition not met in time", System.currentTimeMillis() < end);
            // Each round moves the looper clock on by 100 ms, then sleeps 20 ms of real time so
            // the drone's threads can progress.
            idle(Duration.ofMillis(100));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    /**
     * Lets the registration managers' server requests end and their answers reach the screens.
     */
    private static void flushRegistration() {
        // Two rounds are run, so that requests posted by answers delivered on the main looper in
        // the first round are drained in the second.
        for (int i = 0; i < 2; i++) {
            try {
                // get() blocks until the empty task has run, after the work already queued on that
                // executor.
                ExecutorStore.getFlightPlanExecutor().submit(() -> { }).get();
                ExecutorStore.getFollowMeExecutor().submit(() -> { }).get();
                ExecutorStore.getFlightDirectorExecutor().submit(() -> { }).get();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            idle(Duration.ZERO);
        }
    }

    /**
     * Checks that the screen asked for sign-in with that request code, then answers as a successful
     * sign-in; returns what the screen started next.
     */
    private static ShadowActivity.IntentForResult signIn(Activity activity, int requestCode) {
        ShadowActivity shadow = shadowOf(activity);
        // The next started activity is taken from Robolectric's queue; a second call returns the
        // one after it.
        ShadowActivity.IntentForResult login = shadow.getNextStartedActivityForResult();
        assertNotNull(login);
        assertEquals(MyParrotLoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(requestCode, login.requestCode);
        // Answers the sign-in request with RESULT_OK and no data, and the idle lets the screen
        // react to it.
        shadow.receiveResult(login.intent, Activity.RESULT_OK, null);
        idle(Duration.ZERO);
        // May be null when the screen starts nothing after sign-in.
        return shadow.getNextStartedActivityForResult();
    }

    private static View page(Activity activity, int pagerId) {
        ViewPager pager = activity.findViewById(pagerId);
        // The pager's first child view is taken as the page on screen, which holds while no page
        // has been swiped.
        return pager.getChildAt(0);
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // The walk starts at the decor view, so dialogs attached to other windows are not
        // searched.
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Buttons are TextViews too, so their labels end up in the list.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            // Any other view that is not a group adds nothing.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
