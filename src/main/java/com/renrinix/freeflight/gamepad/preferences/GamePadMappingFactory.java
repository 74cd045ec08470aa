/*
 * Builds the key mapping used for screen navigation. Every product and mode gets the same table,
 * and the result carries the given input connection, through which CommandMapper sends the mapped
 * keys.
 */
package com.renrinix.freeflight.gamepad.preferences;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.inputmethod.BaseInputConnection;

import com.renrinix.arsdk.ardiscovery.ARDISCOVERY_PRODUCT_ENUM;
import com.renrinix.freeflight.gamepad.GamePad;

/**
 * Builds the mapping of a gamepad for a product. The navigation mapping turns the gamepad's
 * buttons and directional pad into the keys that move the focus and click in the app's screens.
 */
public final class GamePadMappingFactory {

    private GamePadMappingFactory() {
    }

    @NonNull
    public static GamePadMapping create(@NonNull Context context, @NonNull GamePad gamePad,
                                        @NonNull ARDISCOVERY_PRODUCT_ENUM product, int pilotingMode,
                                        int cameraMode, int navigationMode, @Nullable Object pilotingTarget,
                                        @Nullable Object cameraTarget, @Nullable Object actionTarget,
                                        @Nullable BaseInputConnection inputConnection) {
        SparseIntArray keys = new SparseIntArray();
        // The directional keys and centre stand for themselves, so the gamepad's pad moves the
        // focus as a keyboard's would.
        keys.put(KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_UP);
        keys.put(KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_DOWN);
        keys.put(KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_LEFT);
        keys.put(KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT);
        keys.put(KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_DPAD_CENTER);
        // Button A clicks like the centre key and B acts as back; any key not put here maps to 0,
        // which CommandMapper does not send.
        keys.put(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER);
        keys.put(KeyEvent.KEYCODE_BUTTON_B, KeyEvent.KEYCODE_BACK);
        // With a null connection the mapping still exists, but CommandMapper then sends nothing
        // and reports each key as unhandled.
        return new GamePadMapping(keys, inputConnection);
    }
}
