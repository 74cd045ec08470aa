/*
 * Sends a run's grade and visibility, taken from its run summary, to the academy server through an
 * asynchronous ARAcademyManager request. process builds the ARAcademyRunGradeVisible payload and
 * starts the request, then returns its id, or NO_REQUEST when the manager throws. The listener
 * dispatches success or a wrapped error only when the job has not been stopped. onFinish marks the
 * run's grade as updated on success and then hands off to the base class.
 */
package com.renrinix.freeflight.core.academy.job;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthPostRunsGradeVisibleListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyRunGradeVisible;
import com.renrinix.freeflight.core.academy.RunInformation;

public class UpdateGradeJob extends AsyncJob<RunInformation, Void> {

    @NonNull
    private final ARAcademyManager mAcademyManager;

    public UpdateGradeJob(
            @NonNull IJobHolder<RunInformation> jobHolder,
            @NonNull IJobExecutor jobExecutor,
            @NonNull final ARAcademyManager academyManager) {
        super(jobHolder, jobExecutor);
        mAcademyManager = academyManager;
    }

    @Override
    protected int process(@NonNull final RunInformation job) {
        // Grade and visibility are copied from the summary at the moment the job is processed, so
        // changes made later need another job.
        ARAcademyRunGradeVisible gradeVisible = new ARAcademyRunGradeVisible();
        gradeVisible.setVisible(job.getRunSummary().getVisible());
        gradeVisible.setGrade(job.getRunSummary().getGrade());
        try {
            return mAcademyManager.asyncAuthPostRunsGradeVisible(job.getRunId(), gradeVisible, new ARAcademyAuthPostRunsGradeVisibleListener() {
                @Override
                public void onAuthPostRunsGradeVisibleResponse(ARACADEMY_ERROR_ENUM error, ARAcademyRunGradeVisible runGradeVisible) {
                    if (!isStopped()) {
                        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            dispatchResult(job, null, null);
                        } else {
                            dispatchResult(job, null, new ARAcademyException(error));
                        }
                    }
                }
            });
        } catch (ARAcademyException e) {
            e.printStackTrace();
            // The manager refused to start the request, and NO_REQUEST is returned in place of an
            // id.
            return NO_REQUEST;
        }
    }

    @Override
    protected void cancelRequest(int requestId) {
        mAcademyManager.cancelRequest(requestId);
    }

    @Override
    protected void onFinish(@NonNull RunInformation job, @Nullable Void data, @Nullable Exception e) {
        // On failure the run keeps its not-updated state, so it can be picked up again.
        if (e == null) {
            job.markGradeUpdated();
        }
        super.onFinish(job, data, e);
    }
}
