/*
 * Keeps a local collection of flight runs in step with the academy server and the drone, doing all
 * bookkeeping on one private handler thread. start() creates that thread and posts a check pass
 * that loads stored runs, converts any flight log files found in the academy folder, and starts a
 * job for each kind of pending work whose holder has jobs and whose preconditions hold. Network,
 * connection and download callbacks post the check pass again or stop jobs. stop() halts every job
 * and quits the thread once the queue is cleared. The flags mStopped and mInternetAvailable gate
 * almost every step.
 */
package com.renrinix.freeflight.core.academy;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;

import com.renrinix.arsdk.aracademy.ARACADEMY_ERROR_ENUM;
import com.renrinix.arsdk.aracademy.ARAcademyAuthGetRunsListener;
import com.renrinix.arsdk.aracademy.ARAcademyException;
import com.renrinix.arsdk.aracademy.ARAcademyManager;
import com.renrinix.arsdk.aracademy.ARAcademyRun;
import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferDataDownloaderFileCompletionListener;
import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.arutils.ARUTILS_DESTINATION_ENUM;
import com.renrinix.arsdk.arutils.ARUTILS_FTP_TYPE_ENUM;
import com.renrinix.freeflight.MainApplication;
import com.renrinix.freeflight.core.academy.job.AirTrafficUploadRunJob;
import com.renrinix.freeflight.core.academy.job.DeleteRunJob;
import com.renrinix.freeflight.core.academy.job.DetectAddressJob;
import com.renrinix.freeflight.core.academy.job.DownloadRunJob;
import com.renrinix.freeflight.core.academy.job.Job;
import com.renrinix.freeflight.core.academy.job.LocallyRemoveRunJob;
import com.renrinix.freeflight.core.academy.job.Pud2JsonTask;
import com.renrinix.freeflight.core.academy.job.UpdateGradeJob;
import com.renrinix.freeflight.core.academy.job.UploadRunJob;
import com.renrinix.freeflight.media.task.FtpNetworkHandler;
import com.renrinix.freeflight.util.concurrent.ExecutorStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Most public methods post to the work thread and drop their work silently when that thread does
 * not exist, so they only take effect between start() and the end of stop().
 */
public class RunOfflineManager {

    private static final String TAG = "RunOfflineManager";

    public static String ACADEMY_FILES_PATH;

    /**
     * Folder scanned by checkLocalPudFile; any entry in it, file or folder, triggers a conversion
     * pass.
     */
    public static final String PUD_FILES_PATH;

    public static final String RUN_SUMMARY_FILES_PATH;

    public static final String RUN_DETAILS_FILES_PATH;

    static {
        // This block runs once, on the first use of the class, and calls
        // MainApplication.getAppContext() for both the permission check and the internal fallback.
        String externalAcademyFilesPath = Environment.getExternalStorageDirectory().getAbsolutePath()
                + File.separator + "ACADEMY" + "/";

        boolean writePermission =
                ContextCompat.checkSelfPermission(MainApplication.getAppContext(),
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                        PackageManager.PERMISSION_GRANTED;
        // External storage is used only when both checks pass: with permission but no existing
        // ACADEMY folder, or with the folder but no permission, the root falls back to the app's
        // private files directory. The external folder is never created here.
        boolean externalWritable
                = writePermission && new File(externalAcademyFilesPath).isDirectory();
        if (externalWritable) {
            ACADEMY_FILES_PATH = externalAcademyFilesPath;
        } else {
            ACADEMY_FILES_PATH = MainApplication.getAppContext().getFilesDir() + File.separator
                    + "ACADEMY" + "/";
        }
        // The result of mkdirs is ignored; if the folder cannot be made, listFiles in
        // checkLocalPudFile returns null and conversion is simply skipped.
        PUD_FILES_PATH = ACADEMY_FILES_PATH + File.separator + "academy/";
        File file = new File(PUD_FILES_PATH);
        if (!file.isDirectory()) {
            file.mkdirs();
        }

        RUN_SUMMARY_FILES_PATH = ACADEMY_FILES_PATH + File.separator + "runSummary/";
        file = new File(RUN_SUMMARY_FILES_PATH);
        if (!file.isDirectory()) {
            file.mkdirs();
        }

        RUN_DETAILS_FILES_PATH = ACADEMY_FILES_PATH + File.separator + "runDetails/";
        file = new File(RUN_DETAILS_FILES_PATH);
        if (!file.isDirectory()) {
            file.mkdirs();
        }
    }

    public static final String GZIP_EXTENSION = ".gz";
    public static final String JSON_EXTENSION = ".txt";
    public static final String PUD_EXTENSION = ".pud";
    public static final String AIRTRAFFIC_EXTENSION = ".airtraffic";

    /**
     * Callbacks reach the listener on the work thread, not the main thread: onChange fires after
     * stored data first loads and after each server list merge.
     */
    public interface Listener {
        void onChange();

        void onRunAdded();
    }

    /**
     * Set only by onNetworkChanged and reset by stop(); every server, upload and address check in
     * the check pass is skipped while it is false.
     */
    private boolean mInternetAvailable = false;

    /**
     * Set by stop() and cleared by start(); both executors and the posted runnables test it, so
     * work arriving after stop() is dropped.
     */
    private boolean mStopped = false;

    /**
     * Id of the pending get-runs request, or -1 when none is pending; checkAcademyServer only
     * sends when it is -1, so repeated calls don't stack requests.
     */
    private int mGetAllRunsRequestId = -1;

    @Nullable
    private ARAcademyManager mAcademyManager;

    @Nullable
    private UploadRunJob mUploadRunJob;

    @Nullable
    private AirTrafficUploadRunJob mAirTrafficUploadRunJob;

    @Nullable
    private DownloadRunJob mDownloadRunJob;

    @Nullable
    private DeleteRunJob mDeleteRunJob;

    @Nullable
    private LocallyRemoveRunJob mLocallyRemoveRunJob;

    @Nullable
    private UpdateGradeJob mUpdateGradeJob;

    @Nullable
    private DetectAddressJob mDetectAddressJob;

    @Nullable
    private Listener mListener;

    @Nullable
    private PudDownloadTask mPudDownloadTask;

    /**
     * Map jobs from different {@link JobHolder} to the {@link RunOfflineManager} thread
     */
    private final Job.IJobExecutor mJobExecutor = new Job.IJobExecutor() {
        @Override
        public void post(@NonNull Runnable runnable) {
            // Before start() and after stop() the runnable is discarded, so job steps do not reach
            // a thread that is gone or quitting.
            if (!mStopped && mRunsOfflineHandler != null) {
                mRunsOfflineHandler.post(runnable);
            }
        }
    };

    /**
     * Map jobs from different {@link JobHolder} in another thread to download, upload, etc
     */
    private final Job.IJobExecutor mWorkExecutor = new Job.IJobExecutor() {
        @Override
        public void post(@NonNull Runnable runnable) {
            // Work sent here runs on the shared academy pool, off the handler thread, so it does
            // not hold up the run bookkeeping.
            if (!mStopped) {
                ExecutorStore.getAcademyExecutor().submit(runnable);
            }
        }
    };

    /**
     * Check tasks such as pud analysis, uploads, downloads, deletes, grade updates and local
     * removals
     */
    private final Runnable mCheckTaskRunnable = new Runnable() {
        @Override
        public void run() {
            if (mStopped) {
                return;
            }
            // Load local data firstly
            if (!mRunCollection.isInited()) {
                mRunCollection.loadLocalData();
                if (mListener != null) {
                    mListener.onChange();
                }
            }

            checkLocalPudFile();

            // Air traffic, upload and address work need only the network; download, delete and
            // grade jobs also need an academy manager. Local removal runs whatever the network
            // state.
            if (mInternetAvailable) {
                checkAirTrafficUpload();
                checkUpload();
                checkRunAddress();

                if (mAcademyManager != null) {
                    checkDownload();
                    checkDelete();
                    checkUpdateGrade();
                }
            }
            checkLocallyRemove();
        }
    };

    /**
     * Posted by stop() after the queue is emptied, so it is the last thing to run; the collection
     * is cleared on the same thread that uses it. A start() before it runs removes it and keeps
     * the thread alive.
     */
    private final Runnable mStopWorkThreadRunnable = new Runnable() {
        @Override
        public void run() {
            mRunCollection.clear();
            if (mRunsOfflineThread != null) {
                mRunsOfflineThread.quit();
            }
            // Nulling both fields makes the next start() build a fresh thread and handler.
            mRunsOfflineThread = null;
            mRunsOfflineHandler = null;
            Log.e(TAG, "quit work thread");
        }
    };

    @NonNull
    private final Context mContext;

    @NonNull
    private final Handler mMainHandler;

    @NonNull
    private final RunCollection mRunCollection;

    @Nullable
    private HandlerThread mRunsOfflineThread;

    @Nullable
    private Handler mRunsOfflineHandler;

    public RunOfflineManager(@NonNull Context context, @NonNull Handler mainHandler) {
        mContext = context;
        mMainHandler = mainHandler;

        mRunCollection = new RunCollection();
    }

    /**
     * The manager is stored even while stopped, but the user name and check pass are only posted
     * while running. The name goes through the handler so the collection is changed only on the
     * work thread.
     */
    public void onAcademyConnected(@NonNull ARAcademyManager academyManager,
                                   @NonNull final String userName) {
        mAcademyManager = academyManager;
        if (!mStopped) {
            if (mRunsOfflineHandler != null) {
                mRunsOfflineHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mRunCollection.setUserName(userName);
                    }
                });
            }
            checkTask();
        }
    }

    public void onAcademyDisconnected() {
        // Only the jobs that talk to the academy server are stopped and released. The air traffic,
        // address and local removal jobs keep running. The get-runs request is cancelled while the
        // manager is still known.
        stopCheckServer();
        // The server jobs are nulled, not just stopped, so the next connection builds them with
        // the new manager.
        mAcademyManager = null;
        if (mDownloadRunJob != null) {
            mDownloadRunJob.stop();
            mDownloadRunJob = null;
        }
        if (mDeleteRunJob != null) {
            mDeleteRunJob.stop();
            mDeleteRunJob = null;
        }
        if (mUploadRunJob != null) {
            mUploadRunJob.stop();
            mUploadRunJob = null;
        }
        if (mUpdateGradeJob != null) {
            mUpdateGradeJob.stop();
            mUpdateGradeJob = null;
        }
    }

    public void checkAcademyServer() {
        // Needs a connected manager, no pending request and a live work thread; otherwise the call
        // does nothing.
        if (mAcademyManager != null && isAcademyConnected() && mGetAllRunsRequestId == -1 &&
                mRunsOfflineHandler != null) {
            try {
                // Taken before the request is sent, so it marks when the list was asked for, not
                // when it arrived.
                final Date requestDate = new Date();
                mGetAllRunsRequestId = mAcademyManager.asyncAuthGetRuns(new ARAcademyAuthGetRunsListener() {
                    @Override
                    public void onAuthGetRunsResponse(ARACADEMY_ERROR_ENUM error,
                                                      final ArrayList<ARAcademyRun> modelArray) {
                        if (error == ARACADEMY_ERROR_ENUM.ARACADEMY_OK) {
                            if (!mStopped) {
                                // The merge is posted so the collection is only changed on the
                                // work thread; mStopped is tested again inside because stop() may
                                // come before the post runs.
                                mRunsOfflineHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!mStopped) {
                                            mRunCollection.mergeServerRunList(requestDate,
                                                    modelArray);
                                            if (mListener != null) {
                                                mListener.onChange();
                                            }
                                            // A merged server list can add downloads, addresses,
                                            // grades and deletes, so these four checks run at once
                                            // instead of waiting for a full check pass.
                                            if (mInternetAvailable) {
                                                checkDownload();
                                                checkRunAddress();
                                                checkUpdateGrade();
                                                checkDelete();
                                            }
                                        }
                                    }
                                });
                            }
                        }
                        // Reset on every response, errors included, so the next checkAcademyServer
                        // call can send again.
                        mGetAllRunsRequestId = -1;
                    }
                });
                Log.d(TAG, "Check academy server all runs, request id : " +
                        mGetAllRunsRequestId);
            } catch (ARAcademyException e) {
                e.printStackTrace();
            }
        }
    }

    private void stopCheckServer() {
        if (mAcademyManager != null && mGetAllRunsRequestId != -1) {
            mAcademyManager.cancelRequest(mGetAllRunsRequestId);
            Log.d(TAG, "stop check server...");
        }
    }

    /**
     * Check if there are runs to download
     */
    private void checkDownload() {
        // The job is built once and then reused; each check calls start() on it again. A job only
        // stopped by onNetworkChanged keeps its instance and is restarted here.
        if (mAcademyManager != null && isAcademyConnected() && mRunsOfflineHandler != null &&
                mRunCollection.getDownloadHolder().getJobCount() > 0) {
            if (mDownloadRunJob == null) {
                mDownloadRunJob = new DownloadRunJob(mRunCollection.getDownloadHolder(),
                        mJobExecutor, mAcademyManager);
            }
            mDownloadRunJob.start();
        }
    }

    /**
     * Check if there's any grades to update
     */
    private void checkUpdateGrade() {
        // Same pattern as checkDownload, for pending grade changes.
        if (mAcademyManager != null && isAcademyConnected() && mRunsOfflineHandler != null &&
                mRunCollection.getUpdateGradeHolder().getJobCount() > 0) {
            if (mUpdateGradeJob == null) {
                mUpdateGradeJob = new UpdateGradeJob(mRunCollection.getUpdateGradeHolder(),
                        mJobExecutor, mAcademyManager);
            }
            mUpdateGradeJob.start();
        }
    }

    /**
     * Check if there's any runs to locally remove
     */
    private void checkLocallyRemove() {
        // Local removal needs neither network nor academy manager, only the work thread.
        if (mRunsOfflineHandler != null &&
                mRunCollection.getLocallyRemoveRunHolder().getJobCount() > 0) {
            if (mLocallyRemoveRunJob == null) {
                mLocallyRemoveRunJob = new LocallyRemoveRunJob(mRunCollection.getLocallyRemoveRunHolder(),
                        mJobExecutor);
            }
            mLocallyRemoveRunJob.start();
        }
    }

    /**
     * Check if there's any runs to delete from academy server
     */
    private void checkDelete() {
        // Same pattern as checkDownload, for runs queued for server deletion.
        if (mAcademyManager != null && isAcademyConnected() && mRunsOfflineHandler != null &&
                mRunCollection.getDeleteRunHolder().getJobCount() > 0) {
            if (mDeleteRunJob == null) {
                mDeleteRunJob = new DeleteRunJob(mRunCollection.getDeleteRunHolder(),
                        mJobExecutor, mAcademyManager);
            }
            mDeleteRunJob.start();
        }
    }

    /**
     * Check if there's any runs to upload to academy server
     */
    private void checkUpload() {
        // Credentials are read from shared preferences on every check; with either missing,
        // pending uploads stay queued and only a debug line is logged. An existing job keeps the
        // credentials it was built with, even if the saved ones change later.
        if (mRunsOfflineHandler != null &&
                mRunCollection.getUploadHolder().getJobCount() > 0) {
            SharedPreferences sharedPreferences = mContext.getSharedPreferences(AcademyManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            String userName = sharedPreferences.getString(AcademyManager.USERNAME_SHARED_PREF_KEY, null);
            String password = sharedPreferences.getString(AcademyManager.PASSWORD_SHARED_PREF_KEY, null);

            if (!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
                if (mUploadRunJob == null) {
                    mUploadRunJob = new UploadRunJob(mRunCollection.getUploadHolder(),
                            mJobExecutor, userName, password);
                }
                mUploadRunJob.start();
            } else {
                Log.d(TAG, "NO user saved...");
            }
        }
    }

    /**
     * Check if there's any airtraffic files to upload
     */
    private void checkAirTrafficUpload() {
        // Unlike uploads, air traffic uploads need no saved user and no academy manager.
        if (mRunsOfflineHandler != null &&
                mRunCollection.getAirTrafficUploadHolder().getJobCount() > 0) {
            if (mAirTrafficUploadRunJob == null) {
                mAirTrafficUploadRunJob = new AirTrafficUploadRunJob(mRunCollection.getAirTrafficUploadHolder(),
                        mJobExecutor);
            }
            mAirTrafficUploadRunJob.start();
        }
    }

    /**
     * Check if there's any runs with geo coordinates to detect address
     */
    private void checkRunAddress() {
        // This check does not test the work thread; the job gets both executors, the handler one
        // for bookkeeping and mWorkExecutor for work off that thread.
        if (mRunCollection.getDetectAddressHolder().getJobCount() > 0) {
            if (mDetectAddressJob == null) {
                mDetectAddressJob =  new DetectAddressJob(mRunCollection.getDetectAddressHolder(), mJobExecutor, mWorkExecutor);
            }
            mDetectAddressJob.start();
        }
    }

    /**
     * Check if there's any local pud files in academy folder to convert
     */
    private void checkLocalPudFile() {
        // Only whether the folder has any entry is tested; each call posts a new Pud2JsonTask, so
        // several calls in a row queue several conversion passes.
        if (mRunsOfflineHandler != null) {
            File file = new File(PUD_FILES_PATH);
            File[] listFiles = file.listFiles();
            boolean pudFiles = listFiles != null && listFiles.length > 0;
            if (pudFiles) {
                Runnable task = new Pud2JsonTask(mRunCollection, mListener);
                mRunsOfflineHandler.post(task);
            }
        }
    }

    /**
     * Removing before posting folds back-to-back calls into one queued pass; for example three
     * network changes before the thread gets to it run the pass once.
     */
    private void checkTask() {
        if (mRunsOfflineHandler != null) {
            mRunsOfflineHandler.removeCallbacks(mCheckTaskRunnable);
            mRunsOfflineHandler.post(mCheckTaskRunnable);
        }
    }

    /**
     * Any ARAcademyException is treated as disconnected.
     */
    private boolean isAcademyConnected() {
        boolean isAcademyConnected = false;
        if (mAcademyManager != null) {
            try {
                isAcademyConnected = mAcademyManager.isConnected();
            } catch (ARAcademyException e) {
                e.printStackTrace();
            }
        }
        return isAcademyConnected;
    }

    /**
     * If the stop runnable is still queued, calling start() removes it and reuses the existing
     * thread; otherwise a new thread and handler are created.
     */
    public void start() {
        mStopped = false;

        if (mRunsOfflineHandler != null) {
            mRunsOfflineHandler.removeCallbacks(mStopWorkThreadRunnable);
        } else {
            mRunsOfflineThread = new HandlerThread(TAG);
            mRunsOfflineThread.start();
            mRunsOfflineHandler = new Handler(mRunsOfflineThread.getLooper());
            Log.e(TAG, "create work thread");
        }

        mRunsOfflineHandler.post(new Runnable() {
            @Override
            public void run() {
                // Only a non-null saved name is applied, so a name set earlier by
                // onAcademyConnected is kept when nothing is stored.
                SharedPreferences sharedPreferences = mContext.getSharedPreferences(AcademyManager.SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
                String userName = sharedPreferences.getString(AcademyManager.USERNAME_SHARED_PREF_KEY, null);
                if (userName != null) {
                    mRunCollection.setUserName(userName);
                }

                // Called directly since this already runs on the work thread. The server request
                // follows the check pass, and it only goes out if an academy manager is already
                // set.
                mCheckTaskRunnable.run();
                checkAcademyServer();
            }
        });
    }

    /**
     * Order matters: jobs are stopped and fields cleared first, then the queue is emptied and the
     * quit runnable posted, so nothing else runs before the thread quits.
     */
    public void stop() {
        mStopped = true;

        destroyAllUserTask();
        stopPudDownload();

        mListener = null;
        mAcademyManager = null;
        mInternetAvailable = false;

        if (mRunsOfflineHandler != null) {
            mRunsOfflineHandler.removeCallbacksAndMessages(null);
            mRunsOfflineHandler.post(mStopWorkThreadRunnable);
        }
    }

    /**
     * Unlike onAcademyDisconnected, every job is stopped and released here, including address,
     * local removal and air traffic jobs.
     */
    private void destroyAllUserTask() {
        stopCheckServer();
        if (mDetectAddressJob != null) {
            mDetectAddressJob.stop();
            mDetectAddressJob = null;
        }
        if (mDownloadRunJob != null) {
            mDownloadRunJob.stop();
            mDownloadRunJob = null;
        }
        if (mLocallyRemoveRunJob != null) {
            mLocallyRemoveRunJob.stop();
            mLocallyRemoveRunJob = null;
        }
        if (mDeleteRunJob != null) {
            mDeleteRunJob.stop();
            mDeleteRunJob = null;
        }
        if (mUploadRunJob != null) {
            mUploadRunJob.stop();
            mUploadRunJob = null;
        }
        if (mAirTrafficUploadRunJob != null) {
            mAirTrafficUploadRunJob.stop();
            mAirTrafficUploadRunJob = null;
        }
        if (mUpdateGradeJob != null) {
            mUpdateGradeJob.stop();
            mUpdateGradeJob = null;
        }
    }

    /**
     * Posted at the front of the queue so the answer is not delayed behind queued check work; the
     * list is read on the work thread and handed to the listener on the main handler. With no work
     * thread the listener is never called.
     */
    public void requestFlights(@NonNull final AcademyManager.AcademyRequestListener listener) {
        if (mRunsOfflineHandler != null) {
            mRunsOfflineHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    final List<ARAcademyRun> result = mRunCollection.getRunSummaryList();
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onSuccess(result);
                        }
                    });
                }
            });
        }
    }

    /**
     * Runs ahead of other queued work; the server delete starts only when the network is up, while
     * local removal is checked every time.
     */
    public void removeRun(@NonNull final String uuid) {
        if (mRunsOfflineHandler != null) {
            mRunsOfflineHandler.postAtFrontOfQueue(new Runnable() {
                @Override
                public void run() {
                    mRunCollection.removeRun(uuid);
                    if (mInternetAvailable) {
                        checkDelete();
                    }
                    checkLocallyRemove();
                }
            });
        }
    }

    /**
     * The run is looked up on the caller's thread and changed on the work thread; an unknown uuid,
     * or no work thread, does nothing.
     */
    public void updateRunGrade(@NonNull final String uuid, final int grade,
                               final boolean visible) {
        if (mRunsOfflineHandler != null) {
            final RunInformation run = getRunInformation(uuid);
            if (run != null) {
                mRunsOfflineHandler.postAtFrontOfQueue(new Runnable() {
                    @Override
                    public void run() {
                        run.updateGrade(grade, visible);
                        mRunCollection.updateGrade(run);
                        checkUpdateGrade();
                    }
                });
            }
        }
    }

    @Nullable
    public RunInformation getRunInformation(@NonNull String uuid) {
        return mRunCollection.getRunByUuid(uuid);
    }

    public void registerListener(@Nullable Listener listener) {
        mListener = listener;
    }

    /**
     * A running download is kept only while isUpToDate holds for the given drone, otherwise it is
     * cancelled. With a null drone no new task starts.
     */
    public void startPudDownload(@Nullable final ARDiscoveryDeviceService drone) {
        if (mPudDownloadTask != null && !mPudDownloadTask.isUpToDate(drone)) {
            mPudDownloadTask.cancelTask();
            mPudDownloadTask = null;
        }
        if (mPudDownloadTask == null && drone != null) {
            FtpNetworkHandler ftpHandler = new FtpNetworkHandler(mContext, drone,
                    ARUTILS_DESTINATION_ENUM.ARUTILS_DESTINATION_DRONE,
                    ARUTILS_FTP_TYPE_ENUM.ARUTILS_FTP_TYPE_GENERIC);
            // Address detection is stopped but its instance kept, so a later checkRunAddress can
            // start it again.
            if (mDetectAddressJob != null) {
                mDetectAddressJob.stop();
            }
            // Uses the drone-side name internal_000 and the academy root as the local target; the
            // FTP work runs on the default FTP executor.
            mPudDownloadTask = new PudDownloadTask(ftpHandler, drone, "internal_000",
                    ACADEMY_FILES_PATH, mPudDownloadCompleteListener);
            mPudDownloadTask.executeOnExecutor(ExecutorStore.getFtpDefaultExecutor());
        }
    }

    /**
     * Does nothing when no download is running, so stop() can call it every time.
     */
    public void stopPudDownload() {
        if (mPudDownloadTask != null) {
            mPudDownloadTask.cancelTask();
            mPudDownloadTask = null;
        }
    }

    private final ARDataTransferDataDownloaderFileCompletionListener mPudDownloadCompleteListener =
            new ARDataTransferDataDownloaderFileCompletionListener() {
                @Override
                public void didDataDownloaderFileComplete(Object arg, String fileName,
                                                          ARDATATRANSFER_ERROR_ENUM error) {
                    Log.d(TAG, "PudDownloadComplete, file : " + fileName);
                    // This is called once per downloaded file. The conversion and then the uploads
                    // are posted to the work thread, in that order.
                    checkLocalPudFile();
                    if (mInternetAvailable) {
                        checkTask();
                    }
                }
            };

    /**
     * Ignored while stopped. Losing the network stops the server, upload, air traffic, address and
     * grade jobs but keeps their instances, so the next check pass can restart them; local removal
     * keeps running.
     */
    public void onNetworkChanged(boolean isInternetAvailable) {
        if (mStopped) {
            return;
        }
        mInternetAvailable = isInternetAvailable;
        if (isInternetAvailable) {
            checkTask();
        } else {
            // Cancels any pending get-runs request, but only while an academy manager is set.
            stopCheckServer();
            if (mDeleteRunJob != null) {
                mDeleteRunJob.stop();
            }
            if (mDownloadRunJob != null) {
                mDownloadRunJob.stop();
            }
            if (mUploadRunJob != null) {
                mUploadRunJob.stop();
            }
            if (mAirTrafficUploadRunJob != null) {
                mAirTrafficUploadRunJob.stop();
            }
            if (mDetectAddressJob != null) {
                mDetectAddressJob.stop();
            }
            if (mUpdateGradeJob != null) {
                mUpdateGradeJob.stop();
            }
        }
    }
}
