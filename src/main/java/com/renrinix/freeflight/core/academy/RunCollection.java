/*
 * Keeps the runs known for one user in a map keyed by uuid, plus seven holders of uuid sets, one
 * per kind of pending work: local removal, server delete, upload, air-traffic upload, download,
 * address detection and grade update. loadLocalData rebuilds the map and holders from the summary
 * files on disk, and mergeServerRunList reconciles them with a server listing. Workers take runs
 * through each holder's getOne and report back through the on*Success/on*Failed callbacks or
 * rollBack. Holders store only uuids and resolve them through the shared map when a run is taken,
 * so a uuid whose run has left the map yields null.
 */
package com.renrinix.freeflight.core.academy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetails;
import com.renrinix.freeflight.core.academy.job.IJobHolder;
import com.renrinix.freeflight.core.academy.job.JobException;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RunCollection {
    private static final String DUMMY_USER = "";
    private static final String TAG = "RunCollection";

    @NonNull
    private String mUserName;
    @NonNull
    private final Map<String, RunInformation> mRunsMap;

    @NonNull
    private final RunJobHolder mLocallyRemoveHolder;

    @NonNull
    private final RunJobHolder mDeleteHolder;
    @NonNull
    private final RunJobHolder mUploadHolder;
    @NonNull
    private final RunJobHolder mAirTrafficUploadHolder;
    @NonNull
    private final RunJobHolder mDownloadHolder;
    @NonNull
    private final RunJobHolder mDetectAddressHolder;
    @NonNull
    private final RunJobHolder mUpdateGradeHolder;

    /**
     * Set to true only at the end of loadLocalData; setUserName and clear reset it.
     */
    private boolean mInited;

    public RunCollection(@NonNull String userName) {
        Log.d(TAG, "Collection for : " +userName);
        mUserName = userName;

        mRunsMap = new HashMap<>();
        // A run qualifies for local removal only once its server delete and air-traffic upload are
        // no longer pending, so its data stays while those jobs still need it; getOne discards a
        // taken run that fails this check.
        mLocallyRemoveHolder = new RunJobHolder(new IRunChecker() {
            @Override
            public boolean checkRun(@NonNull RunInformation run) {
                return run.needToLocallyRemove() && !run.needToDelete() && !run.needUploadAirTraffic();
            }
        });
        mDeleteHolder = new RunJobHolder(new IRunChecker() {
            @Override
            public boolean checkRun(@NonNull RunInformation run) {
                return run.needToDelete();
            }
        });
        mUploadHolder = new RunJobHolder(new IRunChecker() {
            @Override
            public boolean checkRun(@NonNull RunInformation run) {
                return run.needUpload();
            }
        });
        mAirTrafficUploadHolder = new RunJobHolder(new IRunChecker() {
            @Override
            public boolean checkRun(@NonNull RunInformation run) {
                return run.needUploadAirTraffic();
            }
        });
        mDownloadHolder = new RunJobHolder(new IRunChecker() {
            @Override
            public boolean checkRun(@NonNull RunInformation run) {
                return run.needDownload();
            }
        });
        mDetectAddressHolder = new RunJobHolder(new IRunChecker() {
            @Override
            public boolean checkRun(@NonNull RunInformation run) {
                return run.needDetectAddress();
            }
        });
        mUpdateGradeHolder = new RunJobHolder(new IRunChecker() {
            @Override
            public boolean checkRun(@NonNull RunInformation run) {
                return run.needUpdateGrade();
            }
        });

        mInited = false;
    }

    public RunCollection() {
        this(DUMMY_USER);
    }

    public boolean isInited() {
        return mInited;
    }

    /**
     * Only the name and the init flag change: the map and holders keep the previous user's runs
     * until loadLocalData or clear is called.
     */
    public void setUserName(@NonNull String userName) {
        mUserName = userName;
        mInited = false;
    }

    @WorkerThread
    public void onLocallyRemoveSuccess(@NonNull RunInformation run) {
        mRunsMap.remove(run.getUuid());
    }

    @WorkerThread
    public void onDeleteSuccess(@NonNull RunInformation run) {
        // With the delete flag cleared, the locally-remove checker accepts the run, unless its
        // air-traffic upload is still pending.
        run.updateNeedToDelete(false);
    }

    @WorkerThread
    public void onDeleteFailed(@NonNull RunInformation run, @Nullable Exception error) {
        if (error instanceof ARAcademyException) {
            ARAcademyException academyError = (ARAcademyException) error;
            if (academyError.getError() == ARACADEMY_ERROR_ENUM.ARACADEMY_ERROR_REQUEST_BAD_REQUEST) {
                run.updateNeedToDelete(false);
            }
        }
    }

    @WorkerThread
    public void onAirTrafficUploadSuccess(@NonNull RunInformation run) {
        run.updateNeedUploadAirTraffic(false);
    }

    @WorkerThread
    public void onAirTrafficUploadFailed(@NonNull RunInformation run, @Nullable Exception error) {
        if (error instanceof JobException) {
            JobException jobError = (JobException) error;
            if (jobError.shouldDismiss()) {
                run.updateNeedUploadAirTraffic(false);
            }
        }
    }

    @Nullable
    public RunInformation getRunByUuid(@NonNull String uuid) {
        return mRunsMap.get(uuid);
    }

    @WorkerThread
    public void removeRun(@NonNull String uuid) {
        RunInformation runInformation = getRunByUuid(uuid);
        if (runInformation != null) {
            removeRun(runInformation);
        }
    }

    /**
     * Local removal is always scheduled. A server delete is flagged only when the run id is above
     * zero, and it is queued only for the current user's runs. Pending grade, upload and download
     * work is dropped, while air-traffic and address-detection entries stay.
     */
    private void removeRun(@NonNull RunInformation run) {
        run.updateNeedToLocallyRemove(true);
        mLocallyRemoveHolder.add(run);

        if (run.getRunId() > 0) {
            run.updateNeedToDelete(true);
            if (isCurrentUserRun(run)) {
                mDeleteHolder.add(run);
            }
        }

        // remove run from the other sets
        mUpdateGradeHolder.remove(run);
        mUploadHolder.remove(run);
        mDownloadHolder.remove(run);
    }

    @WorkerThread
    public void updateGrade(@NonNull RunInformation run) {
        String uuid = run.getUuid();
        if (!mLocallyRemoveHolder.mUuids.contains(uuid)
                && !mDeleteHolder.mUuids.contains(uuid)
                && !mUploadHolder.mUuids.contains(uuid)
                && isCurrentUserRun(run)) {
            mUpdateGradeHolder.add(run);
        }
    }

    @WorkerThread
    public void addRunDetail(@Nullable String fileName, @NonNull ARAcademyRunDetails runDetail) {
        String uuid = runDetail.getUuid();
        RunInformation run = getRunByUuid(uuid);
        if (run != null) {
            run.setRunDetails(runDetail);
        }
        else if (fileName != null) {
            // unknown run: create it and schedule its uploads
            run = new RunInformation(fileName, runDetail);
            run.writeSummaryToJson();
            mRunsMap.put(uuid, run);
            mUploadHolder.add(run);

            run.updateNeedUploadAirTraffic(true);
            mAirTrafficUploadHolder.add(run);
        }

        mDownloadHolder.remove(uuid);
    }

    @WorkerThread
    public void mergeServerRunList(@NonNull Date requestDate, @NonNull List<ARAcademyRun> serverRuns) {
        // An empty server list changes nothing, so an empty response never triggers removals.
        if (!serverRuns.isEmpty()) {
            // Starts from the local runs not pending deletion; each uuid seen on the server is
            // struck off below, leaving the local-only runs.
            Set<String> localUuids = new HashSet<>(mRunsMap.keySet());
            localUuids.removeAll(mDeleteHolder.mUuids);

            Set<String> deleteUuids = new HashSet<>(mDeleteHolder.mUuids);
            // Copied before the loop, so downloads queued by addRunSummary during this merge are
            // not in the set and survive the cleanup at the end.
            Set<String> previousDownloadUuids = new HashSet<>(mDownloadHolder.mUuids);

            for (ARAcademyRun academyRun : serverRuns) {
                academyRun.setUser(mUserName);

                String uuid = academyRun.getUuid();

                // Runs awaiting deletion are neither re-added nor refreshed from the server
                // summary.
                if (!mDeleteHolder.mUuids.contains(uuid)) {
                    addRunSummary(academyRun);
                    localUuids.remove(uuid);
                }
                // The server listing a run that was queued for upload is taken as proof that the
                // upload is done, so the entry is dropped and the local run is refreshed.
                if (mUploadHolder.remove(uuid)) {
                    RunInformation runInformation = getRunByUuid(uuid);
                    if (runInformation != null) {
                        runInformation.refreshWithAcademyRun(academyRun);
                    }
                }
                // What remains in deleteUuids afterwards are pending deletes the server no longer
                // lists; what remains in previousDownloadUuids are earlier download entries absent
                // from this listing.
                deleteUuids.remove(uuid);
                previousDownloadUuids.remove(uuid);
            }

            if (localUuids.size() > 0) {
                for (String uuid : localUuids) {
                    RunInformation run = getRunByUuid(uuid);

                    // uploaded run of this user no longer on the server
                    if (run != null
                            && run.getRunId() > 0
                            && run.getRunSummary().getUser().equals(mUserName)
                            && (run.getFileName().startsWith(uuid)
                                || requestDate.compareTo(run.getLastModifyDate()) > 0)) {
                        removeRun(run);
                    }
                }
            }

            // removeRun sets the delete flag again and may requeue the uuid, so the flag is
            // cleared after it and the uuid is dropped from the delete holder. Clearing the flag
            // first would be undone.
            for (String uuid : deleteUuids) {
                RunInformation run = getRunByUuid(uuid);
                if (run != null) {
                    removeRun(run);
                    // Already gone from the server: no delete is left, so the local removal runs.
                    run.updateNeedToDelete(false);
                }
                mDeleteHolder.remove(uuid);
            }
            if (!previousDownloadUuids.isEmpty()) {
                // Download entries for runs the server no longer lists are discarded.
                mDownloadHolder.mUuids.removeAll(previousDownloadUuids);
            }

            Log.d(TAG, "synchronizeWithServer finish, server count : " + serverRuns.size() + ", local count : " + mRunsMap.size());
            Log.d(TAG, "runsToDownload count : " + mDownloadHolder.size());
            Log.d(TAG, "runsToUpload count : " + mUploadHolder.size());
            Log.d(TAG, "runsToAirTrafficUpload count : " + mAirTrafficUploadHolder.size());
            Log.d(TAG, "runsToLocallyRemove count : " + mLocallyRemoveHolder.size());
            Log.d(TAG, "runsToDelete count : " + mDeleteHolder.size());
            Log.d(TAG, "runsToDetectAddress count : " + mDetectAddressHolder.size());
            Log.d(TAG, "runsToUpdateGrade count : " + mUpdateGradeHolder.size());
        }
    }

    /**
     * Matching ignores case; a run with an empty or null user never counts as the current user's.
     */
    private boolean isCurrentUserRun(@NonNull RunInformation run) {
        String runUserName = run.getRunSummary().getUser();
        return !TextUtils.isEmpty(runUserName)
                && mUserName.equalsIgnoreCase(runUserName);
    }

    @WorkerThread
    public void loadLocalData() {
        Log.d(TAG, "load local data for  user : " + mUserName);
        // Everything is cleared first, so a repeated load keeps no stale entries from an earlier
        // user or an earlier state of the disk.
        mRunsMap.clear();
        mLocallyRemoveHolder.clear();
        mDeleteHolder.clear();
        mUploadHolder.clear();
        mAirTrafficUploadHolder.clear();
        mDownloadHolder.clear();
        mDetectAddressHolder.clear();
        mUpdateGradeHolder.clear();

        File summaryFolder = new File(RunOfflineManager.RUN_SUMMARY_FILES_PATH);

        // listFiles returns null when the folder is missing or cannot be read; both null and empty
        // fall through to the log line.
        File[] listFiles = summaryFolder.listFiles();
        if (listFiles != null && listFiles.length > 0) {

            for (File summaryFile : listFiles) {
                RunInformation run = RunInformation.create(summaryFile);
                if (run != null) {
                    mRunsMap.put(run.getUuid(), run);

                    if (run.needToLocallyRemove()) {
                        mLocallyRemoveHolder.add(run);
                    }

                    // A pending delete keeps the run out of both download and upload; otherwise
                    // download takes precedence over upload.
                    if (run.needToDelete()) {
                        if (isCurrentUserRun(run)) {
                            mDeleteHolder.add(run);
                        }
                    }
                    else {
                        if (run.needDownload()) {
                            mDownloadHolder.add(run);
                        }
                        else if (run.needUpload()) {
                            mUploadHolder.add(run);
                        }
                    }

                    if (run.needUploadAirTraffic()) {
                        mAirTrafficUploadHolder.add(run);
                    }
                    if (run.needDetectAddress()) {
                        mDetectAddressHolder.add(run);
                    }
                    if (run.needUpdateGrade() && isCurrentUserRun(run)) {
                        mUpdateGradeHolder.add(run);
                    }
                }
                else {
                    // to clean bugged summary file
                    summaryFile.delete();
                }
            }
        } else {
            Log.d(TAG, "No local summary runs found ...");
        }

        Log.d(TAG, mRunsMap.size() + " local runs found");

        Log.d(TAG, "runsToDownload count : " + mDownloadHolder.size());
        Log.d(TAG, "runsToUpload count : " + mUploadHolder.size());
        Log.d(TAG, "runsToAirTrafficUpload count : " + mAirTrafficUploadHolder.size());
        Log.d(TAG, "runsToDelete count : " + mDeleteHolder.size());
        Log.d(TAG, "runsToLocallyRemove count : " + mLocallyRemoveHolder.size());
        Log.d(TAG, "runsToDetectAddress count : " + mDetectAddressHolder.size());
        Log.d(TAG, "runsToUpdateGrade count : " + mUpdateGradeHolder.size());

        mInited = true;
    }

    /**
     * Runs first seen on the server get the file name uuid plus the JSON extension, are written to
     * disk, and are queued for download and, if needed, address detection.
     */
    private void addRunSummary(@NonNull ARAcademyRun runSummary) {
        String uuid = runSummary.getUuid();
        RunInformation run = getRunByUuid(uuid);
        if (run != null) {
            run.refreshWithAcademyRun(runSummary);
        }
        else {
            run = new RunInformation(uuid + RunOfflineManager.JSON_EXTENSION, runSummary);
            run.writeSummaryToJson();
            mRunsMap.put(run.getUuid(), run);

            mDownloadHolder.add(run);

            if (run.needDetectAddress()) {
                mDetectAddressHolder.add(run);
            }
        }
    }

    /**
     * Sorts newest first: the right date is compared to the left one, so a later left run gets a
     * negative result. Dates are parsed as yyyyMMddHHmmss, and a parse failure makes the pair
     * compare as equal.
     */
    @NonNull
    private final Comparator<ARAcademyRun> mRunSummaryComparator = new Comparator<ARAcademyRun>() {

        @NonNull
        private final SimpleDateFormat mDateFormat
                = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

        @Override
        public int compare(ARAcademyRun lhs, ARAcademyRun rhs) {
            int compareTo = 0;
            try {
                Date date1 = mDateFormat.parse(lhs.getDate());
                Date date2 = mDateFormat.parse(rhs.getDate());

                compareTo = date2.compareTo(date1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            return compareTo;
        }
    };

    @NonNull
    @WorkerThread
    public List<ARAcademyRun> getRunSummaryList() {
        List<ARAcademyRun> retVal = new ArrayList<>(mRunsMap.size());
        for(Map.Entry<String, RunInformation> element : mRunsMap.entrySet()){
            if (!element.getValue().needToLocallyRemove()
                    && !element.getValue().needToDelete()) {
                retVal.add(element.getValue().getRunSummary());
            }
        }

        if (retVal.size() > 1) {
            Collections.sort(retVal, mRunSummaryComparator);
        }

        return retVal;
    }

    @NonNull
    public RunJobHolder getLocallyRemoveRunHolder() {
        return mLocallyRemoveHolder;
    }

    @NonNull
    public RunJobHolder getDeleteRunHolder() {
        return mDeleteHolder;
    }

    @NonNull
    public RunJobHolder getUploadHolder() {
        return mUploadHolder;
    }

    @NonNull
    public RunJobHolder getAirTrafficUploadHolder() {
        return mAirTrafficUploadHolder;
    }

    @NonNull
    public RunJobHolder getDownloadHolder() {
        return mDownloadHolder;
    }

    @NonNull
    public RunJobHolder getDetectAddressHolder() {
        return mDetectAddressHolder;
    }

    @NonNull
    public RunJobHolder getUpdateGradeHolder() {
        return mUpdateGradeHolder;
    }

    @WorkerThread
    public void clear() {
        mRunsMap.clear();
        mLocallyRemoveHolder.clear();
        mDeleteHolder.clear();
        mDetectAddressHolder.clear();
        mDownloadHolder.clear();
        mUploadHolder.clear();
        mUpdateGradeHolder.clear();
        mAirTrafficUploadHolder.clear();
        mInited = false;
    }

    // RUN JOB HOLDER
    private interface IRunChecker {
        boolean checkRun(@NonNull RunInformation run);
    }

    /**
     * Each holder pairs a uuid set with a checker that is applied again when a run is taken or
     * rolled back. Because it is an inner class, it resolves uuids through the enclosing
     * collection's map.
     */
    public class RunJobHolder implements IJobHolder<RunInformation> {

        @NonNull
        private Set<String> mUuids;

        @NonNull
        IRunChecker mRunChecker;

        public RunJobHolder(@NonNull IRunChecker runChecker) {
            mUuids = new HashSet<>();
            mRunChecker = runChecker;
        }

        public RunCollection getCollection() {
            return RunCollection.this;
        }

        private void add(@NonNull RunInformation run) {
            mUuids.add(run.getUuid());
        }

        private boolean remove(@NonNull RunInformation run) {
            return mUuids.remove(run.getUuid());
        }

        private boolean remove(@NonNull String uuid) {
            return mUuids.remove(uuid);
        }

        private int size() {
            return mUuids.size();
        }

        @Override
        public int getJobCount() {
            return mUuids.size();
        }

        private void clear() {
            mUuids.clear();
        }

        @Nullable
        private RunInformation getOneRunInSet() {
            RunInformation information;

            if (mUuids.size() > 0) {
                Iterator<String> iterator = mUuids.iterator();
                String uuid = iterator.next();
                iterator.remove();
                information = mRunsMap.get(uuid);
            } else {
                information = null;
            }
            return information;
        }

        @Override
        @Nullable
        @WorkerThread
        public RunInformation getOne() {
            RunInformation run = getOneRunInSet();
            if (run != null && !mRunChecker.checkRun(run)) {
                run = null;
            }
            return run;
        }

        @Override
        @WorkerThread
        public void rollBack(@NonNull RunInformation run) {
            if (mRunChecker.checkRun(run)) {
                if (mRunsMap.containsKey(run.getUuid())) {
                    add(run);
                }
            }
        }
    }
}
