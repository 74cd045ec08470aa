/* Stand-in for the drone SDK's FTP connection to a device: here it reaches the storage folder of the simulated drone or remote controller. */
package com.renrinix.arsdk.arutils;

import android.content.Context;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.simulator.SimulatedDevice;

import java.io.File;

public class ARUtilsManager {

    /** The drone's mass storage, as its FTP server names it. */
    private static final String MASS_STORAGE = "internal_000";

    private File mRoot;

    public void initFtp(Context context, ARDiscoveryDeviceService deviceService,
                        ARUTILS_DESTINATION_ENUM destination, ARUTILS_FTP_TYPE_ENUM type) throws ARUtilsException {
        if (deviceService == null || !(deviceService.getDevice() instanceof SimulatedDevice)) {
            throw new ARUtilsException("no FTP server on " + deviceService);
        }
        mRoot = ((SimulatedDevice) deviceService.getDevice()).getStorageDir();
    }

    /** The file behind a path on the drone's FTP server, e.g. "internal_000/academy". */
    public File resolve(String path) throws ARUtilsException {
        if (mRoot == null) {
            throw new ARUtilsException("FTP not connected");
        }
        String relative = path.startsWith(MASS_STORAGE) ? path.substring(MASS_STORAGE.length()) : path;
        return new File(mRoot, relative);
    }

    public void closeFtp() {
        mRoot = null;
    }

    public void dispose() {
        closeFtp();
    }
}
