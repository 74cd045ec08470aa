package com.renrinix.freeflight.utils.ephemeris;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arutils.ARUTILS_DESTINATION_ENUM;
import com.renrinix.arsdk.arutils.ARUTILS_FTP_TYPE_ENUM;
import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;
import com.renrinix.freeflight.core.academy.FileUtils;
import com.renrinix.freeflight.util.concurrent.ExecutorStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Gives the connected drone (identified by its serial and its discovery service) the latest GPS
 * ephemeris, so that its GPS gets a fix sooner: at start the ephemeris is fetched from the download
 * server into the app's files, the last one fetched serving when the server cannot be reached, then
 * put on the drone over FTP.
 */
public class EphemerisUploadManager {

    private static final String TAG = "EphemerisUploadManager";

    private static final String EPHEMERIS_URL = "https://download.example/ephemeris/gps_ephemeris.dat";

    /** Where the drone's GPS reads its ephemeris, on its FTP server. */
    private static final String DRONE_EPHEMERIS_PATH = "internal_000/gps_data/gps_ephemeris.dat";

    private static final String LOCAL_EPHEMERIS_FILE = "gps_ephemeris.dat";

    @NonNull
    private final Context mContext;
    @Nullable
    private ARDiscoveryDeviceService mDeviceService;

    public EphemerisUploadManager(@NonNull Context context) {
        mContext = context.getApplicationContext();
    }

    public synchronized void start(@Nullable String productSerial, @NonNull final ARDiscoveryDeviceService deviceService) {
        Log.d(TAG, "start for " + productSerial);
        mDeviceService = deviceService;
        ExecutorStore.getFtpDefaultExecutor().execute(new Runnable() {
            @Override
            public void run() {
                upload(deviceService);
            }
        });
    }

    public synchronized void stop() {
        mDeviceService = null;
    }

    private void upload(@NonNull ARDiscoveryDeviceService deviceService) {
        File ephemeris = new File(mContext.getFilesDir(), LOCAL_EPHEMERIS_FILE);
        try {
            download(ephemeris);
        } catch (IOException e) {
            Log.w(TAG, "ephemeris not fetched, the last one fetched is used: " + e);
        }
        synchronized (this) {
            // Stopped, or started again for another drone, meanwhile.
            if (mDeviceService != deviceService || !ephemeris.isFile()) {
                return;
            }
        }
        ARUtilsManager ftp = new ARUtilsManager();
        try {
            ftp.initFtp(mContext, deviceService, ARUTILS_DESTINATION_ENUM.ARUTILS_DESTINATION_DRONE,
                    ARUTILS_FTP_TYPE_ENUM.ARUTILS_FTP_TYPE_GENERIC);
            File onDrone = ftp.resolve(DRONE_EPHEMERIS_PATH);
            onDrone.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(ephemeris)) {
                FileUtils.inputStreamToFile(in, onDrone);
            }
            Log.d(TAG, "ephemeris uploaded to " + deviceService);
        } catch (ARUtilsException | IOException e) {
            Log.e(TAG, "ephemeris upload failed", e);
        } finally {
            ftp.dispose();
        }
    }

    /** Fetches the ephemeris into a part file first, so that a broken fetch keeps the last one. */
    private static void download(@NonNull File ephemeris) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(EPHEMERIS_URL).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            File part = new File(ephemeris.getPath() + ".part");
            try (InputStream in = connection.getInputStream()) {
                FileUtils.inputStreamToFile(in, part);
            }
            if (!part.renameTo(ephemeris)) {
                throw new IOException("could not keep " + ephemeris);
            }
        } finally {
            connection.disconnect();
        }
    }
}
