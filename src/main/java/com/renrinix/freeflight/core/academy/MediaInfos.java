package com.renrinix.freeflight.core.academy;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;

/**
 * A media of the library: a photo or a video, a local file or an online video.
 */
public class MediaInfos implements Parcelable {

    /** Identifier of the media. */
    @Nullable
    public String uuid;

    /** Path of the local file, or address of the online video. */
    @NonNull
    public String url;

    /** Identifier of the flight (run) the media was taken during. */
    @Nullable
    public String runUuid;

    /** File name. */
    @Nullable
    public String name;

    @Nullable
    public ARDISCOVERY_PRODUCT_ENUM product;

    /** Shooting date, formatted as 2016-08-25T132740+0200 (see ParrotDateFormatter). */
    @Nullable
    public String date;

    public boolean isAVideo;

    public boolean isLocal;

    public MediaInfos(@Nullable String uuid, @NonNull String url, @Nullable String runUuid, @Nullable String name,
                      @Nullable ARDISCOVERY_PRODUCT_ENUM product, @Nullable String date, boolean isAVideo) {
        this.uuid = uuid;
        this.url = url;
        this.runUuid = runUuid;
        this.name = name;
        this.product = product;
        this.date = date;
        this.isAVideo = isAVideo;
    }

    protected MediaInfos(Parcel in) {
        uuid = in.readString();
        url = in.readString();
        runUuid = in.readString();
        name = in.readString();
        String productName = in.readString();
        product = productName != null ? ARDISCOVERY_PRODUCT_ENUM.valueOf(productName) : null;
        date = in.readString();
        isAVideo = in.readByte() != 0;
        isLocal = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uuid);
        dest.writeString(url);
        dest.writeString(runUuid);
        dest.writeString(name);
        dest.writeString(product != null ? product.name() : null);
        dest.writeString(date);
        dest.writeByte((byte) (isAVideo ? 1 : 0));
        dest.writeByte((byte) (isLocal ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaInfos> CREATOR = new Creator<MediaInfos>() {
        @Override
        public MediaInfos createFromParcel(Parcel in) {
            return new MediaInfos(in);
        }

        @Override
        public MediaInfos[] newArray(int size) {
            return new MediaInfos[size];
        }
    };
}
