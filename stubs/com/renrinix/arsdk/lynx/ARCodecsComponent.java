/*
 * Stand-in for the drone SDK's decoded picture plane: the bytes of one plane and its line size.
 */
package com.renrinix.arsdk.lynx;

public class ARCodecsComponent {

    private final byte[] mData;
    private final int mLineSize;

    public ARCodecsComponent(byte[] data, int lineSize) {
        mData = data;
        mLineSize = lineSize;
    }

    public byte[] getData() {
        return mData;
    }

    public int getLineSize() {
        return mLineSize;
    }
}
