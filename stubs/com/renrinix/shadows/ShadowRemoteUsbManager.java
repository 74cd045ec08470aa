package com.renrinix.shadows;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

/**
 * Robolectric shadow of the phone's USB for the tests and the start: the simulated remote
 * controller is plugged into it as each run begins. unplug() pulls the cable out, as Android tells
 * it with the accessory-detached broadcast.
 */
@Implements(UsbManager.class)
public class ShadowRemoteUsbManager extends ShadowUsbManager {

    private static final UsbAccessory REMOTE = new UsbAccessory("Simulated", "SkyController 2",
            "simulated remote controller", "1.0", null, "PI040418AB8K000101");

    private static boolean sUnplugged;

    @Implementation
    @Override
    protected UsbAccessory[] getAccessoryList() {
        return sUnplugged ? null : new UsbAccessory[]{REMOTE};
    }

    public static void unplug(Context context) {
        sUnplugged = true;
        context.sendBroadcast(new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, REMOTE));
    }

    /** @return the intent with which Android starts the app's activity when the remote is plugged in again */
    public static Intent plug() {
        sUnplugged = false;
        return new Intent(UsbManager.ACTION_USB_ACCESSORY_ATTACHED).putExtra(UsbManager.EXTRA_ACCESSORY, REMOTE);
    }

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        sUnplugged = false;
    }
}
