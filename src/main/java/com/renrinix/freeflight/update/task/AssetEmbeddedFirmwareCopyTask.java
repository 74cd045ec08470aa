package com.renrinix.freeflight.update.task;

import android.content.Context;
import android.content.res.AssetManager;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Copies the firmwares shipped in the application's assets, folder "firmwares", into the firmware
 * folder.
 */
public class AssetEmbeddedFirmwareCopyTask extends EmbeddedFirmwareCopyTask {

    private static final String ASSET_FOLDER = "firmwares";

    public AssetEmbeddedFirmwareCopyTask(@NonNull Context context) {
        super(context);
    }

    @Override
    protected boolean copyFirmwares(@NonNull File firmwareFolder) throws IOException {
        AssetManager assets = mContext.getAssets();
        String[] names = assets.list(ASSET_FOLDER);
        if (names != null) {
            for (String name : names) {
                InputStream in = assets.open(ASSET_FOLDER + "/" + name);
                try {
                    copyFirmware(in, in.available(), new File(firmwareFolder, name));
                } finally {
                    in.close();
                }
            }
        }
        return true;
    }
}
