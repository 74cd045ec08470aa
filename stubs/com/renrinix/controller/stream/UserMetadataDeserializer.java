package com.renrinix.controller.stream;

import android.support.annotation.Nullable;

/**
 * Stand-in for the drone SDK's hook that turns the user data attached to a video frame into
 * {@link UserMetadata}. frameData is the handle of the frame's user data.
 */
public interface UserMetadataDeserializer {
    @Nullable
    UserMetadata extract(long frameData, int dataSize);
}
