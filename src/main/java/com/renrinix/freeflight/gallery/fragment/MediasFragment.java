/*
 * Shows the device's local videos and photos for the supported products in a four-column grid,
 * videos first, each group under a header with its count. updateMedias asks the media manager for
 * both types, sorts the result by date, splits it into a video list and a photo list, and hands a
 * flattened element list to the adapter through updateView. The adapter's listener records
 * selections in a map keyed by name and forwards each change to the fragment listener, while a
 * click outside selection mode opens the media player. The lists are fetched on the first start
 * only, and later starts rebuild the view from the lists already held.
 */
package com.renrinix.freeflight.gallery.fragment;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.renrinix.arsdk.armedia.ARMEDIA_ERROR_ENUM;
import com.renrinix.arsdk.armedia.MEDIA_TYPE_ENUM;
import com.renrinix.freeflight.R;
import com.renrinix.freeflight.core.academy.MediaInfos;
import com.renrinix.freeflight.core.academy.MediaManager;
import com.renrinix.freeflight.gallery.MediaHelper;
import com.renrinix.freeflight.gallery.adapter.GalleryMediaAdapter;
import com.renrinix.freeflight.gallery.data.GalleryElement;
import com.renrinix.freeflight.gallery.data.GalleryHeader;
import com.renrinix.freeflight.gallery.data.GalleryMedia;
import com.renrinix.freeflight.mediaplayer.MediaPlayerActivity;
import com.renrinix.freeflight.utils.ProductsUtils;
import com.renrinix.freeflight.view.recyclerview.ItemOffsetDecoration;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediasFragment extends AbsMediaFragment {

    private static final String TAG = "MediasFragment";

    @NonNull
    private GalleryMediaAdapter mMediaAdapter;

    /**
     * Keyed by media name, so two medias with the same name count as one selection; the map is
     * recreated in onCreateView, so a new view starts with an empty selection.
     */
    @NonNull
    private Map<String, GalleryMedia> mSelectedMediaList;

    @NonNull
    private RecyclerView mRecyclerView;

    @NonNull
    private View mLoaderView;


    public static MediasFragment newInstance() {
        return new MediasFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created in onCreate, before any view exists, and the listener is set right away so that
        // every item holder made later receives it.
        mMediaAdapter = new GalleryMediaAdapter(getActivity());
        mMediaAdapter.setListener(mMediaListener);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_medias, container, false);

        mSelectedMediaList = new HashMap<>();

        mRecyclerView = view.findViewById(R.id.medias_recycler_view);
        mLoaderView = view.findViewById(R.id.media_loader_layout);

        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 4);

        // headers span the full row, media items take one cell
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                switch (mMediaAdapter.getItemViewType(position)) {
                    case GalleryElement.TYPE_HEADER: return 4;
                    case GalleryElement.TYPE_MEDIA: return 1;
                    default: return -1;
                }
            }
        });

        mRecyclerView.setLayoutManager(layoutManager);

        ItemOffsetDecoration itemOffsetDecoration = new ItemOffsetDecoration(getActivity(), R.dimen.gallery_media_item_spacing, ItemOffsetDecoration.Orientation.BOTH);
        mRecyclerView.addItemDecoration(itemOffsetDecoration);
        mRecyclerView.setAdapter(mMediaAdapter);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Both lists stay null until a load succeeds with data, so a denied permission or an error
        // leads to another fetch on the next start.
        if (mVideoList == null && mPhotoList == null) {
            updateMedias();

        } else {
            updateView();
        }
    }

    private void updateView() {
        // Both headers are always added, even when a list is empty or not yet loaded; for example,
        // three videos and no photos give five elements: a header counting 3, the three videos,
        // and a header counting 0.
        List<GalleryElement> galleryElements = new ArrayList<>();

        int videosCount = mVideoList != null ? mVideoList.size() : 0;
        galleryElements.add(new GalleryHeader(getString(R.string.my_gallery_gallery_videos), videosCount));

        if (mVideoList != null) {
            galleryElements.addAll(mVideoList);
        }

        int photosCount = mPhotoList != null ? mPhotoList.size() : 0;
        galleryElements.add(new GalleryHeader(getString(R.string.my_gallery_gallery_photos), photosCount));

        if (mPhotoList != null) {
            galleryElements.addAll(mPhotoList);
        }

        mMediaAdapter.setItems(galleryElements);
    }

    @Override
    public void setSelectionMode(@SelectionMode int selectionMode) {
        super.setSelectionMode(selectionMode);

        // The adapter exists only after onCreate, so a mode set before that point is not passed to
        // it.
        if (mMediaAdapter != null) {
            mMediaAdapter.setSelectionMode(selectionMode);
        }

        if (mMediaFragmentListener != null) {
            mMediaFragmentListener.onSelectionModeChanged(selectionMode);
        }
    }

    @Override
    public void clearSelection() {
        // Listeners receive a copy of the now-empty values.
        mSelectedMediaList.clear();

        if (mMediaFragmentListener != null) {
            mMediaFragmentListener.onSelectionChanged(new ArrayList<GalleryMedia>(mSelectedMediaList.values()));
        }
    }

    @Override
    public Collection<GalleryMedia> getSelection() {
        // Returns the map's live values view, so later selection changes show through it.
        return mSelectedMediaList.values();
    }

    @Nullable
    public ArrayList<GalleryMedia> getVideos() {
        // Returns the held list itself, or null before the first successful load.
        return mVideoList;
    }


    @NonNull
    private GalleryMediaAdapter.OnClickMediaListener mMediaListener = new GalleryMediaAdapter.OnClickMediaListener() {

        @Override
        public void onMediaClicked(@NonNull GalleryMedia media) {
            Intent intent = MediaPlayerActivity.getStartingIntent(getContext(), media.getMediaInfo());
            startActivity(intent);
        }

        @Override
        public void addSelection(@NonNull GalleryMedia media) {
            // Putting a name that is already present replaces the earlier entry; each notification
            // passes a fresh list copy, so the receiver cannot change the map through it.
            mSelectedMediaList.put(media.getName(), media);

            if (mMediaFragmentListener != null) {
                mMediaFragmentListener.onSelectionChanged(new ArrayList<>(mSelectedMediaList.values()));
            }
        }

        @Override
        public void removeSelection(@NonNull String name) {
            mSelectedMediaList.remove(name);

            if (mMediaFragmentListener != null) {
                mMediaFragmentListener.onSelectionChanged(new ArrayList<>(mSelectedMediaList.values()));
            }
        }

        @Override
        public boolean isMediaSelected(@NonNull String name) {
            return mSelectedMediaList.containsKey(name);
        }
    };


    /**
     * Null until a load succeeds with a non-null result, then replaced as a whole on each later
     * success; the same holds for the video list below.
     */
    @Nullable
    private List<GalleryMedia> mPhotoList;

    @Nullable
    private ArrayList<GalleryMedia> mVideoList;

    @Override
    public void updateMedias() {
        // Without storage permission nothing is requested and the view is rebuilt from whatever
        // lists are held, which before any load means two headers counting 0.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            updateView();

        } else {
            // Both callbacks hide the loader again, but only after confirming the activity is
            // still alive.
            mLoaderView.setVisibility(View.VISIBLE);

            mMediaManager.requestAllLocalMediasForProducts(new MediaManager.MediaRequestListener(this) {

                @Override
                public void onSuccess(@Nullable Object o) {
                    // The callback can arrive after the activity has gone, and in that case no
                    // view is touched.
                    if (getActivity() == null || getActivity().isFinishing()) return;

                    if (o != null) {

                        ArrayList<MediaInfos> mediaList = (ArrayList<MediaInfos>) o;

                        // newest first, medias without a parsable date last
                        Collections.sort(mediaList, new Comparator<MediaInfos>() {
                            @Override
                            public int compare(MediaInfos m1, MediaInfos m2) {
                                // A null date makes parse throw, which is caught and treated as
                                // unparsable, the same as a malformed string.
                                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HHmmssZ");
                                Date date1 = null, date2 = null;

                                try {
                                    date1 = format.parse(m1.date);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                try {
                                    date2 = format.parse(m2.date);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                if (date1 != null && date2 != null) {
                                    return date2.compareTo(date1);

                                } else {
                                    // Reached only when at least one date is null: two nulls
                                    // compare equal, and a single null sorts that media after the
                                    // dated one, so a null first date returns 1.
                                    return date1 == date2 ? 0 : (date1 == null ? 1 : -1);
                                }
                            }
                        });

                        mVideoList = new ArrayList<>();
                        mPhotoList = new ArrayList<>();

                        // Iterating the sorted list keeps newest-first order inside each of the
                        // two lists.
                        for (MediaInfos mediaInfos : mediaList) {
                            if (mediaInfos.isAVideo) {
                                // Videos carry their duration from MediaHelper, while photos are
                                // given 0.
                                long dur = MediaHelper.getMediaDuraction(getContext(), mediaInfos);
                                mVideoList.add(new GalleryMedia(mediaInfos, dur));

                            } else {
                                mPhotoList.add(new GalleryMedia(mediaInfos, 0));
                            }
                        }
                    }

                    // A null result still hides the loader and rebuilds the view from the lists
                    // held before.
                    mLoaderView.setVisibility(View.GONE);

                    updateView();
                }

                @Override
                public void onError(@NonNull ARMEDIA_ERROR_ENUM error) {
                    // On error the lists and the displayed elements stay unchanged, and only the
                    // loader is hidden.
                    Log.d(TAG, "onError: " + error.toString());

                    if (getActivity() == null || getActivity().isFinishing()) return;
                    mLoaderView.setVisibility(View.GONE);
                }
            }, ProductsUtils.getSupportedProductList(), Arrays.asList(MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO, MEDIA_TYPE_ENUM.MEDIA_TYPE_PHOTO));
        }
    }
}
