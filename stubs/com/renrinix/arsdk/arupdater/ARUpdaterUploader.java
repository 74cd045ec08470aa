/*
 * Stand-in for the drone SDK's firmware uploader (arupdater): it sends a firmware file over the FTP
 * link (ARUtilsManager) to the storage of the simulated drone or remote controller, reporting its
 * progress, and the device then restarts to install it.
 */
package com.renrinix.arsdk.arupdater;

import android.content.Context;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arutils.ARUTILS_DESTINATION_ENUM;
import com.renrinix.arsdk.arutils.ARUTILS_FTP_TYPE_ENUM;
import com.renrinix.arsdk.arutils.ARUtilsException;
import com.renrinix.arsdk.arutils.ARUtilsManager;
import com.renrinix.arsdk.simulator.SimulatedAir;
import com.renrinix.arsdk.simulator.SimulatedDevice;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ARUpdaterUploader {

    /** Told of the upload's progress, on the uploading thread. */
    public interface Listener {
        void onUploadProgress(int percent);
    }

    /** Where the device's FTP server takes the firmware it installs. */
    private static final String FIRMWARE_PATH = "update.plf";

    /**
     * Sends the firmware to the device, which then restarts to install it. It blocks until the
     * firmware is sent: run it off the main thread.
     *
     * @return whether the firmware was sent
     */
    public static boolean upload(Context context, ARDiscoveryDeviceService device, File firmware, Listener listener) {
        ARUtilsManager ftp = new ARUtilsManager();
        File onDevice;
        try {
            ftp.initFtp(context, device, ARUTILS_DESTINATION_ENUM.ARUTILS_DESTINATION_DRONE,
                    ARUTILS_FTP_TYPE_ENUM.ARUTILS_FTP_TYPE_GENERIC);
            onDevice = ftp.resolve(FIRMWARE_PATH);
            onDevice.getParentFile().mkdirs();
            try (InputStream in = new FileInputStream(firmware); OutputStream out = new FileOutputStream(onDevice)) {
                byte[] buffer = new byte[4096];
                long sent = 0;
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    sent += read;
                    listener.onUploadProgress((int) (sent * 100 / firmware.length()));
                }
            }
        } catch (ARUtilsException | IOException e) {
            return false;
        } finally {
            ftp.dispose();
        }
        SimulatedAir.getInstance(context).restart((SimulatedDevice) device.getDevice(), onDevice);
        return true;
    }
}
