/*
 * Lists the connected drone's media and downloads the ones the user selects. onCreate builds the
 * drone's access info once, and listMedias fetches the list on a background task whose result
 * fills mMediaObjects and, after a flight, preselects that flight's newest media.
 * downloadSelection hands a snapshot of mSelection to a MediaTask, whose delegate calls back the
 * three Listener methods to update mProgress, shrink the selection and end the download.
 * mMediaTask stays non-null while a download runs, and that keeps the button and the checkboxes
 * disabled. MediaAdapter draws each row from these shared lists and maps.
 */
package com.renrinix.freeflight.media.dronememory;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.renrinix.arsdk.ardatatransfer.ARDATATRANSFER_ERROR_ENUM;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferException;
import com.renrinix.arsdk.ardatatransfer.ARDataTransferMediasDownloader;
import com.renrinix.arsdk.armedia.ARMediaObject;
import com.renrinix.arsdk.armedia.MEDIA_TYPE_ENUM;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.MediaManager;
import com.renrinix.freeflight.core.model.DroneModel;
import com.renrinix.freeflight.media.DroneMemoryInitializationInfoBuilder;
import com.renrinix.freeflight.media.MediaSizeUtils;
import com.renrinix.freeflight.media.model.DroneMemoryInitializationInfo;
import com.renrinix.freeflight.media.task.MediaTask;
import com.renrinix.freeflight.media.task.delegate.TransferMediaTaskDelegate;
import com.renrinix.freeflight.util.ui.FontUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The media in the connected drone's memory, to download into the phone's gallery.
 */
public class DroneMemoryActivity extends AppCompatActivity implements TransferMediaTaskDelegate.Listener {

    private static final String TAG = "DroneMemoryActivity";

    /**
     * onMediasListed only checks whether this extra is null; any non-null value turns on the
     * preselection.
     */
    public static final String EXTRA_RUN_ID = "run id";

    /**
     * How many of the newest media to preselect when EXTRA_RUN_ID is present.
     */
    public static final String EXTRA_MEDIAS_COUNT_TAKEN_DURING_RUN = "medias count taken during run";

    /**
     * The listed media in the order the downloader gave them; a row's position is an index in this
     * list.
     */
    @NonNull
    private final List<ARMediaObject> mMediaObjects = new ArrayList<>();

    /** Download progress of each media being downloaded, in percent. */
    @NonNull
    private final Map<ARMediaObject, Float> mProgress = new HashMap<>();

    /**
     * The media to download. Each media leaves it when its transfer succeeds, so after a partial
     * failure the failed ones stay selected for another try.
     */
    @NonNull
    private final List<ARMediaObject> mSelection = new ArrayList<>();

    /**
     * Built once in onCreate and null when no drone is connected; while null, the button stays
     * disabled and nothing is listed.
     */
    @Nullable
    private DroneMemoryInitializationInfo mInfo;

    /**
     * Non-null from the start of a download until onRequestCompleted, and used as the busy flag by
     * the button and the checkboxes.
     */
    @Nullable
    private MediaTask mMediaTask;

    /**
     * Kept so onDestroy can cancel a listing still running.
     */
    @Nullable
    private AsyncTask<Void, Void, List<ARMediaObject>> mListTask;

    private MediaManager mMediaManager;

    private TextView mStatusView;

    private Button mDownloadButton;

    private MediaAdapter mAdapter;

    @NonNull
    public static Intent getStartingIntent(@NonNull Context context, @Nullable String runId, int mediasCountTakenDuringRun) {
        Intent intent = new Intent(context, DroneMemoryActivity.class);
        intent.putExtra(EXTRA_RUN_ID, runId);
        intent.putExtra(EXTRA_MEDIAS_COUNT_TAKEN_DURING_RUN, mediasCountTakenDuringRun);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drone_memory);

        mMediaManager = CoreManager.getInstance().getMediaManager();
        mStatusView = findViewById(R.id.text_drone_memory_status);
        mDownloadButton = findViewById(R.id.button_drone_memory_download);
        ImageButton backButton = findViewById(R.id.button_drone_memory_back);
        ListView listView = findViewById(R.id.list_drone_memory);
        FontUtils.applyFont(this, findViewById(R.id.text_drone_memory_title));
        FontUtils.applyFont(this, mStatusView);
        FontUtils.applyFont(this, mDownloadButton);

        mAdapter = new MediaAdapter();
        listView.setAdapter(mAdapter);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mDownloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                downloadSelection();
            }
        });

        mInfo = DroneMemoryInitializationInfoBuilder.build(getDroneModel(), null);
        // Called before any listing, so the button starts disabled: the selection is still empty.
        updateDownloadButton();
        if (mInfo == null) {
            mStatusView.setText(R.string.drone_memory_no_drone);
        } else {
            listMedias(mInfo);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mListTask != null) {
            // After cancel, AsyncTask skips onPostExecute, so a listing that ends after onDestroy
            // no longer touches this activity's views.
            mListTask.cancel(false);
        }
        if (mMediaTask != null) {
            mMediaTask.cancelTask();
        }
    }

    @Nullable
    private static DroneModel getDroneModel() {
        return (DroneModel) CoreManager.getInstance().getModelStore().getModel();
    }

    /**
     * Opens a new downloader on the thread pool, copies each available media into an ARMediaObject
     * and disposes the downloader in finally. A null result means the listing failed.
     */
    private void listMedias(@NonNull final DroneMemoryInitializationInfo info) {
        mStatusView.setText(R.string.drone_memory_loading);
        mListTask = new AsyncTask<Void, Void, List<ARMediaObject>>() {
            @Override
            protected List<ARMediaObject> doInBackground(Void... voids) {
                ARDataTransferMediasDownloader downloader = new ARDataTransferMediasDownloader();
                try {
                    downloader.createMediasDownloader(info.getDeviceService(), info.getMassStoragePath(), info.getLocalDirectory());
                    int count = downloader.getAvailableMediasSync(false);
                    List<ARMediaObject> mediaObjects = new ArrayList<>();
                    for (int i = 0; i < count; i++) {
                        mediaObjects.add(new ARMediaObject(downloader.getAvailableMediaAtIndex(i)));
                    }
                    return mediaObjects;
                } catch (ARDataTransferException e) {
                    Log.w(TAG, "listing failed: " + e.getError());
                    return null;
                } finally {
                    downloader.dispose();
                }
            }

            @Override
            protected void onPostExecute(List<ARMediaObject> mediaObjects) {
                // Runs on the UI thread, so the lists and views can be changed here.
                onMediasListed(info, mediaObjects);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Clears both lists first, so a failed listing ends with an empty list, no selection and the
     * error text. On success it also stores the media count as read for this drone key, the number
     * MediaCountCompat.getReadMediaCount gives back.
     */
    private void onMediasListed(@NonNull DroneMemoryInitializationInfo info, @Nullable List<ARMediaObject> mediaObjects) {
        mMediaObjects.clear();
        mSelection.clear();
        if (mediaObjects == null) {
            mStatusView.setText(R.string.drone_memory_error);
        } else {
            mMediaObjects.addAll(mediaObjects);
            mStatusView.setText(getString(mediaObjects.size() > 1 ? R.string.media_several : R.string.media_one, mediaObjects.size()));
            mMediaManager.setReadMediaCount(info.getDroneKey(), mediaObjects.size());
            // Coming from a flight, the media it took (the newest ones) are selected.
            int takenDuringRun = getIntent().getIntExtra(EXTRA_MEDIAS_COUNT_TAKEN_DURING_RUN, 0);
            if (getIntent().getStringExtra(EXTRA_RUN_ID) != null) {
                // Walks the last takenDuringRun media and skips any already in the gallery.
                // Example: 10 media and 3 taken gives indices 7, 8 and 9; with 15 taken the start
                // is clamped to 0, so all 10 are considered.
                for (int i = Math.max(0, mediaObjects.size() - takenDuringRun); i < mediaObjects.size(); i++) {
                    if (!isInGallery(mediaObjects.get(i))) {
                        mSelection.add(mediaObjects.get(i));
                    }
                }
            }
        }
        mAdapter.notifyDataSetChanged();
        updateDownloadButton();
    }

    private boolean isInGallery(@NonNull ARMediaObject mediaObject) {
        // Counts as in the gallery when a file with the media's name exists in the local
        // directory; always false without mInfo.
        return mInfo != null && new File(mInfo.getLocalDirectory(), mediaObject.getName()).exists();
    }

    private void updateDownloadButton() {
        // Enabled only when a drone was found, no download is running and at least one media is
        // selected.
        mDownloadButton.setEnabled(mInfo != null && mMediaTask == null && !mSelection.isEmpty());
    }

    /**
     * Downloads the selected media; refused when the drone is no longer connected.
     */
    private void downloadSelection() {
        // Built again at click time, so a drone that disconnected after the screen opened is
        // caught here; mInfo is not updated.
        DroneMemoryInitializationInfo info = DroneMemoryInitializationInfoBuilder.build(getDroneModel(), null);
        if (info == null) {
            Toast.makeText(this, R.string.drone_memory_no_drone, Toast.LENGTH_LONG).show();
            return;
        }
        // A click during a download or with nothing selected does nothing.
        if (mMediaTask != null || mSelection.isEmpty()) {
            return;
        }
        // Creating the downloader here, on the UI thread, lets a failure show a toast and leave
        // every state unchanged; on success the downloader goes to the MediaTask.
        ARDataTransferMediasDownloader downloader = new ARDataTransferMediasDownloader();
        try {
            downloader.createMediasDownloader(info.getDeviceService(), info.getMassStoragePath(), info.getLocalDirectory());
        } catch (ARDataTransferException e) {
            Toast.makeText(this, R.string.drone_memory_error, Toast.LENGTH_LONG).show();
            return;
        }
        // A snapshot, so the task's list stays fixed while the transfer callbacks remove media
        // from mSelection.
        ARMediaObject[] mediaObjects = mSelection.toArray(new ARMediaObject[0]);
        for (ARMediaObject mediaObject : mediaObjects) {
            // Gives each selected media a 0% entry, so its progress bar shows as soon as the list
            // redraws.
            mProgress.put(mediaObject, 0f);
        }
        mMediaTask = new MediaTask(new TransferMediaTaskDelegate(mMediaManager, mediaObjects, this), downloader);
        mMediaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        mStatusView.setText(R.string.drone_memory_downloading);
        // mMediaTask is now set, so this disables the button; the redraw that follows disables the
        // checkboxes.
        updateDownloadButton();
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onTransferringMediaObject(@Nullable ARMediaObject mediaObject, float progress) {
        // A null media is ignored.
        if (mediaObject != null) {
            mProgress.put(mediaObject, progress);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onMediaObjectTransferComplete(@Nullable ARMediaObject mediaObject, boolean success) {
        if (mediaObject != null) {
            // The entry is removed whether or not the transfer worked, so the row loses its
            // progress bar; after a success it can show the in-gallery state.
            mProgress.remove(mediaObject);
            if (success) {
                mSelection.remove(mediaObject);
            }
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onRequestCompleted(@NonNull ARDATATRANSFER_ERROR_ENUM error, boolean canceled) {
        // Cleared first, so the button update and the redraw below enable the controls again.
        mMediaTask = null;
        mProgress.clear();
        // Counts as a success only when the request was not cancelled, ended without an error and
        // every selected media was transferred.
        boolean success = !canceled && error == ARDATATRANSFER_ERROR_ENUM.ARDATATRANSFER_OK && mSelection.isEmpty();
        mStatusView.setText(success ? R.string.drone_memory_downloaded : R.string.drone_memory_error);
        mAdapter.notifyDataSetChanged();
        updateDownloadButton();
    }

    /**
     * Reads the activity's lists and maps directly, so notifyDataSetChanged is enough to redraw
     * every row after a state change.
     */
    private class MediaAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mMediaObjects.size();
        }

        @Override
        public ARMediaObject getItem(int position) {
            return mMediaObjects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, because rows map one to one onto mMediaObjects.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses a recycled row when one is given; each field below is set again, so nothing
            // from the row's previous media is left showing.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(DroneMemoryActivity.this).inflate(R.layout.item_drone_memory_media, parent, false);
            final ARMediaObject mediaObject = getItem(position);
            TextView nameView = view.findViewById(R.id.text_drone_memory_media_name);
            TextView infoView = view.findViewById(R.id.text_drone_memory_media_info);
            TextView stateView = view.findViewById(R.id.text_drone_memory_media_state);
            final CheckBox checkBox = view.findViewById(R.id.checkbox_drone_memory_media);
            ProgressBar progressBar = view.findViewById(R.id.progress_drone_memory_media);

            nameView.setText(mediaObject.getName());
            infoView.setText(getString(mediaObject.getMediaType() == MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO ? R.string.drone_memory_video : R.string.drone_memory_photo,
                    MediaSizeUtils.getSizeText(mediaObject.getSize())));

            Float progress = mProgress.get(mediaObject);
            boolean inGallery = isInGallery(mediaObject);
            // The bar shows only while the media has an entry in mProgress, that is, from
            // downloadSelection until its transfer completes.
            progressBar.setVisibility(progress != null ? View.VISIBLE : View.GONE);
            progressBar.setProgress(progress != null ? Math.round(progress) : 0);
            // The in-gallery state is hidden while the media is downloading.
            stateView.setVisibility(inGallery && progress == null ? View.VISIBLE : View.GONE);

            // The selection changes only through the click listener set below, which captures this
            // row's media; setChecked does not fire it, so rebinding a recycled row leaves
            // mSelection alone.
            checkBox.setOnCheckedChangeListener(null);
            checkBox.setChecked(mSelection.contains(mediaObject));
            // Disabled during a download, so the selection cannot change while the task works from
            // its snapshot.
            checkBox.setEnabled(mMediaTask == null);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time onClick runs, the checkbox has already toggled, so isChecked
                    // gives the new state.
                    if (checkBox.isChecked()) {
                        mSelection.add(mediaObject);
                    } else {
                        mSelection.remove(mediaObject);
                    }
                    updateDownloadButton();
                }
            });
            return view;
        }
    }
}
