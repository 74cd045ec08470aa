/*
 * Downloads the JSON details of one run through an asynchronous ARAcademyManager request, then
 * stores them on the run and on disk. process starts the request and returns its id, or NO_REQUEST
 * when the manager throws. The listener dispatches the JSON together with an ARAcademyException
 * when the call failed, unless the job was stopped. onFinish parses the JSON into
 * ARAcademyRunDetails, attaches it to the run and writes it to the run's detail file path, and
 * then calls super.onFinish.
 */
package com.renrinix.freeflight.core.academy.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetRunJsonDetailsListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetails;
import com.renrinix.freeflight.core.academy.FileUtils;
import com.renrinix.freeflight.core.academy.RunInformation;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadRunJob extends AsyncJob<RunInformation, JSONObject> {

    private static final String TAG = "DownloadRunJob";
    @NonNull
    private final ARAcademyManager mAcademyManager;

    public DownloadRunJob(@NonNull final IJobHolder<RunInformation> jobHolder,
                          @NonNull final IJobExecutor jobExecutor,
                          @NonNull final ARAcademyManager academyManager) {
        super(jobHolder, jobExecutor);
        mAcademyManager = academyManager;
    }

    @Override
    protected int process(@NonNull final RunInformation run) {
        try {
            return mAcademyManager.asyncAuthGetRunJsonDetails(run.getRunId(), new ARAcademyAuthGetRunJsonDetailsListener() {
                @Override
                public void onAuthGetRunJsonDetailsResponse(ARACADEMY_ERROR_ENUM error, JSONObject runDetail) {
                    if (!isStopped()) {
                        // The JSON is dispatched in the error branch too, so onFinish may store
                        // details even when it receives an exception.
                        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            dispatchResult(run, runDetail, null);
                        } else {
                            Log.d(TAG, "run download error : " + error);
                            dispatchResult(run, runDetail, new ARAcademyException(error));
                        }
                    }
                }
            });
        } catch (ARAcademyException e) {
            e.printStackTrace();
            // Printed and reported as NO_REQUEST rather than thrown, so no listener result comes
            // from this call.
            return NO_REQUEST;
        }
    }

    @Override
    protected void cancelRequest(int requestId) {
        mAcademyManager.cancelRequest(requestId);
    }

    @Override
    protected void onFinish(
            @NonNull RunInformation job,
            @Nullable JSONObject data,
            @Nullable Exception e) {
        // The run is changed only when JSON was received. When the JSON cannot be parsed, the
        // exception is printed, nothing is set or written, and the original result is still passed
        // on.
        if (data != null) {
            try {
                final ARAcademyRunDetails runDetails = new ARAcademyRunDetails(data);
                // The details are set on the run before the file is written, so the in-memory run
                // is updated even if writing fails.
                job.setRunDetails(runDetails);
                FileUtils.jsonObjectToFile(data, job.getRunDetailFilePath());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        super.onFinish(job, data, e);
    }
}
