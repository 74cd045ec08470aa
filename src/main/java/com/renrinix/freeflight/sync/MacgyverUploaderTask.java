/*
 * Runs one upload pass over a local folder through ARSyncMacgyverUploader as an AsyncTask, gated
 * on connectivity. onPreExecute builds the uploader on the calling thread from the app version,
 * the device strings and the user's last known location. It pauses the uploader and registers an
 * internet listener that resumes it when the network is available and pauses it when not.
 * doInBackground then runs the uploader's runnable on the worker thread until it returns, and
 * onPostExecute and onCancelled both call clean; mLock guards the shared uploader reference for
 * the listener, clean and cancelTask.
 */
package com.renrinix.freeflight.sync;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.renrinix.arsdk.arsync.ARSyncException;
import com.renrinix.arsdk.arsync.ARSyncMacgyverUploader;
import com.renrinix.freeflight.MainApplication;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.location.SmartLocationManager;
import com.renrinix.freeflight.network.InternetStatusManager;

import java.io.File;

public class MacgyverUploaderTask extends AsyncTask<Void, Void, Void>
{
    /**
     * Sent as both coordinates when no location is known; 500 lies outside the range of any valid
     * latitude or longitude.
     */
    private static final double INVALID_LOCATION = 500d;

    /**
     * Built from the OS release string, for example "android-9" on release "9".
     */
    @NonNull
    private static final String CONTROLLER_MODEL      = "android-" + Build.VERSION.RELEASE;
    /**
     * Manufacturer and device name joined by a dash.
     */
    @NonNull
    private static final String CONTROLLER_TYPE       = Build.MANUFACTURER + "-" + Build.DEVICE;

    @NonNull
    private static final String MACGYVER_DIRECTORY    = "ACADEMY";
    @NonNull
    private static final String TAG                   = "MacgyverUploaderTask";
    @NonNull
    private static       String MACGYVER_FILES_FOLDER = null;

    /**
     * Runs once, when the class is first loaded. The external ACADEMY folder is used only if write
     * permission is already granted and that folder already exists as a directory; otherwise the
     * app-private files directory is used. A permission granted later does not change the choice
     * while the class stays loaded.
     */
    static
    {
        String externalStorageInternalFolder = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + MACGYVER_DIRECTORY + File.separator;
        boolean hasStoragePermissionWriteExternal = (ContextCompat.checkSelfPermission(MainApplication.getAppContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                                                     PackageManager.PERMISSION_GRANTED);

        if (hasStoragePermissionWriteExternal && new File(externalStorageInternalFolder).isDirectory())
        {
            MACGYVER_FILES_FOLDER = externalStorageInternalFolder;
        }
        else
        {
            MACGYVER_FILES_FOLDER = MainApplication.getAppContext().getFilesDir() + File.separator + MACGYVER_DIRECTORY + File.separator;
        }
    }

    @NonNull
    private       Context                  mContext;
    @Nullable
    private       ARSyncMacgyverUploader   mARSyncMacgyverUploader;
    @NonNull
    private final Object                   mLock                    = new Object();
    @NonNull
    private       SmartLocationManager     mSmartLocationManager;

    @NonNull
    private final InternetStatusManager.Listener mInternetStatusListener = new InternetStatusManager.Listener()
    {
        @Override
        public void onInternetStatusChanged(boolean isInternetAvailable)
        {
            Log.v(TAG,  "onInternetStatusChanged: " + isInternetAvailable);
            // Taking mLock keeps this from racing clean while it disposes the uploader; once the
            // field is null (never built or already disposed) the callback does nothing.
            synchronized (mLock)
            {
                if (mARSyncMacgyverUploader != null)
                {
                    if (isInternetAvailable)
                    {
                        mARSyncMacgyverUploader.resume();
                    }
                    else
                    {
                        mARSyncMacgyverUploader.pause();
                    }
                }
            }
        }
    };


    public MacgyverUploaderTask(@NonNull Context context, @NonNull SmartLocationManager smartLocationManager)
    {
        super();
        mContext = context;
        mSmartLocationManager = smartLocationManager;
    }

    @Override
    protected void onPreExecute()
    {
        Log.v(TAG,  "onPreExecute: " + this);

        try
        {
            PackageInfo packageInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            String appVersion = packageInfo.versionName;

            Location location = mSmartLocationManager.getUserLocation();
            double latitude = location != null? location.getLatitude() : INVALID_LOCATION;
            double longitude = location != null? location.getLongitude() : INVALID_LOCATION;

            // If this constructor throws, the field stays null. The listener is still registered
            // below, doInBackground then does nothing, and clean only unregisters it.
            mARSyncMacgyverUploader = new ARSyncMacgyverUploader(MACGYVER_FILES_FOLDER, appVersion, CONTROLLER_MODEL, CONTROLLER_TYPE, latitude, longitude, null);

            synchronized (mLock)
            {
                // The uploader starts paused, so no upload begins until the listener reports
                // internet as available.
                mARSyncMacgyverUploader.pause();
            }
        }
        catch (ARSyncException | PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }

        InternetStatusManager internetStatusManager = CoreManager.getInstance().getInternetStatusManager();
        internetStatusManager.registerListener(mInternetStatusListener);
    }

    @Override
    protected Void doInBackground(Void... params)
    {
        if (mARSyncMacgyverUploader != null)
        {
            Runnable uploaderRunnable = mARSyncMacgyverUploader.getUploaderRunnable();
            // Blocks this worker thread until the runnable returns, either on its own or after
            // cancelThread.
            uploaderRunnable.run();
        }
        return null;
    }

    @Override
    protected void onCancelled(Void nothing)
    {
        clean();
    }

    @Override
    protected void onPostExecute(Void nothing)
    {
        clean();
    }

    /**
     * Runs for both normal completion and cancellation. It unregisters first so no further
     * connectivity callback reaches the uploader while it is disposed.
     */
    private void clean()
    {
        InternetStatusManager internetStatusManager = CoreManager.getInstance().getInternetStatusManager();
        internetStatusManager.unregisterListener(mInternetStatusListener);
        synchronized (mLock)
        {
            if (mARSyncMacgyverUploader != null)
            {
                mARSyncMacgyverUploader.dispose();
                mARSyncMacgyverUploader = null;
            }
        }
    }

    /**
     * Stops the uploader's runnable so doInBackground can return, then cancels without
     * interrupting the thread; the framework then calls onCancelled, which cleans up.
     */
    public void cancelTask()
    {
        Log.v(TAG, "cancelTask: " + this);
        synchronized (mLock)
        {
            if (mARSyncMacgyverUploader != null)
            {
                mARSyncMacgyverUploader.cancelThread();
            }
        }
        cancel(false);
    }
}
