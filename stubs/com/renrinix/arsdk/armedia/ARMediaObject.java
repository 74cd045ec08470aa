/*
 * Stand-in for the drone SDK's media library (armedia): one media of the drone's memory, as the
 * media list shows it, wrapping the data-transfer media that the downloader fetches.
 */
package com.renrinix.arsdk.armedia;

import com.renrinix.arsdk.ardatatransfer.ARDataTransferMedia;

public class ARMediaObject {

    public ARDataTransferMedia media;

    public ARMediaObject(ARDataTransferMedia media) {
        this.media = media;
    }

    public String getName() {
        return media.getName();
    }

    public long getSize() {
        return media.getSize();
    }

    public MEDIA_TYPE_ENUM getMediaType() {
        String name = media.getName().toLowerCase();
        return name.endsWith(".mp4") || name.endsWith(".mov") ? MEDIA_TYPE_ENUM.MEDIA_TYPE_VIDEO : MEDIA_TYPE_ENUM.MEDIA_TYPE_PHOTO;
    }
}
