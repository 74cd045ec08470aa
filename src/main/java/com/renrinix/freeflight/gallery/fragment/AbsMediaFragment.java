package com.renrinix.freeflight.gallery.fragment;

import android.content.Context;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;

import com.renrinix.freeflight.core.CoreManager;
import com.renrinix.freeflight.core.academy.MediaManager;
import com.renrinix.freeflight.gallery.data.GalleryMedia;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Collection;
import java.util.List;

/**
 * Base of the gallery pages: a list of local media that can be browsed or selected. The hosting
 * activity is told of the selection when it implements {@link MediaFragmentListener}.
 */
public abstract class AbsMediaFragment extends Fragment {

    /** Browsing: a tap opens the media. */
    public static final int SELECTION_MODE_NONE = 0;

    /** Selecting: a tap adds the media to the selection or removes it. */
    public static final int SELECTION_MODE_MULTIPLE = 1;

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({SELECTION_MODE_NONE, SELECTION_MODE_MULTIPLE})
    public @interface SelectionMode {}

    public interface MediaFragmentListener {
        void onSelectionModeChanged(@SelectionMode int selectionMode);

        void onSelectionChanged(@NonNull List<GalleryMedia> selection);
    }

    @NonNull
    protected final MediaManager mMediaManager;

    @Nullable
    protected MediaFragmentListener mMediaFragmentListener;

    @SelectionMode
    private int mSelectionMode = SELECTION_MODE_NONE;

    public AbsMediaFragment() {
        mMediaManager = CoreManager.getInstance().getMediaManager();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof MediaFragmentListener) {
            mMediaFragmentListener = (MediaFragmentListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mMediaFragmentListener = null;
    }

    public void setSelectionMode(@SelectionMode int selectionMode) {
        mSelectionMode = selectionMode;
    }

    @SelectionMode
    public int getSelectionMode() {
        return mSelectionMode;
    }

    public abstract void clearSelection();

    public abstract Collection<GalleryMedia> getSelection();

    public abstract void updateMedias();
}
