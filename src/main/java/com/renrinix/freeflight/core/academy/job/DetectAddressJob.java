/*
 * Looks up a place for one run at a time, as a Job over a RunCollection holder. execute reads the
 * coordinates on the job thread and hands the blocking geocoder call to the work executor. The
 * outcome is then posted back, so onFinish and the change to the run happen on the job thread. Any
 * failure, including no geocoder or no result, is passed as the exception and makes Job roll the
 * run back.
 */
package com.renrinix.freeflight.core.academy.job;

import android.location.Address;
import android.location.Geocoder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.freeflight.MainApplication;
import com.renrinix.freeflight.core.academy.RunCollection;
import com.renrinix.freeflight.core.academy.RunInformation;

import java.util.List;
import java.util.Locale;

/**
 * Finds the place name of a run's take-off position with the platform geocoder. The lookup runs
 * on the work executor; the result is stored in the run on the job executor's thread.
 */
public class DetectAddressJob extends Job<RunInformation, String> {

    @NonNull
    private final Job.IJobExecutor mWorkExecutor;

    public DetectAddressJob(@NonNull final RunCollection.RunJobHolder jobHolder,
                            @NonNull final Job.IJobExecutor jobExecutor,
                            @NonNull final Job.IJobExecutor workExecutor) {
        super(jobHolder, jobExecutor);
        mWorkExecutor = workExecutor;
    }

    @Override
    void execute(@NonNull final RunInformation run) {
        // Read before posting, so the work thread uses plain numbers and never touches the run.
        final double latitude = run.getRunSummary().getGpsLatitude();
        final double longitude = run.getRunSummary().getGpsLongitude();
        mWorkExecutor.post(new Runnable() {
            @Override
            public void run() {
                String address = null;
                Exception error = null;
                try {
                    // No geocoder on the device is a non-dismissable failure, so Job rolls the run
                    // back.
                    if (!Geocoder.isPresent()) {
                        throw new JobException("DetectAddressJob", false);
                    }
                    // Only one result is asked for, and only the first entry is read.
                    final List<Address> addresses = new Geocoder(MainApplication.getAppContext(), Locale.getDefault())
                            .getFromLocation(latitude, longitude, 1);
                    if (addresses == null || addresses.isEmpty()) {
                        throw new JobException("DetectAddressJob", false);
                    }
                    // The locality, such as a city name, is preferred; without one the first
                    // address line is used, which may also be null.
                    address = addresses.get(0).getLocality() != null
                            ? addresses.get(0).getLocality() : addresses.get(0).getAddressLine(0);
                } catch (Exception e) {
                    // Every exception, including an IOException from the lookup, becomes the job's
                    // error instead of escaping the work thread.
                    error = e;
                }
                final String result = address;
                final Exception finalError = error;
                // Posted back because onFinish and Job's busy flag belong to the job executor's
                // thread.
                getJobExecutor().post(new Runnable() {
                    @Override
                    public void run() {
                        onFinish(run, result, finalError);
                    }
                });
            }
        });
    }

    @Override
    protected void onFinish(@NonNull RunInformation run, @Nullable String address, @Nullable Exception e) {
        // The address is saved only on success; after a failure it stays null, so
        // needDetectAddress stays true.
        if (e == null) {
            run.setAddress(address);
        }
        // Called last, as Job requires; with an error it rolls the run back and pauses work until
        // the next start.
        super.onFinish(run, address, e);
    }
}
