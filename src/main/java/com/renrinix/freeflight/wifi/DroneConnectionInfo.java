package com.renrinix.freeflight.wifi;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * One drone network in a Wi-Fi list: its name, whether it needs a key, whether the key is known,
 * its signal and whether it is the joined one. Two infos are equal when their uids are.
 */
public class DroneConnectionInfo implements Parcelable {

    /** No connection asked for this drone. */
    public static final int STATE_IDLE = 0;
    /** A connection to this drone was asked for. */
    public static final int STATE_CONNECTION_REQUESTED = 1;

    @NonNull
    private final String mUid;
    @NonNull
    private final String mName;
    private final boolean mSecured;
    private final boolean mKnown;
    private final int mSignalLevel;
    private final boolean mConnected;
    private final boolean mLastConnected;
    private int mState = STATE_IDLE;

    /**
     * @param known whether the key of a secured network is saved
     * @param signalLevel the signal from 0 (weakest) to 4
     * @param connected whether this network is the one joined now
     * @param lastConnected whether this network is the one joined last
     */
    public DroneConnectionInfo(@NonNull String uid, @NonNull String name, boolean secured, boolean known,
                               int signalLevel, boolean connected, boolean lastConnected) {
        mUid = uid;
        mName = name;
        mSecured = secured;
        mKnown = known;
        mSignalLevel = signalLevel;
        mConnected = connected;
        mLastConnected = lastConnected;
    }

    @NonNull
    public String getUid() {
        return mUid;
    }

    @NonNull
    public String getName() {
        return mName;
    }

    public boolean isSecured() {
        return mSecured;
    }

    public boolean isKnown() {
        return mKnown;
    }

    public int getSignalLevel() {
        return mSignalLevel;
    }

    public boolean isConnected() {
        return mConnected;
    }

    public boolean isLastConnected() {
        return mLastConnected;
    }

    public int getState() {
        return mState;
    }

    public void setState(int state) {
        mState = state;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        return obj instanceof DroneConnectionInfo && mUid.equals(((DroneConnectionInfo) obj).mUid);
    }

    @Override
    public int hashCode() {
        return mUid.hashCode();
    }

    @Override
    @NonNull
    public String toString() {
        return "DroneConnectionInfo{uid=" + mUid + ", name=" + mName + ", secured=" + mSecured + ", known=" + mKnown
                + ", signal=" + mSignalLevel + ", connected=" + mConnected + ", state=" + mState + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mUid);
        dest.writeString(mName);
        dest.writeInt(mSignalLevel);
        dest.writeInt(mState);
        dest.writeBooleanArray(new boolean[]{mSecured, mKnown, mConnected, mLastConnected});
    }

    public static final Creator<DroneConnectionInfo> CREATOR = new Creator<DroneConnectionInfo>() {
        @Override
        public DroneConnectionInfo createFromParcel(Parcel source) {
            String uid = source.readString();
            String name = source.readString();
            int signalLevel = source.readInt();
            int state = source.readInt();
            boolean[] flags = new boolean[4];
            source.readBooleanArray(flags);
            DroneConnectionInfo info = new DroneConnectionInfo(uid, name, flags[0], flags[1], signalLevel, flags[2], flags[3]);
            info.setState(state);
            return info;
        }

        @Override
        public DroneConnectionInfo[] newArray(int size) {
            return new DroneConnectionInfo[size];
        }
    };
}
