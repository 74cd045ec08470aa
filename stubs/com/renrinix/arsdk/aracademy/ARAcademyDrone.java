/* Stand-in for the drone SDK's academy (pilot account and flight log) service client: this file is part of a local replacement that keeps its data in a folder (see ARAcademyStore). */
package com.renrinix.arsdk.aracademy;

public class ARAcademyDrone {

    private String mSerial;
    private int mProductId;
    private String mNickname;
    private String mDevice;

    public String getSerial() {
        return mSerial;
    }

    public void setSerial(String serial) {
        mSerial = serial;
    }

    public int getProductId() {
        return mProductId;
    }

    public void setProductId(int productId) {
        mProductId = productId;
    }

    public String getNickname() {
        return mNickname;
    }

    public void setNickname(String nickname) {
        mNickname = nickname;
    }

    public String getDevice() {
        return mDevice;
    }

    public void setDevice(String device) {
        mDevice = device;
    }
}
