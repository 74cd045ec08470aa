package com.renrinix.arsdk.ardiscovery;

import java.util.Objects;

/**
 * Stand-in for the drone SDK's description of a discovered device: its name, its product id and
 * the device object a device controller talks to (here a simulated device).
 */
public class ARDiscoveryDeviceService {

    private final String mName;
    private final Object mDevice;
    private final int mProductID;

    public ARDiscoveryDeviceService(String name, Object device, int productID) {
        mName = name;
        mDevice = device;
        mProductID = productID;
    }

    public String getName() {
        return mName;
    }

    public Object getDevice() {
        return mDevice;
    }

    public int getProductID() {
        return mProductID;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ARDiscoveryDeviceService)) {
            return false;
        }
        ARDiscoveryDeviceService other = (ARDiscoveryDeviceService) obj;
        return mProductID == other.mProductID && Objects.equals(mName, other.mName) && mDevice == other.mDevice;
    }

    @Override
    public int hashCode() {
        return Objects.hash(mName, mProductID);
    }

    @Override
    public String toString() {
        return mName + " (" + Integer.toHexString(mProductID) + ")";
    }
}
