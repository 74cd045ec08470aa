package com.renrinix.freeflight.sync;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.UUID;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MacgyverUploaderTaskTest {

    private final Application mApplication = RuntimeEnvironment.getApplication();
    private File mAcademy;
    private final File mUploaded = new File(System.getProperty("arsync.dir"),
            (Build.MANUFACTURER + "-" + Build.DEVICE).replaceAll("[^A-Za-z0-9._-]", "_") + "/runDetails");

    @Test
    public void theAcademyFolderIsUploadedWhileOnlineAndSharingData() throws Exception {
        // The start runs the uploader: a new flight log is sent.
        assertTrue(isUploaded(addFlightLog()));

        // Without internet the uploader pauses; it sends the waiting log when internet is back.
        ConnectivityManager connectivity = (ConnectivityManager) mApplication.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        mApplication.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        String offline = addFlightLog();
        assertFalse(isUploaded(offline));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        mApplication.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(isUploaded(offline));

        // When the user stops sharing data, nothing is sent until sharing is on again.
        mApplication.getSharedPreferences("MacgyverSharedPref", Context.MODE_PRIVATE).edit()
                .putBoolean("MacgyverShareDataKey", false).commit();
        String unshared = addFlightLog();
        assertFalse(isUploaded(unshared));
        mApplication.getSharedPreferences("MacgyverSharedPref", Context.MODE_PRIVATE).edit()
                .putBoolean("MacgyverShareDataKey", true).commit();
        assertTrue(isUploaded(unshared));
    }

    private String addFlightLog() throws Exception {
        // The folder the task uploads, chosen once when its class loaded.
        Field folder = MacgyverUploaderTask.class.getDeclaredField("MACGYVER_FILES_FOLDER");
        folder.setAccessible(true);
        mAcademy = new File((String) folder.get(null), "runDetails");
        mAcademy.mkdirs();
        String name = UUID.randomUUID() + ".txt";
        Files.write(new File(mAcademy, name).toPath(), ("{\"run\": \"" + name + "\"}").getBytes());
        return name;
    }

    /** Waits a few seconds for the file to reach the uploader's destination. */
    private boolean isUploaded(String name) throws Exception {
        File uploaded = new File(mUploaded, name);
        for (int i = 0; i < 30 && !uploaded.exists(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        return uploaded.exists();
    }
}
