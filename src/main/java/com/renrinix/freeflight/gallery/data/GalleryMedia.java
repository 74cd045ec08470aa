package com.renrinix.freeflight.gallery.data;

import android.support.annotation.NonNull;

import com.renrinix.freeflight.BuildConfig;
import com.renrinix.freeflight.core.academy.MediaInfos;

import java.io.File;

/**
 * A media cell of the gallery: the media and, for a video, its duration in milliseconds.
 */
public class GalleryMedia implements GalleryElement {

    @NonNull
    private final MediaInfos mMediaInfos;

    private final long mDuration;

    public GalleryMedia(@NonNull MediaInfos mediaInfos, long duration) {
        mMediaInfos = mediaInfos;
        mDuration = duration;
    }

    @NonNull
    public MediaInfos getMediaInfo() {
        return mMediaInfos;
    }

    /**
     * The file name, unique in the gallery: it keys the selection.
     */
    @NonNull
    public String getName() {
        return mMediaInfos.name != null ? mMediaInfos.name : new File(mMediaInfos.url).getName();
    }

    @NonNull
    public String getPath() {
        return mMediaInfos.url;
    }

    public long getDuration() {
        return mDuration;
    }

    public long getSize() {
        return new File(mMediaInfos.url).length();
    }

    public boolean isVideo() {
        return mMediaInfos.isAVideo;
    }

    /**
     * A "best of" can be made from the videos of a run only where the flight director is.
     */
    public boolean isBestOfSupported() {
        return BuildConfig.FLIGHT_DIRECTOR_AVAILABLE && mMediaInfos.isAVideo && mMediaInfos.runUuid != null;
    }

    @Override
    public int getType() {
        return TYPE_MEDIA;
    }
}
