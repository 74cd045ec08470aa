package com.renrinix.freeflight.gamepad.preferences;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.inputmethod.InputConnection;

/**
 * What a gamepad's input does: the key each gamepad key stands for, and where the keys it makes
 * are sent.
 */
public class GamePadMapping {

    @NonNull
    private final SparseIntArray mKeys;
    @Nullable
    private final InputConnection mInputConnection;

    public GamePadMapping(@NonNull SparseIntArray keys, @Nullable InputConnection inputConnection) {
        mKeys = keys;
        mInputConnection = inputConnection;
    }

    /**
     * @return the key code that the gamepad key stands for, or 0 when it is not mapped
     */
    public int getMappedKeyCode(int gamePadKeyCode) {
        return mKeys.get(gamePadKeyCode, 0);
    }

    @Nullable
    public InputConnection getInputConnection() {
        return mInputConnection;
    }
}
