/*
 * Stand-in for the drone SDK's data transfer library (ardatatransfer): the media downloader. In
 * place of the drone's FTP server it reads the media folder (DCIM) of the simulated drone's
 * storage: listing reads that folder, and the queue runnable copies each queued media into the
 * local folder, reporting progress and completion to the given listeners, until
 * cancelQueueThread is called.
 */
package com.renrinix.arsdk.ardatatransfer;

import com.renrinix.arsdk.ardiscovery.ARDiscoveryDeviceService;
import com.renrinix.arsdk.simulator.SimulatedDrone;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class ARDataTransferMediasDownloader {

    private static final Object END = new Object();

    private File remoteDirectory;
    private File localDirectory;
    private final List<ARDataTransferMedia> availableMedias = new ArrayList<>();
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<>();
    private volatile boolean canceled;

    /**
     * @param device the drone
     * @param remoteDirectory the drone's mass storage, whose media are read
     * @param localDirectory where the media are downloaded to
     */
    public void createMediasDownloader(ARDiscoveryDeviceService device, String remoteDirectory, String localDirectory) throws ARDataTransferException {
        if (device == null || remoteDirectory == null || localDirectory == null) {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_BAD_PARAMETER);
        }
        if (!(device.getDevice() instanceof SimulatedDrone)) {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_FTP);
        }
        File remote = new File(((SimulatedDrone) device.getDevice()).getStorageDir(), "DCIM");
        if (!remote.isDirectory() && !remote.mkdirs()) {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_FTP);
        }
        this.remoteDirectory = remote;
        this.localDirectory = new File(localDirectory);
    }

    /** Lists the drone's photos and videos, sorted by name, and returns how many there are. */
    public synchronized int getAvailableMediasSync(boolean withThumbnail) throws ARDataTransferException {
        // withThumbnail is ignored in this stub, and no thumbnail is read, unlike the SDK, whose
        // listing also fetches each media's thumbnail when it is true.
        checkInitialized();
        availableMedias.clear();
        File[] files = remoteDirectory.listFiles();
        if (files == null) {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_FTP);
        }
        Arrays.sort(files);
        for (File file : files) {
            String name = file.getName().toLowerCase();
            if (file.isFile() && (name.endsWith(".jpg") || name.endsWith(".mp4") || name.endsWith(".dng"))) {
                availableMedias.add(new ARDataTransferMedia(file));
            }
        }
        return availableMedias.size();
    }

    public synchronized ARDataTransferMedia getAvailableMediaAtIndex(int index) throws ARDataTransferException {
        if (index < 0 || index >= availableMedias.size()) {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_BAD_PARAMETER);
        }
        return availableMedias.get(index);
    }

    public void addMediaToQueue(ARDataTransferMedia media, ARDataTransferMediasDownloaderProgressListener progressListener, Object progressArg,
                                ARDataTransferMediasDownloaderCompletionListener completionListener, Object completionArg) throws ARDataTransferException {
        checkInitialized();
        if (media == null) {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_BAD_PARAMETER);
        }
        queue.add(new Entry(media, progressListener, progressArg, completionListener, completionArg));
    }

    /** Runs until cancelQueueThread is called, downloading the queued media in order. */
    public Runnable getDownloaderQueueRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                while (!canceled) {
                    Object next;
                    try {
                        next = queue.take();
                    } catch (InterruptedException e) {
                        return;
                    }
                    if (next instanceof Entry) {
                        ((Entry) next).download();
                    }
                }
            }
        };
    }

    public void cancelQueueThread() {
        canceled = true;
        queue.add(END);
    }

    public void dispose() {
        cancelQueueThread();
        queue.clear();
    }

    private void checkInitialized() throws ARDataTransferException {
        if (remoteDirectory == null) {
            throw new ARDataTransferException(ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_NOT_INITIALIZED);
        }
    }

    private class Entry {
        final ARDataTransferMedia media;
        final ARDataTransferMediasDownloaderProgressListener progressListener;
        final Object progressArg;
        final ARDataTransferMediasDownloaderCompletionListener completionListener;
        final Object completionArg;

        Entry(ARDataTransferMedia media, ARDataTransferMediasDownloaderProgressListener progressListener, Object progressArg,
              ARDataTransferMediasDownloaderCompletionListener completionListener, Object completionArg) {
            this.media = media;
            this.progressListener = progressListener;
            this.progressArg = progressArg;
            this.completionListener = completionListener;
            this.completionArg = completionArg;
        }

        void download() {
            File source = media.getRemoteFile();
            File target = new File(localDirectory, source.getName());
            File partial = new File(localDirectory, "downloading_" + source.getName());
            ARDATATRANSFER_ERROR_ENUM error = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK;
            if (!localDirectory.isDirectory() && !localDirectory.mkdirs()) {
                error = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR;
            } else {
                long total = Math.max(1, source.length());
                long done = 0;
                byte[] buffer = new byte[64 * 1024];
                try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(partial)) {
                    int read;
                    while ((read = in.read(buffer)) > 0) {
                        if (canceled) {
                            throw new IOException("canceled");
                        }
                        out.write(buffer, 0, read);
                        done += read;
                        if (progressListener != null) {
                            progressListener.didMediaProgress(progressArg, media, 100f * done / total);
                        }
                    }
                } catch (IOException e) {
                    error = canceled ? ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_CANCELED : ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR_FTP;
                }
                if (error == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK && partial.renameTo(target)) {
                    target.setLastModified(source.lastModified());
                    media.setFilePath(target.getAbsolutePath());
                } else {
                    partial.delete();
                    if (error == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK) {
                        error = ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_ERROR;
                    }
                }
            }
            if (completionListener != null) {
                completionListener.didMediaComplete(completionArg, media, error);
            }
        }
    }
}
