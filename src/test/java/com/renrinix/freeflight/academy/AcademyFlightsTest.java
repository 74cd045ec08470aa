/*
 * Covers the path from the drone's flights to the academy. fly() has the connected drone take off
 * and land by advancing the main looper, restarts the device connector so the flight log is
 * fetched, and waits until one run file sits in the academy's runs folder and the manager lists
 * the run with a run id above zero. setUp signs in first, and the tests then read the uploaded run
 * JSON, drive the My Flights list and its grade, e-mail and delete dialogs, check duration text
 * and check the drone's registration on the account.
 */
package com.renrinix.freeflight.academy;

import static com.renrinix.freeflight.academy.AcademyTestSupport.PASSWORD;
import static com.renrinix.freeflight.academy.AcademyTestSupport.USER;
import static com.renrinix.freeflight.academy.AcademyTestSupport.newAcademy;
import static com.renrinix.freeflight.academy.AcademyTestSupport.readAccount;
import static com.renrinix.freeflight.academy.AcademyTestSupport.stopDevices;
import static com.renrinix.freeflight.academy.AcademyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.RatingBar;
import android.widget.ListView;
import android.widget.TextView;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.DeviceConnector;
import com.renrinix.freeflight.core.academy.AcademyManager;
import com.renrinix.freeflight.core.academy.RunInformation;
import com.renrinix.freeflight.core.model.DroneModel;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Flights: the drone's flight log becomes a run on the academy, listed in My Flights, graded,
 * e-mailed and deleted; the drone is registered with the account.
 */
@RunWith(RobolectricTestRunner.class)
public class AcademyFlightsTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private File mAcademy;
    private AcademyManager mAcademyManager;

    @Before
    public void setUp() throws Exception {
        // The academy lives in a subfolder of the temporary root, which newAcademy fills.
        mAcademy = newAcademy(mFolder.newFolder("academy"));
        mAcademyManager = CoreManager.getInstance().getAcademyManager();
        waitFor(() -> mAcademyManager.getARAcademyManager() != null);
        mAcademyManager.saveUserCredentials(USER, PASSWORD);
        mAcademyManager.connect(USER, PASSWORD, new AcademyManager.EmptyRequestListener<>(this));
        // Every test starts signed in, with the profile already fetched.
        waitFor(() -> mAcademyManager.getProfile() != null);
    }

    /**
     * onError does nothing, so a failed request leaves the reference null and waitFor keeps
     * polling until its own limit.
     */
    private List<ARAcademyRun> flights() throws Exception {
        final AtomicReference<List<ARAcademyRun>> flights = new AtomicReference<>();
        mAcademyManager.requestFlights(new AcademyManager.AcademyRequestListener<Object, List<ARAcademyRun>>(this) {
            @Override
            public void onSuccess(List<ARAcademyRun> result) {
                flights.set(result);
            }

            @Override
            public void onError(ARACADEMY_ERROR_ENUM error, Object extra) {
            }
        });
        waitFor(() -> flights.get() != null);
        return flights.get();
    }

    private File[] serverRuns() {
        // listFiles gives null while the user's runs folder does not exist; turning that into an
        // empty array lets length read 0 before any upload.
        File[] runs = new File(mAcademy, "runs/" + USER).listFiles();
        return runs == null ? new File[0] : runs;
    }

    /**
     * Flies the drone the app is connected to, then connects again, as the pilot does after a
     * flight: the app fetches the flight log; gives the run once uploaded.
     */
    private ARAcademyRun fly() throws Exception {
        // The flight is timed on the main looper only: two seconds before take-off, five in the
        // air, three after landing.
        idle(Duration.ofSeconds(2));
        DroneModel drone = (DroneModel) CoreManager.getInstance().getModelStore().getModel();
        drone.takeOff();
        idle(Duration.ofSeconds(5));
        drone.land();
        idle(Duration.ofSeconds(3));
        DeviceConnector connector = CoreManager.getInstance().getDeviceConnector();
        // Stopping and starting the connector is what makes the app fetch the flight log again, as
        // on a reconnect.
        connector.stop();
        idle(Duration.ofSeconds(1));
        connector.start();
        idle(Duration.ofSeconds(2));
        // All three must hold together: one run file on the server, one listed flight, and a run
        // id above zero for it in the manager's run information.
        waitFor(() -> serverRuns().length == 1 && flights().size() == 1
                && mAcademyManager.getRunInformation(flights().get(0).getUuid()).getRunId() > 0);
        return flights().get(0);
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void flightLogBecomesAnUploadedRunListedInMyFlights() throws Exception {
        ARAcademyRun run = fly();
        JSONObject uploaded = new JSONObject(new String(Files.readAllBytes(serverRuns()[0].toPath()), StandardCharsets.UTF_8));
        assertEquals(run.getUuid(), uploaded.getString("uuid"));
        // total_run_time is in milliseconds, so 4000 means at least four of the five seconds in
        // the air were counted.
        assertTrue(uploaded.getInt("total_run_time") >= 4000);
        assertTrue(run.getGpsAvailable());
        // The new run counts as unread until My Flights has shown it, after which the count drops
        // to 0.
        assertEquals(1, mAcademyManager.getUnreadFlightCount());

        MyFlightsActivity activity = Robolectric.buildActivity(MyFlightsActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list_flights);
        waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals(0, mAcademyManager.getUnreadFlightCount());
    }

    @Test
    public void runIsGradedEmailedAndDeletedInMyFlights() throws Exception {
        ARAcademyRun run = fly();
        MyFlightsActivity activity = Robolectric.buildActivity(MyFlightsActivity.class).setup().get();
        final ListView list = (ListView) activity.findViewById(R.id.list_flights);
        waitFor(() -> list.getAdapter().getCount() == 1);
        // The list is given a size before its rows are clicked.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);

        // Clicking the first row, built fresh from the adapter, opens the grade dialog.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) dialog.findViewById(R.id.ratingbar_grade)).setRating(4);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The grade is checked on the server file first, then in the listed run.
        waitFor(() -> new JSONObject(new String(Files.readAllBytes(serverRuns()[0].toPath()), StandardCharsets.UTF_8))
                .optInt("grade") == 4);
        waitFor(() -> flights().get(0).getGrade() == 4);

        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        final File outbox = new File(mAcademy, "outbox");
        waitFor(() -> outbox.list() != null && outbox.list().length == 1);
        assertTrue(new String(Files.readAllBytes(outbox.listFiles()[0].toPath()), StandardCharsets.UTF_8)
                .startsWith("To: ann@example.org"));

        // The run information is taken before the delete, so needToDelete can be checked on it
        // afterwards.
        final RunInformation information = mAcademyManager.getRunInformation(run.getUuid());
        list.getAdapter().getView(0, null, list).findViewById(R.id.button_delete_flight).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper's pending tasks lets the adapter's removal show before the count
        // is read.
        idle(Duration.ZERO);
        assertEquals(0, list.getAdapter().getCount());
        waitFor(() -> serverRuns().length == 0);
        assertTrue(flights().isEmpty());
        assertFalse(information.needToDelete());
    }

    @Test
    public void flightOfOverAnHourShowsAllItsMinutes() throws Exception {
        MyFlightsActivity activity = Robolectric.buildActivity(MyFlightsActivity.class).setup().get();
        MyFlightsAdapter adapter = new MyFlightsAdapter(activity, position -> { });
        // 3725000 ms is 3725 seconds, that is 62 minutes and 5 seconds.
        adapter.add(new ARAcademyRun(new JSONObject().put("uuid", "u1").put("date", "20260101120000")
                .put("total_run_time", 3725000).put("product_id", 0x090c)));
        View row = adapter.getView(0, null, (ListView) activity.findViewById(R.id.list_flights));
        // Minutes are not folded into hours, so the text reads 62 m 5 s for this run.
        assertEquals("62 m 5 s", ((TextView) row.findViewById(R.id.textview_flight_duration)).getText().toString());
    }

    @Test
    public void connectedDroneIsRegisteredWithTheAccount() throws Exception {
        idle(Duration.ofSeconds(2));
        // Registration is asynchronous, so the account file is polled until it has a drones
        // object.
        waitFor(() -> readAccount(mAcademy).optJSONObject("drones") != null);
        assertNotNull(readAccount(mAcademy).getJSONObject("drones").optJSONObject("PI040416AA7K000101"));
        // The serial written to the account must also read as registered in the drone register
        // manager.
        assertTrue(mAcademyManager.getDroneRegisterManager().isDroneRegistered("PI040416AA7K000101"));
    }

    @After
    public void tearDown() {
        stopDevices();
    }
}
