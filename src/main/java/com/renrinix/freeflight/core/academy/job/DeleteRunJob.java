/*
 * Deletes one run from the academy server through an asynchronous ARAcademyManager request.
 * process starts the request and returns its int id, and cancelRequest passes an int back to the
 * manager to cancel. The listener dispatches a result only when the job has not been stopped, and
 * the error is wrapped in an ARAcademyException. onFinish then tells the owning RunCollection
 * whether the delete succeeded or failed.
 */
package com.renrinix.freeflight.core.academy.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthDeleteRunListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.freeflight.core.academy.RunCollection;
import com.renrinix.freeflight.core.academy.RunInformation;

public class DeleteRunJob extends AsyncJob<RunInformation, Void> {

    @NonNull
    private final RunCollection.RunJobHolder mRunJobHolder;
    @NonNull
    private final ARAcademyManager mAcademyManager;

    public DeleteRunJob(@NonNull final RunCollection.RunJobHolder jobHolder,
                        @NonNull final Job.IJobExecutor jobExecutor,
                        @NonNull final ARAcademyManager academyManager) {
        super(jobHolder, jobExecutor);
        mAcademyManager = academyManager;
        mRunJobHolder = jobHolder;
    }

    @Override
    protected int process(@NonNull final RunInformation run) {
        try {
            // Both the run id and the run summary go to the manager. The int it returns is handed
            // back unchanged.
            return mAcademyManager.asyncAuthDeleteRun(run.getRunId(), run.getRunSummary(), new ARAcademyAuthDeleteRunListener() {
                @Override
                public void onAuthDeleteRunResponse(ARACADEMY_ERROR_ENUM error) {
                    // A response that arrives after a stop is ignored, and nothing is dispatched
                    // for it.
                    if (!isStopped()) {
                        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            dispatchResult(run, null, null);
                        } else {
                            dispatchResult(run, null, new ARAcademyException(error));
                        }
                    }
                }
            });
        } catch (ARAcademyException e) {
            e.printStackTrace();
            // The request could not be started, and NO_REQUEST is returned in place of a request
            // id.
            return NO_REQUEST;
        }
    }

    @Override
    protected void onFinish(@NonNull RunInformation job, @Nullable Void data, @Nullable Exception e) {
        // Success depends only on the exception being null, because this job carries no result
        // data.
        if (e == null) {
            mRunJobHolder.getCollection().onDeleteSuccess(job);
        } else {
            mRunJobHolder.getCollection().onDeleteFailed(job, e);
        }
        super.onFinish(job, data, e);
    }

    @Override
    protected void cancelRequest(int requestId) {
        mAcademyManager.cancelRequest(requestId);
    }
}
