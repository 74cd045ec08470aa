package com.renrinix.freeflight.update.task;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Copies the firmwares that ship with the application into the firmware folder, where the updater
 * takes them from. Listeners are told once the copy ends.
 */
public abstract class EmbeddedFirmwareCopyTask extends AsyncTask<Void, Void, Boolean> {

    public interface OnCompletionListener {
        /**
         * @param success whether every embedded firmware is now in the firmware folder
         */
        void onEmbeddedFirmwareCopyCompleted(boolean success);
    }

    private static final String TAG = "EmbeddedFirmwareCopy";

    private static final String FIRMWARE_FOLDER = "firmwares";

    @NonNull
    protected final Context mContext;

    @NonNull
    private final CopyOnWriteArrayList<OnCompletionListener> mListeners = new CopyOnWriteArrayList<>();

    protected EmbeddedFirmwareCopyTask(@NonNull Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * @return the folder that holds the firmwares ready for the updater
     */
    @NonNull
    public static File getFirmwareFolder(@NonNull Context context) {
        return new File(context.getFilesDir(), FIRMWARE_FOLDER);
    }

    /**
     * Adds a listener, told when the copy ends.
     */
    public void setOnCompletionListener(@NonNull OnCompletionListener listener) {
        mListeners.addIfAbsent(listener);
    }

    public void removeOnCompletionListener(@NonNull OnCompletionListener listener) {
        mListeners.remove(listener);
    }

    /**
     * Copies the embedded firmwares into the folder.
     *
     * @return whether the copy succeeded
     */
    protected abstract boolean copyFirmwares(@NonNull File firmwareFolder) throws IOException;

    @Override
    protected Boolean doInBackground(Void... params) {
        File folder = getFirmwareFolder(mContext);
        try {
            if (!folder.isDirectory() && !folder.mkdirs()) {
                throw new IOException("cannot create " + folder);
            }
            return copyFirmwares(folder);
        } catch (IOException e) {
            Log.e(TAG, "embedded firmware copy failed", e);
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean success) {
        for (OnCompletionListener listener : mListeners) {
            listener.onEmbeddedFirmwareCopyCompleted(success);
        }
    }

    /**
     * Writes a firmware into the folder, through a temporary file so the updater never sees a
     * partial one. A firmware already there with the same size is kept.
     */
    protected static void copyFirmware(@NonNull InputStream in, long size, @NonNull File target) throws IOException {
        if (size >= 0 && target.isFile() && target.length() == size) {
            return;
        }
        File tmp = new File(target.getParentFile(), target.getName() + ".tmp");
        OutputStream out = new FileOutputStream(tmp);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            out.close();
        }
        if (!tmp.renameTo(target)) {
            tmp.delete();
            throw new IOException("cannot write " + target);
        }
    }
}
