/*
 * Uploads one recorded run to the academy server as a gzip file and yields the run id the server
 * sends back. process sets up an MD5 manager and an uploader, builds the gzip from the run's JSON
 * details file when it is not already on disk, posts it, then disposes both helpers before
 * reporting any failure by throwing ARAcademyException with the collected error. Runs that come
 * back with no positive id, or that the server rejects as wrong JSON format, are removed from the
 * holder's collection. onFinish stores a positive id on the run before handing over to the base
 * class.
 */
package com.renrinix.freeflight.core.academy.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyUploader;
import com.renrinix.arsdk.arsal.ARSALException;
import com.renrinix.arsdk.arsal.ARSALMd5Manager;
import com.renrinix.freeflight.core.academy.FileUtils;
import com.renrinix.freeflight.core.academy.RunCollection;
import com.renrinix.freeflight.core.academy.RunInformation;
import com.renrinix.freeflight.core.academy.RunOfflineManager;

import java.io.File;
import java.util.Date;

public class UploadRunJob extends SyncJob<RunInformation, Integer> {

    @NonNull
    private static final  String TAG = "UploadRunTask";
    private static final String ACADEMY_SERVER_URL = "runs.example";
    private static final int ACADEMY_SERVER_PORT = 80;
    private static final String ACADEMY_UPLOADER_SERVER_URI = "api3/runs/upload/";

    @NonNull
    private final RunCollection.RunJobHolder mRunJobHolder;
    @NonNull
    private final String mUserName;
    @NonNull
    private final String mPassword;

    public UploadRunJob(@NonNull RunCollection.RunJobHolder jobHolder, @NonNull Job.IJobExecutor jobExecutor,
                        @NonNull String userName, @NonNull String password) {
        super(jobHolder, jobExecutor);
        mRunJobHolder = jobHolder;
        mUserName = userName;
        mPassword = password;
    }

    @NonNull
    public String getUserName() {
        return mUserName;
    }

    @Nullable
    @Override
    protected Integer process(@NonNull RunInformation run) throws Exception {


        // Starts at -1 so that a failed or unparsable response leaves a non-positive id, which
        // drops the run here and is ignored by onFinish.
        int runId = -1;
        ARSALMd5Manager md5Manager = null;
        ARAcademyUploader uploader = null;
        ARACADEMY_ERROR_ENUM error;
        try {
            md5Manager = new ARSALMd5Manager();
            md5Manager.init();
        } catch (ARSALException e) {
            e.printStackTrace();
        }

        if (md5Manager != null) {
            uploader = new ARAcademyUploader();
            try {
                uploader.createUploader(ACADEMY_SERVER_URL, ACADEMY_SERVER_PORT, mUserName,
                        mPassword, RunOfflineManager.ACADEMY_FILES_PATH, (new Date()).toString(), md5Manager, null, null, null, null, null, null);
                error = ARACADEMY_ERROR_ENUM.ARACADEMY_OK;
            } catch (ARAcademyException e) {
                error = e.getError();
            }
        } else {
            error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR;
        }

        // If the job was stopped before this point nothing is uploaded, and with error still OK
        // the method returns -1 instead of throwing.
        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK && !isStopped()) {
            String fileName = run.getFileName();
            Log.d(TAG, "start upload file : " + fileName);
            // The gzip name comes from swapping the JSON extension for the gzip one; a gzip left
            // by an earlier attempt is reused as is.
            File gzFile = new File(RunOfflineManager.RUN_DETAILS_FILES_PATH, fileName.replace(RunOfflineManager.JSON_EXTENSION, RunOfflineManager.GZIP_EXTENSION));
            if (!gzFile.exists()) {
                final File jsonFile = new File(RunOfflineManager.RUN_DETAILS_FILES_PATH, fileName);
                String fileString = FileUtils.fileToString(jsonFile);
                if (fileString != null) {
                    uploader.gzipPud(fileString, gzFile.getAbsolutePath());
                } else {
                    Log.d(TAG, "No content found for file : " + jsonFile.getAbsolutePath());
                }
            }
            // A gzip that still does not exist (the JSON file had no content) or a stop request
            // turns into the generic error.
            if (gzFile.exists() && !isStopped()) {
                ARACADEMY_ERROR_ENUM uploadError = ARACADEMY_ERROR_ENUM.ARACADEMY_OK;
                try {
                    final String responseJsonString = uploader.uploadPostRun(ACADEMY_UPLOADER_SERVER_URI, gzFile.getAbsolutePath());
                    // A non-numeric body throws NumberFormatException, leaving runId at -1 with
                    // uploadError OK, so the run is removed below.
                    runId = Integer.parseInt(responseJsonString);
                }catch (ARAcademyException e) {
                    e.printStackTrace();
                    uploadError = e.getError();
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
                if (uploadError == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                    if (runId <= 0) {
                        // No valid run id returned: drop the run
                        mRunJobHolder.getCollection().removeRun(run.getUuid());
                    }
                } else if (uploadError == ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_UPLOADER_WRONG_JSON_FORMAT) {
                    mRunJobHolder.getCollection().removeRun(run.getUuid());
                } else {
                    Log.d(TAG, "run id : " + runId + ", upload error : " + uploadError);
                    error = uploadError;
                }
                // Deleted after every upload attempt, so a retry rebuilds it from the JSON file.
                gzFile.delete();
            } else {
                error = ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR;
            }
        }

        if (md5Manager != null) {
            md5Manager.dispose();
        }
        if (uploader != null) {
            uploader.dispose();
        }

        // Raised only after both helpers are disposed, so the base class receives the failure as
        // the exception.
        if (error != ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
            throw new ARAcademyException(error);
        }

        return runId;
    }

    @Override
    protected void onFinish(@NonNull RunInformation run, @Nullable Integer result, @Nullable Exception error) {
        // Only a positive id is stored, so the -1 default never overwrites a run's id.
        if (result != null && result > 0) {
            run.setRunId(result);
        }
        super.onFinish(run, result, error);
    }
}
