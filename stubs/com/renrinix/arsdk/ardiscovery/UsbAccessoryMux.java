package com.renrinix.arsdk.ardiscovery;

import android.content.Context;

import com.renrinix.arsdk.simulator.SimulatedAir;

/**
 * Stand-in for the drone SDK's USB link to a remote controller: opening the mux links the phone to
 * the simulated remote controller, closing it unlinks it.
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
