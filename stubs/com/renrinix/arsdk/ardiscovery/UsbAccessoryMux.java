package com.renrinix.arsdk.ardiscovery;

import android.content.Context;

import com.renrinix.arsdk.simulator.SimulatedAir;

/**
 * Stand-in for the drone SDK's USB link to a remote controller. The simulated remote is always on
 * the cable: opening the mux plugs it in, closing it unplugs it.
 */
public class UsbAccessoryMux {

    private final Context mContext;

    private UsbAccessoryMux(Context context) {
        mContext = context;
    }

    public static UsbAccessoryMux get(Context context) {
        SimulatedAir.getInstance(context).setUsbAccessoryPlugged(true);
        return new UsbAccessoryMux(context);
    }

    public void closeMux() {
        SimulatedAir.getInstance(mContext).setUsbAccessoryPlugged(false);
    }
}
