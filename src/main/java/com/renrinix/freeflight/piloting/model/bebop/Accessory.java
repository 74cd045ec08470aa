/*
 * Immutable value holding one connected-accessory record: a byte id, a type from the drone's
 * accessory-state enum, a uid and a software version string. Equality and hashing cover all four
 * fields, so two records match only when every field matches. This lets instances be compared or
 * used as set members and map keys.
 */
package com.renrinix.freeflight.piloting.model.bebop;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.arcommands.ARCOMMANDS_ARDRONE3_ACCESSORYSTATE_CONNECTEDACCESSORIES_ACCESSORY_TYPE_ENUM;

import java.util.Objects;

public class Accessory {

    private final byte mId;
    @NonNull
    private final ARCOMMANDS_ARDRONE3_ACCESSORYSTATE_CONNECTEDACCESSORIES_ACCESSORY_TYPE_ENUM mType;
    @NonNull
    private final String mUid;
    @NonNull
    private final String mSwVersion;

    public Accessory(final byte id,
                     @NonNull final ARCOMMANDS_ARDRONE3_ACCESSORYSTATE_CONNECTEDACCESSORIES_ACCESSORY_TYPE_ENUM type,
                     @NonNull final String uid,
                     @NonNull final String swVersion) {
        mId = id;
        mType = type;
        mUid = uid;
        mSwVersion = swVersion;
    }

    public byte getId() {
        return mId;
    }

    /**
     * Enum constants are singletons, so an identity check against the one type constant is enough;
     * every other type yields false.
     */
    public boolean isFlir() {
        return mType == ARCOMMANDS_ARDRONE3_ACCESSORYSTATE_CONNECTEDACCESSORIES_ACCESSORY_TYPE_ENUM.ARCOMMANDS_ARDRONE3_ACCESSORYSTATE_CONNECTEDACCESSORIES_ACCESSORY_TYPE_FLIR;
    }

    @NonNull
    public String getUid() {
        return mUid;
    }

    @NonNull
    public String getSwVersion() {
        return mSwVersion;
    }

    @Override
    public boolean equals(@Nullable final Object obj) {
        // Starts true so the same-reference case needs no further work; null or an object of
        // another class fails instanceof and yields false.
        boolean result = true;
        if (obj != this) {
            if (!(obj instanceof Accessory)) {
                result = false;
            } else {
                final Accessory other = (Accessory) obj;
                result = mId == other.mId &&
                        mType == other.mType &&
                        mUid.equals(other.mUid) &&
                        mSwVersion.equals(other.mSwVersion);
            }
        }
        return result;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal records always get equal hash
        // codes.
        return Objects.hash(mId, mType, mUid, mSwVersion);
    }

    @Override
    @NonNull
    public String toString() {
        return String.format("id=%d, type=%s, uid=%s, software version=%s", mId, mType, mUid, mSwVersion);
    }
}
