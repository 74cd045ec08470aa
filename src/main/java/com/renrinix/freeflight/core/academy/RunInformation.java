/*
 * Holds one academy run on the phone together with its summary file, which every setter or update
 * rewrites whole as JSON and create reads back. One constructor starts a run from details made on
 * the phone, the other from an academy list entry that still needs its details. A run id of 0 or
 * less means the run is not uploaded. keepLocalValues lets a newer summary replace the old one
 * without losing the id, the user or a grade still waiting to be sent.
 */
package com.renrinix.freeflight.core.academy;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.aracademy.ARAcademyRunDetails;
import com.renrinix.freeflight.MainApplication;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Date;

/**
 * One run known on the phone: its summary, its run id on the academy (0 until uploaded), the work
 * still to do on it, and its files. Every change is saved at once in its summary file, in
 * {@link RunOfflineManager#RUN_SUMMARY_FILES_PATH}, under the run's file name.
 */
public class RunInformation {

    private static final String TAG = "RunInformation";

    private static final String KEY_FILE_NAME = "file_name";
    private static final String KEY_RUN_ID = "run_id";
    private static final String KEY_SUMMARY = "summary";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_LAST_MODIFY_DATE = "last_modify_date";
    private static final String KEY_NEED_DOWNLOAD = "need_download";
    private static final String KEY_NEED_TO_LOCALLY_REMOVE = "need_to_locally_remove";
    private static final String KEY_NEED_TO_DELETE = "need_to_delete";
    private static final String KEY_NEED_UPLOAD_AIR_TRAFFIC = "need_upload_air_traffic";
    private static final String KEY_NEED_UPDATE_GRADE = "need_update_grade";

    @NonNull
    private final String mFileName;
    @NonNull
    private ARAcademyRun mRunSummary;
    /**
     * 0 or less while the run is not uploaded; needUpload reads only this.
     */
    private int mRunId;
    /**
     * Null until a place is found; needDetectAddress looks for null.
     */
    @Nullable
    private String mAddress;
    /**
     * Set to now at construction and by touch; flag updates and setAddress save without moving it.
     */
    @NonNull
    private Date mLastModifyDate;
    private boolean mNeedDownload;
    private boolean mNeedToLocallyRemove;
    private boolean mNeedToDelete;
    private boolean mNeedUploadAirTraffic;
    /**
     * Set by updateGrade and cleared by markGradeUpdated; while set, incoming summaries keep the
     * local grade and visibility.
     */
    private boolean mNeedUpdateGrade;

    /**
     * A run made from a flight log of the drone: its details are on the phone, and it is to be
     * uploaded.
     */
    public RunInformation(@NonNull String fileName, @NonNull ARAcademyRunDetails runDetails) {
        mFileName = fileName;
        mRunSummary = runDetails;
        // The id comes from the details; if it is 0 or less, needUpload reports the run as still
        // to upload. Neither constructor writes the file; it appears on the first change or
        // writeSummaryToJson call.
        mRunId = runDetails.getId();
        mLastModifyDate = new Date();
    }

    /**
     * A run first seen in the academy's list: its details are to be downloaded.
     */
    public RunInformation(@NonNull String fileName, @NonNull ARAcademyRun runSummary) {
        mFileName = fileName;
        mRunSummary = runSummary;
        mRunId = runSummary.getId();
        mLastModifyDate = new Date();
        // Only this constructor sets the flag; setRunDetails clears it.
        mNeedDownload = true;
    }

    /**
     * Reads a run back from its summary file, or gives null if the file can't be read.
     */
    @Nullable
    public static RunInformation create(@NonNull File summaryFile) {
        // Without a JSON object no run can be made.
        final JSONObject json = FileUtils.fileToJsonObject(summaryFile);
        if (json == null) {
            return null;
        }
        try {
            // Goes through the constructor that sets mNeedDownload to true, but every flag is then
            // overwritten from the file.
            final RunInformation run = new RunInformation(json.getString(KEY_FILE_NAME),
                    new ARAcademyRun(json.getJSONObject(KEY_SUMMARY)));
            // The stored run id replaces the one the constructor took from the summary.
            run.mRunId = json.getInt(KEY_RUN_ID);
            // Checked with isNull first because putting a null address leaves the key out of the
            // JSON, and getString would throw on a missing key.
            run.mAddress = json.isNull(KEY_ADDRESS) ? null : json.getString(KEY_ADDRESS);
            // Stored as milliseconds, as written by writeSummaryToJson.
            run.mLastModifyDate = new Date(json.getLong(KEY_LAST_MODIFY_DATE));
            run.mNeedDownload = json.getBoolean(KEY_NEED_DOWNLOAD);
            run.mNeedToLocallyRemove = json.getBoolean(KEY_NEED_TO_LOCALLY_REMOVE);
            run.mNeedToDelete = json.getBoolean(KEY_NEED_TO_DELETE);
            run.mNeedUploadAirTraffic = json.getBoolean(KEY_NEED_UPLOAD_AIR_TRAFFIC);
            run.mNeedUpdateGrade = json.getBoolean(KEY_NEED_UPDATE_GRADE);
            return run;
        } catch (JSONException e) {
            // Any missing or mistyped key makes the whole file unreadable; no defaults are taken.
            Log.w(TAG, "bad summary file " + summaryFile + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Writes every field, so changing one flag rewrites the whole file; the file name key lets
     * create rebuild the same paths.
     */
    public void writeSummaryToJson() {
        try {
            final JSONObject json = new JSONObject()
                    .put(KEY_FILE_NAME, mFileName)
                    .put(KEY_RUN_ID, mRunId)
                    .put(KEY_SUMMARY, mRunSummary.toJson())
                    .put(KEY_ADDRESS, mAddress)
                    .put(KEY_LAST_MODIFY_DATE, mLastModifyDate.getTime())
                    .put(KEY_NEED_DOWNLOAD, mNeedDownload)
                    .put(KEY_NEED_TO_LOCALLY_REMOVE, mNeedToLocallyRemove)
                    .put(KEY_NEED_TO_DELETE, mNeedToDelete)
                    .put(KEY_NEED_UPLOAD_AIR_TRAFFIC, mNeedUploadAirTraffic)
                    .put(KEY_NEED_UPDATE_GRADE, mNeedUpdateGrade);
            // Goes to the summary folder plus the file name, the same path LocallyRemoveRunJob
            // deletes.
            FileUtils.jsonObjectToFile(json, getSummaryFilePath());
        } catch (JSONException e) {
            // A failure only logs: the run in memory keeps the change while the file keeps the
            // previous state.
            Log.e(TAG, "could not save run " + mFileName, e);
        }
    }

    @NonNull
    public String getUuid() {
        return mRunSummary.getUuid();
    }

    public int getRunId() {
        return mRunId;
    }

    /**
     * Keeps the id the academy gave the run at upload; the run then belongs to the signed-in user.
     */
    public void setRunId(int runId) {
        mRunId = runId;
        // Kept in the summary too, so the id is saved both under run_id and inside the summary
        // JSON.
        mRunSummary.setId(runId);
        // A run made on the phone may have no user; the signed-in name from the academy
        // preferences is used, or an empty string when none is stored.
        if (TextUtils.isEmpty(mRunSummary.getUser())) {
            mRunSummary.setUser(MainApplication.getAppContext()
                    .getSharedPreferences(AcademyManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
                    .getString(AcademyManager.USERNAME_SHARED_PREF_KEY, ""));
        }
        touch();
    }

    @NonNull
    public ARAcademyRun getRunSummary() {
        return mRunSummary;
    }

    @NonNull
    public String getFileName() {
        return mFileName;
    }

    @NonNull
    public String getRunDetailFilePath() {
        // Details and summary share the file name but live in different folders.
        return RunOfflineManager.RUN_DETAILS_FILES_PATH + mFileName;
    }

    @NonNull
    public String getSummaryFilePath() {
        return RunOfflineManager.RUN_SUMMARY_FILES_PATH + mFileName;
    }

    @NonNull
    public Date getLastModifyDate() {
        return mLastModifyDate;
    }

    public void setAddress(@Nullable String address) {
        // Saved without touch, so finding the address leaves the last modify date unchanged.
        mAddress = address;
        writeSummaryToJson();
    }

    /**
     * Takes the details (downloaded, or read again from a flight log); a grade not yet sent stays.
     */
    public void setRunDetails(@NonNull ARAcademyRunDetails runDetails) {
        // Must run before mRunSummary is replaced, because it copies values from the old summary.
        keepLocalValues(runDetails);
        mRunSummary = runDetails;
        mNeedDownload = false;
        touch();
    }

    /**
     * Takes the academy's summary of the run; a grade not yet sent stays.
     */
    public void refreshWithAcademyRun(@NonNull ARAcademyRun academyRun) {
        keepLocalValues(academyRun);
        mRunSummary = academyRun;
        // The id is taken from the academy summary after keepLocalValues filled in a missing one:
        // with academyRun id 0 and mRunId 42, the summary gets 42 and mRunId stays 42.
        mRunId = academyRun.getId();
        touch();
    }

    private void keepLocalValues(@NonNull ARAcademyRun newSummary) {
        // An id of 0 or less would make the run look not uploaded, so the known id is kept.
        if (newSummary.getId() <= 0) {
            newSummary.setId(mRunId);
        }
        if (TextUtils.isEmpty(newSummary.getUser())) {
            newSummary.setUser(mRunSummary.getUser());
        }
        // A grade change still waiting to be sent would be undone by the incoming grade and
        // visibility, so the local ones are copied over.
        if (mNeedUpdateGrade) {
            newSummary.setGrade(mRunSummary.getGrade());
            newSummary.setVisible(mRunSummary.getVisible());
        }
    }

    private void touch() {
        mLastModifyDate = new Date();
        writeSummaryToJson();
    }

    public boolean needToLocallyRemove() {
        return mNeedToLocallyRemove;
    }

    public void updateNeedToLocallyRemove(boolean needToLocallyRemove) {
        mNeedToLocallyRemove = needToLocallyRemove;
        writeSummaryToJson();
    }

    public boolean needToDelete() {
        return mNeedToDelete;
    }

    public void updateNeedToDelete(boolean needToDelete) {
        mNeedToDelete = needToDelete;
        writeSummaryToJson();
    }

    public boolean needUploadAirTraffic() {
        return mNeedUploadAirTraffic;
    }

    public void updateNeedUploadAirTraffic(boolean needUploadAirTraffic) {
        mNeedUploadAirTraffic = needUploadAirTraffic;
        writeSummaryToJson();
    }

    public boolean needUpload() {
        // Derived from the id rather than a flag: any id of 1 or more counts as uploaded.
        return mRunId <= 0;
    }

    public boolean needDownload() {
        return mNeedDownload;
    }

    public boolean needDetectAddress() {
        // True only while no address is known and the run has GPS; storing a null address leaves
        // it true.
        return mAddress == null && mRunSummary.getGpsAvailable();
    }

    public boolean needUpdateGrade() {
        return mNeedUpdateGrade;
    }

    public void markGradeUpdated() {
        // Saved without touch, so sending the grade leaves the last modify date unchanged.
        mNeedUpdateGrade = false;
        writeSummaryToJson();
    }

    public void updateGrade(int grade, boolean visible) {
        mRunSummary.setGrade(grade);
        mRunSummary.setVisible(visible);
        // Keeps the grade pending until markGradeUpdated, and protects it from incoming summaries
        // meanwhile.
        mNeedUpdateGrade = true;
        touch();
    }
}
