/*
 * Turns offline PUD files into run detail JSON files and adds each parsed run to the collection.
 * It lists PUD_FILES_PATH and builds an ARAcademyUploader that is used only for its
 * buildAcademyFile conversion, which needs an ARSALMd5Manager. Each converted PUD file is parsed
 * from its JSON output, added to mRunCollection, announced to the listener and then deleted. Files
 * without the PUD extension are deleted. Files carrying the downloading prefix are skipped. Both
 * native helpers are disposed once the directory has been processed.
 */
package com.renrinix.freeflight.core.academy.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetails;
import com.renrinix.arsdk.aracademy.ARAcademyUploader;
import com.renrinix.arsdk.arsal.ARSALException;
import com.renrinix.arsdk.arsal.ARSALMd5Manager;
import com.renrinix.freeflight.core.academy.FileUtils;
import com.renrinix.freeflight.core.academy.RunCollection;
import com.renrinix.freeflight.core.academy.RunOfflineManager;

import java.io.File;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Pud2JsonTask implements Runnable {

    private static final String DOWNLOADING_PREFIX = "downloading";

    @NonNull
    private final RunCollection mRunCollection;
    @NonNull
    private final RunOfflineManager.Listener mListener;

    public Pud2JsonTask(@NonNull final RunCollection collection,
                        @NonNull final RunOfflineManager.Listener listener) {
        mRunCollection = collection;
        mListener = listener;
    }

    @Override
    public void run() {
        File[] offlineFiles = new File(RunOfflineManager.PUD_FILES_PATH)
                .listFiles();
        // listFiles returns null when the path is not a readable directory, and then the task does
        // nothing.
        if (offlineFiles != null && offlineFiles.length > 0) {
            ARSALMd5Manager md5Manager = null;
            ARAcademyUploader runUploader = null;
            ARACADEMY_ERROR_ENUM status;
            try {
                md5Manager = new ARSALMd5Manager();
            } catch (ARSALException e) {
                e.printStackTrace();
            }

            // Without an md5 manager no uploader is built, and the status becomes ARACADEMY_ERROR,
            // so no file is touched.
            if (md5Manager != null) {
                runUploader = new ARAcademyUploader();
                try {
                    runUploader.createUploader("192.168.0.1", 80, "temp", "temp", RunOfflineManager.ACADEMY_FILES_PATH, new Date().toString(), md5Manager, null, null, null, null, null, null);
                    status = ARACADEMY_ERROR_ENUM.ARACADEMY_OK;
                } catch (ARAcademyException e) {
                    status = e.getError();
                }
            } else {
                status = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR;
            }
            // Only the setup status is checked here. Inside the loop status is reassigned for each
            // file, and a failed conversion does not stop the other files.
            if (status == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                for (File file : offlineFiles) {
                    if (file.getName().endsWith(RunOfflineManager.PUD_EXTENSION)) {
                        // Files whose names start with the downloading prefix are left in place
                        // for a later run.
                        if (!file.getName().startsWith(DOWNLOADING_PREFIX)) {
                            // String.replace swaps every occurrence of PUD_EXTENSION in the name
                            // for JSON_EXTENSION, and the output file goes in
                            // RUN_DETAILS_FILES_PATH.
                            final String fileNameJson = file.getName().replace(RunOfflineManager.PUD_EXTENSION, RunOfflineManager.JSON_EXTENSION);
                            final File fileJson = new File(RunOfflineManager.RUN_DETAILS_FILES_PATH, fileNameJson);
                            status = runUploader.buildAcademyFile(file.getAbsolutePath(), fileJson.getAbsolutePath());
                            // The memory check asks for twice the JSON length. A 10 MB JSON file
                            // needs more than 20 MB by hasEnoughMemory's measure.
                            if (status == ARACADEMY_ERROR_ENUM.ARACADEMY_OK && fileJson.isFile() && hasEnoughMemory(fileJson.length() * 2)) {
                                final ARAcademyRunDetails runDetail = getRunDetail(fileJson);
                                if (runDetail != null) {
                                    mRunCollection.addRunDetail(fileNameJson, runDetail);
                                    mListener.onRunAdded();
                                }
                                // The PUD file is removed even when the JSON cannot be parsed into
                                // run details. In that case the JSON file stays on disk and no run
                                // is added.
                                file.delete();
                            } else if (file.length() <= 0) {
                                file.delete();
                            }
                        }
                    } else {
                        file.delete();
                    }
                }
            }
            if (md5Manager != null) {
                md5Manager.dispose();
            }
            if (runUploader != null) {
                runUploader.dispose();
            }
        }
    }

    private boolean hasEnoughMemory(final long fileSize) {
        final Runtime runtime = Runtime.getRuntime();
        // Uses an eighth of the gap between the maximum and the current heap size. With a maximum
        // of 256 MB and a total of 64 MB that gives 24 MB, which passes a request for 20 MB.
        long availableBytes = (runtime.maxMemory() - runtime.totalMemory()) / 8;
        return availableBytes > fileSize;
    }

    @Nullable
    private ARAcademyRunDetails getRunDetail(@NonNull final File file) {
        // Returns null when the file is missing, cannot be read into JSON, or fails to parse as
        // run details.
        if (file.isFile()) {
            final JSONObject json = FileUtils.fileToJsonObject(file);
            if (json != null) {
                try {
                    return new ARAcademyRunDetails(json);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
}
