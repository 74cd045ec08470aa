/*
 * Checks end to end that a simulated flight, once its log is fetched from the drone and turned
 * into a run, ends up gzipped on a local flight-data server. The test starts the server and a
 * fresh academy folder, signs in, flies the simulated drone, starts the log download, then polls
 * the academy's flight list until exactly one run exists whose air-traffic upload is no longer
 * pending. The helper flights turns the callback-based flight request into a blocking call by
 * running the main looper, and gunzip reads the uploaded file back so its uuid can be compared.
 */
package com.renrinix.freeflight.academy;

import static com.renrinix.freeflight.academy.AcademyTestSupport.PASSWORD;
import static com.renrinix.freeflight.academy.AcademyTestSupport.USER;
import static com.renrinix.freeflight.academy.AcademyTestSupport.newAcademy;
import static com.renrinix.freeflight.academy.AcademyTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.arcontroller.ARDeviceController;
import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.arsdk.simulator.SimulatedDrone;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.AcademyManager;
import com.renrinix.freeflight.core.academy.RunInformation;
import com.renrinix.servers.FlightDataServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

/**
 * A flight's log, once converted to a run, is also sent to the flight-data server.
 */
@RunWith(RobolectricTestRunner.class)
public class FlightDataUploadTest {

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    /**
     * Null until the test creates it; tearDown checks for null because a failure before the server
     * is created leaves it unset.
     */
    private FlightDataServer mServer;

    @After
    public void tearDown() {
        if (mServer != null) {
            mServer.stop();
        }
        AcademyTestSupport.stopDevices();
    }

    @Test
    public void aFlightsRunIsSentToTheFlightDataServer() throws Exception {
        mServer = new FlightDataServer(mFolder.newFolder("flight-data"));
        mServer.start();
        newAcademy(mFolder.newFolder("academy"));
        final AcademyManager academyManager = CoreManager.getInstance().getAcademyManager();
        // The academy manager's inner manager appears asynchronously, so connect is only called
        // once it is non-null.
        waitFor(() -> academyManager.getARAcademyManager() != null);
        // The listener's result is not inspected here; sign-in is judged instead by the profile
        // becoming non-null.
        academyManager.connect(USER, PASSWORD, new AcademyManager.EmptyRequestListener<>(this));
        waitFor(() -> academyManager.getProfile() != null);

        // A new simulated drone whose files live in their own temporary folder, apart from the
        // academy and server folders.
        SimulatedDrone drone = new SimulatedDrone("Bebop2-Test", ARDISCOVERY_PRODUCT_ENUM.ARDISCOVERY_PRODUCT_BEBOP_2,
                "PI040416AA7K000999", null, -40, true, mFolder.newFolder("drone"));
        drone.onCommand(ARDeviceController.COMMAND_TAKE_OFF, new Object[0]);
        // idleFor advances the looper's clock by five seconds, which gives the simulated flight a
        // duration without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        drone.onCommand(ARDeviceController.COMMAND_LAND, new Object[0]);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Only after landing is the log pulled from the drone; this starts the chain from log to
        // run to upload that the wait below observes.
        academyManager.startPudDownload(drone.getService());

        // Any count other than exactly one keeps waiting; getRunInformation can still return null
        // while the run is not known locally, hence the null check before asking about the
        // air-traffic upload.
        waitFor(() -> {
            List<ARAcademyRun> runs = flights(academyManager);
            if (runs.size() != 1) {
                return false;
            }
            RunInformation run = academyManager.getRunInformation(runs.get(0).getUuid());
            return run != null && !run.needUploadAirTraffic();
        });
        String uuid = flights(academyManager).get(0).getUuid();
        // The server keeps uploads by run uuid and kind; the stored file is gzip-compressed JSON.
        File uploaded = mServer.getUploadedFile(uuid, "pud");
        JSONObject details = new JSONObject(gunzip(uploaded));
        // The uuid inside the uploaded details must equal the uuid of the run listed by the
        // academy, tying the upload to this flight.
        assertEquals(uuid, details.getString("uuid"));
    }

    private List<ARAcademyRun> flights(AcademyManager academyManager) throws Exception {
        // The AtomicReference carries the result out of the callback; null means no answer yet, so
        // an onError answer leaves it null and the wait fails after 10 s.
        final AtomicReference<List<ARAcademyRun>> flights = new AtomicReference<>();
        academyManager.requestFlights(new AcademyManager.AcademyRequestListener<Object, List<ARAcademyRun>>(this) {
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

    private static String gunzip(File file) throws Exception {
        try (InputStream in = new GZIPInputStream(new FileInputStream(file))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            // The whole decompressed content is collected in memory before decoding, so the caller
            // gets one complete JSON text.
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
