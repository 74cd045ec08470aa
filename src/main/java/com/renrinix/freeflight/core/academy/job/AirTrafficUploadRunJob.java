/*
 * Uploads the air traffic data of one run. It gzips the run's JSON details file into a sibling
 * file and sends that file through AirTrafficUploader. process does the work synchronously, and
 * onFinish reports the outcome to the owning RunCollection. The compressed file is deleted in the
 * finally block whatever the outcome, so each attempt compresses the JSON again. isStopped() is
 * checked before the compression step and again before the upload step, so a stop request can skip
 * either one.
 */
package com.renrinix.freeflight.core.academy.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.freeflight.core.academy.RunCollection;
import com.renrinix.freeflight.core.academy.RunInformation;
import com.renrinix.freeflight.core.academy.RunOfflineManager;
import com.renrinix.freeflight.core.airtraffic.AirTrafficUploader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

public class AirTrafficUploadRunJob extends SyncJob<RunInformation, Boolean> {

    @NonNull
    private final RunCollection.RunJobHolder mRunJobHolder;
    private static final String TAG = "AirTrafficUploadRunJob";
    /**
     * Copy buffer size in bytes. A 20000-byte JSON file is copied as reads of 8192, 8192 and 3616
     * bytes, until read returns -1.
     */
    private static final int FILE_CHUNK = 8192;

    public AirTrafficUploadRunJob(@NonNull final RunCollection.RunJobHolder jobHolder, @NonNull final Job.IJobExecutor jobExecutor) {
        super(jobHolder, jobExecutor);
        mRunJobHolder = jobHolder;
    }

    @Nullable
    @Override
    protected Boolean process(@NonNull RunInformation job) throws Exception {
        GZIPOutputStream out = null;
        FileInputStream in = null;
        final String fileName = job.getFileName();
        Log.d(TAG, "start upload file : " + fileName);
        // The gzip name comes from the run's file name by replacing JSON_EXTENSION with
        // AIRTRAFFIC_EXTENSION followed by GZIP_EXTENSION. Both files live in
        // RUN_DETAILS_FILES_PATH.
        final File gzipFile = new File(RunOfflineManager.RUN_DETAILS_FILES_PATH, fileName.replace(RunOfflineManager.JSON_EXTENSION,
                RunOfflineManager.AIRTRAFFIC_EXTENSION + RunOfflineManager.GZIP_EXTENSION));
        try {
            if (!gzipFile.exists() && !isStopped()) {
                out = new GZIPOutputStream(new FileOutputStream(gzipFile));
                final File file = new File(RunOfflineManager.RUN_DETAILS_FILES_PATH, fileName);
                in = new FileInputStream(file);
                byte[] buffer = new byte[FILE_CHUNK];
                int nbRead;
                // read may return fewer bytes than asked for, so only nbRead bytes are written on
                // each pass.
                while ((nbRead = in.read(buffer, 0, FILE_CHUNK)) != -1) {
                    out.write(buffer, 0, nbRead);
                }
                // Closing writes the gzip trailer before the uploader reads the file. Setting the
                // stream to null afterwards keeps finally from closing it a second time.
                out.close();
                out = null;
            }
            if (gzipFile.exists() && !isStopped()) {
                final AirTrafficUploader airTrafficUploader = new AirTrafficUploader(gzipFile, job.getUuid(), AirTrafficUploader.TYPE_PUD);
                // Any status other than FILE_UPLOADED becomes a JobException, and process does not
                // return true.
                int status = airTrafficUploader.uploadFile();
                // A dismissed upload is reported through the JobException flag.
                if (status != AirTrafficUploader.FILE_UPLOADED) {
                    throw new JobException(TAG, status == AirTrafficUploader.UPLOAD_ERROR_DISMISS);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // The IOException is printed and then rethrown, so it reaches onFinish as the failure
            // cause. JobException and other exceptions leave without being printed.
            throw e;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
            // Runs after success, failure or a stop alike.
            gzipFile.delete();
        }
        return true;
    }

    @Override
    protected void onFinish(@NonNull RunInformation job, @Nullable Boolean data, @Nullable Exception e) {
        // Success needs no exception and a result of true. Any other combination goes to
        // onAirTrafficUploadFailed, possibly with a null exception.
        if (e == null && data != null && data) {
            mRunJobHolder.getCollection().onAirTrafficUploadSuccess(job);
        } else {
            mRunJobHolder.getCollection().onAirTrafficUploadFailed(job, e);
        }
        super.onFinish(job, data, e);
    }
}
