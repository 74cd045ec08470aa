package com.renrinix.freeflight.academy;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.RunOfflineManager;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Test helpers: a fresh academy folder holding one account, and waiting for the academy's
 * answers, which come from other threads through the main looper.
 */
final class AcademyTestSupport {

    static final String USER = "ann";
    static final String PASSWORD = "secret";

    private AcademyTestSupport() {
    }

    /** Points the academy stand-in at a new folder with the account ann / secret. */
    static File newAcademy(File folder) throws Exception {
        System.setProperty("aracademy.dir", folder.getAbsolutePath());
        // The phone's academy folders are chosen once per class loader: emptied for each test.
        for (String path : new String[]{RunOfflineManager.PUD_FILES_PATH, RunOfflineManager.RUN_SUMMARY_FILES_PATH,
                RunOfflineManager.RUN_DETAILS_FILES_PATH}) {
            File dir = new File(path);
            dir.mkdirs();
            for (File file : dir.listFiles()) {
                file.delete();
            }
        }
        writeAccount(folder, new JSONObject().put("password", PASSWORD).put("profile", new JSONObject()
                .put("email", "ann@example.org").put("first_name", "Ann").put("last_name", "Lee")));
        return folder;
    }

    static void writeAccount(File folder, JSONObject account) throws Exception {
        File file = new File(folder, "accounts/" + USER + ".json");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), account.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject readAccount(File folder) throws Exception {
        File file = new File(folder, "accounts/" + USER + ".json");
        return file.isFile() ? new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
    }

    /**
     * Disconnects the app and switches the simulated devices off, so that the next test's app
     * meets a new world.
     */
    static void stopDevices() {
        CoreManager.getInstance().getDeviceConnector().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        SimulatedAir.reset();
    }

    /** Runs the main looper until the condition holds, for 10 s at most. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }
}
