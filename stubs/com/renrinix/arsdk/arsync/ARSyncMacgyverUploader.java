package com.renrinix.arsdk.arsync;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

/**
 * Stand-in for the drone SDK's "Macgyver" uploader, which sends the flight data files of a folder
 * to the maker's data server. Here the server is a folder of its own (-Darsync.dir, by default
 * ~/.arsync): its runnable copies each file of the watched folder that the destination does not
 * hold yet, with the same size, into &lt;arsync.dir&gt;/&lt;controller type&gt;/, together with an
 * "upload.json" telling the app version, controller and location. It looks again every
 * {@link #SCAN_PERIOD_MS} ms until cancelThread(); while paused it sends nothing.
 */
public class ARSyncMacgyverUploader {

    static final long SCAN_PERIOD_MS = 1000;

    private final File mFolder;
    private final File mDestination;
    private final String mDescription;
    private final Object mLock = new Object();
    private boolean mPaused;
    private boolean mCancelled;
    private boolean mDisposed;

    public ARSyncMacgyverUploader(String folder, String appVersion, String controllerModel, String controllerType,
            double latitude, double longitude, Object customData) throws ARSyncException {
        if (folder == null || controllerType == null) {
            throw new ARSyncException("no folder or controller type");
        }
        mFolder = new File(folder);
        mDestination = new File(System.getProperty("arsync.dir", System.getProperty("user.home") + "/.arsync"),
                controllerType.replaceAll("[^A-Za-z0-9._-]", "_"));
        mDescription = String.format(Locale.US,
                "{\"app_version\": \"%s\", \"controller_model\": \"%s\", \"controller_type\": \"%s\", \"latitude\": %f, \"longitude\": %f}",
                appVersion, controllerModel, controllerType, latitude, longitude);
    }

    public void pause() {
        synchronized (mLock) {
            mPaused = true;
        }
    }

    public void resume() {
        synchronized (mLock) {
            mPaused = false;
            mLock.notifyAll();
        }
    }

    public void cancelThread() {
        synchronized (mLock) {
            mCancelled = true;
            mLock.notifyAll();
        }
    }

    public void dispose() {
        cancelThread();
        synchronized (mLock) {
            mDisposed = true;
        }
    }

    public Runnable getUploaderRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                while (true) {
                    synchronized (mLock) {
                        if (mCancelled || mDisposed) {
                            return;
                        }
                        if (mPaused) {
                            waitQuietly();
                            continue;
                        }
                    }
                    upload(mFolder, mDestination);
                    synchronized (mLock) {
                        if (!mCancelled) {
                            waitQuietly();
                        }
                    }
                }
            }
        };
    }

    private void waitQuietly() {
        try {
            mLock.wait(SCAN_PERIOD_MS);
        } catch (InterruptedException e) {
            mCancelled = true;
        }
    }

    private void upload(File source, File destination) {
        File[] files = source.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            synchronized (mLock) {
                if (mPaused || mCancelled) {
                    return;
                }
            }
            File target = new File(destination, file.getName());
            try {
                if (file.isDirectory()) {
                    upload(file, target);
                } else if (file.isFile() && (!target.exists() || target.length() != file.length())) {
                    destination.mkdirs();
                    Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    try (FileOutputStream out = new FileOutputStream(new File(mDestination, "upload.json"))) {
                        out.write(mDescription.getBytes(StandardCharsets.UTF_8));
                    }
                }
            } catch (IOException e) {
                // the file is tried again at the next scan
            }
        }
    }
}
