package com.renrinix.freeflight.gallery.data;

/**
 * One row of the gallery grid.
 */
public interface GalleryElement {

    int TYPE_MEDIA = 0;

    int TYPE_HEADER = 1;

    /**
     * @return {@link #TYPE_MEDIA} for a media cell, {@link #TYPE_HEADER} for a section header
     */
    int getType();
}
