/*
 * Hosts a media list fragment and a bar of select, share and delete buttons whose state follows
 * the fragment's callbacks. Through MediaFragmentListener the fragment reports the selection mode
 * and the selected media. The activity keeps the last selection in mSelection and redraws the bar
 * from it. Deleting asks for confirmation, removes each media through MediaManager, then ends
 * selection and reloads the list. Read storage permission is requested at start, and a grant
 * reloads the media.
 */
package com.renrinix.freeflight.gallery.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.MediaManager;
import com.renrinix.freeflight.gallery.data.GalleryMedia;
import com.renrinix.freeflight.gallery.fragment.AbsMediaFragment;
import com.renrinix.freeflight.gallery.fragment.MediasFragment;
import com.renrinix.freeflight.media.MediaSharingHelper;
import com.renrinix.freeflight.util.ui.FontUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The phone's gallery: the local media, browsed or selected to be shared or deleted.
 */
public class GalleryActivity extends AppCompatActivity implements AbsMediaFragment.MediaFragmentListener {

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_STORAGE = 1;

    /**
     * Authority given to FileProvider when several files are shared; FileProvider accepts it only
     * if it matches a provider the app declares.
     */
    private static final String FILE_PROVIDER_AUTHORITY = "com.renrinix.freeflightthermal.file.provider";

    /**
     * Replaced, not copied, by each onSelectionChanged; it starts empty so updateSelectionViews
     * works before the first callback.
     */
    @NonNull
    private List<GalleryMedia> mSelection = new ArrayList<>();

    private Button mSelectButton;

    private Button mShareButton;

    private Button mDeleteButton;

    private TextView mSelectionText;

    @NonNull
    public static Intent getStartingIntent(@NonNull Context context) {
        return new Intent(context, GalleryActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        ImageButton backButton = findViewById(R.id.button_gallery_back);
        mSelectButton = findViewById(R.id.button_gallery_select);
        mShareButton = findViewById(R.id.button_gallery_share);
        mDeleteButton = findViewById(R.id.button_gallery_delete);
        mSelectionText = findViewById(R.id.text_gallery_selection);
        FontUtils.applyFont(this, findViewById(R.id.text_gallery_title));
        FontUtils.applyFont(this, mSelectButton);
        FontUtils.applyFont(this, mShareButton);
        FontUtils.applyFont(this, mDeleteButton);
        FontUtils.applyFont(this, mSelectionText);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mSelectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The select button toggles: from no selection it enters multiple selection,
                // otherwise it clears the selection and leaves selection mode.
                AbsMediaFragment fragment = getMediaFragment();
                if (fragment != null) {
                    if (fragment.getSelectionMode() == AbsMediaFragment.SELECTION_MODE_NONE) {
                        fragment.setSelectionMode(AbsMediaFragment.SELECTION_MODE_MULTIPLE);
                    } else {
                        endSelection(fragment);
                    }
                }
            }
        });
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareSelection();
            }
        });
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                askDeleteSelection();
            }
        });

        // On recreation the fragment manager restores the fragment, so one is added only when none
        // is found.
        if (getMediaFragment() == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.layout_gallery_container, MediasFragment.newInstance())
                    .commit();
        }
        // Starts with the share, delete and count views hidden; the fragment's callbacks update
        // them later.
        updateSelectionViews(AbsMediaFragment.SELECTION_MODE_NONE);

        // Asked at every creation while not granted; the result arrives in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_STORAGE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        AbsMediaFragment fragment = getMediaFragment();
        // Reloads only for this request code and a grant; a cancelled request comes with empty
        // results, which the length check stops before indexing.
        if (requestCode == REQUEST_READ_STORAGE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED && fragment != null) {
            fragment.updateMedias();
        }
    }

    @Override
    public void onBackPressed() {
        AbsMediaFragment fragment = getMediaFragment();
        // Back first leaves selection mode, and only a second press closes the activity.
        if (fragment != null && fragment.getSelectionMode() != AbsMediaFragment.SELECTION_MODE_NONE) {
            endSelection(fragment);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void onSelectionModeChanged(@AbsMediaFragment.SelectionMode int selectionMode) {
        updateSelectionViews(selectionMode);
    }

    @Override
    public void onSelectionChanged(@NonNull List<GalleryMedia> selection) {
        mSelection = selection;
        AbsMediaFragment fragment = getMediaFragment();
        // Falls back to no selection mode when no fragment is found, and that hides the action
        // views.
        updateSelectionViews(fragment != null ? fragment.getSelectionMode() : AbsMediaFragment.SELECTION_MODE_NONE);
    }

    private AbsMediaFragment getMediaFragment() {
        return (AbsMediaFragment) getSupportFragmentManager().findFragmentById(R.id.layout_gallery_container);
    }

    private void endSelection(@NonNull AbsMediaFragment fragment) {
        // The selection is cleared before the mode is set back to none.
        fragment.clearSelection();
        fragment.setSelectionMode(AbsMediaFragment.SELECTION_MODE_NONE);
    }

    private void updateSelectionViews(@AbsMediaFragment.SelectionMode int selectionMode) {
        boolean selecting = selectionMode != AbsMediaFragment.SELECTION_MODE_NONE;
        mSelectButton.setText(selecting ? R.string.gallery_cancel : R.string.gallery_select);
        int actionsVisibility = selecting ? View.VISIBLE : View.GONE;
        mShareButton.setVisibility(actionsVisibility);
        mDeleteButton.setVisibility(actionsVisibility);
        mSelectionText.setVisibility(actionsVisibility);
        // Share and delete are disabled while nothing is selected, though they show in selection
        // mode.
        mShareButton.setEnabled(!mSelection.isEmpty());
        mDeleteButton.setEnabled(!mSelection.isEmpty());
        // Example: with 3 selected, media_several is formatted with 3; with 0 or 1, media_one is
        // used.
        mSelectionText.setText(getString(mSelection.size() > 1 ? R.string.media_several : R.string.media_one, mSelection.size()));
    }

    private void shareSelection() {
        // A single file goes through MediaSharingHelper with a MIME type chosen from its kind.
        if (mSelection.size() == 1) {
            GalleryMedia media = mSelection.get(0);
            MediaSharingHelper.shareFile(this, getString(R.string.my_flights_details_share), new File(media.getPath()),
                    media.isVideo() ? "video/*" : "image/jpeg");
        } else if (mSelection.size() > 1) {
            ArrayList<Uri> uris = new ArrayList<>();
            boolean videos = false;
            boolean photos = false;
            for (GalleryMedia media : mSelection) {
                uris.add(FileProvider.getUriForFile(this, FILE_PROVIDER_AUTHORITY, new File(media.getPath())));
                videos |= media.isVideo();
                photos |= !media.isVideo();
            }
            Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            intent.setType(videos && photos ? "*/*" : (videos ? "video/*" : "image/jpeg"));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            // Lets the receiving app read the content URIs without holding storage permission.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.my_flights_details_share)));
        }
    }

    private void askDeleteSelection() {
        // With nothing selected, no dialog is shown.
        if (mSelection.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.gallery_delete_confirm, mSelection.size()))
                .setNegativeButton(R.string.gallery_cancel, null)
                .setPositiveButton(R.string.gallery_delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelection();
                    }
                })
                .show();
    }

    private void deleteSelection() {
        MediaManager mediaManager = CoreManager.getInstance().getMediaManager();
        // Loops over a copy, so the loop is unaffected if mSelection is replaced while media are
        // deleted.
        for (GalleryMedia media : new ArrayList<>(mSelection)) {
            mediaManager.deleteMedia(media.getMediaInfo());
        }
        AbsMediaFragment fragment = getMediaFragment();
        if (fragment != null) {
            // Ends selection before reloading the list, so the reloaded list is shown without a
            // selection.
            endSelection(fragment);
            fragment.updateMedias();
        }
    }
}
