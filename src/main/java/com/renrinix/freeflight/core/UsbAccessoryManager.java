/*
 * Holds at most one UsbAccessoryMux: startMux obtains it once and reuses it on repeated calls.
 * stop closes and releases it, so a later startMux obtains a new one.
 */
package com.renrinix.freeflight.core;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.renrinix.arsdk.ardiscovery.UsbAccessoryMux;

public class UsbAccessoryManager {

    @Nullable
    private UsbAccessoryMux mUsbAccessoryMux;

    public void startMux(@NonNull Context context) {
        if (mUsbAccessoryMux == null) {
            mUsbAccessoryMux = UsbAccessoryMux.get(context);
        }
    }

    public void stop() {
        if (mUsbAccessoryMux != null) {
            mUsbAccessoryMux.closeMux();
            mUsbAccessoryMux = null;
        }
    }
}
