/*
 * Stand-in for the drone SDK's media library (armedia): the kinds of media a drone records.
 */
package com.renrinix.arsdk.armedia;

public enum MEDIA_TYPE_ENUM {
    MEDIA_TYPE_PHOTO,
    MEDIA_TYPE_VIDEO
}
