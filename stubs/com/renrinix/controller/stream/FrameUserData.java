package com.renrinix.controller.stream;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native memory that holds the user data of a video frame: the SDK hands a
 * {@link UserMetadataDeserializer} the address of that data; here the address is a handle into
 * this table. The stream that attaches the data releases it once the frame is handled.
 */
public final class FrameUserData {

    private static final Map<Long, byte[]> sData = new HashMap<>();
    private static long sNextHandle = 1;

    private FrameUserData() {
    }

    public static synchronized long attach(byte[] data) {
        long handle = sNextHandle++;
        sData.put(handle, data);
        return handle;
    }

    public static synchronized byte[] get(long handle) {
        return sData.get(handle);
    }

    public static synchronized void release(long handle) {
        sData.remove(handle);
    }
}
