/*
 * Holds the unchanging description of one bar notification. The manager compares ids to drop
 * dismissed notifications and to replace a re-added one with the same id. tagColor is a resolved
 * colour value, not a resource id, since the manager passes ContextCompat.getColor results.
 */
package com.renrinix.freeflight.notification;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * A notification shown in the home screen's notification bar: a coloured tag, a message, and what
 * a tap on it opens.
 */
public class InAppNotification {

    public enum Type {
        OFFER,
        MEDIA,
        MY_PARROT
    }

    @NonNull
    private final String mId;
    @NonNull
    private final Type mType;
    @NonNull
    private final String mTagText;
    private final int mTagColor;
    @NonNull
    private final CharSequence mMessage;
    /**
     * May be null; the manager's own sign-in and offer notifications carry none.
     */
    @Nullable
    private final Intent mIntent;

    public InAppNotification(@NonNull String id, @NonNull Type type, @NonNull String tagText, int tagColor,
                             @NonNull CharSequence message, @Nullable String imageUrl, @Nullable Intent intent) {
        mId = id;
        mType = type;
        mTagText = tagText;
        mTagColor = tagColor;
        mMessage = message;
        mIntent = intent;
    }

    @NonNull
    public String getId() {
        return mId;
    }

    @NonNull
    public Type getType() {
        return mType;
    }

    @NonNull
    public String getTagText() {
        return mTagText;
    }

    public int getTagColor() {
        return mTagColor;
    }

    @NonNull
    public CharSequence getMessage() {
        return mMessage;
    }

    @Nullable
    public Intent getIntent() {
        return mIntent;
    }
}
