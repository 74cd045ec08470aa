package com.renrinix.freeflight.gallery.data;

import android.support.annotation.NonNull;

/**
 * Section header of the gallery, with the number of media of its section.
 */
public class GalleryHeader implements GalleryElement {

    @NonNull
    private final String mTitle;

    private final int mCount;

    public GalleryHeader(@NonNull String title, int count) {
        mTitle = title;
        mCount = count;
    }

    @NonNull
    public String getTitle() {
        return mTitle;
    }

    public int getCount() {
        return mCount;
    }

    @Override
    public int getType() {
        return TYPE_HEADER;
    }
}
