package com.renrinix.freeflight.update.task;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.BuildConfig;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Extracts the firmwares from the application's main expansion file (a zip in the OBB folder)
 * into the firmware folder.
 */
public class ObbEmbeddedFirmwareCopyTask extends EmbeddedFirmwareCopyTask {

    public ObbEmbeddedFirmwareCopyTask(@NonNull Context context) {
        super(context);
    }

    /**
     * @return the main expansion file, named as the store delivers it, or null while the shared
     * storage is not available
     */
    @Nullable
    public static File getObbFile(@NonNull Context context) {
        File obbDir = context.getObbDir();
        return obbDir != null
                ? new File(obbDir, "main." + BuildConfig.OBB_VERSION_CODE + "." + BuildConfig.APPLICATION_ID + ".obb")
                : null;
    }

    @Override
    protected boolean copyFirmwares(@NonNull File firmwareFolder) throws IOException {
        File obb = getObbFile(mContext);
        if (obb == null || !obb.isFile()) {
            // The expansion file is not downloaded (yet).
            return false;
        }
        ZipFile zip = new ZipFile(obb);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (!entry.isDirectory()) {
                    String name = new File(entry.getName()).getName();
                    InputStream in = zip.getInputStream(entry);
                    try {
                        copyFirmware(in, entry.getSize(), new File(firmwareFolder, name));
                    } finally {
                        in.close();
                    }
                }
            }
        } finally {
            zip.close();
        }
        return true;
    }
}
